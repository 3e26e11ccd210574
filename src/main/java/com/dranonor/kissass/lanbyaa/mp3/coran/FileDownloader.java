/*
 * Downloads one file per queued intent on the IntentService worker thread. A CANCEL intent is
 * checked in onStartCommand on the main thread against the URI being downloaded, and on a match it
 * raises a volatile flag that the copy loop polls between buffers. The queued CANCEL later reaches
 * onHandleIntent and is ignored. Data streams to TO_PATH.part and is renamed into place only after
 * a full, uncancelled copy, so this code never leaves a partial file at TO_PATH.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file beside
 * TO_PATH. Broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, in the DEFAULT category.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.dranonor.kissass.lanbyaa.mp3.coran.extra.";
    private static final String CANCEL = "com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.action.CANCEL";

    // Written by onStartCommand on the main thread, read by the copy loop on the worker thread.
    private volatile String downloading;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is intercepted here, because onHandleIntent would only see it after the
        // current download had finished.
        if (intent != null && CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA + "FROM_URI").equals(downloading)) {
            cancelled = true;
        }
        // Every intent, CANCEL included, is still passed to the superclass and queued.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // The flag is reset for each download, so a cancel aimed at the previous one does not stop
        // this one.
        cancelled = false;
        downloading = from;
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status ends the request before a .part file is created; for example,
            // 404 gives "HTTP 404" followed by the server's reason text.
            if (code >= 400) {
                sendError(from, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped and the type is lower-cased, so "text/HTML; charset=UTF-8"
            // becomes text/html before the lookup, and a missing type becomes an empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(from, "Unacceptable content type " + type);
                return;
            }
            // DOWNLOADING goes out only after the status and type checks pass.
            sendBroadcast(broadcast("DOWNLOADING", from).putExtra(EXTRA + "TO_PATH", to));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer, but a read that is blocked is not interrupted.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The flag is checked again after the streams close, so a cancel that lands after the
            // last read still discards the finished copy.
            if (cancelled) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", from));
            } else if (part.renameTo(new File(to))) {
                sendBroadcast(broadcast("DOWNLOADED", from)
                        .putExtra(EXTRA + "TO_PATH", to)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            } else {
                part.delete();
                sendError(from, "Could not rename " + part + " to " + to);
            }
        } catch (IOException e) {
            // Network and write failures land here: the .part file is deleted and the exception
            // text becomes the error message.
            part.delete();
            sendError(from, e.toString());
        } finally {
            // The URI is cleared in finally, so a later CANCEL cannot match a request that has
            // finished.
            downloading = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(final String from, final String message) {
        sendBroadcast(broadcast("ERROR", from).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(final String what, final String from) {
        Intent intent = new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries FROM_URI so receivers can tell which request it concerns.
        return intent.putExtra(EXTRA + "FROM_URI", from);
    }
}

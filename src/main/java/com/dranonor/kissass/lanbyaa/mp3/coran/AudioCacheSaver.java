/*
 * Runs on the IntentService worker thread. It serialises the map that arrives as a Parcelable
 * extra into a private app file, then reports the outcome by broadcast.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files (format: AudioCacheMap.write) and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered stream, so an IOException from the last buffered
                // write surfaces here and still yields ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, so receivers match on the full action name.
        Intent done = new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}

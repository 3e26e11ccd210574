/*
 * On IntentService's worker thread, one intent at a time, opens the track from assets or a file,
 * inserts a media store row flagged for the requested sound kind, copies the bytes into that row
 * and makes it the default sound. Any throw along the way, a missing item included, turns the
 * single broadcast into ERROR; both outcomes carry the default category.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (AUDIO_ITEM, its assets folder AUDIO_FOLDER) into the media store and makes it
 * the default sound of RINGTONE_TYPE (a RingtoneManager.TYPE_*). Broadcasts RINGTONE_SET, with
 * the new sound's uri as the RINGTONE_URI extra, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			String url = item.getUrl();
			InputStream in;
			// Asset urls are relative to AUDIO_FOLDER when it is non-empty, so "a.mp3" in folder
			// "q" opens "q/a.mp3"; any other url is read as a file path.
			if (item.isAsset())
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + url : url);
			else
				in = new FileInputStream(url);

			try {
				// For example "q/Sura.MP3" gives the name "Sura.MP3" and the extension "mp3"; a
				// name without a dot gives the whole name as its extension.
				String name = url.substring(url.lastIndexOf('/') + 1);
				String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				// When the platform map does not know the extension, the type is built from it,
				// with mp3 becoming audio/mpeg.
				if (mimeType == null)
					mimeType = "audio/" + ("mp3".equals(extension) ? "mpeg" : extension);

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

				ContentResolver resolver = getContentResolver();
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream out = resolver.openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read reports no bytes; out is closed even when a
					// write throws.
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}

				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = new Intent(PREFIX + "RINGTONE_SET");
				result.putExtra(PREFIX + "RINGTONE_URI", uri);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			result = new Intent(PREFIX + "ERROR");
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}

/*
 * Runs on the IntentService worker thread and turns one saved cache file into a broadcast that
 * carries the parsed AudioCacheMap.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files (format: AudioCacheMap.write) and broadcasts LOADED with
 * FILENAME and AUDIO_CACHE, or ERROR with FILENAME when the file is missing or damaged.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
        // The intent starts as LOADED, and on failure only its action is swapped, so both outcomes
        // carry the same category and FILENAME extra.
        Intent done = new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.LOADED");
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                // AudioCacheMap.read throws IllegalArgumentException for an unknown status name,
                // and the catch below maps that to ERROR, as it does an IOException.
                done.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            } finally {
                // The stream is closed in finally, so it is released even when parsing stops
                // partway through.
                in.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            done.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}

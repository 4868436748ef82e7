/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole file named in
 * FILENAME and rebuilds an AudioCacheMap from the Parcel bytes that AudioCacheSaver writes. It
 * answers by broadcast and echoes the file name so receivers can tell requests apart.
 */
package com.mivorio.dev137436.app448507;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the named app file and broadcasts LOADED with it, or CANCELLED or
 * ERROR. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
        // Starts as ERROR and changes only on cancel or when a cache was built, so a null or empty
        // file name also ends as ERROR.
        Intent done = new Intent("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.ERROR");
        if (cancelled) {
            done.setAction("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.CANCELLED");
        }
        else if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = null;
            try (FileInputStream in = openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                HttpHelper.copy(in, bytes);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // Unmarshalling leaves the position at the end, so it must be rewound before the
                // creator reads.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (FileNotFoundException e) {
                // openFileInput throws this when the file does not exist yet, and that case is
                // answered as LOADED with an empty cache.
                cache = new AudioCacheMap();
            } catch (IOException | RuntimeException e) {
                // Unreadable or malformed data leaves cache null, so ERROR is sent. A status name
                // that valueOf does not know is one such case.
                e.printStackTrace();
            }
            if (cache != null) {
                done.setAction("com.mivorio.dev137436.app448507.AudioCacheLoader.broadcast.LOADED");
                done.putExtra("com.mivorio.dev137436.app448507.extra.AUDIO_CACHE", cache);
            }
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}

/*
 * Turns the AudioCacheMap passed in AUDIO_CACHE into Parcel bytes and writes them to a private app
 * file, replacing its old contents. AudioCacheLoader reads that format back. The outcome is
 * broadcast as an action suffix, with the file name echoed.
 */
package com.mivorio.dev137436.app448507;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is handed to the named app file and broadcasts SAVED, CANCELLED or
 * ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set from the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app448507.extra.AUDIO_CACHE");
        // Stays ERROR for a missing file name, a missing map or a failed write.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (filename != null && filename.length() > 0 && cache != null) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The Parcel is recycled whether or not the write succeeded.
                parcel.recycle();
            }
        }
        Intent done = new Intent("com.mivorio.dev137436.app448507.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev137436.app448507.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}

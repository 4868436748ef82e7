package com.mivorio.dev137436.app448507;

import android.os.AsyncTask;

/**
 * Fetches a StreamInfo in the background and hands it to the callback. A failure gives
 * StreamInfo.empty(); a cancelled task reports nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    private final InfoCallback callback;

    InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.statusCallback(null, info);
    }
}

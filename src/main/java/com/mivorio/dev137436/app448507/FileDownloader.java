/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * broadcasts that carry the source URI: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. onStartCommand sees every intent on the main thread before it is queued, so a cancel
 * request can raise the cancelled flags while onHandleIntent is still inside downloadFile. The
 * volatile cancelled flag and the current DownloadProgressListener are the state the two threads
 * share. onHandleIntent clears the flag at the start of each job, and the listener's own flag is
 * what stops the transfer loop.
 */
package com.mivorio.dev137436.app448507;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by a cancel request or onDestroy, and read on the worker thread once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the job onHandleIntent is handling, which cancel requests are matched against; it
     * keeps the last job's value after that job ends.
     */
    private volatile String currentUri;
    /**
     * downloadFile replaces this for every job, so a cancel reaches only the transfer in progress.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Raises both flags so a transfer still running when the service is torn down stops at its
        // next progress callback.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev137436.app448507.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.ACCEPT_HEADER");
        ArrayList<String> contentTypeBlacklist = intent.getStringArrayListExtra("com.mivorio.dev137436.app448507.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the sender asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app448507.extra.OVERWRITE", true);
        // A cancel stops only the download it was sent for; the queued ones still run.
        this.cancelled = false;
        this.currentUri = fromUri;
        // A missing source or target goes out as an ERROR broadcast, with the possibly null URI as
        // FROM_URI.
        if (this.currentUri == null || toPath == null) {
            broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, contentTypeBlacklist, overwrite);
        // Cancellation takes precedence over a returned file, so a cancelled job never sends
        // DOWNLOADED; a null file without cancellation sends nothing here.
        if (this.cancelled) {
            broadcastCancelled(this.currentUri);
        } else if (file != null) {
            // AUTOPLAY is echoed back from the request and defaults to false.
            broadcastDownloaded(this.currentUri, file.getAbsolutePath(), intent.getBooleanExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", false));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because a queued intent would only be
            // handled after the current download finished.
            if (action != null && action.equals("com.mivorio.dev137436.app448507.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.FROM_URI");
                // A cancel request without a URI cancels whatever is currently downloading
                if (uri == null || (uri.length() > 0 && uri.equals(this.currentUri))) {
                    // Reached for a null URI or an exact match; an empty string matches neither,
                    // so it cancels nothing.
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    // If a download is running, onHandleIntent sends a second CANCELLED for the
                    // same URI when that job returns.
                    broadcastCancelled(this.currentUri);
                }
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
        res.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", toPath);
        res.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", autoPlay);
        sendBroadcast(res);
    }

    private void broadcastCancelled(String fromUri) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.CANCELLED");
        res.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(res);
    }

    private void broadcastError(String fromUri, String message) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
        res.putExtra("com.mivorio.dev137436.app448507.extra.ERROR_MESSAGE", message);
        sendBroadcast(res);
    }

    /**
     * Returns the target file, the existing file untouched when overwriting is off, or null after
     * an IOException, which is reported as ERROR rather than rethrown.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> contentTypeBlacklist, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destination = new File(toPath);
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, filename);
        }
        // No request is made in this case, and onHandleIntent still broadcasts DOWNLOADED for the
        // existing file.
        if (!overwrite && destination.exists()) {
            return destination;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Because the lock is not reference-counted, a single release frees it; a failed
                // acquire is only logged, and the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = destination.getAbsolutePath();
            Intent res = new Intent();
            res.setAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.DOWNLOADING");
            res.addCategory(Intent.CATEGORY_DEFAULT);
            res.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", fromUri);
            res.putExtra("com.mivorio.dev137436.app448507.extra.TO_PATH", absolutePath);
            sendBroadcast(res);
            // A fresh listener starts its byte count at zero and gives onStartCommand a flag it
            // can set for this transfer.
            this.listener = new DownloadProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A blacklisted content type is raised as an IOException, so it takes the same
                // ERROR path as network failures.
                if (contentTypeBlacklist != null && HttpHelper.hasUnacceptableContentType(connection, contentTypeBlacklist)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.downloadToFile(connection, destination, this.listener);
            }
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            if (wifiLock == null || !wifiLock.isHeld()) {
                return null;
            }
            wifiLock.release();
            return null;
        } finally {
            // Runs on every exit, including a successful return, so the lock is never left held
            // after this method.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * addBytesRead accumulates into bytesDownloaded, and onProgress broadcasts its argument
     * together with that running total, then returns the cancel flag.
     */
    private final class DownloadProgressListener implements HttpHelper.ProgressListener {
        volatile boolean cancelled;
        private long bytesDownloaded;
        private String fromUri;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!this.cancelled) {
                Intent res = new Intent();
                res.setAction("com.mivorio.dev137436.app448507.FileDownloader.broadcast.PROGRESS");
                res.addCategory(Intent.CATEGORY_DEFAULT);
                res.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", this.fromUri);
                res.putExtra("com.mivorio.dev137436.app448507.extra.PROGRESS_BYTES", bytesRead);
                res.putExtra("com.mivorio.dev137436.app448507.extra.TOTAL_BYTES", this.bytesDownloaded);
                FileDownloader.this.sendBroadcast(res);
            }
            // Returning true tells the downloader to stop
            return this.cancelled;
        }

        @Override
        public final void addBytesRead(long bytesRead) {
            this.bytesDownloaded += bytesRead;
        }
    }
}

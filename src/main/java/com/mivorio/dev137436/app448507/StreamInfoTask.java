/*
 * Fetches a stream's status page in the background and turns it into a StreamInfo; a failed fetch,
 * a bad number or a short body yields the shared empty instance, which InfoTask hands its callback
 * with a null item.
 */
package com.mivorio.dev137436.app448507;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads a Shoutcast-style status page, /7.html at the stream's host and port, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        try {
            Uri stream = Uri.parse(streamUrls[0]);
            String page = HttpHelper.readText(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            // The song title is last and may itself hold commas.
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A body with fewer than six commas, such as an error page, gives the empty result.
            if (fields.length < 7) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            // A non-numeric field throws NumberFormatException, which the catch turns into the
            // empty result.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }
}

package com.mivorio.dev137436.app448507;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpHelper {

    /**
     * Told of each block read; answering true from onProgress stops the transfer.
     */
    public interface ProgressListener {
        boolean onProgress(long bytesRead);

        void addBytesRead(long bytesRead);
    }

    private HttpHelper() {
    }

    /**
     * Opens and connects a GET request. A null accept header or user agent is left out. An answer
     * of 400 or more throws, with the server's status line as the message.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the answer's media type, parameters aside, is one of the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        return type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the answer into the file, telling the listener of each block. When the listener asks
     * to stop, the partial file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean stopped = false;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                listener.addBytesRead(n);
                stopped = listener.onProgress(n);
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }

    /**
     * Copies the rest of the input into the output.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The whole answer as UTF-8 text.
     */
    public static String readText(String uri) throws IOException {
        HttpURLConnection connection = openConnection(uri, null, null, 30000, 60000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

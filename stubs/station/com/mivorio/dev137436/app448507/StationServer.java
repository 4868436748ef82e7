/*
 * Stand-in for a radio station, which can't be reached from these machines. One file, run with
 * the JDK: java stubs/station/com/mivorio/dev137436/app448507/StationServer.java [port]
 * It listens on loopback (port 18683 unless given) and serves:
 *   /stream       endless audio bytes, counting each listener while connected
 *   /7.html       the Shoutcast-style status line computed from those counts
 *   /station.pls  a playlist file listing the stream
 *   /clip.wav     a short downloadable audio file
 */
package com.mivorio.dev137436.app448507;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

    static final String SONG_TITLE = "Loopback Test Tone";
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final AtomicInteger uniqueListeners = new AtomicInteger();

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        // The second field, stream status, is fixed at 1 here, whereas a Shoutcast server reports
        // 0 there while no source is connected.
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
            ("<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.get() + "," + BITRATE + "," + SONG_TITLE + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/station.pls", exchange -> send(exchange, "audio/x-scpls",
            ("[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:" + port() + "/stream\nTitle1=" + SONG_TITLE + "\nLength1=-1\nVersion=2\n")
                .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/clip.wav", exchange -> send(exchange, "audio/wav", wav(8000)));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        // Every connection raises the unique count, even repeats from the same address, whereas a
        // Shoutcast server counts distinct listener addresses.
        uniqueListeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = wav(8000);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One second of a 440 Hz tone, 8-bit mono PCM, as a WAV file.
     */
    static byte[] wav(int sampleRate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[44];
        int size = sampleRate;
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        putInt(header, 4, 36 + size);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, header, 8, 8);
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, sampleRate);
        putInt(header, 28, sampleRate);
        header[32] = 1;
        header[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, header, 36, 4);
        putInt(header, 40, size);
        out.write(header, 0, 44);
        for (int i = 0; i < size; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
        }
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 18683);
        station.start();
        System.out.println("Station stand-in on http://127.0.0.1:" + station.port() + "/");
    }
}

/*
 * Unit tests for Playlist. They cover moving through the list under each repeat mode and in seeded
 * shuffle order, how Playlist.Builder expands pls, m3u and asset entries, and the FileData
 * save-and-read round trip. The expansion test serves the m3u and pls bodies from a loopback
 * HttpServer. tracks(n) builds a list of n stream entries for the navigation tests.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://host/" + i;
            types[i] = "stream";
        }
        return new Playlist.Builder("list", null).addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist list = tracks(3);
        // At the last of three tracks with repeat off, a completed track ends the list and advance
        // returns false. A manual next wraps 2 → 0, and previous at 0 stays at 0.
        list.setCurrentIndex(2);
        assertFalse("a completed last track ends the list", list.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next wraps", 0, list.getCurrentIndex());
        list.previous();
        assertEquals("previous stops at the first track", 0, list.getCurrentIndex());

        // ONE_TRACK repeats only on completion: COMPLETED keeps index 0, while MANUAL moves on to
        // 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual next leaves the repeated track", 1, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completing track 2 goes to 0, and previous from 0 goes back
        // to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheSeedsOrder() {
        Playlist list = tracks(8);
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        list.seed = 42;
        list.setCurrentIndex(0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(8, new HashSet<>(played).size());
        assertEquals(Integer.valueOf(0), played.get(7));
        assertFalse(played.equals(List.of(1, 2, 3, 4, 5, 6, 7, 0)));

        // A second list with the same seed, set to the fourth visited index, advances to the
        // fifth. So the next track depends only on the seed and the current index.
        Playlist again = tracks(8);
        again.order = Playlist.PlaylistOrder.SHUFFLE;
        again.seed = 42;
        again.setCurrentIndex(played.get(3));
        again.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(played.get(4), Integer.valueOf(again.getCurrentIndex()));
    }

    @Test
    public void expandingReadsM3uAndPlsTitlesSkipsWhatCannotBeFetchedAndStopsWhenCancelled() throws Exception {
        // Port 0 binds a free loopback port, read back through getAddress() for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in ".m3u" get the m3u body, which has three URLs. Any other path gets
            // the pls body, which has two files and a title only for the second.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u")
                ? "#EXTM3U\nhttp://host/z\n#EXTINF:-1,First\nhttp://host/a\n#EXTINF:-1,\nhttp://host/b?x=1\n"
                : "[playlist]\nNumberOfEntries=2\nFile1=http://host/alpha\nFile2=http://host/bravo\nTitle2=Bravo Coast\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        try {
            // Four entries: a pls on port 1, which cannot be fetched and adds no tracks; the m3u
            // (3 tracks); the pls (2 tracks); and an asset (1 track). That makes 0 + 3 + 2 + 1 =
            // 6.
            Playlist list = new Playlist.Builder("id", "t").addTracks(new String[] { "http://127.0.0.1:1/x.pls", m3u, m3u.replace("list.m3u", "two.pls"), "clip.wav" },
                new String[] { "Gone", "Station", "Two", "Clip" }, new String[] { "", "d", "", "" }, new String[] { "pls", "m3u", "pls", "asset" }).build();
            assertEquals(6, list.size());
            // The first m3u URL comes before any #EXTINF line, so it keeps the entry's own title,
            // "Station".
            assertEquals("a URL without #EXTINF keeps the station's title", "Station", list.getItem(0).title);
            assertEquals("First", list.getItem(1).title);
            assertEquals("http://host/b?x=1", list.getItem(2).uri);
            // "#EXTINF:-1," carries an empty title, so this entry also falls back to "Station".
            assertEquals("an entry without its own title keeps the station's", "Station", list.getItem(2).title);
            // File1 has no Title1, so it keeps the entry title "Two". Title2 applies only to
            // File2.
            assertEquals("Two", list.getItem(3).title);
            assertEquals("TitleN belongs to FileN", "Bravo Coast", list.getItem(4).title);
            assertTrue(list.getItem(5).isLocal());

            Playlist.Builder cancelled = new Playlist.Builder("id", "t");
            // A builder cancelled before addTracks expands nothing, so even a reachable m3u yields
            // an empty list.
            cancelled.cancel();
            assertEquals(0, cancelled.addTracks(new String[] { m3u }, new String[] { "" }, new String[] { "" }, new String[] { "m3u" }).build().size());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aSavedListReadsBackAndAnythingElseFails() throws Exception {
        Playlist list = tracks(2);
        // FileData writes the list to the binary stream of the app file p.json, and read(context,
        // name) opens it again by that name.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("p.json", 0))) {
            new Playlist.FileData(list).write(out);
        }
        Playlist.FileData read = new Playlist.FileData();
        read.read(RuntimeEnvironment.getApplication(), "p.json");
        assertEquals(Playlist.FileData.State.FINISHED, read.state);
        Playlist back = new Playlist(read, RuntimeEnvironment.getApplication());
        assertTrue(back.matches(list));
        assertEquals("http://host/1", back.getItemUri(1));

        // Overwrites the same file with text that is not a saved list. Reading it sets FAILED, and
        // the read is not marked as cancelled.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("p.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        read.read(RuntimeEnvironment.getApplication(), "p.json");
        assertEquals(Playlist.FileData.State.FAILED, read.state);
        assertFalse(read.isCancelled());
        assertFalse(list.matches(null));
    }
}

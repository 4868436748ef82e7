/*
 * Drives the audio cache service through the launched Radio88683 screen and through direct
 * intents, and checks each outcome by the cache broadcasts it records. setUp launches the screen
 * and waits until the service has loaded Radio88683_cache.dat. Only then does it start listening,
 * so each test sees just its own broadcasts. Context menu items are picked by group and item id,
 * and host.await runs the services and the main looper until a condition holds.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest extends StationTestBase {

    /**
     * The clip the tests download; once in the cache its file holds 8044 bytes.
     */
    private static final String CLIP = "http://127.0.0.1:18683/clip.wav";
    private static final String CACHE = "com.mivorio.dev137436.app448507.AudioCache.";
    private static final String EXTRA = "com.mivorio.dev137436.app448507.extra.";

    private Radio88683 screen;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        screen = host.launch();
        cache = host.service(AudioCacheService.class);
        // The receiver is registered after this wait, so the startup load never lands in a test's
        // broadcast list.
        assertTrue("the screen has the cache loaded", host.await(() -> "Radio88683_cache.dat".equals(cache.loadedFileName)));
        broadcasts = host.listen(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
    }

    /**
     * Strips the action prefix plus the 10 characters of "broadcast." and appends any STATUS
     * extra, so STATUS_CHANGE with status QUEUED reads "STATUS_CHANGE QUEUED".
     */
    private List<String> seen() {
        return broadcasts.stream().map(i -> i.getAction().substring(CACHE.length() + 10)
            + (i.hasExtra(EXTRA + "STATUS") ? " " + i.getStringExtra(EXTRA + "STATUS") : "")).collect(Collectors.toList());
    }

    /**
     * Picks item 2 of the given context menu group and waits until a DOWNLOADED broadcast arrives.
     */
    private void download(int group) {
        screen.onContextItemSelected(AppHost.menuItem(group, 2));
        assertTrue(host.await(() -> seen().contains("DOWNLOADED")));
    }

    @Test
    public void downloadingFetchesTheFileIntoTheCache() {
        download(12);
        // A fresh download reports QUEUED, DOWNLOADING and DOWNLOADED as status changes, in that
        // order, before the DOWNLOADED broadcast itself.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), seen());
        File file = new File(cache.getFilePath(CLIP));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(8044, file.length());
        assertTrue(cache.isDownloaded(CLIP));

        // Asking again for a file already in the cache gives ALREADY_IN_CACHE.
        screen.onContextItemSelected(AppHost.menuItem(12, 2));
        assertTrue(host.await(() -> seen().contains("ALREADY_IN_CACHE")));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        download(11);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.await(() -> player.isPlaying()));
        assertEquals(CLIP, player.getCurrentItem().uri);
    }

    @Test
    public void aRunningDownloadCanBeCancelledWithoutAnError() {
        String stream = "http://127.0.0.1:18683/stream";
        cache.downloadFile(stream, false, false);
        assertTrue(host.await(() -> cache.getStatus(stream) == CacheItem.CacheStatus.DOWNLOADING));
        // The clip is asked for while the stream is still downloading; deliver hands its start
        // intent to the service before the cancel is picked.
        cache.downloadFile(CLIP, false, false);
        host.deliver();
        // Item 0 of group 13 cancels the running download. The test expects its partial file gone,
        // the status CANCELLED after settling, no ERROR broadcast, and the clip still downloaded.
        screen.onContextItemSelected(AppHost.menuItem(13, 0));
        assertTrue(host.await(() -> seen().contains("STATUS_CHANGE CANCELLED")));
        assertTrue(host.await(() -> !new File(cache.getFilePath(stream)).exists()));
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(stream));
        assertFalse(seen().contains("ERROR"));
        assertTrue("the queued download goes on", host.await(() -> seen().contains("DOWNLOADED")));
        assertTrue(cache.isDownloaded(CLIP));
    }

    @Test
    public void resettingThePlayingRowReleasesItsPlayer() {
        AudioService player = host.service(AudioService.class);
        screen.onContextItemSelected(AppHost.menuItem(15, 2));
        assertTrue(host.await(() -> player.isPlaying()));
        // Item 2 of group 18 on the playing row must end playback: the play button shows again and
        // the player is neither playing nor paused.
        screen.onContextItemSelected(AppHost.menuItem(18, 2));
        assertTrue(host.await(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertFalse(player.isPlaying() || player.isPaused());

        // After the reset, pause then play must start playback anew, and stop must leave the
        // player idle.
        screen.findViewById(R.id.pause).performClick();
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> player.isPlaying()));
        screen.findViewById(R.id.stop).performClick();
        assertTrue(host.await(() -> player.isIdle()));
    }

    @Test
    public void aDownloadedFileCanBeDeletedAndItsPositionReset() {
        download(12);
        cache.setPlaybackPosition(CLIP, 5000);
        screen.onContextItemSelected(AppHost.menuItem(18, 2));
        // The same group 18 reset puts a stored position of 5000 back to 0 at once.
        assertEquals(0, cache.getItem(CLIP).playbackPosition);

        String path = cache.getFilePath(CLIP);
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, deleting through group 19 must still remove the file and clear
        // its downloaded flag.
        shadowOf(network).setActiveNetworkInfo(null);
        screen.onContextItemSelected(AppHost.menuItem(19, 2));
        assertTrue(host.await(() -> seen().contains("DELETED")));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(CLIP));
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() {
        download(12);
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 0);
        assertTrue(host.await(() -> seen().contains("SAVED")));

        // An empty map replaces the cache, so if the clip counts as downloaded after LOAD_CACHE,
        // that can only come from kept.dat.
        cache.cache = new AudioCacheMap();
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 0);
        assertTrue(host.await(() -> seen().contains("LOADED")));
        assertTrue(cache.isDownloaded(CLIP));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(CLIP));

        cache.setDownloaded(CLIP, false);
        broadcasts.clear();
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 0);
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"), 0, 0);
        // Right after SAVE_CACHE and LOAD_CACHE are sent back to back, no loader service has been
        // started yet. The load runs after SAVED and reads the file with the cleared downloaded
        // flag.
        assertFalse("the load waits for the save", shadowOf(host.app).getAllStartedServices().stream()
            .anyMatch(i -> AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(host.await(() -> seen().contains("LOADED")));
        assertTrue(seen().indexOf("SAVED") < seen().indexOf("LOADED"));
        assertFalse(cache.isDownloaded(CLIP));
    }

    @Test
    public void unacceptableOrFailedDownloadsEndInErrorAndNoNetworkQueuesNothing() {
        // A URI serving HTML is refused with the message "Unacceptable content-type.", and a
        // missing file ends with status ERROR.
        cache.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:18683/7.html"), 0, 0);
        assertTrue(host.await(() -> seen().contains("ERROR")));
        assertEquals("Unacceptable content-type.", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        cache.downloadFile("http://127.0.0.1:18683/missing.wav", false, false);
        assertTrue(host.await(() -> cache.getStatus("http://127.0.0.1:18683/missing.wav") == CacheItem.CacheStatus.ERROR));

        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network, downloadFile returns false and adds no entry for the URI.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(CLIP, false, false));
        assertFalse(cache.contains(CLIP));
    }
}

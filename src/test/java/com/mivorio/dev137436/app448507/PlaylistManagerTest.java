/*
 * Tests for the Radio88683 screen and the Radio88683_PlaylistManager service, driven through the
 * host and station from StationTestBase. They cover one cycle: the first start expands the station
 * link and saves the list to Radio88683_playlist.json, and a later start reads that file back. A
 * file stamped two days old is expanded again, and a refresh expands and saves. The service
 * reports each step with a broadcast whose action is BROADCAST plus an event name and whose status
 * extra is EXTRA plus "STATUS". Tests register a listener before the step they watch, then wait
 * for the count of caught broadcasts to reach the expected number.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends StationTestBase {

    /**
     * Prefix of the manager's broadcast actions. A suffix such as PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED or ERROR names the event.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app448507.PlaylistManager.extra.";

    private File saved;

    @Before
    public void setUp() {
        // The file the manager saves to in the app's files directory. Tests poll for its existence
        // to know the first save has landed.
        saved = new File(host.app.getFilesDir(), "Radio88683_playlist.json");
    }

    private static String row(Radio88683 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Reads the title from the adapter's playlist rather than from a laid-out view, so it does
        // not depend on which rows are currently drawn.
        return ((Playlist) ((PlaylistAdapter) list.getAdapter()).playlist).getItem(position).title;
    }

    private static MenuItem refresh(Radio88683 screen) {
        // While a refresh is running this menu item carries an action view (the indicator). When
        // the refresh is done, the action view is null.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsTheLinkShowsItAndSavesIt() {
        Radio88683 screen = host.launch();
        assertEquals("Loopback Test Tone", row(screen, 1));
        assertEquals("http://127.0.0.1:18683/stream", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItemUri(1));
        assertTrue(host.await(() -> saved.exists()));
        assertNull("the refresh indicator stopped", MenuItemCompat.getActionView(refresh(screen)));
    }

    @Test
    public void nextStartWithinADayLoadsTheFileAndAnOlderOneIsExpandedAgain() throws Exception {
        host.launch();
        assertTrue(host.await(() -> saved.exists()));
        // With the station stopped, the second launch can only get its rows from the saved file.
        station.stop();
        assertEquals("read from the file, with the station away", "Loopback Test Tone", row(host.launch(), 1));
        assertTrue("a loaded list is saved again", host.await(() -> Radio88683_PlaylistManager.readStatus(host.app) == LoadStatus.SAVED));
        // Both screens save it; the second save must land before the file is aged below.
        host.settle();

        // Rewrites only the JSON timestamp, to now minus 2 × 86,400,000 ms (two days), so the next
        // launch treats the saved list as stale.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Listens before launching, so the expansion broadcast from that launch cannot be missed.
        List<Intent> expanded = host.listen(BROADCAST + "PLAYLIST_EXPANDED");
        Radio88683 screen = host.launch();
        assertTrue(host.await(() -> !expanded.isEmpty()));
        // The station is still stopped, so the stale list is rebuilt without the stream link and
        // row 1 becomes "Station ID".
        assertEquals("the stale list was expanded again; the link is out of reach now", "Station ID", row(screen, 1));
    }

    @Test
    public void refreshExpandsAgainAndLeavingSavesTheList() {
        ActivityController<Radio88683> controller = Robolectric.buildActivity(Radio88683.class).setup();
        Radio88683 screen = controller.get();
        assertTrue(host.await(() -> saved.exists()));
        // Listening starts only after the first save, so broadcasts from the initial launch do not
        // count.
        List<Intent> broadcasts = host.listen(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(MenuItemCompat.getActionView(refresh(screen)) != null);
        // A refresh yields two broadcasts: PLAYLIST_EXPANDED, then PLAYLIST_SAVED. The indicator
        // is cleared once both have arrived.
        assertTrue(host.await(() -> broadcasts.size() == 2));
        assertNull(MenuItemCompat.getActionView(refresh(screen)));

        controller.pause().stop();
        // Pausing and stopping the activity adds a third broadcast, a PLAYLIST_SAVED.
        assertTrue(host.await(() -> broadcasts.size() == 3));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(2).getAction());
        controller.restart();
        assertTrue("SAVED makes the screen load the file", host.await(() -> Radio88683_PlaylistManager.readStatus(host.app) == LoadStatus.FRESH));
    }

    @Test
    public void eachServiceIntentEndsInItsBroadcast() {
        // The service is used as a plain object. Each command calls onStartCommand directly with
        // start ids 1 to 5, and each failure arrives as an ERROR broadcast with a status extra.
        Radio88683_PlaylistManager manager = host.service(Radio88683_PlaylistManager.class);
        List<Intent> errors = host.listen(BROADCAST + "ERROR");
        String action = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.";

        manager.onStartCommand(new Intent(action + "LOAD"), 0, 1);
        assertTrue(host.await(() -> errors.size() == 1));
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, both EXPAND and SAVE have nothing to work on and report
        // ERROR_EXPANDING and ERROR_SAVING.
        Radio88683_PlaylistManager.setCurrentPlaylist(null);
        manager.onStartCommand(new Intent(action + "EXPAND"), 0, 2);
        assertTrue(host.await(() -> errors.size() == 2));
        assertEquals("ERROR_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));

        manager.onStartCommand(new Intent(action + "SAVE"), 0, 3);
        assertTrue(host.await(() -> errors.size() == 3));
        assertEquals("ERROR_SAVING", errors.get(2).getStringExtra(EXTRA + "STATUS"));

        // A real playlist is set so this EXPAND has work to do. The CANCEL sent just before makes
        // it report CANCELLED_EXPANDING. The check allows four or more errors in case more
        // broadcasts follow.
        Radio88683_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app).loadTracks(host.app).build());
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 4);
        manager.onStartCommand(new Intent(action + "EXPAND").putExtra(EXTRA + "FILENAME", "x.json"), 0, 5);
        assertTrue(host.await(() -> errors.size() >= 4));
        assertEquals("CANCELLED_EXPANDING", errors.get(3).getStringExtra(EXTRA + "STATUS"));
    }
}

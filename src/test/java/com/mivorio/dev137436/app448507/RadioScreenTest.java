package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest extends StationTestBase {

    private Radio88683 screen;
    private AudioService service;

    @Before
    public void setUp() {
        screen = host.launch();
        service = host.service(AudioService.class);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The current row is marked by a bold title. A view with no typeface counts as not bold.
     */
    private boolean bold(int row) {
        Typeface typeface = ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        // Waits for playback, so later checks see a started track rather than one still preparing.
        assertTrue(host.await(() -> service.isPlaying()));
    }

    @Test
    public void opensWithTheStationRows() {
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Loopback FM", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());
        // 0xFF1565C0 is an opaque ARGB colour; the background must be a plain ColorDrawable of it.
        assertEquals("the controls take the toolbar's colour", 0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals("http://127.0.0.1:18683/stream", service.getCurrentItem().uri);
        assertEquals("Loopback Test Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertTrue("the current row is marked", host.await(() -> bold(1) && !bold(0)));
    }

    @Test
    public void aPlayerFailureShowsItsMessage() {
        // The shadow player throws this IOException when given the stream URI. Tapping row 0,
        // which plays that URI, puts the error text in the track title and leaves the service
        // idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:18683/stream"), new IOException("no route"));
        list().getChildAt(0).performClick();
        assertTrue(host.await(() -> text(R.id.track_title).contains("no route")));
        assertTrue(service.isIdle());
    }

    @Test
    public void pauseBlinksAndPlayStartsAgain() {
        tapRow(0);
        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.await(() -> service.isPaused()));
        assertTrue(shown(R.id.play));
        // Advancing the main looper by 600 ms lets the paused-time blink hide the current time.
        // Play makes it visible again.
        shadowOf(screen.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> service.isPlaying()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void stopFromTheButtonAndTheMenuStopsThePlayer() {
        tapRow(0);
        screen.findViewById(R.id.stop).performClick();
        assertTrue(host.await(() -> service.isIdle()));
        // Stop resets the time readout to "0:00" and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));

        tapRow(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(host.await(() -> service.isIdle()));
    }

    @Test
    public void contextGroupsPlayPauseAndStopTheRow() {
        screen.onContextItemSelected(AppHost.menuItem(15, 2));
        assertTrue(host.await(() -> service.isPlaying()));
        assertEquals("Station ID", service.getCurrentItem().title);

        screen.onContextItemSelected(AppHost.menuItem(16, 1));
        // Settling first ensures that a wrongly applied pause would already show before isPlaying
        // is read.
        host.settle();
        assertTrue("another row does not pause the current one", service.isPlaying());
        screen.onContextItemSelected(AppHost.menuItem(16, 2));
        assertTrue(host.await(() -> service.isPaused()));
        screen.onContextItemSelected(AppHost.menuItem(17, 2));
        assertTrue(host.await(() -> service.isIdle()));
    }

    @Test
    public void anAssetTrackPlaysAndACompletedTrackMovesOn() {
        screen.onContextItemSelected(AppHost.menuItem(14, 2));
        assertTrue(host.await(() -> service.isPlaying()));
        // Advancing the looper 61 seconds lets the playing track complete, after which the list
        // moves on to "Jingle".
        shadowOf(screen.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(host.await(() -> service.isPlaying() && "Jingle".equals(service.getCurrentItem().title)));
        shadowOf(screen.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // With repeat off, completing the last track leaves the service idle.
        assertTrue("repeat is off: the last track ends the list", host.await(() -> service.isIdle()));
    }

    @Test
    public void nextAndPrevGoThroughTheServiceOrMoveTheIndex() {
        Playlist shown = service.getPlaylist();
        // With no playlist in the service, next only moves the screen's list index from 0 to 1,
        // and nothing plays.
        service.setPlaylist(null);
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, shown.getCurrentIndex());
        assertTrue(service.isIdle());

        tapRow(0);
        screen.findViewById(R.id.next).performClick();
        // Once a track plays, next and prev go through the service, and the service's playlist
        // index moves 0 → 1 → 0.
        assertTrue(host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0));
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreSaved() {
        // The shuffle indicator toggles on, off, on. The repeat indicator cycles one track, all
        // tracks, off. The menu then sets ALL_TRACKS directly.
        for (String toast : new String[] {"Shuffle is on", "Shuffle is off", "Shuffle is on"}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        for (String toast : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // Both choices are saved in the preferences file named after AudioActivity, under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences saved = screen.getSharedPreferences("com.mivorio.dev137436.app448507.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        java.util.List<Intent> expanded = host.listen("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // A refresh rebuilds the list. The rebuilt playlist, read from the screen's "playlist"
        // field by reflection, must still be in shuffle order.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(host.await(() -> !expanded.isEmpty()));
        assertEquals("the rebuilt list keeps the order", Playlist.PlaylistOrder.SHUFFLE, ((Playlist) ReflectionHelpers.getField(screen, "playlist")).order);
    }

    @Test
    public void shareSendsWhatIsPlayingAndGotoTellsThereIsNoTrack() {
        tapRow(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to ", then the playing title, a space and its URI.
        assertEquals("Listening to Loopback FM http://127.0.0.1:18683/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuOpensThePreferencesWhosePlayModeTheNextStartReads() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Preferences", menu.findItem(R.id.preferences).getTitle());
        // Triggering the menu item starts the preferences activity. That intent is then used to
        // build the activity, so its fragment can change the play mode.
        menu.performIdentifierAction(R.id.preferences, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");

        // A screen started after the change reads the stored default into its playerType field
        // during setup.
        Radio88683 next = Robolectric.buildActivity(Radio88683.class).setup().get();
        assertEquals(PlayMode.DOWNLOAD, ReflectionHelpers.getField(next, "playerType"));
    }

    @Test
    public void stateSurvivesLeavingAndRecreation() {
        tapRow(0);
        ActivityController<Radio88683> controller = Robolectric.buildActivity(Radio88683.class).setup();
        Radio88683 first = controller.get();
        assertTrue(host.await(() -> first.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        controller.pause().stop();
        // The pause is sent to the service while the screen is stopped. After start and resume the
        // screen binds again and shows the play button.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 0);
        controller.start().resume();
        assertTrue("bound again, it shows the pause it missed", host.await(() -> first.findViewById(R.id.play).getVisibility() == View.VISIBLE));

        Bundle state = new Bundle();
        // The state is saved into a bundle before the activity is destroyed. A new screen built
        // from that bundle shows the same track title.
        controller.pause().saveInstanceState(state).stop().destroy();
        Radio88683 again = Robolectric.buildActivity(Radio88683.class).setup(state).get();
        assertEquals("Loopback FM", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
    }
}

/*
 * Robolectric tests drive the screen's "Track info" context-menu action against the loopback
 * station that StationTestBase starts before each test. Each test picks a row, expects a progress
 * dialog at once, and waits until the latest dialog holds title_text before reading its visible
 * text views. Tags for the asset and remote rows are supplied through Robolectric's metadata
 * retriever shadow. The live-stream case keeps a real connection open so the status page reports
 * one listener. The last test stops the station to reach the failure path, then holds the
 * AsyncTask executor so it can cancel a task before that task runs.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends StationTestBase {

    private Radio88683 screen;

    @Before
    public void setUp() {
        screen = host.launch();
    }

    /**
     * Chooses "Track info" for the row and waits for dialog 2.
     */
    private Dialog trackInfo(int position) {
        screen.onContextItemSelected(AppHost.menuItem(6, position));
        // The progress dialog must be the latest dialog straight after the menu call; the await
        // then polls until a dialog with title_text has replaced it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so tests can check with assertNull that a section was left
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsTheStationsStatus() throws Exception {
        try (InputStream listener = new URL("http://127.0.0.1:18683/stream").openStream()) {
            // Reading one byte means the station's stream handler has already counted this
            // listener. The try block keeps the connection open until the asserts finish, so the
            // status page reads 1 current, 1 unique and a peak of 1.
            listener.read();
            Dialog dialog = trackInfo(0);
            String nl = System.getProperty("line.separator");
            assertEquals("Loopback FM" + nl + nl + "Loopback Test Tone", text(dialog, R.id.title_text));
            // 32 and 128 come from the station's MAX_LISTENERS and BITRATE constants.
            assertEquals("Station online" + nl + "1 listeners (1 unique)" + nl + "Peak: 1 listeners" + nl + "Room for 32 listeners" + nl + "128 kbit/s",
                text(dialog, R.id.shoutcast_text));
            assertEquals("The live stream", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void anAssetTrackShowsItsTags() {
        // The asset is opened through a file descriptor, so every descriptor is mapped to the key
        // "jingle" that the metadata below is stored under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "jingle");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("jingle"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle tag");
        // The bitrate tag is in bit/s: 64000 shows as 64 kbit/s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("jingle"), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        Dialog dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Jingle" + nl + nl + "Jingle tag", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("64 kbit/s"));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18683/clip.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopbacks");
        Dialog dialog = trackInfo(2);
        String nl = System.getProperty("line.separator");
        assertEquals("Station ID" + nl + nl + "The Loopbacks", text(dialog, R.id.title_text));
    }

    @Test
    public void aFailureShowsTitleAndDescriptionAndCancellingStopsTheTask() {
        // With the station down, the status request fails; the dialog keeps the title and
        // description and hides the Shoutcast text.
        station.stop();
        Dialog dialog = trackInfo(0);
        assertEquals("Loopback FM", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));

        dialog.dismiss();
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the task is still pending when its progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen.onContextItemSelected(AppHost.menuItem(6, 2));
        InfoTask<?> task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        // The held work runs only after the cancel. The check below shows that it opened no
        // dialog, because the latest dialog is still the cancelled progress dialog.
        held.forEach(Runnable::run);
        host.settle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}

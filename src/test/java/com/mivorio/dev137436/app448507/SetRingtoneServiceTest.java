/*
 * Tests SetRingtoneService by calling onStartCommand directly with an audio item, an empty folder
 * and a ringtone type. Each test then waits for the service's RINGTONE_SET or ERROR broadcast,
 * which a listener registered when the test object is built collects. An asset item must become
 * the default sound with byte-identical content. An item whose URI cannot be fetched must end in
 * ERROR.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev137436.app448507.SetRingtoneService.";

    private final AppHost host = new AppHost();
    /**
     * Registered in a field initializer, so it is listening before any command is sent.
     */
    private final List<Intent> results = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    private void set(AudioItem item, int type) {
        // Every extra key is PREFIX plus its name. The folder is passed as an empty string.
        host.service(SetRingtoneService.class).onStartCommand(new Intent(host.app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type), 0, 1);
        // Only the first result is inspected, so set waits until at least one broadcast has
        // arrived.
        assertTrue(host.await(() -> !results.isEmpty()));
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSound() throws Exception {
        set(new AudioItem("jingle.wav", "Jingle", null, AudioItem.MediaType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
        // Reads the new default notification URI and compares the bytes behind it with the bundled
        // asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound); InputStream asset = host.app.getAssets().open("jingle.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void audioThatCannotBeHadIsAnError() {
        set(new AudioItem("http://127.0.0.1:18683/clip.wav", "Station ID", null, AudioItem.MediaType.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
    }
}

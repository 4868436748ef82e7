/*
 * Runs each request on IntentService's worker thread: takes the item, asset folder and sound kind
 * from the extras, opens the audio from the app's assets when the item is local and through
 * HttpHelper otherwise, inserts a media-store row flagged for that kind, copies the bytes into it
 * and sets it as that kind's default. Any IOException or runtime error turns the broadcast into
 * ERROR, and both broadcasts carry the default category.
 */
package com.mivorio.dev137436.app448507;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: registers a copy of its audio
 * with the media store, in the shared folder for that kind of sound, and sets it.
 * Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app448507.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item throws NullPointerException at its first use, which the catch turns into
        // an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type other than alarm or notification uses the ringtones folder, and only
        // TYPE_RINGTONE also sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Local items are asset paths prefixed by the folder when one is given, e.g. folder
            // sounds and uri bell.mp3 give sounds/bell.mp3.
            InputStream in = item.isLocal()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
            // The copy keeps the uri's last path segment as its name, and that name's extension
            // picks the MIME type, audio/mpeg when it gives none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store writes the shared folder itself from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the service writes the file itself and the row only records
                // its path through DATA.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            try {
                // Throwing here still runs the finally, which closes the input.
                if (sound == null || out == null) {
                    throw new IOException("The media store did not take " + name);
                }
                HttpHelper.copy(in, out);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after a full copy, so a failed copy never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text null instead of a null extra.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}

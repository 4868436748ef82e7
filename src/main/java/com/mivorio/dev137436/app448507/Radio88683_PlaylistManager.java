/*
 * A background IntentService that loads a saved playlist file from app-private storage, expands a
 * loaded playlist with tracks from string-array resources, and writes a playlist back to a file,
 * reporting each outcome by broadcast. Requests are handled one at a time in onHandleIntent on the
 * worker thread. onStartCommand runs on the main thread, so a CANCEL can flag the file reader and
 * builder while they are working. The result of a load or expand is kept in the static
 * currentPlaylist, which a later expand or save works from. Each status change is also written to
 * SharedPreferences, so other components can query progress through the static helpers without
 * binding to the service.
 */
package com.mivorio.dev137436.app448507;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio88683_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent. CANCEL is acted on in onStartCommand instead, because
     * requests are queued, so a CANCEL reaching onHandleIntent would only run after the work it
     * targets had finished.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.CANCEL";

    /**
     * Replies are sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry the LoadStatus
     * name under EXTRA_STATUS so receivers can tell why.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from requests and echoed back in broadcasts. EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID are only written into broadcasts, and the rest are only read from
     * requests.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app448507.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app448507.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app448507.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app448507.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app448507.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app448507.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app448507.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app448507.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app448507.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key inside STATUS_PREF_FILE holding a LoadStatus name; setStatus writes it and readStatus
     * parses it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The reader or writer in use, kept in a field so onStartCommand and onDestroy can mark it
     * CANCELLED from another thread; volatile so the worker sees that change.
     */
    private volatile Playlist.FileData playlistFile;
    /**
     * Builder of the current expand, shared with onStartCommand and onDestroy the same way so they
     * can call cancel().
     */
    private volatile Playlist.Builder builder;
    /**
     * Set by a CANCEL request and never cleared, so for the rest of this instance's life later
     * loads, and expands with a current playlist, report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, so broadcasts can report it without reading the
     * preferences back.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Name of the private preferences file that setStatus writes and readStatus reads.
     */
    private static final String STATUS_PREF_FILE = "com.mivorio.dev137436.app448507.Radio88683.PlaylistManager";

    /**
     * Static, so it outlives a service instance and hands a playlist from a LOAD to a later EXPAND
     * or SAVE. Only a successful load or expand, or setCurrentPlaylist, changes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio88683_PlaylistManager() {
        super("Radio88683_PlaylistManager");
    }

    /**
     * Each branch sets a status before doing its work, so readStatus reflects the work while it
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day. A value of zero or less turns off the
                // staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once with ERROR_LOADING, and storage is never
                // touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the read from three sources: the service flag,
                    // the file reader and the builder. A cancel that arrives mid-read therefore
                    // discards any playlist that was produced.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load that was not cancelled replaces the shared
                        // playlist; a failed load leaves the previous one in place.
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist. If the reader reported FAILED it is still LOADING, because
                        // loadPlaylist sets nothing in that case.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Copied to a local so the whole expand works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist unexpanded = currentPlaylist;
                String playlistId;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // Each id names a string-array resource. Files, titles, descriptions and types
                    // are passed to addTracks in that order.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder goes into the field before any work, so a concurrent
                            // CANCEL can reach it. All metadata apart from the tracks is copied
                            // from the unexpanded playlist.
                            builder = new Playlist.Builder(unexpanded.id, unexpanded.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);

                                builder.description = unexpanded.description;
                                builder.artwork = unexpanded.artwork;
                                builder.link = unexpanded.link;
                                builder.author = unexpanded.author;
                                expanded = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }


                    // Checked after building, so a cancel during addTracks or build takes priority
                    // over a non-null result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the expanded version.
                        currentPlaylist = expanded;

                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(i);

                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so listeners hear of the expand before the write, and the status then
                        // moves on to SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }

                    }
                    else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist there is nothing to expand.
                    playlistId = null;
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever the last load or expand left in currentPlaylist; a null playlist
                // or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled when service started.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This is the only point where a CANCEL
     * can reach work already running on the worker thread. stopSelf then asks the system to stop
     * the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.FileData.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it, and onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A reader that is PENDING or RUNNING is cancelled unless a save is under way, in which case
     * the write is left to continue. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.FileData.State.PENDING || playlistFile.state == Playlist.FileData.State.RUNNING) {
                    playlistFile.state = Playlist.FileData.State.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.state == Playlist.Builder.State.PENDING || builder.state == Playlist.Builder.State.RUNNING) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist through Playlist.FileData to an app-private file, replacing any existing
     * file, then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException while opening, writing, flushing or closing all end in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // Kept in the field so onStartCommand can mark it CANCELLED during the write.
            playlistFile = new Playlist.FileData(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.FileData.State.RUNNING;

                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                        playlistFile.write(dos);

                        playlistFile.state = Playlist.FileData.State.FINISHED;
                    }
                    catch(IOException e) {
                        // FAILED is recorded before rethrowing, and the outer catch then turns the
                        // failure into ERROR_SAVING.
                        playlistFile.state = Playlist.FileData.State.FAILED;
                        throw e;
                    }
                    finally {
                        // Flush and close are nested in finally blocks so the stream is closed
                        // even if flushing throws.
                        if (dos != null) {
                            try {
                                dos.flush();
                            }
                            finally {
                                dos.close();
                            }
                        }
                    }

                    setStatus(LoadStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                // Returning here skips the shared error path below. Only invalid arguments or a
                // caught IOException reach that path.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These queries read the persisted status, not the field, so any component with a context can
     * call them. isLoading counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus readStatus = readStatus(context);
        return readStatus == LoadStatus.LOADING || readStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns the playlist left by the last successful load or expand, or by setCurrentPlaylist;
     * it is null until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio88683_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN if the key was never written. A stored string that is not a LoadStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory copy, then persists the name with commit. commit writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a Playlist only when the read was neither cancelled nor failed and the data is fresh
     * enough; otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING is set accordingly, and
     * a cancelled or failed read sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.FileData();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so the age is measured from when the load
                // began.
                final long loadTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                final boolean hasErrors = playlistFile.isCancelled() || playlistFile.state == Playlist.FileData.State.FAILED;
                if (!hasErrors) {
                    final long dataAge = loadTime - playlistFile.timestamp;
                    // Example: with a maximum age of one day (86,400,000 ms), a file stamped
                    // 90,000,000 ms before loadTime is STALE. A timestamp in the future gives a
                    // negative age and is STALE too, while a maximum age of 0 accepts any age.
                    if (maxAgeInMillis > 0 && (dataAge < 0 || dataAge > maxAgeInMillis)) {
                        setStatus(LoadStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends ERROR with the current status. The filename and playlist id are added only when
     * non-null, so receivers must handle either or both being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);

    }

}

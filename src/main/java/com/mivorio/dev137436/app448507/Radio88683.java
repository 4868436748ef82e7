/*
 * Runs the radio playlist screen. It binds to AudioService for playback, shows the playlist in a
 * RecyclerView, and turns taps, context-menu choices and service broadcasts into service intents
 * and view updates. The playlist is either built from resource tracks in onCreate or loaded and
 * expanded by Radio88683_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so every service path first checks audioService for null. Track details pass
 * through progress dialog 3 and then dialog 2, and setting a sound goes through parked permission
 * state.
 */
package com.mivorio.dev137436.app448507;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own playlist-adapter listener, so the adapter
 * created in updatePlaylistView reports row taps and context-menu creation straight back to
 * onItemClick and onCreateContextMenu.
 */
public class Radio88683 extends MivorioActivity implements 
        View.OnClickListener, 
        PlaylistAdapter.OnItemClickListener, 
        PlaylistAdapter.OnItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background color last received by onToolbarSwatchReady, which also paints the music controls
     * bar with it.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored across recreation, and stop handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Assigned only in onServiceConnected from the binder and cleared in onDestroy. It is null
     * until binding completes, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Reference taken from the cache service binder. When it is null, the download and delete menu
     * actions send start intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a background cache pass stops at its next per-item
     * cancellation check.
     */
    private CacheSyncTask syncTask;
    /**
     * Track-info view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its fields
     * each time the dialog is shown, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog. showTrackInfo resets it to 0 for fresh info,
     * onSaveInstanceState captures it from the live scroll view, and onPrepareDialog reapplies it
     * in a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 displays. setTrackInfo fills them, they survive
     * recreation through the saved state, and onPrepareDialog hides every section whose string is
     * null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Stream-status block built by setTrackInfo from StreamInfo (online state, listeners,
     * bitrate), one value per line. It is empty when no stream info was available.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated activity still knows a fetch was under way. showTrackInfo, the
     * dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running StreamInfoTask, AssetInfoTask or RemoteInfoTask. Cancelling progress dialog 3
     * cancels it, and so does onDestroy; showTrackInfo clears the field once a result arrives.
     */
    InfoTask trackInfoTask;

    /**
     * Compared against a stream URL by hasNewStatusHtml. In this class it is assigned only from
     * the saved state in onCreate, and it is written back out in onSaveInstanceState.
     */
    volatile String lastStatusHtml;

    /**
     * True while dialog 2 should be on screen. showTrackInfo sets it; the dialog's button and
     * cancel clear it. It gates onPrepareDialog filling the view and makes onCreate request the
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from Radio88683_PlaylistManager instead of resource tracks. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts as soon as both the playlist and the service are known, in either
     * updatePlaylistView or onServiceConnected, and the flag is then cleared. onCreate resets it
     * to false.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in the options menu, or null when the menu has not been built or the
     * action was removed. While it is null, startRefreshAnimation records startProgressWhenReady
     * instead of starting the animation.
     */
    private MenuItem refreshMenuItem;

    /**
     * Deferred request to start the refresh animation once the menu item exists.
     * onCreateOptionsMenu honors it, and it is carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. It can be a different object from the service's playlist;
     * isPlayingPlaylist uses matches to tell whether the service is playing this one.
     */
    private Playlist playlist;

    private CacheStore trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Position of this class's short name in activity_000_classes, looked up once in onCreate. -1
     * means not looked up or not listed. ActivityTitles uses it to pick the title in share text
     * when no track text exists.
     */
    int parentClassIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position, parked while a
     * permission dialog or the write-settings screen is open. -1 in both means nothing is pending,
     * and every outcome path puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private static MivorioActivity.ThemeHelper themeHelper = new ThemeHelper();
    private static boolean sFirstLaunch = true;

    private Toast toast = null;
    /**
     * Foreground color that applyThemeColor writes and then uses to tint the play, pause and stop
     * icons and to color the title and time text.
     */
    private int themeColor = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested stops onStart and
     * playTrackAt from calling bindService again while a bind is outstanding. onStop clears both
     * after unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags, all false here, decide which entries onCreateContextMenu adds and which of
     * those entries onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * False here, so onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = false;

    private int displayRotation = -1;
	
	/**
	 * Toggles the elapsed-time text between visible and invisible each time its runnable runs.
	 * startBlinking posts the runnable when the service reports Paused; stopBlinking removes it
	 * and leaves the text visible.
	 */
	private Blinker blinker =  new Blinker(
        new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // blinkOn starts false, so the first run hides the text, the next run shows it,
                // and so on.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
        }
    );

    private boolean blinkOn = false;
    /**
     * The no-argument Handler attaches to the looper of the thread building the activity, which is
     * the main thread. Runnables posted by info-task callbacks therefore show and remove dialogs
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the time text, and the seek bar when one has been looked up, from
     * audioService.getPosition. It posts itself again one second later only while the service is
     * playing, so the tick ends by itself after a pause or stop. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through its serviceReference holder. The result is
            // checked for null before anything below uses it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws the title, time and buttons at once, so a track already playing when the
            // screen binds shows its state without waiting for a broadcast.
            updateProgress();

            // A service that is already paused on this playlist makes the time text blink,
            // matching what a Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty list matching
            // this one, the screen adopts the service's object, with its current index and state,
            // and gives it to the adapter. If the service's list is null or empty, this screen's
            // playlist is handed to the service instead.
            if (playlist != null && audioService != null) {
                // if no tracks register this one
                Playlist list = audioService.getPlaylist();
                if (list != null && list.size() != 0) {
                    // A non-empty service list that does not match is left alone, so the service
                    // keeps its own list and this screen keeps its own.
                    if (playlist.matches(list)) {
                        playlist = list;
                        audioService.mode = 3;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 3;
                    audioService.setResume(false);
                }
                // A refresh that updatePlaylistView could not complete because the service was not
                // yet bound starts track 0 here and is then cleared.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
			}
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at Radio88683_cache.dat. With nothing loaded it loads the file
     * directly. With a different file loaded it records this name as pending and saves the other
     * file first. When this file is already loaded it clears the pending name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            String cachePath = "Radio88683_cache.dat";
            if (cachePath.length() > 0) {
                String fileName = service.loadedFileName;
                if (fileName == null || fileName.length() == 0) {
                    service.loadCache(cachePath);
                }
                else if (! cachePath.equals(fileName)) {
                    service.pendingLoadFileName = cachePath;
                    service.saveCache(service.loadedFileName);
                }
                else {
                    service.pendingLoadFileName = "";
                }
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio88683.this;
            syncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
	    }    
	};

@Override
protected boolean getHandleCustomWindowColor() {
return false;
}

/**
 * Builds share text wrapped in the listening_to string. A titled item gets its present metadata in
 * parentheses, in artist, album, year order, joined by ", ". For example, title Song with artist A
 * and year Y gives "Song (A, Y)". A now-playing titled item also gets its uri after a space. An
 * item with neither title nor uri gives an empty text.
 */
private String getNowPlayingText(AudioItem item) {
    String trackTitle = "";
    if (item != null) {
        trackTitle = item.title;
        if (trackTitle != null && trackTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artist;

                    if (hasAlbum) {
                        trackTitle += ", " + album;
                    }

                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    trackTitle += album;
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackTitle += year;
                }
                trackTitle += ")";
            }
            if (item.isNowPlaying()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            }
        }
        else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackTitle = item.uri;
            }
            else {
                trackTitle = "";
            }
        }
    }
    return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
}

/**
 * These request codes equal the context-menu group ids 1 to 3, so onContextItemSelected passes its
 * group id straight through. Code 50 identifies the write-settings screen result in
 * onActivityResult.
 */
private static final int REQUEST_SAVE_RINGTONE_FILE = 1;
private static final int REQUEST_SAVE_NOTIFICATION_FILE = 2;
private static final int REQUEST_SAVE_ALARM_FILE = 3;
private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * Second step before setting a sound. With storage write permission already granted, it calls
 * setRingtoneType at once with the matching RingtoneManager type. Otherwise it asks for the
 * permission and leaves the rest to onRequestPermissionsResult. The code and position are parked
 * first so the dialog callbacks and the permission result can find them.
 */
private void setRingtoneWithPermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;
    boolean permissionGranted = true;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissionGranted = false;
        // When the system asks for a rationale, a confirm dialog explains first. Only a positive
        // answer sends the request; any other button or a cancel drops the parked pair.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Requests with the parked code rather than the parameter. The two
                                // are equal unless another request replaced the parked pair while
                                // this dialog was open.
                                ActivityCompat.requestPermissions(Radio88683.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            // The empty negative case falls through into default, so negative and
                            // any other button both clear the parked pair.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    // Only reached when permission was already held. When a request was sent instead, the parked
    // pair stays for onRequestPermissionsResult to use and clear.
    if (permissionGranted) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE_FILE: {
                setRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SAVE_NOTIFICATION_FILE: {
                setRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SAVE_ALARM_FILE: {
                setRingtoneType(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
}

/**
 * Asks Radio88683_PlaylistManager to load the saved playlist json, with maxAgeMillis as its
 * MAX_AGE extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
 * Callers pass DateUtils.DAY_IN_MILLIS, one day, and onCreate passes 0 while track info is shown
 * or being restored.
 */
private void loadPlaylist(long maxAgeMillis) {
    Intent intent =  new Intent("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.LOAD", null, Radio88683.this, Radio88683_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.FILENAME", "Radio88683_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
}

/**
 * Called from an info task's callback. It clears the task and pending item at once, then does the
 * dialog work on the handler's thread: remove progress dialog 3, store the fields, reset the
 * scroll, mark dialog 2 as showing, and show it.
 */
void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                hasNewStatusHtml(item.uri);
            }
        });
    }
}

/**
 * Blanks the texts of dialog 2's view, when it exists, before new track info fills it.
 */
void clearTrackInfoContentViews() {
    if (trackInfoView != null) {
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            ((TextView) trackInfoView.findViewById(id)).setText("");
        }
    }
}

/**
 * Makes dialog 2's content visible again, when its view exists.
 */
void showTrackInfoContentViews() {
    if (trackInfoView != null) {
        trackInfoView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
    }
}

/**
 * Asks for the content ad that shows beside the track info.
 */
void sendAdView() {
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Real stream info means non-null and not the StreamInfo.empty() instance, compared by reference.
 * With it, the title gets two line separators and then the stream name when there is one, and the
 * status block is built. Otherwise only the item title is kept. Artist, album and year are always
 * blanked here, so those dialog sections stay hidden.
 */
private void setTrackInfo(AudioItem item, StreamInfo info) {
    if (info != null && info != StreamInfo.empty()) {
        String nl = System.getProperty("line.separator");
        if (info.getName().length() > 0) {
            trackInfoTitle = item.title + nl + nl + info.getName();
        }
        else {
            trackInfoTitle = item.title;
        }
        // A non-zero online value selects the online string. Each following line formats one
        // StreamInfo count into its resource string, and the lines are joined with the system line
        // separator.
        trackInfoShoutcast =
            (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
            getString(R.string.metadata_bitrate, info.bitrate);
    }
    else {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
}

/**
 * Sets the order on both this screen's playlist and the service's, since they can be separate
 * objects. It then saves the enum name under PLAYLIST_MODE in the AudioActivity preferences;
 * commit writes synchronously. A null or empty message skips the toast, which the options-menu
 * paths rely on.
 */
private void setPlaylistOrder(Playlist.PlaylistOrder order, final String message) {
    if (playlist != null) {
        playlist.order = order;
    }

    Playlist list = null;
    if (audioService != null) {
        list = audioService.getPlaylist();
    }
    if (list != null) {
        list.order = order;
    }

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app448507.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * Same pattern as setPlaylistOrder for repeat. The service gets the mode through setRepeatMode,
 * the screen's playlist gets it directly, and the enum name is saved under REPEAT_MODE.
 */
private void setRepeat(Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
        playlist.repeatMode = repeatMode;
    }

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app448507.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

/**
 * True only for a non-null URL that differs from lastStatusHtml, so a null URL is never new. For
 * example, lastStatusHtml null with url "x" gives true, because "x".equals(null) is false.
 */
private boolean hasNewStatusHtml(String url) {
    boolean hasNew = false;
    if (url != null) {
        if (! url.equals(lastStatusHtml)) {
            hasNew = true;
        }
    }
    return hasNew;
}

/**
 * Shows a message dialog. Callers pass one click listener that switches on which and treats
 * everything except BUTTON_POSITIVE as a refusal, and a cancel listener that also clears their
 * parked state.
 */
private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(onCancelListener)
        .create()
        .show();
}

/**
 * Shows pause and hides play only when enabled is true and the service is playing this screen's
 * playlist; every other case shows play and hides pause. The button views are looked up on first
 * use and kept in their fields.
 */
private void updatePlayPauseButtons(boolean enabled) {
    boolean isPlayingPlaylist = isPlayingPlaylist();
    if (enabled && isPlayingPlaylist) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.VISIBLE);
        }
    }
    else {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * True when the cache service is present, the uri is non-empty and the file at the cache service's
 * path for that uri exists. CacheSyncTask calls it from its background thread.
 */
private boolean isCached(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
}

/**
 * First step before setting a sound on API 23 and later, when the app may not write system
 * settings. It parks the request and position and offers the ACTION_MANAGE_WRITE_SETTINGS screen
 * for this package. The outcome returns to onActivityResult with code 50, which continues into
 * setRingtoneWithPermission.
 */
private void requestPermissionForType(int requestType, int position) {
    pendingPermissionRequest = requestType;
    pendingPermissionPosition = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app448507"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    // The empty negative case falls through into default, clearing the parked pair
                    // just as dismissing the dialog does.
                    case DialogInterface.BUTTON_NEGATIVE: {
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
}

// Carries the service's current track and player state over to a freshly loaded playlist.
private void syncWithServicePlaylist(Playlist newPlaylist) {
    int searchIndex = 0;
    // Needs both the service and a new list. When the service holds no list, the new list is still
    // handed over at the end, without carrying any track or state across.
    if (audioService != null && newPlaylist != null) {
        Playlist currentList = audioService.getPlaylist();
        if (currentList != null) {
            Playlist.clearCache();
            // listEqual compares this screen's current playlist (not the new one) with the
            // service's list, by identity or field by field, items included. A null screen
            // playlist fails instanceof and counts as unequal. When they are equal, only the
            // player state is copied over.
            Playlist list = playlist;
            boolean listEqual;
            if (list == currentList) {
                listEqual = true;
            }
            else if (list instanceof Playlist) {
                Playlist other = list;
                listEqual = 
                    ObjectUtils.equal(currentList.source, other.source) &&
                    ObjectUtils.equal(currentList.name, other.name) &&
                    ObjectUtils.equal(currentList.path, other.path) &&
                    ObjectUtils.equal(currentList.folder, other.folder) &&
                    ObjectUtils.equal(currentList.order, other.order) &&
                    ObjectUtils.equal(currentList.seed, other.seed) &&
                    ObjectUtils.equal(currentList.repeatMode, other.repeatMode) &&
                    ObjectUtils.equal(currentList.position, other.position) &&
                    ObjectUtils.equal(currentList.items, other.items) &&
                    ObjectUtils.equal(currentList.className, other.className);
            }
            else {
                listEqual = false;
            }

            if (! listEqual) {
                // A new list that does not match the service's list makes the method return
                // without handing anything to the service.
                if (! currentList.matches(newPlaylist)) {
                    return;
                }
                // Keeps the service's current track. The service list's current index is trusted
                // when it points at the service's current item. Otherwise the item is searched for
                // in the new list by equals, and then by case-insensitive uri. Example: the track
                // at the service's index 2 is found only by uri at index 5 of the new list, so
                // trackIndex becomes 5.
                int trackIndex = currentList.getCurrentIndex();
                found: {
                    if (trackIndex == -1 || ! AudioItem.isSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            search: {
                                if (newPlaylist.items != null && track != null) {
                                    int size = newPlaylist.items.size();
                                    for (trackIndex = 0; trackIndex < size; trackIndex++) {
                                        if (track.equals(newPlaylist.items.get(trackIndex))) {
                                            break search;
                                        }
                                    }
                                }
                                // Reached only when the equals loop ran to the end without a hit,
                                // so -1 marks not found before the uri search.
                                trackIndex = -1;
                            }
                            if (trackIndex == -1) {
                                String uri = track.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (; searchIndex < size; searchIndex++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(searchIndex).uri)) {
                                            trackIndex = searchIndex;
                                            break found;
                                        }
                                    }
                                }
                                // Reached when no uri matched either; -1 leaves the new list's
                                // current index unchanged.
                                trackIndex = -1;
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                }
                // hasItem rejects -1 and any index past the end of the new list. In that case the
                // new list keeps whatever current index it already had.
                if (newPlaylist.hasItem(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // Runs whenever the service had a list, even when listEqual skipped the track search,
            // so the new list shows the service's Playing or Paused state.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.mode = 3;
    }
}

@Override
protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
}

/**
 * Reuses one Toast, so quick successive messages replace the text of the same toast instead of
 * stacking new ones. Null or empty messages are ignored.
 */
private void showToast(String message) {
    if (message != null && message.length() > 0) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}

/**
 * 0xFFFFFFFF, which is the -1 onCreate passes, means use the color resolved from the toolbar_theme
 * attribute; when that attribute is missing, the previous color is kept. Any other value is used
 * as given. toolbarThemeColor starts from the result and is blended with the toolbar theme when
 * that resolves.
 */
private void applyThemeColor(int themeColor) {
    if (themeColor == 0xFFFFFFFF) {
        int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.themeColor = ThemeUtils.colorOf(ThemeUtils.obtainTheme(this, resourceId));
        }
    }
    else {
        this.themeColor = themeColor;
    }

    toolbarThemeColor = this.themeColor;
    int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (resourceId != 0) {
        toolbarThemeColor = ThemeUtils.blendColor(ThemeUtils.obtainTheme(this, resourceId), this.themeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
        imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
        imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
        textView.setTextColor(this.themeColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(this.themeColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
        imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
}

/**
 * Sends one playlist item to SetRingtoneService along with the playlist folder and the
 * RingtoneManager type. It is refused with a toast when external storage is not mounted, there is
 * no playlist, the position holds no item, or the item is a live stream.
 */
private void setRingtoneType(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.hasItem(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.mediaType.isLive()) {
                    String name = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                }
                else {
                    // A ringtone needs a phone radio; notification and alarm sounds are still
                    // allowed without one.
                    if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app448507.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app448507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app448507.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    else {
        String name = getRingtoneTypeName(type);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
    }
}

private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
        timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
        timeCurrentView.setText(text);
    }
}

/**
 * Marks the position as current on the screen's playlist, but reads the item through the adapter's
 * playlist. Without an item or a bound service nothing plays. The service receives the screen's
 * playlist and a play intent carrying TRACK_INDEX. If not yet bound, the same intent is used to
 * bind; otherwise progress is refreshed at once.
 */
private void playTrackAt(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
        Playlist playlist = adapter.playlist;
        if (playlist != null) {
            item = playlist.getItem(position);
        }
    }

    if (item != null) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.mode = 3;
            audioService.setResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio88683.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app448507.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateProgress call setTrackTitle again,
            // because it sets the title only when that view is null.
            Radio88683.this.trackTitleView = null;

            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgress();
            }
       }
    }
}

/**
 * Records the text in statusText before touching any view, so the value can be saved and restored
 * even when the title view is missing.
 */
private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
        trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(title);
    }
}

/**
 * Maps a RingtoneManager type to its display name for the refusal toasts. Any other type throws
 * IllegalArgumentException.
 */
private String getRingtoneTypeName(int type) {
    String name;
    switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            name = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            name = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            name = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    return name;
}

/**
 * Lower-cases "Radio", giving "radio_event".
 */
private static String getEventName() {
	return "Radio".toLowerCase() + "_event";
}

/**
 * Builds an AUTOMATIC playlist descriptor (name, order, repeat OFF, this class) and publishes it
 * through the manager's static setCurrentPlaylist. It then starts EXPAND with the resource arrays
 * of files, titles, descriptions and types, and SAVE_AFTER_EXPANDING set to true. The result
 * arrives as PLAYLIST_EXPANDED, whose handler stops the refresh animation started here.
 */
private void expandPlaylist() {
    Intent intent =  new Intent("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio88683_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio88683.this);
	builder.name = "Radio88683/" + "radio_playlist_448507_137436_88683";

	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.order = getPlaylistOrder();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.className = getClass().getName();

	Radio88683_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.FILES_RES_ID", R.array.Radio88683_track_files);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio88683_track_titles);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio88683_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio88683_track_types);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.FILENAME", "Radio88683_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
}

/**
 * Creates the adapter on first use, with this activity as both the item and the context-menu
 * listener, or swaps the playlist into the existing adapter. It then scrolls to the listIndex
 * saved by savePlaybackPosition, or 0 when none is saved.
 */
private void updatePlaylistView() {
    if (recyclerView != null) {
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, Radio88683.this, Radio88683.this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending refresh starts track 0 only when the service is idle, or paused on a different
        // list, so an active session on this list is not restarted. Without a playlist or a
        // service the refresh stays pending for onServiceConnected.
        if (pendingPlaylistRefresh) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && ! matches)) {
                        playTrackAt(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }
        }
    }
}

/**
 * Starts from null, so the screen's playlist, then the service, then SEQUENTIAL answer.
 */
private Playlist.PlaylistOrder getPlaylistOrder() {
    Playlist.PlaylistOrder order = null;
    if (order == null) {
        if (playlist != null) {
            order = playlist.order;
        }
        else if (audioService != null) {
            order = audioService.getPlaylistOrder();
        }
        else {
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
    }
    return order;
}

/**
 * Saves the first fully visible row, using 0 when the layout manager reports -1 for none, together
 * with the playlist's player state name and current index, in this activity's private preferences.
 * Nothing is saved without a layout manager. Called from onPause and before a refresh.
 */
private void savePlaybackPosition() {
    int index = 0;
    if (layoutManager != null) {
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * True only when the service holds a playlist that matches this screen's. The service receiver
 * ignores every broadcast otherwise, and prev and next fall back to moving the local index.
 */
private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
}

/**
 * Writing system settings has a runtime check only from API 23, so older versions count as
 * allowed.
 */
private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
}

/**
 * Removes the pending blink and leaves the time text visible. It does nothing until the time view
 * has been looked up.
 */
private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
        blinker.handler.removeCallbacks(blinker.blinkRunnable);
        blinker.running = false;
        timeCurrentView.setVisibility(View.VISIBLE);
    }
}

/**
 * PHONE_TYPE_NONE means the device has no phone radio. When the TelephonyManager is unavailable,
 * telephony is assumed.
 */
private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
        hasTelephony = TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }
    return hasTelephony;
}

/**
 * Without the menu item it only sets startProgressWhenReady, and onCreateOptionsMenu starts the
 * animation once the refresh item exists.
 */
private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        startProgressWhenReady = false;
    }
    else {
        startProgressWhenReady = true;
    }
}

/**
 * Always clears the deferred flag, so a menu built after a finished expansion does not start the
 * animation again.
 */
private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
}

/**
 * Acts only while the service plays this playlist. It sets the title when no title view is cached,
 * shows the time (0:00 for position -1 or no track), posts the one-second progress tick while
 * playing, and sets the play and pause buttons.
 */
private void updateProgress() {
	if (audioService != null && isPlayingPlaylist()) { 
		if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }
}

/**
 * Publishes the screen's playlist through the manager's static holder before starting SAVE,
 * because the intent itself carries only the file name.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.action.SAVE", null, Radio88683.this, Radio88683_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.FILENAME", "Radio88683_playlist.json");
    Radio88683_PlaylistManager.setCurrentPlaylist(Radio88683.this.playlist);
    startService(intent);
}

/**
 * The running flag prevents a second post while a blink is already scheduled. The first toggle
 * comes after blinker.delayMillis.
 */
private void startBlinking() {
    if (blinker != null) {
        if (! blinker.running) {
            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
            blinker.running = true;
        }
    }
}

@Override
public void onItemClick(int position) {
    // Negative positions, which the adapter may report for rows no longer bound, are ignored.
    if (position >= 0) {
        playTrackAt(position);

        getEventName();
		getActivityTitleForAnalytics();
    }
}

/**
 * Builds the long-press menu for one row. Each entry's group id selects its action in
 * onContextItemSelected, and its item id carries the row position. Track info (group 6) is added
 * whenever the row has an item; the other entries follow the allowed flags.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.hasItem(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio88683_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Radio";
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

/**
 * Only the write-settings screen's result is handled here, and its outcome is read from
 * canWriteSettings, not from resultCode. With the permission now held and a request parked, the
 * flow continues to the storage-permission step; otherwise the parked pair is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
        if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
            }
        }
        else {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
	}

    super.onActivityResult(requestCode, resultCode, resultData);
}

@Override 
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Play hands the screen's playlist to the service and starts the play action at the playlist's
 * current index, or 0 without a playlist. Pause and stop only send their actions. Taps before the
 * service is bound do nothing.
 */
@Override 
public void onClick(View view) {
    if (view != null) {
        int id = view.getId();
           
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.mode = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio88683.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app448507.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app448507.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();

				getActivityTitleForAnalytics();	
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio88683.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio88683.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go through the service only while it plays this playlist. Otherwise
            // they only move the screen playlist's current index and redraw the rows, without
            // starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio88683.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio88683.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders based on getPlaylistOrder, with a toast naming the
            // new state.
            Playlist.PlaylistOrder order = getPlaylistOrder();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }
            else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
            else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }
}

/**
 * Dispatches on the group id set in onCreateContextMenu, using the item id as the row position. An
 * item id of -1 goes straight to the superclass. Every recognised group reports handled even when
 * its guards let nothing happen; unknown groups return the superclass answer.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1) {
        switch (item.getGroupId()) {
            // Sound entries need system-settings write access first. With it, the flow moves to
            // the storage step and the inner break skips the request. Without it,
            // requestPermissionForType opens the settings screen and onActivityResult resumes
            // later.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SAVE_RINGTONE_FILE, itemId);
                        break;
                    }
                    requestPermissionForType(REQUEST_SAVE_RINGTONE_FILE, itemId);
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SAVE_NOTIFICATION_FILE, itemId);
                        break;
                    }
                    requestPermissionForType(REQUEST_SAVE_NOTIFICATION_FILE, itemId);
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SAVE_ALARM_FILE, itemId);
                        break;
                    }
                    requestPermissionForType(REQUEST_SAVE_ALARM_FILE, itemId);
                }
                break;
            }
            // Shares the row's text as plain text. getNowPlayingText wraps it in listening_to;
            // when that text is empty, the activity title found through parentClassIndex is used
            // instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            String shareText = text.length() == 0
                                ? getString(R.string.listening_to, ActivityTitles.get(this, parentClassIndex))
                                : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Parks the row's item and shows progress dialog 3. onPrepareDialog then starts the
            // matching info task, and showTrackInfo replaces the progress dialog with dialog 2.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.mediaType.isLive();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live track through the cache service, or with a
            // DOWNLOAD start intent carrying AUTOPLAY true when no service reference is held.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev137436.app448507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as group 11, but the fallback intent carries AUTOPLAY false and the direct call
            // passes false as its last argument.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app448507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev137436.app448507.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancels only a download the cache list reports as DOWNLOADING for this uri. The
            // CANCEL intent goes to FileDownloader through the cache service's context.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = track.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(uri);
                            if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.mivorio.dev137436.app448507.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", uri);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, exactly like a tap.
            case 14: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when this row is the current track of the playlist the service holds, so
            // pausing another row cannot stop unrelated playback. Group 17 applies the same rule
            // to stop.
            case 16: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.mode = 3;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.mode = 3;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets a row's stored playback position to 0. When the row is the service's current
            // track, the player is released first. The cache service records the reset when
            // present, and rows redraw only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.mode = 3;
                        audioService.setResume(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through the cache service, or with a DELETE start
            // intent when no service reference is held.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app448507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app448507.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        handled = true;
    }
    else {
        handled = super.onContextItemSelected(item);
    }
    return handled;
}

/**
 * Inflates the radio controls, wires the buttons and list, finds this class's parent index and
 * restores dialog and refresh state. It then chooses a playlist source: when the manager is not
 * running, an expandable list loads asynchronously and a fixed list is built from resources and
 * shown at once. When the manager is running, the screen waits for its broadcasts.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio88683_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        // NO_ID leaves the inflated root with the id from its own layout instead of assigning a
        // new one.
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    }

    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
        stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
        stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Compares the full class name with the package prefix plus each listed short name. With
    // package P, an entry X matches a class named P.X; if nothing matches, the index stays -1.
    if (parentClassIndex == -1) {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String className = getClass().getName();
        String prefix = getPackageName() + ".";
        int index = -1;
        for (int i = 0; i < classNames.length; i++) {
            if (className.equals(prefix + classNames[i])) {
                index = i;
                break;
            }
        }
        parentClassIndex = index;
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastStatusHtml = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        // A restored fetch counts as restoring track info even when dialog 2 was not yet showing.
        restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }
        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
        restoringTrackInfo = false;
    }

    pendingPlaylistRefresh = false;
    if (! Radio88683_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.isExpandable(this);
        if (playlistExpandable) {
            needRefreshAction = true;
            // Normally accepts a saved list up to one day old. While track info is shown or being
            // restored it passes 0.
            loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
        }
        else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio88683.this);
            builder.name = "Radio88683/" + "radio_playlist_448507_137436_88683";
            Playlist.PlaylistBuilder loaded = builder.loadTracks(this);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.order = getPlaylistOrder();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.className = getClass().getName();
            playlist = loaded.build();
            updatePlaylistView();
        }
    }
    else {
        if (savedInstanceState == null) {
            // The chained assignment sets both flags, but only on a fresh start; after recreation
            // both keep their restored values.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
        }
        if (Radio88683_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        displayRotation = display.getRotation();
    }
    // -1 equals 0xFFFFFFFF as an int, so the foreground color is resolved from the toolbar theme.
    applyThemeColor(-1);
}

/**
 * Dialog 2 wraps a freshly inflated track-info view; both its button and cancel clear
 * showingTrackInfo, so the saved state stops reporting it as open. Dialog 3 is an indeterminate
 * progress dialog; cancelling it stops the running task and removes the dialog, so the next
 * request builds a new one.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
    }
    return dialog;
}

/**
 * Removes share unless shareMenuVisible, and removes refresh unless needRefreshAction. A kept
 * refresh item is stored, and a deferred animation request starts now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }
    else {
        menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshAnimation();
        }
    }
    else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
}

/**
 * Share uses the service's current track: listening_to with its title, unless the title is empty
 * or equals no_track, then the stream uri for a now-playing item. With no service track it uses
 * the playlist's current item, and when the text is still empty it uses the activity title.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isNowPlaying()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActivityTitles.get(this, parentClassIndex))
                : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case R.id.refresh: {
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // Shuffle items report handled as false, so the superclass also sees them through the
        // final ||.
        case R.id.shuffle_mode_on: {
            setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;
        }
        // Repeat items count as handled only when a playlist exists; without one the choice goes
        // on to the superclass.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeat(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        }
        // Always shows the no_current_track toast and reports the item as handled.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        default: {
            handled = false;
            break;
        }
    }
    return handled || super.onOptionsItemSelected(item);
}

/**
 * Saves everything onCreate restores. The scroll offset is read from the live dialog view only
 * while dialog 2 is showing; otherwise TrackInfoScrollY is left out and onCreate reads 0.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastStatusHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

/**
 * Binds to AudioService with the START action unless already bound or a bind is pending. It
 * registers the three receivers once each; onStop nulls every receiver it unregisters, so the next
 * onStart registers them again. updateProgress then redraws from a service that is already bound.
 */
@Override
protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (! serviceBound && ! serviceBindRequested) {
        serviceBindRequested = true;
        Intent intent = new Intent("com.mivorio.dev137436.app448507.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app448507.extra.PLAYER_TYPE", 3);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheBound) {
        // Set on request, so a stop before the connection arrives still unbinds.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448507.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
        }
    }

    if (setRingtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448507.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.mivorio.dev137436.app448507.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, intentFilter);
        }
    }

    if (playlistManagerReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    updateProgress();
}

/**
 * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels the
 * cache sync, unbinds (clearing both bind flags), unregisters the receivers, and drops cached
 * views so they are looked up again. The dropped title view makes the next updateProgress set the
 * title.
 */
@Override
protected void onStop() {
    super.onStop();
    if (playlistExpandable && ! Radio88683_PlaylistManager.isSaving(this)) {
        savePlaylist();
    }
    if (syncTask != null) {
        syncTask.cancel(true);
        syncTask = null;
    }
    if (serviceBound || serviceBindRequested) {
        unbindService(audioServiceConnection);
        serviceBound = false;
        serviceBindRequested = false;
    }
    if (cacheBound) {
        unbindService(cacheServiceConnection);
        cacheBound = false;
    }
    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
        unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
}

/**
 * A background of -1 leaves the controls bar unchanged. The foreground always goes to
 * applyThemeColor, where -1 again means resolve the color from the theme.
 */
@Override
protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
        toolbarColor = backgroundColor;
        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
        if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
        }
    }
    applyThemeColor(foregroundColor);
}

@Override
protected void onUserLeaveHint() {
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Drops every broadcast unless the service is playing this screen's playlist. STATE_CHANGED drives
 * the buttons, blinking and title for each player state and then redraws the rows.
 * POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its
 * message as the title.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app448507.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing.
                    AudioService.PlayerState state = 
                        AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app448507.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev137436.app448507.extra.PLAYER_TYPE", 0);

                    switch (state) {
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        case Playing: {
                            updateProgress();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Stopped zeros the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            String statusText = Radio88683.this.statusText;
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the incoming track's title and the pause button right
                        // away, and resets the position to 0:00 until progress arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app448507.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app448507.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app448507.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev137436.app448507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. A real text is blanked while the
                    // service is stopped and the screen already shows something other than
                    // no_track, so a stopped player keeps an empty title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            String statusText = Radio88683.this.statusText;
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev137436.app448507.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev137436.app448507.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app448507.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app448507.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app448507.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

/**
 * Background pass that checks each playlist item's cache entry against the actual state and
 * returns whether anything changed, so onPostExecute redraws the rows once. It reads the
 * activity's fields directly.
 */
final class CacheSyncTask extends AsyncTask {
        Radio88683 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean mounted = false;
                // Read-only storage counts as mounted, because cached files can still be read from
                // it.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || 
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    mounted = true;
                }

                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds another list, sameList is false, which alone
                        // keeps the status block below from running for any item.
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked on every item, so a cancel from onStop ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean matchesUri = false;
                            if (currentItem != null) {
                                if (item.uri != null && currentItem.uri != null) {
                                    // Both uris are normalized before the case-insensitive
                                    // comparison, so two spellings that normalize to the same uri
                                    // count as the current item.
                                    String normalizedUri = AudioItem.normalizeUri(item.uri);
                                    String currentUri = AudioItem.normalizeUri(currentItem.uri);
                                    matchesUri = normalizedUri.equalsIgnoreCase(currentUri);
                                }
                            }

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded loses the mark when storage is not
                                // mounted or isCached cannot find the file.
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    if (! mounted || ! activity.isCached(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries start downloading only while connected, and only
                                // for downloadable, non-live items.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && ! item.mediaType.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (! sameList || ! matchesUri) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
					        }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. These states are set every pass, so changed
                            // becomes true whenever this list is playing or paused.
                            if (sameList && matchesUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded marks are checked; statuses and
                    // queued downloads are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    if (! mounted || ! activity.isCached(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
					        }
                        }
                    }
                }
            }
        
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled pass never redraws, even if it changed cache entries before stopping.
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, set repeat to OFF, apply
     * getPlaylistOrder, sync with the service and refresh the list. LOADED also saves it and
     * refreshes progress and blinking. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // listMatches is checked against the old playlist before it is replaced. A service
            // with no list counts as matching; a missing service does not.
            boolean listMatches = true;
            if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist))) {
                listMatches = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder order = getPlaylistOrder();

            Playlist newList = Radio88683_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;

                playlist.repeatMode = repeatMode;
                playlist.order = order;

                syncWithServicePlaylist(playlist);
                updatePlaylistView();
                savePlaylist();

                // listMatches true implies audioService was non-null when checked, so the service
                // receives the adopted list directly.
                if (listMatches) {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 3;
                }

                updateProgress();
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
        }
        else if ("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
        }
        else if ("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean listMatches = true;
            if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist))) {
                listMatches = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder order = getPlaylistOrder();

            Playlist newList = Radio88683_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;

                playlist.repeatMode = repeatMode;
                playlist.order = order;

                syncWithServicePlaylist(playlist);
                updatePlaylistView();

                if (listMatches) {
                    audioService.setPlaylist(playlist);
                    audioService.mode = 3;
                }
            }
            
            stopRefreshAnimation();
        }
        else if ("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.mivorio.dev137436.app448507.Radio88683.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.mivorio.dev137436.app448507.PlaylistManager.extra.STATUS");
            if (errorText != null) {
                // LoadStatus.valueOf throws for a STATUS extra that names no constant. Only
                // ERROR_EXPANDING stops the refresh animation.
                LoadStatus status = LoadStatus.valueOf(errorText);
                switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
/**
 * Saves the list scroll and playlist state on every pause, so a later updatePlaylistView can
 * scroll back to the saved row.
 */
@Override
protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    configChanging = false;
}

/**
 * For dialog 2, fills the reused view each time it is shown: the title, or track_has_no_title when
 * empty. Each of artist, album, year, stream status and description appears with its heading and
 * divider only when non-empty.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is restored only when a description exists. It is posted to
                        // the scroll view's queue rather than applied at once, so the new text can
                        // be laid out first.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    else if (id == 3) {
        // For dialog 3, starts the info task for the pending item. A live stream with a new URL
        // uses StreamInfoTask; a local track uses AssetInfoTask on its asset; anything else uses
        // RemoteInfoTask. Each task calls showTrackInfo when done.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            if (item.mediaType.isLive()) {
                if (hasNewStatusHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    final AudioItem mediaItem = pendingTrackInfoItem;
                    InfoCallback infoCallback = new InfoCallback() {
                        @Override
                        public void statusCallback(AudioItem result, StreamInfo info) {
                            Radio88683.this.showTrackInfo(mediaItem, info);
                        }
                    };
                    trackInfoTask = new StreamInfoTask(infoCallback);
                    ((StreamInfoTask)trackInfoTask).execute(item.uri);
                }
                else {
                    // A live stream whose URL equals lastStatusHtml skips the fetch, and the
                    // dialog shows only the title and description.
                    showTrackInfo(item, StreamInfo.empty());
                }
            }
            else {
                pendingTrackInfoItem = item;
                final AudioItem mediaItem = pendingTrackInfoItem;
                InfoCallback infoCallback = new InfoCallback() {
                    @Override
                    public void statusCallback(AudioItem result, StreamInfo info) {
                        Radio88683.this.showTrackInfo(mediaItem, info);
                    }
                };
                if (item.isLocal()) {
                    trackInfoTask = new AssetInfoTask(infoCallback);
                    try {
                        String trackFile = item.uri;
                        // A non-empty playlist folder prefixes the asset path; for example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String musicFolder = playlist.folder;
                        if (musicFolder != null && ! "".equals(musicFolder)) {
                            trackFile = musicFolder + "/" + trackFile;
                        }
                        ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(trackFile));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    trackInfoTask = new RemoteInfoTask(infoCallback);
                    ((RemoteInfoTask)trackInfoTask).execute(item.uri);
                }
            }
        }
        else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
}

/**
 * Finishes a storage-permission request with the parked position. A denial or an empty result does
 * nothing more. The parked pair is cleared after any result, including codes passed to the
 * superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        case REQUEST_SAVE_RINGTONE_FILE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_SAVE_NOTIFICATION_FILE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_SAVE_ALARM_FILE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
}

/**
 * For an expandable playlist, rereads the manager's stored status. EXPANDED runs the expansion
 * again, and SAVED reloads the json with a one-day max age; any other status leaves the list as it
 * is.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdManager.resume();
        LoadStatus status = Radio88683_PlaylistManager.readStatus(Radio88683.this);
        if (status == LoadStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == LoadStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
}

@Override
protected void onResume() {
    super.onResume();
}
}

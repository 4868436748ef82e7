/*
 * A started and bound Service that owns one MediaPlayer at a time and the Playlist a client hands
 * it. Start intents drive it: play, pause, stop, prev and next move the playlist and call play(),
 * which replaces the player and prepares it asynchronously. onPrepared starts playback,
 * onCompletion advances or stops, and onError tears the player down. Every state change goes
 * through setState, which mirrors it into the playlist and broadcasts STATE_CHANGED.
 */
package com.mivorio.dev137436.app448507;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, one MediaPlayer at a time, and broadcasts each
 * change of state. Clients bind with the START action and send the play, pause, stop, prev and
 * next actions as start intents. It also plays a track the download cache has fetched when the
 * cache's broadcast asks for autoplay.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared.
     */
    public enum PlayerState { Paused, Playing, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev137436.app448507.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * The kind of player the client asked for; kept as given.
     */
    public int mode;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * getPosition, isPlaying and the pause action all check this field rather than asking the
     * player.
     */
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean resume;

    /**
     * Plays a downloaded file when the cache reports it with AUTOPLAY set.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && playlist != null) {
                String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
                for (int i = 0; i < playlist.size(); i++) {
                    if (AudioItem.normalizeUri(uri).equalsIgnoreCase(AudioItem.normalizeUri(playlist.getItemUri(i)))) {
                        playlist.setCurrentIndex(i);
                        // TO_PATH is played instead of the item's uri. When it is absent, play()
                        // falls back to the asset or the uri.
                        play(playlist.getItem(i), intent.getStringExtra(PREFIX + "extra.TO_PATH"));
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // onDestroy frees the player without a STATE_CHANGED broadcast, unlike releasePlayer.
        unregisterReceiver(cacheReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Without TRACK_INDEX the current index is used, so a bare play request resumes or
            // restarts the current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
            // Resumes only when paused, with resume enabled and the same index asked for. Example:
            // paused at index 2 with resume on, a play for 2 calls start() on the existing player,
            // while a play for 3 builds a new player.
            if (state == PlayerState.Paused && resume && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            }
            else if (playlist.hasItem(index)) {
                playlist.setCurrentIndex(index);
                play(playlist.getItem(index), null);
            }
        }
        else if (ACTION_PAUSE.equals(action) && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (ACTION_STOP.equals(action)) {
            // Stop frees the player and broadcasts Stopped in any state, even when already
            // stopped.
            releasePlayer();
        }
        else if (ACTION_PREV.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            play(playlist.getCurrentItem(), null);
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem(), null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the item: from the given path when there is one, from the app's assets
     * for a local track, else from its uri.
     */
    private void play(AudioItem item, String path) {
        // The old player is freed first without a Stopped broadcast, so only Preparing is
        // announced.
        release();
        // Computed before currentItem is replaced, so TRACK_CHANGED goes out only for a different
        // uri, not for a restart of the same track.
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (path == null && item.isLocal()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder when it has one: folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the descriptor, so it can be closed right away.
                fd.close();
            }
            else {
                player.setDataSource(path != null ? path : item.uri);
            }
            player.prepareAsync();
            setState(PlayerState.Preparing);
            if (changed) {
                sendBroadcast(broadcast("TRACK_CHANGED"));
            }
        } catch (IOException | RuntimeException e) {
            // Any failure in setup, such as a missing asset or a bad uri, becomes a Stopped state
            // followed by an ERROR broadcast.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins only here, once the asynchronous prepare has finished.
        mp.start();
        setState(PlayerState.Playing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false, the player is freed and Stopped is broadcast.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem(), null);
        }
        else {
            releasePlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which could advance to the next track.
        return true;
    }

    private void fail(String message) {
        // Stopped is broadcast before ERROR, so clients see the state change first.
        releasePlayer();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Keeps playlist.playerState equal to state. Without a playlist, only the field changes.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Each broadcast carries the state name, mode and current item; the item is null before
        // the first play.
        sendBroadcast(broadcast("STATE_CHANGED")
            .putExtra(PREFIX + "extra.STATE", newState.name())
            .putExtra(PREFIX + "extra.PLAYER_TYPE", mode)
            .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    /**
     * Drops the player and leaves the service stopped, telling its clients.
     */
    public void releasePlayer() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getPosition() {
        // -1 means there is no position: no player, or the state is Preparing or Stopped.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.mediaType.isLive();
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a play request for the paused current track goes on from where it paused instead
     * of starting it again.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * The current track's title, its uri when it has none, or no_track with nothing loaded.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

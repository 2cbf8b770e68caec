package com.mivorio.dev850235.app1033414;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The pages bind to it (START) to read its
 * state and start it with PLAY, PAUSE, STOP, PREV and NEXT so playback outlives the binding.
 * Every change is reported through local broadcasts (category DEFAULT), which the pages act on
 * only while the service plays their own playlist.
 *
 * States: Stopped -> Preparing (data source set, prepareAsync) -> Playing (prepared and started)
 * <-> Paused; STOP, an error, or the end of the playlist go back to Stopped and release the
 * player.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev850235.app1033414.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev850235.app1033414.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev850235.app1033414.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev850235.app1033414.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev850235.app1033414.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev850235.app1033414.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app1033414.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev850235.app1033414.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev850235.app1033414.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev850235.app1033414.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev850235.app1033414.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev850235.app1033414.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev850235.app1033414.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev850235.app1033414.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev850235.app1033414.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev850235.app1033414.broadcast.ERROR";


    /**
     * The running instance, for the static hooks the playlist managers call on their worker
     * threads. Set in onCreate and cleared in onDestroy, both on the main thread.
     */
    private static volatile AudioService runningService;

    /** Track index to start when the awaited playlist arrives while playOnLoad is set. */
    public int playlistIndex;
    private boolean playOnLoad;
    /** Id of the saved playlist a play-after-download intent asked to load. */
    private String awaitedPlaylistId;
    private Playlist playlist;
    /** Fallback for getRepeatMode while the service holds no playlist. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Null whenever no track is loaded; a released player is never kept here. */
    private MediaPlayer player;
    /** The item loaded into the player (preparing, playing or paused); null when stopped. */
    private AudioItem currentItem;
    private boolean prepared;
    /** The loaded item plays from its network uri rather than a cached file or an asset. */
    private boolean streaming;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        currentItem = null;
        playbackState = PlaybackState.Stopped;
        if (playlist != null)
            playlist.playbackState = PlaybackState.Stopped;
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopIfIdle();
        // true: later binds get onRebind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrentItem();
            }
        }
        // START only binds or starts the service.
        return START_NOT_STICKY;
    }

    /**
     * PLAY of a track index. The play-after-download intent also names its playlist and carries
     * a PendingIntent that makes the page's playlist manager load the saved playlist: when the
     * service holds no playlist or another one, it waits for that playlist (onPlaylistLoaded)
     * instead of playing an index of the wrong list.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            playlistIndex = index;
            awaitedPlaylistId = playlistId;
            playOnLoad = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                playOnLoad = false;
                stopIfIdle();
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the playlist's track at index (the first track for an invalid index such as -1, the
     * "no current track" index). The paused current track resumes where it was paused; any other
     * request (re)starts the track from the beginning.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        boolean resume = playbackState == PlaybackState.Paused && player != null && prepared && item.isSameItem(currentItem);
        // a track started afresh leads the shuffled order, even when it is already the current one
        if (!resume)
            playlist.setCurrentIndex(-1);
        playlist.setCurrentIndex(index);
        if (resume) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item);
        }
    }

    /** Plays the playlist's current item after PREV, NEXT or the end of a track. */
    private void playCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null)
            startTrack(item);
        else
            stop();
    }

    /**
     * Loads item into a new player and prepares it asynchronously; onPrepared starts it. A
     * source that cannot be opened stops the service and reports an ERROR.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        boolean trackChanged = !AudioItem.areEqual(currentItem, item);
        currentItem = item;
        if (trackChanged) {
            sendNowPlayingText(getCurrentTitle());
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        MediaPlayer mediaPlayer = createPlayer();
        try {
            streaming = setDataSource(mediaPlayer, item);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            mediaPlayer.release();
            fail(getString(R.string.player_error_source, getCurrentTitle()));
            return;
        }
        player = mediaPlayer;
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Each listener ignores a player that has been replaced or released meanwhile.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player)
                    return;
                prepared = true;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player)
                    return;
                onTrackEnded(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != player)
                    return true;
                fail(getString(R.string.player_error_playback, getCurrentTitle(), what, extra));
                // Handled: no onCompletion follows.
                return true;
            }
        });
        return mediaPlayer;
    }

    /**
     * Data source of an item: its downloaded file when the cache has it and the file exists, the
     * bundled asset (folder + "/" + uri) for ASSET items, otherwise its network uri. Returns true
     * for the network uri (streaming).
     */
    private boolean setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        AudioCacheMap cacheMap = AudioCacheMap.shared();
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            String localPath = cacheMap.getLocalPath(item.uri);
            if (new File(localPath).exists()) {
                mediaPlayer.setDataSource(localPath);
                return false;
            }
        }
        if (item.isLocalAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist != null ? playlist.folder : null, item.uri));
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return false;
        }
        mediaPlayer.setDataSource(item.uri);
        return true;
    }

    /**
     * ONE_TRACK replays the same track. Otherwise the playlist advances for TRACK_ENDED, which
     * returns false after the last track unless every track repeats; playback then stops.
     */
    private void onTrackEnded(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            playCurrentItem();
        else
            stop();
    }

    /** Pausing applies only to a playing track. */
    private void pause() {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player and clears the track: position 0, state Stopped, empty now-playing
     * text. The service then stops itself unless a page is bound or a playlist is awaited.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
        stopIfIdle();
    }

    /** Stops playback, then reports the error, so the stop does not blank the message. */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ends the started state when nothing plays and no playlist is awaited. A bound service stays
     * until its last client unbinds.
     */
    private void stopIfIdle() {
        if (playbackState == PlaybackState.Stopped && !playOnLoad)
            stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /** Sets the state, mirrors it into the playlist (rows read it) and broadcasts it. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Called by a playlist manager on its worker thread once a saved playlist is loaded. A
     * service waiting for that playlist takes it and plays playlistIndex, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (runningService != service || !service.isAwaiting(loaded))
                    return;
                service.playOnLoad = false;
                service.setPlaylist(loaded);
                service.play(service.playlistIndex);
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded.
     * A service waiting for that playlist takes it as it takes a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    private boolean isAwaiting(Playlist candidate) {
        return playOnLoad && awaitedPlaylistId != null && awaitedPlaylistId.equals(candidate.id);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist (null allowed) without touching playback. The new playlist shows the
     * service state; one that is let go no longer plays here, so it shows Stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist)
            this.playlist.playbackState = PlaybackState.Stopped;
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = playbackState;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /** Milliseconds into the prepared track; -1 without one. */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the prepared track in milliseconds; -1 without one. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Playing a network uri rather than a cached file or an asset. */
    public boolean isStreaming() {
        return streaming && playbackState == PlaybackState.Playing;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing;
    }

    /** A track is prepared and playing or paused. */
    public boolean hasTrack() {
        return currentItem != null && player != null && prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded item's title, its uri when it has no title, or "" without a track. */
    public String getCurrentTitle() {
        if (currentItem == null)
            return "";
        String title = currentItem.title;
        if (title == null || title.length() == 0)
            title = currentItem.uri;
        return title != null ? title : "";
    }

    /** Seeks the prepared track and reports the new position. */
    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The repeat mode is the playlist's own; it is also kept for when no playlist is held. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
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

/*
 * Plays a list of audio tracks through a bound AudioService, and offers a per-track context menu
 * for track info, setting system sounds, sharing and cache downloads. onCreate builds the playlist
 * directly from string-array resources. When Playlist.isAssetPlaylist reports the list as
 * expandable, onCreate instead asks Audio593685_PlaylistManager to load or expand it, and the
 * result arrives as a broadcast to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves the playlist,
 * cancels CacheSyncTask, unbinds what is bound and unregisters the receivers. The playlist field
 * is handed to the service by the connection callback, playTrack and syncServicePlaylist, and
 * isPlayingPlaylist decides whether the seek bar, buttons and service broadcasts apply to this
 * page.
 */
package com.mivorio.dev850235.app1033414;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.SubMenu;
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

public class Audio593685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
    /**
     * -1 means not looked up yet; onCreate fills it from AppNameHelper, and the share actions use
     * it for their fallback text naming the app.
     */
    int appNameResId = -1;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll offset of the ScrollView in track info dialog 2. onSaveInstanceState reads
     * it from the view and onCreate restores it. onPrepareDialog applies it after layout, and it
     * is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text that onPrepareDialog(2) puts into the
     * dialog; each one survives recreation under its own TrackInfo bundle key, and an empty or
     * null value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup behind progress dialog 3 is running. onSaveInstanceState stores it
     * when it is non-null, so after recreation onCreate restores it and onPrepareDialog(3) starts
     * the lookup again.
     */
    AudioItem loadingItem;
    /**
     * The running lookup task. Dialog 3's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo drop it when the lookup ends.
     */
    MetadataLoader infoLoader;
    /**
     * Declared volatile, so a write from any thread is seen by the reads in mayHaveStatusPage on
     * the UI thread; it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStatusUri;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track list comes from assets through Audio593685_PlaylistManager rather than
     * being built inline; onRestart and onStop reload or save the JSON playlist only in that case.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    /**
     * refreshMenuItem is set only after the options menu exists. An expansion that starts earlier
     * sets showRefreshProgress instead, so onCreateOptionsMenu can start the animation once the
     * item is there.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false. The value is saved as "NeedRefreshAction".
     */
    private boolean refreshAction;
    /**
     * pendingSoundType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a sound
     * request across the write-settings screen and the storage permission prompt. -1 in either
     * means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value; applyThemeColors, called from onCreate and
     * onToolbarSwatchReady, replaces them with the toolbar theme's colours or the swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True while track info dialog 2 should show its fields; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState keeps it.
     */
    boolean showingTrackInfo;
    private boolean shareMenuVisible = true;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility that blinkTimer applies to the current-time view on its next tick; each tick
     * flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The service connection
     * or refreshAdapter plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may give null, so audioService is checked before every use below
            // although serviceBound is already true.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service paused on this playlist when the page attaches makes the time blink at
            // once, as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist. setPlayOnLoad(false) keeps it
                // from starting playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance, so both sides share one current index and playback
                    // state, and the adapter rebinds to it. A different playlist in the service is
                    // left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the intent wins over autoPlayFirst; both are cleared so
                // the auto-play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons are redrawn from the stored modes now that the service can supply a
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The cache service is pointed at its shared file first, then this page's own cache
            // file is merged in. Only after both steps does CacheSyncTask check the merged records
            // against disk and playback.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio593685_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Without the cache service, the stored callback is dropped too.
            serviceCallback = null;
        }
    };
    private AudioCacheApi serviceCallback;
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Runs one CacheSyncTask pass, replacing a pass still running.
     */
    private void startCacheSync() {
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Title alone falls back to the uri, or to "" when both are empty. Otherwise artist, album and
     * year that are present are appended in brackets, comma-separated. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; a stream then adds " " and its
     * uri. The result is wrapped in R.string.listening_to, even for a null item.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            title = currentItem.title;
            if (title == null || title.length() <= 0) {
                title = currentItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = currentItem.uri;
                }
            } else {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum)
                            title = title + ", " + album;
                        if (haveYear)
                            title = title + ", " + year;
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear)
                            title = title + ", " + year;
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (currentItem.isStream()) {
                    if (title.length() > 0)
                        title += " ";
                    title = title + currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification and alarm. The same number is the
     * permission request code, so onRequestPermissionsResult can map the answer back to a sound
     * type. With storage permission already granted, the sound is set at once and the pending
     * values are cleared. Any other code clears them without setting anything.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation, so a dialog comes first. Only its OK button
            // requests the permission, reusing pendingSoundType as the request code. The other
            // button and cancelling both drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593685.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed: the request goes straight out, and
                // onRequestPermissionsResult finishes it using pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to restore the saved JSON playlist if it is no older than
     * restoreThresholdMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass DateUtils.DAY_IN_MILLIS, or 0
     * while track info is being restored.
     */
    private void loadPlaylist(long restoreThresholdMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.action.LOAD", null, this, Audio593685_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", "Audio593685_playlist.json");
        loadIntent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.MAX_AGE_MILLISECS", restoreThresholdMillis);
        startService(loadIntent);
    }

    /**
     * Only fills the track fields that onPrepareDialog(2) reads; showTrackInfo is what shows the
     * dialog.
     */
    private void showTrackInfoDialog(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Compared by reference with ShoutcastInfo.empty(), so only that exact object counts as no
        // stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, a blank line, then the
            // stream title; otherwise the item title alone.
            trackTitle = shoutcastInfo.getStreamTitle().length() > 0 ? audioItem.title + newLine + newLine + shoutcastInfo.getStreamTitle() : audioItem.title;
            // The stream section is built line by line: online or offline status, then current and
            // unique listeners, peak, maximum and bitrate, joined by the platform line separator.
            trackShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast = trackShoutcast + newLine;
            trackShoutcast = trackShoutcast + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            trackShoutcast = trackShoutcast + newLine;
            trackShoutcast = trackShoutcast + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            trackShoutcast = trackShoutcast + newLine;
            trackShoutcast = trackShoutcast + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            trackShoutcast = trackShoutcast + newLine;
            trackShoutcast = trackShoutcast + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }

        // Artist, album and year are blanked here, so onPrepareDialog hides those three sections
        // for every looked-up track.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }
    /**
     * Ends the lookup and swaps progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoLoader = null;
        loadingItem = null;
        if (handler != null) {
            // The handler belongs to the thread that created the activity, so removeDialog and
            // showDialog run there whichever thread calls this.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    showTrackInfoDialog(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    mayHaveStatusPage(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the running lookup, so a later onSaveInstanceState does not record a load still in
     * progress.
     */
    void resetTrackInfo() {
        infoLoader = null;
        loadingItem = null;
    }

    /**
     * A newly filled track info view opens at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Refills dialog 2 from the track fields once it exists; onPrepareDialog shows them only
     * while showingTrackInfo is set.
     */
    void updateTrackInfoDialog() {
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /**
     * SEQUENTIAL resets the drawable and uses inactiveColor; SHUFFLE keeps the current drawable
     * and only tints it with activeColor.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = inactiveColor;
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Switches the play order in both playlists, redraws the icon and stores the order under
     * PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            // When the service playlist contains this one, the shuffle just done on the activity
            // playlist is not repeated; any other service playlist is shuffled on its own.
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
                if (playlist == null || !servicePlaylist.containsPlaylist(playlist))
                    servicePlaylist.shuffle();
        }
        updateShuffleIcon(playOrder);
        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, inactive versus active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the service and the activity playlist, redraws the icon and stores the
     * mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The views are looked up lazily and kept in fields.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Playback by the service counts only when it is playing this page's playlist; otherwise
        // the play button shows.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a bound cache service or a non-empty path; otherwise the stored path is
     * resolved through getItemPath and checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getItemPath(filePath)).exists();
    }

    /**
     * True when the uri differs from lastBadStatusUri; a null uri never does.
     */
    private boolean mayHaveStatusPage(String uri) {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing. Null or
     * empty messages are dropped.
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
     * Used on API 23 and up when the app may not change system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult(50)
     * resumes the pending sound request if access was granted.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final int RC_WRITE_SETTINGS = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev850235.app1033414"));
                        Audio593685.this.startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Brings the service's playlist in line with the activity's and hands the activity's one over.
     * Cases: service without a playlist, adopted directly; identical to the field playlist, state
     * copied and handed over; same list but a different instance, current index realigned first;
     * another list, nothing changes.
     */
    private void syncServicePlaylist(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Same list but a different instance. The service playlist's own index may not
                    // point at what the service is playing, so the playing item is found in the
                    // activity playlist, first as an item and then by uri.
                    if (servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentIndex = activityPlaylist.indexOf(serviceItem);
                                if (currentIndex == -1)
                                    currentIndex = activityPlaylist.indexOf(serviceItem.uri);
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1, or one outside the list, leaves the activity playlist's
                        // current index unchanged.
                        if (activityPlaylist.isValidIndex(currentIndex))
                            activityPlaylist.setCurrentIndex(currentIndex);
                    } else {
                        // The service is busy with another page's playlist; it keeps it.
                        return;
                    }
                }
                // The activity playlist takes over the service's playback state before replacing
                // the service's copy.
                activityPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * -1 means no colour was given, so activeColor comes from the toolbar theme when the theme
     * attribute is set. inactiveColor is derived from activeColor, or equals it when there is no
     * toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        int toolbarThemeId;
        if (primaryColor == -1) {
            toolbarThemeId = ThemeUtils.resolveAttrValue(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        toolbarThemeId = ThemeUtils.resolveAttrValue(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        // Play, pause, prev and next icons, the title and both times use the active colour.
        // Shuffle and repeat start inactive, and later icon updates recolour them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone for ringtones. Any failure shows a long toast. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone, but notification and
                    // alarm sounds still go ahead.
                    if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent soundIntent = new Intent(this, SetRingtoneService.class);
                        soundIntent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.AUDIO_ITEM", audioItem);
                        soundIntent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(soundIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the track as current, then plays it only when both the adapter's item at that index
     * and a bound service exist. The whole playlist is handed over and the index travels in the
     * play intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlayerUi's null check pass, so the title is
            // rewritten from the service's new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored, such as RecyclerView.NO_POSITION (-1) for a row no longer
        // bound.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track index;
     * onContextItemSelected switches on the group. Groups: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete, 14 play, 15 resume,
     * 16 pause, 17 stop, 18 rewind.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            // Cache and playback items, each only where it applies: downloads by the cache state
            // of a downloadable track, pause or resume, stop and rewind for the track playing
            // here, play for any other.
            if (audioItem != null) {
                // Without a bound cache service every track reads as an empty cache record, so it
                // shows the download entries.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    if (cacheItem.downloaded) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                if (isPlayingPlaylist() && playlist.isCurrentIndex(index) && (audioService.isActive() || audioService.isPaused())) {
                    if (audioService.isPaused())
                        menu.add(15, index, 0, R.string.audio_context_menu_resume);
                    else
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                    // A track not playing here still offers rewind when the cache records a saved
                    // position past 0.
                    if (cacheService != null && cacheItem.position > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager sound type to its label; any other type throws
     * IllegalArgumentException. Callers here pass only the three types.
     */
    private String getSoundTypeLabel(int type) {
        int labelResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText keeps the last title text even without a view. It is saved in the bundle and
     * compared against R.string.no_track by updatePlayerUi and the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A playlist shell with
     * this page's storage key, modes and id is set as the manager's current playlist first. The
     * EXPAND intent then carries the four resource array ids, and the manager saves the JSON file
     * when done, answering with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593685_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio593685/playlist_1033414_850235_593685";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio593685_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593685_track_files);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593685_track_titles);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593685_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593685_track_types);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", "Audio593685_playlist.json");
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, and in onStop.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. The list then
     * scrolls to the "listIndex" saved by savePlaybackPosition, 0 when none.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593685));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // getPreferences is per-activity storage, separate from getPrefs(), which holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A pending auto-play runs only if the service is active, or paused on a different
        // playlist. Example: autoPlayTrack 2 with the service paused on this same list plays
        // nothing, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistMatch))
                    playTrack(autoPlayTrack);
                this.autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistMatch))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev850235.app1033414.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // name; a missing key gives OFF.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // valueOf never returns null, so these fallbacks are reached only when getPrefs returns
        // null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        // As in getRepeatMode, this runs only without preferences; a missing key already gave
        // SEQUENTIAL.
        if (playOrder == null) {
            if (playlist != null)
                playOrder = playlist.playOrder;
            else if (audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Stores the list scroll position (first fully visible row, 0 when none is fully visible) and,
     * with a playlist, its playback state name and current index, in per-activity preferences.
     * refreshAdapter reads "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is attached and holds the same playlist as this page; seek bar,
     * controls and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 there is no separate grant for system settings, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // Without a TelephonyManager the device is assumed to have a phone.
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Before the menu exists, the request is stored in showRefreshProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        showRefreshProgress = false;
    }

    /**
     * The seek bar is looked up again each time, because onStop clears the field. With the service
     * on this playlist the bar is enabled and shows its track; otherwise everything resets to 0:00
     * and "no track", blinking stops and the rows redraw.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // A bound service without a loaded track leaves the bar at 0 with no duration.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // "no track", so a now-playing text already set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());
                    int currentPosition = audioService.getCurrentPosition();
                    String formattedPos = "0:00";
                    // -1 from the service means no position is known; the bar then rests at 0 and
                    // the time at 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedPos = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(formattedPos);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, progressUpdater takes over the bar once a second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; progress set from code does not loop back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows redraw so the playing marks follow the service leaving this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static current-playlist slot, set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.action.SAVE", null, this, Audio593685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", "Audio593685_playlist.json");

        Audio593685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies blinkVisible and then flips it, so the time alternates between
                // shown and hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the time visible after stopping, so a stop in the hidden phase does not leave it
     * blank. Without currentTimeView the timer keeps running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time once a second; it stops rescheduling itself when the service is
     * no longer playing or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // An unknown position (-1) shows 0:00 instead of formatting -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen opened by requestWriteSettings. If
            // access is now granted, the pending sound request moves on to the storage permission
            // step.
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current track, or track 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The buttons step the service only when it plays this list. Otherwise only the
                // activity playlist's current index moves and the rows redraw, without any
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.PlayOrder mode = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? Playlist.PlayOrder.SHUFFLE : Playlist.PlayOrder.SEQUENTIAL;
                String message = mode == Playlist.PlayOrder.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with the service's
     * playback, off the UI thread. activity must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593685 activity;

        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCachedFiles = CachePrefs.keepCachedFiles();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the current-track branch below needs playlistMatch as well.
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each item, so startCacheSync and onStop end a pass
                    // between tracks.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag stays set only when cached files are kept and
                                // the file still exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record left in DOWNLOADED without the flag is completed
                                    // when its file is kept and present; otherwise it drops back
                                    // to NONE.
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live are queued again with the cache service.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing from this list becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused; other states leave it as is.
                            if (playlistMatch && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, the same rules as in the
                    // branch above.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.filePath))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean so onPostExecute knows whether any record changed.
            return Boolean.valueOf(needUpdate);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean)result;
            // Rows redraw only after a pass that was not cancelled and changed something.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Entries added with item id -1 are not this page's track entries and go to the
        // superclass.
        if (id == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Setting loadingItem before showDialog(3) matters: onPrepareDialog(3)
                        // reads it to start the lookup, and without it closes the dialog again.
                        loadingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // System settings access comes first, then storage permission; either step may
                    // end with nothing set if refused.
                    if (canWriteSettings())
                        requestSoundPermission(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSoundPermission(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSoundPermission(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share builds the same text as the now-playing line for the chosen track, and
                    // falls back to naming the app. A missing item or playlist only toasts, and
                    // nothing is shared.
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String nowPlayingText = buildNowPlayingText(currentItem);
                            if (nowPlayingText.length() > 0)
                                shareText = nowPlayingText;
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( (shareText != null) && (shareText.length() > 0) ) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Distinct request codes from IdGenerator keep this PendingIntent and
                            // the load one from matching and replacing each other.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The play intent waits inside a PendingIntent until the download
                            // ends. It carries the track index, player type 0, the playlist id,
                            // the manager's action prefix and the title, plus a PendingIntent that
                            // reloads this page's JSON playlist.
                            Intent playIntent = new Intent("com.mivorio.dev850235.app1033414.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_MANAGER_PREFIX", Audio593685_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio593685_PlaylistManager.createLoadIntent(this, "Audio593685_playlist.json");
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent doAfterDownload = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (doAfterDownload != null) {
                                if (cacheService != null) {
                                    // With a bound cache service the download starts now and fires
                                    // doAfterDownload when done. Otherwise the DOWNLOAD intent
                                    // carries the same PendingIntent with AUTOPLAY set.
                                    cacheService.startDownload(audioItem.uri, false, true, doAfterDownload);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT", doAfterDownload);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // Queues without playing; without a bound cache service the
                                // DOWNLOAD intent sets AUTOPLAY to false.
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Resume is handled by playing the track again through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act on the service only when it plays this playlist and the
            // item is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // Rewinding the track playing here seeks the service to 0 and clears the
                    // cached saved position. Any other track only has its cached position cleared,
                    // which requires the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSavedPosition(playlist.getUri(id), 0);
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order: layout pieces and listeners first, then saved state, then the playlist, whose path
     * depends on that state, and finally volume stream, ad and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio593685_activity_title);
        ViewStub player_controls = (ViewStub) findViewById(R.id.music_controls);
        if (player_controls != null) {
            player_controls.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout file.
            player_controls.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden, so the layout keeps no empty control area.
            View inflatedView = player_controls.inflate();
            if (inflatedView == null)
                player_controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // recyclerView must exist in the layout; it is used without a null check here and later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppNameHelper.getAppNameResId(this);

        // Set when a track info dialog was showing or a lookup was running before recreation, and
        // then loadPlaylist is asked with a maximum age of 0.
        boolean readyForMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            readyForMetadata = showingTrackInfo;
            // These keys pair one for one with onSaveInstanceState.
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            loadingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (loadingItem != null)
                readyForMetadata = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launcher may name a track to play at once; -1 means none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If a playlist load or expansion from a previous instance is still running, no new one
        // starts; its broadcast will reach this instance. Only the refresh flags and the animation
        // are restored.
        if (!Audio593685_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isAssetPlaylist(this, R.array.Audio593685_track_types, R.array.Audio593685_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // An expandable list first tries the saved JSON copy, by default up to one day
                // old. PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand from resources
                // instead.
                loadPlaylist(showingTrackInfo || readyForMetadata ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built right here from the four resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio593685/playlist_1033414_850235_593685";
                builder = builder.withResources(this, R.array.Audio593685_track_files, R.array.Audio593685_track_titles, R.array.Audio593685_track_descriptions, R.array.Audio593685_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // With saved state these flags were restored above; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isAssetPlaylist(this, R.array.Audio593685_track_types, R.array.Audio593685_track_files);
                refreshAction = playlistExpandable;
            }
            if (Audio593685_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 asks for colours from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 keeps its view and dialog in fields so onPrepareDialog and
            // updateTrackInfoDialog can refill it without recreating it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int whichBtn) {
                                        showingTrackInfo = false;
                                    }
                                }
                                )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return trackInfoDialog = builder.create();
            case 3:
                // Dialog 3 shows while a lookup runs. Cancelling it stops the loader and removes
                // the dialog, so the next showDialog(3) builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            loadingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its icon; with shareMenuVisible false it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps refresh only for expandable lists and replays a refresh animation requested before
        // the menu existed.
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and drops the service reference so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        loadingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the scroll position, then rebuilds the list from resources.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's track when it has one: its title, unless it reads "no
                // track", plus the uri for streams. Without a service track, the current item of
                // this playlist is used. Empty text falls back to naming the app.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getCurrentTitle();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isStream()) {
                        String uri = currentItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored on every pause, because the activity
        // may be killed afterwards.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section's heading, divider and text are shown together when the field has text
            // and hidden together when it does not; the title has its own fallback instead.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
                        title.setText(hasTitle ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView body = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackArtist);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    body = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackAlbum);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    body = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackYear);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    body = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackShoutcast);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    body = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length()>0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackDescription);
                            body.setVisibility(View.VISIBLE);
                            // The restore of the scroll position is posted, so it runs after this
                            // call returns and the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = loadingItem;
                if (audioItem != null) {
                    // Live items ask their server's status page through Downloader. A source that
                    // answered with something else before is in lastBadStatusUri; when
                    // mayHaveStatusPage reports false, the dialog opens with no stream info and it
                    // is not asked again.
                    if (audioItem.source.isLive()) {
                        if (mayHaveStatusPage(audioItem.uri)) {
                            loadingItem = audioItem;
                            Downloader downloader = new Downloader(new TrackInfoResultCallback(this, audioItem), new TrackInfoErrorRunnable(this));
                            infoLoader = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                        }
                    } else {
                        // Local assets are read from the APK, prefixed with the playlist folder
                        // when it is non-empty. Other sources go to ShoutcastMetadataTask by uri.
                        // Both report through TrackInfoLoadCallback.
                        loadingItem = audioItem;
                        LoadCallback callback = new TrackInfoLoadCallback(this, audioItem);
                        if (audioItem.isLocalAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback, new TrackInfoErrorRunnable(this));
                            infoLoader = assetTask;
                            try {
                                String filename = audioItem.uri;
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                    filename = playlist.folder + "/" + filename;
                                // openFd throws IOException for a missing asset, or for one stored
                                // compressed, and the catch below then reports an error.
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                // The lookup is cleared before the error is posted, so a state
                                // save meanwhile records no pending load.
                                e.printStackTrace();
                                infoLoader = null;
                                loadingItem = null;
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        } else {
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback, new TrackInfoErrorRunnable(this));
                            infoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to fetch. The dialog is removed in a posted
                    // runnable, which runs after showDialog finishes.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            loadingItem = null;
                            infoLoader = null;
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();

            if (shuffleMenu != null) {
                // Checks the submenu entry that matches the stored shuffle and repeat modes each
                // time the menu opens.
                int shuffleModeId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(shuffleModeId);
                if (shuffleModeMenuItem != null)
                    shuffleModeMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as after an interrupted request, or a denial sets no
                // sound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the code, including codes passed to the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, a manager status of EXPANDED rebuilds from resources and SAVED
        // reloads the JSON file, so edits made meanwhile show up.
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio593685_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (loadingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", loadingItem);
        savedInstanceState.putString("LastBad7Html", lastBadStatusUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 0; onServiceConnected finishes the setup
        // once the service is up.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev850235.app1033414.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, so a second onStart without
        // onStop does not register it twice.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if ( ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app1033414.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download goes on after the page stops.
            startService(new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.START", null, this, AudioCacheService.class));
            // bindService returns true as soon as the bind is requested, before the connection, so
            // cacheBound blocks a second bind in the meantime.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws with whatever service reference exists; onServiceConnected redraws again once
        // the service is connected.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio593685_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync task reads the cache service, which is released below, so it is cancelled
        // first.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if ( serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so onStart and updatePlayerUi look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themePrimaryColor) {
        // -1 means no swatch colour; the control bar background then stays as it is, while the
        // theme colours are still applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(themePrimaryColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A loaded cache map is checked against the files on disk; every other cache change redraws
     * the rows, which show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev850235.app1033414.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheService != null) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev850235.app1033414.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist and copy the stored modes onto it. NOT_LOADED falls
     * back to expanding from resources. An ERROR status stops the refresh animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old activity playlist, and false without a service.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Audio593685_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded copy is written back, so the JSON file carries the modes just
                    // applied.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but there is no save here, because the EXPAND request
                // already asked the manager to save; and the player UI is not redrawn.
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Audio593685_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this page's playlist, so another
            // page's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app1033414.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.STATE");
                intent.getIntExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state; after any known state the rows
                // redraw to show it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the bar, the time and the buttons, and blanks the title
                    // unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev850235.app1033414.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev850235.app1033414.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev850235.app1033414.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.NOW_PLAYING_TEXT");
                // Empty text means "no track". While stopped with a real title, a new text blanks
                // it, matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev850235.app1033414.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev850235.app1033414.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Builds "audio_event" from the page type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}

/*
 * Runs a playlist screen: it builds or loads the track list, shows it in a RecyclerView, drives a
 * bound AudioService for playback and uses a bound AudioCacheService for downloads. Resource
 * playlists are built at once in onCreate. Asset playlists go through a playlist manager service
 * that loads, expands and saves them and answers by local broadcast. onStart sets up bindings and
 * receivers and onStop tears them down. Service callbacks, broadcasts and CacheSyncTask all update
 * the shared playlist, audioService and cacheService fields, then redraw the controls or rows.
 */
package com.mivorio.dev850235.app1033414;

import android.Manifest;
import android.app.Dialog;
import android.app.IntentService;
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

/**
 * Implements the control bar click listener and the adapter's row click and row context callbacks,
 * so taps on a row reach playTrack and long presses build the per-track context menu here.
 */
public class Audio594036 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener
{
    /**
     * Obtained in onCreate; every receiver registered in onStart goes through it, so only
     * broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Lowercases the type name and appends the suffix, giving audio_event.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title still needs filling from the service or clearing
     * on stop.
     */
    private String statusText;
    /**
     * The list shown here. Playlist broadcasts replace it wholesale, and onServiceConnected may
     * swap in the service's own object when the content matches, after which both share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Null until playerConnection connects and again after onDestroy, so nearly every control path
     * checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds at most one pass: startCacheSync cancels any earlier pass before starting a new one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set from bindService's return in onStart and again on connect; cleared on disconnect and in
     * onStop, which also drops cacheService.
     */
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app name resource; share text falls back to that app name.
     */
    int defaultArtResId = -1;

    /**
     * These three values serve both as the pending action type and as the runtime permission
     * request code, so onRequestPermissionsResult can switch on the code to choose the
     * RingtoneManager sound type.
     */
    private static final int REQUEST_PERMISSION_CONTEXT_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_CONTEXT_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_CONTEXT_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * request only for this code.
     */
    private static final int REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Pending sound action and row while a permission dialog, screen or request is open; -1 in
     * either means nothing is pending. The dialogs' cancel paths, the result callbacks and the
     * granted path reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so successive mode messages replace the text of a single
     * toast.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The transport controls, title and times take inactiveColor, and the shuffle and repeat
     * indicators take activeColor; applyColorTheme overwrites both from the selected color or the
     * toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call not yet
     * answered, so onStart does not bind again. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState; within this
     * class only LISTINDEX is read back, by refreshPlaylistView.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * playlistExpandable means the list comes from assets through the manager. needRefreshAction
     * keeps the refresh menu item. startProgressOnReady asks for the refresh progress once that
     * item exists. pendingAutoPlay starts track 0 when ready. The first three are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressOnReady;
    private boolean pendingAutoPlay;
    /**
     * The refresh menu item while needRefreshAction holds, else null; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Launch intent extra naming a track to play once the player and list are ready; read into
     * autoPlayTrack, which stays -1 when the extra is absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private int autoPlayTrack = -1;

    /**
     * Shared preferences file that holds the shuffle and repeat choices; the list position lives
     * in the separate activity-private file instead.
     */
    private static final String AUDIOPREFS = "com.mivorio.dev850235.app1033414.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Gates for the matching context menu entries and their handlers; showShareAction decides
     * whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Instance state keys for the track info dialog's contents, scroll offset and the item still
     * being looked up; onSaveInstanceState writes them and onCreate reads them.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Keys for dialog visibility, the URI that mayHaveStatusPage rejects, the title text and the
     * three refresh flags.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Toggled on each BlinkTimer tick to alternate the current time view's visibility while
     * paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the main thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * URI that mayHaveStatusPage rejects, so a live item with it goes to the fallback runnable
     * instead of a fetch. It is saved and restored with instance state, and volatile makes writes
     * from other threads visible here.
     */
    volatile String lastBadStatusUri;

    /**
     * Set by showTrackInfo and cleared by the dialog's OK or cancel; onPrepareDialog fills the
     * view only while it is set, and onCreate reads it to choose the playlist age.
     */
    boolean showingTrackInfo;

    /**
     * Both are created in onCreateDialog for TRACK_INFO_DIALOG; before that, updateTrackInfoDialog
     * does nothing and the scroll offset is not read.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Dialog contents and scroll offset are kept in fields so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can redraw from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up and the running lookup task. They are cleared when
     * results arrive through showTrackInfo or resetTrackInfo, on cancel, on an asset open failure
     * and in onDestroy.
     */
    AudioItem pendingItem;
    MetadataLoader pendingTask;

    private AudioCacheApi pendingDialogTask;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    //
    // For the player control
    //
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current time view between visible and invisible; stopBlinking
            // sets it back to VISIBLE, so stopping mid-cycle does not leave it hidden.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Connection for the AudioService binding made in onStart or playTrack. Connecting redraws the
     * controls, settles which playlist object the service and page share, and runs any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // code below still treats a null result as possible.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();
            // A paused track of this playlist is shown by blinking the time, the same as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // grab the running playlist from the service
            if (playlist != null && audioService != null)
            {
                // A service with no tracks gets this page's list without starting playback. A
                // service already holding a list keeps it, unless its content matches; then this
                // page adopts the service's object, so both share one current index and the
                // adapter shows it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // playlistIndex is reset to 0 at each hand-over in this class, and auto-play
                    // on load is turned off so handing over the list does not start a track.
                    audioService.playlistIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else
                {
                    // only adopt its playlist if content is the same
                    boolean sameContent = playlist.isSamePlaylist(servicePlaylist);
                    if (sameContent)
                    {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);

                        // update recyclerview
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack from the launch intent wins over pendingAutoPlay, and either is
                // consumed once. Unlike refreshPlaylistView, playback starts here without checking
                // whether the service is active.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // both toolbar and list menu actions
            updateShuffleIndicator(getSavedPlaybackOrder());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is pointed at the shared cache file first, then merges the older
            // per-page file named by oldCacheFilename, and only then does the first reconciliation
            // pass start.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // tell the cache service the settings file for this activity
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge(oldCacheFilename());
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; cacheService keeps its reference until onStop drops it.
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Tick period of progressUpdater.
     */
    private static final int REFRESH_INTERVAL = 1000;  // milliseconds
    /**
     * Self-rescheduling tick that moves the seek bar and time text to the service position every
     * REFRESH_INTERVAL while the service reports playing. It stops rescheduling once playback
     * stops, and updatePlayerControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position: the bar gets -1, which ProgressBar
                    // clamps to its minimum, and the text shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache entries for this page's tracks with the files on disk
     * and, when the player is bound, with the playback state. It returns whether anything changed
     * so onPostExecute can redraw the rows. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio594036 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // AsyncTask sends a cancelled pass to onCancelled instead of here, so only completed
            // passes that changed entries redraw the rows.
            Boolean playlistChanged = (Boolean)result;
            if (!isCancelled() && playlistChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on a worker thread and reads the activity's playlist and service fields directly.
         * The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass. With keepDownloads off no file counts as
                // existing, so every downloaded entry of a tracked track is unmarked below.
                boolean keepDownloads = CachePrefs.keepCachedFiles();
                boolean autoDownload = CachePrefs.isAutoDownload();

                // see if the current track is the one being played by this activity
                if (activity.audioService != null)
                {
                    // When the service holds a different playlist, currentItem is the empty item,
                    // so no row counts as current and any entry still marked PLAYING or STREAMING
                    // is stopped.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            // see if we have item status to check here
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // A downloaded flag without a file is cleared. Example:
                                // keepDownloads on and filePath a.mp3, but getItemPath's result
                                // does not exist, so the entry is marked not downloaded and
                                // changed becomes true.
                                if (ci.downloaded)
                                {
                                    boolean exists = keepDownloads
                                            && activity.cacheService != null
                                            && ci.filePath != null
                                            && ci.filePath.length() > 0
                                            && new File(activity.cacheService.getItemPath(ci.filePath)).exists();
                                    if (!exists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry in state DOWNLOADED without the flag is settled
                                    // either way: the flag is set when the file exists, otherwise
                                    // the state drops to NONE. Both outcomes count as a change.
                                    boolean exists = keepDownloads
                                            && activity.cacheService != null
                                            && ci.filePath != null
                                            && ci.filePath.length() > 0
                                            && new File(activity.cacheService.getItemPath(ci.filePath)).exists();
                                    if (exists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto download on, a queued track that is downloadable and
                                // not live is handed to queueDownload. An entry still marked
                                // playing or streaming that is not the service's current item in
                                // this playlist becomes STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // queue cacheable queued items for download
                                    boolean isCacheable = item.isDownloadable() && !item.source.isLive();
                                    if (isCacheable)
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isSamePlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // if we are playing the current item in this activity
                            // then we report the appropriate play state for it to the cache service
                            if (isSamePlaylist && isCurrentTrack)
                            {
                                // The current track of the same playlist gets its live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A track
                                // that is neither playing nor paused leaves its entry alone and
                                // does not count as a change.
                                boolean handled = false;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        handled = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        handled = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    handled = true;
                                }
                                if (handled)
                                {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // run through the playlist and update the download state in the cache service
                    int itemCount = activity.playlist.size();
                    // Without a bound player only the download reconciliation runs; play states
                    // stay as they are.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;

                            // see if we have item status to check here
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.downloaded)
                                {
                                    boolean exists = keepDownloads
                                            && activity.cacheService != null
                                            && ci.filePath != null
                                            && ci.filePath.length() > 0
                                            && new File(activity.cacheService.getItemPath(ci.filePath)).exists();
                                    if (!exists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = keepDownloads
                                            && activity.cacheService != null
                                            && ci.filePath != null
                                            && ci.filePath.length() > 0
                                            && new File(activity.cacheService.getItemPath(ci.filePath)).exists();
                                    if (exists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to the Boolean that onPostExecute casts back.
            return changed;
        }
    }

    /**
     * Builds share text: the title, with artist, album and year in parentheses, plus the URI for
     * streams, or only the URI when there is no title, all wrapped in the listening_to string.
     * Example: title Song, album Live, year 1999, no artist gives Song (Live, 1999). A null item
     * formats an empty string into the template.
     */
    private String describeItem(AudioItem currentItem)
    {
        String text = "";
        if (currentItem != null)
        {
            if (currentItem.title != null && currentItem.title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = currentItem.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // Streams get their URI appended only in the titled branch; an untitled item
                // already shows the URI alone.
                if (currentItem.isStream())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                text = currentItem.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of setting a sound, which needs the storage permission. If it is already
     * granted, the sound is set at once and the pending data cleared. Otherwise a rationale dialog
     * or a direct request follows, with the type as the request code so onRequestPermissionsResult
     * can map it back.
     */
    private void requestSetSound(int type, int item)
    {
        // grab data for callback path if user chooses to grant
        pendingPermissionType = type;
        pendingPermissionItem = item;

        // if we have permission, then we can proceed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // The type constant picks the RingtoneManager sound type; any other value sets nothing
            // but still clears the pending data.
            if (type == REQUEST_PERMISSION_CONTEXT_RINGTONE)
            {
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
            }
            else if (type == REQUEST_PERMISSION_CONTEXT_NOTIFICATION)
            {
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
            }
            else if (type == REQUEST_PERMISSION_CONTEXT_ALARM)
            {
                setAsSound(item, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            return;
        }

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Show an explanation to the user; the permission is requested if they accept
            DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            };
            // OK requests the permission using the stored type as the request code; Cancel, or any
            // other button, drops the pending action.
            DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio594036.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            };
            showChoiceDialog(getString(R.string.file_save_permission_request), okCallback, cancelCallback);
        }
        else
        {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            // result will be delivered to onRequestPermissionsResult() callback
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. ageMilliSecs
     * travels as the maximum age extra.
     */
    private void requestPlaylistLoad(long ageMilliSecs)
    {
        Intent intent = new Intent(playlistManagerPrefix() + "action.LOAD", null, this, playlistManagerClass());
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", playlistFilename());
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(intent);
    }

    /**
     * This page's playlist manager, its playlist file and its keys. Audio594037 and Audio594038
     * share this page's arrays, layout and code, and override these with their own manager's.
     */
    Class<? extends IntentService> playlistManagerClass()
    {
        return Audio594036_PlaylistManager.class;
    }

    String playlistManagerPrefix()
    {
        return Audio594036_PlaylistManager.getActionPrefix();
    }

    String playlistFilename()
    {
        return "Audio594036_playlist.json";
    }

    String playlistStorageKey()
    {
        return "Audio594036/playlist_1033414_850235_594036";
    }

    String oldCacheFilename()
    {
        return "Audio594036_cache.dat";
    }

    /**
     * Builds the intent that the download-and-play entry wraps in a PendingIntent, so the player
     * can reload this playlist.
     */
    Intent createPlaylistLoadIntent(String filename)
    {
        return Audio594036_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The manager's current playlist is the hand-off slot. requestPlaylistExpand and savePlaylist
     * put a playlist there before starting the service, and PlaylistManagerReceiver reads the
     * result back from it.
     */
    Playlist getManagerPlaylist()
    {
        return Audio594036_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist)
    {
        Audio594036_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Read by onRestart to choose between expanding the list again and reloading it.
     */
    PlaylistStatus readPlaylistStatus()
    {
        return Audio594036_PlaylistManager.getStatus(this);
    }

    boolean isPlaylistExpanding()
    {
        return Audio594036_PlaylistManager.isExpanding(this);
    }

    /**
     * onCreate skips its own load request while this is true.
     */
    boolean isPlaylistLoadingOrExpanding()
    {
        return Audio594036_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isPlaylistSavingOrExpanding()
    {
        return Audio594036_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Final step of a track info lookup. On the handler it removes the progress dialog, fills the
     * dialog fields from the item and any Shoutcast status, and shows TRACK_INFO_DIALOG. Artist,
     * album and year are reset to empty here, so those rows stay hidden for this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    String nl = System.getProperty("line.separator");

                    String scTitle = "";
                    // With Shoutcast data, a non-empty stream title goes below the item title
                    // after a blank line. The status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + nl + nl + info.getStreamTitle()
                                : item.title;

                        scTitle = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        scTitle += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        scTitle += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        scTitle += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        scTitle += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = scTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    mayHaveStatusPage(item.uri);
                }
            });
        }
    }

    /**
     * The pending task and item are cleared, so a later save does not restart the lookup.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled track info view opens at the top.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog from the trackInfo fields once it exists; onPrepareDialog
     * shows them only while showingTrackInfo is set.
     */
    void updateTrackInfoDialog()
    {
        if (trackInfoDialog != null)
        {
            onPrepareDialog(TRACK_INFO_DIALOG, trackInfoDialog);
        }
    }

    /**
     * The callbacks the track info lookup hands its results to. Pages built on this one supply
     * their own.
     */
    PlaylistCallback.Listener createResultCallback(AudioItem item)
    {
        return new TrackInfoDialogResultCallback(this, item);
    }

    LoadCallback createLoadCallback(AudioItem item)
    {
        return new TrackInfoDialogLoadCallback(this, item);
    }

    Runnable createFallbackRunnable(AudioItem item)
    {
        return new TrackInfoDialogFallbackRunnable(this, item);
    }

    Runnable createErrorRunnable()
    {
        return new TrackInfoDialogErrorRunnable(this);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it inactiveColor; SEQUENTIAL, and any other
     * value, sets the shuffle icon tinted activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to this page's playlist and to the service's playlist, redraws the
     * indicator, persists the choice to AUDIOPREFS and shows the message if one is given. The
     * options menu passes null to stay silent.
     */
    private void setPlaybackOrder(Playlist.PlayOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                // if current playlist is the same one as the service's, then we already shuffled it so don't redo
                boolean needRedo = playlist != null ? !p.containsPlaylist(playlist) : true;
                if (needRedo)
                {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // commit stores the value before returning, and getSavedPlaybackOrder reads it
                // back for the menu check marks and the next toggle.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted
     * inactiveColor. OFF, and any other value, shows the repeat icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this page's playlist, redraws the indicator, persists it
     * to AUDIOPREFS and shows the optional message, so the toolbar button and the menu stay in
     * step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback)
    {
        // Use an alert dialog to tell the user what we are doing and let them choose the action
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickCallback)
                .setNegativeButton(android.R.string.cancel, clickCallback)
                .setOnCancelListener(cancelCallback)
        ;
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause only when the service plays this page's playlist; while another page's list
     * plays, this page shows play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingTheList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingTheList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingTheList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or the remembered one. Example: with lastBadStatusUri equal to a live
     * item's URI, that item skips Downloader and gets the fallback runnable.
     */
    private boolean mayHaveStatusPage(String uri)
    {
        return (uri != null && !uri.equals(lastBadStatusUri));
    }

    /**
     * Hands a freshly loaded or expanded list to the service. With no service list it is simply
     * set. If the service's list is not the same object as this page's, it is replaced only when
     * the content matches, keeping the current track. Callers pass the playlist field itself.
     */
    private void setPlaylistForService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.logState();
                // A service list with other content is left in place and the method returns
                // without handing over, so another page's playback goes on.
                if (!current.isIdentical(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The stored index is kept only if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an object and
                    // then by URI. Example: stored index 4, but the service plays the track that
                    // now sits at 2, so index becomes 2.
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before the hand-over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // reuse the previous toast if any
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and only its text is changed later.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step when the app may not write system settings: explains and, on OK, opens the system
     * write-settings screen for this package. onActivityResult picks up the pending action on
     * return.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        // grab data for callback path if user chooses to grant
        pendingPermissionType = type;
        pendingPermissionItem = item;

        // Present a dialog to explain what we will do when user grants
        final DialogInterface.OnClickListener permissionCallback = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Only OK leaves the pending data set, since the flow continues in
                    // onActivityResult.
                    Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev850235.app1033414"));
                    startActivityForResult(grantPermissionIntent, REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), permissionCallback, cancelCallback);
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * selectedColor -1 means no chosen color. Then, if the toolbar theme attribute resolves
     * non-zero, its style color becomes inactiveColor; otherwise the previous value stays.
     */
    private void applyColorTheme(int selectedColor)
    {
        int color;
        if (selectedColor != -1)
        {
            color = selectedColor;
            inactiveColor = color;
        }
        else
        {
            color = ThemeUtils.resolveAttrValue(this, R.attr.toolbar_theme);
            if (color != 0)
            {
                int styleRes = ThemeUtils.getStyleResource(this, color);
                color = ThemeUtils.getStyleColor(styleRes);
                inactiveColor = color;
            }
        }

        // activeColor is the theme style's accent, with inactiveColor as the default, or simply
        // inactiveColor when no toolbar theme resolves.
        int accentColor = inactiveColor;
        color = ThemeUtils.resolveAttrValue(this, R.attr.toolbar_theme);
        if (color != 0)
        {
            int styleRes = ThemeUtils.getStyleResource(this, color);
            color = ThemeUtils.getStyleAccent(styleRes, accentColor);
            activeColor = color;
        }
        else
        {
            activeColor = inactiveColor;
        }

        {
            // The transport buttons, title and both times take inactiveColor, and the two mode
            // indicators take activeColor.
            ImageView imageView = (ImageView)findViewById(R.id.play);
            if (imageView != null)
            {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView)findViewById(R.id.pause);
            if (imageView != null)
            {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
            {
                textView.setTextColor(inactiveColor);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
            {
                textView.setTextColor(inactiveColor);
            }
        }
        {
            ImageView imageView = (ImageView)findViewById(R.id.prev);
            if (imageView != null)
            {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView)findViewById(R.id.next);
            if (imageView != null)
            {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
            if (imageView != null)
            {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.time_total);
            if (textView != null)
            {
                textView.setTextColor(inactiveColor);
            }
        }
    }

    /**
     * Last step of setting a sound. It checks that external storage is mounted, that the item
     * exists and is not live, and that the device has telephony for ringtones. It then hands the
     * item, its folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int type)
    {
        // check that external storage is available
        String state = Environment.getExternalStorageState();
        // Each refusal below is a long toast naming the sound type from getSoundTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // get the item from the list
        if (playlist != null)
        {
            AudioItem ai = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (ai != null)
            {
                // Live sources are refused first, then ringtones on devices without telephony.
                if (ai.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Create an intent service for set ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_TYPE", type);

                // Start the service
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index current, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. The item comes from the adapter, so nothing is sent before refreshPlaylistView
     * has set one or while the service is unbound. Clearing trackTitleView makes
     * updatePlayerControls refill the title.
     */
    private void playTrack(int index)
    {
        // cache the track index
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // make sure the service is still assigned the playlist
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setPlayOnLoad(false);

            // tell the player to start a new track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // if we don't have a bound service, then start binding the service
            if (!serviceBound)
            {
                bindPending = true;
                // The play intent also serves as the bind intent; bindPending records the
                // unanswered bind so onStop can undo it.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // sync to action
                updatePlayerControls();
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getSoundTypeLabel(int type)
    {
        int resId = 0;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts an unexpanded playlist carrying the saved modes into the manager slot, then asks the
     * manager to expand it from the four resource arrays and save the result. PLAYLIST_EXPANDED
     * brings the list back and hides the progress started here.
     */
    private void requestPlaylistExpand()
    {
        // build the unexpanded playlist for the playlist manager
        Intent intent = new Intent(playlistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), playlistManagerClass());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = playlistStorageKey();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getSavedPlaybackOrder();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist unexpanded = builder.build();
        // The slot must be filled before startService, since the manager reads it.
        setManagerPlaylist(unexpanded);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594036_track_files);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594036_track_titles);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594036_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594036_track_types);
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", playlistFilename());
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // draw the progress
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the RecyclerView, creating the adapter on first use, scrolls
     * to the saved position and runs any pending autoplay. It does nothing before onCreate has
     * found the RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // create a new adapter for the playlist
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594036);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // replace the playlist in the adapter
            PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
            if (audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position savePlaybackState stored, 0 when none is stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if  (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only if the service is active, or paused on another playlist; a
                // paused track of this same list stays paused. The flags are cleared either way.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIOPREFS, MODE_PRIVATE);
    }

    /**
     * When the preferences file is available, its stored name is the answer, OFF by default. The
     * playlist, service and OFF fallbacks apply only if getPrefs returned null. A stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default order; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.PlayOrder getSavedPlaybackOrder()
    {
        SharedPreferences settings = getPrefs();
        Playlist.PlayOrder playOrder = settings != null ? Playlist.PlayOrder.valueOf(settings.getString(PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name())) : null;
        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.playOrder;
            }
            else if (audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            }
            else
            {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the list position, plus the playlist's playback state and current index when there is
     * a playlist, in the activity-private preferences. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LISTINDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both are present and the service holds the same playlist by isSamePlaylist; it
     * does not check whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean rc = false;
        if (audioService == null || playlist == null)
        {
            rc = false;
        }
        else if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            rc = true;
        }
        return rc;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means there is none.
     */
    private boolean hasTelephony()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view. If the menu is not built yet, the flag stays set and
     * onCreateOptionsMenu repeats this once refreshItem exists.
     */
    private void showRefreshProgress()
    {
        startProgressOnReady = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        }
    }

    /**
     * Zeroes the bar and time text after a stop, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the progress and cancels any request still waiting for the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Redraws the control bar from the service. Without a bound service playing this page's list,
     * it shows a disabled, zeroed bar with the no_track title. Otherwise it loads duration,
     * position and title, and posts progressUpdater while playing.
     */
    private void updatePlayerControls()
    {
        // The bar is looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // figure out what audioService state we should display
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // stop blinking the current time
                stopBlinking();

                // update the play state icon and highlight in the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when no view is cached, no text is
                    // set or it shows no_track, so text set from broadcasts is not overwritten on
                    // each redraw.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // page's list is the one playing; the time text follows the thumb whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to this page's file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(playlistManagerPrefix() + "action.SAVE", null, this, playlistManagerClass());
        intent.putExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.FILENAME", playlistFilename());
        // The manager reads the playlist from the slot filled just before startService.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing before the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row tap plays that row.
     */
    @Override
    public void onItemClick(int pos)
    {
        if (pos < 0)
        {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 to 19 the cache and playback items.
     * The item id carries the position, and onContextItemSelected relies on both. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(pos))
        {
            // adjust context menu title
            item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // adjust context menu options
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback items, each only where it applies: downloads by the cache state
            // of a downloadable track, pause or resume, stop and rewind for the track playing
            // here, play for any other.
            if (item != null)
            {
                // Without a bound cache service, CacheItem.empty() is checked instead, and the
                // rewind entry for other rows is left out.
                CacheItem ci = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (item.isDownloadable() && !item.source.isLive())
                {
                    if (ci.downloaded)
                    {
                        menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                    }
                    else if (ci.state == CacheItem.CacheState.QUEUED || ci.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    }
                }
                // Resume or pause, stop and rewind appear only for the current row of the playlist
                // the service holds, while the service is active or paused. Other rows get play,
                // plus rewind when a saved position exists.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(pos) && (audioService.isActive() || audioService.isPaused()))
                {
                    menu.add(audioService.isPaused() ? 15 : 16, pos, 0, audioService.isPaused() ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    menu.add(14, pos, 0, R.string.audio_context_menu_play);
                    if (cacheService != null && ci.position > 0)
                    {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio594036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen: if the grant now holds and an action is pending,
     * requestSetSound continues with the storage permission step; otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS)
        {
            // Make sure the request was successful
            if (canWriteSystemSettings())
            {
                // Both values must be set, since a grant without a pending action has nothing to
                // continue.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    requestSetSound(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar clicks. Play hands this page's list to the service and starts its
     * current index. Prev and next go to the service only when it plays this list; otherwise they
     * move the local current index and redraw, so the next play starts there.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always re-points the service at this page's list, even while another
                    // page's list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without a playlist, a long toast reports the error instead.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two orders by the saved value, so any order other
                // than SEQUENTIAL turns shuffle off.
                Playlist.PlayOrder playOrder = getSavedPlaybackOrder();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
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
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1, and any unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int position;

        position = item.getItemId();
        if (position != -1)
        {
            // the group id selects the action, the item id is the track position
            AudioItem ci;
            switch (item.getGroupId())
            {
            default:
                handled = super.onContextItemSelected(item);
                break;
            // Sound actions need two grants in turn: the system write-settings permission first,
            // then the storage permission in requestSetSound.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSound(REQUEST_PERMISSION_CONTEXT_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CONTEXT_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSound(REQUEST_PERMISSION_CONTEXT_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CONTEXT_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSound(REQUEST_PERMISSION_CONTEXT_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CONTEXT_ALARM, position);
                    }
                }
                handled = true;
                break;
            // Shares the describeItem text as plain text through ACTION_SEND; a missing playlist
            // or item gets a toast and nothing is sent.
            case 4:
                Intent shareIntent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        ci = playlist.getItem(position);
                        if (ci != null)
                        {
                            String text = describeItem(ci);
                            if (text.length() == 0)
                            {
                                text = AppNameHelper.getAppName(this, defaultArtResId);
                                text = getString(R.string.listening_to, text);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            // Showing PROGRESS_DIALOG starts the lookup for pendingItem in onPrepareDialog, which
            // picks the task by the item's source.
            case 6:
                if (playlist != null)
                {
                    ci = playlist.getItem(position);
                    if (ci != null)
                    {
                        if (ci.source.isLive())
                        {
                            pendingItem = ci;
                            showDialog(PROGRESS_DIALOG);
                        }
                        else
                        {
                            pendingItem = ci;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                }
                handled = true;
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Only downloadable, non-live tracks are cached; any other track falls
                        // through with nothing done.
                        boolean canBeCached = item2.isDownloadable() && !item2.source.isLive();
                        if (canBeCached)
                        {
                            // request the track play when downloaded
                            int requestCode = IdGenerator.nextId();
                            Playlist ctxPlay = playlist;

                            String songTitle = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev850235.app1033414.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
                            if (ctxPlay != null)
                            {
                                playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_ID", ctxPlay.id);
                            }
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix());
                            if (songTitle != null && !songTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.TITLE", songTitle);
                            }

                            // add an intent the playing intent can fire
                            // when it can't find ctxPlay and needs to restore it first
                            Intent loadPlayPlaylistIntent = createPlaylistLoadIntent(playlistFilename());
                            // FLAG_IMMUTABLE prevents whoever fires the PendingIntent from filling
                            // in the wrapped intent.
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlayPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            // The play intent names the track index, playlist id, manager prefix
                            // and title, so the player can find or reload the list once the
                            // download finishes.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playPendingIntent != null)
                            {
                                // once the item is downloaded, the playing intent is fired
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(item2.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns at once after the toast, skipping the handled assignment
                                // below.
                                return true;
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Queues a download without playing: directly through the bound cache service, or
            // otherwise by starting the service with the DOWNLOAD action and AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        boolean canBeCached = item2.isDownloadable() && !item2.source.isLive();
                        if (canBeCached)
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev850235.app1033414.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; while it is unbound, nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                handled = true;
                break;
            // Play and resume both send the play action for the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only on the row the service is playing from this same list.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // Rewind seeks the service to 0 for the playing row and resets the cache's saved
            // position for the row either way, then redraws so the rewind entry and position
            // display update.
            case 18:
                String uri;
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist;
                    boolean needRefresh = false;
                    // Rewinding the playing row needs the service; other rows need the cache
                    // service to change anything.
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            uri = playlist.getUri(position);
                            cacheService.setSavedPosition(uri, 0);
                        }
                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        uri = playlist.getUri(position);
                        cacheService.setSavedPosition(uri, 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the cached file through the bound service or, while unbound, by starting the
            // service with the DELETE action.
            case 19:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev850235.app1033414.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the page: inflates the control bar, wires its buttons, sets up the list, restores
     * saved dialog and refresh state, reads the autoplay extra and then obtains the playlist. It
     * finishes with volume keys, the ad and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594036_activity_title);

        // The stub is inflated with NO_ID, so the inflated root keeps the id from its own layout,
        // which onToolbarSwatchReady looks up.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null)
            {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        ImageButton ibtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ibtn != null)
        {
            ibtn.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip a full relayout when only row contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved once and reused for share text.
        if (defaultArtResId == -1)
        {
            defaultArtResId = AppNameHelper.getAppNameResId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track info dialog data, the remembered URI, a lookup still in progress, the
        // title text and the refresh flags.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadStatusUri = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_ON_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AUTO_PLAY_TRACK extra fills autoPlayTrack, staying -1 when absent.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // restore the current playlist, if we have one
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is made here; only the
        // flags are set on a fresh start, and the progress is shown while expanding.
        boolean isLoading = isPlaylistLoadingOrExpanding();
        if (!isLoading)
        {
            // Asset playlists go through the manager asynchronously and arrive by broadcast;
            // resource playlists are built here and shown at once.
            playlistExpandable = Playlist.isAssetPlaylist(this, R.array.Audio594036_track_types, R.array.Audio594036_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The argument is the maximum age of the saved playlist: 0 while track info is
                // involved, otherwise one day.
                requestPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // build it immediately, nothing in async
                Playlist builtPlaylist = null;
                {
                    // Built with the same storage key, saved modes and playlist id as
                    // requestPlaylistExpand, so both paths yield lists that compare as the same
                    // playlist.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.storageKey = playlistStorageKey();
                    Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                            R.array.Audio594036_track_files,
                            R.array.Audio594036_track_titles,
                            R.array.Audio594036_track_descriptions,
                            R.array.Audio594036_track_types);
                    tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    tracksBuilder.playOrder = getSavedPlaybackOrder();
                    tracksBuilder.repeatMode = getSavedRepeatMode();
                    tracksBuilder.playlistId = getClass().getName();
                    builtPlaylist = tracksBuilder.build();
                }
                playlist = builtPlaylist;
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the flags come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isAssetPlaylist(this, R.array.Audio594036_track_types, R.array.Audio594036_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = isPlaylistExpanding();
            if (isExpanding)
            {
                showRefreshProgress();
            }
        }

        // for volume control keys to work from within the app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup an ad if we have one
        AdManager.attachAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Initial theme colors from the toolbar theme; onToolbarSwatchReady repeats this with the
        // chosen color.
        applyColorTheme(-1);
    }

    /**
     * Builds each managed dialog once; showDialog reuses it and calls onPrepareDialog on each
     * show, which is where content is filled and lookups start.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        DialogInterface.OnClickListener clickCallback;
        DialogInterface.OnCancelListener cancelCallback;

        switch (id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // text fields and scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            clickCallback = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            };
            cancelCallback = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickCallback)
                    .setOnCancelListener(cancelCallback)
            ;
            android.support.v7.app.AlertDialog alert = builder.create();
            dialog = trackInfoDialog = alert;
            break;
        case PROGRESS_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog builds a fresh one; with no task running, cancel only dismisses it.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            dialog = progress;
            break;
        }
        return dialog;
    }

    /**
     * Builds the options menu, keeping the share and refresh items only when they apply.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only while a refresh can be needed, and a progress request made
        // before the menu existed is carried out now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        // this is the last callback so cleanup here
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the repeat, shuffle, refresh, current track, share and stop items; anything left
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        // Repeat modes change only while a playlist exists.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // The shuffle entries leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.PlayOrder.SHUFFLE, null);
            break;
        // Refresh stores the list position before expanding anew, so the new list reopens at the
        // same place.
        case R.id.refresh:
            // save the list position before the playlist is replaced
            savePlaybackState();

            requestPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Prefers the service's current title and, for streams, its URI; otherwise it describes
        // this list's current item; failing both, it uses the app name.
        case R.id.share:
            String trackName = "";
            if (audioService != null && audioService.hasTrack())
            {
                String temp;

                temp = audioService.getCurrentTitle();
                if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                {
                    temp = getString(R.string.listening_to, temp);
                    trackName = temp;
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isStream())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName = trackName + ai.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackName = describeItem(playlist.getCurrentItem());
            }

            String text = trackName;
            if (text.length() == 0)
            {
                text = AppNameHelper.getAppName(this, defaultArtResId);
                text = getString(R.string.listening_to, text);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);
            handled = true;
            break;
        // Stop is sent to the service whichever list it is playing.
        case R.id.stop:
            // pass stop instruction to service
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list position is stored on each pause, so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG it copies the stored fields into the view. For PROGRESS_DIALOG it
     * starts the lookup for pendingItem, whose result later arrives through showTrackInfo or the
     * other create callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    view.setText(text);
                }

                View headerView;
                View lineView;
                TextView textView;

                // Each optional section shows its heading, divider line and text together when its
                // field is non-empty, and hides all three otherwise.
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                // Album
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                // Year
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // ShoutCast status
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Track Description
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring trackInfoScrollY.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // launch the metadata gathering task for the pending item
            final AudioItem item = pendingItem;
            // Live sources use Downloader unless mayHaveStatusPage rejects the URI, local assets
            // use AssetMetadataTask, and other items use ShoutcastMetadataTask; results flow
            // through the callbacks from the create methods.
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // pendingTask must be set before execute so that cancelling the dialog can
                    // stop it.
                    if (mayHaveStatusPage(item.uri))
                    {
                        pendingItem = item;
                        Downloader getter = new Downloader(createResultCallback(item), createErrorRunnable());
                        pendingTask = getter;
                        getter.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // do not ask a source that answered with something else before again
                        handler.post(createFallbackRunnable(item));
                    }
                    return;
                }

                pendingItem = item;
                LoadCallback infoHandler = createLoadCallback(item);
                // Local assets are read through an AssetFileDescriptor. openFd throws IOException
                // for a compressed or absent asset, and that path reports the failed lookup.
                if (item.isLocalAsset())
                {
                    AssetMetadataTask reader = new AssetMetadataTask(infoHandler, createErrorRunnable());
                    pendingTask = reader;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Folder-relative asset path: folder songs and URI a.mp3 give songs/a.mp3,
                        // while a null or empty folder leaves the URI as it is.
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        reader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // On failure the pending state is cleared before the error runnable runs,
                        // so a later save does not carry the item.
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(createErrorRunnable());
                        return;
                    }
                }
                // Any other non-live item is handed to ShoutcastMetadataTask with its URI.
                ShoutcastMetadataTask getter = new ShoutcastMetadataTask(infoHandler, createErrorRunnable());
                pendingTask = getter;
                getter.execute(new String[] { item.uri });
            }
            else
            {
                // no audio item to get metadata on - dismiss the progress dialog
                if (handler != null)
                {
                    // Without an item, the dialog is removed on a later pass of the main loop,
                    // after showDialog has returned.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat choices before each
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.PlayOrder playOrder;
        Playlist.RepeatMode repeatMode;

        // indicate current play mode in the option menu
        MenuItem orderSubmenu = menu.findItem(R.id.shuffle_mode);
        if (orderSubmenu != null)
        {
            SubMenu sub = orderSubmenu.getSubMenu();
            if (sub != null)
            {
                playOrder = getSavedPlaybackOrder();
                int resId;
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    resId = R.id.shuffle_mode_off;
                }
                else
                {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null)
        {
            SubMenu sub = repeatSubmenu.getSubMenu();
            if (sub != null)
            {
                repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = sub.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so it selects the sound type, and
     * pendingPermissionItem supplies the row. A denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults: PERMISSION_GRANTED or PERMISSION_DENIED
        switch (requestCode) {
        case REQUEST_PERMISSION_CONTEXT_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case REQUEST_PERMISSION_CONTEXT_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case REQUEST_PERMISSION_CONTEXT_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending data is cleared after any code, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On coming back from stopped, an asset playlist is refreshed according to the manager's last
     * status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resumeAds();

            // reload or expand the playlist depending on the last stored status
            PlaylistStatus pls = readPlaylistStatus();
            // After an expansion the list is expanded again; after a save it is reloaded with a
            // one-day age limit; other statuses do nothing.
            if (pls == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (pls == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the lookup still in progress, the remembered URI, the
     * refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save info on the show info window
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadStatusUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read and saved only while the dialog shows; otherwise onCreate
        // restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // save the progress flag for the refresh action
        outState.putBoolean(START_PROGRESS_ON_READY, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services and registers the four receivers, each only if not
     * already done, then redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // get the player type from settings
        streamType = PodcastPreferences.getPlayerType(this);

        // connect to the player service
        if (!serviceBound && !bindPending)
        {
            // bindPending is set before bindService so a repeated onStart before the connection
            // arrives does not bind again.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev850235.app1033414.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player state, text, position, track and error broadcasts drive the controls through
        // AudioServiceReceiver.
        if (audioReceiver == null)
        {
            // register receiver to pick up broadcasts from the background service
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1033414.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results of SetRingtoneService arrive here.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app1033414.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // connect to the cache service, and redraw the rows when the cache changes
        if (!cacheBound)
        {
            // Started as well as bound, so a download goes on after the page stops.
            startService(new Intent("com.mivorio.dev850235.app1033414.AudioCache.action.START", null, this, AudioCacheService.class));
            // bindService's return marks a bind attempt under way, which onStop must undo.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1033414.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev850235.app1033414.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // handle feedback from the playlist loader
        if (playlistReceiver == null)
        {
            // Action names carry the manager prefix, so each page hears only its own manager.
            IntentFilter filter = new IntentFilter(playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(playlistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever state exists now; the connection callback redraws once
        // the service arrives.
        updatePlayerControls();
    }

    /**
     * Saves the playlist, cancels the cache pass, unbinds both services and unregisters the
     * receivers, mirroring onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable && !isPlaylistSavingOrExpanding())
        {
            savePlaylist();
        }

        // cancel any cache reviews in progress
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // release the connection to the audio service
        if (serviceBound || bindPending)
        {
            // bindPending covers a bind whose connection has not yet arrived, which still needs
            // unbinding.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // unregister the receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress, or a pending request for it, is cancelled while stopped.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the selected color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int selectedColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
            {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(selectedColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from the player's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts count only while the service plays this page's list, so another page's
            // playback does not change these controls.
            if (isPlayingThisPlaylist())
            {
                // handle message from our audio service
                if ("com.mivorio.dev850235.app1033414.broadcast.STATE_CHANGED".equals(action))
                {
                    // get the new state from the message extras
                    String stateName = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev850235.app1033414.extra.PLAYER_TYPE", 0);

                    // update the controls
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Paused blinks the time; Stopped resets the bar; Playing redraws from the
                    // service. The rows are redrawn after any state.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real title is cleared, while no_track stays shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev850235.app1033414.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0.
                        int position = intent.getIntExtra("com.mivorio.dev850235.app1033414.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev850235.app1033414.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped and the title shows
                    // anything other than no_track, incoming text is blanked instead.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setTrackTitleText(text);
                }
                else if ("com.mivorio.dev850235.app1033414.broadcast.TRACK_CHANGED".equals(action))
                {
                    // nothing to do here
                }
                else if ("com.mivorio.dev850235.app1033414.broadcast.ERROR".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev850235.app1033414.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * A loaded cache map is checked against the files on disk; every other cache change redraws
     * the rows, which show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.mivorio.dev850235.app1033414.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheService != null)
            {
                startCacheSync();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs one CacheSyncTask pass, replacing a pass still running.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1033414.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev850235.app1033414.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager's results: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // doSync is decided against the old list before it is replaced: the service is
                // re-pointed only if it had no list or held this page's list.
                boolean doSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedPlaybackOrder();
                Playlist managerPlaylist = getManagerPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    // The saved modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setPlaylistForService(playlist);

                    // update recyclerview
                    refreshPlaylistView();
                    // the cache check at bind may have run before this playlist arrived
                    startCacheSync();

                    updateShuffleIndicator(getSavedPlaybackOrder());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // overwrite the cache
                    savePlaylist();

                    if  (doSync)
                    {
                        // This re-pointing follows setPlaylistForService, so the service ends on
                        // the new list whenever doSync held.
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlayerControls();
                    // A paused track of this list blinks again, as after binding.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // we don't have a cache yet, so request expanding
                requestPlaylistExpand();
            }
            else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // Same steps as LOADED, but without saving, since the expand request asked the
                // manager to save after expanding.
                boolean doSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedPlaybackOrder();
                Playlist managerPlaylist = getManagerPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setPlaylistForService(playlist);

                    // update recyclerview
                    refreshPlaylistView();
                    // the cache check at bind may have run before this playlist arrived
                    startCacheSync();

                    updateShuffleIndicator(getSavedPlaybackOrder());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if  (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // The refresh progress started by requestPlaylistExpand ends here, whether or not
                // a list arrived.
                hideRefreshProgress();
            }
            else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((playlistManagerPrefix() + "broadcast.ERROR").equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev850235.app1033414.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other value; only ERROR_EXPANDING changes the display.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    default:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }
}

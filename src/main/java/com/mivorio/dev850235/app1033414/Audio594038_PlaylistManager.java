package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// loads, expands and saves playlists
public class Audio594038_PlaylistManager extends IntentService {

	public Audio594038_PlaylistManager() {
		super("Audio594038_PlaylistManager");
	}

	private static final String PREFIX = "com.mivorio.dev850235.app1033414.Audio594038.PlaylistManager.";
	// the intent extras use a prefix without the audio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev850235.app1033414.PlaylistManager.";

	/// shared preferences ///
	private static final String PREFERENCES_NAME = "com.mivorio.dev850235.app1033414.Audio594038.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/// intents ///
	private static final String LOAD = PREFIX + "action.LOAD";
	private static final String EXPAND = PREFIX + "action.EXPAND";
	private static final String SAVE = PREFIX + "action.SAVE";
	private static final String CANCEL = PREFIX + "action.CANCEL";

	/// intent parameters ///
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/// local broadcasts ///
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	// cached playlist
	private static Playlist currentPlaylist = null;
	// for expanding and loading/saving respectively
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL start command and never cleared, so it stays true for the rest of this
	 * service instance's life. Volatile because it is written on the main thread and read on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return PREFIX;
	}

	// constructs the intent for this intent service to load the playlist
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent newIntent = new Intent(LOAD, null, caller, Audio594038_PlaylistManager.class);
		newIntent.putExtra(FILENAME, fileName);
		// a maximum age of 0 disables the staleness check
		newIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// accessible from within the application
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field also holds the saver made by savePlaylist, so a SAVING status keeps an
	 * in-progress save from being marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// if is loading (and not saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			// cancel the load
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// if currently expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
			// cancel the expansion
			expander.cancel();
		super.onDestroy();
	}

	// executed on a worker thread
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// a filename must be passed to the intent
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// cancel has been received?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						// tell everybody who is interested that the playlist has been freshly loaded
						if (playlist != null) {
							Intent answerIntent = new Intent();
							answerIntent.setAction(PLAYLIST_LOADED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// cache the playlist
							currentPlaylist = playlist;

							answerIntent.putExtra(FILENAME, fileName);
							answerIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}
					} else {
						// the playlist could not be loaded
						Intent answerIntent = new Intent();
						answerIntent.setAction(PLAYLIST_NOT_LOADED);
						answerIntent.addCategory(Intent.CATEGORY_DEFAULT);

						answerIntent.putExtra(STATUS, status.name());
						answerIntent.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(answerIntent);
					}
				}		// not cancelled
			} else if (EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// the currently cached playlist
				Playlist oldPlaylist = currentPlaylist;

				// there must be a playlist to expand
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured up front so every cancel and error broadcast below can carry the id.
				final String playlistId = oldPlaylist.id;

				// expand the playlist with these resources
				final int extrasFilesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int extrasTitlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int extrasDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int extrasTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				// if a save filename is provided, then save to this filename immediately after expanding
				final String saveToFileName = intent.getStringExtra(FILENAME);
				// but save is only actually performed if the filename is not empty and the flag has been set
				final boolean saveAfterExpanding = !"".equals(saveToFileName)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;

				// has been cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
				else if (oldPlaylist != null) {
					// get the expanded audio title resources
					Resources resources = getResources();
					if (resources != null) {
						// start creating the playlist
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

						// ensure the playlist builder was successfully created
						if (expander != null) {
							// insert all of the above expanded audio title resources
							String[] extraFiles = resources.getStringArray(extrasFilesResId);
							String[] extraTitles = resources.getStringArray(extrasTitlesResId);
							String[] extraDescriptions = resources.getStringArray(extrasDescriptionsResId);
							String[] extraTypes = resources.getStringArray(extrasTrackTypesResId);

							// copy the playlist properties and expand the list of tracks
							expander.description = oldPlaylist.description;
							expander.artist = oldPlaylist.artist;
							expander.album = oldPlaylist.album;
							expander.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = expander.addTracks(extraFiles, extraTitles, extraDescriptions, extraTypes).build();
						}
					}
				}

				// expansion cancelled?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the audio service
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// tell everybody who is interested that the playlist has been expanded
							Intent answerIntent = new Intent();
							answerIntent.setAction(PLAYLIST_EXPANDED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// cache the playlist
							currentPlaylist = newPlaylist;

							answerIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}

						// can optionally override any existing file
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, saveToFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}		// not cancelled
			} // EXPAND
			else if (SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(FILENAME);

				// Saves whatever playlist is cached at this moment. If nothing is cached,
				// ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, fileName);
			} // SAVE
			else if (CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	// loads the playlist from the cache file unless it is older than maxAgeMillisecs
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// instantiate the loader
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// record the current time
				long now = System.currentTimeMillis();

				// load the properties from the cache file (throws FileNotFound IOException)
				loader.load(this, fileName);

				// neither cancelled nor failed?
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// The time is taken before load, so read time does not add to the age.
					// Example: with the one-day default of 86400000 ms, a file stamped 25 hours
					// ago has age 90000000 and is STALE. A timestamp in the future gives a
					// negative age, which is also STALE unless the maximum age is 0 or less.
					long age = now - loader.lastModified;

					// NOTE special case, if MAX_AGE is 0 then just ignore the timestamp
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {

						// load the playlist
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// notify the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the file is stale, missing, unreadable, cancelled or failed. The status tells
		// these cases apart, and the LOAD branch forwards it in PLAYLIST_NOT_LOADED.
		return playlist;
	}

	// saves the playlist to the specified file
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, which the SAVING check in onDestroy relies on.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				// just save the playlist
				if (loader != null) {
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);

						// tell everybody who is interested that the playlist has been saved
						Intent answerIntent = new Intent();
						answerIntent.setAction(PLAYLIST_SAVED);
						answerIntent.addCategory(Intent.CATEGORY_DEFAULT);

						answerIntent.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(answerIntent);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(fileName, null);
					}
				}
			}
		}
	}

	/**
	 * The status is persisted so other components can read it through getStatus without binding to
	 * the service. Stored by enum name: renaming a PlaylistStatus constant makes valueOf throw on
	 * an old stored value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
		if (editor != null) {
			editor.putString(STATUS_KEY, status.name());
			editor.commit();
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		// tell everybody who is interested that an error has occurred
		Intent answerIntent = new Intent();
		answerIntent.setAction(ERROR);
		answerIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers distinguish failures by this status name. The filename and id are added only
		// when known.
		answerIntent.putExtra(STATUS, status.name());
		if (fileName != null)
			answerIntent.putExtra(FILENAME, fileName);
		if (playlistId != null)
			answerIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(answerIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN only if no status was ever written. A status persisted before the process
	 * died is still returned, so an interrupted load keeps reporting LOADING.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {return getStatus(context) == PlaylistStatus.EXPANDING;}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expansion
	 * replaces the cached playlist and may save it afterwards.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;}

	static boolean isSavingOrExpanding(ContextWrapper context) {PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would only see it after the current load or expansion had
			// finished. The intent is still passed to super below, so it is queued and later
			// reaches onHandleIntent as a no-op.
			if (CANCEL.equals(action)) {

				cancelled = true;

				// if is loading
				if (loader != null)
					// cancel the load
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// if currently expanding
				if (expander != null)
					// cancel the expansion
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

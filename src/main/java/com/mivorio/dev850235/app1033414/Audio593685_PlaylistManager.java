/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast carrying the filename,
 * playlist id or status name. Every step records a PlaylistStatus in a field and in private shared
 * preferences, which the static status queries read. Expand and save act on the static
 * currentPlaylist, filled by a successful load or expand or by setCurrentPlaylist. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the live loader and expander before
 * the request is queued.
 */
package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593685_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names and the preferences file name all start with this prefix, while
	 * extras use the separate EXTRA_PREFIX.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev850235.app1033414.Audio593685.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.mivorio.dev850235.app1033414.PlaylistManager";

	// ACTIONS
	public final static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// EXTRAS
	public final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is kept in its own preferences file under STATUS_KEY as the enum constant's name,
	 * so it outlives this service instance.
	 */
	private final static String PREFERENCES_KEY = ACTION_PREFIX ;
	private final static String STATUS_KEY = "STATUS";

	// BROADCASTS
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Each load or save replaces playlistLoader and each
	 * expand replaces playlistExpander, so a cancel reaches only the latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so getCurrentPlaylist still returns it after this service stops, as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio593685_PlaylistManager() {
		super("Audio593685_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than a field, so it needs no service instance. A missing
	 * key gives UNKNOWN, and a stored string that names no PlaylistStatus constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast name begins with the returned string, dot included.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(Audio593685_PlaylistManager.getStatus(context));
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = Audio593685_PlaylistManager.getStatus(context);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = Audio593685_PlaylistManager.getStatus(context);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough, and null otherwise. The clock is read before loading. With a one-day limit
	 * (86,400,000 ms), a file modified 2 hours earlier (age 7,200,000) gives FRESH, and one
	 * modified 30 hours earlier gives STALE. A zero or negative limit skips the check. A negative
	 * age counts as stale. A failed or cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {

				final long currentTimeMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long age = currentTimeMillis - this.playlistLoader.lastModified;

					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
	 * error broadcast. The write goes through a new loader wrapping the playlist, held in
	 * playlistLoader where a cancel can set its state.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(Audio593685_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio593685_PlaylistManager.EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field is updated first because the broadcasts read this.status. commit writes
	 * synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, this.status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio593685_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The status extra is taken from this.status, so callers set the status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio593685_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio593685_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio593685_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio593685_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Without the age extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio593685_PlaylistManager.ACTION_LOAD, null, context, Audio593685_PlaylistManager.class);
		intent.putExtra(Audio593685_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero means don't check age of current file.
		intent.putExtra(Audio593685_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio593685_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so a null or empty filename still
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio593685_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(Audio593685_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This is checked after loadPlaylist returns. The cancel flag, a cancelled
					// loader, or a cancelled expander from an earlier expand each give
					// CANCELLED_LOADING even when the load succeeded, and currentPlaylist then
					// keeps its previous value.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio593685_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							Audio593685_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio593685_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio593685_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or
						// still LOADING when the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio593685_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio593685_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio593685_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio593685_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist mid-expand.
				final Playlist currentPlaylist = Audio593685_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each id must name a string-array resource. The default 0 names none, and
					// Resources.getStringArray throws NotFoundException for an id it cannot find.
					final int filesResourceId = intent.getIntExtra(Audio593685_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(Audio593685_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(Audio593685_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio593685_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio593685_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio593685_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the current playlist's id, title, artist, image
							// URL, album and category, so only the tracks come from the resource
							// arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.playlistExpander.artist = currentPlaylist.artist;
								this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
								this.playlistExpander.album = currentPlaylist.album;
								this.playlistExpander.category = currentPlaylist.category;

								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over a built playlist, so a cancel
					// that lands during the build still reports CANCELLED_EXPANDING and leaves
					// currentPlaylist unchanged.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The static field is switched to the expanded one below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio593685_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before the broadcast, so receivers see the expanded
							// playlist through getCurrentPlaylist.
							Audio593685_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Audio593685_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast and moves the status from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (Audio593685_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio593685_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio593685_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio593685_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * The loader is marked cancelled only when the status is not SAVING, so a save in progress is
	 * not flagged. A pending or running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each request arrives and before it is queued, so a cancel can
	 * flag the loader and expander while onHandleIntent is still busy. The CANCEL intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio593685_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

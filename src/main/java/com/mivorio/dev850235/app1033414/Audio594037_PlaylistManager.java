package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev850235.app1033414.Playlist.PlaylistBuilder;
import com.mivorio.dev850235.app1033414.Playlist.PlaylistLoader;
import com.mivorio.dev850235.app1033414.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a single worker thread. Status is also
 * written to shared preferences, so the static getters can read it without a service instance.
 */
public class Audio594037_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. It is replaced only by a successful
	 * load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Once set, cancelled stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio594037_PlaylistManager() {
		super("Audio594037_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context from, String playlistFilename) {
		Intent intent = new Intent(Audio594037_PlaylistManager.ACTION_LOAD, null, from, Audio594037_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 skips the age check, so the file loads whatever its date.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // force load
		return intent;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, stale, missing or unreadable. On cancel or
	 * failure the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel from onStartCommand can reach it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request began.
				final long start = System.currentTimeMillis();
				loader.load(this, fileName);	// throws FileNotFoundException, IOException
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With start 1000000 and modified 400000, age is 600000, within the 86400000
					// default, so the file is FRESH. A modified time later than start gives a
					// negative age.
					final long age = start - loader.lastModified;
					// a file dated in the future counts as stale too
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			 } catch (IOException ioe) {
				 ioe.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved. The value is read from disk, so a status
	 * written by an earlier instance is still returned. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name skips SAVING and goes straight to ERROR_SAVING and
	 * an error broadcast. SAVED is set only after save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);	// throws IOException
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (saved) setStatus(PlaylistStatus.SAVED);
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The field is set first, then persisted with commit, which writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is not interrupted. Only a pending or running load or expand is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// stop any in progress loading or expanding
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// interrupt it...
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save requests on the service's worker thread.
	 * <br>Expanding uses the current playlist and the resIds of the string arrays containing the
	 * filenames, titles, descriptions & track types from which to create the tracks.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
		    // gets the data from the Intent
		    final String action = workIntent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	// LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
		    	// true even for a request that is about to fail.
		    	setStatus(PlaylistStatus.LOADING);
		        final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
		        // Defaults to 24 hours when the extra is absent. createLoadIntent always sends 0.
		        final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    	if (fileName != null && !"".equals(fileName)) { 
		    		final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			    	// Checked after loading, so a cancel reports CANCELLED_LOADING even if a
			    	// playlist was built.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			   			broadcastError(fileName, null);
			   		} else if (playlist != null) {
			   			if (playlist != null) {
			   				final Intent broadcastIntent = new Intent();
			   				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			   				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   				currentPlaylist = playlist;
			   				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			   				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			   				broadcastManager.sendBroadcast(broadcastIntent);
			   			}
			   		} else {
			   			// broadcast the status that kept the playlist from loading
			   			final Intent broadcastIntent = new Intent();
			   			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			   			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   			// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			   			// or LOADING after a cancel or failure.
			   			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			   			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			   			broadcastManager.sendBroadcast(broadcastIntent);
			   		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
		    	}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Read once, so the source stays the same even if setCurrentPlaylist runs during
		    	// the expand.
		    	final Playlist sourcePlaylist = currentPlaylist;
		    	Playlist playlist = null;
		    	if (sourcePlaylist != null) {
		    		final String playlistId = sourcePlaylist.id;
		    		// A missing extra gives id 0, which is not a valid resource id, so
		    		// getStringArray throws Resources.NotFoundException.
		    		final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
		    		// A null file name passes the empty check. savePlaylist then rejects it with
		    		// ERROR_SAVING.
		    		final boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.id);
		    		} else if (sourcePlaylist != null) {
			    		final Resources resources = getResources();
			    		if (resources != null) {
				    		// Kept in the field so a cancel from onStartCommand can reach it. The
				    		// id and title come from the source, so the expanded playlist keeps
				    		// the source id.
				    		expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			expander.description = sourcePlaylist.description;
				    			expander.artist = sourcePlaylist.artist;
				    			expander.category = sourcePlaylist.category;
				    			expander.imageUrl = sourcePlaylist.imageUrl;
				    			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
				    	}
		    		} 
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlist);
		    			if (playlist != null) {
		    				final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = playlist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			// Runs after the EXPANDED broadcast. The status then moves on to SAVED or
		    			// ERROR_SAVING.
		    			if (saveAfterExpanding) savePlaylist(playlist, fileName);	// this will change the status to saving...
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
		    	} else {
		    		// With no current playlist there is no id to report.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	// Set here as well because savePlaylist skips SAVING when the name is null or
		    	// empty.
		    	setStatus(PlaylistStatus.SAVING);
		    	final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);	// maybe null
		    	savePlaylist(currentPlaylist, fileName);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// nothing - cancelling is handled in onStartCommand
		    }
		}
	}
	
	/**
	 * Cancel requests are handled here at once, instead of being queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a request is still running. The intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// interrupt loader if loading...
			if (loader != null) loader.state = LoaderState.CANCELLED;
			// & expander if expanding...
			if (expander != null) expander.cancel();
			// & stop service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev850235.app1033414.Audio594037.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev850235.app1033414.PlaylistManager.";
	
	/**
	 * Loads the playlist from the given filename
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expands the current playlist
	 * <br>Optionally saves the expanded playlist afterwards.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Saves the current Playlist to a file
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancels the current loading or expanding operation and stops the service
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast intent returned to client after a playlist has been loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast intent returned to client after a playlist has been expanded (expanded from the old playlist)
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast intent returned to client after a playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast intent returned to client when loading ended without a playlist, e.g. because the file was missing or stale
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent used to return error status
	 * <br>{@link #EXTRA_STATUS} holds the status
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Playlist file name to load from or save to
	 * <br>Also sent back with the status broadcast intents
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum age of the playlist file in milliseconds. If the file is older than this value, it is not loaded
	 * <br>The default value is 24 hours; 0 or less means no limit
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Id of the playlist
	 * <br>Optional parameter of {@link #BROADCAST_PLAYLIST_LOADED}
	 * <br>Optional parameter of {@link #BROADCAST_PLAYLIST_EXPANDED}
	 * <br>Optional parameter of {@link #BROADCAST_PLAYLIST_ERROR}
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Whether the playlist should be saved after expanding
	 * <br>Optional parameter for {@link #ACTION_EXPAND}
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the current {@link PlaylistStatus}
	 * <br>Sent with {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_PLAYLIST_ERROR}
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Resource Id of String Array providing list of uri filenames
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * Resource Id of String Array providing list of uri titles
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * Resource Id of String Array providing list of uri descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource Id of String Array providing list of uri types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Public so other components can open the same preferences file.
	 */
	public static final String PREFS_FILENAME = "com.mivorio.dev850235.app1033414.Audio594037.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}

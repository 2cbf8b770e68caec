/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status name to private SharedPreferences
 * so static queries can read progress without a service instance. A load reads a file through
 * PlaylistLoader, checks its age and stores the result in the static currentPlaylist. Expand and
 * save both work from currentPlaylist, so they rely on a load or setCurrentPlaylist having set it
 * first. Expand rebuilds it with tracks from four string-array resources and can save it
 * afterwards. A cancel is handled in onStartCommand on the main thread by flagging the running
 * loader or builder.
 */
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

// Loads, expands and saves playlists on a worker thread and keeps the
// current playlist in memory for use by the app.
public class Audio594036_PlaylistManager extends IntentService
{	
	// Actions this service can perform
	private static final String ACTION_PREFIX = "com.mivorio.dev850235.app1033414.Audio594036.PlaylistManager.";
	/**
	 * Each action is this prefix plus a suffix, and onHandleIntent and onStartCommand match the
	 * whole string with equals.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Broadcasts sent by this service
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Receivers match these actions through LocalBroadcastManager, so they reach only receivers
     * inside this process.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev850235.app1033414.PlaylistManager.extra.";
	/**
	 * Keys read from incoming intents and also written into the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile; getStatus reads the copy in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or builder of the job in progress, kept so onStartCommand and onDestroy can flag
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every send can use it.
	 */
	private LocalBroadcastManager broadcaster;
	
	// The current playlist is kept here; intents carry only its id
	private static Playlist currentPlaylist;
	
	public Audio594036_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio594036_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a load intent
	 * without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio594036_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); 
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is too old or throws; the status left in
	 * preferences tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The current time is taken first and lastModified subtracted after loading, e.g.
				// 10,000 minus 4,000 gives an age of 6,000 ms, well within a one-day limit.
				long age = System.currentTimeMillis();
				loader.load(this, filename);

				// No status is set here, so it stays LOADING and onHandleIntent checks the cancel
				// flags next.
				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}
				
				age -= loader.lastModified;
				// With a positive limit a negative age, meaning lastModified is later than the
				// clock, counts as STALE too.
				if (maxAgeInMillis <= 0 || ((age >= 0) && (age <= maxAgeInMillis)))
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix without its trailing dot, the same name setStatus
		// writes to.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException on a string that isn't a constant name;
				// setStatus stores only name() values.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a missing filename gives ERROR_SAVING and an error broadcast carrying
		// only the filename.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved, which onDestroy leaves alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the preferences because broadcastError copies it into
		// EXTRA_STATUS.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit returns only after the value is written, unlike apply.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Callers set the status first, since the broadcast carries the current field value.
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These read preferences rather than the field, so any context can call them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load still pending or running is cancelled, but during a save the loader is left to
		// finish.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Any cancel flag wins over a loaded playlist, which is then dropped with
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
				        if (playlist != null)
				        {
				            Intent loadedIntent = new Intent();
					        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so receivers that call
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
					        loadedIntent.putExtra(EXTRA_FILENAME, filename);
					        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(loadedIntent);
				        }
					}
					else
					{
				        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				        // if the loader failed; receivers read it from EXTRA_STATUS.
				        Intent notLoadedIntent = new Intent();
				        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the base fixed even if setCurrentPlaylist runs during the
				// build.
				final Playlist basePlaylist = currentPlaylist;
				String playlistId = null;
				
				Playlist expandedPlaylist = null;
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					boolean saveAfterExpanding = false;
					playlistId = basePlaylist.id;
					// The ids default to 0, and getStringArray throws Resources.NotFoundException
					// for an id that names no array.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can still be requested and then
					// ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(savePlaylistFilename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								// The four arrays are passed to addTracks side by side, and the
								// base playlist's metadata is copied onto the builder.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.artist = basePlaylist.artist;
								expander.link = basePlaylist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during addTracks yields CANCELLED_EXPANDING even if
					// build returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
				        if (expandedPlaylist != null)
				        {
				            Intent expandedIntent = new Intent();
				            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers get
							// the expanded playlist from getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
				        }
						// The save runs after the expanded broadcast, so PLAYLIST_EXPANDED reaches
						// receivers before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and set again inside savePlaylist once the filename passes
				// its check.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null)
	    {
	    	String action = intent.getAction();
	    	// onStartCommand runs on the main thread even while the worker is busy, so a cancel
	    	// takes effect at once instead of waiting in the queue.
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		// stopSelf asks the service to stop, and onDestroy then repeats its own
	    		// cancellation checks.
	    		stopSelf();
	    	}
	    }
	    
	    // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}
}

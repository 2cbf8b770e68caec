/*
 * Sets up a playlist page on the Audio594036 template by overriding its hooks, and its title is
 * set after super.onCreate has run. The four factories hand the base page callbacks bound to this
 * activity and, where given, one item. The result callback stores the source of error codes -1 and
 * -3 in lastBadStatusUri and passes Shoutcast info to showTrackInfo. The load and fallback
 * callbacks fill the trackInfo fields and show TRACK_INFO_DIALOG, while the error runnable closes
 * PROGRESS_DIALOG and shows a toast. The playlist hooks forward to static calls on
 * Audio594037_PlaylistManager or return this page's own file names.
 */
package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * A playlist page of the same template as Audio594036, with its own title. Its track info lookup
 * reports through its own callbacks, the four Audio594037_TrackInfo* classes, and its playlist is
 * loaded, expanded and saved by its own manager, Audio594037_PlaylistManager, in its own file.
 */
public class Audio594037 extends Audio594036
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio594037_activity_title);
    }

    @Override
    PlaylistCallback.Listener createResultCallback(AudioItem item)
    {
        // A new callback is made for each request, holding that item, so the result is shown for
        // the item that was asked about.
        return new Audio594037_TrackInfoResultCallback(this, item);
    }

    @Override
    LoadCallback createLoadCallback(AudioItem item)
    {
        return new Audio594037_TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item)
    {
        return new Audio594037_TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable()
    {
        return new Audio594037_TrackInfoErrorRunnable(this);
    }

    @Override
    Class<? extends IntentService> playlistManagerClass()
    {
        return Audio594037_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix()
    {
        return Audio594037_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFilename()
    {
        // This name, the storage key and the old cache name all differ from Audio594038's, so the
        // two pages never read or write each other's files.
        return "Audio594037_playlist.json";
    }

    @Override
    String playlistStorageKey()
    {
        return "Audio594037/playlist_1033414_850235_594037";
    }

    @Override
    String oldCacheFilename()
    {
        return "Audio594037_cache.dat";
    }

    @Override
    Intent createPlaylistLoadIntent(String filename)
    {
        return Audio594037_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audio594037_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio594037_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus readPlaylistStatus()
    {
        // The status checks pass this activity to the manager, while the current playlist getter
        // and setter take no Context.
        return Audio594037_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistExpanding()
    {
        return Audio594037_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding()
    {
        return Audio594037_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding()
    {
        return Audio594037_PlaylistManager.isSavingOrExpanding(this);
    }
}

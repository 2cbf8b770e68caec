/*
 * Sets up another page on the Audio594036 template and sets its own toolbar title once the base
 * onCreate is done. The factories return this page's Audio594038_TrackInfo* objects. The result
 * callback keeps the source uri of error codes -3 and -1 in lastBadStatusUri and forwards
 * Shoutcast info to showTrackInfo with its item. The load and fallback callbacks write the
 * trackInfo fields and open TRACK_INFO_DIALOG, and the error runnable removes PROGRESS_DIALOG and
 * shows a toast. Playlist state is read and changed only through static calls on
 * Audio594038_PlaylistManager, and each file name and key is this page's own.
 */
package com.mivorio.dev850235.app1033414;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * A playlist page of the same template as Audio594036, with its own title. Its track info lookup
 * reports through its own callbacks, the four Audio594038_TrackInfo* classes, and its playlist is
 * loaded, expanded and saved by its own manager, Audio594038_PlaylistManager, in its own file.
 */
public class Audio594038 extends Audio594036
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio594038_activity_title);
    }

    @Override
    PlaylistCallback.Listener createResultCallback(AudioItem item)
    {
        // Each lookup gets its own callback tied to the item it is for, so a result is never shown
        // under another item.
        return new Audio594038_TrackInfoResultCallback(this, item);
    }

    @Override
    LoadCallback createLoadCallback(AudioItem item)
    {
        return new Audio594038_TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item)
    {
        return new Audio594038_TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable()
    {
        return new Audio594038_TrackInfoErrorRunnable(this);
    }

    @Override
    Class<? extends IntentService> playlistManagerClass()
    {
        return Audio594038_PlaylistManager.class;
    }

    @Override
    String playlistManagerPrefix()
    {
        return Audio594038_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFilename()
    {
        // Together with the storage key and old cache name below, this keeps the page's saved data
        // apart from Audio594037's.
        return "Audio594038_playlist.json";
    }

    @Override
    String playlistStorageKey()
    {
        return "Audio594038/playlist_1033414_850235_594038";
    }

    @Override
    String oldCacheFilename()
    {
        return "Audio594038_cache.dat";
    }

    @Override
    Intent createPlaylistLoadIntent(String filename)
    {
        return Audio594038_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audio594038_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio594038_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus readPlaylistStatus()
    {
        // These three queries hand this activity to the manager as its Context, unlike the current
        // playlist accessors.
        return Audio594038_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isPlaylistExpanding()
    {
        return Audio594038_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isPlaylistLoadingOrExpanding()
    {
        return Audio594038_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isPlaylistSavingOrExpanding()
    {
        return Audio594038_PlaylistManager.isSavingOrExpanding(this);
    }
}

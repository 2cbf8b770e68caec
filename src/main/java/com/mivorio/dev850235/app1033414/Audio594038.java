package com.mivorio.dev850235.app1033414;

import android.os.Bundle;

/**
 * A playlist page of the same template as Audio594036, with its own title. Its track info lookup
 * reports through its own callbacks, Audio594038$16 to Audio594038$19.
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
        return new Audio594038$16(this, item);
    }

    @Override
    LoadCallback createLoadCallback(AudioItem item)
    {
        return new Audio594038$17(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item)
    {
        return new Audio594038$18(this, item);
    }

    @Override
    Runnable createErrorRunnable()
    {
        return new Audio594038$19(this);
    }
}

// Stand-in for the ad library glue the pages call. It is a stand-in: ads are not rebuilt, so no ad
// is ever shown.
package com.mivorio.dev850235.app1033414;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad hooks of the pages. With no ads, the ad container is hidden so it takes no space.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void attachAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Nothing to resume. */
    public static void resumeAds() {
    }
}

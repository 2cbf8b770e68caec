package com.mivorio.dev850235.app1033414;

import android.content.Context;

/**
 * The app's name, for the share text used when a track has nothing to describe it.
 */
final class AppNameHelper {
    private AppNameHelper() {
    }

    /**
     * The string resource of the application's label, or -1 when the label is not a resource.
     */
    static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    /**
     * The string resId, or the application's label when resId is -1 (not resolved).
     */
    static String getAppName(Context context, int resId) {
        if (resId != -1)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

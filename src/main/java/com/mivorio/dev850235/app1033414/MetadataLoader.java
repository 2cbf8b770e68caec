package com.mivorio.dev850235.app1033414;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups behind dialog 3. The lookup runs in the background
 * (doInBackground returns null when it failed) and its outcome is delivered on the main thread
 * in onPostExecute. A page stops a lookup with cancel(true); AsyncTask then calls onCancelled
 * instead of onPostExecute, so nothing is delivered after a cancel.
 */
abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Run on the main thread when the lookup failed and was not cancelled. */
    final Runnable onFailure;

    MetadataLoader(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            deliver(result);
        } else {
            // The loader's own listener hears of the failure first, then onFailure runs.
            reportFailure();
            onFailure.run();
        }
    }

    /** Hands a successful result to the page's callback. */
    abstract void deliver(Result result);

    /** Tells the page's callback why the lookup failed; nothing to tell by default. */
    void reportFailure() {
    }
}

package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link android.support.v7.widget.RecyclerView RecyclerView} that detaches its
 * {@linkplain android.support.v7.widget.RecyclerView.Adapter adapter} when the view is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the adapter once the view leaves its window; true also removes and recycles the
        // existing item views rather than keeping them.
        swapAdapter(null, true);
    }
}

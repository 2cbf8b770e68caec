package com.mivorio.dev850235.app1033414;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a page's playlist: the track title (bold for the current track) and a status, which is
 * playing or paused for the current track, downloaded for a track in the audio cache, else empty.
 * A tap reports the row to OnItemClickListener; a long press opens a context menu that
 * OnItemContextListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        /** index may be RecyclerView.NO_POSITION (-1) when the row is being removed. */
        void onItemClick(int index);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    /** rowLayout must hold TextViews @id/row_title and @id/row_status. */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at index, or null without a playlist or for a bad index. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.titleView.setText(title);
        // Set both ways, because a recycled row may have been the current one.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String status = "";
        AudioService.PlaybackState state = playlist.playbackState;
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            status = context.getString(R.string.row_playing);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            status = context.getString(R.string.row_paused);
        } else {
            // The map exists only once AudioCacheService has loaded it.
            AudioCacheMap cacheMap = AudioCacheMap.shared();
            if (cacheMap != null && cacheMap.isCached(item.uri))
                status = context.getString(R.string.row_downloaded);
        }
        holder.statusView.setText(status);
    }

    /** Holds a row's two text views and reports taps and long presses by adapter position. */
    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable: a long press builds the menu through this.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null)
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the adapter's
 * current playlist field, and each ViewHolder passes its row's taps and context-menu creation to
 * the two listeners given at construction, with the row's adapter position. setPlaylist swaps the
 * list and rebinds every row, and the current-track mark is only recomputed when a row is bound.
 */
package com.talveno.taalim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track, with its title and description; the current track's row is marked. A
 * tap and a long press on a row go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Package-private and replaceable; null counts as an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size, order and current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero for a null playlist, so onBindViewHolder is never reached without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set to true or false on every bind, because a recycled row may still carry the mark from
        // the track it showed before.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    /**
     * Inner rather than static so its handlers reach the adapter's listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not stored at bind, so it follows rows that moved
            // since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

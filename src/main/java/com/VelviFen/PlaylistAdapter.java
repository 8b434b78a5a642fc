/*
 * Binds a Playlist to a RecyclerView: each row is inflated from the given layout, shows an item's
 * title and is activated when the playlist reports its index as current. Tap and context-menu
 * handlers are attached once per holder in onCreateViewHolder and pass the holder's adapter
 * position at event time, so listeners get positions and can turn them into items through getItem.
 * setPlaylist swaps the data and redraws all rows, and a null playlist gives an empty list.
 */
package com.VelviFen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title, with the current item activated. A tap plays
 * the row through the click listener; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Receives the adapter position of a tapped row, which is RecyclerView.NO_POSITION (-1) if the
     * row is no longer bound; getItem returns null for that value.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while a row's context menu is being built, with the menu to fill and that row's
     * adapter position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; may be null, which getItem and getItemCount both
     * allow for.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced with no diff, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing for a null playlist or any position outside 0..size-1,
     * including NO_POSITION passed in from the listeners.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder is created,
                // because a recycled holder later shows other positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same as the click: the position is looked up when the menu opens, since holders
                // are reused.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The row layouts are one TextView (layout/audio_list_row).
        ((TextView) holder.itemView).setText(item != null ? item.title : "");
        // Setting activated lets the row background's state list mark the current item; rows that
        // are no longer current are reset because every bind sets it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist, so onBindViewHolder is never called without a playlist.
        return playlist != null ? playlist.size() : 0;
    }
}

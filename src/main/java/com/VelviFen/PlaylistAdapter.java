package com.VelviFen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener { void onItemClick(int position); }
    public interface ContextMenuListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {}
    public void setPlaylist(Playlist playlist) {}
    public AudioItem getItem(int position) { return null; }

    // supertype obligations
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) { super(itemView); }
    }
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    public void onBindViewHolder(ViewHolder holder, int position) {}
    public int getItemCount() { return 0; }
}

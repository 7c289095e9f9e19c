/*
 * Binds a Playlist to a RecyclerView, one row per track. getItemCount and onBindViewHolder read
 * the playlist held in one field, and setPlaylist swaps it and asks the view to rebind every row.
 * Each row's click and context-menu listeners are attached once, when its holder is created. They
 * read the holder's adapter position when the event fires, so they report the row's present index
 * rather than the one it was first bound at.
 */
package com.tordenex.mayada.hanawi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track: its title, and for the current track its playback state. A
 * tap selects the track; a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnPlaylistItemClickListener {
        void onPlaylistItemSelected(int itemIndex);
    }

    public interface ContextMenuListener {
        void onCreatePlaylistItemMenu(ContextMenu menu, int itemIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            state = view.findViewById(R.id.item_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnPlaylistItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null: the count is then 0 and getItemAt returns null, so onBindViewHolder is never
     * reached with a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItemAt(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a layout is pending, and it is passed on as is.
                clickListener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreatePlaylistItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item still binds, with an empty title.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        // Holders are recycled, so the activated flag, text and visibility are set on both
        // branches at every bind; otherwise a reused row would keep the current-track look.
        holder.itemView.setActivated(current);
        holder.state.setText(current ? playlist.playbackState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }
}

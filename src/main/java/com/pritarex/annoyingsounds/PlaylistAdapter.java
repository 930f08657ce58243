/*
 * Shows a Playlist's tracks as RecyclerView rows and passes taps and long-press menus to the two
 * listeners as adapter positions. The playlist can be swapped through setPlaylist, which redraws
 * every row. Each RowHolder registers itself once as the click and context-menu listener of its
 * row view.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays the row's
 * track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int adapterPosition);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then returns 0, so onBindViewHolder is never asked for a row.
     * Assigning it directly does not refresh the list; setPlaylist does.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full refresh, because the new playlist may differ in length, tracks and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Only the row at the current index is bold. A change of current track shows only once the
        // affected rows are bound again.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row takes only the title's
        // height.
        holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            // Attached once per holder; the position is read at event time because the holder is
            // reused for other rows.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a data change, and
            // the listener receives that value unchanged.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same live position as onClick, so the menu is built for the row currently
            // shown in this holder.
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}

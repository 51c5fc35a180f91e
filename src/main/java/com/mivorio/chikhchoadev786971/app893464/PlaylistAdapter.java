/*
 * Binds a Playlist to a RecyclerView: each holder inflates the row layout once, and
 * onBindViewHolder fills its title and description from the track at that position. Taps and
 * long-press menus go back to the two listeners given at construction as adapter positions, and
 * either listener may be null. The playlist can be swapped later through setPlaylist, which
 * redraws every row.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track's title in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and replaceable; assigning it directly skips the redraw that setPlaylist triggers.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Needed because a new playlist can change every row and the count; without it the list
        // keeps showing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so onBindViewHolder, which reads the playlist
        // without a check, is never reached for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Bold is set or cleared on every bind because holders are reused, and a recycled row
        // would otherwise keep the weight of the track it last showed.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or null description hides its view, so the title stands alone in the row.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    // A tap plays the row's track; a long press opens the activity's context menu for the row
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * RowHolder is an inner class, so it reads the adapter's listener fields directly; the two
         * views are looked up once here and reused on every bind.
         */
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            // Also makes the row long-clickable
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener a tap does nothing.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens; NO_POSITION means the row has no place in
            // the current data, and then no items are added to the menu.
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION)
                menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}

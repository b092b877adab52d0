/*
 * Binds the items of a Playlist to RecyclerView rows inflated from a given layout. The current
 * track is drawn in bold, and an empty description is hidden. Each row holder passes its adapter
 * position to the click listener on a tap and to the context-menu listener on a long press.
 */
package com.mivorio.dev585695.app703883;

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
 * Shows a playlist's tracks as rows; a tap selects a track and a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Told which row was tapped. */
    interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and the adapter then shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the whole list may have changed.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        // The item is null only when the position is out of range for the current playlist.
        if (item == null) {
            return;
        }
        // Falls back to the uri when the title is null or empty.
        row.title.setText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        // NORMAL is set explicitly because recycled holders may still be bold from an earlier row.
        row.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // Visibility is set both ways, because a recycled row may carry the state of its previous
        // track.
        if (TextUtils.isEmpty(item.description)) {
            row.description.setVisibility(View.GONE);
        } else {
            row.description.setText(item.description);
            row.description.setVisibility(View.VISIBLE);
        }
    }

    /** One row: its title and description views, wired to the listeners. */
    private final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout must contain row_title and row_description.
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while a row is being removed,
            // and listeners receive that value as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}

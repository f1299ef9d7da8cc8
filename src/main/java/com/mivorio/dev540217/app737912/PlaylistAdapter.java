/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist the adapter holds
 * now, and onBindViewHolder fills each row from it. setPlaylist swaps that playlist and redraws
 * every row. Each RowHolder registers itself as its row's click and context-menu listener and
 * hands the row's adapter position to whichever screen callbacks were given.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the row layout the screen passes: the track's title and
 * description, and whether it is the current track and what the player does with it. A click and
 * a long press (the row's context menu) report the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private final Context context;
    /**
     * May be null, in which case clicks are ignored.
     */
    private final ItemClickListener clickListener;
    /**
     * May be null, in which case long presses add nothing to the menu.
     */
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null means an empty list: getItemCount reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the adapter cannot tell which rows differ between the old and
        // new playlist.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An item that is missing still gets its texts cleared, so a recycled row never keeps the
        // previous track's title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout's state drawables highlight the current track.
        holder.itemView.setActivated(current);
        // The state text is the PlayerState constant's name, for example "PLAYING" or "PAUSED",
        // and it is blank on every other row.
        holder.state.setText(current ? playlist.playerState.name() : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's place in the current data, or
            // RecyclerView.NO_POSITION while that place is not yet known.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

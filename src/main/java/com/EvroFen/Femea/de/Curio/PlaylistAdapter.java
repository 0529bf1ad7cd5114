/*
 * Holds a Playlist reference that setPlaylist can swap, and reads the item count, the rows' data,
 * the current index and the player state from it on every call, so nothing is copied into the
 * adapter. Each RowHolder inflates the given row layout and registers itself as the row's click
 * and context-menu listener, and turns a tap or a long press into one of the two callbacks with
 * the adapter position. Bold title and state icon are set only in onBindViewHolder, so they change
 * on screen only when rows are bound again.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title and description, and for the current track a bold title and
 * an icon for its play state. A tap on a row goes to the OnItemClickListener and a long press builds
 * the row's context menu through the ContextMenuListener, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Built once from the constructor's context and used for every row.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for each row; it must contain row_title, row_description and
     * row_icon.
     */
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which the count and getItem treat as
     * an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The track at a position, null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes RecyclerView read the count again and rebind every visible row against the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its LayoutParams, but attachToRoot is false because
        // RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Holders are reused, so visibility is set both ways; GONE also takes away the row's
        // space, and both null and "" count as empty.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // Set in both cases so a reused holder that showed the current track does not stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The track icon is the default for every other row, and also for a current track whose
        // state is none of the three below.
        int icon = R.drawable.ic_track;
        if (current) {
            // Preparing already shows the play icon, so a current row shows ic_play from the
            // moment loading starts, and ic_pause only while Paused.
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    icon = R.drawable.ic_play;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause;
                    break;
                default:
                    break;
            }
        }
        holder.icon.setImageResource(icon);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final AspectRatioImageView icon;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            icon = row.findViewById(R.id.row_icon);
            // The holder is its own listener for both events, so no separate listener objects are
            // made per row.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, which can differ from the position the row was
            // bound at if the list changed since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds each track of a Playlist to a TextView row inflated from playlist_row, marking the current
 * track with a play sign and bold type. Taps and long-press menus are handed out as the row's
 * adapter position to the two listeners the owner supplies, so the owner maps positions back to
 * tracks. The playlist field is the state shared with the owner: setPlaylist swaps it and redraws
 * every row, and a null playlist shows an empty list.
 */
package com.quariria.songs.bryou;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track, the current track marked. A tap selects the row's track and a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-visible, so it can be assigned directly, but only setPlaylist also tells the
     * RecyclerView to rebind; a direct assignment leaves the rows already drawn unchanged.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                    OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in every row and in length, so all rows are rebound rather
        // than some of them.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder((TextView) inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.trackAt(position);
        boolean current = playlist.isCurrentIndex(position);
        // For a current track titled "Intro" the row reads "▶ Intro"; other rows show the bare
        // title.
        holder.title.setText(current ? "\u25B6 " + item.title : item.title);
        // Both bold and normal are set because holders are recycled: without the normal case a
        // reused row would keep the bold of an earlier current track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            // Registering a context menu listener also makes the row long-clickable, which is what
            // opens the menu on a long press.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it stays right after rows move; it can be -1
            // (RecyclerView.NO_POSITION) while the data is being reloaded, and the listener gets
            // it as is.
            selectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

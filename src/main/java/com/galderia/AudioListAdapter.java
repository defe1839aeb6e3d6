/*
 * Binds each row of a row layout chosen by the screen to one track of the playlist it holds, using
 * the track's title or, without one, its location. The current row is activated and shows a play
 * or pause icon from the list's playerState. Taps and long presses go back to the screen through
 * the two listener interfaces, with the row's adapter position.
 */
package com.galderia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: each row its title, the current track marked with the
 * player's state. A tap plays a track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
  /**
   * Receives the adapter position of a tapped row.
   */
  public interface ItemClickListener
  {
    void onItemClick(int position);
  }

  /**
   * Lets the screen fill a row's context menu, given the row's adapter position.
   */
  public interface ContextMenuListener
  {
    void onContextMenuCreate(ContextMenu menu, int position);
  }

  private final Context context;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayout;
  private Playlist playlist;

  public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                          ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
  {
    this.context = context;
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * A new list may differ in every row, so all rows are rebound.
   */
  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position)
  {
    // Without a list there is no item, and getItemCount gives no rows, so the adapter can exist
    // before a list arrives.
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // Passing the parent without attaching gives the row the parent's layout params, while
    // RecyclerView attaches it itself.
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.location);
    boolean current = playlist.isCurrentIndex(position);
    // The activated state lets the row layout's background mark the current track.
    holder.itemView.setActivated(current);
    // Icon 0 clears the image, so a recycled row keeps no stale icon when it is not current, or
    // its track is preparing or stopped.
    int icon = 0;
    if (current && playlist.playerState == AudioService.PlaybackState.Playing)
    {
      icon = android.R.drawable.ic_media_play;
    }
    else if (current && playlist.playerState == AudioService.PlaybackState.Paused)
    {
      icon = android.R.drawable.ic_media_pause;
    }
    holder.state.setImageResource(icon);
  }

  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      View.OnCreateContextMenuListener
  {
    final TextView title;
    final ImageView state;

    RowHolder(View row)
    {
      super(row);
      title = (TextView) row.findViewById(R.id.audio_title);
      state = (ImageView) row.findViewById(R.id.audio_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view)
    {
      // The position is read at click time, not bind time, so it follows any rows added or removed
      // since binding.
      itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
      contextMenuListener.onContextMenuCreate(menu, getAdapterPosition());
    }
  }
}

/*
 * Binds a Playlist to RecyclerView rows without copying its tracks. Size, titles and the current
 * track are read from the playlist each time a row is bound, so a change to the playlist shows
 * only after setPlaylist or a notify call. Row taps and long presses pass the row's adapter
 * position to the listeners given at construction.
 */
package com.brameto.lagufiveminutesoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title, the current track in bold. A tap plays
 * the row's track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  public interface ItemClickListener
  {
    void onItemClick(int position);
  }

  public interface ItemContextMenuListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ItemContextMenuListener menuListener;
  private final int layoutResId;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int layoutResId)
  {
    inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.layoutResId = layoutResId;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Redraws every row, since both the tracks and the current one may differ.
    notifyDataSetChanged();
  }

  public AudioItem getItemAt(int position)
  {
    // Returns null when there is no playlist or the position is out of range.
    return (playlist != null) && (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    // With no playlist the count is 0, so no row is bound, which lets onBindViewHolder use
    // playlist unguarded.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new RowHolder(inflater.inflate(layoutResId, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = getItemAt(position);
    holder.title.setText(item != null ? item.title : "");
    // Bold is set only at bind time. Moving the current track needs the old and new rows rebound
    // before the highlight follows.
    holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
  }

  final class RowHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView title;

    RowHolder(View row)
    {
      super(row);
      // The layout's root view must itself be a TextView.
      title = (TextView)row;
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public final void onClick(View view)
    {
      // The position is read at tap time, so it reflects the adapter's latest updates. It is
      // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}

/*
 * Lists one channel's programs, one two-line row each: the program's title above its start time as
 * HH:mm. Count, items and IDs are read from mChannel on every call, so the adapter keeps no copy
 * of the programs.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The programs of one channel, in EPG order: title and start time a row.
 */
public class ChannelEPGListAdapter extends BaseAdapter {
  private final Context mContext;
  private final ChannelItem mChannel;

  public ChannelEPGListAdapter(Context ctx, ChannelItem channel) {
    mContext = ctx;
    mChannel = channel;
  }

  @Override
  public int getCount() {
    return mChannel.getProgramsCount();
  }

  @Override
  public Object getItem(int position) {
    return mChannel.getItemAt(position);
  }

  @Override
  public long getItemId(int position) {
    // The row ID is the channel's getIdAt value for that position, not the position itself.
    return mChannel.getIdAt(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses a recycled row when the list passes one, otherwise inflates the platform's two-line
    // layout unattached, since the list attaches it.
    View result = convertView != null ? convertView :
        LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
    EPGItem item = mChannel.getItemAt(position);
    ((TextView) result.findViewById(android.R.id.text1)).setText(item.getTitle());
    ((TextView) result.findViewById(android.R.id.text2)).setText(item.getStartHHMM());
    return result;
  }
}

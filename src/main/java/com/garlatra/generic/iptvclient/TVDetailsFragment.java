package com.garlatra.generic.iptvclient;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

/**
 * The details below the player: the playing program and the channel's programs.
 */
public class TVDetailsFragment {
  /** view is the video panel's second view; a program chosen there that has started plays in it. */
  public static View populateView(final View view, int channelID, int programID) {
    // channelID must be in the adapter, and programID in that channel's EPG.
    final ChannelItem channel = StaticDataHolder.getChannelsAdapter().getChannelByID(channelID);
    EPGItem program = channel.getItemByID(programID);
    ((TextView) view.findViewById(R.id.details_title)).setText(
        program.getStartHHMM() + " " + channel.getTitle() + ": " + program.getTitle());
    ListView programs = (ListView) view.findViewById(R.id.details_programs);
    programs.setAdapter(channel.getEPGListAdapter());
    // Rows follow the EPG's order, so the key's index is the program's row.
    programs.setSelection(channel.getEPG().indexOfKey(programID));
    programs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        EPGItem chosen = channel.getItemAt(position);
        // Only a program that has started plays; a tap on a future one does nothing.
        if (chosen.getStart().before(new Date())) {
          ((VideoPanel) view.getParent()).setProgram(channel, chosen);
        }
      }
    });
    return view;
  }
}

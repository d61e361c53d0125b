package com.garlatra.generic.iptvclient;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The details below the player: the playing program and the channel's programs.
 */
public class TVDetailsFragment {
  public static View populateView(View view, int channelID, int programID) {
    ChannelItem channel = StaticDataHolder.getChannelsAdapter().getChannelByID(channelID);
    EPGItem program = channel.getItemByID(programID);
    ((TextView) view.findViewById(R.id.details_title)).setText(
        program.getStartHHMM() + " " + channel.getTitle() + ": " + program.getTitle());
    ListView programs = (ListView) view.findViewById(R.id.details_programs);
    programs.setAdapter(channel.getEPGListAdapter());
    programs.setSelection(channel.getEPG().indexOfKey(programID));
    return view;
  }
}

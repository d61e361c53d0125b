package com.garlatra.generic.iptvclient;

import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One program of a channel's EPG. The API's program IDs of one channel run consecutively.
 */
public class EPGItem {
  private static final String TAG = "IPTV/EPGItem";

  private final int ID;
  private final int channelID;
  private final String title;
  private final Date start;
  private final Date stop;

  public EPGItem(int ID, int channelID, String title, Date start, Date stop) {
    this.ID = ID;
    this.channelID = channelID;
    this.title = title;
    this.start = start;
    this.stop = stop;
  }

  /**
   * Reads one program of the API's EPG reply (id, channel_id, title, start and stop in Unix
   * seconds); null when json is null or lacks one of them.
   */
  public static EPGItem parseJSONToEPGItem(JSONObject json) {
    if (json == null) {
      return null;
    }
    try {
      // The API gives seconds and Date wants milliseconds. The product is a long, so it can't
      // overflow an int.
      return new EPGItem(json.getInt("id"), json.getInt("channel_id"), json.getString("title"),
          new Date(json.getLong("start") * 1000), new Date(json.getLong("stop") * 1000));
    } catch (JSONException e) {
      Log.e(TAG, "Malformed program: " + e.toString());
      return null;
    }
  }

  /**
   * Untitled one-hour programs over the day of date, for a channel without EPG. Their IDs run up
   * to 0, so they play live.
   */
  public static SparseArray<EPGItem> generateEmptyPrograms(Date date, int channelID) {
    SparseArray<EPGItem> programs = new SparseArray<>();
    long start = EPGDateTimeUtils.getStartOfDay(date, 0);
    // Usually 24. It is 23 or 25 on a daylight-saving change day.
    int hours = (int) ((EPGDateTimeUtils.getEndOfDay(date, 0) - start) / 3600);
    for (int hour = 0; hour < hours; hour++) {
      // With 24 hours the IDs run from -23 up to 0, and the last hour gets 0. Keys rise, which is
      // the order SparseArray.append handles fastest.
      int id = hour - hours + 1;
      programs.append(id, new EPGItem(id, channelID, "", new Date((start + hour * 3600L) * 1000),
          new Date((start + (hour + 1) * 3600L) * 1000)));
    }
    return programs;
  }

  public int getID() {
    return ID;
  }

  public int getChannelID() {
    return channelID;
  }

  public String getTitle() {
    return title;
  }

  public Date getStart() {
    return start;
  }

  public Date getStop() {
    return stop;
  }

  public String getStartHHMM() {
    // The start in the default zone and locale, e.g. 07:05. A formatter is made per call because
    // SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(start);
  }

  public int getDurationInSecs() {
    // Truncated to whole seconds.
    return (int) ((stop.getTime() - start.getTime()) / 1000);
  }
}

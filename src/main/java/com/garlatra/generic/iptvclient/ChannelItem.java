/*
 * Represents one TV channel and fetches its program guide over HTTP with Volley, keeping the
 * programs in a SparseArray keyed by program ID. setDate clears the guide and calls populateEPG,
 * which queues a request. On success the response is parsed into EPG, the previous/current/next
 * programs are chosen, and the shared channel adapter is refreshed. On failure a retry may be
 * scheduled on populationHandler, or placeholder programs are generated. Getters then expose the
 * guide by ID or by index, and build playback URLs from staticUrl and the current account.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelItem {
  private static final String TAG = "IPTV/ChannelItem";

  private int ID;
  private String title;
  private boolean isHD;
  private int genreID;
  private String description;
  private boolean isRadio;
  private boolean isAdult;
  private int position;
  private int dvrHours;
  private boolean isNoAuth;
  private String logoURL;
  private String baseName;
  private String staticUrl;

  /**
   * Keys are program IDs, kept in ascending order by SparseArray, so index-based access and the
   * previous/next neighbours follow ID order.
   */
  private SparseArray<EPGItem> EPG;

  private boolean isFavorite;
  private EPGItem previousProgram;
  private EPGItem currentProgram;
  private EPGItem nextProgram;
  private int autoScalingID;
  private Context mContext;
  /**
   * Handler() binds to the looper of the thread running the constructor, so the channel must be
   * built on a looper thread; it runs the delayed retries of populateEPG.
   */
  private Handler populationHandler;
  private Date epgDate = new Date();

  public ChannelItem(Context ctx, int ID, String baseName, String staticUrl, String title, boolean isHD, int genreID,
                     String description, boolean isRadio, boolean isAdult, int autoScalingID, int position,
                     boolean isNoAuth, int dvrHours, boolean isFavorite) {
    mContext = ctx;
    populationHandler = new Handler();

    this.ID = ID;
    this.baseName = baseName;
    this.staticUrl = staticUrl;
    this.title = title;
    this.isHD = isHD;
    this.genreID = genreID;
    this.description = description;
    this.isRadio = isRadio;
    this.isAdult = isAdult;
    this.autoScalingID = autoScalingID;
    this.position = position;
    this.isNoAuth = isNoAuth;
    this.dvrHours = dvrHours;
    this.isFavorite = isFavorite;

    // The logo address is fixed here from baseName, so a later change to the icons base URL does
    // not reach channels that already exist.
    logoURL = StaticDataHolder.getIconsBaseURL() + baseName + ".png";
    EPG = new SparseArray<>();
  }

  /** Loads this channel's programs for the day of date; the channel list is told when they arrive. */
  public boolean setDate(Date date) {
    epgDate = date;
    EPG.clear();
    populateEPG();
    return true;
  }

  /**
   * The request is asynchronous, so the return value is always false; results arrive only through
   * the listeners below.
   */
  private boolean populateEPG() {
    String url = StaticDataHolder.getApiURL() + "apiv2/customer/" + StaticDataHolder.getCurrentAccountInfo().getUid() +
        "/EPG?p=" + StaticDataHolder.getCurrentAccountInfo().getPassword() + "&list=" + ID + "&since=" +
        EPGDateTimeUtils.getStartOfDay(epgDate, -3*60*60) + "&till=" + EPGDateTimeUtils.getEndOfDay(epgDate,
        3*60*60);

    JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, url, (String) null,
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray response) {
            long startTime = System.currentTimeMillis();
            Log.d(TAG, "Parsing API answer");
            if (parseEPGResponse(response)) {
              Log.d(TAG, "Parsed " + EPG.size() + " EPG entries in " + (System.currentTimeMillis() - startTime) + " ms");
              StaticDataHolder.getChannelsAdapter().notifyDataSetChanged();
            } else {
              Log.e(TAG, "EPG parsing failed for channel " + ID + " - " + title);
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested here,
            // before the NetworkError branch, to get the 5 second delay instead of 3.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
              YandexMetrica.reportError("EPG_TIMEOUT", error);
              // Dropping pending callbacks first keeps at most one retry queued per channel, even
              // when errors arrive in quick succession.
              populationHandler.removeCallbacksAndMessages(null);
              populationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  populateEPG();
                }
              }, 5 * 1000);

            } else if (error instanceof AuthFailureError) {
              YandexMetrica.reportError("EPG_AUTH_FAILED", error);
              Log.e(TAG, "Unexpected AuthFailureError");
            } else if (error instanceof ServerError) {
              YandexMetrica.reportError("EPG_SERVER_ERROR", error);
              Log.e(TAG, "Unexpected ServerError: " + error.toString());
              populationHandler.removeCallbacksAndMessages(null);
              populationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  populateEPG();
                }
              }, 10 * 1000);
            } else if (error instanceof NetworkError) {
              YandexMetrica.reportError("EPG_NETWORK_ERROR", error);
              Log.e(TAG, "Unexpected NetworkError");
              populationHandler.removeCallbacksAndMessages(null);
              populationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  populateEPG();
                }
              }, 3*1000);
            } else if (error instanceof ParseError) {
              Log.d(TAG, "EPG parsing for channel: " + title + " failed, generating empty programs");
              // The whole guide is replaced by generated placeholders for epgDate, and the
              // now/next pointers are recomputed from them.
              EPG = EPGItem.generateEmptyPrograms(epgDate, ID);
              updatePrevNowNext();
            } else {
              Log.e(TAG, error.toString());
            }
          }
        });

    StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);
    return false;
  }

  /**
   * Returns true only when EPG holds at least one entry afterwards; an empty array therefore
   * counts as failure and the adapter is not refreshed.
   */
  private boolean parseEPGResponse(JSONArray response) {
    boolean finished;
    int len = response.length();
    JSONObject json;
    for (int i = 0; i < len; i++) {
      // Reset each pass so a failed get(i) cannot reuse the previous element's object.
      json = null;
      try {
        json = (JSONObject) response.get(i);
      } catch (JSONException e) {
        Log.e(TAG, "parseEPGResponse: JSON parsing failed, channel:" + ID + "; EPGItem postion:" + i +
            "; " + e.toString());
        HashMap<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("channel_id", ID);
        eventAttributes.put("JSON", response);
        eventAttributes.put("exception", e);
        YandexMetrica.reportEvent("EPG_PARSE_FAILED", eventAttributes);
        e.printStackTrace();
      }

      // Parse JSONObject (EPGItem) to class EPGItem
      EPGItem item = EPGItem.parseJSONToEPGItem(json);
      if (item != null) {
        // If an ID is already present, for example after a retry that did not clear EPG,
        // SparseArray replaces the stored item instead of adding a duplicate.
        EPG.append(item.getID(), item);
      }
    }
    if (EPG.size() > 0) {
      // Show current now/next program
      updatePrevNowNext();
      finished = true;
    } else {
      finished = false;
    }
    return finished;
  }

  /**
   * Rescans only when there is no current program or the current one has ended. Every entry is
   * checked, so if several overlap the present moment, the one with the highest ID wins. Its
   * neighbours by index become next and previous, with null at either end of the array.
   */
  public void updatePrevNowNext() {
    if (EPG.size() > 0) {
      if (currentProgram == null || currentProgram.getStop().before(new Date())) {
        for (int i = 0; i < EPG.size(); i++) {
          int epgKey = EPG.keyAt(i);
          EPGItem item = EPG.get(epgKey);
          if (item.getStart().before(new Date()) && item.getStop().after(new Date())) {
            currentProgram = item;
            if (EPG.indexOfKey(epgKey) < EPG.size() - 1) {
              nextProgram = EPG.valueAt(EPG.indexOfKey(epgKey) + 1);
            } else {
              nextProgram = null;
              Log.d(TAG, getTitle() + " next null program");
            }
            if (EPG.indexOfKey(epgKey) > 0) {
              previousProgram = EPG.valueAt(EPG.indexOfKey(epgKey) - 1);
            } else {
              previousProgram = null;
            }
          }
        }
      }
    }
  }

  public int compareTo(ChannelItem another) {
    return this.title.toUpperCase().compareTo(another.getTitle().toUpperCase());
  }

  /**
   * Requires a current program. Example: start 10:00, stop 11:00, now 10:15 gives rem 900000 ms
   * over pr 3600000 ms, that is 25. The value is not clamped, so it falls below 0 or rises above
   * 100 when now lies outside the program.
   */
  public int getCurrentProgramPercentage() {
    long pr = (currentProgram.getStop().getTime() - currentProgram.getStart().getTime());
    long rem = (new Date().getTime()-currentProgram.getStart().getTime());
    float pct = (float)rem / (float)pr * 100;
    return (int) pct;
  }

  public EPGItem getItemByID(int id) {
    return EPG.get(id);
  }

  /**
   * position is an index from 0 to size minus 1 in ascending ID order, not a program ID; getIdAt
   * uses the same indexing.
   */
  public EPGItem getItemAt(int position) {
    return EPG.valueAt(position);
  }

  public int getIdAt(int position) {
    return EPG.keyAt(position);
  }

  /**
   * Each call builds a new adapter over this channel.
   */
  public ChannelEPGListAdapter getEPGListAdapter() {
    return new ChannelEPGListAdapter(mContext, this);
  }

  public int getID() {
    return ID;
  }

  public String getTitle() {
    return title;
  }

  public boolean isHD() {
    return isHD;
  }

  public int getGenreID() {
    return genreID;
  }

  public String getDescription() {
    return description;
  }

  public boolean isRadio() {
    return isRadio;
  }

  public boolean isAdult() {
    return isAdult;
  }

  public int getPosition() {
    return position;
  }

  public int getDvrHours() {
    return dvrHours;
  }

  public boolean isNoAuth() {
    return isNoAuth;
  }

  public String getLogoURL() {
    return logoURL;
  }

  public SparseArray<EPGItem> getEPG() {
    return EPG;
  }

  /**
   * Replaces the map wholesale; the now/next pointers keep their old items until updatePrevNowNext
   * runs and finds the current one has ended.
   */
  public void setEPG(SparseArray<EPGItem> EPG) {
    this.EPG = EPG;
  }

  public EPGItem getPreviousProgram() {
    return previousProgram;
  }

  public EPGItem getCurentProgram() {
    return currentProgram;
  }

  public EPGItem getNextProgram() {
    return nextProgram;
  }

  public String getPlayURL(int epgID) {
    String playURL;
    // Archive playback (epgID > 0) adds start time and duration in seconds

    if (epgID > 0) {
      // epgID must be a key in EPG, otherwise get returns null and the next line fails.
      EPGItem epgItem = EPG.get(epgID);
      // Times are converted from milliseconds to seconds. Example: start 3600000 ms and stop
      // 7200000 ms give start=3600 and duration=3600.
      playURL = staticUrl + "?u=" + StaticDataHolder.getCurrentAccountInfo().getUid() + "&p=" +
          StaticDataHolder.getCurrentAccountInfo().getPassword() + "&start=" +
          (epgItem.getStart().getTime()/1000) + "&duration=" +
          ((epgItem.getStop().getTime()/1000)-(epgItem.getStart().getTime())/1000);
    } else {
      // For live playback (epgID 0 or negative), only the account parameters are appended.
      playURL = staticUrl + "?u=" + StaticDataHolder.getCurrentAccountInfo().getUid() + "&p=" +
          StaticDataHolder.getCurrentAccountInfo().getPassword();
    }
    Log.d(TAG, "playURL: " + staticUrl + " (EPG " + epgID + ")");
    return playURL;
  }

  public int getProgramsCount() {
    return EPG.size();
  }
}

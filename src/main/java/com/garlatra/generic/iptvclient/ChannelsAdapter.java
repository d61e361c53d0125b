/*
 * Fetches the customer's channel list from the IPTV API with Volley and turns it into channel
 * items keyed by their list position. It serves these items to an Android list as rows that show
 * the current and next programme. When the channel load succeeds, it builds the genre table and
 * then requests one day's EPG for those channels; the registered listener is told the adapter is
 * populated only after that EPG response. The rows come from filteredChannels, which a genre
 * filter rebuilds from either every channel or only the favorites, so the genre and favorites mode
 * combine. One Handler schedules retries after failures and a full reload shortly before each day
 * ends.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.android.volley.toolbox.NetworkImageView;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "IPTV/ChannelsAdapter";
    /**
     * Every parsed channel, keyed by its "pos" value from the API. The array is replaced on each
     * successful channel load.
     */
    private SparseArray<ChannelItem> channels;
    /**
     * What the list actually shows. Adapter indexes are indexes into this array in ascending
     * position order, not position values.
     */
    private SparseArray<ChannelItem> filteredChannels;
    /**
     * Subset of channels flagged as favorites, keyed by position like channels. performFiltering
     * reads it instead of channels while isInFavoriteMode is set.
     */
    private SparseArray<ChannelItem> favoriteChannels;
    private Context mContext;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the adapter.
     * Every reload and retry goes through it, and removeCallbacksAndMessages(null) clears all of
     * them at once.
     */
    private Handler populationHandler; //Kinda timer
    private Filter channelsFilter;
    /**
     * Refers to this same adapter, for use inside the anonymous Volley listeners.
     */
    private ChannelsAdapter mInstance;
    private ChannelsAdapterListener mListener; //Full channels load callback
    /**
     * Genre names keyed by ID. Keys are always contiguous from 0, so an ID is also the index, and
     * getGenres and the wrap-around in setGenreUp/Down depend on that.
     */
    private SparseArray<String> genres;
    /**
     * Key into genres. Zero shows the whole current source array (all channels or favorites).
     */
    private int currentGenreID = 0;
    private boolean isInFavoriteMode = false;

    interface ChannelsAdapterListener {
        void adapterPopulated();
    }

    public ChannelsAdapter(Context ctx) {
        mContext = ctx;
        // new Handler() needs a Looper on the calling thread, so the adapter must be built on such
        // a thread, normally the UI thread.
        populationHandler = new Handler();
        mInstance = this;
    }

    public void populateAdapter() {
        // The genre table is rebuilt on every load, so genre IDs are renumbered from the new
        // response. A currentGenreID from before may then point at a different genre or at none.
        genres = new SparseArray<>();
        genres.append(0, mContext.getString(R.string.all_channels)); //Zero element in genres is "all channels". We must not forget to add it when parsing API genre


        //new apiv2 method is customer/CUID/channelsList
        String url = StaticDataHolder.getApiURL() + "apiv2/customer/" +
                StaticDataHolder.getCurrentAccountInfo().getUid() + "/channelsList?p=" +
                StaticDataHolder.getCurrentAccountInfo().getPassword();
        // Cutting the URL at "?p=" keeps the password out of the log.
        Log.d(TAG, "Loading channels from " + url.substring(0, url.indexOf("?p=")));
        final JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, (String) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The arrays are created fresh per response, so the old lists stay in use
                        // until a new answer has arrived. 300 is only an initial capacity, not a
                        // limit.
                        channels = new SparseArray<>(300); //TV Channels should suffice. Should substitute by list of 10k for VoD
                        filteredChannels = new SparseArray<>(300);
                        favoriteChannels = new SparseArray<>(300);
                        long parsingStarted = System.currentTimeMillis();
                        Log.d(TAG, "Parsing API answer");
                        // A false result means not one channel could be parsed. In that case the
                        // EPG is not requested and the listener is not called.
                        if (parseChannelsResponse(response)) {
                            Log.d(TAG, "Parsed " + channels.size() + "channels in " + (System.currentTimeMillis() - parsingStarted) + " ms");
                            StaticDataHolder.setChannelsTotal(channels.size());
                            // By this point filteredChannels holds every parsed channel, so the
                            // EPG request covers all of them. adapterPopulated fires from that
                            // request's success path, not from here.
                            loadCurrentDayForAllChannels(); //TODO: Load current day for channel only when we sign in/reload page, and not on manual refresh. Reason - populateAdapter also calls for watchdog timer refresh
                        } else {
                            Log.e(TAG, "Channels parsing failed"); //TODO: handle parsing failed..
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Volley Error: " + error.toString());
                // Each retried branch first clears the handler, because the daily refresh
                // scheduled at the end of populateAdapter is already pending when this callback
                // runs. The retry's own populateAdapter call schedules a new daily refresh, so
                // only one reload is ever pending.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    //TODO: add connection error indicator here
                    StaticDataHolder.sendToast(R.string.error_network_timeout);
                    YandexMetrica.reportError("CHANNELS_TIMEOUT", error);
                    // Without this clear, both the retry and the end-of-day reload would stay
                    // queued, and each would later start its own chain of reloads.
                    populationHandler.removeCallbacksAndMessages(null);
                    populationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateAdapter();
                        }
                    }, 3000);
                } else if (error instanceof AuthFailureError) {
                    //error authorizing. TODO: give hint to change username/pass
                    YandexMetrica.reportError("CHANNELS_AUTH_FAILED", error);
                    Log.e(TAG, "Unexpected AuthFailureError");
                } else if (error instanceof ServerError) {
                    //Authorized incorrectly/Wrong URL
                    //TODO: give hint to contact IPTV provider and/or try again
                    YandexMetrica.reportError("CHANNELS_SERVER_ERROR", error);
                    Log.e(TAG, "Unexpected ServerError: " + error.toString());
                    StaticDataHolder.sendToast(R.string.error_server_side);
                    populationHandler.removeCallbacksAndMessages(null);
                    populationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateAdapter();
                        }
                    }, 10000);
                } else if (error instanceof NetworkError) {
                    Log.e(TAG, "Unexpected NetworkError");
                    YandexMetrica.reportError("CHANNELS_NETWORK_ERROR", error);
                    StaticDataHolder.sendToast(R.string.error_network_timeout);
                    populationHandler.removeCallbacksAndMessages(null);
                    populationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateAdapter();
                        }
                    }, 3000);
                } else if (error instanceof ParseError) {
                    //Can not parse response as JSON. Should never happen
                    Log.e(TAG, "Unexpected ParseError");
                    YandexMetrica.reportError("CHANNELS_PARSE_ERROR", error);
                    StaticDataHolder.sendToast(R.string.error_parse_reply);
                    populationHandler.removeCallbacksAndMessages(null);
                    populationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            populateAdapter();
                        }
                    }, 10000);
                } else {
                    //TODO: Unexpected exception - what can be done?
                    Log.e(TAG, error.toString());
                }
            }
        }
        );
        // The request runs asynchronously. The code below therefore always runs before either
        // listener, even when the answer fails.
        StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);

        /*
        Channel list should be refreshed at least 1 time at day, as it may be changed or moved by IPTV provider.
        Also we're using this list to fill EPG, that we want to refresh just as well!
        Any pending refresh is replaced by a new one scheduled by the end of day.
        */
        populationHandler.removeCallbacksAndMessages(null);

        // Shifting now by 300 s before picking the day is what moves a call at 23:57 onto the next
        // day, because 23:55 of the current day has already passed.
        long now = System.currentTimeMillis();
        // Waits until 5 minutes before the end of the day (of the next day once that time has
        // passed); getEndOfDay gives Unix seconds, postDelayed takes milliseconds from now.
        populationHandler.postDelayed(new Runnable() { //TODO: add "due time" to repeating timer
            @Override
            public void run() {
                populateAdapter();
            }
        }, EPGDateTimeUtils.getEndOfDay(new Date(now + 300 * 1000), -300) * 1000 - now);
    }

    /**
     * Must be called before a channel load finishes, since the EPG success path calls mListener
     * directly.
     */
    public void setListner(ChannelsAdapterListener listner) {
        this.mListener = listner;
    }

    /**
     * Fills channels, filteredChannels and favoriteChannels from the response and appends each new
     * genre name to genres. A channel with a duplicate "pos" replaces the earlier one, because
     * SparseArray.append falls back to put for an existing key.
     */
    private boolean parseChannelsResponse(JSONArray response) {
        JSONObject json;
        int len = response.length();
        // Starts at 1 on every parse because populateAdapter has just reset genres to hold only
        // key 0.
        int genre_id = 1; //Zero part of genres is "all" genre. Further genres ID's are incremented so their ID is their position in array
        for (int z = 0; z < len; z++) {
            json = null;
            try {
                json = (JSONObject) response.get(z);
            } catch (JSONException e) {
                //Exceptionally bad
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "loadChannels: JSON parsing failed");
                e.printStackTrace();
            }

            int id = 0;

            //Parsing base name. It is always present in answer
            String baseName = "";
            try {
                // A missing base_name is reported but does not skip the channel; it keeps an empty
                // base name.
                baseName += json.getString("base_name");
            } catch (Exception e) {
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "Malformed answer");
                //base_name should be in answer always!
            }

            // Any missing or mistyped field in this block throws JSONException. That drops this
            // one channel and moves on to the next entry.
            try {
                id = json.getInt("id");

                String gnr = json.getString("genre");
                boolean found = false;
                int gnrID = 0;
                // Linear search by name over contiguous keys, with index i equal to the genre ID.
                // For example, genres "News", "Sport", "News" in order get IDs 1, 2 and then 1
                // again.
                for (int i = 0; i < genres.size(); i++) {
                    if (genres.get(i).equals(gnr)) {
                        gnrID = i;
                        found = true;
                    }
                }
                if (!found) {
                    genres.append(genre_id, gnr);
                    gnrID = genre_id;
                    genre_id++;
                }
                int position = json.getInt("pos");
                boolean isFavorite = json.getBoolean("is_favorite");
                ChannelItem newChannel = new ChannelItem(mContext, id, baseName, json.getString("static_url"),
                        json.getString("title"), json.getBoolean("hd"), gnrID,
                        json.getString("description"), json.getBoolean("radio"),
                        json.getBoolean("adult"), json.getInt("auto_scaling"),
                        position, json.getBoolean("no_auth"), json.getInt("dvr_hours"),
                        isFavorite
                );

                // Both arrays hold the same ChannelItem object, so per-channel state such as the
                // EPG is shared between them.
                channels.append(position, newChannel);
                filteredChannels.append(position, newChannel);
                if (isFavorite) {
                    favoriteChannels.append(position, newChannel);
                }


            } catch (JSONException e) {
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "JSON exception: " + e.toString());
                e.printStackTrace();
            }

        }
        // Succeeds when at least one entry survived, even if others were skipped.
        return channels.size() > 0;
    }

    public int getFavoriteCount() {
        return favoriteChannels.size();
    }

    public boolean getFavoritesOnly() {
        return isInFavoriteMode;
    }

    private SparseArray<ChannelItem> getChannelsArray() {
        // Source array for the genre filter. Switching modes changes the source, but
        // filteredChannels only changes after the filter runs again.
        return isInFavoriteMode ? favoriteChannels : channels;
    }

    /**
     * Returns false for no channel or one that is a favorite already.
     */
    public boolean addChannelToFavorites(ChannelItem channel) {
        // The check compares identity: a different object at the same position does not count as
        // already present, and put then replaces it.
        if (channel == null || favoriteChannels.get(channel.getPosition()) == channel) {
            return false;
        }
        // favoriteChannels is keyed by position like channels, so the favorites list keeps the
        // channel order. When favorites mode is on with genre 0, filteredChannels is this same
        // array, so the new favorite shows up on the next notify.
        favoriteChannels.put(channel.getPosition(), channel);
        return true;
    }

    public boolean addChannelToFavorites(int channel_id) {
        // Returns false when no channel has that ID, because getChannelByID then returns null.
        return addChannelToFavorites(getChannelByID(channel_id));
    }

    /**
     * Returns true only when the mode actually flipped. Entering favorites mode is refused while
     * there are no favorites, so the list never switches to an empty source.
     */
    public boolean setFavoritesOnly(boolean state) {
        boolean changed = true;
        if (state) {
            if (!isInFavoriteMode) {
                if (getFavoriteCount() > 0) {
                    isInFavoriteMode = true;
                    // The current genre is applied again so the filter rebuilds filteredChannels
                    // from the newly chosen source array.
                    setGenre(String.valueOf(currentGenreID));
                    notifyDataSetChanged();
                } else {
                    //Adapter wasn't changed, no one will trigger a refresh
                    changed = false;
                }
            } else {
                //Unchanged
                changed = false;
            }
        } else {
            if (isInFavoriteMode) {
                isInFavoriteMode = false;
                setGenre(String.valueOf(currentGenreID));
                notifyDataSetChanged();
            } else {
                changed = false;
            }
        }
        return changed;
    }

    @Override
    public int getCount() {
        return filteredChannels.size();
    }

    @Override
    public Object getItem(int position) {
        // position is an index into filteredChannels, so the item at index 0 is the channel with
        // the lowest position in the current filter.
        return filteredChannels.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are API channel IDs, not list indexes.
        return filteredChannels.valueAt(position).getID();
    }

    /**
     * Linear scan over all channels, not just the filtered ones. Returns null when no channel has
     * the ID.
     */
    public ChannelItem getChannelByID(int ID) {
        int key, cur_id;
        for (int i = 0; i < channels.size(); i++) {
            key = channels.keyAt(i);
            cur_id = channels.get(key).getID();
            if (cur_id == ID) {
                return channels.get(key);
            }
        }
        return null;
    }

    public ChannelItem getChannelAt(int position) {
        return filteredChannels.valueAt(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and fills it from this channel's EPG.
        ChannelItem channel = filteredChannels.valueAt(position);
        LayoutInflater li = LayoutInflater.from(mContext);
        View result = li.inflate(R.layout.item_tv_current_entity, parent, false);
        TextView channelNo = (TextView) result.findViewById(R.id.txtRight);
        TextView channelTitle = (TextView) result.findViewById(R.id.txtChannelName);
        TextView currentProgramTitle = (TextView) result.findViewById(R.id.current_program_title);
        TextView currentProgramTime = (TextView) result.findViewById(R.id.current_program_time);
        ProgressBar currentProgramProgress = (ProgressBar) result.findViewById(R.id.current_program_progress);
        TextView nextProgramTitle = (TextView) result.findViewById(R.id.next_program_title);
        TextView nextProgramTime = (TextView) result.findViewById(R.id.next_program_time);
        final NetworkImageView channelLogo = (NetworkImageView) result.findViewById(R.id.channelLogo);
        // Moves the channel's previous, current and next programmes to the present time before the
        // texts below are read.
        channel.updatePrevNowNext();
        channelLogo.setImageUrl(channel.getLogoURL(), StaticDataHolder.getInstance(mContext).getImageLoader());
        //Additional formatting for round logos.
        channelLogo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The white background is set only once a logo drawable exists, so an unloaded
                // logo keeps the layout's own background.
                if (channelLogo.getDrawable() != null) {
                    channelLogo.setBackground(ContextCompat.getDrawable(mContext, R.color.white)); //For round logo without background
                }
            }
        });
        // The number shown is the channel's position from the API, not its row index.
        channelNo.setText(String.valueOf(channel.getPosition()));
        channelTitle.setText(channel.getTitle());
        EPGItem item = channel.getCurentProgram();
        if (item != null) {
            currentProgramTitle.setText(channel.getCurentProgram().getTitle());
            currentProgramTime.setText(channel.getCurentProgram().getStartHHMM());
            currentProgramProgress.setVisibility(View.VISIBLE);
            currentProgramProgress.setProgress(channel.getCurrentProgramPercentage());
        } else {
            // INVISIBLE rather than GONE keeps the row height the same with or without a current
            // programme.
            currentProgramProgress.setVisibility(View.INVISIBLE);
        }
        item = channel.getNextProgram();
        if (item != null) {
            nextProgramTitle.setText(channel.getNextProgram().getTitle());
            nextProgramTime.setText(channel.getNextProgram().getStartHHMM());
        }


        return result;
    }

    /**
     * Clears the EPG of every listed channel before the request is sent. If the request fails, the
     * channels therefore stay without programmes until the next successful load.
     */
    public void loadCurrentDayForAllChannels() {
        notifyDataSetChanged();
        String channelIDs = "";
        ChannelItem channel;
        // Iterates filteredChannels through getCount. For example, channels with IDs 5, 12 and 40
        // give "5;12;40;", and the trailing semicolon is cut below.
        for (int i = 0; i < getCount(); i++) {
            channel = getChannelAt(i);
            channelIDs += String.valueOf(channel.getID()) + ";";
            channel.getEPG().clear();
        }
        // With no channels the list stays empty rather than being cut to a negative length.
        if (channelIDs.length() > 0) {
            channelIDs = channelIDs.substring(0, channelIDs.length() - 1);
        }

        // EPG window: from 3 hours before start of day till 3 hours after end of day
        String url = StaticDataHolder.getApiURL() + "apiv2/customer/" +
                StaticDataHolder.getCurrentAccountInfo().getUid() + "/EPG?p=" +
                StaticDataHolder.getCurrentAccountInfo().getPassword() +
                "&list=" + channelIDs +
                "&since=" + EPGDateTimeUtils.getStartOfDay(new Date(), -10800) +
                "&till=" + EPGDateTimeUtils.getEndOfDay(new Date(), 10800);

        // Cuts the URL at "?p=" so the password and query stay out of the log.
        Log.d(TAG, "Loading EPG from " + url.substring(0, url.indexOf("?p=")));

        final JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, (String) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "Parsing API answer");
                        int len = response.length();
                        JSONObject json;
                        ChannelItem channel;
                        EPGItem item;

                        for (int i = 0; i < len; i++) {
                            json = null;
                            try {
                                json = (JSONObject) response.get(i);
                            } catch (JSONException e) {
                                Log.e(TAG, "EPGFull_JSONObject: JSON object get error, position: " + i + "; " + e.toString());
                                Map<String, Object> eventAttributes = new HashMap<>();
                                eventAttributes.put("JSON", response);
                                eventAttributes.put("exception", e);
                                YandexMetrica.reportEvent("EPGFULL_JSONObject_FAILED", eventAttributes);
                                e.printStackTrace();
                            }
                            // Each programme is appended to the EPG of the channel whose ID it
                            // names, keyed by the programme's own ID, so the order in the response
                            // does not matter.
                            item = EPGItem.parseJSONToEPGItem(json);

                            if (item != null) {
                                channel = mInstance.getChannelByID(item.getChannelID());
                                channel.getEPG().append(item.getID(), item);
                            }
                        }
                        // Channels without EPG get placeholder programs
                        for (int i = 0; i < mInstance.getCount(); i++) {
                            channel = mInstance.getChannelAt(i);
                            if (channel.getEPG().size() < 1) {
                                // Uses today's date, so these placeholders cover the same day the
                                // request asked for.
                                channel.setEPG(EPGItem.generateEmptyPrograms(new Date(), channel.getID()));
                            }
                        }
                        // The new list holds every channel: the chosen genre and favorites filter apply again.
                        setGenre(String.valueOf(currentGenreID));


                        mInstance.notifyDataSetChanged();
                        // The listener is called only here, after both the channel and the EPG
                        // answers arrived.
                        mListener.adapterPopulated();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout or lost connection is retried in 3 s; other EPG failures are only
                // reported and adapterPopulated is not called, so the EPG stays cleared until the
                // next reload.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    //TODO: add connection error indicator here
                    YandexMetrica.reportError("EPGFULL_TIMEOUT", error);
                    // Unlike the channel retries, this does not clear the handler, so the pending
                    // end-of-day reload stays scheduled alongside it.
                    populationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCurrentDayForAllChannels();
                        }
                    }, 3000);
                } else if (error instanceof AuthFailureError) {
                    //error authorizing. TODO: give hint to change username/pass
                    YandexMetrica.reportError("EPGFULL_AUTH_FAILED", error);
                    Log.e(TAG, "Unexpected AuthFailureError");
                } else if (error instanceof ServerError) {
                    //Authorized incorrectly/Wrong URL
                    //TODO: give hint to contact IPTV provider and/or try again
                    YandexMetrica.reportError("EPGFULL_SERVER_ERROR", error);
                    Log.e(TAG, "Unexpected ServerError: " + error.toString());
                } else if (error instanceof NetworkError) {
                    YandexMetrica.reportError("EPGFULL_NETWORK_ERROR", error);
                    Log.e(TAG, "Unexpected NetworkError");
                } else if (error instanceof ParseError) {
                    Log.e(TAG, "ParseError in loadCurrentDayForAllChannels, should NEVER happen!");
                } else {
                    //TODO: Unexpected exception - what can be done?
                    Log.e(TAG, error.toString());
                }
            }
        }
        );
        StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);
    }

    /**
     * Copies names in ID order, so index i in the returned array is genre ID i. Index 0 is the
     * "all channels" entry.
     */
    public String[] getGenres() {
        String[] result = new String[genres.size()];
        for (int i = 0; i < genres.size(); i++) {
            result[i] = genres.get(i);
        }
        return result;
    }


    @Override
    public Filter getFilter() {
        // Created once and reused, so every call to filter goes through one Filter instance.
        if (channelsFilter == null) {
            channelsFilter = new ChannelsFilter();
        }
        return channelsFilter;
    }

    public int getCurrentGenreID() {
        return currentGenreID;
    }

    private void currentGenreUpdate() {
        Log.d(TAG, "New genre filter " + currentGenreID +
                "=" + genres.get(currentGenreID));
    }

    /**
     * id must be a decimal string, because Integer.valueOf throws on anything else. An unknown ID
     * leaves both the genre and the list as they were.
     */
    public boolean setGenre(String id) {
        if (genres.get(Integer.valueOf(id)) == null) {
            //No such genre_id
            return false;
        } else {
            // currentGenreID changes at once, but filteredChannels changes only when the filter
            // publishes its results later on the UI thread.
            currentGenreID = Integer.valueOf(id);
            getFilter().filter(id);
            currentGenreUpdate();
            return true;
        }
    }

    public void setNoFilter() {
        // Genre 0 means no genre restriction. In favorites mode the list then shows every
        // favorite, not every channel.
        getFilter().filter("0");
        currentGenreID = 0;
        currentGenreUpdate();
    }

    public void setGenreUp() {
        // Wraps around. With genres 0 to 3, moving up from 3 goes to 0.
        if (currentGenreID == genres.size() - 1) {
            //Last genre. Loop to first.
            currentGenreID = 0;
        } else {
            currentGenreID++;
        }
        getFilter().filter(String.valueOf(currentGenreID));
        currentGenreUpdate();
    }

    public void setGenreDown() {
        if (currentGenreID == 0) {
            // Wraps the other way. With genres 0 to 3, moving down from 0 goes to 3.
            currentGenreID = genres.size() - 1;
        } else {
            currentGenreID--;
        }
        getFilter().filter(String.valueOf(currentGenreID));
        currentGenreUpdate();
    }

    public boolean channelExistsInCurrentGenre(int position) {
        // position is an index into the filtered list, not a channel's position value.
        ChannelItem channel = filteredChannels.valueAt(position);
        return channel != null;
    }

    private class ChannelsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is always a genre ID formatted as a decimal string by this class.
            int genreID = Integer.parseInt(constraint.toString());
            FilterResults results = new FilterResults();
            if (genreID == 0) {
                // Hands back the source array itself, not a copy. filteredChannels then is the
                // very same object as channels or favoriteChannels.
                results.values = getChannelsArray();
                results.count = getChannelsArray().size();
            } else {
                int key;
                // Keys stay channel positions, so a genre's list keeps the same order as the full
                // list.
                SparseArray<ChannelItem> newChannels = new SparseArray<>(300);
                ChannelItem channel;
                for (int i = 0; i < getChannelsArray().size(); i++) {
                    key = getChannelsArray().keyAt(i);
                    channel = getChannelsArray().get(key);
                    if (channel.getGenreID() == genreID) {
                        newChannels.append(channel.getPosition(), channel);
                    }
                }
                results.values = newChannels;
                results.count = newChannels.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result empties filteredChannels and also invalidates the view.
            if (results.count == 0)
                ChannelsAdapter.this.notifyDataSetInvalidated();
            // Runs on the UI thread after performFiltering. The swap and the following notify
            // therefore happen together for the list.
            filteredChannels = (SparseArray<ChannelItem>) results.values;
            Log.d(TAG, "filteredChannels size: " + filteredChannels.size());
            ChannelsAdapter.this.notifyDataSetChanged();
        }
    }
}

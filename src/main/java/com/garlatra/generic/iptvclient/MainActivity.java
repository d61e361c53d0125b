/*
 * Sets up the main screen. The shared data holder is made first, then the list's tap and
 * long-press handlers, the video panel's link back to the activity, and the channel adapter, which
 * is published app-wide and told to report back here. With no stored account a dialog asks for
 * one. Once an account is saved, or at once when one was stored, the adapter loads the channels
 * and adapterPopulated attaches it to the list. The menu's filters stay inert until then.
 */
package com.garlatra.generic.iptvclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The start: asks for the account once, then shows the channel list and the video panel.
 */
public class MainActivity extends Activity implements ChannelsAdapter.ChannelsAdapterListener {
  private static final String TAG = "IPTV/MainActivity";

  private ChannelsAdapter channelsAdapter;
  private ListView channelsList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Must come before anything reads settings, the account or toasts, as StaticDataHolder's
    // static methods use the instance this call creates.
    StaticDataHolder.getInstance(this);
    channelsList = (ListView) findViewById(R.id.channels_list);
    channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The channel's updatePrevNowNext runs before getCurentProgram is read, so the panel gets
        // the program as it stands after that update.
        ChannelItem channel = channelsAdapter.getChannelAt(position);
        channel.updatePrevNowNext();
        ((VideoPanel) findViewById(R.id.video_panel)).setProgram(channel, channel.getCurentProgram());
      }
    });
    channelsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row ID, not the position, is cast to int and passed on; the toast shows only when
        // addChannelToFavorites returns true.
        if (channelsAdapter.addChannelToFavorites((int) id)) {
          StaticDataHolder.sendToast(R.string.added_to_favorites);
        }
        // Returning true consumes the long-press, so no tap is delivered after it.
        return true;
      }
    });
    ((VideoPanel) findViewById(R.id.video_panel)).setActivity(this);

    // The adapter is registered app-wide and given this listener before populateAdapter can run in
    // either branch below.
    channelsAdapter = new ChannelsAdapter(this);
    StaticDataHolder.setChannelsAdapter(channelsAdapter);
    channelsAdapter.setListner(this);
    // Null only until a uid has been stored, so the dialog appears until the first successful
    // sign-in.
    if (StaticDataHolder.getCurrentAccountInfo() == null) {
      signIn();
    } else {
      channelsAdapter.populateAdapter();
    }
  }

  /** Asks for the account until both fields are filled, keeps it, then loads the channels. */
  private void signIn() {
    final View form = getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
    // Not cancelable, so the only way out is the sign-in button; an empty field reopens a fresh
    // dialog.
    new AlertDialog.Builder(this)
        .setTitle(R.string.sign_in)
        .setView(form)
        .setCancelable(false)
        .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only the uid is trimmed; the password is kept exactly as typed, so one made of
            // spaces counts as filled.
            String uid = ((EditText) form.findViewById(R.id.account_uid)).getText().toString().trim();
            String password = ((EditText) form.findViewById(R.id.account_password)).getText().toString();
            // Nothing is stored on this path, so getCurrentAccountInfo stays null and the next
            // dialog asks again.
            if (uid.isEmpty() || password.isEmpty()) {
              signIn();
            } else {
              StaticDataHolder.setCurrentAccountInfo(uid, password);
              channelsAdapter.populateAdapter();
            }
          }
        })
        .show();
  }

  @Override
  public void adapterPopulated() {
    Log.d(TAG, "Channels loaded: " + channelsAdapter.getCount());
    // The adapter has its arrays only once the list has loaded, so the list takes it here.
    if (channelsList.getAdapter() == null) {
      // adapterPopulated can be called again on a later reload; the check sets the adapter on the
      // first call only.
      channelsList.setAdapter(channelsAdapter);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /** Genre and favorites filters, once the list has loaded. */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Returning false leaves both items unhandled while the list has no adapter.
    if (channelsList.getAdapter() == null) {
      return false;
    }
    if (item.getItemId() == R.id.genre) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.genre)
          .setItems(channelsAdapter.getGenres(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Item 0 of getGenres clears the filter; any other index goes to setGenre as its
              // decimal string, e.g. item 3 gives setGenre("3").
              if (which == 0) {
                channelsAdapter.setNoFilter();
              } else {
                channelsAdapter.setGenre(String.valueOf(which));
              }
            }
          })
          .show();
    } else if (item.getItemId() == R.id.favorites_only) {
      // Asks for the opposite of the current state; if setFavoritesOnly refuses, the check mark
      // stays as it was and a toast says there are no favorites.
      if (channelsAdapter.setFavoritesOnly(!channelsAdapter.getFavoritesOnly())) {
        item.setChecked(channelsAdapter.getFavoritesOnly());
      } else {
        StaticDataHolder.sendToast(R.string.no_favorites);
      }
    }
    return true;
  }

  public void hideSystemUi() {
    // Sticky immersive mode hides the status and navigation bars; the action bar is hidden on its
    // own line because these flags don't cover it.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    getActionBar().hide();
  }

  public void showSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    getActionBar().show();
  }
}

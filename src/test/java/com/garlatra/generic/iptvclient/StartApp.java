package com.garlatra.generic.iptvclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import iptvstub.IptvStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, as README says: runs the stub API server on the port of the api_url setting,
 * starts MainActivity, signs in through its dialog (-Duid, -Dpassword; the stub's account by
 * default), waits for the channel list, prints every row and saves target/screenshot.png. With
 * -Dfault=down, server or broken the first loads fail until the toast shows, then the app retries.
 * -Dfavorite=ROW long-presses that row, -Dgenre=NAME picks that genre from the Genre menu and
 * -Dfavorites=true presses Favorites only, before the rows are printed. -Dplay=ROW then taps that
 * row, -Dprogram=N chooses the Nth program below the player and -Dfullscreen=true presses its
 * fullscreen button; what the player shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  static IptvStubServer startServer() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The port comes from api_url, so the app's requests reach the stub. stubs/data is read
    // relative to the working directory.
    IptvStubServer server = new IptvStubServer(Uri.parse(context.getString(R.string.api_url)).getPort(),
        new File("stubs/data"));
    server.start();
    return server;
  }

  /** Fills the app's sign-in dialog the way a user does and presses its button. */
  static void signIn(String uid, String password) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.account_uid)).setText(uid);
    ((EditText) dialog.findViewById(R.id.account_password)).setText(password);
    // The idle then runs what the click posted to the main looper.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper, where Volley hands its replies, until the condition holds. */
  static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Runs up to 500 rounds of 10 ms looper time plus 10 ms real sleep, about 5 s of each.
    // Volley's network threads run in real time.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      idle(10);
      Thread.sleep(10);
    }
    return condition.getAsBoolean();
  }

  /** Runs the main looper through millis of its time. */
  static void idle(long millis) {
    // Moves the looper's clock, so delayed retries and timers run without waiting in real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Media info for the host's player: archive streams last their program, live ones don't end. */
  static void registerStreams(ChannelItem channel) {
    for (int i = 0; i < channel.getProgramsCount(); i++) {
      EPGItem program = channel.getItemAt(i);
      // Durations are in milliseconds: -1 for IDs up to 0, the generated programs. 500 is the
      // preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channel.getPlayURL(program.getID())),
          new ShadowMediaPlayer.MediaInfo(program.getID() > 0 ? program.getDurationInSecs() * 1000 : -1, 500));
    }
  }

  @Test
  public void start() throws Exception {
    String fault = System.getProperty("fault"); // down, server or broken: the first loads fail
    // With down, no server runs until the first load's toast has shown.
    IptvStubServer server = "down".equals(fault) ? null : startServer();
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      if (server != null) {
        // Set before sign-in, so the first load already meets the fault.
        server.setFault(fault);
      }
      signIn(System.getProperty("uid", "1001"), System.getProperty("password", "demo"));
      final ListView list = (ListView) activity.findViewById(R.id.channels_list);
      if (fault != null) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; the server is mended");
        if (server == null) {
          server = startServer();
        }
        // Mended before the retry's delay runs out.
        server.setFault(null);
        idle(10000); // the retry
      }
      if (!waitUntil(() -> list.getAdapter() != null)) {
        System.out.println("No channel list: the sign-in or the server refused it (see the log)");
        return;
      }
      if (System.getProperty("favorite") != null) { // long-press that row
        // ROW counts from 1.
        int row = Integer.parseInt(System.getProperty("favorite")) - 1;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getItemIdAtPosition(row));
      }
      if (System.getProperty("genre") != null) { // picked in the Genre menu's dialog
        shadowOf(activity).clickMenuItem(R.id.genre);
        AlertDialog genres = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < genres.getListView().getCount(); i++) {
          // Matches the genre by its name in the dialog, not by its index.
          if (genres.getListView().getItemAtPosition(i).equals(System.getProperty("genre"))) {
            shadowOf(genres).clickOnItem(i);
          }
        }
      }
      if (Boolean.getBoolean("favorites")) { // the Favorites only menu item
        shadowOf(activity).clickMenuItem(R.id.favorites_only);
      }
      Thread.sleep(300); // the filter's thread
      // Delivers the filter's results on the main looper.
      shadowOf(Looper.getMainLooper()).idle();
      if (ShadowToast.getTextOfLatestToast() != null) {
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
      }
      // Waits for every visible row's logo so the screenshot shows them. With no rows it waits its
      // whole time.
      waitUntil(() -> {
        for (int i = 0; i < list.getChildCount(); i++) {
          if (((ImageView) list.getChildAt(i).findViewById(R.id.channelLogo)).getDrawable() == null) {
            return false;
          }
        }
        return list.getChildCount() > 0;
      });
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        // A null convertView builds each row afresh, so rows below the screen print too.
        View row = list.getAdapter().getView(i, null, list);
        System.out.printf("%2s. %-12s now %5s %-14s next %5s %s%n", text(row, R.id.txtRight),
            text(row, R.id.txtChannelName), text(row, R.id.current_program_time),
            text(row, R.id.current_program_title), text(row, R.id.next_program_time),
            text(row, R.id.next_program_title));
      }
      idle(1000); // the panel closes
      VideoPanel panel = (VideoPanel) activity.findViewById(R.id.video_panel);
      if (System.getProperty("play") != null) { // taps that row
        int row = Integer.parseInt(System.getProperty("play")) - 1;
        // Registered before the tap, so the player finds the streams when it opens them.
        registerStreams((ChannelItem) list.getItemAtPosition(row));
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        if (System.getProperty("program") != null) { // then that row of the details below the player
          ListView programs = (ListView) panel.findViewById(R.id.details_programs);
          int chosen = Integer.parseInt(System.getProperty("program")) - 1;
          // Counts from 1 too. Only a program that has started plays.
          programs.performItemClick(null, chosen, programs.getItemIdAtPosition(chosen));
        }
        if (Boolean.getBoolean("fullscreen")) {
          panel.findViewById(R.id.player_overlay_fullscreen).performClick();
        }
        // Enough looper time for the 500 ms preparation and the overlay's updates.
        idle(2000);
        System.out.println("Playing: " + text(panel, R.id.player_overlay_title) + " "
            + text(panel, R.id.player_overlay_time) + " / " + text(panel, R.id.player_overlay_length)
            + "; details: " + text(panel, R.id.details_title));
      }
      View screen = activity.getWindow().getDecorView();
      // The NATIVE graphics mode draws real pixels into this bitmap.
      Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(shot));
      // Written relative to the working directory; target must already exist.
      try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: target/screenshot.png");
    } finally {
      // Stopped even when a step throws, so the port is free for the next run.
      if (server != null) {
        server.stop();
      }
    }
  }
}

/*
 * Runs MainActivity under Robolectric against the local IPTV stub server and checks what the video
 * panel does as channels and programs are chosen, controls pressed, the panel dragged, the device
 * turned and the panel detached. Before each test, setUp starts the server, records every
 * MediaPlayer created, signs in, waits for the channel list and registers each channel's streams.
 * Rows are clicked through the channel list or through the panel's programs list, while touches
 * are dispatched straight to the panel in the panel's own coordinates. click, turn and touch run
 * the main looper after acting, so the asserts that follow see the settled views. tearDown stops
 * the server that setUp started.
 */
package com.garlatra.generic.iptvclient;

import static com.garlatra.generic.iptvclient.StartApp.idle;
import static com.garlatra.generic.iptvclient.StartApp.registerStreams;
import static com.garlatra.generic.iptvclient.StartApp.signIn;
import static com.garlatra.generic.iptvclient.StartApp.text;
import static com.garlatra.generic.iptvclient.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import iptvstub.IptvStubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPanelTest {
  private IptvStubServer server;
  private MainActivity activity;
  private ListView list;
  private VideoPanel panel;
  /**
   * Filled by the create listener, one shadow per MediaPlayer in creation order, so players.get(n)
   * is the n-th stream a test opened.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = StartApp.startServer();
    // Set before the activity is built, so no player created during startup is missed.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    list = (ListView) activity.findViewById(R.id.channels_list);
    panel = (VideoPanel) activity.findViewById(R.id.video_panel);
    signIn("1001", "demo");
    // Asserted so that a sign-in that never fills the list fails here, rather than later in a loop
    // over zero rows.
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    for (int i = 0; i < list.getCount(); i++) {
      registerStreams((ChannelItem) list.getItemAtPosition(i));
    }
    idle(1000);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void tapOnARowPlaysItsCurrentProgram() {
    // Nothing plays before the first tap.
    assertTrue(panel.isClosed());
    ChannelItem first = tap(0);
    EPGItem now = first.getCurentProgram();
    assertTrue(panel.isMaximized());
    assertEquals("First: " + now.getTitle(), text(panel, R.id.player_overlay_title));
    assertEquals(View.VISIBLE, panel.findViewById(R.id.player_overlay_loading).getVisibility());
    // start is the program's start in Unix seconds, since getTime() is in milliseconds: a start of
    // 5,400,000 ms gives start=5400. duration is also in seconds.
    assertEquals(DataSource.toDataSource("http://localhost:18080/live/first?u=1001&p=demo&start="
        + now.getStart().getTime() / 1000 + "&duration=" + now.getDurationInSecs()), players.get(0).getDataSource());
    idle(600);
    assertEquals(View.INVISIBLE, panel.findViewById(R.id.player_overlay_loading).getVisibility());
    assertTrue(panel.isPlaying());
    // The seek bar counts milliseconds: a 30-minute program of 1800 s gives a max of 1,800,000.
    assertEquals(now.getDurationInSecs() * 1000, ((SeekBar) panel.findViewById(R.id.player_overlay_seekbar)).getMax());
    assertFalse(text(panel, R.id.player_overlay_length).isEmpty());
    assertEquals(now.getStartHHMM() + " First: " + now.getTitle(), text(panel, R.id.details_title));
    // One row for each program the channel holds.
    assertEquals(first.getProgramsCount(), ((ListView) panel.findViewById(R.id.details_programs)).getCount());

    // Music has only untitled programs: its live stream plays.
    tap(5);
    // With no titled program to play, the URL carries no start or duration.
    assertEquals(DataSource.toDataSource("http://localhost:18080/live/music?u=1001&p=demo"), players.get(1).getDataSource());
    // Switching channel released the first player.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
  }

  @Test
  public void programChosenBelowThePlayerPlaysIfStartedAndTheNextFollows() {
    ChannelItem news = tap(1);
    idle(600);
    ListView programs = (ListView) panel.findViewById(R.id.details_programs);
    // The program's index in the channel's EPG; the test also uses it as the row of the same
    // program in details_programs.
    int now = news.getEPG().indexOfKey(news.getCurentProgram().getID());
    programs.performItemClick(null, now + 1, programs.getItemIdAtPosition(now + 1));
    // A program that has not started yet opens no player.
    assertEquals(1, players.size());

    EPGItem before = news.getItemAt(now - 1);
    programs.performItemClick(null, now - 1, programs.getItemIdAtPosition(now - 1));
    assertEquals("News 24: " + before.getTitle(), text(panel, R.id.player_overlay_title));
    // Idles through the earlier program's length plus the 600 ms that the other tests allow for
    // loading.
    idle(600 + before.getDurationInSecs() * 1000);
    // Three players: the channel tap, the earlier program, and the current program, which started
    // after it on its own.
    assertEquals(3, players.size());
    assertEquals("News 24: " + news.getCurentProgram().getTitle(), text(panel, R.id.player_overlay_title));
    // The current program's next has not started: nothing follows it.
    idle(600 + news.getCurentProgram().getDurationInSecs() * 1000);
    assertEquals(3, players.size());
  }

  @Test
  public void controlsPauseSeekOnReleaseAndHide() {
    tap(0);
    idle(600);
    View play = panel.findViewById(R.id.player_overlay_play);
    click(play);
    assertFalse(panel.isPlaying());
    assertEquals(R.drawable.ic_play_circle, shadowOf(play.getBackground()).getCreatedFromResId());
    click(play);
    assertTrue(panel.isPlaying());
    assertEquals(R.drawable.ic_pause_circle, shadowOf(play.getBackground()).getCreatedFromResId());

    SeekBar bar = (SeekBar) panel.findViewById(R.id.player_overlay_seekbar);
    // Uses the bar's position inside the panel, since touch() takes panel coordinates.
    int[] at = where(bar);
    touch(MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 4, at[1] + bar.getHeight() / 2);
    touch(MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() / 2, at[1] + bar.getHeight() / 2);
    // While the finger drags, the info text shows a time followed by a bracketed offset, such as
    // 5:00[+10:00].
    assertTrue(text(panel, R.id.player_overlay_info).matches("[0-9:]+\\[\\+[0-9:]+\\]"));
    // The player has not moved yet, because the seek waits for the finger to lift.
    assertTrue(players.get(0).getCurrentPositionRaw() < 5000);
    touch(MotionEvent.ACTION_UP, at[0] + bar.getWidth() / 2, at[1] + bar.getHeight() / 2);
    // The middle of the bar is the middle of the program.
    assertEquals(bar.getMax() / 2, bar.getProgress(), bar.getMax() / 100);
    // Once the finger is up, the player is within a second of the bar.
    assertEquals(bar.getProgress(), players.get(0).getCurrentPositionRaw(), 1000);

    // Just over five seconds without a touch hides the overlay.
    idle(5100);
    assertEquals(View.GONE, panel.findViewById(R.id.progress_overlay).getVisibility());
    // A down and an up at the same point with no move between them is a tap, not a drag, and it
    // brings the overlay back.
    touch(MotionEvent.ACTION_DOWN, 20, 120);
    touch(MotionEvent.ACTION_UP, 20, 120);
    assertEquals(View.VISIBLE, panel.findViewById(R.id.progress_overlay).getVisibility());
    idle(5100);
    assertEquals(View.GONE, panel.findViewById(R.id.progress_overlay).getVisibility());
  }

  @Test
  public void aStreamStillLoadingIsLeftAloneAndOneThatFailsIsReleasedWithAMessage() {
    ChannelItem first = (ChannelItem) list.getItemAtPosition(0);
    EPGItem now = first.getCurentProgram();
    // Gives the first channel's current URL a 3000 ms preparation delay and the program's length
    // as its media duration; idling 3100 ms then passes that delay by 100 ms, so the panel must
    // still be waiting when preparation ends.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getPlayURL(now.getID())),
        new ShadowMediaPlayer.MediaInfo(now.getDurationInSecs() * 1000, 3000));
    // Replaces the listener from setUp, so players still gets each new shadow exactly once.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
      players.add(shadow);
    });
    tap(0);
    idle(3100);
    assertTrue(panel.isPlaying());

    tap(1);
    // The second channel's stream fails with an I/O error while it is still loading.
    players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    assertEquals(View.INVISIBLE, panel.findViewById(R.id.player_overlay_loading).getVisibility());
    assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    // The failure is shown to the user as the error_playback text.
    assertEquals(activity.getString(R.string.error_playback), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fullscreenByButtonAndByRotationWithAutoRotateOn() {
    tap(0);
    idle(600);
    View button = panel.findViewById(R.id.player_overlay_fullscreen);
    click(button);
    // Fullscreen locks the screen to landscape on the sensor and hides the action bar; leaving
    // fullscreen frees the orientation again.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertFalse(activity.getActionBar().isShowing());
    assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(button.getBackground()).getCreatedFromResId());
    click(button);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertTrue(activity.getActionBar().isShowing());
    assertEquals(R.drawable.ic_fullscreen, shadowOf(button.getBackground()).getCreatedFromResId());

    OrientationManager sensor = OrientationManager.getInstance(activity);
    // ACCELEROMETER_ROTATION is set to 1 only further down; until then a turn to 90 degrees leaves
    // the action bar showing.
    turn(sensor, 90);
    assertTrue(activity.getActionBar().isShowing());
    // Goes back to 0, so the next report at 90 is again a turn away from 0.
    turn(sensor, 0);
    Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    turn(sensor, 90);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertFalse(activity.getActionBar().isShowing());
    turn(sensor, 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertTrue(activity.getActionBar().isShowing());
  }

  @Test
  public void panelDragsBetweenMaximizedAndMinimizedAndClosingReleasesThePlayer() {
    tap(0);
    idle(600);
    // Presses the video at (40, 120); the 40-pixel move that follows starts a drag, and the
    // overlay hides at once.
    touch(MotionEvent.ACTION_DOWN, 40, 120);
    touch(MotionEvent.ACTION_MOVE, 40, 160);
    assertEquals(View.GONE, panel.findViewById(R.id.progress_overlay).getVisibility());
    // Down 300 px in total: the stub DraggableView sets progress to 300 / range and on release
    // minimizes when that is above 0.5, which holds when range is under 600 px.
    touch(MotionEvent.ACTION_MOVE, 40, 420);
    touch(MotionEvent.ACTION_UP, 40, 420);
    assertTrue(panel.isMinimized());
    assertTrue(panel.isPlaying());

    // Near the bottom right, where the minimized view sits at half size, pivoted on its own bottom
    // right corner.
    int x = panel.getWidth() * 3 / 4;
    int y = panel.getHeight() - 40;
    touch(MotionEvent.ACTION_DOWN, x, y);
    // From minimized, progress is 1 - 300 / range, which is below 0.5 when range is under 600 px,
    // so the release maximizes.
    touch(MotionEvent.ACTION_MOVE, x, y - 300);
    touch(MotionEvent.ACTION_UP, x, y - 300);
    assertTrue(panel.isMaximized());

    touch(MotionEvent.ACTION_DOWN, 40, 120);
    touch(MotionEvent.ACTION_MOVE, 40, 420);
    touch(MotionEvent.ACTION_UP, 40, 420);
    touch(MotionEvent.ACTION_DOWN, x, y);
    // While minimized, a mostly sideways move shifts the view. A move of -200 passes the close
    // threshold of a quarter of the drag view's width when that view is under 800 px wide, and the
    // negative sign picks the left side.
    touch(MotionEvent.ACTION_MOVE, x - 200, y);
    touch(MotionEvent.ACTION_UP, x - 200, y);
    assertTrue(panel.isClosed());
    // Closing the panel released the player.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
  }

  @Test
  public void detachingThePanelReleasesThePlayerAndEndsItsUpdates() {
    tap(0);
    idle(600);
    ((ViewGroup) panel.getParent()).removeView(panel);
    // The player is released at detach, before the looper runs.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    idle(6000);
    // The panel's once-a-second update is no longer queued.
    assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
  }

  private ChannelItem tap(int row) {
    // Clicks the row with its own item id; the looper is not run here.
    list.performItemClick(null, row, list.getItemIdAtPosition(row));
    return (ChannelItem) list.getItemAtPosition(row);
  }

  /** ButterKnife's click listener takes the next click once the main looper has run. */
  private static void click(View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The sensor's report that the device is held at degrees, then the main looper runs. */
  private static void turn(OrientationManager sensor, int degrees) {
    sensor.onOrientationChanged(degrees);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Where view is inside the panel. */
  private int[] where(View view) {
    int[] viewAt = new int[2];
    int[] panelAt = new int[2];
    view.getLocationOnScreen(viewAt);
    panel.getLocationOnScreen(panelAt);
    // Screen coordinates minus the panel's: a view at (16, 300) in a panel at (0, 80) is at (16,
    // 220).
    return new int[] {viewAt[0] - panelAt[0], viewAt[1] - panelAt[1]};
  }

  /** A finger on the panel at x, y of it. */
  private void touch(int action, int x, int y) {
    MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
    panel.dispatchTouchEvent(event);
    // The event goes back to the pool once dispatched, so nothing may keep a reference to it.
    event.recycle();
    shadowOf(Looper.getMainLooper()).idle();
  }

}

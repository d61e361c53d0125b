/*
 * Drives MainActivity under Robolectric against a stub API server started for each test and
 * stopped after it, always going through the real sign-in dialog. StartApp's helpers fill that
 * dialog, run the main looper where replies arrive, and advance its clock so retries and timed
 * reloads happen without real waiting. The assertions read log lines and the latest toast as well
 * as list rows, so they depend on the exact log texts and tags the app writes. Accounts 1001 and
 * 1002 and the six channels come from the stub's data.
 */
package com.garlatra.generic.iptvclient;

import static com.garlatra.generic.iptvclient.StartApp.idle;
import static com.garlatra.generic.iptvclient.StartApp.signIn;
import static com.garlatra.generic.iptvclient.StartApp.text;
import static com.garlatra.generic.iptvclient.StartApp.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import iptvstub.IptvStubServer;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private IptvStubServer server;
  private MainActivity activity;
  private ListView list;

  @Before
  public void setUp() throws Exception {
    server = StartApp.startServer();
    // setup() takes the activity through create, start and resume; the tests expect no stored
    // account, so this leaves the sign-in dialog open for signIn to fill.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    list = (ListView) activity.findViewById(R.id.channels_list);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void signInShowsEveryChannelWithNowAndNext() throws Exception {
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    assertEquals(6, list.getAdapter().getCount());
    for (int i = 0; i < 6; i++) {
      View row = list.getAdapter().getView(i, null, list);
      // txtRight carries the 1-based row number: row i shows i + 1.
      assertEquals(String.valueOf(i + 1), text(row, R.id.txtRight));
      assertEquals(View.VISIBLE, row.findViewById(R.id.current_program_progress).getVisibility());
      assertFalse(text(row, R.id.current_program_time).isEmpty());
      // Music's untitled hourly programs end with the day: in its last hour there is no next.
      assertTrue(i == 5 || !text(row, R.id.next_program_time).isEmpty());
    }
    View first = list.getAdapter().getView(0, null, list);
    assertEquals("First", text(first, R.id.txtChannelName));
    assertNotEquals("", text(first, R.id.current_program_title));
    // Music has no programs in the stub's data: it gets untitled hourly ones.
    assertEquals("", text(list.getAdapter().getView(5, null, list), R.id.current_program_title));

    // The account is kept: the next start loads the list without asking.
    Dialog asked = ShadowDialog.getLatestDialog();
    ListView again = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
        .findViewById(R.id.channels_list);
    assertTrue(waitUntil(() -> again.getAdapter() != null));
    // The latest dialog is still the one from the first start, which shows the second onCreate
    // took the populateAdapter branch and built no dialog.
    assertEquals(asked, ShadowDialog.getLatestDialog());
  }

  @Test
  public void emptyFieldIsAskedAgain() {
    Dialog first = ShadowDialog.getLatestDialog();
    // An empty password makes signIn open a new dialog, so the latest dialog changes, stays
    // showing, and no account is stored.
    signIn("1001", "");
    assertNotSame(first, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNull(StaticDataHolder.getCurrentAccountInfo());
  }

  @Test
  public void wrongPasswordIsRefusedByTheServerAndNotRetried() throws Exception {
    signIn("1001", "wrong");
    assertTrue(waitUntil(() -> logged("IPTV/ChannelsAdapter", "Unexpected AuthFailureError") == 1));
    // 20 s of looper time is well beyond the 10 s waits that bring retries in the other tests, so
    // a single "Loading channels" line shows the auth failure was not retried.
    idle(20000);
    assertEquals(1, logged("IPTV/ChannelsAdapter", "Loading channels"));
    assertNull(list.getAdapter());
  }

  @Test
  public void loadErrorsAreToastedAndRetried() throws Exception {
    server.stop();
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> toasted(R.string.error_network_timeout)));
    // 2.8 s after the timeout still only one load has started, so the retry waits longer than
    // that.
    idle(2800);
    assertEquals(1, logged("IPTV/ChannelsAdapter", "Loading channels"));
    server = StartApp.startServer();
    // The restarted server answers the next load with a server-side error, which gets its own
    // toast.
    server.setFault("server");
    assertTrue(waitUntil(() -> toasted(R.string.error_server_side)));
    server.setFault("broken");
    idle(9800);
    assertEquals(2, logged("IPTV/ChannelsAdapter", "Loading channels"));
    // waitUntil keeps advancing the looper, which lets the pending retry meet the broken reply and
    // toast the parse error.
    assertTrue(waitUntil(() -> toasted(R.string.error_parse_reply)));
    server.setFault(null);
    // With the fault cleared, 10 s more of looper time reaches a retry that succeeds.
    idle(10000);
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    assertEquals(6, list.getAdapter().getCount());
  }

  @Test
  public void programsThatFailAfterTheChannelsCameAreAskedForAgain() throws Exception {
    final IptvStubServer first = server;
    // Registered on the shared adapter before sign-in, as the list has no adapter yet.
    StaticDataHolder.getChannelsAdapter().registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() { // the channels have come: the programs' call finds no server
        // The server == first check stops this from firing again after the restart; the null check
        // limits it to before the list is set.
        if (list.getAdapter() == null && server == first) {
          first.stop();
          server = null;
        }
      }
    });
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> logged("IPTV/Metrica", "EPGFULL_TIMEOUT") == 1));
    server = StartApp.startServer();
    // 3 s of looper time give the repeated programs request its chance against the new server.
    idle(3000);
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    assertEquals(6, list.getAdapter().getCount());
  }

  @Test
  public void listReloadsFiveMinutesBeforeTheEndOfTheDay() throws Exception {
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    long now = System.currentTimeMillis();
    // Advances to 2 s before 23:55 local. getEndOfDay(now + 5 min, -300) is the midnight that ends
    // the day current five minutes from now, minus 300 s; adding those five minutes picks the next
    // day's 23:55 when the test runs after 23:55. At 14:00 this idles until 23:54:58.
    idle(EPGDateTimeUtils.getEndOfDay(new Date(now + 300000), -300) * 1000 - now - 2000);
    assertEquals(1, logged("IPTV/ChannelsAdapter", "Loading channels"));
    // 4 s more crosses 23:55, and a second "Channels loaded" line shows the list was fetched
    // again.
    idle(4000);
    assertTrue(waitUntil(() -> logged("IPTV/MainActivity", "Channels loaded") == 2));
  }

  @Test
  public void setDateLoadsTheProgramsOfThatDay() throws Exception {
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    ChannelItem first = ((ChannelsAdapter) list.getAdapter()).getChannelAt(0);
    Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
    final boolean[] told = {false};
    list.getAdapter().registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        told[0] = true;
      }
    });
    server.setFault("server");
    // setDate returns true and the channel holds no programs until a reply arrives.
    assertTrue(first.setDate(yesterday));
    assertEquals(0, first.getProgramsCount());
    assertTrue(waitUntil(() -> logged("IPTV/ChannelItem", "ServerError") == 1));
    server.setFault(null);
    idle(10000);
    assertTrue(waitUntil(() -> told[0]));
    // Yesterday's EPG reaches at least 3 h (10800 s) past each end of the day: the first program
    // starts by midnight minus 3 h, and the last starts before and ends at or after the closing
    // midnight plus 3 h.
    assertTrue(first.getItemAt(0).getStart().getTime() / 1000 <= EPGDateTimeUtils.getStartOfDay(yesterday, -10800));
    EPGItem last = first.getItemAt(first.getProgramsCount() - 1);
    assertTrue(last.getStart().getTime() / 1000 < EPGDateTimeUtils.getEndOfDay(yesterday, 10800));
    assertTrue(last.getStop().getTime() / 1000 >= EPGDateTimeUtils.getEndOfDay(yesterday, 10800));

    // A reply that can't be parsed gives that day's untitled hourly programs.
    server.setFault("broken");
    first.setDate(yesterday);
    assertTrue(waitUntil(() -> first.getProgramsCount() > 0));
    // The generated programs have IDs up to 0 (for a 24-hour day, -23 to 0) and start at local
    // midnight of that day.
    assertTrue(first.getIdAt(0) <= 0);
    assertEquals(EPGDateTimeUtils.getStartOfDay(yesterday, 0), first.getItemAt(0).getStart().getTime() / 1000);
  }

  @Test
  public void genreChosenFromTheMenuFiltersTheList() throws Exception {
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    ChannelsAdapter adapter = (ChannelsAdapter) list.getAdapter();
    // Index 0 is "All channels", so the indices line up with MainActivity's which: choosing 3
    // calls setGenre("3") for Sport.
    assertArrayEquals(new String[] {"All channels", "General", "News", "Sport", "Music"}, adapter.getGenres());
    chooseGenre(3);
    assertTrue(waitUntil(() -> titles().equals("Sport 1, Sport Plus")));
    // A genre's first channel is in it too (News 24 is News' only one).
    chooseGenre(2);
    assertTrue(waitUntil(() -> titles().equals("News 24")));
    chooseGenre(0);
    assertTrue(waitUntil(() -> adapter.getCount() == 6));
    // From the unfiltered list, setGenreDown lands on Music, the last genre, and setGenreUp from
    // there goes back to all six channels.
    adapter.setGenreDown();
    assertTrue(waitUntil(() -> titles().equals("Music")));
    adapter.setGenreUp();
    assertTrue(waitUntil(() -> adapter.getCount() == 6));
  }

  @Test
  public void favoritesOnlyKeepsTheChosenGenre() throws Exception {
    signIn("1001", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    chooseGenre(3);
    // Favorites only narrows the chosen Sport genre rather than replacing it.
    shadowOf(activity).clickMenuItem(R.id.favorites_only);
    assertTrue(waitUntil(() -> titles().equals("Sport 1")));
    // No favorite is in News.
    chooseGenre(2);
    // News filtered to favorites is empty; turning favorites off afterwards keeps News.
    assertTrue(waitUntil(() -> titles().isEmpty()));
    shadowOf(activity).clickMenuItem(R.id.favorites_only);
    assertTrue(waitUntil(() -> titles().equals("News 24")));
  }

  @Test
  public void favoritesAreRefusedUntilALongPressAddsOne() throws Exception {
    // Account 1002 starts with no favorites, so the first toggle is refused with a toast and the
    // flag stays off.
    signIn("1002", "demo");
    assertTrue(waitUntil(() -> list.getAdapter() != null));
    shadowOf(activity).clickMenuItem(R.id.favorites_only);
    assertTrue(toasted(R.string.no_favorites));
    assertFalse(((ChannelsAdapter) list.getAdapter()).getFavoritesOnly());
    // The row's ID, not its position 4, is what reaches addChannelToFavorites.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 4, list.getItemIdAtPosition(4));
    assertTrue(toasted(R.string.added_to_favorites));
    // 999 matches no channel, so adding it returns false.
    assertFalse(((ChannelsAdapter) list.getAdapter()).addChannelToFavorites(999));
    shadowOf(activity).clickMenuItem(R.id.favorites_only);
    assertTrue(waitUntil(() -> titles().equals("Kids")));
  }

  private void chooseGenre(int index) {
    shadowOf(activity).clickMenuItem(R.id.genre);
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
  }

  private String titles() {
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Joins titles with ", " in list order; an empty list gives "".
      titles.append(i > 0 ? ", " : "").append(((ChannelItem) list.getAdapter().getItem(i)).getTitle());
    }
    return titles.toString();
  }

  private static long logged(String tag, String text) {
    // Every log line under tag whose message contains text is counted, so a repeated message
    // counts once per line.
    return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
  }

  private static boolean toasted(int resId) {
    // Only the latest toast is compared, so an earlier match stops counting once another toast
    // appears.
    return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
  }
}

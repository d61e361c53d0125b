package com.garlatra.generic.iptvclient;

import static com.garlatra.generic.iptvclient.StartApp.signIn;
import static com.garlatra.generic.iptvclient.StartApp.text;
import static com.garlatra.generic.iptvclient.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import iptvstub.IptvStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private IptvStubServer server;
  private ListView list;

  @Before
  public void setUp() throws Exception {
    server = StartApp.startServer();
    list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.channels_list);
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
      assertEquals(String.valueOf(i + 1), text(row, R.id.txtRight));
      assertEquals(View.VISIBLE, row.findViewById(R.id.current_program_progress).getVisibility());
      assertFalse(text(row, R.id.current_program_time).isEmpty());
      assertFalse(text(row, R.id.next_program_time).isEmpty());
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
    assertEquals(asked, ShadowDialog.getLatestDialog());
  }

  @Test
  public void emptyFieldIsAskedAgain() {
    Dialog first = ShadowDialog.getLatestDialog();
    signIn("1001", "");
    assertNotSame(first, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNull(StaticDataHolder.getCurrentAccountInfo());
  }

  @Test
  public void wrongPasswordIsRefusedByTheServer() throws Exception {
    signIn("1001", "wrong");
    assertTrue(waitUntil(() -> ShadowLog.getLogsForTag("IPTV/ChannelsAdapter").stream()
        .anyMatch(log -> log.msg.contains("AuthFailureError"))));
    assertNull(list.getAdapter());
  }
}

package com.garlatra.generic.iptvclient;

import java.util.Calendar;
import java.util.Date;

/**
 * Day bounds in the API's form: Unix seconds, shifted by an offset in seconds.
 */
public class EPGDateTimeUtils {
  private static Calendar startOfDay(Date date) {
    Calendar day = Calendar.getInstance();
    day.setTime(date);
    day.set(Calendar.HOUR_OF_DAY, 0);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day;
  }

  /** Local midnight that starts the day of date, plus offset seconds. */
  public static long getStartOfDay(Date date, int offset) {
    // Midnight leaves no milliseconds over, so the division is exact. An offset of -300 gives
    // 23:55 of the day before.
    return startOfDay(date).getTimeInMillis() / 1000 + offset;
  }

  /** Local midnight that ends the day of date, plus offset seconds. */
  public static long getEndOfDay(Date date, int offset) {
    Calendar day = startOfDay(date);
    // A calendar day, not 86400 seconds: on a daylight-saving change the day lasts 23 or 25 hours.
    day.add(Calendar.DAY_OF_MONTH, 1);
    return day.getTimeInMillis() / 1000 + offset;
  }
}

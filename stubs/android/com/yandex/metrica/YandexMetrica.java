/*
 * Stand-in for the AppMetrica analytics service, whose activation needs a key this project does
 * not have: the calls the app makes only write to the log; nothing is sent anywhere.
 */
package com.yandex.metrica;

import android.util.Log;

import java.util.Map;

public class YandexMetrica {
  private static final String TAG = "IPTV/Metrica";

  public static void reportEvent(String eventName) {
    Log.i(TAG, eventName);
  }

  public static void reportEvent(String eventName, Map<String, Object> attributes) {
    Log.i(TAG, eventName + " " + attributes.keySet());
  }

  public static void reportError(String message, Throwable error) {
    Log.w(TAG, message, error);
  }
}

/*
 * Turns the orientation sensor's degree readings into Configuration portrait or landscape and
 * calls the single listener only when that class changes. One enabled instance is kept per
 * application context, starting from the configuration's orientation.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held, from its sensor, and tells the listener when that turns
 * between portrait and landscape.
 */
public class OrientationManager extends OrientationEventListener {
  private static OrientationManager mInstance;
  private final Context mContext;
  private int orientation;
  private OrientationChangeListener listener;

  public interface OrientationChangeListener {
    void onOrientationChanged(int newOrientation);
  }

  private OrientationManager(Context ctx) {
    super(ctx, SensorManager.SENSOR_DELAY_NORMAL);
    mContext = ctx;
    // Starting from the configured orientation means a first reading that agrees with it fires no
    // callback.
    orientation = ctx.getResources().getConfiguration().orientation;
  }

  public static synchronized OrientationManager getInstance(Context ctx) {
    // Compared against the application context, so calls from different activities of one app
    // share a single instance.
    if (mInstance == null || mInstance.mContext != ctx.getApplicationContext()) {
      mInstance = new OrientationManager(ctx.getApplicationContext());
      mInstance.enable();
    }
    return mInstance;
  }

  public void setOrientationChangedListener(OrientationChangeListener listener) {
    this.listener = listener;
  }

  /** Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE. */
  public int getOrientation() {
    return orientation;
  }

  @Override
  public void onOrientationChanged(int degrees) {
    // The platform reports ORIENTATION_UNKNOWN when the device lies nearly flat; those readings
    // keep the last orientation.
    if (degrees == ORIENTATION_UNKNOWN) {
      return;
    }
    // Only readings strictly between 45 and 135 or 225 and 315 count as landscape: 90 gives
    // landscape, while 45, 350 or 0 give portrait.
    int newOrientation = (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315) ?
        Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    if (newOrientation != orientation) {
      orientation = newOrientation;
      if (listener != null) {
        listener.onOrientationChanged(orientation);
      }
    }
  }
}

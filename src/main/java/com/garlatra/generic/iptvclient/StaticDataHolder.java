/*
 * Holds process-wide state in two layers: an instance tied to the application context, owning the
 * Volley request queue and a bitmap-caching image loader, and static fields for the channel
 * adapter and a channel count. Several static methods read the context of the latest instance, so
 * getInstance must have run before getApiURL, getIconsBaseURL, the account calls or sendToast. The
 * account lives in a private shared-preferences file and is read back on each call.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * App-wide data: the Volley queue and image loader, the API and icons base URLs (settings.xml),
 * the signed-in account (kept in shared preferences) and the channel list adapter.
 */
public class StaticDataHolder {
  private static final String PREFS = "account";
  private static StaticDataHolder mInstance;
  /**
   * Static rather than per instance, so it survives a new holder being made for another context.
   */
  private static ChannelsAdapter channelsAdapter;
  private static int channelsTotal;

  private final Context mContext;
  private final RequestQueue mRequestQueue;
  private final ImageLoader mImageLoader;

  public static class AccountInfo {
    private final String uid;
    private final String password;

    AccountInfo(String uid, String password) {
      this.uid = uid;
      this.password = password;
    }

    public String getUid() {
      return uid;
    }

    public String getPassword() {
      return password;
    }
  }

  private StaticDataHolder(Context ctx) {
    mContext = ctx.getApplicationContext();
    mRequestQueue = Volley.newRequestQueue(mContext);
    mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
      // Sized 100 with no sizeOf override, so it holds up to 100 bitmaps counted by entry, not by
      // bytes.
      private final LruCache<String, Bitmap> cache = new LruCache<>(100);

      @Override
      public Bitmap getBitmap(String url) {
        return cache.get(url);
      }

      @Override
      public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
      }
    });
  }

  /** One holder for the application that ctx belongs to. */
  public static synchronized StaticDataHolder getInstance(Context ctx) {
    // Any context of the same application gets the same holder; only the first call or a different
    // application builds a new queue and cache.
    if (mInstance == null || mInstance.mContext != ctx.getApplicationContext()) {
      mInstance = new StaticDataHolder(ctx);
    }
    return mInstance;
  }

  public <T> void addToRequestQueue(Request<T> request) {
    mRequestQueue.add(request);
  }

  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  public static String getApiURL() {
    return mInstance.mContext.getString(R.string.api_url);
  }

  public static String getIconsBaseURL() {
    return mInstance.mContext.getString(R.string.icons_url);
  }

  private static SharedPreferences prefs() {
    return mInstance.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** The account the user signed in with, or null before the first sign-in. */
  public static AccountInfo getCurrentAccountInfo() {
    String uid = prefs().getString("uid", null);
    // A missing uid means no account; a stored uid without a password gives an empty password.
    return uid == null ? null : new AccountInfo(uid, prefs().getString("password", ""));
  }

  public static void setCurrentAccountInfo(String uid, String password) {
    // apply writes to disk later, but the in-memory preferences change at once, so
    // getCurrentAccountInfo sees the new account immediately.
    prefs().edit().putString("uid", uid).putString("password", password).apply();
  }

  public static ChannelsAdapter getChannelsAdapter() {
    return channelsAdapter;
  }

  public static void setChannelsAdapter(ChannelsAdapter adapter) {
    channelsAdapter = adapter;
  }

  public static void setChannelsTotal(int total) {
    channelsTotal = total;
  }

  public static void sendToast(int resId) {
    // Uses the application context, so callers need no activity to show a toast.
    Toast.makeText(mInstance.mContext, resId, Toast.LENGTH_SHORT).show();
  }
}

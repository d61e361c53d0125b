/*
 * Stand-in for the Android support library's ContextCompat (the support library is not served
 * by the registries here): only the member this app calls, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
  /**
   * Unlike the library, there is no fallback below API 21, where Context.getDrawable does not
   * exist.
   */
  public static Drawable getDrawable(Context context, int id) {
    return context.getDrawable(id);
  }
}

/*
 * Small colour helpers for views: a single-colour ColorStateList, and a colour with its alpha byte
 * replaced.
 */
package im.crisp.client.internal.util;

import android.content.res.ColorStateList;

public final class ColorUtils {
  private ColorUtils() {
  }

  public static ColorStateList toColorStateList(int color) {
    return ColorStateList.valueOf(color);
  }

  /**
   * Returns the colour with the given opacity, from 0 to 1.
   */
  public static int withAlpha(int color, float alpha) {
    // Example: 0xFF336699 at 0.5 gives round(127.5) = 128, so 0x80336699.
    return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
  }
}

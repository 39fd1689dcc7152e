/*
 * Reads a Parcelable of a given class from a Bundle on both old and new API levels.
 */
package im.crisp.client.internal.helper;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

public final class BundleHelper {
  private BundleHelper() {
  }

  @SuppressWarnings("deprecation")
  public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, Class<T> type) {
    // From API 33 the typed getter is used; before that the untyped result is cast, so a wrong
    // type throws ClassCastException and a missing key gives null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return bundle.getParcelable(key, type);
    }
    return type.cast(bundle.getParcelable(key));
  }
}

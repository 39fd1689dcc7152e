/*
 * Opens a URL in whatever app handles ACTION_VIEW for it; if no app does, startActivity throws
 * ActivityNotFoundException.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlUtils {
  private UrlUtils() {
  }

  public static void open(Context context, String url) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}

/*
 * Decides from the view's current configuration whether pressing Enter should send.
 */
package im.crisp.client.internal.util;

import android.content.res.Configuration;
import android.view.View;

public final class KeyboardUtils {
  private KeyboardUtils() {
  }

  /**
   * Returns whether Enter should send: true with a hardware keyboard, where Shift+Enter makes a line break.
   */
  public static boolean shouldSendOnEnter(View view) {
    Configuration configuration = view.getResources().getConfiguration();
    // Needs a QWERTY keyboard; only HARDKEYBOARDHIDDEN_YES counts as hidden, so NO and UNDEFINED
    // both allow sending.
    return configuration.keyboard == Configuration.KEYBOARD_QWERTY
        && configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
  }
}

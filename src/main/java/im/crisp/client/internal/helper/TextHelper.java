/*
 * Static helper for normalising text.
 */
package im.crisp.client.internal.helper;

import java.text.Normalizer;

public final class TextHelper {
  private TextHelper() {
  }

  /**
   * Returns the text in composed Unicode form, without surrounding white space.
   */
  public static String normalize(String text) {
    // NFC runs before trimming; a null text throws NullPointerException.
    return Normalizer.normalize(text, Normalizer.Form.NFC).trim();
  }
}

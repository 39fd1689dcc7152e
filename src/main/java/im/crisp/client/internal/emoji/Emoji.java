/*
 * Immutable picked emoji whose text UploadListener inserts, padded with spaces, into the input.
 */
package im.crisp.client.internal.emoji;

/**
 * An emoji picked in the emoji picker.
 */
public final class Emoji {
  private final String text;

  public Emoji(String text) {
    this.text = text;
  }

  public String toText() {
    return text;
  }
}

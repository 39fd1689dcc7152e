/*
 * Immutable text content typed "text"; ChatMessage.fromText returns no message for null or
 * zero-length text.
 */
package im.crisp.client.internal.content;

public final class TextContent extends Content {
  private final String text;

  public TextContent(String text) {
    super("text");
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean isDeliverable() {
    return false;
  }
}

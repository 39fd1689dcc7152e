/*
 * Base of all message content: each subclass passes its wire type to the constructor, and classOf
 * maps a wire type back to its class.
 */
package im.crisp.client.internal.content;

import java.io.Serializable;

/**
 * Content of a chat message. The type names the content class on the wire.
 */
public abstract class Content implements Serializable {
  private final String type;

  Content(String type) {
    this.type = type;
  }

  /**
   * Returns whether this content awaits an answer from the visitor.
   *
   * @return True if the content is deliverable.
   */
  public abstract boolean isDeliverable();

  /**
   * Returns the content class for a wire type.
   *
   * @param type wire type
   * @return the matching content class.
   */
  public static Class<? extends Content> classOf(String type) {
    // Any unrecognised type falls back to TextContent, while a null type throws
    // NullPointerException from the string switch.
    switch (type) {
      case "file":
        return FileContent.class;
      case "animation":
        return AnimationContent.class;
      default:
        return TextContent.class;
    }
  }
}

/*
 * Answers whether a chat message is read by asking the message itself.
 */
package im.crisp.client.internal.utils;

import im.crisp.client.internal.data.ChatMessage;

public final class MessageUtils {
  private MessageUtils() {
  }

  public static boolean isRead(ChatMessage message) {
    return message.isRead();
  }
}

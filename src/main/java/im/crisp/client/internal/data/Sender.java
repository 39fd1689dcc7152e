/*
 * Immutable author of a message, identified by a user id, which local messages from ChatMessage
 * leave null.
 */
package im.crisp.client.internal.data;

import java.io.Serializable;

/**
 * Author of a chat message. Messages written on this device have no user id.
 */
public final class Sender implements Serializable {
  private final String userId;

  public Sender(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}

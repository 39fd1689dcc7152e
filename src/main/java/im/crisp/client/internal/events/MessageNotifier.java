/*
 * Eagerly created singleton that forwards each message update to every SessionManager listener
 * through dispatch.
 */
package im.crisp.client.internal.events;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.session.SessionManager;

/**
 * Tells the session listeners about changes the cache makes to messages.
 */
public final class MessageNotifier {
  private static final MessageNotifier instance = new MessageNotifier();

  private MessageNotifier() {
  }

  public static MessageNotifier getInstance() {
    return instance;
  }

  public void notifyMessageUpdated(ChatMessage message) {
    // The message is passed on unchanged; UploadListener ignores it and recomputes the input state
    // from the cache.
    SessionManager.getInstance().dispatch(listener -> listener.onMessageUpdated(message));
  }
}

/*
 * Holds the joined session's id, whether feedback is requested and the session preferences (a
 * draft and a feedback switch). Gson fills the fields from a "session:joined" frame, and both
 * classes implement Serializable so the object can be written as a whole.
 */
package im.crisp.client.internal.network.events.inbound;

import java.io.Serializable;

/**
 * The session the relay joined this device to.
 */
public final class SessionJoinedEvent implements Serializable {
  private String sessionId;
  private boolean feedbackRequested;
  private Preferences preferences;

  public String getSessionId() {
    return sessionId;
  }

  public boolean isFeedbackRequested() {
    return feedbackRequested;
  }

  public Preferences getPreferences() {
    return preferences;
  }

  public static final class Preferences implements Serializable {
    private String draft;
    private boolean feedbackEnabled;

    public String getDraft() {
      return draft;
    }

    public boolean isFeedbackEnabled() {
      return feedbackEnabled;
    }
  }
}

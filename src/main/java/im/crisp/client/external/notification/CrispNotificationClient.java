/*
 * Holds the push notification Status enum; the private constructor prevents instances.
 */
package im.crisp.client.external.notification;

public final class CrispNotificationClient {
  private CrispNotificationClient() {
  }

  /**
   * Push notification status of a session.
   */
  public enum Status {
    NONE
  }
}

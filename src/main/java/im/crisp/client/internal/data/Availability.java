/*
 * Holds the Status type that onAvailabilityChanged receives.
 */
package im.crisp.client.internal.data;

public final class Availability {
  public enum Status {
  }
}

/*
 * Holds the operator Status type received by onOperatorStatus.
 */
package im.crisp.client.internal.events;

public final class OperatorEvent {
  public enum Status {
  }
}

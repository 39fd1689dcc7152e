/*
 * Enum of plan features, with DEBRANDING as its only constant.
 */
package im.crisp.client.internal.feature;

/**
 * Features a website's plan can enable.
 */
public enum Feature {
  DEBRANDING
}

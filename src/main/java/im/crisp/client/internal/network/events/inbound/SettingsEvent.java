/*
 * Carries the website settings that SessionManager parses from a "settings" frame with Gson and
 * saves to the cache before listeners see them. The flags tell whether the chat is locked, blocked
 * or has input disabled; features are checked by membership, and options is public for direct
 * reads.
 */
package im.crisp.client.internal.network.events.inbound;

import im.crisp.client.internal.feature.Feature;

import java.io.Serializable;
import java.util.List;

/**
 * Website settings, sent by the relay when a session joins.
 */
public final class SettingsEvent implements Serializable {
  private String websiteId;
  private String token;
  private boolean locked;
  private boolean blocked;
  private boolean inputDisabled;
  private List<Feature> features;
  public Options options;

  public String getWebsiteId() {
    return websiteId;
  }

  public String getToken() {
    return token;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public boolean isInputDisabled() {
    return inputDisabled;
  }

  public boolean hasFeature(Feature feature) {
    // A missing features list counts as having no features, so the result is false instead of an
    // exception.
    return features != null && features.contains(feature);
  }

  public static final class Options implements Serializable {
    public boolean filesEnabled;
    /** Name of the theme colour, as read by Appearance.ThemeColor. */
    public String color;
  }
}

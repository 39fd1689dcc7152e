/*
 * Message content holding an animation URL, typed "animation" and never deliverable.
 */
package im.crisp.client.internal.content;

import java.net.URL;

public final class AnimationContent extends Content {
  private final URL url;

  public AnimationContent(URL url) {
    super("animation");
    this.url = url;
  }

  @Override
  public boolean isDeliverable() {
    return false;
  }
}

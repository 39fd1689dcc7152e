/*
 * Immutable file content holding a name, a MIME type and a URL, typed "file" and never
 * deliverable. ChatMessage.fromFile refuses one whose URL is null.
 */
package im.crisp.client.internal.content;

import java.net.URL;

public final class FileContent extends Content {
  private final String name;
  private final String mimeType;
  private final URL url;

  public FileContent(String name, String mimeType, URL url) {
    super("file");
    this.name = name;
    this.mimeType = mimeType;
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public String getMimeType() {
    return mimeType;
  }

  public URL getUrl() {
    return url;
  }

  @Override
  public boolean isDeliverable() {
    return false;
  }
}

/*
 * Read-only holder of the relay's upload reply. UploadListener matches its id with the pending
 * upload, checks the allowed flag and then the byte size limit, and finally uploads to the signed
 * URL and attaches the resource URL.
 */
package im.crisp.client.internal.events;

import java.net.URL;

/**
 * The relay's answer to an upload request: whether the file is allowed, and where it goes.
 */
public final class UploadUrlEvent {
  private String id;
  private boolean allowed;
  private int sizeLimit;
  private URL signedUrl;
  private URL resourceUrl;

  public String getId() {
    return id;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public int getSizeLimit() {
    return sizeLimit;
  }

  public URL getSignedUrl() {
    return signedUrl;
  }

  public URL getResourceUrl() {
    return resourceUrl;
  }
}

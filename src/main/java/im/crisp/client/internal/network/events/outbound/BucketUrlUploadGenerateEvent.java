/*
 * Describes one file to upload: a fresh lowercase UUID, its name, MIME type, size and source Uri,
 * plus a URL set later through setUrl. The two factories read the metadata either with a content
 * query or through DocumentFile. Both pass it to create, which refuses incomplete or oversized
 * files. SessionManager serializes the whole object with Gson as the body of a
 * "bucket:url:upload:generate" frame.
 */
package im.crisp.client.internal.network.events.outbound;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * Asks the relay for an upload URL for a file; kept as the pending upload until it is sent.
 */
public final class BucketUrlUploadGenerateEvent implements Serializable {
  private final String id;
  private final String fileName;
  private final String mimeType;
  private final int size;
  /** The file's Uri, kept as a string since Uri is not serializable. */
  private final String uri;
  private URL url;

  private BucketUrlUploadGenerateEvent(String fileName, String mimeType, long size, Uri uri) {
    this.id = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
    this.fileName = fileName;
    this.mimeType = mimeType;
    // The cast cannot overflow, because create only passes sizes from 1 to Integer.MAX_VALUE.
    this.size = (int) size;
    this.uri = uri.toString();
  }

  /**
   * Reads name, size and type of a content Uri, such as a photo written through a FileProvider.
   *
   * @return the event, or null when they can't be read.
   */
  public static BucketUrlUploadGenerateEvent fromContentUri(Context context, Uri uri) {
    ContentResolver resolver = context.getContentResolver();
    String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
      // A null or empty cursor has no row to read, so no event can be built.
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      // Column 0 is DISPLAY_NAME and column 1 is SIZE, following the order of the columns array.
      return create(cursor.getString(0), resolver.getType(uri), cursor.getLong(1), uri);
    } catch (RuntimeException e) {
      // Provider failures such as a SecurityException end here as null too.
      return null;
    }
  }

  /**
   * Reads name, size and type of a document Uri, as returned by a picker.
   *
   * @return the event, or null when they can't be read.
   */
  public static BucketUrlUploadGenerateEvent fromDocumentUri(Context context, Uri uri) {
    DocumentFile file = DocumentFile.fromSingleUri(context, uri);
    if (file == null) {
      return null;
    }
    // The document's own type is used first; the resolver is only asked when DocumentFile reports
    // none.
    String type = file.getType();
    return create(file.getName(), type != null ? type : context.getContentResolver().getType(uri),
        file.length(), uri);
  }

  private static BucketUrlUploadGenerateEvent create(String name, String type, long size, Uri uri) {
    // Example: a file of 0 bytes, or one of 3 000 000 000 bytes, returns null, and so does a
    // missing name or type.
    if (name == null || type == null || size <= 0 || size > Integer.MAX_VALUE) {
      return null;
    }
    return new BucketUrlUploadGenerateEvent(name, type, size, uri);
  }

  public String getId() {
    return id;
  }

  public String getFileName() {
    return fileName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public int getSize() {
    return size;
  }

  public Uri getUri() {
    return Uri.parse(uri);
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  public URL getResourceUrl() {
    return url;
  }
}

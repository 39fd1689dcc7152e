/*
 * Sends one local file to a signed URL with an HTTP PUT on an AsyncTask worker thread, streaming
 * it from the ContentResolver in 8 KB chunks under a fixed Content-Length. doInBackground yields
 * an HTTP status or one of the local codes below. onPostExecute or onCancelled then reports to the
 * callback on the main thread, with any 2xx status counted as success.
 */
package im.crisp.client.internal.upload;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a file to its signed URL in the background; the callback hears the outcome on the main
 * thread.
 */
@SuppressWarnings("deprecation")
public final class UploadTask extends AsyncTask<Void, Void, Integer> {
  /** Code given when the source can't be read. */
  private static final int NOT_FOUND = 404;
  /** Code given when the upload was cancelled. */
  private static final int CANCELLED = 499;
  /** Code given when no answer came from the bucket. */
  private static final int NO_RESPONSE = -1;

  public interface Callback {
    void onUploadSuccess();

    void onUploadFailure(int responseCode);
  }

  private final Context context;
  private final Uri source;
  private final URL signedUrl;
  private final String mimeType;
  private final int size;
  private final Callback callback;

  public UploadTask(Context context, Uri source, URL signedUrl, String mimeType, int size, Callback callback) {
    // Keeps the application context, so a running task holds on to no Activity.
    this.context = context.getApplicationContext();
    this.source = source;
    this.signedUrl = signedUrl;
    this.mimeType = mimeType;
    this.size = size;
    this.callback = callback;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    InputStream input;
    try {
      input = context.getContentResolver().openInputStream(source);
    } catch (IOException | SecurityException e) {
      // A missing file and a revoked Uri grant both become NOT_FOUND, the same as a null stream.
      return NOT_FOUND;
    }
    if (input == null) {
      return NOT_FOUND;
    }
    try (InputStream in = input) {
      HttpURLConnection connection = (HttpURLConnection) signedUrl.openConnection();
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", mimeType);
      // size must equal the bytes the stream yields; otherwise HttpURLConnection throws
      // IOException, which ends as NO_RESPONSE.
      connection.setFixedLengthStreamingMode(size);
      try (OutputStream out = connection.getOutputStream()) {
        byte[] buffer = new byte[8192];
        // isCancelled is checked before each read, so a cancel stops the copy within one chunk,
        // and AsyncTask then calls onCancelled instead of onPostExecute.
        for (int read; !isCancelled() && (read = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, read);
        }
      }
      int code = connection.getResponseCode();
      connection.disconnect();
      return code;
    } catch (IOException e) {
      // Covers connecting, writing and reading the response alike.
      return NO_RESPONSE;
    }
  }

  @Override
  protected void onPostExecute(Integer code) {
    // Example: 201 succeeds, while 403, 404, 499 and -1 all fail with their code.
    if (code >= 200 && code < 300) {
      callback.onUploadSuccess();
    } else {
      callback.onUploadFailure(code);
    }
  }

  @Override
  protected void onCancelled(Integer code) {
    // The computed result is not used; any cancel is reported as CANCELLED.
    callback.onUploadFailure(CANCELLED);
  }
}


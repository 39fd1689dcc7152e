/*
 * Launches the camera app with a file in this app's cache as the destination, and hands that same
 * Uri back once a photo was taken. createOutputUri makes the file and its FileProvider Uri.
 * createIntent stores the Uri in outputUri and parseResult returns it, so both calls must go
 * through the same instance. The intent flags give the camera read and write grants on the Uri.
 */
package im.crisp.client.internal.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Opens the camera, which writes the photo to the output Uri. A taken photo gives that Uri,
 * a cancelled one Uri.EMPTY.
 */
public final class AttachmentTakeIntent extends ActivityResultContract<Uri, Uri> {
  private Uri outputUri;

  public AttachmentTakeIntent() {
  }

  public AttachmentTakeIntent(Uri outputUri) {
    this.outputUri = outputUri;
  }

  public Uri getOutputUri() {
    return outputUri;
  }

  /**
   * Creates a new file in the app's cache and returns its content Uri, or null when it can't.
   */
  public static Uri createOutputUri(Context context) {
    try {
      File directory = new File(context.getCacheDir(), "crisp_sdk_attachments");
      // The result of mkdirs is not checked; a missing directory makes createTempFile throw
      // IOException, which yields null.
      directory.mkdirs();
      File file = File.createTempFile("photo_", ".jpg", directory);
      // getUriForFile throws IllegalArgumentException when no configured path of that authority
      // covers the file, and the catch below turns that into null.
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  public Intent createIntent(Context context, Uri output) {
    outputUri = output;
    return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, output)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }

  @Override
  public Uri parseResult(int resultCode, Intent intent) {
    // The camera's result intent is not read; the photo is only found at outputUri.
    return resultCode == Activity.RESULT_OK ? outputUri : Uri.EMPTY;
  }
}

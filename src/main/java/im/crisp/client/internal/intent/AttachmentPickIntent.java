/*
 * Builds the document-picker request for attachments and turns its result into a Uri. Input
 * PICK_MEDIA limits the picker to images and videos, and any other number opens it to every type.
 * Only openable documents are offered, so the returned Uri can be opened as a stream.
 */
package im.crisp.client.internal.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Opens a picker: 30105 offers photos and videos, 29155 any file.
 * A cancelled pick gives Uri.EMPTY, a result without a Uri null.
 */
public final class AttachmentPickIntent extends ActivityResultContract<Integer, Uri> {
  public static final int PICK_MEDIA = 30105;

  @Override
  public Intent createIntent(Context context, Integer input) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
    // The input is unboxed here, so a null input throws NullPointerException.
    if (input == PICK_MEDIA) {
      return intent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
    }
    return intent.setType("*/*");
  }

  @Override
  public Uri parseResult(int resultCode, Intent intent) {
    if (resultCode != Activity.RESULT_OK) {
      return Uri.EMPTY;
    }
    return intent != null ? intent.getData() : null;
  }
}

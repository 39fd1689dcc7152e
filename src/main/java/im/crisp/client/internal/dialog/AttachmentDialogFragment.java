/*
 * Shows the attachment choices from a string array as a plain list and reports the picked row to
 * the parent fragment manager as a fragment result.
 */
package im.crisp.client.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Lets the user choose where an attachment comes from: the camera, or one of the two pickers.
 */
public final class AttachmentDialogFragment extends DialogFragment {
  /** Request key under which the choice is set as the fragment result. */
  public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.REQUEST";
  /** The choice: -1 camera, -2 photos and videos, -3 files. */
  public static final String RESULT_EXTRA = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

  public static AttachmentDialogFragment newInstance() {
    return new AttachmentDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(requireContext())
        .setItems(R.array.crisp_sdk_attachment_choices, (dialog, which) -> {
          Bundle result = new Bundle();
          // which is the zero-based row, so rows 0, 1 and 2 become -1, -2 and -3; the array
          // resource must list the choices in the order that RESULT_EXTRA documents.
          result.putInt(RESULT_EXTRA, -1 - which);
          // The result goes to the parent fragment manager, so a listener must be registered there
          // under REQUEST_KEY; AlertDialog dismisses the list once an item is picked.
          getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        })
        .create();
  }
}

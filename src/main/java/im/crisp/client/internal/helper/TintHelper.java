/*
 * Applies one colour to a text input's outline, its hint and its cursor.
 */
package im.crisp.client.internal.helper;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public final class TintHelper {
  private TintHelper() {
  }

  public static void tintInputLayout(TextInputLayout inputLayout, int color) {
    inputLayout.setBoxStrokeColor(color);
    inputLayout.setHintTextColor(ColorStateList.valueOf(color));
  }

  public static void tintEditText(EditText editText, int color) {
    // The cursor drawable getter exists only from API 29, so older devices keep their default
    // cursor, and so does a field that has no cursor drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && editText.getTextCursorDrawable() != null) {
      editText.getTextCursorDrawable().setTint(color);
    }
  }
}

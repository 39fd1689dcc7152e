/*
 * Recomputes the button's enabled state as hasText && !inputDisabled whenever either input
 * changes.
 */
package im.crisp.client.internal.helper;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.button.MaterialButton;

/**
 * Enables the send button while the input holds text and input isn't disabled.
 */
public final class SendButtonWatcher implements TextWatcher {
  private final MaterialButton sendButton;
  private boolean inputDisabled;
  private boolean hasText;

  public SendButtonWatcher(MaterialButton sendButton, boolean inputDisabled) {
    this.sendButton = sendButton;
    // hasText starts false, so the button starts disabled until the first text change, even if the
    // field already holds text.
    setInputDisabled(inputDisabled);
  }

  public void setInputDisabled(boolean inputDisabled) {
    this.inputDisabled = inputDisabled;
    sendButton.setEnabled(hasText && !inputDisabled);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Any character, spaces included, counts as text, so a field holding only spaces enables the
    // button.
    hasText = s.length() > 0;
    setInputDisabled(inputDisabled);
  }
}

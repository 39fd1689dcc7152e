/*
 * Turns session events into changes on one ComposeFragment. Upload replies start or reject the
 * file upload held as pending in ChatCache, message events recompute whether input is enabled,
 * emoji events edit the input, and settings or session events update the theme and feedback view.
 * Most handlers only post a private method through ThreadUtils.runOnUiThread, and many are left
 * empty. The listener reads and writes the fragment's package-visible members inputField,
 * pendingMessage, smileyButton and uploadTask directly.
 */
package im.crisp.client.internal.compose;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.Availability;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.emoji.Emoji;
import im.crisp.client.internal.events.OperatorEvent;
import im.crisp.client.internal.events.ReadEvent;
import im.crisp.client.internal.events.TypingEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.upload.UploadTask;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * Session callbacks for ComposeFragment. UI work is posted through ThreadUtils, and each posted
 * method checks attachment again because the fragment may be detached before it runs.
 */
class UploadListener implements SessionManager.Listener {

  /**
   * The fragment whose views and fields every handler touches; it is held for as long as the
   * listener lives.
   */
  final ComposeFragment composeFragment;

  UploadListener(ComposeFragment instance) {
    composeFragment = instance;
  }

  /**
   * The cache work and the creation of the UploadTask run on the thread that delivers the reply;
   * only view changes are posted.
   */
  @Override
  public void onUploadUrlGenerated(UploadUrlEvent upload) {
    // Returning here, before the id check, leaves the pending upload in the cache untouched.
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }

    // Retrieve the context
    Context context = composeFragment.requireContext();
    ChatCache chatCache = ChatCache.getInstance(context);
    BucketUrlUploadGenerateEvent pendingUpload = chatCache.getPendingUpload();

    // Only handle the response matching the pending upload
    if (pendingUpload == null || !pendingUpload.getId()
        .equals(upload.getId())) {
      // A mismatched reply returns without clearing, so the pending upload stays in place for its
      // own reply.
      return;
    }
    // A file exactly at the limit is accepted; only a larger one is rejected. The not-allowed
    // check runs first, so a disallowed upload reports unsupported even when it is also too large.
    // The log uses integer division by 1000 twice, so a limit of 10,500,000 bytes prints as 10MB.
    int maxSize = upload.getSizeLimit();
    int fileSize = pendingUpload.getSize();

    // Debug
    Log.d("UPLOAD", "(limit: " + (maxSize / 1000 / 1000) + "MB, resource: " + upload.getResourceUrl() + ")");
    if (!upload.isAllowed()) {
      // This only posts the error; the pending upload is cleared below right away, without waiting
      // for the error to be shown.
      ThreadUtils.runOnUiThread(this::showUploadNotAllowed);
    } else if (fileSize > maxSize) {
      // With a limit of 5,000,000 bytes, a 5,000,001-byte file is refused here, while a
      // 5,000,000-byte one goes on to attachUploadUrl with the pending upload and the resource
      // URL. When that returns true, progress is shown and an UploadTask is built from the file's
      // URI, the signed URL, the MIME type, the size and the fragment.
      ThreadUtils.runOnUiThread(this::showUploadTooLarge);
    } else {
      // Track pending event
      if (chatCache.attachUploadUrl(pendingUpload, upload.getResourceUrl())) {
        // Show progress
        ThreadUtils.runOnUiThread(this::showUploadProgress);

        // Upload the file
        composeFragment.uploadTask = new UploadTask(context, pendingUpload.getUri(),
            upload.getSignedUrl(), pendingUpload.getMimeType(), fileSize, composeFragment);
        // The task is stored on the fragment before it starts so that onStop can cancel it.
        composeFragment.uploadTask.execute();

        // Returning here keeps the pending upload in the cache for onUploadSuccess or
        // onUploadFailure. Every other path clears it below.
        return;
      }

      // A false result from attachUploadUrl hides the indicator and shows the generic error.
      ThreadUtils.runOnUiThread(this::showUploadError);
    }

    // After clearing, a repeated reply with the same id finds no pending upload and is dropped by
    // the check above.
    chatCache.clearPendingUpload();
  }

  @Override
  public void onEmojiPicked(Emoji emoji) {
    // The emoji is captured in the lambda; insertEmoji checks attachment when it finally runs.
    ThreadUtils.runOnUiThread(() -> insertEmoji(emoji));
  }

  @Override
  public void onMessageReceived(ChatMessage message) {
    // The message itself is not used; the input state is recomputed from the cached settings and
    // session.
    ThreadUtils.runOnUiThread(this::refreshInputOnMessageReceived);
  }

  @Override
  public void onFileSent(FileContent content) {

  }

  @Override
  public void onAnimationSent(AnimationContent content) {
    // Sending an animation refreshes the input in the same way as receiving a message.
    ThreadUtils.runOnUiThread(this::refreshInputOnAnimationSent);
  }

  @Override
  public void onMessageUpdated(ChatMessage message) {
    // An updated message also triggers the same cache-based refresh of the input state.
    ThreadUtils.runOnUiThread(this::refreshInputOnMessageUpdated);
  }

  @Override
  public void onMessageFailed(ChatMessage message) {
    // Any failed message shows the send-failed text, the same one used for ERROR_EMPTY.
    ThreadUtils.runOnUiThread(this::showMessageFailed);
  }

  @Override
  public void onMessageRemoved(ChatMessage message) {

  }

  @Override
  public void onMessageRead(ChatMessage message) {

  }

  @Override
  public void onMessageAcknowledged(ChatMessage message) {
    // Only the message sent from the input clears the field, so typed text stays until that
    // message is acknowledged.
    if (message.equals(composeFragment.pendingMessage)) {
      // ChatMessage equality compares ids only, and a null pendingMessage never matches, so
      // acknowledgements of other messages change nothing.
      composeFragment.pendingMessage = null;
      // This handler changes the field on the calling thread instead of posting through
      // ThreadUtils; passing null empties the field.
      composeFragment.inputField.setText(null);
    }
  }

  @Override
  public void onMessageDelivered(ChatMessage message) {

  }

  @Override
  public void onAvailabilityChanged(Availability.Status status) {

  }

  @Override
  public void onOperatorEvent(OperatorEvent operatorEvent) {

  }

  @Override
  public void onRead(ReadEvent readEvent) {

  }

  @Override
  public void onTyping(TypingEvent typingEvent) {

  }

  @Override
  public void onSocketDisconnected() {

  }

  @Override
  public void onOperatorLeft() {

  }

  @Override
  public void onEmojiPickerVisibility(boolean visible) {
    // Closing the emoji picker unchecks the smiley button without notifying the session.
    if (!visible) {
      ThreadUtils.runOnUiThread(this::uncheckSmiley);
    }
  }

  @Override
  public void onFeedbackVisibility(boolean visible) {
    // Only hiding is forwarded; showing the feedback view leaves the button state as it is.
    if (!visible) {
      ThreadUtils.runOnUiThread(this::uncheckFeedback);
    }
  }

  @Override
  public void onOperatorStatus(OperatorEvent.Status status) {

  }

  @Override
  public void onSessionLoaded() {

  }

  @Override
  public void onError(Throwable error) {

  }

  @Override
  public void onSocketConnected() {

  }

  @Override
  public void onSettingsUpdated(SettingsEvent updateSettingsEvent) {
    // Update interface's color to match the theme, the website, etc.
    ThreadUtils.runOnUiThread(() -> onSettingsChanged(updateSettingsEvent));
  }

  @Override
  public void onHelpdeskArticles(List<Helpdesk.Article> articles) {

  }

  private void onSettingsChanged(SettingsEvent settings) {
    // A settings update that arrives while the fragment is detached is dropped, not queued.
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }

    // Both calls get the same settings object, so neither falls back to the cache.
    composeFragment.applyTheme(settings);
    composeFragment.applySettings(settings);
  }

  @Override
  public void onMessagesRemoved(List<Long> fingerprints) {

  }

  @Override
  public void onSessionJoined(SessionJoinedEvent sessionJoinedEvent) {
    // The joined event is captured and handed to updateSession on the UI thread.
    ThreadUtils.runOnUiThread(() -> updateSession(sessionJoinedEvent));
  }

  @Override
  public void onSessionDataSet(String section, String payloads) {

  }

  @Override
  public void onSessionReset() {

  }

  @Override
  public void onFocusRequested() {
    ThreadUtils.runOnUiThread(this::focusInput);
  }

  @Override
  public void onChatOpened() {

  }

  @Override
  public void onChatClosed() {

  }

  @Override
  public void onBrowsingStarted() {

  }

  @Override
  public void onEmojiToggleRequested() {
    // Handles a toggle requested by the session; the button's current checked state decides the
    // new one.
    ThreadUtils.runOnUiThread(this::toggleSmiley);
  }

  @Override
  public void onBrowsingStopped() {

  }

  @Override
  public void onOperatorJoined() {

  }

  @Override
  public void onConversationCleared() {

  }

  private void updateSession(SessionJoinedEvent sessionJoinedEvent) {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }

    ChatCache chatCache = ChatCache.getInstance(composeFragment.requireContext());
    // The settings come from the cache, not from the event, so they are whatever was cached last,
    // paired with the session event just received.
    SettingsEvent settings = chatCache.getSettings();

    // Update interface
    composeFragment.updateFeedbackView(settings, sessionJoinedEvent);
  }

  /**
   * Update the input state from the cached settings and session.
   */
  private void refreshInputOnMessageReceived() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Retrieve session info
    ChatCache chatCache = ChatCache.getInstance(composeFragment.requireContext());
    SettingsEvent settings = chatCache.getSettings();
    SessionJoinedEvent session = chatCache.getSession();
    // isInputEnabled decides from both cached values and setInputEnabled applies the result;
    // refreshInputOnAnimationSent and refreshInputOnMessageUpdated repeat exactly these steps.
    composeFragment.setInputEnabled(composeFragment.isInputEnabled(settings, session));
  }

  /**
   * Update the input state from the cached settings and session.
   */
  private void refreshInputOnAnimationSent() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Retrieve session info
    Context context = composeFragment.requireContext();
    ChatCache chatCache = ChatCache.getInstance(context);
    SettingsEvent settings = chatCache.getSettings();
    SessionJoinedEvent session = chatCache.getSession();
    composeFragment.setInputEnabled(composeFragment.isInputEnabled(settings, session));
  }

  /**
   * Update the input state from the cached settings and session.
   */
  private void refreshInputOnMessageUpdated() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Retrieve session info
    Context context = composeFragment.requireContext();
    ChatCache chatCache = ChatCache.getInstance(context);
    SettingsEvent settings = chatCache.getSettings();
    SessionJoinedEvent session = chatCache.getSession();
    composeFragment.setInputEnabled(composeFragment.isInputEnabled(settings, session));
  }

  /**
   * Uncheck the feedback button.
   */
  private void uncheckFeedback() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Only the button's checked state changes; nothing is sent back to the session.
    composeFragment.setFeedbackChecked(false);
  }

  /**
   * Hide upload progress and show a generic error.
   */
  private void showUploadError() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.updateAttachmentProgress(false, false);
    // This is the generic error, reached when attachUploadUrl returns false.
    composeFragment.showGenericError();
  }

  /**
   * Hide upload progress and show the not allowed error.
   */
  private void showUploadNotAllowed() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.updateAttachmentProgress(false, false);
    // Used whenever the relay reports the upload as not allowed, whatever its size.
    composeFragment.showAttachmentError(ComposeFragment.ERROR_UNSUPPORTED);
  }

  /**
   * Hide upload progress and show the file too large error.
   */
  private void showUploadTooLarge() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.updateAttachmentProgress(false, false);
    // Used only when the file is allowed but larger than the size limit.
    composeFragment.showAttachmentError(ComposeFragment.ERROR_TOO_LARGE);
  }

  /**
   * Show upload progress.
   */
  private void showUploadProgress() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // This is the only call with both flags true, reached once attachUploadUrl succeeds.
    composeFragment.updateAttachmentProgress(true, true);
  }

  /**
   * Uncheck the smiley button.
   */
  private void uncheckSmiley() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.setSmileyChecked(false);
  }

  /**
   * Show the error for a message that could not be sent.
   */
  private void showMessageFailed() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.showAttachmentError(ComposeFragment.ERROR_EMPTY);
  }

  /**
   * Insert the picked emoji at the current selection of the input field.
   *
   * @param emoji Picked emoji.
   */
  private void insertEmoji(Emoji emoji) {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Surround with spaces
    String text = " " + emoji.toText() + " ";
    // Replace the current selection
    int cursorStart = composeFragment.inputField.getSelectionStart();
    int cursorEnd = composeFragment.inputField.getSelectionEnd();
    // Given the text "ab" with the cursor at 1, the replacement at 1..1 yields "a E b".
    Editable textEditable = composeFragment.inputField.getText();
    // Without a selection, start and end are equal and the emoji is inserted at the cursor; a
    // selection, made either way, is replaced, and without a cursor (-1) the emoji goes first. The
    // padding turns an emoji text "E" into " E ".
    textEditable.replace(Math.max(Math.min(cursorStart, cursorEnd), 0),
        Math.max(Math.max(cursorStart, cursorEnd), 0), text);
    // Toggle-off the emoji button
    composeFragment.setSmileyChecked(false);
  }

  /**
   * Toggle the smiley button state.
   */
  private void toggleSmiley() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    // Flips the button without calling back into SessionManager, since the request came from the
    // session.
    composeFragment.setSmileyChecked(
        !composeFragment.smileyButton.isChecked());
  }

  /**
   * Request input focus.
   */
  private void focusInput() {
    if (!FragmentUtils.isAttached(composeFragment)) {
      return;
    }
    composeFragment.inputField.requestFocus();
  }
}

package im.crisp.client.internal.compose;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.dialog.AttachmentDialogFragment;
import im.crisp.client.internal.feature.Feature;
import im.crisp.client.internal.helper.Appearance;
import im.crisp.client.internal.helper.BundleHelper;
import im.crisp.client.internal.helper.SendButtonWatcher;
import im.crisp.client.internal.helper.SystemHelper;
import im.crisp.client.internal.helper.TextHelper;
import im.crisp.client.internal.helper.TintHelper;
import im.crisp.client.internal.intent.AttachmentPickIntent;
import im.crisp.client.internal.intent.AttachmentTakeIntent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.upload.UploadTask;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.PermissionManager;
import im.crisp.client.internal.util.ThreadUtils;
import im.crisp.client.internal.util.UrlUtils;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * Compose fragment.
 * <p>
 * This is the interactive part of the composition area, which contains input text field, buttons etc.
 */
public final class ComposeFragment extends Fragment implements UploadTask.Callback {

  /**
   * Defines the list of allowed language codes among which one can be picked to
   * present the website when users tap on the SDK branding.
   */
  private static final List<String> SUPPORTED_LANGUAGES =
      Arrays.asList("en", "fr", "de", "es", "fi", "nl", "pt", "tr", "pl", "ru", "zh");

  /**
   * Error type used when a message could not be created.
   */
  static final int ERROR_EMPTY = 6;

  /**
   * Error type used when an upload could not be completed.
   */
  private static final int ERROR_NETWORK = 5;

  /**
   * Error type used for attachments that are not allowed.
   */
  static final int ERROR_UNSUPPORTED = 4;

  /**
   * Error type used for attachments that are too large.
   */
  static final int ERROR_TOO_LARGE = 3;

  /**
   * Error type used for generic upload failures.
   */
  private static final int ERROR_UPLOAD = 2;

  /**
   * Error type used when attachment launchers fail to open.
   */
  private static final int ERROR_LAUNCH = 1;

  /**
   * Error type used when an attachment flow is cancelled.
   */
  private static final int ERROR_CANCELLED = 0;

  /**
   * Root view, used to apply opacity.
   */
  private LinearLayout rootView;

  /**
   * Divider.
   * <p>
   * Either visible or {@link View#INVISIBLE}, so that it keeps its space in the layout.
   */
  private View attachmentDivider;

  /**
   * Input layout, used to apply the theme.
   */
  private TextInputLayout inputLayout;

  /**
   * Input text field.
   */
  TextInputEditText inputField;

  /**
   * Send button.
   * <p>
   * The color is theme dependant.
   */
  private MaterialButton sendButton;

  /**
   * Smiley button.
   * <p>
   * The color is theme dependant.
   */
  MaterialCheckBox smileyButton;

  /**
   * Attachment container.
   * <p>
   * Only shown when the website settings allow attachments.
   */
  private LinearLayout attachmentContainer;

  /**
   * Attachment button.
   * <p>
   * The color is theme dependant.
   */
  private Button attachmentButton;

  /**
   * Attachment file upload indicator.
   * <p>
   * Shown in place of the attachment button while an attachment file is being uploaded.
   */
  private LinearLayout attachmentProgressContainer;

  /**
   * Attachment file upload indicator (circular part).
   * <p>
   * The color is theme dependant.
   */
  private CircularProgressIndicator attachmentProgressIndicator;

  /**
   * Attachment file upload indicator (textual part).
   * <p>
   * The color is theme dependant.
   */
  private TextView attachmentProgressText;

  /**
   * Feedback button.
   * <p>
   * The color is theme dependant.
   */
  MaterialCheckBox feedbackCheckBox;

  /**
   * The send button should be disabled under specific circumstances, hence the input watcher.
   */
  private SendButtonWatcher inputWatcher;

  /**
   * Whether we ignore checkbox check changes.
   * <p>
   * Set to true when smiley or feedback button state is modified programmatically.
   */
  private boolean ignoreCheckChange;

  /**
   * Camera launcher, used for image capture.
   */
  private ActivityResultLauncher<Uri> cameraLauncher;

  /**
   * Attachment picker launcher.
   */
  private final ActivityResultLauncher<Integer> pickLauncher = registerForActivityResult(
      new AttachmentPickIntent(),
      uri -> onAttachmentPicked(uri));

  /**
   * Registered only between onResume and onPause, so session events that arrive while the fragment
   * is paused are not delivered here.
   */
  private final SessionManager.Listener uploadListener = new UploadListener(this);

  /**
   * Upload task, set when an attachment is chosen and uploaded.
   */
  UploadTask uploadTask;

  /**
   * Branding button.
   */
  private Button brandingButton;

  /**
   * Pending message.
   * <p>
   * Used to track message state.
   */
  ChatMessage pendingMessage;

  /**
   * Receives the choice made in AttachmentDialogFragment and is handed to the parent fragment
   * manager each time the dialog opens.
   */
  private final FragmentResultListener dialogResultListener =
      (requestKey, resultBundle) -> onDialogResult(requestKey, resultBundle);

  public ComposeFragment() {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Paired with unregister in onDetach; onResume also passes this same fragment to
    // PermissionManager.
    PermissionManager.getInstance().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Retrieve layout components by ID
    rootView = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
    attachmentDivider = rootView.findViewById(R.id.crisp_sdk_divider);
    inputLayout = rootView.findViewById(R.id.crisp_sdk_compose_input_layout);
    inputField = rootView.findViewById(R.id.crisp_sdk_compose_input_edittext);
    inputField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
    sendButton = rootView.findViewById(R.id.crisp_sdk_send);
    smileyButton = rootView.findViewById(R.id.crisp_sdk_smiley_button);
    attachmentContainer = rootView.findViewById(R.id.crisp_sdk_attachment);
    attachmentButton = rootView.findViewById(R.id.crisp_sdk_attachment_button);
    attachmentProgressContainer = rootView.findViewById(R.id.crisp_sdk_attachment_progress);
    attachmentProgressIndicator = rootView.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
    attachmentProgressText = rootView.findViewById(R.id.crisp_sdk_attachment_progress_text);
    feedbackCheckBox = rootView.findViewById(R.id.crisp_sdk_feedback_button);
    brandingButton = rootView.findViewById(R.id.crisp_sdk_branding);

    // Apply settings and theme
    applySettings(null);
    applyTheme(null);

    // Retrieve upload data
    BucketUrlUploadGenerateEvent pendingUpload = ChatCache.getInstance(requireContext()).getPendingUpload();
    // A restored pending upload that already has a resource URL has passed the allowed and size
    // checks and is being sent. Without one it is still waiting for its upload URL, so the
    // indicator shows the loading text.
    if (pendingUpload != null) {
      boolean uploadConfigured = pendingUpload.getResourceUrl() != null;
      updateAttachmentProgress(true, uploadConfigured);
    }

    // Prepare Camera intent launcher depending on provided state
    cameraLauncher = savedInstanceState == null
        ? registerForActivityResult(new AttachmentTakeIntent(), uri -> onPhotoTaken(uri))
        : registerForActivityResult(
            new AttachmentTakeIntent(BundleHelper.getParcelable(savedInstanceState,
                "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI", Uri.class)),
            uri -> onPhotoTaken(uri));

    return rootView;
  }

  @Override
  public void onDetach() {
    PermissionManager.getInstance().unregister(this);
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    SessionManager.getInstance().addListener(uploadListener);
    PermissionManager.getInstance().onResume(this);
  }

  @Override
  public void onPause() {
    SessionManager.getInstance().removeListener(uploadListener);
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The output URI is saved under the same key that onCreateView reads back. A camera result
    // delivered after the fragment is recreated then still refers to the file the camera wrote.
    outState.putParcelable("im.crisp.client.intent.AttachmentTakeIntent.STATE_URI",
        ((AttachmentTakeIntent) cameraLauncher.getContract()).getOutputUri());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    // Cancelling the task and clearing the pending upload keeps a recreated view from showing
    // progress for an upload that no longer runs. A pending upload still waiting for its URL has
    // no task yet and stays in the cache.
    if (uploadTask != null) {
      // Attempt to cancel any ongoing upload task.
      uploadTask.cancel(true);
      uploadTask = null;

      // Discard any pending upload
      ChatCache chatCache = ChatCache.getInstance(requireContext());
      chatCache.clearPendingUpload();

      // Update interface
      updateAttachmentProgress(false, false);
    }
    super.onStop();
  }

  /**
   * Applies the given settings to the compose view.
   *
   * @param settings configured settings
   * @see #applyTheme(SettingsEvent)
   */
  void applySettings(SettingsEvent settings) {
    if (settings == null) {
      settings = ChatCache.getInstance(requireContext()).getSettings();
    }

    // Determine whether the send button should be disabled under specific circumstances
    boolean shouldDisableInput = settings == null || settings.isInputDisabled();

    // Update input field state
    if (inputWatcher == null) {
      // The watcher is created and added only once; later calls just update its flag, so repeated
      // settings updates never stack text listeners. The click and check listeners below replace
      // the earlier ones on each call.
      inputWatcher = new SendButtonWatcher(sendButton, shouldDisableInput);
      inputField.addTextChangedListener(inputWatcher);
    } else {
      inputWatcher.setInputDisabled(shouldDisableInput);
    }
    inputField.setOnKeyListener((v, k, e) -> onEditorKey(v, k, e));
    sendButton.setOnClickListener(v -> onSendClick(v));
    smileyButton.setOnCheckedChangeListener((b, c) -> onSmileyToggled(b, c));
    attachmentButton.setOnClickListener(v -> openAttachmentDialog(v));
    feedbackCheckBox.setOnCheckedChangeListener((b, c) -> onFeedbackToggled(b, c));
    brandingButton.setOnClickListener(v -> onBrandingClick(v));
  }

  /**
   * Applies the given settings and theme to compose view.
   * <p>
   * Used as an abstraction to update the layout depending on the selected theme.
   *
   * @param settings configured settings
   * @see #applySettings(SettingsEvent)
   */
  final void applyTheme(SettingsEvent settings) {
    Context context = requireContext();
    ChatCache chatCache = ChatCache.getCachedInstance();

    if (settings == null) {
      settings = chatCache.getSettings();
    }

    // Extract colors from the theme
    Appearance.ThemeColor theme = Appearance.ThemeColor.getThemeColor();
    int regularColor = theme.getRegular(context);
    int shade100Color = theme.getShade100(context);
    int reverseColor = theme.getReverse(context);

    // Color of the feedback checkbox
    Resources resources = context.getResources();
    int feedbackCheckedColor = resources.getColor(R.color.crisp_sdk_chat_form_feedback_checked);

    // Apply colors to the input layout and field
    TintHelper.tintInputLayout(inputLayout, regularColor);
    TintHelper.tintEditText(inputField, regularColor);
    inputField.setHighlightColor(shade100Color);

    // Apply the input hint
    inputField.setHint(Appearance.Labels.composeHint(context, isInputAllowed(settings)));

    // Apply colors to the send button
    sendButton.setBackgroundTintList(ColorUtils.toColorStateList(regularColor));
    sendButton.setIconTint(ColorUtils.toColorStateList(reverseColor));
    String sendDescription = Appearance.Labels.sendButton(context);
    sendButton.setContentDescription(sendDescription);
    TooltipCompat.setTooltipText(sendButton, sendDescription);

    // Apply colors to the smiley button
    String smileyDescription = Appearance.Labels.smileyButton(context);
    smileyButton.setButtonTintList(Appearance.ThemeColor.getCheckableIconTint(context, regularColor));
    smileyButton.setContentDescription(smileyDescription);
    TooltipCompat.setTooltipText(smileyButton, smileyDescription);

    // Apply description to the attachment button
    String attachmentDescription = Appearance.Labels.attachmentButton(context);
    attachmentButton.setContentDescription(attachmentDescription);
    TooltipCompat.setTooltipText(attachmentButton, attachmentDescription);

    // Apply visibility to the attachment container based on settings
    attachmentContainer.setVisibility(isAttachmentVisible(settings) ? View.VISIBLE : View.GONE);

    // Apply colors to the progress indicator
    attachmentProgressIndicator.setIndicatorColor(regularColor);

    // Apply colors to the progress indicator track
    attachmentProgressIndicator.setTrackColor(ColorUtils.withAlpha(regularColor, 0.2F));

    // Apply colors to the progress text
    attachmentProgressText.setTextColor(regularColor);

    // Apply colors to the feedback checkbox
    String feedbackDescription = Appearance.Labels.feedbackButton(context);
    feedbackCheckBox.setButtonTintList(Appearance.ThemeColor.getCheckableIconTint(context, feedbackCheckedColor));
    feedbackCheckBox.setContentDescription(feedbackDescription);
    TooltipCompat.setTooltipText(feedbackCheckBox, feedbackDescription);

    // Add Crisp branding if needed
    updateBranding(settings);

    // Update feedback visibility
    SessionJoinedEvent session = chatCache.getSession();
    updateFeedbackView(settings, session);
  }

  /**
   * Returns whether typing a message is allowed with the given settings.
   *
   * @param settings current settings
   * @return True if the settings are known and neither locked nor blocked.
   */
  private boolean isInputAllowed(SettingsEvent settings) {
    // Null settings disallow input, which also selects the hint shown for disallowed input.
    return settings != null && !settings.isLocked() && !settings.isBlocked();
  }

  /**
   * Returns whether the attachment button should be shown depending on the current settings.
   *
   * @param settings configured settings
   * @return True if attachments are enabled, false otherwise.
   */
  private boolean isAttachmentVisible(SettingsEvent settings) {
    // settings.options is read without a null check, so any non-null settings must carry options.
    return settings != null && settings.options.filesEnabled;
  }

  /**
   * Returns whether the compose input should be enabled.
   *
   * @param settings last fetched settings
   * @param session  the connected session
   * @return True if input is allowed, feedback has not been requested and no deliverable is pending.
   */
  boolean isInputEnabled(SettingsEvent settings, SessionJoinedEvent session) {
    // This value is passed to setInputEnabled. Input stays enabled only while typing is allowed,
    // no feedback is requested, and the cache holds no deliverable.
    return isInputAllowed(settings) && !isFeedbackRequested(session) && !hasDeliverable();
  }

  /**
   * Returns whether feedback check box should be shown.
   *
   * @param session the connected session
   * @return True if feedback should be shown.
   */
  private boolean isFeedbackAllowed(SessionJoinedEvent session) {
    return session != null && session.getPreferences().isFeedbackEnabled();
  }

  /**
   * Returns whether feedback has been requested.
   *
   * @param session the connected session
   * @return True if feedback has been requested.
   */
  private boolean isFeedbackRequested(SessionJoinedEvent session) {
    return session != null && session.isFeedbackRequested();
  }

  /**
   * Returns whether the cache holds a deliverable.
   *
   * @return True if a deliverable has been found.
   */
  private boolean hasDeliverable() {
    return ChatCache.getCachedInstance().findFirstDeliverable() != null;
  }

  /**
   * Returns whether the branding should be hidden.
   *
   * @param settings current settings
   * @return True if the debranding feature is enabled.
   */
  private boolean isDebranded(SettingsEvent settings) {
    return settings != null && settings.hasFeature(Feature.DEBRANDING);
  }

  /**
   * Adds Crisp branding (if configured).
   *
   * @param settings current settings
   */
  private void updateBranding(SettingsEvent settings) {
    if (isDebranded(settings)) {
      brandingButton.setVisibility(View.GONE);
    } else {
      // Retrieve the context
      Context context = getContext();

      // Set the default branding text
      SpannableStringBuilder brandingBuilder = new SpannableStringBuilder(getString(R.string.crisp_sdk_branding));
      // The bold span covers characters 15 to 20 and the image span below replaces characters 10
      // to 14. The branding string resource must therefore be at least 21 characters long, or
      // setSpan throws IndexOutOfBoundsException. Rewording the string means moving these offsets.
      brandingBuilder.setSpan(
          new StyleSpan(Typeface.BOLD),
          15, 21,
          Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

      // Inject custom icon using setSpan
      if (context != null) {
        Drawable brandingDrawable =
            ContextCompat.getDrawable(context, R.drawable.crisp_sdk_branding);
        // ImageSpan draws the drawable inside its bounds, and a new drawable's bounds are empty.
        // Without setBounds the icon would not show; the intrinsic size keeps it unscaled.
        brandingDrawable.setBounds(
            0, 0, brandingDrawable.getIntrinsicWidth(), brandingDrawable.getIntrinsicHeight());
        ImageSpan brandingSpan = new ImageSpan(brandingDrawable);
        brandingBuilder.setSpan(brandingSpan, 10, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }

      brandingButton.setText(brandingBuilder);
      brandingButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens attachment dialog.
   *
   * @param v source view
   */
  private void openAttachmentDialog(View v) {
    // getParentFragmentManager throws IllegalStateException when the fragment is not attached,
    // hence the early return.
    if (!isAdded()) {
      return;
    }
    FragmentManager manager = getParentFragmentManager();
    manager.setFragmentResultListener(AttachmentDialogFragment.REQUEST_KEY, this, dialogResultListener);
    AttachmentDialogFragment.newInstance().show(manager, null);
  }

  /**
   * Performs a click on the send button.
   *
   * @param v source view
   */
  private void onSendClick(View v) {
    sendMessage();
  }

  /**
   * Handles the smiley button check change event.
   * <p>
   * Called whenever checkbox state has just changed.
   *
   * @param view  view on which the check change occurred
   * @param state new state
   */
  private void onSmileyToggled(CompoundButton view, boolean state) {
    // The flag is set by setSmileyChecked and setFeedbackChecked. It is cleared by the first
    // change event that reaches either listener, so a programmatic change does not call back into
    // SessionManager.
    if (ignoreCheckChange) {
      ignoreCheckChange = false;
      return;
    }
    SessionManager.getInstance().toggleEmojiPicker(true);
  }

  /**
   * Handles the feedback button check change event.
   * <p>
   * Called whenever checkbox state has just changed.
   *
   * @param view  view on which the check change occurred
   * @param state new state
   */
  private void onFeedbackToggled(CompoundButton view, boolean state) {
    if (ignoreCheckChange) {
      ignoreCheckChange = false;
      return;
    }
    SessionManager.getInstance().toggleFeedbackForm(true);
  }

  /**
   * Handles the branding button click event.
   * <p>
   * Called whenever the button had just been clicked.
   *
   * @param v view on which the tap occurred
   */
  private void onBrandingClick(View v) {
    openBrandingUrl();
  }

  /**
   * Handles the Enter key in the input field.
   *
   * @param v   source view
   * @param k   pressed key
   * @param evt key event
   * @return True if the editor key has been consumed.
   */
  private boolean onEditorKey(View v, int k, KeyEvent evt) {
    boolean handled = false;
    if ((evt != null) && (k == KeyEvent.KEYCODE_ENTER) && (evt.getAction() == KeyEvent.ACTION_DOWN)) {
      // Enter sends the message when enabled, Shift+Enter inserts a line break
      boolean sendWithEnter = KeyboardUtils.shouldSendOnEnter(v);
      // With send-on-Enter and no modifiers, non-empty text is sent and empty text is left to
      // default handling. With send-on-Enter off, or with Shift, a line break is appended. With
      // send-on-Enter and another modifier, nothing is consumed. Only ACTION_DOWN is acted on, so
      // one press does not act twice.
      if (sendWithEnter && evt.hasNoModifiers()) {
        Editable text = inputField.getText();
        if (Objects.requireNonNull(text).length() > 0) {
          sendMessage();
          handled = true;
        }
      } else if (!sendWithEnter || evt.isShiftPressed()) {
        inputField.append("\n");
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Uploads the attachment returned by the attachment picker.
   *
   * @param src attached image URI
   */
  private void onAttachmentPicked(Uri src) {
    uploadAttachment(src, false);
  }

  /**
   * Uploads the attachment returned by the camera launcher.
   *
   * @param src attached image URI
   */
  private void onPhotoTaken(Uri src) {
    uploadAttachment(src, true);
  }

  /**
   * Uploads the provided image by generating the corresponding upload payload and attempting
   * to send the {@link BucketUrlUploadGenerateEvent}.
   *
   * @param src        attached image URI.
   * @param fromCamera selects which upload event factory is used.
   */
  private void uploadAttachment(Uri src, boolean fromCamera) {
    // Uri.EMPTY is dropped without any message, while null shows the generic error. On success the
    // indicator shows the loading text until the upload URL arrives.
    if (!Uri.EMPTY.equals(src)) {
      if (src == null) {
        showGenericError();
        return;
      }
      Context context = getContext();
      // Generate the upload event to retrieve the upload url
      BucketUrlUploadGenerateEvent uploadEvent = context != null
          ? (fromCamera
          ? BucketUrlUploadGenerateEvent.fromContentUri(context, src)
          : BucketUrlUploadGenerateEvent.fromDocumentUri(context, src))
          : null;
      // Start uploading
      if (uploadEvent == null || !SessionManager.getInstance().requestUpload(uploadEvent)) {
        // Reached when there is no context, no upload event could be built, or SessionManager
        // refused the request. No progress is shown in that case.
        showGenericError();
        return;
      }
      // Update interface
      updateAttachmentProgress(true, false);
    }
  }

  private void onPermissionsResult(Map<String, Boolean> result) {
    // Only the camera grant matters. A denial or a missing entry leaves the screen unchanged and
    // shows no message.
    if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
      launchCamera();
    }
  }

  /**
   * Opens a camera app to take photo.
   * <p>
   * It generates a temporary URI to be used as an output.
   */
  private void launchCamera() {
    if (!FragmentUtils.isAttached(this)) {
      return;
    }
    Context context = requireContext();
    Uri dst = AttachmentTakeIntent.createOutputUri(context);
    // A null output URI shows the launch error instead of starting the camera.
    if (dst != null) {
      // Launch activity
      cameraLauncher.launch(dst);
    } else {
      showAttachmentError(ERROR_LAUNCH);
    }
  }

  /**
   * Updates the attachment progress state.
   *
   * @param active Whether progress should be shown.
   * @param isSending Whether progress means an image is being sent instead of loaded.
   */
  void updateAttachmentProgress(boolean active, boolean isSending) {
    // requireContext throws when the fragment is detached; the methods that post this call through
    // ThreadUtils check attachment first. The attachment button and the progress container are
    // always shown one at a time.
    Context context = requireContext();
    String text = (isSending) ? Appearance.Labels.attachmentSending(context)
        : Appearance.Labels.attachmentLoading(context);
    // Apply visibility
    if (active) {
      attachmentProgressText.setText(text);
      attachmentProgressContainer.setVisibility(View.VISIBLE);
      attachmentButton.setVisibility(View.GONE);
    } else {
      attachmentButton.setVisibility(View.VISIBLE);
      attachmentProgressContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Shows an error message for the given error type.
   *
   * @param errorType Error type to display.
   */
  void showAttachmentError(int errorType) {
    if (!FragmentUtils.isAttached(this)) {
      return;
    }

    final String error;

    // Retrieve the context
    Context context = requireContext();
    Resources resources = getResources();

    // Extract colors from the theme
    Appearance.ThemeColor theme = Appearance.ThemeColor.getThemeColor();

    // Define the Snackbar theme colors
    int backgroundColor = theme.getRegular(context);
    int foregroundColor = theme.getReverse(context);

    switch (errorType) {
      case ERROR_LAUNCH:
        error = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
        break;
      case ERROR_TOO_LARGE:
        error = Appearance.Labels.attachmentTooLarge(context);
        break;
      case ERROR_UNSUPPORTED:
        error = Appearance.Labels.attachmentNotAllowed(context);
        break;
      case ERROR_NETWORK:
        error = Appearance.Labels.attachmentUploadFailed(context);
        break;
      case ERROR_EMPTY:
        error = Appearance.Labels.messageSendFailed(context);
        break;
      // Fallback and default cases (eg. ERROR_UPLOAD, ERROR_CANCELLED) : generic errors
      default:
        // ERROR_CANCELLED gets its own text; ERROR_UPLOAD and any unknown code get the access
        // error text.
        error = errorType == ERROR_CANCELLED
            ? resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled)
            : resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
        break;
    }

    // Build the Snackbar
    Snackbar snack = Snackbar.make(attachmentButton, error, Snackbar.LENGTH_LONG);
    snack.setBackgroundTint(backgroundColor);
    snack.setTextColor(foregroundColor);
    snack.show();
  }

  /**
   * Shows a generic error message.
   */
  final void showGenericError() {
    showAttachmentError(ERROR_UPLOAD);
  }

  /**
   * Hides the attachment upload indicator.
   */
  private void hideAttachmentProgress() {
    // This runs on the UI thread after an upload callback, so the fragment may have been detached
    // by the time it runs.
    if (!FragmentUtils.isAttached(this)) {
      return;
    }
    updateAttachmentProgress(false, false);
  }

  /**
   * Hides the attachment upload indicator after a failed upload.
   */
  private void hideAttachmentProgressSafely() {
    if (!FragmentUtils.isAttached(this)) {
      return;
    }
    updateAttachmentProgress(false, false);
  }

  /**
   * Prefills the input field with the session draft when the field is empty.
   *
   * @param session current session
   */
  private void prefillDraft(SessionJoinedEvent session) {
    // Retrieve entered text
    Editable text = inputField.getText();
    String textValue = text != null ? text.toString() : "";
    String defaultValue = session != null
        ? session.getPreferences().getDraft()
        : null;

    // Only an empty field is filled, so typed text is never overwritten. Since textValue is empty
    // at this point, the equals check only skips an empty draft. Example: field "hi" with draft
    // "hello" stays "hi".
    if (!textValue.isEmpty() || defaultValue == null || defaultValue.equals(textValue))
      return;

    inputField.setText(defaultValue);
  }

  /**
   * Builds a text message from the input field and sends it.
   */
  void sendMessage() {
    // The field is not cleared here. UploadListener clears it when this pendingMessage is
    // acknowledged, so the text stays if sending fails. requireNonNull throws NullPointerException
    // if the field has no Editable.
    Editable textInput = inputField.getText();
    String text = TextHelper.normalize(Objects.requireNonNull(textInput).toString());

    ChatMessage message = ChatMessage.fromText(new TextContent(text));

    // A null message from ChatMessage.fromText shows the send-failed text.
    if (message != null) {
      pendingMessage = message;
      SessionManager.getInstance().sendMessage(pendingMessage);
    } else {
      // Update interface
      showAttachmentError(ERROR_EMPTY);
    }
  }

  /**
   * Handles the closure of attachment dialog.
   * <p>
   * Called on click on menu item defined in {@link AttachmentDialogFragment}.
   *
   * @param requestKey key used for scoping requests
   * @param bundle     result arguments
   */
  private void onDialogResult(String requestKey, Bundle bundle) {
    // A bundle without this key yields 0, which matches no case, so nothing is launched.
    int result = bundle.getInt(AttachmentDialogFragment.RESULT_EXTRA);
    ActivityResultLauncher<Integer> launcher = null;
    int pickType = 0;
    switch (result) {
      // Camera
      case -1:
        if (!FragmentUtils.isAttached(this))
          break;

        Context context = requireContext();
        PermissionManager permissionHelper = PermissionManager.getInstance();
        // When no request is needed the camera opens at once. Otherwise it opens only from
        // onPermissionsResult, after a grant.
        if (permissionHelper.shouldRequest(context, Manifest.permission.CAMERA)) {
          permissionHelper.request(
              this,
              new String[] {Manifest.permission.CAMERA},
              getString(R.string.crisp_sdk_permission_camera_title, SystemHelper.getApplicationName(context)),
              getString(R.string.crisp_sdk_permission_camera_why),
              Appearance.ThemeColor.getThemeColor().getRegular(context),
              permissions -> onPermissionsResult(permissions));
        } else {
          launchCamera();
        }
        break;
      // Both picker choices use the same launcher and differ only in the integer passed to
      // AttachmentPickIntent.
      case -2:
        launcher = pickLauncher;
        pickType = AttachmentPickIntent.PICK_MEDIA;
        break;
      case -3:
        launcher = pickLauncher;
        pickType = 29155;
        break;
    }
    if (launcher != null)
      launcher.launch(pickType);
  }

  /**
   * Enable or disable the input under specific circumstances.
   *
   * @param inputEnabled Whether the input should be enabled.
   */
  void setInputEnabled(boolean inputEnabled) {
    // Toggle input state
    inputField.setEnabled(inputEnabled);
    // A disabled state also dims the whole compose area to 25% opacity.
    sendButton.setEnabled(inputEnabled);
    smileyButton.setEnabled(inputEnabled);
    attachmentButton.setEnabled(inputEnabled);
    feedbackCheckBox.setEnabled(inputEnabled);
    // Apply opacity change
    rootView.setAlpha(inputEnabled ? 1.0F : 0.25F);
  }

  /**
   * Sets the checked state of the smiley button without notifying the session.
   *
   * @param smileyChecked New checked state.
   */
  void setSmileyChecked(boolean smileyChecked) {
    // The flag must be set before setChecked, because the change listener consumes it. It is set
    // only when the state changes, since setChecked fires no event otherwise.
    ignoreCheckChange = smileyButton.isChecked() != smileyChecked;
    smileyButton.setChecked(smileyChecked);
  }

  /**
   * Sets the checked state of the feedback button without notifying the session.
   *
   * @param feedbackChecked New checked state.
   */
  void setFeedbackChecked(boolean feedbackChecked) {
    ignoreCheckChange = feedbackCheckBox.isChecked() != feedbackChecked;
    feedbackCheckBox.setChecked(feedbackChecked);
  }

  /**
   * Toggle divider visibility.
   *
   * @param dividerEnabled New visibility state.
   */
  void setDividerVisible(boolean dividerEnabled) {
    attachmentDivider.setVisibility(dividerEnabled ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Updates the input state, the draft and the feedback button from settings and session.
   *
   * @param settings configured settings
   * @param session  current session
   */
  void updateFeedbackView(SettingsEvent settings, SessionJoinedEvent session) {
    // Apply input state
    setInputEnabled(isInputEnabled(settings, session));
    // Prefill draft message
    prefillDraft(session);
    // Apply feedback button visibility
    feedbackCheckBox.setVisibility(isFeedbackAllowed(session) ? View.VISIBLE : View.GONE);
  }

  /**
   * Opens the branding URL using the most relevant language of the current system.
   */
  private void openBrandingUrl() {
    // Retrieve the context
    Context context = getContext();
    SettingsEvent settings = ChatCache.getCachedInstance().getSettings();
    // Nothing opens without a context or cached settings, since the URL needs the website ID and
    // token.
    if (context == null || settings == null)
      return;

    String websiteId = settings.getWebsiteId();
    String token = settings.getToken();

    // Determine the first preferred language that is supported.
    String lang = null;
    // Picks the first system language, in preference order, that appears in SUPPORTED_LANGUAGES,
    // matching whole codes only. Example: ["it", "de", "fr"] gives "de", while ["it"] falls back
    // to the first entry, "en".
    for (ListIterator<String> langIterator = SystemHelper.getLanguages(true).listIterator(); lang == null && langIterator.hasNext(); ) {
      String next = langIterator.next();
      if (SUPPORTED_LANGUAGES.contains(next))
        lang = next;
    }
    // Fall back to English if no language could be resolved.
    if (lang == null)
      lang = SUPPORTED_LANGUAGES.get(0);

    // Open the URI to be handled by the relevant handler (web browser).
    UrlUtils.open(context, getString(R.string.crisp_sdk_branding_url, lang, websiteId, token));
  }

  @Override
  public void onUploadSuccess() {
    // Lookup pending upload
    ChatCache chatCache = ChatCache.getCachedInstance();
    // The pending upload carries the file name, type and resource URL set by UploadListener.
    // Without it no file message can be built, and the network error is shown instead.
    BucketUrlUploadGenerateEvent pendingUpload = chatCache.getPendingUpload();

    if (pendingUpload != null) {
      // Create message
      ChatMessage message = ChatMessage.fromFile(new FileContent(pendingUpload.getFileName(),
          pendingUpload.getMimeType(),
          pendingUpload.getResourceUrl()));
      if (message != null) {
        // Send message
        SessionManager.getInstance().sendMessage(message);
      } else {
        showAttachmentError(ERROR_EMPTY);
      }
    } else {
      showAttachmentError(ERROR_NETWORK);
    }

    // Discard any pending upload
    uploadTask = null;
    // The pending upload is cleared on every outcome, so a later onCreateView does not restore a
    // finished upload.
    chatCache.clearPendingUpload();

    // Update interface
    ThreadUtils.runOnUiThread(this::hideAttachmentProgress);
  }

  @Override
  public void onUploadFailure(int responseCode) {
    int error;
    // Example: 404 maps to the generic upload text, 499 to the cancelled text, and 500 or any
    // other code to the network failure text.
    switch (responseCode) {
      case 404:
        error = ERROR_UPLOAD;
        break;
      case 499:
        error = ERROR_CANCELLED;
        break;
      default:
        error = ERROR_NETWORK;
    }

    // Update interface
    showAttachmentError(error);

    // Debug
    Log.d("UPLOAD", "FAILURE: " + responseCode);

    // Discard any pending upload
    uploadTask = null;
    // Same clean-up as in onUploadSuccess; only the indicator reset is posted to the UI thread.
    ChatCache.getCachedInstance().clearPendingUpload();

    // Update interface
    ThreadUtils.runOnUiThread(this::hideAttachmentProgressSafely);
  }
}

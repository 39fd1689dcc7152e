/*
 * Robolectric tests that launch ChatActivity against local RelayServer instances and drive the
 * ComposeFragment it hosts. The settings and preferences JSON given to each relay decide the
 * input's hint, enablement, attachment button, branding, feedback checkbox and send tint. Tests
 * type, send, pick attachments and toggle pickers, then read back what the relay stored or which
 * snackbar appeared. start launches the activity only for the first relay; later relays are joined
 * by connecting SessionManager to them. Every relay is stopped in tearDown.
 */
package im.crisp.client.internal.compose;

import static im.crisp.client.TestSupport.launch;
import static im.crisp.client.TestSupport.resetSingletons;
import static im.crisp.client.TestSupport.settle;
import static im.crisp.client.TestSupport.startRelay;
import static im.crisp.client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import im.crisp.client.ChatActivity;
import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.emoji.Emoji;
import im.crisp.client.internal.helper.Appearance;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.upload.UploadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ComposeFragmentTest {
  /**
   * Files enabled and color red give the attachment button and the red send tint; the token is
   * what the branding URL carries.
   */
  private static final String SETTINGS = "{\"token\":\"tok\",\"features\":[],\"options\":{\"filesEnabled\":true,\"color\":\"red\"}}";
  /**
   * The draft fills the input at launch, and feedbackEnabled shows the feedback checkbox.
   */
  private static final String PREFERENCES = "{\"draft\":\"my draft\",\"feedbackEnabled\":true}";

  /**
   * Every relay started here, launched against or not, is stopped in tearDown.
   */
  private final List<RelayServer> relays = new ArrayList<>();
  private ActivityController<ChatActivity> controller;
  private ComposeFragment fragment;

  @Before
  public void setUp() throws Exception {
    resetSingletons();
    // Lets .png names resolve to image/png for the attachment checks.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    start(SETTINGS, PREFERENCES);
  }

  @After
  public void tearDown() throws Exception {
    for (RelayServer relay : relays) {
      relay.stop();
    }
  }

  private RelayServer start(String settings, String preferences) throws Exception {
    RelayServer relay = startRelay(settings, preferences);
    relays.add(relay);
    // Only the first relay launches the activity; later calls just start a server that a test
    // connects to itself.
    if (controller == null) {
      controller = launch(relay);
      fragment = (ComposeFragment) activity().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
    return relay;
  }

  private void recreate() {
    // The fragment is rebuilt, so the old reference must be fetched again or tests would act on
    // the destroyed instance.
    controller.recreate();
    fragment = (ComposeFragment) activity().getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  private ChatActivity activity() {
    return controller.get();
  }

  private <T extends View> T view(int id) {
    return activity().findViewById(id);
  }

  private String sessionId() {
    // Throws NullPointerException once the cache holds no session.
    return ChatCache.getCachedInstance().getSession().getSessionId();
  }

  /** Returns the text of the snackbar shown last. */
  private String snackbar() {
    // Lets posted UI work run first so that a snackbar just requested is already attached.
    settle();
    List<String> texts = new ArrayList<>();
    collect(activity().getWindow().getDecorView(), texts);
    // The depth-first walk lists later children last, so the final text is taken; null when no
    // snackbar exists.
    return texts.isEmpty() ? null : texts.get(texts.size() - 1);
  }

  private static void collect(View view, List<String> texts) {
    if (view.getId() == com.google.android.material.R.id.snackbar_text) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /**
   * Writes size zero bytes; only the size and the extension matter to the checks.
   */
  private Uri file(String name, int size) throws Exception {
    File dir = new File(activity().getCacheDir(), "crisp_sdk_attachments");
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[size]);
    }
    return FileProvider.getUriForFile(activity(), "im.crisp.client.fileprovider", file);
  }

  /** Opens the attachment dialog and picks a choice; returns the request the fragment started. */
  private ShadowActivity.IntentForResult choose(int choice) {
    // The dialog items are indexed: 0 starts the camera flow, 1 is used with a cancelled result,
    // and 2 is the picker that pick() uses. Null is returned when nothing was started.
    view(R.id.crisp_sdk_attachment_button).performClick();
    settle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    settle();
    return shadowOf(activity()).getNextStartedActivityForResult();
  }

  private void pick(Uri uri) {
    ShadowActivity.IntentForResult request = choose(2);
    // Hands the URI back as if the chooser returned it; a null URI gives the read error.
    shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private String progressText() {
    // Null while the progress row is hidden, else its label.
    return view(R.id.crisp_sdk_attachment_progress).getVisibility() == View.VISIBLE
        ? ((TextView) view(R.id.crisp_sdk_attachment_progress_text)).getText().toString() : null;
  }

  @Test
  public void looksAndStateFromSettingsAndSession() throws Exception {
    assertEquals("Compose your message…", fragment.inputField.getHint().toString());
    assertEquals("my draft", fragment.inputField.getText().toString());
    assertTrue(fragment.inputField.isEnabled());
    assertEquals(View.VISIBLE, view(R.id.crisp_sdk_attachment).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.crisp_sdk_branding).getVisibility());
    assertEquals(View.VISIBLE, fragment.feedbackCheckBox.getVisibility());
    assertEquals(Appearance.ThemeColor.RED.getRegular(activity()),
        view(R.id.crisp_sdk_send).getBackgroundTintList().getDefaultColor());

    // Another relay's settings: locked, debranded, no files, no feedback
    RelayServer locked = start("{\"locked\":true,\"features\":[\"DEBRANDING\"],\"options\":{\"filesEnabled\":false}}",
        "{\"feedbackEnabled\":false}");
    String before = sessionId();
    SessionManager.getInstance().connect(URI.create(locked.getUrl()));
    // Connecting to another relay joins a new session, seen as a change of session id.
    waitFor(() -> !sessionId().equals(before));
    settle();
    assertEquals("Messaging is not available", fragment.inputField.getHint().toString());
    assertFalse(fragment.inputField.isEnabled());
    assertEquals(View.GONE, view(R.id.crisp_sdk_attachment).getVisibility());
    assertEquals(View.GONE, view(R.id.crisp_sdk_branding).getVisibility());
    assertEquals(View.GONE, fragment.feedbackCheckBox.getVisibility());
    // The new preferences carry no draft, and the field keeps its text.
    assertEquals("my draft", fragment.inputField.getText().toString());
  }

  @Test
  @Config(qualifiers = "qwerty")
  public void sendText() {
    View send = view(R.id.crisp_sdk_send);
    fragment.inputField.setText("");
    assertFalse(send.isEnabled());
    fragment.inputField.setText("Hello");
    assertTrue(send.isEnabled());
    send.performClick();
    // The field is emptied once the message is sent.
    waitFor(() -> fragment.inputField.getText().length() == 0);
    assertEquals("Hello", relays.get(0).getMessages(sessionId()).get(0)
        .getAsJsonObject("content").get("text").getAsString());

    // Shift+Enter breaks the line, Enter sends
    fragment.inputField.setText("Hi");
    // Shift is set through the meta state, so this Enter only inserts a newline.
    fragment.inputField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
    assertEquals("Hi\n", fragment.inputField.getText().toString());
    fragment.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    waitFor(() -> relays.get(0).getMessages(sessionId()).size() == 2);

    // Blank text can't be sent
    fragment.inputField.setText("   ");
    send.performClick();
    // Whitespace-only text is refused with a snackbar rather than sent.
    assertEquals("Your message could not be sent.", snackbar());
  }

  @Test
  public void enterBreaksTheLineWithoutHardwareKeyboard() {
    fragment.inputField.setText("Hi");
    fragment.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals("Hi\n", fragment.inputField.getText().toString());
    // Nothing reached the relay, so this Enter did not send.
    assertTrue(relays.get(0).getMessages(sessionId()).isEmpty());
  }

  @Test
  public void emoji() {
    SessionManager session = SessionManager.getInstance();
    fragment.smileyButton.performClick();
    assertTrue(session.isEmojiPickerVisible());
    fragment.inputField.setText("abcd");
    // Selecting 1 to 3 covers "bc"; the emoji replaces it with a space on each side: "a" + " E " +
    // "d" = "a E d".
    fragment.inputField.setSelection(1, 3);
    session.dispatch(listener -> listener.onEmojiPicked(new Emoji("E")));
    assertEquals("a E d", fragment.inputField.getText().toString());
    // Picking an emoji also unchecks the smiley toggle.
    assertFalse(fragment.smileyButton.isChecked());
    // A selection made backwards is replaced too; without a cursor the emoji goes first
    fragment.inputField.setText("abcd");
    fragment.inputField.setSelection(3, 1);
    session.dispatch(listener -> listener.onEmojiPicked(new Emoji("E")));
    assertEquals("a E d", fragment.inputField.getText().toString());
    Selection.removeSelection(fragment.inputField.getText());
    // With no selection the padded emoji goes at the start: " E " + "a E d" = " E a E d".
    session.dispatch(listener -> listener.onEmojiPicked(new Emoji("E")));
    assertEquals(" E a E d", fragment.inputField.getText().toString());

    // Requests from the session are mirrored without calling back
    session.dispatch(SessionManager.Listener::onEmojiToggleRequested);
    assertTrue(fragment.smileyButton.isChecked());
    assertTrue(session.isEmojiPickerVisible());
    // Hiding from the session side unchecks the button once settled.
    session.toggleEmojiPicker(false);
    settle();
    assertFalse(fragment.smileyButton.isChecked());
    assertFalse(session.isEmojiPickerVisible());
  }

  @Test
  public void attachmentPickedUploadedAndSent() throws Exception {
    // 600 bytes is under the limit, so the upload goes ahead and "Loading…" shows while it is
    // prepared.
    pick(file("photo.png", 600));
    assertEquals("Loading…", progressText());
    waitFor(() -> relays.get(0).getMessages(sessionId()).size() == 1);
    assertEquals("file", relays.get(0).getMessages(sessionId()).get(0)
        .getAsJsonObject("content").get("type").getAsString());
    // After the file message reaches the relay, the progress row hides and the pending upload is
    // cleared.
    waitFor(() -> progressText() == null);
    assertNull(ChatCache.getCachedInstance().getPendingUpload());
  }

  @Test
  public void attachmentRefusals() throws Exception {
    pick(file("notes.txt", 10));
    // The .txt file is refused by type, and no progress row appears.
    waitFor(() -> "This type of file is not allowed.".equals(snackbar()));
    assertNull(progressText());
    // 1001 bytes is one over the 1000-byte limit the relay reports.
    pick(file("large.png", 1001));
    waitFor(() -> "This file is too large.".equals(snackbar()));
    assertNull(progressText());
    pick(null);
    assertEquals("The file could not be read.", snackbar());
    ShadowActivity.IntentForResult request = choose(1);
    // A cancelled pick starts nothing.
    shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertNull(progressText());
    // Code 499 means cancelled, 404 means unreadable, and any other code, here 500, gives the
    // generic upload error.
    fragment.onUploadFailure(499);
    assertEquals("The upload was cancelled.", snackbar());
    fragment.onUploadFailure(404);
    assertEquals("The file could not be read.", snackbar());
    fragment.onUploadFailure(500);
    assertEquals("The file could not be uploaded.", snackbar());
  }

  @Test
  public void cameraAfterPermissionSurvivesRecreation() throws Exception {
    // Without the camera permission, choice 0 starts no activity and shows an explanation dialog
    // instead.
    ShadowActivity.IntentForResult none = choose(0);
    assertNull(none);
    AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("The camera is used to take a photo that you send in this chat.", shadowOf(why).getMessage().toString());
    why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
    shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
    int code = shadowOf(activity()).getLastRequestedPermission().requestCode;
    // 0 is PERMISSION_GRANTED; the granted result starts the camera with an output URI.
    activity().onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {0});
    ShadowActivity.IntentForResult camera = shadowOf(activity()).getNextStartedActivityForResult();
    Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    try (java.io.OutputStream out = activity().getContentResolver().openOutputStream(output)) {
      out.write(new byte[100]);
    }

    // The result arrives only after recreation, so the fragment must keep the camera output URI
    // across it.
    recreate();
    shadowOf(activity()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
    waitFor(() -> !relays.get(0).getMessages(sessionId()).isEmpty());
    // The sent message names the captured file, shown by its last path segment.
    assertTrue(relays.get(0).getMessages(sessionId()).get(0).toString().contains(output.getLastPathSegment()));
  }

  @Test
  public void pendingUploadRestoredAndCancelledOnStop() throws Exception {
    ChatCache cache = ChatCache.getCachedInstance();
    BucketUrlUploadGenerateEvent upload = BucketUrlUploadGenerateEvent.fromContentUri(activity(), file("photo.png", 600));
    // A pending upload with no URL yet shows as "Loading…" after recreation; once a URL is
    // attached it shows as "Sending…".
    cache.setPendingUpload(upload);
    recreate();
    assertEquals("Loading…", progressText());
    URL url = new URL("http://localhost/unused");
    cache.attachUploadUrl(upload, url);
    recreate();
    assertEquals("Sending…", progressText());

    // The task is assigned and never executed; stopping the activity must cancel it, clear the
    // cached pending upload and hide the row.
    fragment.uploadTask = new UploadTask(activity(), upload.getUri(), url, "image/png", 600, fragment);
    controller.pause().stop();
    assertNull(cache.getPendingUpload());
    assertNull(progressText());
  }

  @Test
  public void feedback() {
    SessionManager session = SessionManager.getInstance();
    // A click on the checkbox shows the form and checks the box.
    fragment.feedbackCheckBox.performClick();
    assertTrue(session.isFeedbackFormVisible());
    assertTrue(fragment.feedbackCheckBox.isChecked());
    session.toggleFeedbackForm(false);
    settle();
    assertFalse(fragment.feedbackCheckBox.isChecked());
  }

  @Test
  @Config(qualifiers = "de")
  public void brandingOpensUrl() {
    view(R.id.crisp_sdk_branding).performClick();
    Intent intent = shadowOf(activity().getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.com/de/?website=Website-1&token=tok", intent.getDataString());
  }

  @Test
  public void sessionEvents() throws Exception {
    SessionManager session = SessionManager.getInstance();
    ChatCache cache = ChatCache.getCachedInstance();
    session.dispatch(SessionManager.Listener::onFocusRequested);
    assertTrue(fragment.inputField.hasFocus());

    // Each event refreshes the input state from the cache
    cache.saveSettings(new Gson().fromJson("{\"locked\":true,\"options\":{}}", SettingsEvent.class));
    relays.get(0).postOperatorMessage(sessionId(), "Hello visitor");
    waitFor(() -> !fragment.inputField.isEnabled());
    cache.saveSettings(new Gson().fromJson("{\"options\":{}}", SettingsEvent.class));
    // An updated message is another event that refreshes the input; it is re-enabled with the lock
    // gone.
    session.dispatch(listener -> listener.onMessageUpdated(cache.getMessages().get(0)));
    assertTrue(fragment.inputField.isEnabled());
    cache.saveSettings(new Gson().fromJson("{\"blocked\":true,\"options\":{}}", SettingsEvent.class));
    // onAnimationSent accepts null, and the blocked flag disables the input.
    session.dispatch(listener -> listener.onAnimationSent(null));
    assertFalse(fragment.inputField.isEnabled());

    // A message that can't be sent: no session
    cache.clearSession();
    // With no session the send fails and shows the snackbar.
    session.sendMessage(ChatMessage.fromText(new TextContent("lost")));
    assertEquals("Your message could not be sent.", snackbar());
  }
}

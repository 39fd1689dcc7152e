/*
 * Robolectric tests for SessionManager connected to a local RelayServer. They cover joining and
 * resuming sessions stored in ChatCache, pending and acknowledged sends, failures, operator
 * messages, upload URL requests, UploadTask results and toggles. Every listener callback is
 * recorded as its name and first argument by a proxy. await and heard read these records, polling
 * until enough calls have arrived, so tests can wait on callbacks that arrive asynchronously.
 * setUp resets the singletons, starts a relay, sets the website on a fresh cache and only then
 * creates the manager and adds the listener.
 */
package im.crisp.client.internal.session;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import androidx.core.content.FileProvider;
import com.google.gson.JsonObject;
import im.crisp.client.TestSupport;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.upload.UploadTask;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
  /**
   * "png-bytes;" is 10 characters, so ten repeats give 100 bytes, well under the 1000-byte limit.
   */
  private static final byte[] PNG = "png-bytes;".repeat(10).getBytes();
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * A copy-on-write list, so callbacks can append while waitFor iterates it.
   */
  private final List<Object[]> calls = new CopyOnWriteArrayList<>();
  /**
   * Every callback returns null, so any Listener method this receives must return void or an
   * object.
   */
  private final SessionManager.Listener listener = (SessionManager.Listener) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] {SessionManager.Listener.class},
      (proxy, method, args) -> {
        calls.add(new Object[] {method.getName(), args == null ? null : args[0]});
        return null;
      });
  private RelayServer relay;
  private ChatCache cache;
  private SessionManager manager;

  @Before
  public void setUp() throws Exception {
    TestSupport.resetSingletons();
    relay = startRelay();
    cache = ChatCache.getInstance(context);
    cache.setWebsite(TestSupport.WEBSITE);
    manager = SessionManager.getInstance();
    manager.addListener(listener);
  }

  @After
  public void tearDown() throws Exception {
    relay.stop();
  }

  private static RelayServer startRelay() throws Exception {
    return TestSupport.startRelay("{\"token\":\"tok\",\"options\":{\"filesEnabled\":true}}", "{\"feedbackEnabled\":true}");
  }

  private List<Object> heard(String name) {
    return calls.stream().filter(c -> c[0].equals(name)).map(c -> c[1]).collect(Collectors.toList());
  }

  private Object await(String name, int count) {
    // count is 1-based and counts calls since setUp: await(name, 2) blocks until a second call and
    // returns its argument.
    TestSupport.waitFor(() -> heard(name).size() >= count);
    return heard(name).get(count - 1);
  }

  private String connect(int joins) {
    manager.connect(URI.create(relay.getUrl()));
    // joins is the total number of joins expected by now, this one included, not the count for
    // this call alone.
    return ((SessionJoinedEvent) await("onSessionJoined", joins)).getSessionId();
  }

  private File file(String name, byte[] bytes) throws Exception {
    File file = new File(context.getCacheDir(), "crisp_sdk_attachments/" + name);
    file.getParentFile().mkdirs();
    // With null bytes no file is written, so the URI points at nothing and the upload reads fail.
    if (bytes != null) Files.write(file.toPath(), bytes);
    return file;
  }

  private static Uri uri(File file) {
    return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "im.crisp.client.fileprovider", file);
  }

  private BucketUrlUploadGenerateEvent uploadEvent(File file) {
    return BucketUrlUploadGenerateEvent.fromContentUri(context, uri(file));
  }

  /** Runs an upload; gives 0 on success, else the failure code. */
  private int upload(Uri source, URL url, boolean cancel) {
    List<Integer> codes = new ArrayList<>();
    UploadTask task = new UploadTask(context, source, url, "image/png", PNG.length, new UploadTask.Callback() {
      public void onUploadSuccess() { codes.add(0); }
      public void onUploadFailure(int code) { codes.add(code); }
    });
    task.execute();
    // Cancelling right after execute is expected to report 499.
    if (cancel) task.cancel(true);
    TestSupport.waitFor(() -> !codes.isEmpty());
    return codes.get(0);
  }

  @Test
  public void connectJoinsWebsiteAndResumesCachedSession() throws Exception {
    String session = connect(1);
    SettingsEvent settings = (SettingsEvent) await("onSettingsUpdated", 1);
    assertEquals(TestSupport.WEBSITE, settings.getWebsiteId());
    assertEquals("tok", cache.getSettings().getToken());
    assertEquals(session, cache.getSession().getSessionId());
    await("onSocketConnected", 1);

    // Clears the private static singleton so a new manager is built while the cache keeps the
    // stored session; reconnecting must resume that same session.
    Field instance = SessionManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    manager = SessionManager.getInstance();
    manager.addListener(listener);
    assertEquals(session, connect(2));
    assertEquals(session, cache.getSession().getSessionId());
  }

  @Test
  public void joiningAnotherSessionEmptiesTranscriptButResumingKeepsIt() throws Exception {
    String session = connect(1);
    relay.postOperatorMessage(session, "hi");
    await("onMessageReceived", 1);
    // Resuming the same session on the same relay keeps the one cached message.
    connect(2);
    assertEquals(1, cache.getMessages().size());

    relay.stop();
    relay = startRelay();
    // The fresh relay does not know the old session and assigns a new one, and the cache then
    // empties the transcript.
    String other = connect(3);
    assertNotEquals(session, other);
    assertEquals(other, cache.getSession().getSessionId());
    assertTrue(cache.getMessages().isEmpty());
  }

  @Test
  public void sendMessageIsPendingThenAcknowledged() {
    String session = connect(1);
    ChatMessage message = ChatMessage.fromText(new TextContent("hello"));
    synchronized (cache) { // holds back the acknowledgement
      manager.sendMessage(message);
      // The message is cached as pending before the acknowledgement is handled.
      assertTrue(cache.getMessage(message.getId()).isPending());
      assertTrue(cache.containsPendingMessageId(message.getId()));
    }
    // Leaving the block lets the acknowledgement through, after which the message is neither
    // pending nor failed.
    assertEquals(message, await("onMessageAcknowledged", 1));
    ChatMessage cached = cache.getMessage(message.getId());
    assertFalse(cached.isPending() || cached.isFailed() || cache.containsPendingMessageId(message.getId()));
    List<JsonObject> kept = relay.getMessages(session);
    assertEquals(message.getId(), kept.get(0).get("id").getAsLong());
    assertEquals("hello", kept.get(0).getAsJsonObject("content").get("text").getAsString());
  }

  @Test
  public void sendMessageFailsWithoutSessionOrRelay() throws Exception {
    ChatMessage early = ChatMessage.fromText(new TextContent("early"));
    // Before any connection the send fails and the message is not cached at all.
    manager.sendMessage(early);
    assertEquals(early, await("onMessageFailed", 1));
    assertNull(cache.getMessage(early.getId()));

    connect(1);
    relay.stop();
    await("onSocketDisconnected", 1);
    ChatMessage late = ChatMessage.fromText(new TextContent("late"));
    // With a session but the relay gone, the message is cached, marked failed and not pending.
    manager.sendMessage(late);
    assertEquals(late, await("onMessageFailed", 2));
    ChatMessage cached = cache.getMessage(late.getId());
    assertTrue(cached.isFailed() && !cached.isPending());
  }

  @Test
  public void operatorMessageReachesCacheAndListener() {
    relay.postOperatorMessage(connect(1), "Hello there");
    ChatMessage received = (ChatMessage) await("onMessageReceived", 1);
    assertEquals(List.of(received), cache.getMessages());
    assertTrue(received.isFromOperator());
    assertEquals("Hello there", ((TextContent) received.getContent()).getText());
  }

  @Test
  public void uploadIsRequestedOnceThenPutAndServed() throws Exception {
    File file = file("a.png", PNG);
    BucketUrlUploadGenerateEvent upload = uploadEvent(file);
    // The MIME type comes from the .png name.
    assertEquals("image/png", upload.getMimeType());
    // Without a connection the request is refused and nothing is stored as pending.
    assertFalse(manager.requestUpload(upload));
    assertNull(cache.getPendingUpload());

    connect(1);
    assertTrue(manager.requestUpload(upload));
    assertEquals(upload.getId(), cache.getPendingUpload().getId());
    // While one upload is pending, a new event for the same file is refused.
    assertFalse(manager.requestUpload(uploadEvent(file)));
    UploadUrlEvent url = (UploadUrlEvent) await("onUploadUrlGenerated", 1);
    assertEquals(upload.getId(), url.getId());
    assertTrue(url.isAllowed());
    assertEquals(1000, url.getSizeLimit());

    // Puts the bytes to the signed URL, then reads them back with the content type from the
    // resource URL.
    assertEquals(0, upload(upload.getUri(), url.getSignedUrl(), false));
    HttpURLConnection get = (HttpURLConnection) url.getResourceUrl().openConnection();
    assertArrayEquals(PNG, get.getInputStream().readAllBytes());
    assertEquals("image/png", get.getContentType());
    // The refused second request never produced a URL event.
    assertEquals(1, heard("onUploadUrlGenerated").size());
  }

  @Test
  public void uploadFailuresGiveTheirCodes() throws Exception {
    connect(1);
    File file = file("b.png", PNG);
    assertTrue(manager.requestUpload(uploadEvent(file)));
    URL signed = ((UploadUrlEvent) await("onUploadUrlGenerated", 1)).getSignedUrl();
    Uri source = uri(file);
    // A missing source gives 404, an unsigned path resolved against the signed URL gives 403, and
    // a cancel gives 499.
    assertEquals(404, upload(uri(file("missing.png", null)), signed, false));
    assertEquals(403, upload(source, new URL(signed, "/upload/unsigned/b.png"), false));
    assertEquals(499, upload(source, signed, true));
  }

  @Test
  public void togglesDispatchOnlyWhenNotFromComposer() {
    manager.toggleEmojiPicker(false);
    manager.toggleFeedbackForm(false);
    manager.toggleEmojiPicker(true);
    manager.toggleFeedbackForm(true);
    // Toggles may post their dispatch to the main looper, so it is drained before the checks.
    shadowOf(getMainLooper()).idle();
    // After these four calls both pickers end hidden, and each listener heard exactly one
    // visibility call, carrying true.
    assertFalse(manager.isEmojiPickerVisible() || manager.isFeedbackFormVisible());
    assertEquals(List.of(true), heard("onEmojiPickerVisibility"));
    assertEquals(List.of(true), heard("onFeedbackVisibility"));
  }
}

/*
 * Robolectric tests for ChatCache, which keeps settings, session, token, notification state, the
 * transcript and one pending upload on disk, each scoped to a website and session. setUp resets
 * the singletons so that each test builds a fresh cache that reads the disk again. It also
 * registers a proxy listener that records every onMessageUpdated message. The seed helper writes
 * Java-serialized objects or raw bytes under chosen keys in the same DiskLruCache directory the
 * cache uses, so a test can plant unscoped, legacy or corrupt entries. The stored helper reads
 * entries back afterwards.
 */
package im.crisp.client.internal.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import im.crisp.client.TestSupport;
import im.crisp.client.external.notification.CrispNotificationClient.Status;
import im.crisp.client.internal.content.*;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.network.events.inbound.*;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import com.jakewharton.disklrucache.DiskLruCache;

@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {
  /**
   * Builds SettingsEvent and SessionJoinedEvent straight from small JSON strings, so the tests
   * need no constructors for them.
   */
  private static final Gson GSON = new Gson();
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Filled by the proxy listener on SessionManager; tests that check it run idle() first so the
   * main looper has drained.
   */
  private final List<ChatMessage> updated = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    TestSupport.resetSingletons();
    // The proxy answers every Listener method with null, which works only while the methods it
    // receives return void or an object; a primitive return type would throw.
    SessionManager.getInstance().addListener((SessionManager.Listener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {SessionManager.Listener.class}, (p, m, a) -> {
          if (m.getName().equals("onMessageUpdated")) updated.add((ChatMessage) a[0]);
          return null;
        }));
  }

  @Test
  public void websiteScope_caseSharedReloadedUnscopedMigrated() throws Exception {
    // No "website" key is seeded, so the cache adopts the website from the unscoped settings and
    // loads the transcript index and message stored for session_1.
    seed("settings", settings("Website-1"), "session", session("session_1"),
        "messages_session_1", new ArrayList<>(List.of(1L)), "message_1", op(1, 1000));
    ChatCache c = cache();
    assertEquals("Website-1", c.getWebsite());
    assertEquals(List.of(1L), ids(c.getMessages()));
    assertEquals("Website-1", c.loadSettings(true).getWebsiteId());
    // The session is found under "website-1" although the website is "Website-1", so scoped keys
    // use the id folded to lower case.
    assertEquals("session_1", c.loadSessionById("website-1").getSessionId());
    // The identical string changes nothing and returns false; a case-only change returns true, but
    // the session survives because the scope is the same.
    assertFalse(c.setWebsite("Website-1"));
    assertTrue(c.setWebsite("WEBSITE-1"));
    assertEquals("WEBSITE-1", c.getWebsite());
    assertEquals("session_1", c.getSession().getSessionId());
    // A different website returns true and leaves neither settings nor session in memory.
    assertTrue(c.setWebsite("Website-2"));
    assertTrue(c.getSettings() == null && c.getSession() == null);
  }

  @Test
  public void settingsSessionToken_clearSessionClearsItsData() throws Exception {
    // With a "website" key present, the unscoped entries are not adopted: getSession() gives null,
    // while loadStoredSettings and loadStoredSession still read them.
    seed("website", "Website-1", "settings", settings("Old"), "session", session("session_0"));
    ChatCache c = cache();
    assertNull(c.getSession());
    assertEquals("Old", c.loadStoredSettings().getWebsiteId());
    assertEquals("session_0", c.loadStoredSession().getSessionId());
    // These saves write the scoped entries that loadSettings and loadSessionById read below.
    assertTrue(c.saveSettings(settings("Website-1")) && c.saveSession(session("session_1")));
    assertEquals("Website-1", c.loadSettings(true).getWebsiteId());
    assertEquals("session_1", c.loadSessionById("website-1").getSessionId());
    // setToken(null) also returns true and erases the stored token.
    assertTrue(c.setToken("t1") && c.loadToken(true).equals("t1") && c.setToken(null));
    assertNull(c.loadToken(true));

    ChatMessage v = local("hi");
    BucketUrlUploadGenerateEvent up = upload("a.txt");
    assertTrue(c.addMessage(v) && c.addMessage(op(1, 1000)) && c.setPendingUpload(up));
    // Before clearing, the session holds a local message, an operator message, an upload and a
    // notification status, so the check below covers each kind of entry clearSession must delete.
    assertTrue(c.setNotificationStatus(Status.NONE) && c.clearSession());
    assertNull(c.loadSessionById("website-1"));
    assertTrue(c.getSession() == null && c.getPendingUpload() == null);
    assertTrue(c.getMessages().isEmpty() && c.getPendingMessages().isEmpty());
    // Drops the cache singleton before the test opens the same directory itself in stored().
    TestSupport.resetSingletons();
    // Transcript and pending indexes, the message entries, the upload and the status are all keyed
    // by session id, message id or upload id.
    for (String key : List.of("messages_session_1", "messages_pending_session_1", "message_1",
        "message_" + v.getId(), "upload_" + up.getId(), "notification_status_session_1")) {
      assertNull(key, stored(key));
    }
  }

  @Test
  public void notificationPreferenceStatusPerSession_pushTokenShared() {
    ChatCache c = joined();
    assertFalse(c.isNotificationEnabled());
    // Status has only NONE, so a stored null tells the sessions apart
    assertTrue(c.setNotificationEnabled(true) && c.setNotificationStatus(null) && c.setNotificationToken("push"));
    // Website-2 with session_2 starts with the preference off, so the enabled flag is kept per
    // session.
    assertTrue(c.setWebsite("Website-2") && c.saveSession(session("session_2")));
    assertFalse(c.isNotificationEnabled());
    assertTrue(c.setNotificationStatus(Status.NONE));
    // The push token set while on Website-1 is still read here, so it is shared across websites.
    assertEquals("push", c.getNotificationToken());
    // Going back reloads the Website-1 session, which brings back its enabled flag and its stored
    // null status.
    c.setWebsite("Website-1");
    assertTrue(c.isNotificationEnabled());
    assertNull(c.getNotificationStatus());
  }

  @Test
  public void transcript_addUpdateConfirmRemoveLookups() {
    ChatCache c = joined();
    // t is 1e12 ms and later is 3e9 ms after it, about 34.7 days. So b (id 2) sorts before a (id
    // 1), a and d keep insertion order at the same time, and the local v comes last.
    long t = 1_000_000_000_000L, later = t + 3_000_000_000L;
    ChatMessage a = op(1, later), b = op(2, t), d = op(3, later), v = local("hi");
    assertTrue(c.addMessage(a) && c.addMessage(b) && c.addMessage(d) && c.addMessage(v));
    idle();
    assertEquals(List.of(2L, 1L, 3L, v.getId()), ids(c.getMessages()));
    // d follows a from the same sender at the same time, so a is not a group end and d is not a
    // group start; v starts its own group.
    assertTrue(v.isGroupStart() && !a.isGroupEnd() && !d.isGroupStart());
    // Only a is reported, the message whose group end was changed by adding d.
    assertEquals(List.of(a), updated);
    assertEquals(List.of(v.getId()), ids(c.getPendingMessages()));

    ChatMessage edited = op(1, later, new TextContent("e"));
    // updatePendingMessage on the already confirmed b still succeeds and puts id 2 back on the
    // pending list.
    assertTrue(c.updateMessage(edited, true) && c.updatePendingMessage(b, true, true));
    assertSame(edited, c.getMessage(1));
    assertTrue(c.containsPendingMessageId(2));

    ChatMessage w = local("again");
    assertTrue(c.addMessage(w));
    // Success returns the cached instance and clears both flags and the pending id; failure marks
    // the message failed and not pending, yet keeps its id pending.
    assertSame(v, c.confirmMessage(v, true));
    assertFalse(v.isPending() || v.isFailed() || c.containsPendingMessageId(v.getId()));
    assertTrue(c.confirmMessage(w, false).isFailed() && !w.isPending() && c.containsPendingMessageId(w.getId()));

    assertTrue(c.removeMessage(3) && !c.containsMessageId(3));
    // The removed id 3 is skipped; the others come back as 2 then 1.
    assertEquals(List.of(2L, 1L), ids(c.getMessagesByIds(List.of(2L, 3L, 1L))));
  }

  @Test
  public void readState_markerUnreadLocalFlagged() {
    ChatCache c = joined();
    ChatMessage f1 = op(1, 1000), f2 = op(2, 2000), plain = op(3, 3000), v = local("hi");
    assertTrue(c.addMessage(plain) && c.addMessage(v) && !c.hasFlaggedMessage());
    f1.setFlagged(true);
    f2.setFlagged(true);
    assertTrue(c.addMessage(f1) && c.addMessage(f2));
    // Flagged messages count as unread, but getUnreadLocalMessages lists only the local message v.
    assertTrue(c.hasFlaggedMessage() && c.hasUnreadMessage());
    assertEquals(List.of(v), c.getUnreadLocalMessages());

    // Only a flagged message takes the read marker; marking id 1 gives it to f1.
    assertTrue(c.markMessagesRead(List.of(1L)) && f1.hasReadMarker());
    updated.clear();
    // Marking 2 and 3 moves the marker to f2. f1 loses it and is the one message reported updated,
    // and plain never gets one because it is not flagged.
    assertTrue(c.markMessagesRead(List.of(2L, 3L)));
    idle();
    assertTrue(f2.hasReadMarker() && !f1.hasReadMarker() && !plain.hasReadMarker());
    assertEquals(List.of(f1), updated);
    assertFalse(c.hasUnreadMessage());
    // Marking a local message's id read removes it from the unread local list.
    assertTrue(c.markMessagesRead(List.of(v.getId())) && c.getUnreadLocalMessages().isEmpty());
  }

  @Test
  public void queries_firstDeliverableFilesByDay() throws Exception {
    ChatCache c = joined();
    Calendar cal = Calendar.getInstance();
    cal.set(2024, Calendar.JANUARY, 10, 9, 0, 0);
    // day1 is 10 Jan 09:00 local time, the file message is at 17:00 that day, and day2 = day1 + 23
    // h falls at 08:00 on 11 Jan. Each day is keyed by its first message's own time rather than by
    // midnight.
    long hour = 3_600_000L, day1 = cal.getTimeInMillis(), day2 = day1 + 23 * hour;
    FileContent file = new FileContent("a.png", "image/png", new URL("https://files.test/a.png"));
    assertTrue(c.addMessage(op(1, day1)) && c.addMessage(op(2, day1 + 8 * hour, file)) && c.addMessage(op(3, day2)));
    // None of these network operator messages is deliverable, so the search gives null.
    assertNull(c.findFirstDeliverable());
    assertEquals(List.of(file), c.getFileMessages());
    TreeMap<Date, ArrayList<ChatMessage>> days = c.getMessagesByDate();
    assertEquals(List.of(new Date(day1), new Date(day2)), new ArrayList<>(days.keySet()));
    assertEquals(List.of(1L, 2L), ids(days.get(new Date(day1))));
  }

  @Test
  public void pendingUpload_oneAtATimeGetAttachUrlClear() throws Exception {
    ChatCache c = joined();
    BucketUrlUploadGenerateEvent first = upload("a.txt"), second = upload("b.txt");
    assertTrue(c.setPendingUpload(first));
    // A second upload is refused while one is pending, and the first stays in place.
    assertFalse(c.setPendingUpload(second));
    assertEquals(first.getId(), c.getPendingUpload().getId());
    URL url = new URL("https://bucket.test/a");
    // A URL is attached only to the upload with the matching id.
    assertFalse(c.attachUploadUrl(second, url));
    assertTrue(c.attachUploadUrl(first, url));
    assertEquals(url.toString(), c.getPendingUpload().getResourceUrl().toString());
    assertTrue(c.clearPendingUpload());
    assertNull(c.getPendingUpload());
    // Once cleared, the slot accepts the upload that was refused before.
    assertTrue(c.setPendingUpload(second));
  }

  @Test
  public void newInstanceOnSameDirectory_readsEverythingBack() throws Exception {
    ChatCache c = joined();
    ChatMessage v = local("hi");
    assertTrue(c.setToken("t1") && c.setNotificationEnabled(true) && c.setNotificationToken("push"));
    assertTrue(c.addMessage(op(1, 1000)) && c.addMessage(op(2, 2000)) && c.addMessage(v));
    assertTrue(c.markMessagesRead(List.of(2L)));
    // Drops the singleton so the next cache() reads everything back from disk alone.
    TestSupport.resetSingletons();
    c = cache();
    assertEquals("Website-1", c.getWebsite());
    assertEquals("Website-1", c.getSettings().getWebsiteId());
    assertEquals("session_1", c.getSession().getSessionId());
    assertEquals("t1", c.getToken());
    assertEquals("push", c.getNotificationToken());
    // The read state from markMessagesRead on id 2 survives the reload.
    assertTrue(c.isNotificationEnabled() && c.getMessage(2).isRead());
    assertEquals(List.of(1L, 2L, v.getId()), ids(c.getMessages()));
    assertEquals(List.of(v.getId()), ids(c.getPendingMessages()));
    // The group flags still hold after the reload, because message 2 from the same sender follows
    // message 1.
    assertFalse(c.getMessage(1).isGroupEnd());
  }

  @Test
  public void refusals_duplicateOrUnknownIdsRefused() {
    ChatCache c = joined();
    ChatMessage a = op(1, 1000);
    assertTrue(c.addMessage(a));
    // A repeated id is refused even with another time, and the first instance stays cached.
    assertFalse(c.addMessage(op(1, 500)));
    assertSame(a, c.getMessage(1));
    // Update, pending update and remove all return false for an id that is not cached.
    assertFalse(c.updateMessage(op(9, 1), true) || c.updatePendingMessage(op(9, 1), true, true) || c.removeMessage(9));
    assertNull(c.confirmMessage(op(9, 1), true));
  }

  @Test
  public void corruptOrNonModelEntries_readAsNull() throws Exception {
    // A serializable object that is not a cache model; it is seeded as settings and as message 2.
    Object foreign = new com.google.gson.JsonParseException("not a model");
    // The scoped settings are raw bytes, which are not a serialized stream. The index lists ids 1
    // to 3, but message 3 is absent and message 2 is foreign.
    seed("website", "Website-1", "settings", foreign, "settings_website-1", "garbage".getBytes(),
        "session_website-1", session("session_1"), "messages_session_1", new ArrayList<>(List.of(1L, 2L, 3L)),
        "message_1", op(1, 1000), "message_2", foreign);
    ChatCache c = cache();
    assertNull(c.getSettings());
    assertNull(c.loadStoredSettings());
    assertEquals("session_1", c.getSession().getSessionId());
    // Only the one readable message is loaded; unreadable and missing ids are dropped from the
    // transcript.
    assertEquals(List.of(1L), ids(c.getMessages()));
    assertFalse(c.containsMessageId(2));
  }

  private static void idle() {
    // Runs the tasks posted to the main looper, such as listener deliveries.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ChatCache cache() {
    // Returns the shared instance; after resetSingletons it builds a new one that reads the disk.
    return ChatCache.getInstance(ctx);
  }

  /**
   * Return values are ignored, so a test relying on this state asserts on it itself.
   */
  private ChatCache joined() {
    ChatCache c = cache();
    c.setWebsite("Website-1");
    c.saveSettings(settings("Website-1"));
    c.saveSession(session("session_1"));
    return c;
  }

  private static SettingsEvent settings(String id) {
    // The id is pasted into the JSON unescaped, so it must not contain a quote.
    return GSON.fromJson("{\"websiteId\":\"" + id + "\"}", SettingsEvent.class);
  }

  private static SessionJoinedEvent session(String id) {
    return GSON.fromJson("{\"sessionId\":\"" + id + "\",\"preferences\":{\"draft\":\"\"}}", SessionJoinedEvent.class);
  }

  private static ChatMessage local(String text) {
    return ChatMessage.fromText(new TextContent(text));
  }

  private static ChatMessage op(long id, long time) {
    return op(id, time, new TextContent("m" + id));
  }

  private static ChatMessage op(long id, long time, Content content) {
    // Every operator message has the same sender "op", so consecutive ones can group together.
    return new ChatMessage(id, new Sender("op"), true, new Date(time), content, ChatMessage.Origin.Type.NETWORK);
  }

  private static List<Long> ids(List<ChatMessage> messages) {
    return messages.stream().map(ChatMessage::getId).collect(Collectors.toList());
  }

  private BucketUrlUploadGenerateEvent upload(String name) throws IOException {
    // The FileProvider authority used below must cover this directory, or getUriForFile throws
    // IllegalArgumentException.
    File file = new File(ctx.getCacheDir(), "crisp_sdk_attachments/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "data".getBytes());
    return BucketUrlUploadGenerateEvent.fromContentUri(ctx,
        FileProvider.getUriForFile(ctx, "im.crisp.client.fileprovider", file));
  }

  private DiskLruCache disk() throws IOException {
    // The directory, app version 2 and one value per entry must match the cache's own;
    // DiskLruCache discards a journal whose header differs.
    return DiskLruCache.open(new File(ctx.getCacheDir().getCanonicalPath() + "/im.crisp.client/cache/data"), 2, 1, 10 * 1024 * 1024);
  }

  /** Writes key/value pairs straight to disk; byte arrays raw. */
  private void seed(Object... pairs) throws IOException {
    DiskLruCache disk = disk();
    // Pairs alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      DiskLruCache.Editor editor = disk.edit((String) pairs[i]);
      try (OutputStream out = editor.newOutputStream(0)) {
        // Byte arrays go in raw so that corrupt entries can be planted; every other value is
        // Java-serialized.
        if (pairs[i + 1] instanceof byte[]) out.write((byte[]) pairs[i + 1]);
        else new ObjectOutputStream(out).writeObject(pairs[i + 1]);
      }
      // Nothing is visible under the key until commit.
      editor.commit();
    }
  }

  private Object stored(String key) throws Exception {
    DiskLruCache.Snapshot snapshot = disk().get(key);
    // A missing snapshot means the key was deleted or never written, which is what the
    // clearSession checks expect.
    return snapshot == null ? null : new ObjectInputStream(snapshot.getInputStream(0)).readObject();
  }
}

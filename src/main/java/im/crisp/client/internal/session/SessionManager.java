/*
 * Runs the single chat session: one WebSocket to the relay, JSON frames in and out, and the shared
 * ChatCache kept in step with what those frames say. Outgoing calls serialize an object with gson
 * and add its frame type. Incoming frames arrive on the socket's thread in onFrame, which updates
 * the cache first and only then goes through dispatch, which moves every listener call to the main
 * thread. connect must run before anything can be sent; until the socket is open, sending reports
 * failure.
 */
package im.crisp.client.internal.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.Content;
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
import im.crisp.client.internal.util.ThreadUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The session hub: keeps the relay connection, the cache in step with it, and tells the listeners
 * what happens, on the main thread.
 */
public final class SessionManager {
  /**
   * Created lazily by getInstance; the tests clear it by reflection.
   */
  private static SessionManager instance;

  /** Each frame is one JSON object; content is read as the class that its type names. */
  private static final Gson gson = new GsonBuilder()
      .registerTypeAdapter(Content.class, (JsonDeserializer<Content>) (json, type, context) ->
          context.deserialize(json, Content.classOf(json.getAsJsonObject().get("type").getAsString())))
      .create();

  /**
   * Copy-on-write, so a listener may add or remove listeners while dispatch iterates; each forEach
   * walks a snapshot.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Replaced on each connect; send and requestUpload copy it into a local first, so a concurrent
   * connect can't swap it between the isOpen check and the send.
   */
  private RelayConnection connection;
  /**
   * Only the toggle methods below change these flags; neither connect nor a new session resets
   * them.
   */
  private boolean emojiPickerVisible;
  private boolean feedbackFormVisible;

  /**
   * In this class, frames and socket callbacks raise only the settings, session, message, upload,
   * connected, disconnected and error events, plus onMessageFailed and the two visibility events;
   * the other methods are reached only through dispatch.
   */
  public interface Listener {
    void onUploadUrlGenerated(UploadUrlEvent upload);

    void onEmojiPicked(Emoji emoji);

    void onMessageReceived(ChatMessage message);

    void onFileSent(FileContent content);

    void onAnimationSent(AnimationContent content);

    void onMessageUpdated(ChatMessage message);

    void onMessageFailed(ChatMessage message);

    void onMessageRemoved(ChatMessage message);

    void onMessageRead(ChatMessage message);

    void onMessageAcknowledged(ChatMessage message);

    void onMessageDelivered(ChatMessage message);

    void onAvailabilityChanged(Availability.Status status);

    void onOperatorEvent(OperatorEvent operatorEvent);

    void onRead(ReadEvent readEvent);

    void onTyping(TypingEvent typingEvent);

    void onSocketDisconnected();

    void onOperatorLeft();

    void onEmojiPickerVisibility(boolean visible);

    void onFeedbackVisibility(boolean visible);

    void onOperatorStatus(OperatorEvent.Status status);

    void onSessionLoaded();

    void onError(Throwable error);

    void onSocketConnected();

    void onSettingsUpdated(SettingsEvent updateSettingsEvent);

    void onHelpdeskArticles(List<Helpdesk.Article> articles);

    void onMessagesRemoved(List<Long> fingerprints);

    void onSessionJoined(SessionJoinedEvent sessionJoinedEvent);

    void onSessionDataSet(String section, String payloads);

    void onSessionReset();

    void onFocusRequested();

    void onChatOpened();

    void onChatClosed();

    void onBrowsingStarted();

    void onEmojiToggleRequested();

    void onBrowsingStopped();

    void onOperatorJoined();

    void onConversationCleared();
  }

  private SessionManager() {
  }

  /**
   * Synchronized, so two threads racing on the first call still share one instance.
   */
  public static synchronized SessionManager getInstance() {
    if (instance == null) {
      instance = new SessionManager();
    }
    return instance;
  }

  public void addListener(Listener listener) {
    // A listener added twice hears each event twice; removeListener drops only one copy.
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Calls every listener on the main thread. Every event goes through here, including those raised
   * outside the hub (an emoji picked, focus or emoji toggle requested, an animation sent).
   */
  public void dispatch(Consumer<Listener> event) {
    // From the main thread, listeners run before dispatch returns; from any other thread they run
    // later, when the main looper reaches the post, and the list is read only at that point.
    ThreadUtils.runOnUiThread(() -> listeners.forEach(event));
  }

  /**
   * Connects to the relay and joins the cache's website, resuming the cached session if any.
   *
   * @param relayUrl the relay's WebSocket URL
   */
  public synchronized void connect(URI relayUrl) {
    if (connection != null) {
      // Closing the previous socket first keeps at most one connection held by the hub.
      connection.close();
    }
    connection = new RelayConnection(relayUrl);
    // connect returns at once; the handshake runs on the client's own thread and ends in onOpen,
    // which sends the join.
    connection.connect();
  }

  /**
   * Adds the message to the transcript and sends it; when it can't be sent, it is marked failed.
   */
  public void sendMessage(ChatMessage message) {
    ChatCache chatCache = ChatCache.getCachedInstance();
    // Short-circuit order: without a session the message is not added; if the cache refuses it, it
    // is not sent; if the socket is closed, it stays in the transcript but fails. In all three
    // cases confirmMessage(message, false) runs and listeners hear onMessageFailed.
    if (chatCache.getSession() == null || !chatCache.addMessage(message) || !send("message:send", message)) {
      chatCache.confirmMessage(message, false);
      dispatch(listener -> listener.onMessageFailed(message));
    }
  }

  /**
   * Registers the upload as pending and asks the relay for its upload URL.
   *
   * @return false when another upload is pending or the relay isn't connected.
   */
  public boolean requestUpload(BucketUrlUploadGenerateEvent upload) {
    RelayConnection relay = connection;
    // The socket is checked before setPendingUpload, so a closed relay is refused before any
    // upload is registered; a false from setPendingUpload also refuses.
    if (relay == null || !relay.isOpen() || !ChatCache.getCachedInstance().setPendingUpload(upload)) {
      return false;
    }
    return send("bucket:url:upload:generate", upload);
  }

  /**
   * Shows or hides the emoji picker.
   *
   * @param fromComposer true when the compose bar asks, which already shows the new state
   */
  public void toggleEmojiPicker(boolean fromComposer) {
    // The chained assignment flips the stored flag and captures the new value in a local the
    // lambda can use. Example: false becomes true, and listeners get onEmojiPickerVisibility(true)
    // unless fromComposer is set.
    boolean visible = emojiPickerVisible = !emojiPickerVisible;
    if (!fromComposer) {
      dispatch(listener -> listener.onEmojiPickerVisibility(visible));
    }
  }

  /**
   * Shows or hides the feedback form.
   *
   * @param fromComposer true when the compose bar asks, which already shows the new state
   */
  public void toggleFeedbackForm(boolean fromComposer) {
    // Same flip as for the emoji picker; the two flags are independent, so both can be true at
    // once.
    boolean visible = feedbackFormVisible = !feedbackFormVisible;
    if (!fromComposer) {
      dispatch(listener -> listener.onFeedbackVisibility(visible));
    }
  }

  public boolean isEmojiPickerVisible() {
    return emojiPickerVisible;
  }

  public boolean isFeedbackFormVisible() {
    return feedbackFormVisible;
  }

  /**
   * True only means the text was handed to the socket, not that the relay received it.
   */
  private boolean send(String type, Object event) {
    RelayConnection relay = connection;
    if (relay == null || !relay.isOpen()) {
      return false;
    }
    // The event must serialize to a JSON object, or getAsJsonObject throws; the frame type goes at
    // its top level beside the event's fields. Example: an upload becomes {"id":...,
    // "fileName":..., "mimeType":..., "size":..., "uri":..., "type":"bucket:url:upload:generate"}.
    JsonObject frame = gson.toJsonTree(event).getAsJsonObject();
    frame.addProperty("type", type);
    relay.send(frame.toString());
    return true;
  }

  /**
   * Runs on the socket's thread for every text frame; text that is not a JSON object, or that
   * lacks "type", throws out of here.
   */
  private void onFrame(String text) {
    JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
    ChatCache chatCache = ChatCache.getCachedInstance();
    // Frame types not listed below fall to default and are dropped.
    switch (frame.get("type").getAsString()) {
      case "settings":
        SettingsEvent settings = gson.fromJson(frame, SettingsEvent.class);
        // Saved before dispatch, so a listener reading the cache sees the new settings.
        chatCache.saveSettings(settings);
        dispatch(listener -> listener.onSettingsUpdated(settings));
        break;
      case "session:joined":
        SessionJoinedEvent session = gson.fromJson(frame, SessionJoinedEvent.class);
        // Read before saveSession, which replaces the value this comparison needs.
        SessionJoinedEvent cached = chatCache.getSession();
        // Another session than the cached one starts with an empty transcript
        if (cached != null && !cached.getSessionId().equals(session.getSessionId())) {
          chatCache.clearSession();
        }
        // Example: with "a" cached, joining "b" clears the transcript and saves "b"; joining "a"
        // again keeps it; with nothing cached there is nothing to clear.
        chatCache.saveSession(session);
        dispatch(listener -> listener.onSessionJoined(session));
        break;
      case "message:acknowledged":
        // The frame's "id" is looked up as a long; an unknown id, or a null from confirmMessage,
        // notifies nobody.
        ChatMessage sent = chatCache.getMessage(frame.get("id").getAsLong());
        ChatMessage acknowledged = sent != null ? chatCache.confirmMessage(sent, true) : null;
        if (acknowledged != null) {
          dispatch(listener -> listener.onMessageAcknowledged(acknowledged));
        }
        break;
      case "message:received":
        ChatMessage received = gson.fromJson(frame, ChatMessage.class);
        // When addMessage returns false the frame is dropped, so listeners only hear messages the
        // cache took.
        if (chatCache.addMessage(received)) {
          dispatch(listener -> listener.onMessageReceived(received));
        }
        break;
      case "bucket:url:upload:generated":
        // The cache is not touched for this frame; only the listeners see the generated URL.
        UploadUrlEvent upload = gson.fromJson(frame, UploadUrlEvent.class);
        dispatch(listener -> listener.onUploadUrlGenerated(upload));
        break;
      default:
        break;
    }
  }

  /**
   * Non-static, so its callbacks reach the hub's onFrame and dispatch; WebSocketClient calls them
   * on its own threads, not on the main one.
   */
  private final class RelayConnection extends WebSocketClient {
    RelayConnection(URI relayUrl) {
      super(relayUrl);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
      ChatCache chatCache = ChatCache.getCachedInstance();
      SessionJoinedEvent session = chatCache.getSession();
      JsonObject join = new JsonObject();
      join.addProperty("type", "session:join");
      join.addProperty("websiteId", chatCache.getWebsite());
      // Null when no session is cached; the website id is also read from the cache, so the cache
      // must hold it before connect.
      join.addProperty("sessionId", session != null ? session.getSessionId() : null);
      // This is the socket's own WebSocketClient.send: the inherited member hides the hub's
      // send(type, event), so the join goes out raw, without the type-adding step.
      send(join.toString());
      // Listeners hear of the connection once the join is queued; the session itself arrives later
      // in a "session:joined" frame.
      dispatch(Listener::onSocketConnected);
    }

    @Override
    public void onMessage(String text) {
      onFrame(text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
      // The code, reason and remote flag are not passed on, so listeners can't tell a server close
      // from a local one.
      dispatch(Listener::onSocketDisconnected);
    }

    @Override
    public void onError(Exception error) {
      dispatch(listener -> listener.onError(error));
    }
  }
}

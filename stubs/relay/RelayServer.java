// Stand-in for the chat relay server (which can't be had here): a WebSocket endpoint and an HTTP
// upload bucket on loopback that answer the SDK's requests for real.
package relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.WebSocketTimeoutException;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/** Chat relay on 127.0.0.1: a WebSocket endpoint for the SDK's protocol plus an HTTP upload bucket. */
public final class RelayServer {
  private record Stored(String type, byte[] bytes) {}

  private final String websiteId;
  private final JsonObject settings;
  private final JsonObject preferences;
  private final List<String> allowedTypes;
  private final int sizeLimit;
  private final Map<String, List<JsonObject>> sessions = new ConcurrentHashMap<>();
  private final Map<String, Session> sessionConns = new ConcurrentHashMap<>();
  private final Map<Session, String> connSessions = new ConcurrentHashMap<>();
  private final Map<String, String> signedTokens = new ConcurrentHashMap<>(); // token -> mime type
  private final Map<String, Stored> files = new ConcurrentHashMap<>(); // "token/name" -> file
  private final AtomicLong lastId = new AtomicLong();
  private Server ws;
  private HttpServer http;

  /** Creates a relay for one website; uploads are allowed for mime types starting with a prefix in allowedTypes. */
  public RelayServer(String websiteId, JsonObject settings, JsonObject preferences, List<String> allowedTypes, int sizeLimit) {
    this.websiteId = websiteId;
    this.settings = settings.deepCopy();
    this.preferences = preferences.deepCopy();
    this.allowedTypes = List.copyOf(allowedTypes);
    this.sizeLimit = sizeLimit;
  }

  /** Binds the WebSocket server and the HTTP bucket on ephemeral loopback ports; returns once both listen. */
  public void start() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::handleHttp);
    http.start();
    ws = new Server();
    ws.setStopTimeout(1000); // stop() closes each connection with a close frame, waiting up to a second
    ServerConnector connector = new ServerConnector(ws);
    connector.setHost("127.0.0.1");
    ws.addConnector(connector);
    ws.setHandler(WebSocketUpgradeHandler.from(ws, container -> {
      container.setIdleTimeout(Duration.ZERO); // like a relay, keeps quiet connections open
      container.addMapping("/*", (request, response, callback) -> new Connection());
    }));
    try {
      ws.start();
    } catch (Exception e) {
      http.stop(0);
      throw e;
    }
  }

  /** The WebSocket URL to connect to, "ws://127.0.0.1:port". */
  public String getUrl() { return "ws://127.0.0.1:" + ((ServerConnector) ws.getConnectors()[0]).getLocalPort(); }

  /** Copies of the frames received and acknowledged in a session (and operator messages), in order; empty if unknown. */
  public List<JsonObject> getMessages(String sessionId) {
    List<JsonObject> list = sessions.get(sessionId);
    if (list == null) return List.of();
    synchronized (list) {
      List<JsonObject> copy = new ArrayList<>();
      for (JsonObject m : list) copy.add(m.deepCopy());
      return copy;
    }
  }

  /** Adds an operator text message to a known session and sends it to the session's open connection, if any. */
  public void postOperatorMessage(String sessionId, String text) {
    List<JsonObject> list = sessions.get(sessionId);
    if (list == null) throw new IllegalArgumentException("unknown session " + sessionId);
    long now = System.currentTimeMillis();
    JsonObject m = obj("type", "message:received");
    m.addProperty("id", lastId.updateAndGet(prev -> Math.max(prev + 1, now * 1000)));
    m.add("from", obj("userId", "operator_" + websiteId.toLowerCase(Locale.ROOT), "nickname", "Operator"));
    m.addProperty("fromOperator", true);
    m.addProperty("timestamp", now);
    m.add("content", obj("type", "text", "text", text));
    m.add("origin", obj("type", "NETWORK"));
    list.add(m);
    send(sessionConns.get(sessionId), m);
  }

  /** Stops the WebSocket server and the HTTP bucket. */
  public void stop() throws Exception {
    if (ws != null) ws.stop();
    if (http != null) http.stop(0);
  }

  /** One client connection (public, as Jetty binds its callbacks); Jetty queues and writes each frame sent on it. */
  public final class Connection extends Session.Listener.AbstractAutoDemanding {
    @Override public void onWebSocketText(String text) { handleFrame(getSession(), text); }
    @Override public void onWebSocketClose(int code, String reason, Callback callback) {
      String sid = connSessions.remove(getSession());
      if (sid != null) sessionConns.remove(sid, getSession());
      callback.succeed();
    }
    // Idle timeouts are off, so a timeout is stop() ending a connection that was quiet for its second
    @Override public void onWebSocketError(Throwable cause) { if (!(cause instanceof WebSocketTimeoutException)) cause.printStackTrace(); }
  }

  private void handleFrame(Session conn, String text) {
    JsonObject f;
    try {
      JsonElement e = JsonParser.parseString(text);
      if (!e.isJsonObject()) return;
      f = e.getAsJsonObject();
    } catch (JsonParseException e) {
      return;
    }
    String type = str(f, "type");
    if ("session:join".equals(type)) join(conn, f);
    else if ("message:send".equals(type)) receive(conn, f);
    else if ("bucket:url:upload:generate".equals(type)) signUpload(conn, f);
  }

  private void join(Session conn, JsonObject f) {
    if (!websiteId.equals(str(f, "websiteId"))) { conn.close(1008, "unknown website", Callback.NOOP); return; }
    JsonObject s = obj("type", "settings");
    settings.deepCopy().entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
    s.addProperty("type", "settings");
    s.addProperty("websiteId", websiteId);
    String requested = str(f, "sessionId");
    String sid = requested != null && sessions.containsKey(requested) ? requested
        : "session_" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
    sessions.computeIfAbsent(sid, k -> Collections.synchronizedList(new ArrayList<>()));
    String previousSid = connSessions.put(conn, sid);
    if (previousSid != null && !previousSid.equals(sid)) sessionConns.remove(previousSid, conn);
    Session previousConn = sessionConns.put(sid, conn);
    if (previousConn != null && previousConn != conn) connSessions.remove(previousConn, sid);
    JsonObject joined = obj("type", "session:joined");
    joined.addProperty("sessionId", sid);
    joined.addProperty("feedbackRequested", false);
    joined.add("preferences", preferences.deepCopy());
    send(conn, s);
    send(conn, joined);
  }

  private void receive(Session conn, JsonObject f) {
    String sid = connSessions.get(conn);
    JsonElement id = f.get("id");
    if (sid == null || id == null || !id.isJsonPrimitive() || !id.getAsJsonPrimitive().isNumber()) return;
    sessions.get(sid).add(f);
    JsonObject ack = obj("type", "message:acknowledged");
    ack.addProperty("id", id.getAsLong());
    send(conn, ack);
  }

  private void signUpload(Session conn, JsonObject f) {
    String mime = str(f, "mimeType");
    String name = str(f, "fileName");
    boolean allowed = mime != null && allowedTypes.stream().anyMatch(mime::startsWith);
    String token = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
    String encoded = URLEncoder.encode(name == null ? "file" : name, StandardCharsets.UTF_8).replace("+", "%20");
    String base = "http://127.0.0.1:" + http.getAddress().getPort();
    if (allowed) signedTokens.put(token, mime);
    JsonObject r = obj("type", "bucket:url:upload:generated");
    r.add("id", f.get("id"));
    r.addProperty("allowed", allowed);
    r.addProperty("sizeLimit", sizeLimit);
    r.addProperty("signedUrl", base + "/upload/" + token + "/" + encoded);
    r.addProperty("resourceUrl", base + "/files/" + token + "/" + encoded);
    send(conn, r);
  }

  private void handleHttp(HttpExchange ex) {
    try {
      byte[] body;
      try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
      String[] p = ex.getRequestURI().getPath().split("/", 4); // "", "upload"|"files", token, name
      boolean shaped = p.length == 4 && !p[2].isEmpty() && !p[3].isEmpty();
      String token = shaped ? p[2] : "";
      String method = ex.getRequestMethod();
      if (method.equals("PUT")) {
        String mime = shaped && p[1].equals("upload") ? signedTokens.get(token) : null;
        if (mime == null) reply(ex, 403, null, null);
        else if (body.length > sizeLimit) reply(ex, 413, null, null);
        else if (signedTokens.remove(token) == null) reply(ex, 403, null, null); // raced with another PUT
        else {
          String type = ex.getRequestHeaders().getFirst("Content-Type");
          files.put(token + "/" + p[3], new Stored(type != null ? type : mime, body));
          reply(ex, 200, null, null);
        }
      } else if (method.equals("GET")) {
        Stored s = shaped && p[1].equals("files") ? files.get(token + "/" + p[3]) : null;
        if (s == null) reply(ex, 404, null, null); else reply(ex, 200, s.type(), s.bytes());
      } else {
        reply(ex, 405, null, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ex.close();
    }
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  private static JsonObject obj(String... keysAndValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
    return o;
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
  }

  private static void send(Session conn, JsonObject frame) {
    if (conn == null || !conn.isOpen()) return;
    conn.sendText(frame.toString(), Callback.from(() -> {}, Throwable::printStackTrace));
  }
}

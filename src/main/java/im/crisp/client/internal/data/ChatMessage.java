/*
 * Chat message with a fixed id, author, time, content and origin, plus mutable flags for grouping,
 * read state, sending and failure. Identity is the id alone, because equals and hashCode ignore
 * every other field, so two messages with the same id are equal whatever their flags or content.
 * The time is stored as epoch milliseconds and handed out as a new Date. Local messages come from
 * fromText or fromFile, which return null for unusable content and otherwise mark the message
 * pending.
 */
package im.crisp.client.internal.data;

import im.crisp.client.internal.content.Content;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A chat message of the transcript, as cached on disk and exchanged with the relay.
 */
public final class ChatMessage implements Serializable {
  private final long id;
  private final Sender from;
  private final boolean fromOperator;
  private final long timestamp;
  private final Content content;
  private final Origin origin;
  private boolean groupStart;
  private boolean groupEnd;
  private boolean read;
  private boolean readMarker;
  private boolean flagged;
  private boolean pending;
  private boolean failed;

  public ChatMessage(long id, Sender from, boolean fromOperator, Date timestamp, Content content, Origin.Type originType) {
    this.id = id;
    this.from = from;
    this.fromOperator = fromOperator;
    // Only the millisecond value is kept, so later changes to the passed Date don't reach the
    // message; a null timestamp throws NullPointerException.
    this.timestamp = timestamp.getTime();
    this.content = content;
    // A new Origin wraps the type even when that type is null, as it is in the no-argument
    // constructor.
    this.origin = new Origin(originType);
    // A message ends its group until a later one from the same sender joins it
    this.groupEnd = true;
  }

  /**
   * Used when a message is read from the relay, so that fields it leaves out keep their defaults.
   */
  private ChatMessage() {
    // Here everything is zero, null or false, except that groupEnd is true and the Origin has a
    // null type.
    this(0, null, false, new Date(0), null, null);
  }

  /**
   * Creates a visitor message made on this device, pending until the relay acknowledges it.
   */
  private static ChatMessage fromLocal(Content content) {
    // The bounds give an id from 1 to Long.MAX_VALUE - 1, so a local id is never 0 or negative,
    // though two local ids can still collide by chance; the sender has no user id and the time is
    // now.
    ChatMessage message = new ChatMessage(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE),
        new Sender(null), false, new Date(), content, Origin.Type.LOCAL);
    message.pending = true;
    return message;
  }

  /**
   * Creates a text message.
   *
   * @param content text content
   * @return the message, or null when the text is empty.
   */
  public static ChatMessage fromText(TextContent content) {
    // A text made only of spaces still becomes a message; only null or zero-length text gives
    // null, and a null content throws NullPointerException.
    return content.getText() == null || content.getText().isEmpty() ? null : fromLocal(content);
  }

  /**
   * Creates a file message.
   *
   * @param content file content
   * @return the message, or null when the file has no URL.
   */
  public static ChatMessage fromFile(FileContent content) {
    // Only the URL is checked; a null name or MIME type still produces a message.
    return content.getUrl() == null ? null : fromLocal(content);
  }

  public long getId() {
    return id;
  }

  public Sender getFrom() {
    return from;
  }

  public boolean isFromOperator() {
    return fromOperator;
  }

  public Date getTimestamp() {
    // A new Date on each call, so a caller that changes the returned object leaves the stored time
    // unchanged.
    return new Date(timestamp);
  }

  public Content getContent() {
    return content;
  }

  public Origin getOrigin() {
    return origin;
  }

  public boolean isFile() {
    return content instanceof FileContent;
  }

  public boolean isGroupStart() {
    return groupStart;
  }

  public void setGroupStart(boolean groupStart) {
    this.groupStart = groupStart;
  }

  public boolean isGroupEnd() {
    return groupEnd;
  }

  public void setGroupEnd(boolean groupEnd) {
    this.groupEnd = groupEnd;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public boolean hasReadMarker() {
    return readMarker;
  }

  public void setReadMarker(boolean readMarker) {
    this.readMarker = readMarker;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ChatMessage && ((ChatMessage) other).id == id;
  }

  @Override
  public int hashCode() {
    // Hashes only the id, which keeps hashCode consistent with equals.
    return Long.hashCode(id);
  }

  /**
   * Where a message was made.
   */
  public static final class Origin implements Serializable {
    private final Type type;

    /**
     * The constructor is package-private, so only code in this package creates an Origin.
     */
    Origin(Type type) {
      this.type = type;
    }

    public Type getType() {
      return type;
    }

    public enum Type {
      /** Made on this device. */
      LOCAL,
      /** Received from the relay. */
      NETWORK
    }
  }
}

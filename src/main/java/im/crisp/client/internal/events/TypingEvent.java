/*
 * Event type passed to the listener's onTyping callback; it declares no fields.
 */
package im.crisp.client.internal.events;

public final class TypingEvent {
}

/*
 * Holds the Article type listed by onHelpdeskArticles.
 */
package im.crisp.client.internal.helpdesk;

public final class Helpdesk {
  public static final class Article {
  }
}

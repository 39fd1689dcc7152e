/*
 * Single-screen host whose onCreate prepares the cache and the session before any fragment exists.
 */
package im.crisp.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.compose.ComposeFragment;
import im.crisp.client.internal.session.SessionManager;

import java.net.URI;

/**
 * Starts the chat: opens the cache for the website, connects the session to the relay and shows
 * the compose bar. Website id and relay URL come from the launch intent, else from resources.
 */
public final class ChatActivity extends AppCompatActivity {
  public static final String EXTRA_WEBSITE_ID = "im.crisp.client.WEBSITE_ID";
  public static final String EXTRA_RELAY_URL = "im.crisp.client.RELAY_URL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ChatCache.getInstance(this).setWebsite(setting(EXTRA_WEBSITE_ID, R.string.crisp_sdk_website_id));
    // URI.create throws IllegalArgumentException for a malformed relay URL, and that exception
    // fails onCreate.
    SessionManager.getInstance().connect(URI.create(setting(EXTRA_RELAY_URL, R.string.crisp_sdk_relay_url)));
    // On recreation the fragment manager restores the existing ComposeFragment, so adding another
    // here would stack a second one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new ComposeFragment())
          .commit();
    }
  }

  private String setting(String extra, int fallback) {
    String value = getIntent().getStringExtra(extra);
    // Only a missing extra falls back to the resource; an extra set to an empty string is used as
    // it is.
    return value != null ? value : getString(fallback);
  }
}

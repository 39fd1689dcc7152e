/*
 * Gives tests shared steps to start from a clean state and drive the chat through a local relay.
 * resetSingletons clears the shared objects. startRelay and launch then build the relay and
 * ChatActivity. settle and waitFor advance the main looper, where every SessionManager dispatch
 * lands, while the socket threads run in real time.
 */
package im.crisp.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.util.PermissionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/** Shared test steps: fresh singletons, a relay stand-in, the start Activity, waiting on the main looper. */
public final class TestSupport {
  public static final String WEBSITE = "Website-1";

  private TestSupport() {
  }

  /** Forgets the singletons, which outlive a test inside one sandbox. */
  public static void resetSingletons() throws Exception {
    // Each class must declare a static field named instance, or getDeclaredField throws
    // NoSuchFieldException; after the null is set, the next getInstance builds a fresh object.
    for (Class<?> type : new Class<?>[] {ChatCache.class, SessionManager.class, PermissionManager.class}) {
      java.lang.reflect.Field field = type.getDeclaredField("instance");
      field.setAccessible(true);
      field.set(null, null);
    }
    // FileProvider keeps its paths per authority, and each test has another cache directory
    java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((java.util.Map<?, ?>) paths.get(null)).clear();
  }

  /** Starts a relay for WEBSITE with the given settings and session preferences (JSON); images up to 1000 bytes. */
  public static RelayServer startRelay(String settings, String preferences) throws Exception {
    // Both JSON strings must be objects, or getAsJsonObject throws IllegalStateException.
    RelayServer relay = new RelayServer(WEBSITE, JsonParser.parseString(settings).getAsJsonObject(),
        JsonParser.parseString(preferences).getAsJsonObject(), List.of("image/"), 1000);
    relay.start();
    return relay;
  }

  /** Launches the start Activity against the relay and waits until the session has joined. */
  public static ActivityController<ChatActivity> launch(RelayServer relay) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
        .putExtra(ChatActivity.EXTRA_WEBSITE_ID, WEBSITE)
        .putExtra(ChatActivity.EXTRA_RELAY_URL, relay.getUrl());
    // setup() runs create, start and resume before the wait begins.
    ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
    waitFor(() -> ChatCache.getCachedInstance().getSession() != null);
    // Settling after the join gives frames sent right after it time to arrive and be dispatched.
    settle();
    return controller;
  }

  /** Gives the relay connection's threads a moment, then runs what they posted to the main looper. */
  public static void settle() {
    try {
      // A real sleep, not looper time, because the socket threads run on their own clock.
      Thread.sleep(100);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of swallowing it.
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; fails after five seconds. */
  public static void waitFor(BooleanSupplier condition) {
    // Each try idles the looper, checks, then sleeps 10 ms; 500 tries give about five seconds.
    // Example: a condition that is true on the third check returns after two sleeps, about 20 ms.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // One last check after the final sleep fails the test with this message if the condition is
    // still false.
    assertTrue("condition not met in time", condition.getAsBoolean());
  }
}

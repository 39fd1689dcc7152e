package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.internal.cache.ChatCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import relay.RelayServer;

/**
 * The host's part, run under Robolectric: starts the relay stand-in for one website, launches the
 * chat against it and prints what the compose bar shows once the session has joined.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    // The settings give an empty features list, filesEnabled true and the colour name green; the
    // preferences give feedbackEnabled true.
    JsonObject settings = JsonParser.parseString("{\"token\":\"example-token\",\"features\":[],"
        + "\"options\":{\"filesEnabled\":true,\"color\":\"green\"}}").getAsJsonObject();
    JsonObject preferences = JsonParser.parseString("{\"draft\":\"\",\"feedbackEnabled\":true}").getAsJsonObject();
    RelayServer relay = new RelayServer("example-website", settings, preferences, List.of("image/"), 10_000_000);
    relay.start();

    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
        .putExtra(ChatActivity.EXTRA_WEBSITE_ID, "example-website")
        .putExtra(ChatActivity.EXTRA_RELAY_URL, relay.getUrl());
    // setup() takes the Activity through create, start and resume.
    ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    // The main looper is idled between 25 ms sleeps so that dispatches posted by the socket
    // threads run; after 200 tries, about five seconds, the test goes on even without a session.
    for (int i = 0; i < 200 && ChatCache.getCachedInstance().getSession() == null; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // One more pause and idle lets frames that follow the join be handled too.
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();

    EditText input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
    System.out.println("relay: " + relay.getUrl());
    System.out.println("session: " + ChatCache.getCachedInstance().getSession().getSessionId());
    System.out.println("hint: " + input.getHint());
    System.out.println("input enabled: " + input.isEnabled());
    System.out.println("attachment button shown: "
        + (activity.findViewById(R.id.crisp_sdk_attachment).getVisibility() == View.VISIBLE));
    System.out.println("feedback button shown: "
        + (activity.findViewById(R.id.crisp_sdk_feedback_button).getVisibility() == View.VISIBLE));
    relay.stop();
  }
}

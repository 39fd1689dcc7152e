/*
 * Moves work onto the main thread, running it inline when the caller is already there.
 */
package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
  private ThreadUtils() {
  }

  /**
   * Runs the task at once on the main thread, else posts it there.
   */
  public static void runOnUiThread(Runnable task) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      // A new Handler on each call; tasks posted this way run in order on the main looper.
      new Handler(Looper.getMainLooper()).post(task);
    }
  }
}

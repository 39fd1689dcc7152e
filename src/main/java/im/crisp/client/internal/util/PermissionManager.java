/*
 * Runs a two-step permission request for a fragment: an explanation dialog, then the system prompt
 * through a launcher that was registered for that fragment earlier. Both maps are keyed by
 * fragment. launchers holds entries from register until unregister. pending holds a request from
 * request until all its permissions are granted, its dialog is cancelled or the fragment
 * unregisters. Results come back through onResult, or through onResume when the grant happened
 * elsewhere while the request was still pending.
 */
package im.crisp.client.internal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions on behalf of fragments: the reason first, then the system request.
 */
public final class PermissionManager {
  private static PermissionManager instance;

  private final Map<Fragment, ActivityResultLauncher<String[]>> launchers = new HashMap<>();
  private final Map<Fragment, Request> pending = new HashMap<>();

  public interface Callback {
    void onResult(Map<String, Boolean> permissions);
  }

  private static final class Request {
    final String[] permissions;
    final Callback callback;

    Request(String[] permissions, Callback callback) {
      this.permissions = permissions;
      this.callback = callback;
    }
  }

  private PermissionManager() {
  }

  public static synchronized PermissionManager getInstance() {
    if (instance == null) {
      instance = new PermissionManager();
    }
    return instance;
  }

  /**
   * Registers the fragment's permission request; called while it can still register for results.
   */
  public void register(Fragment fragment) {
    // registerForActivityResult must run before the fragment is started, or AndroidX throws
    // IllegalStateException.
    launchers.put(fragment, fragment.registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), result -> onResult(fragment, result)));
  }

  public void unregister(Fragment fragment) {
    ActivityResultLauncher<String[]> launcher = launchers.remove(fragment);
    if (launcher != null) {
      launcher.unregister();
    }
    // Dropping the pending request means its callback never fires.
    pending.remove(fragment);
  }

  public boolean shouldRequest(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Shows the title and reason, then the system request; the grants go to the callback.
   */
  public void request(Fragment fragment, String[] permissions, String title, String why, int color, Callback callback) {
    ActivityResultLauncher<String[]> launcher = launchers.get(fragment);
    // Without register, no dialog is shown and the callback is never called.
    if (launcher == null) {
      return;
    }
    // Stored before the dialog opens, so a second request for the same fragment replaces the first
    // callback.
    pending.put(fragment, new Request(permissions, callback));
    AlertDialog dialog = new AlertDialog.Builder(fragment.requireContext())
        .setTitle(title)
        .setMessage(why)
        .setPositiveButton(android.R.string.ok, (d, which) -> launcher.launch(permissions))
        .setNegativeButton(android.R.string.cancel, (d, which) -> pending.remove(fragment))
        .show();
    // getButton only returns the button after show(), hence this order.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
  }

  /**
   * Hands a pending request's result on once its permissions were granted while the fragment was away.
   */
  public void onResume(Fragment fragment) {
    Request request = pending.get(fragment);
    if (request == null) {
      return;
    }
    // Example: CAMERA was denied and the request kept; the user grants it in the system settings,
    // and on return the callback gets {CAMERA=true}.
    Map<String, Boolean> result = new HashMap<>();
    for (String permission : request.permissions) {
      if (shouldRequest(fragment.requireContext(), permission)) {
        // Any permission still missing leaves the request pending and returns without a callback.
        return;
      }
      result.put(permission, true);
    }
    pending.remove(fragment);
    request.callback.onResult(result);
  }

  private void onResult(Fragment fragment, Map<String, Boolean> result) {
    Request request = pending.get(fragment);
    if (request == null) {
      return;
    }
    // Kept when any permission was denied, so onResume can still report a later grant; an empty
    // result holds no false and clears the request.
    if (!result.containsValue(false)) {
      pending.remove(fragment);
    }
    // The callback hears every result, whether granted or not.
    request.callback.onResult(result);
  }
}

/*
 * Hosts the Capacitor bridge, registers the biometric plugin, sizes the WebView around the system
 * bars and keyboard, and drives an AppLock whose condition is that the WebView URL passes
 * isTrustedUrl. onPause records when the app left, and onResume uses that time to decide whether
 * to ask the lock to engage.
 */
package com.dalvetra.app;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * A resume less than 2000 ms after a pause does not call lockIfNeeded.
   */
  private static final long LOCK_GRACE_MS = 2000;

  private AppLock appLock;
  private long pausedAt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate creates the bridge.
    registerPlugin(BiometricLoginPlugin.class);
    super.onCreate(savedInstanceState);
    applyKeyboardInsets();
    appLock = new AppLock(
      this,
      () ->
        bridge != null &&
        bridge.getWebView() != null &&
        BiometricLoginPlugin.isTrustedUrl(bridge.getWebView().getUrl())
    );
    appLock.attach();

    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          // While locked, back sends the task to the background instead of navigating behind the
          // lock.
          if (appLock != null && appLock.isLocked()) {
            moveTaskToBack(true);
            return;
          }
          if (bridge != null && bridge.getWebView().canGoBack()) {
            bridge.getWebView().goBack();
          } else {
            // Disabling the callback lets the dispatcher run the default back behavior without
            // calling this handler again, and it is then re-enabled.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
          }
        }
      }
    );
  }

  private void applyKeyboardInsets() {
    if (bridge == null || bridge.getWebView() == null) return;
    WebView webView = bridge.getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(
      webView,
      (view, windowInsets) -> {
        Insets systemBars = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        ViewGroup.MarginLayoutParams margins =
          (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        margins.leftMargin = systemBars.left;
        margins.rightMargin = systemBars.right;
        margins.topMargin = systemBars.top;
        // Takes whichever is taller, the keyboard or the navigation bar, so the page stays above
        // both.
        margins.bottomMargin = Math.max(systemBars.bottom, keyboard.bottom);
        view.setLayoutParams(margins);
        return WindowInsetsCompat.CONSUMED;
      }
    );
    ViewCompat.requestApplyInsets(webView);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (appLock == null) return;
    // pausedAt is 0 on first launch or after a configuration change, which passes false; a pause
    // of at least 2000 ms passes true.
    if (pausedAt == 0) appLock.lockIfNeeded(false);
    else if (SystemClock.elapsedRealtime() - pausedAt >= LOCK_GRACE_MS) {
      appLock.lockIfNeeded(true);
    }
    pausedAt = 0;
    appLock.onForeground();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Configuration changes such as rotation are not recorded as leaving the app.
    if (!isChangingConfigurations()) pausedAt = SystemClock.elapsedRealtime();
  }
}

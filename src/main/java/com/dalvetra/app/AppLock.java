/*
 * Covers the activity with a full-screen lock view and hides it only after a strong-biometric
 * prompt succeeds or the device cannot offer one. The constructor builds the hidden overlay, and
 * attach must run first, since lockIfNeeded returns early while attached is false. lockIfNeeded
 * shows the overlay and starts authenticate, onForeground restarts the prompt while still locked,
 * and unlock hides it again. The locked and prompting flags are shared by all of these, so only
 * one prompt is open at a time.
 */
package com.dalvetra.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

final class AppLock {
    /**
     * Packed ARGB ints; the leading FF byte makes each colour fully opaque.
     */
    private static final int BACKGROUND = 0xFF0F172A;
    private static final int ACCENT = 0xFF4F46E5;
    private static final int TEXT = 0xFFE2E8F0;
    private static final int MUTED = 0xFF94A3B8;

    /**
     * Consulted only when lockIfNeeded is called with requireTrustedUrl set; a false result skips
     * locking.
     */
    interface UrlCheck { boolean trusted(); }

    private final FragmentActivity activity;
    private final UrlCheck urlCheck;
    private final TextView message;
    private final FrameLayout overlay;
    private boolean attached;
    private boolean locked;
    /**
     * attached stops the overlay being added twice, locked means it is showing, and prompting is
     * set before a prompt opens and cleared in the success and error callbacks.
     */
    private boolean prompting;

    AppLock(FragmentActivity activity, UrlCheck urlCheck) {
        this.activity = activity;
        this.urlCheck = urlCheck;
        // Created before buildOverlay because buildOverlay adds this same view, and lockIfNeeded
        // and the error callback later rewrite its text.
        this.message = new TextView(activity);
        this.overlay = buildOverlay();
    }

    private FrameLayout buildOverlay() {
        int pad = dp(24);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(BACKGROUND);
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // views beneath.
        root.setClickable(true);
        root.setFocusable(true);
        root.setContentDescription("Pantalla bloqueada de LocalX");

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams contentLp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLp.gravity = Gravity.CENTER;

        TextView title = new TextView(activity);
        title.setText("LocalX");
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, matchWrap(0));

        TextView info = new TextView(activity);
        info.setText("Ingreso protegido");
        info.setTextColor(TEXT);
        info.setTextSize(17);
        info.setGravity(Gravity.CENTER);
        content.addView(info, matchWrap(dp(10)));

        message.setText("Usá tu huella para entrar");
        message.setTextColor(MUTED);
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        content.addView(message, matchWrap(dp(18)));

        Button unlock = new Button(activity);
        unlock.setText("Usar huella");
        unlock.setTextColor(Color.WHITE);
        unlock.setTextSize(16);
        unlock.setAllCaps(false);
        unlock.setBackground(rounded(ACCENT, 12));
        unlock.setMinHeight(dp(48));
        unlock.setOnClickListener(v -> authenticate());
        LinearLayout.LayoutParams unlockLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        unlockLp.topMargin = dp(28);
        content.addView(unlock, unlockLp);

        Button exit = new Button(activity);
        exit.setText("Salir de la app");
        exit.setTextColor(MUTED);
        exit.setTextSize(14);
        exit.setAllCaps(false);
        exit.setBackgroundColor(Color.TRANSPARENT);
        exit.setMinHeight(dp(48));
        exit.setOnClickListener(v -> activity.finish());
        LinearLayout.LayoutParams exitLp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        exitLp.topMargin = dp(8);
        content.addView(exit, exitLp);

        root.addView(content, contentLp);
        // Starts hidden; only lockIfNeeded makes it visible.
        root.setVisibility(View.GONE);
        return root;
    }

    private LinearLayout.LayoutParams matchWrap(int topMargin) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    /**
     * Converts dp to pixels rounded to nearest, e.g. 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void attach() {
        if (attached) return;
        // The overlay fills the activity's content root with MATCH_PARENT both ways, so it covers
        // the whole layout set there.
        ViewGroup host = activity.findViewById(android.R.id.content);
        host.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        attached = true;
    }

    boolean isLocked() { return locked; }

    void lockIfNeeded(boolean requireTrustedUrl) {
        // Returns at once when not attached or already locked, then applies the URL check if
        // required, then the lockEnabled setting.
        if (!attached || locked) return;
        if (requireTrustedUrl && !urlCheck.trusted()) return;
        if (!BiometricLoginPlugin.lockEnabled(activity)) return;
        locked = true;
        message.setText("Usá tu huella para entrar");
        overlay.setVisibility(View.VISIBLE);
        // Raises the overlay above siblings added after attach and pulls focus away from the
        // content beneath.
        overlay.bringToFront();
        overlay.requestFocus();
        authenticate();
    }

    /**
     * Re-prompts when the activity returns while still locked, unless a prompt is already open.
     */
    void onForeground() {
        if (locked && !prompting) authenticate();
    }

    private void authenticate() {
        if (prompting) return;
        // If the lock was turned off meanwhile, the overlay is dropped without prompting.
        if (!BiometricLoginPlugin.lockEnabled(activity)) {
            unlock();
            return;
        }
        // Set before the prompt is built so a second tap on the unlock button returns at the check
        // above.
        prompting = true;
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompting = false;
                        unlock();
                    }

                    @Override public void onAuthenticationError(int code, CharSequence text) {
                        prompting = false;
                        // Without biometric hardware or enrollment the lock cannot be passed, so release it.
                        if (code == BiometricPrompt.ERROR_NO_BIOMETRICS
                                || code == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                            unlock();
                            return;
                        }
                        // Lockout keeps the overlay up with a wait message; any other error, such
                        // as pressing Cancel, keeps it up with the retry hint until the button or
                        // onForeground starts a new prompt.
                        if (code == BiometricPrompt.ERROR_LOCKOUT || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            message.setText("Demasiados intentos. Esperá un momento y reintentá.");
                        } else {
                            message.setText("Ingresá con tu huella para continuar");
                        }
                    }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("LocalX")
                .setSubtitle("Ingreso protegido")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Cancelar")
                .build();
        prompt.authenticate(info);
    }

    /**
     * Resets only the lock state and visibility; the overlay stays attached so a later
     * lockIfNeeded can show it again.
     */
    private void unlock() {
        locked = false;
        overlay.setVisibility(View.GONE);
    }
}

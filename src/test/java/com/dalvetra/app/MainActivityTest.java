/*
 * Robolectric tests of MainActivity's lock screen, back handling and WebView insets. An enrolled
 * registration from one launch makes the next launch cover the page with an overlay and show the
 * fingerprint prompt. Tests then feed sensor results through FingerprintSensor and run the main
 * looper with idle() so that posted UI work takes effect. Lookups find the overlay as the last
 * child of the content view and depend on its child order.
 */
package com.dalvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalvetra.app.standin.FingerprintSensor;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static View overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The lock overlay is found as the last child added to the content view.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static View withText(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        overlay(activity).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view has the text, so a missing label fails the test here rather
        // than in assertNotNull.
        return found.get(0);
    }

    private static String message(MainActivity activity) {
        // Depends on the layout: the message is the third child of the overlay's first child.
        return ((TextView) ((ViewGroup) ((ViewGroup) overlay(activity)).getChildAt(0)).getChildAt(2)).getText().toString();
    }

    /** Enrolls through the page of a first launch, then launches the app again. */
    private static ActivityController<MainActivity> launchEnrolled() throws Exception {
        // The first launch enrolls and confirms through the page. The key store and preferences
        // outlive that activity within the run, so the second launch sees an enrolled user.
        new Page(Robolectric.buildActivity(MainActivity.class).setup().get()).enroll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The prompt is shown from work posted to the main looper, so it is only open after
        // idle().
        idle();
        assertTrue(FingerprintSensor.isPrompting());
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTrustedPageWithPluginAndHiddenLock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView starts on the trusted origin, and with no enrollment the lock stays hidden
        // and no prompt opens.
        assertEquals("https://marketplace.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("BiometricLogin"));
        assertEquals("Pantalla bloqueada de LocalX", overlay(activity).getContentDescription());
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertFalse(FingerprintSensor.isPrompting());
    }

    @Test
    public void launchWhileEnrolledLocksUntilTheFingerprintMatches() throws Exception {
        MainActivity activity = launchEnrolled().get();
        // The lock prompt's subtitle differs from the enroll prompt's.
        assertEquals("Ingreso protegido", FingerprintSensor.subtitle().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertTrue(activity.findViewById(android.R.id.content).isShown());
        for (String text : new String[] {"LocalX", "Ingreso protegido", "Usá tu huella para entrar", "Usar huella", "Salir de la app"}) {
            assertNotNull(withText(activity, text));
        }
        FingerprintSensor.touch();
        idle();
        assertEquals(View.GONE, overlay(activity).getVisibility());
    }

    @Test
    public void missingBiometricHardwareReleasesTheLock() throws Exception {
        MainActivity activity = launchEnrolled().get();
        // BIOMETRIC_ERROR_HW_NOT_PRESENT hides the overlay instead of keeping the app locked.
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT);
        idle();
        assertEquals(View.GONE, overlay(activity).getVisibility());
    }

    @Test
    public void sensorErrorsKeepTheLockWithAMessageAndTheButtonsRetryOrExit() throws Exception {
        MainActivity activity = launchEnrolled().get();
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        idle();
        assertEquals("Demasiados intentos. Esperá un momento y reintentá.", message(activity));
        // After lockout the overlay stays with a lockout message and no new prompt opens until the
        // user asks.
        assertFalse(FingerprintSensor.isPrompting());

        withText(activity, "Usar huella").performClick();
        idle();
        assertTrue(FingerprintSensor.isPrompting());
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        idle();
        // HW_UNAVAILABLE has no message of its own and falls back to the generic prompt text, and
        // the lock remains.
        assertEquals("Ingresá con tu huella para continuar", message(activity));
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());

        withText(activity, "Salir de la app").performClick();
        // The exit button finishes the activity instead of unlocking.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeLocksAfterTwoSecondsAwayOnTheTrustedPageOnly() throws Exception {
        ActivityController<MainActivity> controller = launchEnrolled();
        FingerprintSensor.touch();
        idle();

        controller.pause();
        // 1999 ms away is under the threshold, so resume does not lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        controller.resume();
        assertEquals(View.GONE, overlay(controller.get()).getVisibility());

        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity; even 5 s of idling afterwards must not
        // lock, so a rotation is not counted as time away.
        controller.configurationChange(rotated);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, overlay(controller.get()).getVisibility());

        controller.pause();
        // Exactly 2000 ms away locks, so the threshold is 2000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        controller.resume();
        idle();
        assertTrue(FingerprintSensor.isPrompting());
        assertEquals(View.VISIBLE, overlay(controller.get()).getVisibility());
        FingerprintSensor.touch();
        idle();

        // Once the WebView is on an untrusted origin, even 5 s away does not lock on resume.
        controller.get().getBridge().getWebView().loadUrl("https://attacker.example/");
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        idle();
        assertEquals(View.GONE, overlay(controller.get()).getVisibility());
    }

    @Test
    public void backWhileLockedSendsTheTaskToTheBack() throws Exception {
        MainActivity activity = launchEnrolled().get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory("https://marketplace.example");
        shadowOf(webView).pushEntryToHistory("https://marketplace.example/item");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // While locked, back moves the task to the back and never navigates the WebView behind the
        // lock.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backGoesBackInTheWebViewElseFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory("https://marketplace.example");
        shadowOf(webView).pushEntryToHistory("https://marketplace.example/item");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With two history entries the first back press calls goBack once and keeps the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The second press finishes the activity, as the WebView no longer goes back.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewMarginsFollowSystemBarsAndTheTallerOfKeyboardAndNavigationBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(12, 0, 0, 0));
        ViewCompat.dispatchApplyWindowInsets(webView, insets.build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // Left margin comes from the display cutout (12), top from the status bar (40) and bottom
        // from the navigation bar (30).
        assertEquals(12, margins.leftMargin);
        assertEquals(40, margins.topMargin);
        assertEquals(30, margins.bottomMargin);

        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300));
        ViewCompat.dispatchApplyWindowInsets(webView, insets.build());
        // With the keyboard up, the bottom margin becomes the taller of keyboard (300) and
        // navigation bar (30), so 300.
        assertEquals(300, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    }
}

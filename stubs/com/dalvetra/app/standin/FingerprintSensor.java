/*
 * Stand-in for the phone's fingerprint sensor behind the framework BiometricPrompt, installed as
 * a shadow by robolectric.properties. Robolectric's own shadow answers a success with no
 * CryptoObject; this one hands back the CryptoObject that authenticate was given, as the device
 * does. Availability comes from Robolectric's BiometricManager shadow.
 */
package com.dalvetra.app.standin;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.security.Security;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {
    private static Session current;

    @RealObject
    private BiometricPrompt prompt;

    private static final class Session {
        final CharSequence subtitle;
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;

        Session(CharSequence subtitle, BiometricPrompt.CryptoObject crypto, Executor executor,
                BiometricPrompt.AuthenticationCallback callback) {
            this.subtitle = subtitle;
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
        }
    }

    /** No prompt is showing; Phone calls it for each run. */
    static void reset() {
        current = null;
    }

    /** Whether a prompt is waiting for a finger. */
    public static boolean isPrompting() {
        return current != null;
    }

    /** The subtitle of the prompt that is showing. */
    public static CharSequence subtitle() {
        return current.subtitle;
    }

    /** A finger that matches: the session succeeds with its own CryptoObject. */
    public static void touch() {
        Session session = take();
        session.executor.execute(() -> session.callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(
                        session.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The sensor ends the session with an error such as BIOMETRIC_ERROR_LOCKOUT. */
    public static void error(int code) {
        Session session = take();
        session.executor.execute(() -> session.callback.onAuthenticationError(code, "Sensor error " + code));
    }

    /** A new fingerprint is added in the system settings. */
    public static void enrollFingerprint() {
        ((KeyStoreStandIn) Security.getProvider(KeyStoreStandIn.NAME)).fingerprintEnrolled();
    }

    private static Session take() {
        Session session = current;
        if (session == null) throw new IllegalStateException("No prompt is showing");
        current = null;
        return session;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        Session session = new Session(prompt.getSubtitle(), crypto, executor, callback);
        current = session;
        // As on the device, cancelling ends the session with ERROR_CANCELED.
        cancel.setOnCancelListener(() -> {
            if (current != session) return;
            current = null;
            executor.execute(() -> callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
        });
    }
}

/*
 * Robolectric tests that drive the BiometricLogin plugin the way the web page does, sending bridge
 * messages through Page and reading the answers it evaluates back in the WebView. The sensor is
 * driven by the static FingerprintSensor shadow, so a test first waits for a prompt with
 * Page.prompted and then calls touch or error. Keys land in the KeyStoreStandIn provider, and
 * keys() counts them to check that pending and cleared keys are deleted. Each test gets a fresh
 * provider and sensor, because Phone reinstalls them for every run.
 */
package com.dalvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;

import com.dalvetra.app.standin.FingerprintSensor;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricLoginPluginTest {
    /**
     * Used as a valid challenge. The tests show the plugin refuses it one character shorter, and
     * also refuses it with '+' in place of 'q'.
     */
    private static final String CHALLENGE = "q83vEjRWeJCrze8SNFZ4kKvN7xI0VniQq83vEjRWeJA";
    private static final String USER = "{\"userId\":\"ana@example.com\"}";

    private ActivityController<MainActivity> controller;
    private Page page;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before Page reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get());
    }

    private String code(String method, String options) throws Exception {
        // Page.data turns a rejection into {"code": ...}, so this reads the error code of a
        // rejected call.
        return Page.data(page.call(method, options)).getString("code");
    }

    private static int keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.size();
    }

    private static boolean verifies(PublicKey key, String payload, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        // The plugin's signature is checked as standard Base64 (not URL-safe) over the UTF-8 bytes
        // of the payload exactly as written, a compact JSON array.
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void enrollConfirmSignAndClearFromThePage() throws Exception {
        // Before any enrollment the device reports biometrics available, not enabled, and a JSON
        // null deviceId.
        JSONObject status = Page.data(page.call("status", "{}"));
        assertTrue(status.getBoolean("available"));
        assertFalse(status.getBoolean("enabled"));
        assertTrue(status.isNull("deviceId"));

        String enrolling = page.prompted("enroll", USER);
        // The subtitle is read while the prompt is still showing, because touch() clears the
        // session.
        assertEquals("Activa el acceso biométrico", FingerprintSensor.subtitle().toString());
        FingerprintSensor.touch();
        JSONObject enrollment = Page.data(page.answer(enrolling));
        String deviceId = enrollment.getString("deviceId");
        // publicKey is Base64 of an X.509 SubjectPublicKeyInfo, which is what X509EncodedKeySpec
        // expects.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(enrollment.getString("publicKey"))));
        assertTrue(verifies(key, "[\"LocalX\",\"enroll\",\"ana@example.com\",\"" + deviceId + "\"]",
            enrollment.getString("signature")));

        // Enrollment becomes enabled only after confirmEnrollment with the returned deviceId.
        assertTrue(page.call("confirmEnrollment", "{\"deviceId\":\"" + deviceId + "\"}").getBoolean("success"));
        status = Page.data(page.call("status", "{}"));
        assertTrue(status.getBoolean("enabled"));
        assertEquals(deviceId, status.getString("deviceId"));
        assertEquals("ana@example.com", status.getString("userId"));

        JSONObject login = page.touched("sign", "{\"challenge\":\"" + CHALLENGE + "\"}");
        assertEquals(deviceId, login.getString("deviceId"));
        // The login payload puts the deviceId before the challenge, whereas the enroll payload
        // ends with the deviceId.
        assertTrue(verifies(key, "[\"LocalX\",\"login\",\"" + deviceId + "\",\"" + CHALLENGE + "\"]",
            login.getString("signature")));

        assertTrue(page.call("clear", "{}").getBoolean("success"));
        assertFalse(Page.data(page.call("status", "{}")).getBoolean("enabled"));
        // clear deletes the key from the store as well as the saved registration.
        assertEquals(0, keys());
    }

    @Test
    public void reEnrollmentReplacesThePreviousKey() throws Exception {
        page.enroll();
        String deviceId = page.enroll();
        assertEquals(deviceId, Page.data(page.call("status", "{}")).getString("deviceId"));
        // Exactly one key remains, so the second enroll deleted the first key rather than adding a
        // second alias.
        assertEquals(1, keys());
    }

    @Test
    public void refusesInvalidArgumentsAndMissingEnrollment() throws Exception {
        // A userId containing a newline and a userId of only spaces are both refused.
        assertEquals("INVALID_ARGUMENT", code("enroll", "{\"userId\":\"ab\\n\"}"));
        assertEquals("INVALID_ARGUMENT", code("enroll", "{\"userId\":\"  \"}"));
        assertEquals("INVALID_ARGUMENT", code("sign", "{\"challenge\":\"" + CHALLENGE.substring(1) + "\"}"));
        assertEquals("INVALID_ARGUMENT", code("sign", "{\"challenge\":\"" + CHALLENGE.replace('q', '+') + "\"}"));
        // A well-formed challenge with no enrollment gives NOT_ENROLLED rather than a prompt.
        assertEquals("NOT_ENROLLED", code("sign", "{\"challenge\":\"" + CHALLENGE + "\"}"));
        assertEquals("INVALID_ARGUMENT", code("confirmEnrollment", "{\"deviceId\":\"unknown\"}"));
    }

    @Test
    public void busyCancelledAndSensorErrorsDropThePendingKey() throws Exception {
        String first = page.prompted("enroll", USER);
        // While one prompt is open, both a second enroll and a sign are refused at once rather
        // than queued.
        assertEquals("BUSY", code("enroll", USER));
        assertEquals("BUSY", code("sign", "{\"challenge\":\"" + CHALLENGE + "\"}"));
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals("CANCELLED", Page.data(page.answer(first)).getString("code"));
        // The key generated for the unfinished enrollment is deleted when the user cancels.
        assertEquals(0, keys());

        String second = page.prompted("enroll", USER);
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        // Lockout is not reported as CANCELLED; it maps to the generic AUTHENTICATION_ERROR, and
        // the pending key is again removed.
        assertEquals("AUTHENTICATION_ERROR", Page.data(page.answer(second)).getString("code"));
        assertEquals(0, keys());
    }

    @Test
    public void clearCancelsThePromptAndDropsThePendingKey() throws Exception {
        page.enroll();
        String pending = page.prompted("enroll", USER);
        // clear fires the prompt's CancellationSignal, which the sensor shadow turns into
        // BIOMETRIC_ERROR_CANCELED for the pending call.
        assertTrue(page.call("clear", "{}").getBoolean("success"));
        assertEquals("CANCELLED", Page.data(page.answer(pending)).getString("code"));
        assertFalse(FingerprintSensor.isPrompting());
        // Zero keys means both the confirmed key from the first enroll and the pending one are
        // gone.
        assertEquals(0, keys());
        assertTrue(Page.data(page.call("status", "{}")).isNull("userId"));
    }

    @Test
    public void refusesWithoutStrongBiometrics() throws Exception {
        ShadowBiometricManager sensor = Shadow.extract(controller.get().getSystemService(BiometricManager.class));
        // With strong biometrics reported unusable, status says unavailable and enroll is refused
        // before any prompt.
        sensor.setCanAuthenticate(false);
        assertFalse(Page.data(page.call("status", "{}")).getBoolean("available"));
        assertEquals("UNAVAILABLE", code("enroll", USER));
    }

    @Test
    public void newFingerprintInvalidatesTheKeyAndWipesTheRegistration() throws Exception {
        page.enroll();
        FingerprintSensor.enrollFingerprint();
        // code() never touches the sensor, so the plugin must answer KEY_INVALIDATED without
        // waiting for a fingerprint, or the wait in Page would time out.
        assertEquals("KEY_INVALIDATED", code("sign", "{\"challenge\":\"" + CHALLENGE + "\"}"));
        JSONObject status = Page.data(page.call("status", "{}"));
        assertFalse(status.getBoolean("enabled"));
        assertTrue(status.isNull("deviceId"));
        assertEquals(0, keys());
    }

    @Test
    public void partialStateIsWipedAndReportedAsNulls() throws Exception {
        // Writes a deviceId and userId straight into the plugin's preferences file without any
        // matching key, a half-written registration.
        controller.get().getSharedPreferences("LocalX.BiometricLogin", Context.MODE_PRIVATE)
            .edit().putString("deviceId", "orphan").putString("userId", "ana").commit();
        JSONObject status = Page.data(page.call("status", "{}"));
        assertFalse(status.getBoolean("enabled"));
        assertTrue(status.isNull("deviceId"));
        assertTrue(status.isNull("userId"));
        // status wipes the whole preferences file, not just the fields it reports.
        assertTrue(controller.get().getSharedPreferences("LocalX.BiometricLogin", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void untrustedOriginIsRefusedAndNavigationCancelsThePrompt() throws Exception {
        String pending = page.prompted("enroll", USER);
        // Navigating the bridge away from the trusted origin ends the open prompt with
        // ORIGIN_NOT_ALLOWED and drops its key.
        controller.get().getBridge().launchIntent(Uri.parse("https://attacker.example/"));
        assertEquals("ORIGIN_NOT_ALLOWED", Page.data(page.answer(pending)).getString("code"));
        assertEquals(0, keys());

        // The host begins with the trusted host name but belongs to another domain, so the origin
        // check must compare whole hosts, not prefixes.
        controller.get().getBridge().getWebView().loadUrl("https://marketplace.example.attacker.example/");
        assertEquals("ORIGIN_NOT_ALLOWED", code("status", "{}"));
    }

    @Test
    public void stopAndDestroyCancelThePromptAndRefuseCalls() throws Exception {
        String pending = page.prompted("enroll", USER);
        controller.pause().stop();
        // Stopping the activity cancels the open prompt, and calls made while stopped are refused
        // as CANCELLED.
        assertEquals("CANCELLED", Page.data(page.answer(pending)).getString("code"));
        assertEquals("CANCELLED", code("status", "{}"));
        controller.start().resume();
        // After start and resume, calls are accepted again.
        assertTrue(page.call("status", "{}").getBoolean("success"));

        pending = page.prompted("enroll", USER);
        controller.pause().stop().destroy();
        // destroy likewise cancels a pending enrollment and deletes its key.
        assertEquals("CANCELLED", Page.data(page.answer(pending)).getString("code"));
        assertEquals(0, keys());
    }
}

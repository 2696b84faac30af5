/*
 * Manages a hardware-backed EC P-256 signing key that needs strong biometrics for each use, and
 * exposes status, two-step enrollment, challenge signing and wipe to the web page through
 * Capacitor. Every entry point goes through runAuthorized, which moves to the main thread and
 * rejects unless the WebView URL passes isTrustedUrl and the activity is live. enroll creates a
 * key under a fresh UUID alias and signs an enroll payload behind a BiometricPrompt, which marks
 * pendingEnrollment ready. confirmEnrollment then persists deviceId and userId and deletes the
 * previous key. At most one Operation is active at a time, and lifecycle stops or navigation to
 * another URL cancel it and drop any pending key.
 */
package com.dalvetra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "BiometricLogin")
public class BiometricLoginPlugin extends Plugin {
    private static final String PREFERENCES = "LocalX.BiometricLogin";
    /**
     * Every key this class owns starts with this prefix, and both getKeyStore pruning and clear
     * delete by prefix, so no other key in the app's keystore may share it.
     */
    private static final String ALIAS_PREFIX = "LocalX.BiometricLogin.";
    /**
     * Used for the key's auth parameters, the availability checks and the prompt, so all three
     * agree on strong biometrics only.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private KeyStore keyStore;
    /**
     * Holds the single in-flight prompt flow; it is set before any key work so that exceptions can
     * be matched back to the call that caused them.
     */
    private Operation activeOperation;
    /**
     * A key that has been generated but not yet saved to preferences; getKeyStore spares its alias
     * while pruning.
     */
    private Enrollment pendingEnrollment;
    /**
     * Kept so failOperation can cancel a prompt that is still showing.
     */
    private BiometricPrompt prompt;
    private boolean stopped;
    private boolean destroyed;

    /**
     * ready turns true only after the prompt signs the enroll payload, and confirmEnrollment
     * refuses until then.
     */
    private static final class Enrollment {
        final String deviceId;
        final String userId;
        boolean ready;

        Enrollment(String deviceId, String userId) {
            this.deviceId = deviceId;
            this.userId = userId;
        }
    }

    /**
     * The signature is initialized with the private key before the prompt, and its object identity
     * is compared when authentication succeeds.
     */
    private static final class Operation {
        final PluginCall call;
        final String deviceId;
        final byte[] payload;
        final boolean enrollment;
        String publicKey;
        Signature signature;

        Operation(PluginCall call, String deviceId, byte[] payload, boolean enrollment) {
            this.call = call;
            this.deviceId = deviceId;
            this.payload = payload;
            this.enrollment = enrollment;
        }
    }

    /**
     * Lets action bodies throw checked keystore exceptions, which runAuthorized catches in one
     * place.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Static so it can be called with only a Context. It returns true only when strong biometrics
     * are usable, both preference values exist and the key entry is present; any keystore failure
     * yields false. Unlike status it never removes stale state.
     */
    static boolean lockEnabled(Context context) {
        if (BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        String userId = preferences.getString("userId", null);
        if (deviceId == null || userId == null) {
            return false;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.isKeyEntry(ALIAS_PREFIX + deviceId);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isTrustedUrl(String value) {
        if (value == null) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String authority = uri.getRawAuthority();
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                "marketplace.example".equalsIgnoreCase(uri.getHost()) &&
                uri.getRawUserInfo() == null &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                ("marketplace.example".equalsIgnoreCase(authority) || "marketplace.example:443".equalsIgnoreCase(authority));
        } catch (Exception ignored) {
            return false;
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        runAuthorized(call, () -> {
            KeyStore keyStore = getKeyStore();
            String deviceId = preferences().getString("deviceId", null);
            String userId = preferences().getString("userId", null);
            // Enabled needs both preference values plus a live key entry.
            boolean enabled = deviceId != null && userId != null && keyStore.isKeyEntry(alias(deviceId));
            // Partial or orphaned state is wiped: for example, a saved deviceId whose key is gone
            // has its alias deleted and the preferences cleared, and nulls are reported. If
            // clearPreferences throws, runAuthorized rejects with KEYSTORE_ERROR.
            if (!enabled && (deviceId != null || userId != null)) {
                if (deviceId != null) keyStore.deleteEntry(alias(deviceId));
                clearPreferences();
                deviceId = null;
                userId = null;
            }

            JSObject result = new JSObject();
            result.put("available", isAvailable());
            result.put("enabled", enabled);
            result.put("deviceId", deviceId == null ? JSONObject.NULL : deviceId);
            result.put("userId", userId == null ? JSONObject.NULL : userId);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void enroll(PluginCall call) {
        runAuthorized(call, () -> {
            // Checked first, so a busy call leaves the pending enrollment untouched.
            if (rejectBusy(call)) return;
            String userId = call.getString("userId");
            if (!validUserId(userId)) {
                call.reject("Identificador de usuario inválido.", "INVALID_ARGUMENT");
                return;
            }
            if (!isAvailable()) {
                call.reject("Biometría fuerte no disponible.", "UNAVAILABLE");
                return;
            }

            // Removes the key of any earlier unconfirmed enrollment before a new one replaces it.
            discardPendingEnrollment();
            // A fresh UUID gives an alias distinct from the saved registration, so the current key
            // stays usable until confirmEnrollment succeeds.
            String deviceId = UUID.randomUUID().toString();
            pendingEnrollment = new Enrollment(deviceId, userId);
            // The JSON array encoding quotes and escapes each element, so a userId containing
            // commas or quotes cannot run into the next field.
            byte[] payload = new JSONArray()
                .put("LocalX")
                .put("enroll")
                .put(userId)
                .put(deviceId)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            Operation operation = new Operation(call, deviceId, payload, true);
            // Set before key generation, so a generation failure reaches handleOperationError and
            // then failOperation, which discards the pending enrollment.
            activeOperation = operation;

            // Called for its side effect: on first load it prunes stale aliases while
            // pendingEnrollment already names the new alias, so that alias is spared.
            getKeyStore();
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias(deviceId),
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true);
            // From API 30 a timeout of 0 with strong biometrics means every signing needs its own
            // authentication through a CryptoObject; -1 requests the same per-use rule on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }
            // Adding a new fingerprint or face later invalidates the key, and using it then throws
            // KeyPermanentlyInvalidatedException, which is reported as KEY_INVALIDATED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(true);
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            );
            generator.initialize(builder.build());
            KeyPair keyPair = generator.generateKeyPair();
            operation.publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            operation.signature = Signature.getInstance("SHA256withECDSA");
            // initSign succeeds without authentication; the signature can only sign after the
            // prompt unlocks it through the CryptoObject.
            operation.signature.initSign(keyPair.getPrivate());
            showPrompt(operation);
        });
    }

    @PluginMethod
    public void confirmEnrollment(PluginCall call) {
        runAuthorized(call, () -> {
            if (rejectBusy(call)) return;
            String deviceId = call.getString("deviceId");
            Enrollment enrollment = pendingEnrollment;
            // Requires a pending enrollment whose prompt has already succeeded and whose deviceId
            // matches, so a stale or foreign deviceId is rejected.
            if (
                deviceId == null ||
                enrollment == null ||
                !enrollment.ready ||
                !deviceId.equals(enrollment.deviceId)
            ) {
                call.reject("No hay un registro pendiente coincidente.", "INVALID_ARGUMENT");
                return;
            }

            KeyStore keyStore = getKeyStore();
            // Reloads the key and initializes a throwaway signer to detect invalidation before
            // anything is persisted; on failure the pending key is discarded.
            try {
                Key key = keyStore.getKey(alias(deviceId), null);
                if (!(key instanceof PrivateKey)) throw new KeyPermanentlyInvalidatedException();
                Signature verification = Signature.getInstance("SHA256withECDSA");
                verification.initSign((PrivateKey) key);
            } catch (Exception exception) {
                discardPendingQuietly();
                call.reject(
                    isInvalidated(exception)
                        ? "La clave biométrica fue invalidada. Inicia sesión de forma convencional."
                        : "No se pudo confirmar el registro biométrico.",
                    isInvalidated(exception) ? "KEY_INVALIDATED" : "KEYSTORE_ERROR"
                );
                return;
            }

            // Old values are kept so that a failed commit can be rolled back.
            String previousDeviceId = preferences().getString("deviceId", null);
            String previousUserId = preferences().getString("userId", null);
            boolean saved = preferences()
                .edit()
                .putString("deviceId", deviceId)
                .putString("userId", enrollment.userId)
                .commit();
            // On a failed commit the previous values are written back and the new key is deleted,
            // leaving the earlier registration in place.
            if (!saved) {
                preferences()
                    .edit()
                    .putString("deviceId", previousDeviceId)
                    .putString("userId", previousUserId)
                    .commit();
                discardPendingEnrollment();
                call.reject("No se pudo guardar el registro biométrico.", "KEYSTORE_ERROR");
                return;
            }
            // Cleared only after the commit succeeds; the old key is deleted afterwards and only
            // when its deviceId differs.
            pendingEnrollment = null;
            if (previousDeviceId != null && !previousDeviceId.equals(deviceId)) {
                keyStore.deleteEntry(alias(previousDeviceId));
            }
            call.resolve(new JSObject());
        });
    }

    @PluginMethod
    public void sign(PluginCall call) {
        runAuthorized(call, () -> {
            if (rejectBusy(call)) return;
            String challenge = call.getString("challenge");
            // Exactly 43 base64url characters with no padding; 32 random bytes encode to ceil(32 ×
            // 4 / 3) = 43 characters.
            if (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")) {
                call.reject("Desafío inválido.", "INVALID_ARGUMENT");
                return;
            }
            String deviceId = preferences().getString("deviceId", null);
            String userId = preferences().getString("userId", null);
            // userId is not signed, but login still requires both values, matching what status
            // calls enabled.
            if (deviceId == null || userId == null) {
                call.reject("Primero inicia sesión y registra la biometría.", "NOT_ENROLLED");
                return;
            }

            byte[] payload = new JSONArray()
                .put("LocalX")
                .put("login")
                .put(deviceId)
                .put(challenge)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            Operation operation = new Operation(call, deviceId, payload, false);
            // Set before the key is loaded, so an invalidated key goes through
            // handleOperationError, which also removes the saved registration.
            activeOperation = operation;

            Key key = getKeyStore().getKey(alias(deviceId), null);
            if (!(key instanceof PrivateKey)) throw new KeyPermanentlyInvalidatedException();
            operation.signature = Signature.getInstance("SHA256withECDSA");
            operation.signature.initSign((PrivateKey) key);
            // Checked after initSign, so a broken key is reported as KEY_INVALIDATED even when
            // biometrics are currently unavailable.
            if (!isAvailable()) {
                failOperation(operation, "Biometría fuerte no disponible.", "UNAVAILABLE");
                return;
            }
            showPrompt(operation);
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        runAuthorized(call, () -> {
            // Cancels any in-flight prompt first; then every prefixed alias is deleted, not only
            // the saved one.
            cancelOperation("Operación cancelada.", "CANCELLED");
            discardPendingEnrollment();
            KeyStore keyStore = getKeyStore();
            for (String candidate : biometricAliases(keyStore)) keyStore.deleteEntry(candidate);
            clearPreferences();
            call.resolve(new JSObject());
        });
    }

    /**
     * The checks run in this order: origin, lifecycle, then the action. An exception from this
     * call's own operation goes through handleOperationError. Any other exception resets the
     * cached keystore so the next access reloads and prunes it.
     */
    private void runAuthorized(PluginCall call, Action action) {
        onMain(() -> {
            if (!trustedOrigin()) {
                call.reject("Origen no autorizado.", "ORIGIN_NOT_ALLOWED");
                return;
            }
            if (
                destroyed ||
                stopped ||
                getActivity() == null ||
                getActivity().isFinishing() ||
                getActivity().isDestroyed()
            ) {
                call.reject("Operación cancelada.", "CANCELLED");
                return;
            }
            try {
                action.run();
            } catch (Exception exception) {
                Operation operation = activeOperation;
                if (operation != null && operation.call == call) {
                    handleOperationError(operation, exception);
                } else {
                    keyStore = null;
                    call.reject("No se pudo completar la operación biométrica.", "KEYSTORE_ERROR");
                }
            }
        });
    }

    private boolean trustedOrigin() {
        return bridge != null && bridge.getWebView() != null && isTrustedUrl(bridge.getWebView().getUrl());
    }

    /**
     * Allows 1 to 128 UTF-16 units, not blank, and no control characters; "ab\n", for example, is
     * rejected.
     */
    private boolean validUserId(String value) {
        if (value == null || value.length() > 128 || value.trim().isEmpty()) return false;
        for (int index = 0; index < value.length(); index += 1) {
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    private boolean isAvailable() {
        return BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Only an active prompt counts as busy; an enrollment that is ready but unconfirmed does not
     * block.
     */
    private boolean rejectBusy(PluginCall call) {
        if (activeOperation == null) return false;
        call.reject("Ya hay una autenticación biométrica en curso.", "BUSY");
        return true;
    }

    /**
     * A new prompt is built for each operation and its callbacks run on the main executor.
     * onAuthenticationFailed is not overridden, so a non-matching attempt leaves the prompt open
     * for another try.
     */
    private void showPrompt(Operation operation) {
        prompt = new BiometricPrompt(
            getActivity(),
            ContextCompat.getMainExecutor(getContext()),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    completeOperation(operation, result);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence message) {
                    // These three codes mean the user or the app dismissed the prompt; every other
                    // code, such as a lockout, maps to AUTHENTICATION_ERROR.
                    boolean cancelled =
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_CANCELED;
                    failOperation(
                        operation,
                        cancelled ? "Operación cancelada." : "No se pudo autenticar la biometría.",
                        cancelled ? "CANCELLED" : "AUTHENTICATION_ERROR"
                    );
                }
            }
        );
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("LocalX")
            .setSubtitle(operation.enrollment ? "Activa el acceso biométrico" : "Confirma tu acceso a LocalX")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setNegativeButtonText("Cancelar")
            .build();
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(operation.signature));
    }

    private void completeOperation(Operation operation, BiometricPrompt.AuthenticationResult result) {
        // Ignores callbacks for an operation that was already failed or replaced.
        if (activeOperation != operation) return;
        if (!trustedOrigin()) {
            failOperation(operation, "Origen no autorizado.", "ORIGIN_NOT_ALLOWED");
            return;
        }
        if (destroyed || stopped || getActivity().isFinishing() || getActivity().isDestroyed()) {
            failOperation(operation, "Operación cancelada.", "CANCELLED");
            return;
        }
        try {
            BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
            // The identity check confirms that the unlocked object is the exact signer created for
            // this operation.
            if (crypto == null || crypto.getSignature() == null || crypto.getSignature() != operation.signature) {
                failOperation(operation, "La autenticación no autorizó la clave.", "AUTHENTICATION_ERROR");
                return;
            }
            Signature signature = crypto.getSignature();
            signature.update(operation.payload);
            String signatureValue = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            JSObject response = new JSObject();
            response.put("deviceId", operation.deviceId);
            response.put("signature", signatureValue);
            if (operation.enrollment) response.put("publicKey", operation.publicKey);
            // The origin is checked again after signing, so a signature is never handed to a page
            // that navigated away during the prompt.
            if (!trustedOrigin()) {
                failOperation(operation, "Origen no autorizado.", "ORIGIN_NOT_ALLOWED");
                return;
            }
            if (operation.enrollment) pendingEnrollment.ready = true;
            activeOperation = null;
            prompt = null;
            operation.call.resolve(response);
        } catch (Exception exception) {
            handleOperationError(operation, exception);
        }
    }

    /**
     * Walks the cause chain, so an invalidation wrapped inside another exception is still
     * recognized.
     */
    private boolean isInvalidated(Exception exception) {
        Throwable current = exception;
        while (current != null) {
            if (
                current instanceof KeyPermanentlyInvalidatedException ||
                current instanceof UnrecoverableKeyException
            ) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private void handleOperationError(Operation operation, Exception exception) {
        boolean invalidated = isInvalidated(exception);
        // Only login keys are removed here; a failed enrollment key is discarded by failOperation.
        // The saved preferences are cleared only when they still point to this deviceId.
        if (invalidated && !operation.enrollment) {
            try {
                if (operation.deviceId.equals(preferences().getString("deviceId", null))) clearPreferences();
            } catch (Exception ignored) {
                keyStore = null;
            }
            try {
                getKeyStore().deleteEntry(alias(operation.deviceId));
            } catch (Exception ignored) {
                keyStore = null;
            }
        }
        failOperation(
            operation,
            invalidated
                ? "La clave biométrica fue invalidada. Inicia sesión de forma convencional."
                : "No se pudo completar la operación biométrica.",
            invalidated ? "KEY_INVALIDATED" : "KEYSTORE_ERROR"
        );
    }

    /**
     * Clearing activeOperation before cancelAuthentication means the error callback that the
     * cancel may raise finds a different operation and returns early, so the call is rejected only
     * once.
     */
    private void failOperation(Operation operation, String message, String code) {
        if (activeOperation != operation) return;
        activeOperation = null;
        BiometricPrompt activePrompt = prompt;
        prompt = null;
        if (activePrompt != null) activePrompt.cancelAuthentication();
        // Only the pending enrollment that belongs to this operation is discarded.
        if (operation.enrollment && pendingEnrollment != null && operation.deviceId.equals(pendingEnrollment.deviceId)) {
            discardPendingQuietly();
        }
        operation.call.reject(message, code);
    }

    private void cancelOperation(String message, String code) {
        if (activeOperation != null) failOperation(activeOperation, message, code);
    }

    private SharedPreferences preferences() {
        if (preferences == null) {
            preferences = getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Loads the keystore once and caches it. Error paths set the field back to null, so the next
     * call reloads and prunes orphaned keys again. Any exception leaves the cache empty.
     */
    private KeyStore getKeyStore() throws Exception {
        if (keyStore == null) {
            KeyStore candidate = KeyStore.getInstance("AndroidKeyStore");
            candidate.load(null);
            String savedDeviceId = preferences().getString("deviceId", null);
            // Remove keys that belong neither to the saved registration nor to the pending one.
            for (String value : biometricAliases(candidate)) {
                boolean saved = savedDeviceId != null && value.equals(alias(savedDeviceId));
                boolean pending =
                    pendingEnrollment != null && value.equals(alias(pendingEnrollment.deviceId));
                if (!saved && !pending) candidate.deleteEntry(value);
            }
            keyStore = candidate;
        }
        return keyStore;
    }

    /**
     * Copies matching aliases into a list first, so callers can delete entries without changing
     * the enumeration while it is being read.
     */
    private List<String> biometricAliases(KeyStore source) throws Exception {
        List<String> aliases = new ArrayList<>();
        Enumeration<String> values = source.aliases();
        while (values.hasMoreElements()) {
            String value = values.nextElement();
            if (value.startsWith(ALIAS_PREFIX)) aliases.add(value);
        }
        return aliases;
    }

    private String alias(String deviceId) {
        return ALIAS_PREFIX + deviceId;
    }

    private void clearPreferences() {
        // commit is synchronous; a failure throws so that the calling action rejects instead of
        // reporting success.
        if (!preferences().edit().clear().commit()) {
            throw new IllegalStateException("Biometric preferences could not be cleared");
        }
    }

    private void discardPendingEnrollment() throws Exception {
        Enrollment enrollment = pendingEnrollment;
        // The field is cleared before deletion, so a failed delete still leaves no pending
        // reference, and the next pruning removes the orphaned alias.
        pendingEnrollment = null;
        if (enrollment != null) getKeyStore().deleteEntry(alias(enrollment.deviceId));
    }

    private void discardPendingQuietly() {
        try {
            discardPendingEnrollment();
        } catch (Exception ignored) {
            // Resets the cache so a later getKeyStore reloads and prunes whatever failed to
            // delete.
            keyStore = null;
        }
    }

    /**
     * Keeps all plugin state on the main thread: it runs inline there and posts from any other
     * thread.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else mainHandler.post(action);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Any load of an unaccepted or null URL cancels the active prompt and drops the pending
        // key; returning null in every case leaves the load decision to the bridge.
        if (url == null || !isTrustedUrl(url.toString())) {
            onMain(() -> {
                cancelOperation("Origen no autorizado.", "ORIGIN_NOT_ALLOWED");
                discardPendingQuietly();
            });
        }
        return null;
    }

    @Override
    protected void handleOnStart() {
        onMain(() -> stopped = false);
    }

    @Override
    protected void handleOnStop() {
        // Leaving the foreground ends any prompt and unconfirmed enrollment, and runAuthorized
        // keeps rejecting until handleOnStart.
        onMain(() -> {
            stopped = true;
            cancelOperation("Operación cancelada.", "CANCELLED");
            discardPendingQuietly();
        });
    }

    @Override
    protected void handleOnDestroy() {
        onMain(() -> {
            // destroyed is never reset, so every later call is rejected as CANCELLED.
            destroyed = true;
            cancelOperation("Operación cancelada.", "CANCELLED");
            discardPendingQuietly();
        });
    }
}

package com.dalvetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dalvetra.app.standin.FingerprintSensor;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * The web page's part: posts Capacitor's message to the bridge's androidBridge interface and reads
 * the answer that the bridge evaluates in the WebView.
 */
final class Page {
    private final WebView webView;
    private final List<String> scripts = new ArrayList<>();
    private int callbacks;

    Page(MainActivity activity) {
        webView = activity.getBridge().getWebView();
    }

    String send(String method, String options) {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"BiometricLogin\",\"methodName\":\"" + method +
                "\",\"options\":" + options + "}");
        return id;
    }

    JSONObject answer(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        await(() -> scripts.stream().anyMatch(script -> script.contains(marker)));
        String script = scripts.stream().filter(candidate -> candidate.contains(marker)).findFirst().get();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    /** Sends a call that shows the prompt and waits until the sensor is asked. */
    String prompted(String method, String options) throws Exception {
        String id = send(method, options);
        await(FingerprintSensor::isPrompting);
        return id;
    }

    JSONObject touched(String method, String options) throws Exception {
        String id = prompted(method, options);
        FingerprintSensor.touch();
        return data(answer(id));
    }

    /** Enrolls and confirms biometric login as the page does; returns the deviceId. */
    String enroll() throws Exception {
        String deviceId = touched("enroll", "{\"userId\":\"ana@example.com\"}").getString("deviceId");
        if (!call("confirmEnrollment", "{\"deviceId\":\"" + deviceId + "\"}").getBoolean("success")) {
            throw new AssertionError("Enrollment not confirmed");
        }
        return deviceId;
    }

    /** The data of a resolved call, or the code of a rejected one as {"code": ...}. */
    static JSONObject data(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
    }

    /**
     * Plugin calls run on Capacitor's own thread: runs the main thread's tasks one at a time until
     * the condition holds, keeping every script that the bridge evaluates in the WebView.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (looper.isIdle()) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && (scripts.isEmpty() || script != scripts.get(scripts.size() - 1))) scripts.add(script);
        }
    }
}

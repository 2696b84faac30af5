/*
 * Stand-in for the parts of the phone that Robolectric lacks: named as the application in
 * robolectric.properties, it installs them before MainActivity starts. Not the app's own code.
 */
package com.dalvetra.app.standin;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

public class Phone extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // An installed system WebView, recent enough for Capacitor's minimum.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each run gets a sensor with no prompt showing and an empty hardware key store.
        FingerprintSensor.reset();
        Security.removeProvider(KeyStoreStandIn.NAME);
        Security.addProvider(new KeyStoreStandIn());
    }
}

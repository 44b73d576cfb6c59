/*
 * Robolectric shadows for the WebView host: one makes ServiceWorkerController.getInstance hand out
 * a controller that does nothing, the other copies every script evaluated in a WebView into a
 * shared list before running it as usual. Tests read SCRIPTS to check what the app injected into
 * the page.
 */
package com.mivitor.myuptodate;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Shadows for the host parts Robolectric lacks: the WebView provider's service-worker controller and a script log. */
public final class TestShadows {
    /** Every script the app evaluated in a WebView, in order. */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    private TestShadows() {}

    @Implements(ServiceWorkerController.class)
    public static class NoOpServiceWorkerController {
        /**
         * Each call returns a new controller whose settings are null and whose client setter
         * ignores its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so it is logged even if evaluation throws.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}

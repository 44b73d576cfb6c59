/*
 * Main Capacitor activity. It registers the app's two native plugins, then replaces the bridge's
 * WebView client with one that tries two local interceptors on each request before Capacitor's
 * normal handling.
 */
package com.mivitor.myuptodate;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.mivitor.myuptodate.plugins.MivitorBooksPlugin;
import com.mivitor.myuptodate.plugins.SanfordCapacitorWebPaths;
import com.mivitor.myuptodate.plugins.SanfordLoopbackInterceptor;
import com.mivitor.myuptodate.plugins.SmsOtpPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered set.
        registerPlugin(MivitorBooksPlugin.class);
        registerPlugin(SmsOtpPlugin.class);
        super.onCreate(savedInstanceState);
        // Done after super.onCreate because the bridge field is set up there.
        bridge.setWebViewClient(new SanfordWebViewClient(bridge));
    }

    /** Serves Sanford pages and assets before Capacitor's own handling. */
    static final class SanfordWebViewClient extends BridgeWebViewClient {
        SanfordWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The web-path interceptor is tried first and the loopback interceptor second. Only a
            // null from both falls through to Capacitor's own serving.
            WebResourceResponse response = SanfordCapacitorWebPaths.intercept(request.getUrl());
            if (response == null) {
                response = SanfordLoopbackInterceptor.intercept(request);
            }
            return response != null ? response : super.shouldInterceptRequest(view, request);
        }
    }
}

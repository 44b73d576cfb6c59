package com.mivitor.myuptodate;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the web front end: launches MainActivity under Robolectric, posts the messages
 * Capacitor's native-bridge.js would post, and reads answers and events back from the scripts
 * the bridge evaluates ({@code window.Capacitor.fromNative(...)}).
 */
public final class AppHarness {
    private static final long TIMEOUT_MS = 30000L;
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /** Plug-in events in arrival order, each {@code {event, data}}. */
    public final List<JSONObject> events = new ArrayList<>();
    private final MessageHandler handler;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private final Map<String, String> listeners = new HashMap<>();
    private int nextCallbackId = 0;
    private int scriptsSeen = 0;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    public static AppHarness launch() {
        TestShadows.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // An installed app is signed; the SMS retriever hash is computed from that signature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.mivitor.myuptodate")
            .signatures = new Signature[] { new Signature("308201a4a00302010202045e6a1b2c300d06092a864886f70d01010b0500") };
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Posts a plug-in call and returns its callback id without waiting. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options == null ? new JSONObject() : options);
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and waits for its answer: {@code {success, data}} or {@code {success:false, error}}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(post(pluginId, methodName, options));
    }

    public JSONObject await(String callbackId) throws Exception {
        waitFor("an answer to call " + callbackId, () -> answers.containsKey(callbackId));
        return answers.remove(callbackId);
    }

    /** Waits until the bridge has run every call posted so far, then runs the main looper. */
    public void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        waitFor("the bridge to run the posted calls", () -> done.getCount() == 0);
        pump(0);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public void waitFor(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; events: " + events);
            }
            pump(5);
        }
    }

    /** The data of a successful answer. */
    public static JSONObject data(JSONObject answer) {
        if (!answer.optBoolean("success")) {
            throw new AssertionError("Call failed: " + answer);
        }
        return answer.optJSONObject("data");
    }

    /** The message of a rejected answer. */
    public static String rejection(JSONObject answer) {
        if (answer.optBoolean("success")) {
            throw new AssertionError("Call was not rejected: " + answer);
        }
        return answer.optJSONObject("error").optString("message");
    }

    /** Calls a MivitorBooks method with options given as key/value pairs. */
    public JSONObject books(String methodName, Object... options) throws Exception {
        JSONObject values = new JSONObject();
        for (int index = 0; index < options.length; index += 2) {
            values.put((String) options[index], options[index + 1]);
        }
        return call("MivitorBooks", methodName, values);
    }

    /** Subscribes to a plug-in event as the web app's addListener does. */
    public void listen(String pluginId, String eventName) throws Exception {
        listeners.put(post(pluginId, "addListener", new JSONObject().put("eventName", eventName)), eventName);
        pump(50);
    }

    /** Waits until an event with that name and field value arrives; returns it. */
    public JSONObject awaitEvent(String eventName, String field, Object value) throws Exception {
        waitFor(eventName + " with " + field + "=" + value, () -> findEvent(eventName, field, value) != null);
        return findEvent(eventName, field, value);
    }

    private JSONObject findEvent(String eventName, String field, Object value) {
        for (JSONObject event : events) {
            JSONObject data = event.optJSONObject("data");
            if (eventName.equals(event.optString("event")) && String.valueOf(value).equals(data.optString(field))) {
                return data;
            }
        }
        return null;
    }

    /** Runs the main looper and reads new bridge scripts, for about the given time. */
    public void pump(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (scriptsSeen < TestShadows.SCRIPTS.size()) {
                String script = TestShadows.SCRIPTS.get(scriptsSeen++);
                if (script.startsWith(FROM_NATIVE)) {
                    route(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                }
            }
            Thread.sleep(2);
        } while (System.currentTimeMillis() < until);
    }

    private void route(JSONObject message) throws Exception {
        String callbackId = message.getString("callbackId");
        String eventName = listeners.get(callbackId);
        if (eventName == null) {
            message.remove("save");
            answers.put(callbackId, message);
            return;
        }
        if (message.has("data")) {
            events.add(new JSONObject().put("event", eventName).put("data", message.getJSONObject("data")));
        }
    }
}

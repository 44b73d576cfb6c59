package com.mivitor.myuptodate;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app. With {@code -Dapp.calls=FILE} (a JSON list of {pluginId, methodName, options},
 * or {waitMs} to let background work report) it posts each call through the bridge and prints one
 * JSON line per answer and per plug-in event; without it, it prints the registered plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.launch();
        String callsFile = System.getProperty("app.calls", "").trim();
        if (callsFile.isEmpty()) {
            JSONArray plugins = new JSONArray();
            for (String id : new String[] { "MivitorBooks", "SmsOtp" }) {
                assertNotNull(id + " is not registered", app.activity.getBridge().getPlugin(id));
                plugins.put(id);
            }
            System.out.println(new JSONObject().put("plugins", plugins));
            return;
        }
        app.listen("MivitorBooks", "downloadProgress");
        app.listen("MivitorBooks", "downloadError");
        app.listen("SmsOtp", "otpReceived");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(callsFile)), StandardCharsets.UTF_8));
        int eventsPrinted = 0;
        for (int index = 0; index < calls.length(); index++) {
            JSONObject call = calls.getJSONObject(index);
            if (call.has("waitMs")) {
                app.pump(call.getLong("waitMs"));
            } else {
                System.out.println(app.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options")));
            }
            for (; eventsPrinted < app.events.size(); eventsPrinted++) {
                System.out.println(app.events.get(eventsPrinted));
            }
        }
    }
}

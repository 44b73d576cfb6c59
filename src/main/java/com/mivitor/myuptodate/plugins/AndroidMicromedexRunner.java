/*
 * Executes one action of a bundled JavaScript engine per call. The script is loaded from app
 * assets into a fresh Rhino scope and given a bridge object. Its global handle function is then
 * called with the action, the payload as JSON text and the package folder path. The string it
 * returns is parsed as a JSONObject.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the bundled Micromedex engine script (assets/micromedex/engine.js) in Rhino's interpreter,
 * with a MicromedexBridge as its {@code bridge}, inside one read-only session per call.
 */
final class AndroidMicromedexRunner {
    private static final String ENGINE_ASSET = "micromedex/engine.js";
    private static final String FOLDER_NAME = "Micromedex";

    private AndroidMicromedexRunner() {}

    static JSONObject invoke(Context context, String action, JSONObject payload) throws Exception {
        String folder = payload.optString("folderName", "").trim();
        // A non-blank folderName in the payload replaces the default folder.
        File packageDir = BooksStorageHelper.resolveBookDirectory(context, folder.isEmpty() ? FOLDER_NAME : folder);
        MicromedexBridge bridge = new MicromedexBridge(context);
        // Rhino binds its Context to the current thread; the outer finally exits it even when
        // loading or calling the script fails.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try (Reader source = new InputStreamReader(context.getAssets().open(ENGINE_ASSET), StandardCharsets.UTF_8)) {
            // Level -1 selects the interpreter, since Android cannot load the JVM bytecode Rhino
            // otherwise generates.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "bridge", org.mozilla.javascript.Context.javaToJS(bridge, scope));
            cx.evaluateReader(scope, source, ENGINE_ASSET, 1, null);
            // The script must define a global function named handle, or this cast fails.
            Function handle = (Function) ScriptableObject.getProperty(scope, "handle");
            // The session opens only after the script has loaded and is closed in finally around
            // the single call.
            bridge.beginReadonlySession();
            try {
                Object answer = handle.call(cx, scope, scope,
                    new Object[] { action, payload.toString(), packageDir.getAbsolutePath() });
                // The answer is turned into a string, which must be JSON object text.
                return new JSONObject(org.mozilla.javascript.Context.toString(answer));
            } finally {
                bridge.endReadonlySession();
            }
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }
}

/*
 * Drives the app's host-side plugin calls through AppHarness under Robolectric: SMS one-time-code
 * capture, the microphone permission request, a WebView resize nudge and HTML-to-PDF export. Each
 * test launches a fresh harness, calls plugin methods by name and checks the data or the rejection
 * message that comes back. The export test hands the job to PdfExportActivity and, through
 * exportThroughPrint, plays the system's part by feeding that activity's result back to the
 * launching activity before awaiting the pending call.
 */
package com.mivitor.myuptodate;

import static com.mivitor.myuptodate.AppHarness.data;
import static com.mivitor.myuptodate.AppHarness.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

    /**
     * Builds the broadcast the SMS Retriever API sends, with a success status and the message
     * text, and sends it with the retriever's send permission as the required receiver permission;
     * pumping afterwards gives the receiver a chance to run before the test looks at events.
     */
    private static void deliverSms(AppHarness app, String message) throws Exception {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        RuntimeEnvironment.getApplication().sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        app.pump(100);
    }

    @Test
    public void smsCodesReachTheWebAppWhileListening() throws Exception {
        AppHarness app = AppHarness.launch();
        app.listen("SmsOtp", "otpReceived");
        JSONArray hashes = data(app.call("SmsOtp", "getRetrieverHash", null)).getJSONArray("hashes");
        // The retriever hash is the 11-character app signature hash that the SMS Retriever API
        // looks for in incoming messages.
        assertEquals(11, hashes.getString(0).length());

        assertTrue(data(app.call("SmsOtp", "startListening", new JSONObject().put("length", 5))).getBoolean("listening"));
        // A message with no digits at all must raise no otpReceived event.
        deliverSms(app, "Your account balance is low.");
        assertEquals(0, app.events.size());
        // The message holds two five-digit numbers, and the test expects the first one to be
        // reported as the code.
        deliverSms(app, "کد تایید: 48213 برای سفارش 55555");
        JSONObject otp = app.awaitEvent("otpReceived", "code", "48213");
        assertEquals("retriever", otp.getString("source"));

        // After stopListening, a code-bearing SMS must not add an event, so the count stays at the
        // single earlier one.
        data(app.call("SmsOtp", "stopListening", null));
        deliverSms(app, "code 99887");
        assertEquals(1, app.events.size());
    }

    @Test
    public void microphonePermissionIsAskedAndAnswered() throws Exception {
        AppHarness app = AppHarness.launch();
        // post gives back a callback id instead of waiting, so the permission request can be
        // answered before the call is awaited.
        String asked = app.post("MivitorBooks", "ensureMicrophonePermission", null);
        app.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Answers the request as the system would, with a denial, so the pending call must reject
        // with the denial message.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Microphone permission denied", rejection(app.await(asked)));

        // With the permission already held, the same call is expected to resolve with granted
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(data(app.books("ensureMicrophonePermission")).getBoolean("granted"));
    }

    @Test
    public void webViewIsWokenUp() throws Exception {
        AppHarness app = AppHarness.launch();
        assertTrue(data(app.books("wakeWebViewScroll")).getBoolean("ok"));
        // RecordingWebView logs every evaluated script, so the check looks for a dispatched resize
        // event among them.
        assertTrue(TestShadows.SCRIPTS.stream().anyMatch(script -> script.contains("new Event('resize')")));
    }

    @Test
    public void pageIsExportedThroughThePrintStep() throws Exception {
        AppHarness app = AppHarness.launch();
        File root = new File(data(app.books("getBooksStoragePath")).getString("path"));
        Fixtures.book(new File(root, "Generic"), "gen", "generic");
        // Whitespace-only HTML counts as no content and is rejected with this message.
        assertEquals("No content to export.", rejection(app.books("generatePdfFromHtml", "html", "  ")));

        // The img carries data-image-id img1, which the generic fixture book holds, so the staged
        // page is expected to contain an inlined PNG data URL.
        String inline = app.post("MivitorBooks", "generatePdfFromHtml", new JSONObject()
            .put("html", "<p>Dose</p><img data-image-id=\"img1\">").put("title", "Heart: failure").put("folderName", "Generic"));
        JSONObject answer = exportThroughPrint(app, inline, "data:image/png;base64,", false);
        assertTrue(answer.getBoolean("systemPrint"));
        // The colon in the title is dropped and .pdf appended to form the file name.
        assertEquals("Heart failure.pdf", answer.getString("filename"));

        File staged = new File(app.activity.getCacheDir(), "staged.html");
        Files.write(staged.toPath(), "<p>Staged page</p>".getBytes(StandardCharsets.UTF_8));
        // The page is taken from a file already in the cache dir instead of inline HTML; with no
        // title the file is named content.pdf.
        String fromCache = app.post("MivitorBooks", "generatePdfFromHtml", new JSONObject().put("htmlCacheFile", "staged.html"));
        assertEquals("content.pdf", exportThroughPrint(app, fromCache, "Staged page", true).getString("filename"));
        // The staged cache file is expected to be gone once the export has consumed it.
        assertFalse(staged.exists());
    }

    /**
     * Opens the PdfExportActivity the call started, rotated once if asked, lets it reach the print
     * step and hands its result back.
     */
    private static JSONObject exportThroughPrint(AppHarness app, String callbackId, String expectedInPage, boolean rotated) throws Exception {
        app.settle();
        // The export is started for result, so its intent comes from the launcher's
        // started-activities record, and its htmlFile extra names a file in the cache dir.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(PdfExportActivity.class.getName(), request.getComponent().getClassName());
        String page = new String(Files.readAllBytes(new File(app.activity.getCacheDir(), request.getStringExtra("htmlFile")).toPath()), StandardCharsets.UTF_8);
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        assertTrue(page.contains(expectedInPage));

        // setup drives the activity through creation to resumed; recreate imitates a configuration
        // change such as rotation, so the export must survive it.
        ActivityController<PdfExportActivity> controller = Robolectric.buildActivity(PdfExportActivity.class, request).setup();
        if (rotated) {
            controller.recreate();
        }
        PdfExportActivity export = controller.get();
        // Runs main-looper tasks due within 25 seconds of virtual time so delayed print-step work
        // can finish.
        ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        // Robolectric does not route the child's result to the launcher by itself, so it is
        // delivered by hand, after which the pending call can resolve.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(export).getResultIntent());
        return data(app.await(callbackId));
    }
}

/*
 * Capacitor plugin that listens for SMS one-time codes and reports each code to JavaScript as an
 * "otpReceived" event carrying the code and the path that found it. startListening clamps the
 * expected code length, starts both Play Services user-consent and retriever listening, and
 * registers one receiver for SMS_RETRIEVED broadcasts. A broadcast that carries message text is
 * parsed at once, while one that carries a consent intent is launched through an activity-result
 * launcher whose result is parsed the same way. The launcher is registered lazily under a fixed
 * registry key and registration is retried before each use, because the activity may not be ready
 * at load. stopListening and destruction of the plugin unregister the receiver.
 */
package com.mivitor.myuptodate.plugins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS OTP autofill combining two paths:
 *
 * 1) SMS User Consent — shows an "Allow" dialog for an incoming SMS from any sender
 *    (OTP length is clamped to 4–8 digits).
 * 2) Play Services SMS Retriever broadcast — reads the message directly when it is
 *    delivered through the retriever, or launches the consent intent it carries.
 */
@CapacitorPlugin(name = "SmsOtp")
public class SmsOtpPlugin extends Plugin {

    private static final String TAG = "MivitorSmsOtp";
    /** Activity result registry key for the consent launcher. */
    private static final String CONSENT_REGISTRY_KEY = "mivitorSmsUserConsent";
    private static final String EVENT_OTP_RECEIVED = "otpReceived";

    private BroadcastReceiver smsReceiver;
    /**
     * Only tells startListening whether to tear down the previous receiver before starting again.
     */
    private boolean listening = false;
    /**
     * Read when a message arrives, not when listening starts, so calling startListening again with
     * a new length changes how later messages are parsed.
     */
    private int otpLength = 5;

    /**
     * Registered through the activity's result registry with an explicit key rather than a
     * lifecycle-bound call, so it can be created after the activity has started.
     */
    private ActivityResultLauncher<Intent> smsConsentLauncher;

    @Override
    public void load() {
        super.load();
        initConsentLauncher();
    }

    private void initConsentLauncher() {
        // Calling this more than once is harmless: it returns early once registered, and when the
        // activity is missing or registration throws, the field stays null so a later call can try
        // again.
        if (smsConsentLauncher != null) {
            return;
        }
        AppCompatActivity activity = getActivity();
        if (!(activity instanceof ComponentActivity)) {
            Log.w(TAG, "SMS consent launcher deferred — activity not ready");
            return;
        }
        try {
            smsConsentLauncher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                CONSENT_REGISTRY_KEY,
                new ActivityResultContracts.StartActivityForResult(),
                this::handleConsentActivityResult
            );
            Log.d(TAG, "SMS User Consent launcher registered");
        } catch (Exception e) {
            Log.e(TAG, "SMS consent launcher registration failed", e);
        }
    }

    // Returns the app signature hashes used in SMS Retriever messages.
    @PluginMethod
    public void getRetrieverHash(PluginCall call) {
        AppSignatureHelper helper = new AppSignatureHelper(getContext());
        JSObject ret = new JSObject();
        // The hashes come back to JavaScript as an array under "hashes".
        ret.put("hashes", new JSArray(helper.getAppSignatures()));
        call.resolve(ret);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        initConsentLauncher();

        // Clamps the length to the range 4 to 8; for example, 3 becomes 4, 10 becomes 8, and a
        // missing value gives 5.
        otpLength = Math.max(4, Math.min(8, call.getInt("length", 5)));

        if (listening) {
            // The old receiver is unregistered and its field cleared, so registerSmsReceiver below
            // creates a new one instead of returning early.
            stopListeningInternal();
        }

        // Consent dialog path for SMS from any sender.
        Task<Void> consentTask = SmsRetriever.getClient(getContext()).startSmsUserConsent(null);
        consentTask
            .addOnSuccessListener(unused -> Log.d(TAG, "SMS User Consent listening (works with IPPanel pattern SMS)"))
            .addOnFailureListener(e -> Log.w(TAG, "SMS User Consent start failed", e));

        // Retriever path for SMS that carry the app hash (see getRetrieverHash).
        SmsRetriever.getClient(getContext()).startSmsRetriever()
            .addOnFailureListener(e -> Log.w(TAG, "SMS Retriever start failed", e));

        // Receives SMS_RETRIEVED broadcasts (retriever messages and consent intents).
        registerSmsReceiver();

        // The call resolves immediately, before either Play Services task reports back; a failure
        // to start is only logged.
        listening = true;
        JSObject ret = new JSObject();
        ret.put("listening", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        stopListeningInternal();
        call.resolve();
    }

    private void registerSmsReceiver() {
        // At most one receiver is registered at a time; a second call keeps the existing one.
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                String action = intent.getAction();

                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(action)) {
                    Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
                    if (status == null) return;

                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        String sms = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // A successful broadcast without message text falls through to look for a
                        // consent intent instead.
                        if (sms != null && !sms.isEmpty()) {
                            emitOtpIfFound(sms, "retriever");
                            return;
                        }

                        // Consent flow: the broadcast carries the intent for the allow dialog.
                        Intent consentIntent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
                        if (consentIntent != null) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                Log.w(TAG, "SMS consent intent received but activity is null");
                                return;
                            }
                            // The launch runs on the UI thread, and registration is retried first
                            // because load may have deferred it when the activity was not ready.
                            activity.runOnUiThread(() -> {
                                initConsentLauncher();
                                if (smsConsentLauncher == null) {
                                    Log.e(TAG, "SMS consent launcher unavailable — cannot show allow dialog");
                                    return;
                                }
                                try {
                                    smsConsentLauncher.launch(consentIntent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to launch SMS consent", e);
                                }
                            });
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Both branches require the sender to hold SmsRetriever.SEND_PERMISSION; the exported flag
        // lets that broadcast from outside the app reach the receiver on newer Android versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                getContext(),
                smsReceiver,
                filter,
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
            );
        } else {
            getContext().registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    private void handleConsentActivityResult(ActivityResult result) {
        // Only an OK result that carries data is parsed; a cancelled or denied dialog is logged
        // and emits nothing.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String sms = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (sms != null) {
                emitOtpIfFound(sms, "user_consent");
            }
        } else {
            Log.d(TAG, "SMS consent dismissed or denied");
        }
    }

    private void emitOtpIfFound(String sms, String source) {
        // Nothing is emitted unless the message contains a code of exactly the current otpLength.
        String code = extractOtp(sms, otpLength);
        if (code == null) {
            Log.d(TAG, "No " + otpLength + "-digit OTP in SMS (" + source + ")");
            return;
        }
        Log.d(TAG, "OTP received via " + source);
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("source", source);
        notifyListeners(EVENT_OTP_RECEIVED, data);
    }

    /**
     * Extracts an OTP of the given length: a code after Farsi or English verification-code
     * wording first, otherwise the last standalone digit run.
     */
    private static String extractOtp(String sms, int length) {
        if (sms == null || sms.isEmpty()) {
            return null;
        }

        // Prefer digits near verification-code wording.
        Pattern labeled = Pattern.compile(
            "(?:کد\\s*تایید|کد\\s*تأیید|verification[-\\s]*code|code)\\s*[:：]?\\s*(\\d{" + length
                + "})(?!\\d)",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE
        );
        Matcher m = labeled.matcher(sms);
        if (m.find()) {
            return m.group(1);
        }

        // Fallback: last standalone numeric run of the expected length.
        Pattern digits = Pattern.compile("(?<![\\d])(\\d{" + length + "})(?![\\d])");
        String found = null;
        m = digits.matcher(sms);
        while (m.find()) {
            found = m.group(1);
        }
        return found;
    }

    private void stopListeningInternal() {
        // The consent launcher is kept; only the broadcast receiver is removed. An unregister
        // failure is ignored, and the field is cleared either way so the next start registers a
        // new receiver.
        listening = false;
        if (smsReceiver != null) {
            try {
                getContext().unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {
            }
            smsReceiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The receiver is unregistered before the base class finishes destroying the plugin, while
        // getContext is still available.
        stopListeningInternal();
        super.handleOnDestroy();
    }
}

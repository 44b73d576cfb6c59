/*
 * Computes the 11-character app hash used by the SMS Retriever API from the package name and
 * signing certificates. getAppSignatures reads the package's signatures through the wrapped
 * Context and passes each one, with the package name, to hash. Any exception is logged, and the
 * list collected so far is returned, possibly empty.
 */
package com.mivitor.myuptodate.plugins;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends ContextWrapper so getPackageName and getPackageManager resolve against the Context
 * passed to the constructor.
 */
public final class AppSignatureHelper extends ContextWrapper {
    private static final String TAG = "MivitorSmsOtp";
    private static final String HASH_TYPE = "SHA-256";
    /**
     * Nine digest bytes (72 bits) encode to 12 Base64 characters without padding, so
     * NUM_BASE64_CHAR trims one more, leaving 11.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHelper(Context context) {
        super(context);
    }

    public List<String> getAppSignatures() {
        List<String> appCodes = new ArrayList<>();
        try {
            final String packageName = getPackageName();
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures != null) {
                for (Signature signature : signatures) {
                    String hash = hash(packageName, signature.toCharsString());
                    // hash returns null only when SHA-256 is unavailable. Such signatures are
                    // skipped rather than added as empty entries.
                    if (hash == null || hash.isEmpty()) {
                        continue;
                    }
                    appCodes.add(hash);
                    Log.d(TAG, "SMS Retriever hash: " + hash);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to compute SMS Retriever hash", e);
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        // The digest input is the package name, one space, then the signature's hex character
        // string from toCharsString, encoded as UTF-8.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();
            hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // With 9 input bytes the encoded string is always 12 characters, so Math.min only
            // guards the substring call.
            return base64Hash.substring(0, Math.min(NUM_BASE64_CHAR, base64Hash.length()));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "hash:NoSuchAlgorithm", e);
        }
        return null;
    }
}

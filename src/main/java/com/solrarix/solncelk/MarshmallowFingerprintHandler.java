/*
 * Turns FingerprintManager's callbacks into FingerprintApi.Callback calls: a recognised finger
 * decrypts the saved secret with the cipher the scan unlocked, and other outcomes pass straight
 * on.
 */
package com.solrarix.solncelk;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Passes the scan's result on: a recognised finger gives the saved secret, decrypted with the
 * cipher that the scan unlocked.
 */
@TargetApi(Build.VERSION_CODES.M)
final class MarshmallowFingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private final FingerprintApi.Callback callback;

    MarshmallowFingerprintHandler(FingerprintApi.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        String secret = CryptoManager.getInstance().decrypt(result.getCryptoObject().getCipher());
        if (secret == null) {
            // A failed decrypt is reported as an error, so the callback never gets a null password
            // as a success.
            callback.onError(FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS);
        } else {
            callback.onSuccess(secret);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onFailure();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The platform's error code is passed on as it is.
        callback.onError(errorCode);
    }
}

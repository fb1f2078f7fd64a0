/*
 * Wraps the API 23 FingerprintManager behind FingerprintApi for one Activity at a time.
 * isFingerprintSupported checks the permission, the keyguard and enrolled prints. start begins
 * authentication with a CryptoObject around CryptoManager's cipher and reports through a
 * MarshmallowFingerprintHandler to the given Callback. cancel stops that run through the stored
 * CancellationSignal.
 */
package com.solrarix.solncelk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

@TargetApi(Build.VERSION_CODES.M)
final class MarshmallowFingerprintApi extends FingerprintApi {

    private final Activity activity;
    /**
     * Holds the Activity from the latest getInstance call; a call with another Activity, such as
     * a recreated one, gets a new instance for it.
     */
    private static MarshmallowFingerprintApi instance;
    private CancellationSignal cancellationSignal;

    /**
     * Synchronized so that concurrent callers do not create two instances. Activities are compared
     * by reference.
     */
    static synchronized MarshmallowFingerprintApi getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new MarshmallowFingerprintApi(activity);
        }
        return instance;
    }

    private MarshmallowFingerprintApi(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isFingerprintSupported() {
        final KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        final FingerprintManager fpManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);


        // A missing permission triggers a request and returns false this time; the caller has to
        // check again after the permission is granted.
        boolean perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        if(!perm){
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, 100500);
        }

        if (!perm || keyguardManager == null || fpManager == null) return false;

        return keyguardManager.isKeyguardSecure() && fpManager.hasEnrolledFingerprints();
    }

    @Override
    public void start(final Callback callback) {
        // A new signal is made for each start, and cancel clears it, so a second cancel does
        // nothing.
        cancellationSignal = new CancellationSignal();
        FingerprintManager fpManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(CryptoManager.getInstance().getCipher());

        // A null manager means no authentication starts and the callback is never invoked.
        if (fpManager != null) {
            fpManager.authenticate(cryptoObject, cancellationSignal, 0, new MarshmallowFingerprintHandler(callback), null);
        }

    }

    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}

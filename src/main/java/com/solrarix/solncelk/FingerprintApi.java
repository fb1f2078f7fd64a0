package com.solrarix.solncelk;

/**
 * A fingerprint scanner: MarshmallowFingerprintApi is the one on API 23 and later.
 */
public abstract class FingerprintApi {

    public interface Callback {
        void onSuccess(String secret);

        void onFailure();

        void onError(int errorCode);
    }

    public abstract boolean isFingerprintSupported();

    public abstract void start(Callback callback);

    public abstract void cancel();
}

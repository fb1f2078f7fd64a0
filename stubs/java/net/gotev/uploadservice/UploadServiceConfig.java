package net.gotev.uploadservice;

import android.app.Application;

/**
 * Stand-in for the upload library's configuration (only an older version with another API is
 * served): uploads here need no service, notification channel or setup, so it keeps nothing.
 */
public final class UploadServiceConfig {

    private UploadServiceConfig() {
    }

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
    }
}

package net.gotev.uploadservice;

import android.app.Application;

/**
 * Stand-in for the upload library's configuration (only an older version with another API is
 * served): keeps the application and the notification channel uploads are reported on.
 */
public final class UploadServiceConfig {
    public static Application context;
    public static String defaultNotificationChannel;
    public static boolean debug;

    private UploadServiceConfig() {
    }

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.debug = debug;
    }
}

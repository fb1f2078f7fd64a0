package com.solrarix.solncelk;

import android.content.Context;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * OneSignal calls this for each incoming remote notification; it changes nothing and hands the
 * notification back at once for display.
 */
public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        notificationReceivedEvent.complete(notificationReceivedEvent.getNotification());
    }
}

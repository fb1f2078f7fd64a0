package com.solrarix.solncelk;

import android.content.Context;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * OneSignal calls this for each incoming remote notification; it only reads the notification and
 * changes nothing.
 */
public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        notificationReceivedEvent.getNotification();
    }
}

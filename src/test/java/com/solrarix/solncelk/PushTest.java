package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.onesignal.FCMBroadcastReceiver;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A push from FCM, after the app's start, reaches NotificationServiceExtension through OneSignal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.Seen.class)
public class PushTest {

    @Test
    public void fcmPushReachesExtension() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host: the package manager names the app's process after its package, and androidx.startup
        // initialises WorkManager in each new process (a test's process: statics outlive tests here).
        app.getApplicationInfo().processName = app.getPackageName();
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        Field handler = OneSignal.class.getDeclaredField("remoteNotificationReceivedHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        Seen.events.clear();

        AppRun.launch();
        assertTrue(handler.get(null) instanceof NotificationServiceExtension);

        String id = UUID.randomUUID().toString();
        new FCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("custom", "{\"i\":\"" + id + "\"}").putExtra("title", "Авария").putExtra("alert", "Нет света"));
        AppRun.waitUntil(() -> logged("Worker result SUCCESS"));
        assertEquals(1, Seen.events.size());
        OSNotificationReceivedEvent event = Seen.events.get(0);
        assertEquals(id, event.getNotification().getNotificationId());
        assertEquals("Авария", event.getNotification().getTitle());
        assertEquals("Нет света", event.getNotification().getBody());
        assertFalse(logged("remoteNotificationReceivedHandler not setup"));
        assertFalse(logged("remoteNotificationReceived throw an exception"));
        // the extension completes the event at once, without OneSignal's 25 s timeout, and the notification shows
        assertTrue(event.toJSONObject().getBoolean("isComplete"));
        AppRun.waitUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Авария".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    private static boolean logged(String start) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Records each call of the extension and runs its own code. */
    @Implements(NotificationServiceExtension.class)
    public static class Seen {
        static final List<OSNotificationReceivedEvent> events = new CopyOnWriteArrayList<>();
        @RealObject
        NotificationServiceExtension real;

        @Implementation
        protected void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
            events.add(event);
            reflector(Real.class, real).remoteNotificationReceived(context, event);
        }
    }

    @ForType(NotificationServiceExtension.class)
    interface Real {
        @Direct
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }
}

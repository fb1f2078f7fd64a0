package com.solrarix.solncelk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.solrarix.host.AndroidKeyStoreStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as its host does: from the launcher, through the activities it starts. */
final class AppRun {

    private AppRun() {
    }

    /**
     * Starts the launcher activity from the launcher intent. As the device would, the host has the
     * Android key store and grants the normal permission USE_FINGERPRINT at install.
     */
    static Login launch() {
        AndroidKeyStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solrarix.solncelk");
        return Robolectric.buildActivity(Login.class, launch).setup().get();
    }

    /** Types the login and password into Login and presses the enter button. */
    static void enter(Login login, String user, String pass) {
        ((EditText) login.findViewById(R.id.login_login)).setText(user);
        ((EditText) login.findViewById(R.id.login_pass)).setText(pass);
        login.findViewById(R.id.login_enter).performClick();
    }

    /** Logs in from the launcher and returns MainActivity once its accounts are shown. */
    static MainActivity login(String user, String pass) {
        MainActivity.ls0_flag = 0;
        Login login = launch();
        enter(login, user, pass);
        MainActivity main = follow(login, MainActivity.class);
        waitUntil(() -> MainActivity.ls0_flag == 1);
        return main;
    }

    /** Starts the activity that the given one started last, as the host would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** As follow, but returns the started activity's controller, to take it through its life. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next.getComponent());
        if (!next.getComponent().getClassName().equals(type.getName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper until the condition holds (replies come from worker threads). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file in the provider stand-in's state folder (mails, requests, uploads). */
    static File state(String path) {
        return new File(System.getProperty("provider.state"), path);
    }
}

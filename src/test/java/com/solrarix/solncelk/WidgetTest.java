/*
 * Before each test, logs in twice through Login so both logins are saved. It then binds widget id
 * 1 to MyWidget in Robolectric's widget manager, runs ConfigActivity with the configure intent,
 * and waits for its first update. The tests read and click the views the widget manager holds for
 * that id. Before a click, they replace the registered MyWidget receiver so the broadcast reaches
 * a fresh one. A second id is bound only in the refresh test.
 */
package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The home-screen widget with two logins saved through Login, against the provider's stand-in. It is added as a device
 * adds a widget with a configure activity: bound without onUpdate, then ConfigActivity makes its first update.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager keeps the views last set for each bound id, and both view and
     * text read through it.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private int id;

    @Before
    public void saveTwoLoginsAndAddTheWidget() {
        save("ivanov", "secret1");
        save("petrov", "secret2");
        id = 1;
        host.bindAppWidgetId(id, new ComponentName(app, MyWidget.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, configure).setup().get();
        // The configure activity must finish with RESULT_OK and the widget id in its result
        // intent; with another result Android removes the new widget.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The first update comes later, so the setup waits for its "сл. списание" line.
        AppRun.waitUntil(() -> text(R.id.widget_text30).startsWith("сл. списание"));
    }

    @After
    public void reset() {
        // n_subject_id is static on MainActivity, so it is cleared after each test.
        MainActivity.n_subject_id = "";
    }

    /** MyWidget lists the saved logins by its query's order (column 3, the encrypted password): petrov first. */
    @Test
    public void addedWidgetShowsTheFirstLogin() {
        // petrov's data: one account, 70003, with -120.00 р., so the second account line is empty.
        assertEquals(" ЛС 70003", text(R.id.widget_text2));
        assertEquals("-120.00 р.", text(R.id.widget_text3));
        assertEquals("", text(R.id.widget_text4));
        assertTrue(text(R.id.widget_text30), text(R.id.widget_text30).startsWith("сл. списание 120 р. "));
        assertEquals("ЛК1", text(R.id.widget_lk1));
        assertEquals("ЛК2", text(R.id.widget_lk2));
        // The chosen login's button is orange (0xFFFF8C00), and the other is grey (0xFF999999), as
        // the next test checks.
        assertEquals(0xFFFF8C00, ((TextView) view(R.id.widget_lk1)).getCurrentTextColor());
    }

    @Test
    public void secondLoginButtonSwitchesAndTitleOpensLogin() {
        // A fresh receiver first, as a device would make for this click's broadcast.
        newReceiver();
        view(R.id.widget_lk2).performClick();
        // Switching to ivanov shows his two accounts, 70001 and 70002, each with its own balance.
        AppRun.waitUntil(() -> text(R.id.widget_text2).equals(" ЛС 70001"));
        assertEquals("250.50 р.", text(R.id.widget_text3));
        assertEquals(" ЛС 70002", text(R.id.widget_text4));
        assertEquals("0.75 р.", text(R.id.widget_text5));
        assertTrue(text(R.id.widget_text30), text(R.id.widget_text30).startsWith("сл. списание 350 р. "));
        assertEquals(0xFFFF8C00, ((TextView) view(R.id.widget_lk2)).getCurrentTextColor());
        assertEquals(0xFF999999, ((TextView) view(R.id.widget_lk1)).getCurrentTextColor());

        // The title opens Login; the intent is started through the application, so it is looked
        // for there.
        view(R.id.widget_text0).performClick();
        AppRun.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The refresh button updates every added widget, not only the last one. */
    @Test
    public void refreshUpdatesEveryWidget() {
        // Id 2 is bound without a configure run, so only the refresh can give it views.
        host.bindAppWidgetId(2, new ComponentName(app, MyWidget.class));
        newReceiver();
        view(R.id.o456666546466656757546t555b).performClick();
        // Done when id 2 has views showing petrov's first account and id 1 no longer says
        // "обновляем...".
        AppRun.waitUntil(() -> host.getViewFor(2) != null && !text(R.id.widget_text01).equals("обновляем...")
                && ((TextView) host.getViewFor(2).findViewById(R.id.widget_text2)).getText().toString().equals(" ЛС 70003"));
    }

    /** Logs in through Login as the program does, which saves the login for the widget. */
    private static void save(String user, String pass) {
        Login login = AppRun.launch();
        AppRun.enter(login, user, pass);
        // Login starts MainActivity only once the login succeeds, which marks the login as saved.
        AppRun.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device makes a new MyWidget for each broadcast; Robolectric keeps the one it registered at the start. */
    private void newReceiver() {
        // Each MyWidget receiver is swapped for a new instance under the same intent filter.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MyWidget) {
                app.unregisterReceiver(w.broadcastReceiver);
                app.registerReceiver(new MyWidget(), w.intentFilter);
            }
        }
    }

    private View view(int viewId) {
        return host.getViewFor(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }
}

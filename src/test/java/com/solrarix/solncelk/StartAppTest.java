/*
 * Starts the app through the launcher intent, checks that Login opens, and prints each visible
 * text view on its screen with its hint, depth first.
 */
package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README's start command): the launcher intent's activity, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherStartsLogin() {
        Activity activity = AppRun.launch();
        assertEquals(Login.class, activity.getClass());
        System.out.println("Screen of " + activity.getComponentName().getShortClassName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Only a view's own visibility is checked, so text views inside a hidden group are still
        // printed. The indent is passed on unchanged, so every line shares it.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

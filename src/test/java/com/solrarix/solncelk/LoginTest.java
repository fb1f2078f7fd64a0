package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login and the accounts of MainActivity, against the provider's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginOpensMainWithAccountsAndSavesTheUser() {
        MainActivity main = AppRun.login("ivanov", "secret1");
        assertEquals("1001", MainActivity.n_subject_id);
        assertEquals("Л/С 70001: 250.50 р.", ((TextView) main.findViewById(R.id.main_acc0)).getText().toString());
        assertEquals("Л/С 70002: .75 р.", ((TextView) main.findViewById(R.id.main_acc1)).getText().toString());
        assertEquals("2", MainActivity.lsarraydata[0][1]);
        assertEquals("500", MainActivity.lsarraydata[2][7]);

        SQLiteDatabase db = main.openOrCreateDatabase("solnce.db", 0, null);
        Cursor c = db.rawQuery("select * from user2 order by 3 asc", null);
        c.moveToFirst();
        assertEquals("ivanov", MainActivity.decode(c.getBlob(1), "SECRET_KEY_PLACEHOLDER"));
        assertEquals("secret1", MainActivity.decode(c.getBlob(2), "SECRET_KEY_PLACEHOLDER"));
        c.close();
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        Login login = AppRun.launch();
        AppRun.enter(login, "ivanov", "");
        assertEquals("Введите логин и пароль!", ShadowToast.getTextOfLatestToast());
        AppRun.enter(login, "ivanov", "wrong");
        AppRun.waitUntil(() -> "Неверный логин или пароль!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void themeIsSavedAndReadAtTheNextStart() {
        MainActivity main = AppRun.login("petrov", "secret2");
        main.findViewById(R.id.main_theme).performClick();
        assertEquals("Тема: тёмная", ((TextView) main.findViewById(R.id.main_theme)).getText().toString());
        MainActivity.apply_theme(0);
        AppRun.launch();
        assertEquals(1, MainActivity.dark);
        assertEquals(1, Login.dark);
        MainActivity.apply_theme(0);
    }
}

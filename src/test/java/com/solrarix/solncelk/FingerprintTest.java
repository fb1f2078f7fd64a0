package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.solrarix.host.AndroidKeyStoreStandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint login from Login: the password saved encrypted, then a scan in its place. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // a normal permission, which a device grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        MainActivity.n_subject_id = "";
    }

    @Test
    public void goodScanLogsInWithTheSavedPassword() throws Exception {
        ShadowFingerprintManager scanner = fingerprintDevice();
        AppRun.login("ivanov", "secret1");
        String[] saved = savedFingerprint();
        assertEquals("ivanov", saved[1]);
        assertNotEquals("secret1", saved[0]);

        MainActivity.n_subject_id = "";
        Login login = AppRun.launch();
        FingerprintDialog dialog = dialog(login);
        scanner.authenticationSucceeds();
        assertEquals("Отпечаток распознан", message(dialog));
        MainActivity main = AppRun.follow(login, MainActivity.class);
        assertEquals("1001", MainActivity.n_subject_id);
        assertEquals("ivanov", main.getIntent().getStringExtra("login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void noDialogWithoutFingerprintAndBadScanThenCancelLeavesThePassword() throws Exception {
        // Robolectric's default device has no fingerprint: the password login saves nothing for it
        AppRun.login("ivanov", "secret1");
        assertNull(savedFingerprint());
        Login first = AppRun.launch();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("fingerprint"));
        // without the permission, this Login asks for it, not the one before it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        AppRun.enter(first, "ivanov", "secret1");
        AppRun.follow(first, MainActivity.class);
        assertEquals(Manifest.permission.USE_FINGERPRINT, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(first).getNextStartedActivity(); // the permission request's screen, started before MainActivity

        ShadowFingerprintManager scanner = fingerprintDevice();
        Login login = AppRun.launch();
        AppRun.enter(login, "ivanov", "secret1");
        AppRun.follow(login, MainActivity.class);
        login = AppRun.launch();
        FingerprintDialog dialog = dialog(login);
        scanner.authenticationFails();
        assertEquals("Отпечаток не распознан", message(dialog));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).peekNextStartedActivity());

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        MainActivity.n_subject_id = "";
        AppRun.enter(login, "ivanov", "secret1");
        AppRun.follow(login, MainActivity.class);
        assertEquals("1001", MainActivity.n_subject_id);
    }

    /** A secure lock screen, a fingerprint enrolled, the sensor found. */
    private static ShadowFingerprintManager fingerprintDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager scanner = Shadow.extract(app.getSystemService(FingerprintManager.class));
        scanner.setIsHardwareDetected(true);
        scanner.setHasEnrolledFingerprints(true);
        return scanner;
    }

    /** The saved secret and its login, or null. */
    private static String[] savedFingerprint() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("solnce.db", 0, null);
        Cursor c = db.rawQuery("select val, param2 from settings where param = ?", new String[] {"settings_fingerprint"});
        String[] saved = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        c.close();
        db.close();
        return saved;
    }

    private static FingerprintDialog dialog(Login login) {
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintDialog dialog = (FingerprintDialog) login.getSupportFragmentManager().findFragmentByTag("fingerprint");
        assertEquals(true, dialog.getDialog().isShowing());
        return dialog;
    }

    private static String message(FingerprintDialog dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString();
    }
}

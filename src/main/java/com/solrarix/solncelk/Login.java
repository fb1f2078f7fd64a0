/*
 * Starts the app by applying the saved theme. It then either starts a fingerprint scan for a saved
 * login or waits for the login form. Both paths end in send_login, whose field=1 reply uiUpdater
 * parses on the main thread. A reply of ok or ok2 saves the credentials in user2 and re-saves the
 * fingerprint secret when supported. It then puts the subject id in MainActivity.n_subject_id and
 * opens MainActivity.
 */
package com.solrarix.solncelk;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: logs in with a login and password (field=1), saves them encrypted for the widget
 * and opens MainActivity for the subject. Where the fingerprint is supported it also saves the
 * password encrypted with CryptoManager, and at the next start logs in with it after a good scan.
 */
public class Login extends FragmentActivity implements FingerprintDialog.Callback {
    /**
     * The key that MainActivity.encode and decode XOR the user2 logins and passwords with.
     */
    static final String KEY = "SECRET_KEY_PLACEHOLDER";
    // 1 while the saved theme is dark or darkday.
    public static int dark = 0;

    private Handler uiUpdater = null;
    private String login = "";
    private String pass = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push notifications: the manifest's com.onesignal.NotificationServiceExtension names the handler.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        SQLiteDatabase db = openDb();
        Cursor c = db.rawQuery("select val from settings where param = ?", new String[] {"settings_theme"});
        // A missing row means theme 0; a stored value that is not an integer makes parseInt throw
        // NumberFormatException here.
        MainActivity.apply_theme(c.moveToFirst() ? Integer.parseInt(c.getString(0)) : 0);
        c.close();
        // val holds CryptoManager's IV:ciphertext secret and param2 the login it belongs to, both
        // written by save_fingerprint.
        c = db.rawQuery("select val, param2 from settings where param = ?", new String[] {"settings_fingerprint"});
        String saved = null;
        if (c.moveToFirst()) {
            saved = c.getString(0);
            login = c.getString(1);
        }
        c.close();
        db.close();
        setContentView(R.layout.login);
        // The handler must exist before a scan can succeed, because onSuccess calls send_login,
        // which hands uiUpdater to sendRequest.
        initControls();
        if (saved != null) {
            CryptoManager.getInstance().setSecret(saved);
            FingerprintDialog dialog = FingerprintDialog.getInstance(this);
            dialog.show(getSupportFragmentManager(), "fingerprint");
            MarshmallowFingerprintApi.getInstance(this).start(dialog);
        }
    }

    /** A good scan: logs in with the saved login and the password decrypted by the scan. */
    @Override
    public void onSuccess(String secret) {
        // login already holds param2 read in onCreate, so the pair sent is the one stored with the
        // secret.
        pass = secret;
        send_login();
    }

    /** The dialog's cancel button: stops the scan, the password fields stay. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        MarshmallowFingerprintApi.getInstance(this).cancel();
    }

    public void enter(View v) {
        login = ((EditText) findViewById(R.id.login_login)).getText().toString();
        pass = ((EditText) findViewById(R.id.login_pass)).getText().toString();
        if (login.equals("") || pass.equals("")) {
            Toast.makeText(getApplicationContext(), "Введите логин и пароль!", Toast.LENGTH_SHORT).show();
            return;
        }
        send_login();
    }

    private void send_login() {
        // Login and password are URL-encoded and wrapped in single quotes in the query; the reply
        // goes to uiUpdater.
        MainActivity.sendRequest("https://mobile.provider.example/mobile_query.php?field=1&login='" + Uri.encode(login)
                + "'&pass='" + Uri.encode(pass) + "'&showrez=0", uiUpdater);
    }

    private void initControls() {
        if (uiUpdater == null) {
            // Created from onCreate on the main thread, so replies posted from sendRequest's
            // worker thread are handled there and may touch views.
            uiUpdater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String rez = "";
                    String rez2 = "";
                    try {
                        // The reply is expected as data.rez and data.rez2, with rez the subject id
                        // on success; a parse error leaves rez2 empty and ends in the system-error
                        // toast.
                        JSONObject data = new JSONObject(msg.getData().getString(MainActivity.KEY_RESPONSE_TEXT)).getJSONObject("data");
                        rez = data.getString("rez");
                        rez2 = data.getString("rez2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (rez2.equals("ok") || rez2.equals("ok2")) {
                        save_user();
                        // The fingerprint secret is rewritten after each successful login, a
                        // scanned one included, so it follows the last password that worked.
                        if (MarshmallowFingerprintApi.getInstance(Login.this).isFingerprintSupported()) {
                            save_fingerprint();
                        }
                        MainActivity.n_subject_id = rez;
                        startActivity(new Intent(Login.this, MainActivity.class).putExtra("login", login));
                        // Finishing takes Login off the back stack, so Back from MainActivity does
                        // not return here.
                        finish();
                    } else if (rez2.equals("usererr")) {
                        Toast.makeText(getApplicationContext(), "Неверный логин или пароль!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Произошла системная ошибка :(", Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }

    /** Saves the login and password in user2, encrypted, unless that login is saved already. */
    private void save_user() {
        SQLiteDatabase db = openDb();
        Cursor c = db.rawQuery("select * from user2 order by 3 asc", null);
        boolean saved = false;
        while (c.moveToNext()) {
            // Column 1 is the login blob; once a match is found, the || skips decoding the
            // remaining rows.
            saved = saved || MainActivity.decode(c.getBlob(1), KEY).equals(login);
        }
        int count = c.getCount();
        c.close();
        if (!saved) {
            ContentValues values = new ContentValues();
            values.put("login", MainActivity.encode(login, KEY));
            values.put("pass", MainActivity.encode(pass, KEY));
            // num is one past the row count: with two users saved, the new one gets 3.
            values.put("num", count + 1);
            db.insert("user2", null, values);
        }
        db.close();
    }

    /** Saves the password encrypted for fingerprint login, with its login, in place of an older one. */
    private void save_fingerprint() {
        String secret = CryptoManager.getInstance().encrypt(pass);
        if (secret == null) {
            // When encryption fails nothing is written, and any older fingerprint record stays.
            return;
        }
        SQLiteDatabase db = openDb();
        // Delete then insert keeps a single settings_fingerprint row for onCreate to read.
        db.execSQL("delete from settings where param = ?", new Object[] {"settings_fingerprint"});
        db.execSQL("insert into settings (param, val, param2) values (?, ?, ?)", new Object[] {"settings_fingerprint", secret, login});
        db.close();
    }

    private SQLiteDatabase openDb() {
        // Each caller opens and closes its own connection; CREATE TABLE IF NOT EXISTS lets the
        // very first run query both tables.
        SQLiteDatabase db = openOrCreateDatabase("solnce.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS user2 (id INTEGER PRIMARY KEY AUTOINCREMENT, login BLOB, pass BLOB, num INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY AUTOINCREMENT, param VARCHAR(200), val VARCHAR(200), param2 VARCHAR(200))");
        return db;
    }
}

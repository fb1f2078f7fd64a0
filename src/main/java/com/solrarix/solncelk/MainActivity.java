/*
 * Shows the subject's accounts after login and starts the screens that use them. load_accounts
 * sends a field=2 request through sendRequest, and the reply reaches uiUpdater on the main thread.
 * uiUpdater rebuilds lsarraydata and the two account flags and shows at most two accounts. The
 * static fields are the shared state: Login sets n_subject_id and the theme, PayOnline sets
 * payrefrbal, and the other screens read the picked account, camera number and request fields.
 * sendRequest and the XOR encode and decode also serve Login.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after login: the subject's accounts with their balances, the screens that work
 * with them, and the request form. Its static members are the state that every screen reads.
 */
public class MainActivity extends Activity {
    private static final String TAG_HTTP_URL_CONNECTION = "HTTP_URL_CONNECTION";
    static final String KEY_RESPONSE_TEXT = "KEY_RESPONSE_TEXT";
    static final int REQUEST_CODE_SHOW_RESPONSE_TEXT = 1;
    private static final int REQUEST_GET_SINGLE_FILE = 500;
    /**
     * Indexed by theme, so the order follows apply_theme's values 0 to 3.
     */
    private static final String[] THEMES = {"обычная", "тёмная", "тёмная дневная", "светлая"};

    // Theme flags, 0 or 1: the theme saved in settings (0 normal, 1 dark, 2 darkday, 3 light).
    public static int dark = 0;
    public static int darkday = 0;
    public static int light = 0;
    public static int theme = 0;

    /**
     * Set by Login from the login reply's rez; every field=2 request carries it.
     */
    public static String n_subject_id = "";
    public static String camno = "";
    /**
     * 1 while the last reply listed at least one (ls0) or two (ls1) accounts; ls0_acc and ls1_acc
     * copy those account numbers.
     */
    public static int ls0_flag = 0;
    public static int ls1_flag = 0;
    public static String ls0_acc = "";
    public static String ls1_acc = "";
    // Row 0 column 1: the number of accounts. Row i+1 is account i: column 1 the account, 2 the
    // balance, 3 free, 4 credit limit, 7 the sum to pay, 8 the bank QR payload before the account.
    public static String[][] lsarraydata = emptyAccounts(0);
    // The account picked for payment: 0 or 1, -1 while none is picked.
    public static int curlsforpay = -1;
    // Set to 1 by PayOnline after a paid page; the accounts are then loaded again.
    public static int payrefrbal = 0;

    // The request to support: its date, text, subject parts, passport data and the push user id.
    public static String MyRT = "";
    public static String text_z1_v = "";
    public static String kod = "";
    public static String nname = "";
    public static String get_photo_data_v = "";
    public static String pushid = "";
    // Attachments: slots 1-3 images, 4-6 other files; a flag is 1 while its slot is taken.
    public static Uri imageuri, imageuri2, imageuri3, imageuri4, imageuri5, imageuri6;
    public static int imageuri_v = 0, imageuri_v2 = 0, imageuri_v3 = 0, imageuri_v4 = 0, imageuri_v5 = 0, imageuri_v6 = 0;

    private Handler uiUpdater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        OSDeviceState device = OneSignal.getDeviceState();
        // The push user id stays empty while OneSignal has no device state or no user id yet.
        if (device != null && device.getUserId() != null) pushid = device.getUserId();
        ((Button) findViewById(R.id.main_theme)).setText("Тема: " + THEMES[theme]);
        // initControls must run first, because load_accounts passes uiUpdater to sendRequest.
        initControls();
        load_accounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset before reloading, so one paid page leads to one reload.
        if (payrefrbal == 1) {
            payrefrbal = 0;
            load_accounts();
        }
    }

    private void load_accounts() {
        // n_subject_id goes into the URL as it is, without encoding.
        sendRequest("https://mobile.provider.example/mobile_query.php?field=2&n_subject_id=" + n_subject_id, uiUpdater);
    }

    /** Fills lsarraydata and the account flags from the field=2 reply and shows the accounts. */
    private void initControls() {
        if (uiUpdater == null) {
            uiUpdater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String rez2 = "";
                    JSONArray accs = null;
                    try {
                        JSONObject jsonData = new JSONObject(msg.getData().getString(KEY_RESPONSE_TEXT));
                        rez2 = jsonData.getJSONObject("data").getString("rez2");
                        // Only rez2 "ok" reads accs; any other rez2, a missing key or bad JSON
                        // leaves accs null.
                        if (rez2.equals("ok")) accs = jsonData.getJSONArray("accs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On failure the previous lsarraydata and the accounts on screen stay as they
                    // were.
                    if (accs == null) {
                        Toast.makeText(getApplicationContext(), "Произошла системная ошибка :(", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Keys missing from an account read as "" through optString.
                    String[][] data = emptyAccounts(accs.length());
                    for (int i = 0; i < accs.length(); i++) {
                        JSONObject acc = accs.optJSONObject(i);
                        data[i + 1][1] = acc.optString("acc");
                        data[i + 1][2] = acc.optString("bal");
                        data[i + 1][3] = acc.optString("free");
                        data[i + 1][4] = acc.optString("krlim");
                        data[i + 1][7] = acc.optString("sum");
                        data[i + 1][8] = acc.optString("qr");
                    }
                    lsarraydata = data;
                    ls0_flag = accs.length() > 0 ? 1 : 0;
                    ls1_flag = accs.length() > 1 ? 1 : 0;
                    ls0_acc = data[1][1];
                    // emptyAccounts always makes rows 0 to 2, so data[2] exists even with one
                    // account, and ls1_acc is then "".
                    ls1_acc = data[2][1];
                    // More than two accounts are kept in lsarraydata, but only the first two get a
                    // view.
                    show_account(R.id.main_acc0, 0, ls0_flag);
                    show_account(R.id.main_acc1, 1, ls1_flag);
                }
            };
        }
    }

    private static String[][] emptyAccounts(int count) {
        // At least 3 rows, so rows 1 and 2 exist for the two views, and every cell starts as "" so
        // no null is shown. Example: count 0 gives 3 rows, count 4 gives 5.
        String[][] data = new String[Math.max(count + 1, 3)][9];
        for (String[] row : data) Arrays.fill(row, "");
        data[0][1] = String.valueOf(count);
        return data;
    }

    private void show_account(int id, int slot, int flag) {
        TextView account = findViewById(id);
        // A slot with flag 0 is hidden with GONE and takes no space.
        account.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
        account.setText("Л/С " + lsarraydata[slot + 1][1] + ": " + lsarraydata[slot + 1][2] + " р."
                + (curlsforpay == slot ? " (выбран)" : ""));
        // The picked slot is orange and marked " (выбран)", the other black.
        account.setTextColor(curlsforpay == slot ? Color.parseColor("#FF8C00") : Color.parseColor("#000000"));
    }

    public void pick_account(View v) {
        // Any view other than main_acc0 selects slot 1.
        curlsforpay = v.getId() == R.id.main_acc0 ? 0 : 1;
        show_account(R.id.main_acc0, 0, ls0_flag);
        // Both views are redrawn so the previous pick loses its highlight.
        show_account(R.id.main_acc1, 1, ls1_flag);
    }

    public void open_pay(View v) {
        startActivity(new Intent(this, PayOnline.class));
    }

    public void open_gorod(View v) {
        startActivity(new Intent(this, Gorod.class));
    }

    public void open_qr(View v) {
        startActivity(new Intent(this, QRSber.class));
    }

    public void open_cam(View v) {
        // camno is set before startActivity so that CamView finds it filled.
        camno = ((EditText) findViewById(R.id.main_camno)).getText().toString();
        startActivity(new Intent(this, CamView.class));
    }

    public void open_snake(View v) {
        startActivity(new Intent(this, SimpleSnakeActivity.class));
    }

    /** Switches normal, dark, darkday and light in turn and saves the choice in settings. */
    public void switch_theme(View v) {
        // Cycles 0, 1, 2, 3 and back to 0.
        apply_theme((theme + 1) % THEMES.length);
        // The settings table is created by Login.openDb; this method does not create it.
        SQLiteDatabase db = openOrCreateDatabase("solnce.db", Context.MODE_PRIVATE, null);
        // Delete then insert keeps one settings_theme row, which Login reads at the next start.
        db.delete("settings", "param = ?", new String[] {"settings_theme"});
        ContentValues values = new ContentValues();
        values.put("param", "settings_theme");
        values.put("val", String.valueOf(theme));
        values.put("param2", "");
        db.insert("settings", null, values);
        db.close();
        ((Button) v).setText("Тема: " + THEMES[theme]);
    }

    /**
     * value must be 0 to 3, since onCreate and switch_theme index THEMES with theme.
     */
    static void apply_theme(int value) {
        theme = value;
        dark = value == 1 ? 1 : 0;
        darkday = value == 2 ? 1 : 0;
        light = value == 3 ? 1 : 0;
        // Login.dark is 1 for dark and darkday, 0 for normal and light; value 2, for example, sets
        // darkday and Login.dark to 1.
        Login.dark = dark == 1 || darkday == 1 ? 1 : 0;
    }

    /** Picks a file for the request: an image takes the next free slot of 1-3, any other file of 4-6. */
    public void attach(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered; onActivityResult sorts the pick into a slot.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Выберите файл"), REQUEST_GET_SINGLE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or a result without a Uri change nothing.
        if (requestCode != REQUEST_GET_SINGLE_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // A null type counts as a non-image and goes to slots 4 to 6.
        String type = getContentResolver().getType(uri);
        boolean taken = false;
        // An image never spills into slots 4 to 6: with 1 to 3 taken it is dropped with the toast
        // below.
        if (type != null && type.startsWith("image/")) {
            if (imageuri_v == 0) { imageuri = uri; imageuri_v = 1; taken = true; }
            else if (imageuri_v2 == 0) { imageuri2 = uri; imageuri_v2 = 1; taken = true; }
            else if (imageuri_v3 == 0) { imageuri3 = uri; imageuri_v3 = 1; taken = true; }
        } else {
            if (imageuri_v4 == 0) { imageuri4 = uri; imageuri_v4 = 1; taken = true; }
            else if (imageuri_v5 == 0) { imageuri5 = uri; imageuri_v5 = 1; taken = true; }
            else if (imageuri_v6 == 0) { imageuri6 = uri; imageuri_v6 = 1; taken = true; }
        }
        if (!taken) Toast.makeText(getApplicationContext(), "Больше файлов приложить нельзя!", Toast.LENGTH_SHORT).show();
        // Example: two images and one PDF give 1+1+0+1+0+0 = 3.
        int count = imageuri_v + imageuri_v2 + imageuri_v3 + imageuri_v4 + imageuri_v5 + imageuri_v6;
        ((TextView) findViewById(R.id.main_attached)).setText("Приложено файлов: " + count);
    }

    /** Fills the request's date, text and subject parts and opens Zayavka_sender. */
    public void send_request(View v) {
        // Formatted in the default time zone and locale.
        MyRT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        text_z1_v = ((EditText) findViewById(R.id.main_request_text)).getText().toString();
        get_photo_data_v = ((EditText) findViewById(R.id.main_passport)).getText().toString();
        kod = n_subject_id;
        String login = getIntent().getStringExtra("login");
        // The login is the extra that Login put on this activity's intent; "" when it is absent.
        nname = login == null ? "" : login;
        startActivity(new Intent(this, Zayavka_sender.class));
    }

    /** Sends a GET on a worker thread and posts the reply's text to the handler. */
    static void sendRequest(final String urlStr, final Handler handler) {
        // Each call starts its own thread, so with several requests in flight the replies can
        // arrive in any order.
        new Thread() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                HttpURLConnection httpConn = null;
                try {
                    httpConn = (HttpURLConnection) new URL(urlStr).openConnection();
                    // Connecting and reading each give up after 10 s with an IOException.
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Lines are joined without separators, so line breaks in the reply are
                        // lost.
                        sb.append(line);
                    }
                    reader.close();
                    Message message = new Message();
                    message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, sb.toString());
                    message.setData(bundle);
                    // sendMessage delivers on the handler's own thread, where handleMessage may
                    // touch views.
                    handler.sendMessage(message);
                } catch (IOException e) {
                    // On any IOException, including a timeout or an HTTP error status for which
                    // getInputStream throws, only a log line is written and the handler gets no
                    // message.
                    Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                } finally {
                    // Runs on success and failure alike and frees the connection.
                    if (httpConn != null) httpConn.disconnect();
                }
            }
        }.start();
    }

    /** Encrypts a saved login or password: XOR with the key's bytes. decode is its inverse. */
    static byte[] encode(String text, String key) {
        // UTF-8 is used both ways, so non-ASCII logins come back unchanged from encode then
        // decode.
        return xor(text.getBytes(StandardCharsets.UTF_8), key);
    }

    public static String decode(byte[] data, String key) {
        return new String(xor(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        // Byte i uses key byte i mod key length: a 5-byte text with a 3-byte key uses key bytes 0,
        // 1, 2, 0, 1. XOR twice with the same key gives the input back, which is why decode calls
        // xor too.
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ k[i % k.length]);
        return out;
    }
}

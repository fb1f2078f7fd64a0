/*
 * Collects a support request built from MainActivity's static state and delivers it by a confirmed
 * server submission, a mail-app chooser or the clipboard. For the server path, an e-mail is first
 * looked up in the email_for_zayavka table of solnce.db. When none is stored, LexDialog2 asks for
 * an address, has a code mailed to it and then checks the code, and only a passing check stores
 * the address and calls run_sender. Each network step runs on a worker thread and reports back
 * through a Handler built in onCreate, so onCreate must run before any button works. The typed
 * address and code sit in teltel and teltel2, which text watchers fill and listeners and handlers
 * read.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for sending a request to support in one of three ways. It can go through the server after
 * a one-time e-mail confirmation, through a mail app chosen by the user, or by copying the letter
 * to the clipboard. Each server step has its own handler and thread pair: MailCode asks for a code
 * by e-mail (field=112), CodeCheck checks the code (field=113), and Zayavka submits the request
 * (field=114).
 */
public class Zayavka_sender extends Activity {
    private static final String REQUEST_METHOD_GET = "GET";
    /**
     * Value of Message.what for every reply posted by the three worker threads; each handler
     * ignores messages with any other what.
     */
    private static final int REQUEST_CODE_SHOW_RESPONSE_TEXT = 1;
    /**
     * Bundle key under which a worker thread stores the whole response body for its handler.
     */
    private static final String KEY_RESPONSE_TEXT = "KEY_RESPONSE_TEXT";
    /**
     * Log tag shared by all three request threads for URL, I/O and close errors.
     */
    private static final String TAG_HTTP_URL_CONNECTION = "HTTP_URL_CONNECTION";

    /**
     * Request code 0; onRequestPermissionsResult takes no action for it, whether or not the
     * permission is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 0;

    /**
     * Request code passed with the image-capture intent that is started once the camera permission
     * is granted.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Permission request code whose grant starts the camera at once; see
     * onRequestPermissionsResult.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int MY_EXT_PERMISSION_CODE = 200;
    /**
     * Request code whose denial shows a short toast in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 400;
    private static final int REQUEST_GET_SINGLE_FILE = 500;

    /**
     * Single-button message dialog (layout alert_new) used for validation errors, a wrong code and
     * the success notice. It is replaced with a new Dialog each time, so any earlier one is
     * dismissed first wherever the code expects one may be open.
     */
    public Dialog LexDialog=null;
    /**
     * Two-button input dialog (layout alert_new5) that first takes the e-mail and is then replaced
     * by the code-entry dialog. Listener_usl_close2 and the MailCode and CodeCheck handlers
     * dismiss it, so it must be non-null when those run.
     */
    public Dialog LexDialog2=null;
    /**
     * E-mail address used by all three server requests: typed in the first dialog or loaded from
     * the database. It goes out as email for field=112 and field=114 and as tel for field=113.
     */
    public String teltel="";
    /**
     * Confirmation code typed into the second dialog; Listener_send5 requires exactly 5
     * characters. onCreate and zayavk_but_click1 declare a local of the same name, so those
     * methods do not touch this field.
     */
    public String teltel2="";

    // Encodes a value for use inside a query string
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Called once from onCreate. A Handler created without a Looper binds to the calling thread,
     * here the UI thread, so handleMessage may touch views. It must run before
     * startSendHttpRequestThreadMailCode, because that thread reads uiUpdaterMailCode.
     */
    private void initControlsMailCode() {
        // The null check makes a second call a no-op, so the handler and its UI-thread binding are
        // created only once.
        if (uiUpdaterMailCode == null) {
            uiUpdaterMailCode = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT);

                            // rez is read from the reply but no branch below depends on it; only
                            // rez2 selects what the user sees.
                            String rez=null;
                            String rez2=null;
                            // Starting from an empty object means that if parsing fails,
                            // getJSONObject("data") below throws too, and that exception turns the
                            // reply into the syserr case instead of a crash.
                            JSONObject obj3m = new JSONObject();
                            try {
                                obj3m = new JSONObject(responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                // The reply must look like {"data":{"rez":...,"rez2":...}}; a
                                // missing data object or key throws JSONException.
                                rez=(obj3m.getJSONObject("data")).getString("rez");
                                rez2=(obj3m.getJSONObject("data")).getString("rez2");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                rez2="syserr"; // a reply that is not JSON or lacks a field is the server's error
                            }

                            // syserr and usererr show the same toast. A rez2 value other than
                            // these two and "ok" changes nothing on screen.
                            if (rez2.equals("syserr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            if (rez2.equals("usererr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            // On "ok" the server has mailed the code, so the e-mail dialog is
                            // dismissed and replaced in LexDialog2 by a new dialog for the code.
                            if (rez2.equals("ok")) {
                                LexDialog2.dismiss();
                                LexDialog2 = new Dialog(Zayavka_sender.this);
                                LexDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Reuses the alert_new5 layout from the e-mail step; only the
                                // prompt, hint and button labels differ.
                                LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new5, null);
                                LexDialog2.setContentView(linearLay);
                                LexDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

                                // Either dark flag switches the dialog background, text and both
                                // buttons to the white-on-dark resources.
                                if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                                    LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                                    linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));
                                    textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                    EditText chatEditText = linearLay.findViewById(R.id.editText44444477);
                                    chatEditText.setTextColor(getResources().getColor(R.color.colorTextWhite));

                                    TextView textView5 = linearLay.findViewById(R.id.usl_close);
                                    textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                                    textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                    TextView textView55 = linearLay.findViewById(R.id.usl_pay);
                                    textView55.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                                    textView55.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                }

                                // Leading newline gives the prompt a blank first line, as in the
                                // e-mail dialog.
                                textView_cou.setText("\nEmail отправлен.\nВведите код из e-mail");
                                EditText chatEditText = linearLay.findViewById(R.id.editText44444477);
                                chatEditText.setHint("Введите код из E-mail");

                                TextView textView5 = linearLay.findViewById(R.id.usl_close);
                                // Cancel dismisses LexDialog2 through Listener_usl_close2; OK goes
                                // to Listener_send5, which validates teltel2 and sends field=113.
                                textView5.setOnClickListener(Listener_usl_close2);
                                textView5.setText("Отмена");
                                TextView textView55 = linearLay.findViewById(R.id.usl_pay);
                                textView55.setOnClickListener(Listener_send5);
                                textView55.setText("OK");

                                // Copies the full current text into teltel2 on every edit, so
                                // Listener_send5 reads the code without a reference to this
                                // EditText.
                                chatEditText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        teltel2 = String.valueOf(s);
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                                  int after) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }

                                });

                                // The animation style is set on the window attributes before show
                                // so it applies when the dialog appears.
                                LexDialog2.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                                LexDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                    }
                                });

                                // The dialog stays open until Cancel, or until the CodeCheck
                                // handler dismisses it on an ok reply.
                                LexDialog2.show();
                            }

                        }
                    }
                }
            };
        }
    }

    /**
     * Sends a GET on a new thread with 10 second connect and read timeouts, then posts the body to
     * uiUpdaterMailCode. On an IOException or a bad URL the error is only logged and no message is
     * posted, so the screen does not change.
     */
    private void startSendHttpRequestThreadMailCode(final String requestUrl) {
        // Each call starts a fresh thread with no cancellation; a reply that arrives after the
        // user moves on is still delivered to the handler.
        new Thread() {
            @Override
            public void run() {

                // readLine drops line terminators, so a multi-line body is joined with no
                // separators; a JSON reply still parses because newlines between tokens carry no
                // meaning.
                StringBuffer responseBuffer = new StringBuffer();

                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL(requestUrl);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();

                    httpUrlConnection.setRequestMethod(REQUEST_METHOD_GET);
                    // 10000 ms each for connecting and for waiting on data; a stalled read throws
                    // an IOException, which is caught below.
                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);

                    // HttpURLConnection throws an IOException here for error status codes such as
                    // 404 or 500, so such replies are logged and never reach the handler.
                    inputStream = httpUrlConnection.getInputStream();
                    // No charset is given, so the platform default is used to decode the body.
                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String lineStr = bufferedReader.readLine();
                    while (lineStr != null) {
                        responseBuffer.append(lineStr);
                        lineStr = bufferedReader.readLine();
                    }

                    // Packs the body into a Bundle under KEY_RESPONSE_TEXT with what set to
                    // REQUEST_CODE_SHOW_RESPONSE_TEXT, the pair handleMessage checks for.
                    Message message = new Message();
                    message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, responseBuffer.toString());

                    message.setData(bundle);


                    // sendMessage queues the reply on the UI thread's looper, where handleMessage
                    // may touch views; this thread never touches views itself.
                    uiUpdaterMailCode.sendMessage(message);

                } catch (MalformedURLException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } catch (IOException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } finally {
                    // Closing the BufferedReader also closes the reader and stream under it; the
                    // second close of inputStreamReader below has no further effect.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ex) {
                            Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                        }
                    }
                    try {
                        if (inputStreamReader != null)
                            inputStreamReader.close();
                        // disconnect runs even when no stream was opened, releasing the connection
                        // after a failure as well.
                        if (httpUrlConnection != null) httpUrlConnection.disconnect();
                    } catch (IOException ex) {
                        Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Created on the UI thread by initControlsMailCode and read from the worker thread to post the
     * reply.
     */
    private Handler uiUpdaterMailCode = null;

    /**
     * First step of e-mail confirmation. It asks the server (field=112) to send a code to the
     * address in teltel; the reply is handled by uiUpdaterMailCode.
     */
    public View.OnClickListener Listener_send4 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Dismisses an earlier validation dialog, if any, before a new one may be created
            // below.
            if (LexDialog!=null) LexDialog.dismiss();
            Integer ee=0;
            String mess="";

            // Only an empty address is rejected; no format check is made on the client.
            if (teltel.equals("")) {ee=1; mess=mess+"\nВведите ваш e-mail!";}

            if (ee==0) {
                String url = "";

                url = "https://app.provider.example/mobile_query.php?" +
                        "field=112&email='"+urlEncode(teltel)+"'";

                // LexDialog2 is left open; the MailCode handler dismisses it only when the server
                // answers ok.
                startSendHttpRequestThreadMailCode(url);

            }else{
                // Validation failed: shows mess in a one-button dialog whose button only dismisses
                // it, leaving LexDialog2 open for a retry.
                LexDialog = new Dialog(Zayavka_sender.this);
                LexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new, null);
                LexDialog.setContentView(linearLay);
                LexDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

                if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                    textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                    LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                    linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));

                    TextView textView5 = linearLay.findViewById(R.id.star_coment);
                    textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                    textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                }
                textView_cou.setText(mess);

                TextView textView5 = linearLay.findViewById(R.id.star_coment);
                textView5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LexDialog.dismiss();
                    }
                });

                LexDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;

                LexDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                    }
                });

                LexDialog.show();

            }

        }
    };

    /**
     * Name of the file that getExternalPath resolves. run_sender sets it before each slot, so it
     * must be assigned before every getExternalPath call that relies on it.
     */
    public String FILE_NAME;


    /**
     * Reads the MediaStore DATA column of the first row of contentUri. Returns null when the query
     * has no rows or the provider lacks that column, and closes the cursor either way.
     */
    public String getPathFromURIZ(Uri contentUri) {
        Log.v("FileSelectorActivityLEX", "1");
        // The projection asks only for the DATA column, so the cursor has at most one column.
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query( contentUri,
                proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause (ascending by name)
        Log.v("FileSelectorActivityLEX", ""+cursor.getCount());
        int column_index;
        String imagePath=null;
        if(cursor.moveToFirst()){
            // Document providers may have no data column; the path then stays null.
            column_index=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0) imagePath=cursor.getString(column_index);
        }
        cursor.close();
        return imagePath;
    }

    /**
     * When the camera permission is granted, the capture activity is started right away under
     * CAMERA_REQUEST.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Dispatches on the request code; codes not listed here fall out of the switch with no
        // action.
        switch (requestCode) {
            // Checks both length and result, but a grant takes no action, and return leaves the
            // method before any other case.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;

            case MY_CAMERA_PERMISSION_CODE:
                // On a camera grant, a toast is shown and the capture activity is started under
                // CAMERA_REQUEST.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show();
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
                // falls through

            case MY_EXT_PERMISSION_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;

            // A denied request only shows a short toast; a grant takes no action.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "GET_ACCOUNTS Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewById below, or the lookups find no views.
        setContentView( R.layout.zayavka_sender);

        // dark: colors the status bar, sets a dark header background, clears the second layout's
        // background and makes the captions and buttons light on dark.
        if (MainActivity.dark==1) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTabLSdark));

            RelativeLayout layout2 =  findViewById(R.id.heade4566r3455456456645545);
            layout2.setBackground(getResources().getDrawable(R.drawable.backgr3_big));

            LinearLayout layout1 =  findViewById(R.id.heade4566r34554564566455452);
            layout1.setBackground(null);

            TextView text = findViewById(R.id.zaya_sender_caption);
            text.setTextColor(Color.parseColor("#ffffff"));

            text = findViewById(R.id.zaya_sender_caption2);
            text.setTextColor(Color.parseColor("#ffffff"));

            text = findViewById(R.id.zaya_sender_caption3);
            text.setTextColor(Color.parseColor("#999999"));

            text = findViewById(R.id.zaya_sender_caption4);
            text.setTextColor(Color.parseColor("#ffffff"));

            text = findViewById(R.id.zaya_sender_caption5);
            text.setTextColor(Color.parseColor("#999999"));

            text = findViewById(R.id.zaya_sender_caption6);
            text.setTextColor(Color.parseColor("#ffffff"));

            text = findViewById(R.id.zaya_sender_caption7);
            text.setTextColor(Color.parseColor("#999999"));

            text = findViewById(R.id.zaya_sender_caption_email);
            text.setTextColor(Color.parseColor("#999999"));

            Button button = findViewById(R.id.zaya_send1);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));
            button = findViewById(R.id.zaya_send2);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));
            button = findViewById(R.id.zaya_send3);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));

            TextView textView = findViewById(R.id.zaya_sender_back);
            textView.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            textView.setTextColor(Color.parseColor("#ffffff"));
        }
        // darkday: same status bar and header as dark but keeps a background image on the second
        // layout. If both flags are 1, this block runs last and its background wins.
        if (MainActivity.darkday==1) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTabLSdark));

            RelativeLayout layout2 =  findViewById(R.id.heade4566r3455456456645545);
            layout2.setBackground(getResources().getDrawable(R.drawable.backgr3_big));

            LinearLayout layout1 =  findViewById(R.id.heade4566r34554564566455452);
            layout1.setBackground(getResources().getDrawable(R.drawable.fon1_1));


            Button button = findViewById(R.id.zaya_send1);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));
            button = findViewById(R.id.zaya_send2);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));
            button = findViewById(R.id.zaya_send3);
            button.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            button.setTextColor(Color.parseColor("#ffffff"));

            TextView textView = findViewById(R.id.zaya_sender_back);
            textView.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            textView.setTextColor(Color.parseColor("#ffffff"));
        }
        // light: only swaps the main background and the three send buttons' drawables; text colors
        // stay as in the layout.
        if (MainActivity.light==1) {
            {
                LinearLayout layout1 = findViewById(R.id.heade4566r34554564566455452);
                layout1.setBackground(getResources().getDrawable(R.drawable.fon1_6));

                Button button = findViewById(R.id.zaya_send1);
                button.setBackground(getResources().getDrawable(R.drawable.rounded_butoon_inset_glass));
                button = findViewById(R.id.zaya_send2);
                button.setBackground(getResources().getDrawable(R.drawable.rounded_butoon_inset_glass));
                button = findViewById(R.id.zaya_send3);
                button.setBackground(getResources().getDrawable(R.drawable.rounded_butoon_inset_glass));
            }
        }

        // Creates all three Handlers here on the UI thread, before any click can start a worker
        // thread that posts to them.
        initControlsMailCode();
        initControlsCodeCheck();
        initControlsZayavka();

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so December is 11 and the +1 makes it 12.
        int month = cal.get(Calendar.MONTH);
        month=month+1;

        // The snow layer is shown only in December and January
        if ((month==1)||(month==12)) {} else {
            LinearLayout heade456r3456456545 =  findViewById(R.id.layout_snow10);
            heade456r3456456545.setVisibility(View.GONE);
        }

        // MODE_PRIVATE keeps the database in the app's own storage; CREATE TABLE IF NOT EXISTS
        // lets the select below work on a first run with no table yet.
        SQLiteDatabase db = this.openOrCreateDatabase("solnce.db", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS email_for_zayavka (id INTEGER PRIMARY KEY AUTOINCREMENT, email VARCHAR(200))");
        Cursor rs2;
        String teltel2 = "";
        // The loop keeps overwriting the local, so the email of the last row returned wins. Column
        // 1 is email, since column 0 is id.
        rs2 = db.rawQuery( "select * from email_for_zayavka", null);
        if(rs2!=null && rs2.getCount() > 0){
            while( rs2.moveToNext() ){
                teltel2=rs2.getString(1);
            }
        } else {  }
        // rs2 is closed without a null check, so this relies on rawQuery returning a cursor.
        rs2.close();
        db.close();

        // An empty string means no stored address; teltel and the caption then stay as they were.
        if (!teltel2.equals("")) {
            teltel=teltel2;
            TextView text = findViewById(R.id.zaya_sender_caption_email);
            text.setText("привязан e-mail: "+teltel+"\n");
        }

    }

    public void zayavk_but_click1(View v) {

        // Re-reads the table on every click, so an address saved by the CodeCheck handler earlier
        // in this session is found here.
        SQLiteDatabase db = this.openOrCreateDatabase("solnce.db", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS email_for_zayavka (id INTEGER PRIMARY KEY AUTOINCREMENT, email VARCHAR(200))");
        Cursor rs2;
        String teltel2 = "";
        rs2 = db.rawQuery( "select * from email_for_zayavka", null);
        if(rs2!=null && rs2.getCount() > 0){
            while( rs2.moveToNext() ){
                teltel2=rs2.getString(1);
            }
        } else {  }
        rs2.close();
        db.close();

        // No stored address: confirmation must happen first, so the e-mail dialog is shown and
        // run_sender is reached later through the CodeCheck handler.
        if (teltel2.equals("")) {

            LexDialog2 = new Dialog(Zayavka_sender.this);
            LexDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new5, null);
            LexDialog2.setContentView(linearLay);
            LexDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

            if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));
                textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                EditText chatEditText = linearLay.findViewById(R.id.editText44444477);
                chatEditText.setTextColor(getResources().getColor(R.color.colorTextWhite));

                TextView textView5 = linearLay.findViewById(R.id.usl_close);
                textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                TextView textView55 = linearLay.findViewById(R.id.usl_pay);
                textView55.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                textView55.setTextColor(getResources().getColor(R.color.colorTextWhite));
            }

            // The leading newline gives the prompt a blank first line in the dialog.
            textView_cou.setText("\nПеред отправкой необходимо один раз подтвердить свой e-mail");
            EditText chatEditText = linearLay.findViewById(R.id.editText44444477);
            chatEditText.setHint("Введите e-mail");
            // The e-mail keyboard variation only changes the input layout; no value is checked
            // here.
            chatEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            TextView textView5 = linearLay.findViewById(R.id.usl_close);
            textView5.setOnClickListener(Listener_usl_close2);
            TextView textView55 = linearLay.findViewById(R.id.usl_pay);
            // OK sends the address through Listener_send4; Cancel only dismisses LexDialog2.
            textView55.setOnClickListener(Listener_send4);

            // Every edit overwrites teltel, so Listener_send4 sends whatever is in the field at
            // the moment of the click.
            chatEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    teltel=String.valueOf(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });


            LexDialog2.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
            LexDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                }
            });

            LexDialog2.show();
        } else {
            // An address is already confirmed: it is shown in the caption and the request is sent
            // at once, without any dialog.
            teltel=teltel2;
            TextView text = findViewById(R.id.zaya_sender_caption_email);
            text.setText("привязан e-mail: "+teltel+"\n");

            run_sender();

        }
    }

    /**
     * Builds the subject and body from the MainActivity state and starts an upload for each
     * attachment slot whose flag is 1. It then sends the request itself (field=114) through the
     * Zayavka handler pair. startUpload hands each file to the upload service and returns, so the
     * final request is sent without waiting for any upload to finish.
     */
    public void run_sender() {

        String subj1="";
        // Reads the letter parts from MainActivity's static fields, so those must be filled before
        // this screen sends.
        String zdate=MainActivity.MyRT;
        String text_z1_v=MainActivity.text_z1_v;
        String welcome=MainActivity.lsarraydata[0][1];
        String zlschet="";
        // Integer.parseInt throws NumberFormatException on a non-number, ending this method before
        // any upload starts. Example: "2" is greater than 1, so lsarraydata[2][1] plus a space
        // joins the subject.
        if (Integer.parseInt(welcome) > 1) {
            zlschet=MainActivity.lsarraydata[2][1]+" ";
        }
        String zfio=MainActivity.lsarraydata[1][1];
        // Subject is kod, fio, the optional part and nname, separated by spaces; with the optional
        // part empty it reads "kod fio nname".
        subj1=subj1+MainActivity.kod+" "+zfio+" "+zlschet+MainActivity.nname;
        String text1="";

        // The letter body joins the date, the request text, the passport data and the push id
        // between PUSHID markers, separated by blank lines.
        text1=text1+zdate+"\n\n "+text_z1_v+"\n\n Паспортные данные: "+MainActivity.get_photo_data_v+"\n\n [PUSHID"+MainActivity.pushid+"PUSHID]\n\n ";

        String attachmentFileName1="";
        String attachmentFileName2="";
        String attachmentFileName3="";
        String attachmentFileName4="";
        String attachmentFileName5="";
        String attachmentFileName6="";

        // Slots 1 to 3 are decoded as bitmaps and saved again as JPEG at quality 10, which keeps
        // uploads small. If decoding yields null, compress throws, the catch logs it and
        // attachmentFileName1 stays empty.
        if (MainActivity.imageuri_v==1) try {

            InputStream iStream =   getContentResolver().openInputStream(MainActivity.imageuri);

            Bitmap bitmap = BitmapFactory.decodeStream(iStream);

            iStream.close();

            // Must be set before getExternalPath, which reads FILE_NAME to build the target path.
            FILE_NAME="chat.jpg";

            FileOutputStream outStream =new FileOutputStream(getExternalPath());

            // Quality 10 on the 0 to 100 scale trades most detail for size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outStream);

            outStream.flush();

            outStream.close();

            final String filePath = getExternalPath().getPath();

            // A random UUID is sent as the upload's name parameter and, for image slots, is also
            // the reference passed as file1 in the field=114 request.
            final String uploadId = UUID.randomUUID().toString();

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload.php")
                    .addFileToUpload(filePath, "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            // Notification channels exist from Android 8.0; creating the "Upload" channel again
            // with the same id changes nothing, so repeating it per slot is harmless. The service
            // is initialized with that channel id in both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            // startUpload hands the request to the upload service and returns at once; a failure
            // there does not reach this catch or change the name below.
            request.startUpload();

            // Set only after startUpload returns, so an exception anywhere above leaves this slot
            // empty in the final request.
            attachmentFileName1=uploadId;
        } catch (Exception e) {  Log.e("FileSelectorActivity", "File select error", e); }

        // Slot 2: same steps as slot 1 with imageuri2 and chat2.jpg, so it never overwrites slot
        // 1's file.
        if (MainActivity.imageuri_v2==1) try {

            InputStream iStream =   getContentResolver().openInputStream(MainActivity.imageuri2);
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            iStream.close();

            FILE_NAME="chat2.jpg";

            FileOutputStream outStream = new FileOutputStream(getExternalPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outStream);
            outStream.flush();
            outStream.close();

            final String filePath = getExternalPath().getPath();
            final String uploadId = UUID.randomUUID().toString();

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload.php")
                    .addFileToUpload(filePath, "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            request.startUpload();

            attachmentFileName2=uploadId;
        } catch (Exception e) {  Log.e("FileSelectorActivity", "File select error", e); }

        // Slot 3: same steps as slot 1 with imageuri3 and chat3.jpg.
        if (MainActivity.imageuri_v3==1) try {

            InputStream iStream =   getContentResolver().openInputStream(MainActivity.imageuri3);
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            iStream.close();

            FILE_NAME="chat3.jpg";

            FileOutputStream outStream = new FileOutputStream(getExternalPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outStream);
            outStream.flush();
            outStream.close();

            final String filePath = getExternalPath().getPath();

            final String uploadId = UUID.randomUUID().toString();

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload.php")
                    .addFileToUpload(filePath, "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            request.startUpload();

            attachmentFileName3=uploadId;
        } catch (Exception e) {  Log.e("FileSelectorActivity", "File select error", e); }

        // Slots 4 to 6 copy the picked file byte for byte, without re-encoding, and upload it to
        // upload2.php.
        if (MainActivity.imageuri_v4==1) try {

            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(MainActivity.imageuri4, "r");
            FileInputStream stream = assetFileDescriptor.createInputStream();

            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File (sdCard.getAbsolutePath() + "/");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            getPathFromURIZ(MainActivity.imageuri4);

            // Reads DISPLAY_NAME to get the extension; a cursor without rows or without that
            // column makes getString throw, and the slot is skipped.
            Cursor returnCursor = getContentResolver().query(MainActivity.imageuri4, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String FILENAME = returnCursor.getString(nameIndex);
            returnCursor.close();
            // Takes everything from the last dot: "scan.pdf" gives ".pdf". A name with no dot
            // gives index -1, substring throws, and the catch leaves the slot empty.
            String extension = FILENAME.substring(FILENAME.lastIndexOf("."));

            // Example: extension ".pdf" gives FILE_NAME "file.pdf" in the external files
            // directory.
            FILE_NAME="file" + extension;

            File file = getExternalPath();

            // Removes a copy left by an earlier send before the new bytes are written.
            if (file.exists ()) file.delete ();

            // Copy the picked file into the app's directory before uploading it
            OutputStream output = new FileOutputStream(file);
            // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[1024];
            int length;
            while((length = stream.read(buffer)) > 0) {

                output.write(buffer,0,length);
            }
            stream.close();
            output.close();

            Log.v("LEX","Copy file successful.");

            // Set again to the same value, so the upload path below matches the file just written.
            FILE_NAME="file" + extension;
            final String filePath = getExternalPath().getPath();

            final String uploadId = UUID.randomUUID().toString();
            Log.v("LEX","FILE_NAME="+FILE_NAME);
            Log.v("LEX","uploadId="+uploadId);
            Log.v("LEX","getExternalPath().getPath()="+getExternalPath().getPath());

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload2.php")
                    .addFileToUpload(getExternalPath().getPath(), "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            request.startUpload();

            // Unlike slots 1 to 3, the reported name is the UUID plus "_thumb" plus the extension,
            // for example "<uuid>_thumb.pdf".
            attachmentFileName4=uploadId+"_thumb"+extension;

        } catch (Exception e) {  Log.e("FileSelectorActivity", "File select error", e); }



        // Slot 5: same steps as slot 4 with imageuri5 and the name prefix file5, so it never
        // overwrites slot 4's copy.
        if (MainActivity.imageuri_v5==1) try {

            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(MainActivity.imageuri5, "r");
            FileInputStream stream = assetFileDescriptor.createInputStream();

            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File (sdCard.getAbsolutePath() + "/");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            getPathFromURIZ(MainActivity.imageuri5);

            Cursor returnCursor = getContentResolver().query(MainActivity.imageuri5, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            // Same DISPLAY_NAME lookup as slot 4; its failures skip only this slot.
            String FILENAME = returnCursor.getString(nameIndex);
            returnCursor.close();
            String extension = FILENAME.substring(FILENAME.lastIndexOf("."));

            FILE_NAME="file5" + extension;

            File file = getExternalPath();

            if (file.exists ()) file.delete ();

            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while((length = stream.read(buffer)) > 0) {

                output.write(buffer,0,length);
            }
            stream.close();
            output.close();

            Log.v("LEX","Copy file successful.");

            FILE_NAME="file5" + extension;
            final String filePath = getExternalPath().getPath();

            final String uploadId = UUID.randomUUID().toString();

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload2.php")
                    .addFileToUpload(getExternalPath().getPath(), "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            request.startUpload();

            // Reported as UUID plus "_thumb" plus extension, the same form as slot 4.
            attachmentFileName5=uploadId+"_thumb"+extension;

        } catch (Exception e) {  Log.e("FileSelectorActivity", "File select error", e); }


        // Slot 6: same steps as slot 4 with imageuri6 and the name prefix file6.
        if (MainActivity.imageuri_v6==1) try {

            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(MainActivity.imageuri6, "r");
            FileInputStream stream = assetFileDescriptor.createInputStream();

            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File (sdCard.getAbsolutePath() + "/");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            getPathFromURIZ(MainActivity.imageuri6);

            Cursor returnCursor = getContentResolver().query(MainActivity.imageuri6, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String FILENAME = returnCursor.getString(nameIndex);
            returnCursor.close();
            String extension = FILENAME.substring(FILENAME.lastIndexOf("."));

            FILE_NAME="file6" + extension;

            File file = getExternalPath();

            if (file.exists ()) file.delete ();

            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while((length = stream.read(buffer)) > 0) {

                output.write(buffer,0,length);
            }
            stream.close();
            output.close();

            Log.v("LEX","Copy file successful.");

            FILE_NAME="file6" + extension;
            final String filePath = getExternalPath().getPath();

            final String uploadId = UUID.randomUUID().toString();

            Log.v("LEX","uploadId="+uploadId);
            Log.v("LEX","getExternalPath().getPath()="+getExternalPath().getPath());

            MultipartUploadRequest request = new MultipartUploadRequest(this, "https://upload.provider.example/upload2.php")
                    .addFileToUpload(getExternalPath().getPath(), "image") //Adding file
                    .addParameter("name", uploadId) //Adding text parameter to the request
                    .setMaxRetries(1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("Upload", "Upload service", NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            } else {
                UploadServiceConfig.initialize((Application) getApplicationContext(), "Upload", false);
            }
            request.startUpload();

            // Reported as UUID plus "_thumb" plus extension, as in slots 4 and 5.
            attachmentFileName6=uploadId+"_thumb"+extension;

        } catch (Exception e) {
            Log.e("LEX", "File select error", e);
        }

        String url = "";

        // Line breaks become [br] before encoding, so "a\nb" is sent as "a%5Bbr%5Db". Every value
        // sits in single quotes, and a slot that was not sent appears as an empty pair, such as
        // file3=''.
        url = "https://app.provider.example/mobile_query.php?" +
                "field=114&email='"+urlEncode(teltel)+"'&tema='"+urlEncode(subj1)+"'&txt='"+urlEncode(text1.replace("\n","[br]").replace("\r","[br]"))+"'"+
                "&file1='"+urlEncode(attachmentFileName1)+"'"+
                "&file2='"+urlEncode(attachmentFileName2)+"'"+
                "&file3='"+urlEncode(attachmentFileName3)+"'"+
                "&file4='"+urlEncode(attachmentFileName4)+"'"+
                "&file5='"+urlEncode(attachmentFileName5)+"'"+
                "&file6='"+urlEncode(attachmentFileName6)+"'";

        // Sent right after the uploads are queued; the server may get this request before the
        // files arrive.
        startSendHttpRequestThreadZayavka(url);

    }

    // File named FILE_NAME in the app's external files directory
    private File getExternalPath() {
        // The path depends on FILE_NAME at call time, so calls made before and after FILE_NAME
        // changes point to different files.
        return new File(this.getExternalFilesDir(null), FILE_NAME);
    }

    /**
     * Cancel button for both stages of LexDialog2; it only dismisses the dialog, and teltel keeps
     * whatever was typed.
     */
    public View.OnClickListener Listener_usl_close2 = new View.OnClickListener() {
        public void onClick(View v) {
            LexDialog2.dismiss();
        }
    };

    public View.OnClickListener Listener_send5 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Dismisses an earlier validation dialog so that only one is on screen.
            if (LexDialog!=null) LexDialog.dismiss();
            Integer ee=0;
            String mess="";

            // Checks are ordered: an empty code gives the "enter the code" message, and otherwise
            // a length other than 5 gives the length message. Example: "1234" fails with the
            // length message; "12345" passes.
            if (teltel2.equals("")) {ee=1; mess=mess+"\nВведите код из E-mail!";}
            else
            if (teltel2.length()!=5) {ee=1; mess=mess+"\nКод должен быть 5 знаков!";}

            if (ee==0) {
                EditText editText4= findViewById(R.id.editText4);
                EditText editText43= findViewById(R.id.editText43);

                String url = "";

                // Sends the code and the e-mail being confirmed; the address goes under the name
                // tel.
                url = "https://app.provider.example/mobile_query.php?" +
                        "field=113&code='"+urlEncode(teltel2)+"'"+
                        "&tel='"+urlEncode(teltel)+"'";

                // LexDialog2 stays open until the CodeCheck handler gets an ok reply.
                startSendHttpRequestThreadCodeCheck(url);

            }else{
                // Shows the validation message in a one-button dialog and keeps the code dialog
                // open for another try.
                LexDialog = new Dialog(Zayavka_sender.this);
                LexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new, null);
                LexDialog.setContentView(linearLay);
                LexDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

                if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                    textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                    LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                    linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));

                    TextView textView5 = linearLay.findViewById(R.id.star_coment);
                    textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                    textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                }
                textView_cou.setText(mess);

                TextView textView5 = linearLay.findViewById(R.id.star_coment);
                textView5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LexDialog.dismiss();
                    }
                });

                LexDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;

                LexDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                    }
                });
                LexDialog.show();

            }

        }
    };


    /**
     * Created on the UI thread by initControlsCodeCheck and read by the CodeCheck worker thread to
     * post the reply.
     */
    private Handler uiUpdaterCodeCheck = null;

    private void initControlsCodeCheck() {
        if (uiUpdaterCodeCheck == null) {
            uiUpdaterCodeCheck = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT);

                            String rez=null;
                            String rez2=null;
                            // cnt is the server's verdict on the code; it is read only when rez2
                            // is "ok".
                            String cnt=null;
                            JSONObject obj3m = new JSONObject();
                            try {
                                obj3m = new JSONObject(responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                rez=(obj3m.getJSONObject("data")).getString("rez");
                                rez2=(obj3m.getJSONObject("data")).getString("rez2");
                                // cnt is required too: a reply without it throws here and falls
                                // into the syserr case, so cnt is never null when rez2 is "ok".
                                cnt=(obj3m.getJSONObject("data")).getString("cnt");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                rez2="syserr"; // a reply that is not JSON or lacks a field is the server's error
                            }

                            if (rez2.equals("syserr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            if (rez2.equals("usererr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            // On ok the code dialog closes in every case. cnt "0" reports a wrong
                            // code; any other cnt confirms the address.
                            if (rez2.equals("ok")) {
                                LexDialog2.dismiss();
                                // The wrong-code message leaves no dialog open for the code, so a
                                // new try starts again from zayavk_but_click1.
                                if  (cnt.equals("0")) {
                                    LexDialog = new Dialog(Zayavka_sender.this);
                                    LexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new, null);
                                    LexDialog.setContentView(linearLay);
                                    LexDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

                                    if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                                        textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                        LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                                        linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));

                                        TextView textView5 = linearLay.findViewById(R.id.star_coment);
                                        textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                                        textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                    }
                                    textView_cou.setText("Вы ввели неверный код!");

                                    TextView textView5 = linearLay.findViewById(R.id.star_coment);
                                    textView5.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            LexDialog.dismiss();
                                        }
                                    });

                                    LexDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;

                                    LexDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                        @Override
                                        public void onShow(DialogInterface arg0) {
                                        }
                                    });

                                    LexDialog.show();
                                } else {
                                    // Inserts a new row each time an address is confirmed; readers
                                    // keep the last row, so the newest address wins.
                                    SQLiteDatabase db = openOrCreateDatabase("solnce.db", MODE_PRIVATE, null);

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("email",teltel);
                                    db.insert("email_for_zayavka",null,contentValues);

                                    db.close();
                                    TextView text = findViewById(R.id.zaya_sender_caption_email);
                                    text.setText("привязан e-mail: "+teltel+"\n");

                                    // The address is now stored, so the request is sent at once;
                                    // later clicks on the first button skip confirmation.
                                    run_sender();

                                }
                            }

                        }
                    }
                }
            };
        }
    }

    /**
     * Same request logic as startSendHttpRequestThreadMailCode, but the reply goes to
     * uiUpdaterCodeCheck.
     */
    private void startSendHttpRequestThreadCodeCheck(final String requestUrl) {
        // Same worker pattern as the MailCode thread: a new thread per call, with the reply posted
        // only on success.
        new Thread() {
            @Override
            public void run() {

                StringBuffer responseBuffer = new StringBuffer();

                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL(requestUrl);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();

                    httpUrlConnection.setRequestMethod(REQUEST_METHOD_GET);
                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);

                    inputStream = httpUrlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String lineStr = bufferedReader.readLine();
                    while (lineStr != null) {
                        responseBuffer.append(lineStr);
                        lineStr = bufferedReader.readLine();
                    }

                    Message message = new Message();
                    message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, responseBuffer.toString());

                    message.setData(bundle);


                    // Delivers the body to the CodeCheck handler on the UI thread.
                    uiUpdaterCodeCheck.sendMessage(message);

                } catch (MalformedURLException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } catch (IOException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ex) {
                            Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                        }
                    }
                    try {
                        if (inputStreamReader != null)
                            inputStreamReader.close();
                        if (httpUrlConnection != null) httpUrlConnection.disconnect();
                    } catch (IOException ex) {
                        Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                    }
                }
            }
        }.start();
    }

    public  void zayavk_but_click2(View view) {

        // Mode 0 matches none of the document checks in send_zayavka, so the mail chooser opens
        // directly.
        send_zayavka(0);

    }

    public  void zayavk_but_click3(View view) {
        String zdate=MainActivity.MyRT;
        String text_z1_v=MainActivity.text_z1_v;
        String welcome=MainActivity.lsarraydata[0][1];
        String zlschet="";
        // Same subject and body as run_sender, with the same NumberFormatException on a
        // non-numeric value.
        if (Integer.parseInt(welcome) > 1) {
            zlschet=MainActivity.lsarraydata[2][1]+" ";
        }
        String zfio=MainActivity.lsarraydata[1][1];

        String text1="";
        String subj1="";

        text1=text1+zdate+"\n\n "+text_z1_v+"\n\n Паспортные данные: "+MainActivity.get_photo_data_v+"\n\n [PUSHID"+MainActivity.pushid+"PUSHID]\n\n ";

        subj1=subj1+MainActivity.kod+" "+zfio+" "+zlschet+MainActivity.nname;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard text holds the recipient line, the subject and the body, with no
        // attachments.
        ClipData clip = ClipData.newPlainText("text", "Кому: support@provider.example \n\n Тема: "+subj1+"\n\n"+text1);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(),"Письмо скопировано в буфер обмена!", Toast.LENGTH_SHORT).show();
    }

    public  void zayavk_but_back(View view) {
        // Closes this screen; the success dialog's button also ends here.
        finish();
    }

    public void send_zayavka(int mode) {

        final ImageView passport = findViewById(R.id.passport);
        final ImageView passport2 = findViewById(R.id.passport2);
        final ImageView passport3 = findViewById(R.id.passport3);

        // Modes 6, 7, 9 and 10 need at least one of the three passport images shown. Only
        // INVISIBLE counts as missing, so a view set to GONE passes the check.
        if ((mode==6)&&(passport.getVisibility()==View.INVISIBLE)&&(passport2.getVisibility()==View.INVISIBLE)&&(passport3.getVisibility()==View.INVISIBLE))
            Toast.makeText(getApplicationContext(), "Приложите к заявке необходимые документы! См. кнопку сверху ^^^ ", Toast.LENGTH_SHORT).show();
        else
        if ((mode==7)&&(passport.getVisibility()==View.INVISIBLE)&&(passport2.getVisibility()==View.INVISIBLE)&&(passport3.getVisibility()==View.INVISIBLE))
            Toast.makeText(getApplicationContext(), "Приложите к заявке необходимые документы! См. кнопку сверху ^^^ ", Toast.LENGTH_SHORT).show();
        else
        if ((mode==9)&&(passport.getVisibility()==View.INVISIBLE)&&(passport2.getVisibility()==View.INVISIBLE)&&(passport3.getVisibility()==View.INVISIBLE))
            Toast.makeText(getApplicationContext(), "Приложите к заявке необходимые документы! См. кнопку сверху ^^^ ", Toast.LENGTH_SHORT).show();
        else
        if ((mode==10)&&(passport.getVisibility()==View.INVISIBLE)&&(passport2.getVisibility()==View.INVISIBLE)&&(passport3.getVisibility()==View.INVISIBLE))
            Toast.makeText(getApplicationContext(), "Приложите к заявке необходимые документы! См. кнопку сверху ^^^ ", Toast.LENGTH_SHORT).show();
        else {

            String zdate=MainActivity.MyRT;
            String text_z1_v=MainActivity.text_z1_v;
            String welcome=MainActivity.lsarraydata[0][1];
            String zlschet="";
            if (Integer.parseInt(welcome) > 1) {
                zlschet=MainActivity.lsarraydata[2][1]+" ";
            }
            String zfio=MainActivity.lsarraydata[1][1];
            String text1="";
            String subj1="";

            // The body matches run_sender's, with a closing line saying it was sent from the
            // mobile app.
            text1=text1+zdate+"\n\n "+text_z1_v+"\n\n Паспортные данные: "+MainActivity.get_photo_data_v+"\n\n [PUSHID"+MainActivity.pushid+"PUSHID]\n\n Отправлено с мобильного приложения";

            subj1=subj1+MainActivity.kod+" "+zfio+" "+zlschet+MainActivity.nname;

            // ACTION_SEND_MULTIPLE allows several attachments in EXTRA_STREAM.
            Intent mIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            mIntent.setType("text/plain");
            String[] to = {"support@provider.example"};
            mIntent.putExtra(Intent.EXTRA_EMAIL, to);
            mIntent.putExtra(Intent.EXTRA_SUBJECT, subj1);
            mIntent.putExtra(Intent.EXTRA_TEXT, text1);

            ArrayList<Uri> uris = new ArrayList<Uri>();

            // Attaches the picked URIs as they are, in slot order, for every slot whose flag is 1;
            // no copy or re-encode is made.
            if (MainActivity.imageuri_v==1) {
                try {
                    uris.add(MainActivity.imageuri);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }
            if (MainActivity.imageuri_v2==1) {
                try {
                    uris.add(MainActivity.imageuri2);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }
            if (MainActivity.imageuri_v3==1) {
                try {
                    uris.add(MainActivity.imageuri3);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }
            if (MainActivity.imageuri_v4==1) {
                try {
                    uris.add(MainActivity.imageuri4);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }
            if (MainActivity.imageuri_v5==1) {
                try {
                    uris.add(MainActivity.imageuri5);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }
            if (MainActivity.imageuri_v6==1) {
                try {
                    uris.add(MainActivity.imageuri6);
                } catch (Exception e) { Log.e("FileSelectorActivity", "File select error", e); }
            }

            mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The later setType replaces text/plain, so the intent is sent with message/rfc822.
            mIntent.setType("message/rfc822");
            // createChooser always shows the picker with this title instead of opening a default
            // app.
            startActivity(Intent.createChooser(mIntent, "Выберите почтовое приложение:"));
        }
    }

    private void initControlsZayavka() {
        // Same one-time creation guard as the other two handlers.
        if (uiUpdaterZayavka == null) {
            uiUpdaterZayavka = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT);

                            String rez=null;
                            String rez2=null;
                            JSONObject obj3m = new JSONObject();
                            try {
                                obj3m = new JSONObject(responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                rez=(obj3m.getJSONObject("data")).getString("rez");
                                rez2=(obj3m.getJSONObject("data")).getString("rez2");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // As in the other handlers, a reply without data, rez or rez2
                                // counts as syserr.
                                rez2="syserr"; // a reply that is not JSON or lacks a field is the server's error
                            }

                            if (rez2.equals("syserr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            if (rez2.equals("usererr")) {
                                Toast.makeText(getApplicationContext(), "Ошибка отправки!", Toast.LENGTH_SHORT).show();
                            }
                            // On success a one-button dialog shows the confirmed address; its
                            // button dismisses the dialog and finishes the activity.
                            if (rez2.equals("ok")) {
                                LexDialog = new Dialog(Zayavka_sender.this);
                                LexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                LinearLayout linearLay = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_new, null);
                                LexDialog.setContentView(linearLay);
                                LexDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                TextView textView_cou = linearLay.findViewById(R.id.ad_tv);

                                if ((MainActivity.dark==1)||(MainActivity.darkday==1)) {
                                    textView_cou.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                    LinearLayout linearLay2 = linearLay.findViewById(R.id.alert_lay);
                                    linearLay2.setBackground(getResources().getDrawable(R.drawable.dialog_background_inset));

                                    TextView textView5 = linearLay.findViewById(R.id.star_coment);
                                    textView5.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
                                    textView5.setTextColor(getResources().getColor(R.color.colorTextWhite));
                                }
                                // Includes teltel so the user sees which address the reply will go
                                // to.
                                textView_cou.setText("Заявка отправлена! Ожидайте ответа на e-mail ("+teltel+") или звонка менеджера");

                                TextView textView5 = linearLay.findViewById(R.id.star_coment);
                                textView5.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        LexDialog.dismiss();
                                        zayavk_but_back(v);
                                    }
                                });

                                LexDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;

                                LexDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                    }
                                });


                                LexDialog.show();

                            }

                        }
                    }
                }
            };
        }
    }

    /**
     * Same request logic as startSendHttpRequestThreadMailCode, but the reply goes to
     * uiUpdaterZayavka.
     */
    private void startSendHttpRequestThreadZayavka(final String requestUrl) {
        // Same worker pattern as the MailCode thread, used only for the final field=114
        // submission.
        new Thread() {
            @Override
            public void run() {

                StringBuffer responseBuffer = new StringBuffer();

                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL(requestUrl);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();

                    httpUrlConnection.setRequestMethod(REQUEST_METHOD_GET);
                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);

                    inputStream = httpUrlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String lineStr = bufferedReader.readLine();
                    while (lineStr != null) {
                        responseBuffer.append(lineStr);
                        lineStr = bufferedReader.readLine();
                    }

                    Message message = new Message();
                    message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, responseBuffer.toString());

                    message.setData(bundle);


                    // Delivers the submission result to the Zayavka handler; on failure nothing is
                    // posted and no toast appears.
                    uiUpdaterZayavka.sendMessage(message);

                } catch (MalformedURLException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } catch (IOException ex) {
                    Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ex) {
                            Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                        }
                    }
                    try {
                        if (inputStreamReader != null)
                            inputStreamReader.close();
                        if (httpUrlConnection != null) httpUrlConnection.disconnect();
                    } catch (IOException ex) {
                        Log.e(TAG_HTTP_URL_CONNECTION, ex.getMessage(), ex);
                    }
                }
            }
        }.start();
    }
    /**
     * Created by initControlsZayavka in onCreate; startSendHttpRequestThreadZayavka relies on it
     * being non-null.
     */
    private Handler uiUpdaterZayavka = null;
}

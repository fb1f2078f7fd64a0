/*
 * Runs a card top-up screen for one of two accounts listed in MainActivity. onCreate themes the
 * screen, shows a button for each flagged account and then calls make_pay for the preselected
 * slot, which fills in the account and a starting sum. Each start button sends that account and
 * sum as a GET query on a background thread, which posts the raw reply to a Handler built by
 * initControls2 or initControls22; onCreate builds both before any request can start. On an "ok"
 * reply the handler stores the reply fields and builds a payment link with the payment SDK, which
 * either the embedded WebView or an outside viewer then opens. The static vc_pay_acc and the
 * pay_v_ fields carry state between these steps.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.payonline.sdk.PaymentClient;
import ru.payonline.sdk.PaymentClientException;
import ru.payonline.sdk.PaymentLinkRequest;

public class PayOnline extends Activity {
    /**
     * Message code that tags a reply; both handlers ignore messages with any other code.
     */
    private static final int REQUEST_CODE_SHOW_RESPONSE_TEXT2 = 0x1;
    /**
     * Bundle key under which the raw reply text travels from the request thread to its handler.
     */
    private static final String KEY_RESPONSE_TEXT2 = "KEY_RESPONSE_TEXT";
    private static final String REQUEST_METHOD_GET2 = "GET";
    private static final String TAG_HTTP_URL_CONNECTION2 = "HTTP_URL_CONNECTION";
    /**
     * Receives the replies to requests sent by startSendHttpRequestThread2; it stays null until
     * initControls2 runs in onCreate, and the request thread posts to it without a check.
     */
    private Handler uiUpdater2 = null;
    /**
     * Counterpart of uiUpdater2 for startSendHttpRequestThread22, built by initControls22.
     */
    private Handler uiUpdater22 = null;
    /**
     * Account chosen by make_pay and put into the query URL of both start buttons; being static,
     * it is shared by every instance of this screen.
     */
    public static String vc_pay_acc = "";
    /**
     * These five fields keep the fields of the last "ok" reply, so Listener_paycantpay can rebuild
     * the same link later; they stay empty until a reply arrives.
     */
    public String pay_v_rez = "";
    public String pay_v_sum = "";
    public String pay_v_acc = "";
    public String pay_v_mid = "";
    public String pay_v_seckey = "";

    /**
     * Slot 0 maps to row 1 of MainActivity.lsarraydata inside make_pay.
     */
    public View.OnClickListener Listener_make_pay0 = new View.OnClickListener() {
        public void onClick(View v) {
            make_pay(0);
        }
    };
    /**
     * Slot 1 maps to row 2 of MainActivity.lsarraydata.
     */
    public View.OnClickListener Listener_make_pay1 = new View.OnClickListener() {
        public void onClick(View v) {
            make_pay(1);
        }
    };
    public View.OnClickListener Listener_cancel = new View.OnClickListener() {
        public void onClick(View v) {
            make_cansel();
        }
    };
    public View.OnClickListener Listener_card = new View.OnClickListener() {
        public void onClick(View v) {
            make_card();
        }
    };

    /**
     * Only an empty sum field is rejected here, with a toast asking for the payment amount; any
     * other text goes into the query as typed and is first checked when the reply's sum is parsed.
     */
    public View.OnClickListener Listener_card_pay = new View.OnClickListener() {
        public void onClick(View v) {
            EditText summador = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
            if ( !summador.getText().toString().equals("") ) {
                TextView tv_error = findViewById(getResources().getIdentifier("paylinenbp11", "id", getPackageName()));
                tv_error.setText("", TextView.BufferType.EDITABLE);
                // For account 12345 and sum 500, the query ends in &acc=12345&sum=500&ver=1. The
                // reply returns through uiUpdater2 to make_card_pay, which opens the link inside
                // the WebView.
                String urlStr = "https://mobile.provider.example/mobile_query.php?field=3&type='ANDROID'&n_subject_id="+MainActivity.n_subject_id+"&acc="+vc_pay_acc+"&sum="+summador.getText().toString()+"&ver=1";
                PayOnline.this.startSendHttpRequestThread2(urlStr);
            }else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Введите сумму платежа!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Same check and query as Listener_card_pay, but sent through the second thread so that
     * uiUpdater22 handles the reply and make_card_pay2 opens the link outside the app.
     */
    public View.OnClickListener Listener_card_pay2 = new View.OnClickListener() {
        public void onClick(View v) {
            EditText summador = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
            if ( !summador.getText().toString().equals("") ) {
                TextView tv_error = findViewById(getResources().getIdentifier("paylinenbp11", "id", getPackageName()));
                tv_error.setText("", TextView.BufferType.EDITABLE);
                String urlStr = "https://mobile.provider.example/mobile_query.php?field=3&type='ANDROID'&n_subject_id="+MainActivity.n_subject_id+"&acc="+vc_pay_acc+"&sum="+summador.getText().toString()+"&ver=1";
                PayOnline.this.startSendHttpRequestThread22(urlStr);
            }else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Введите сумму платежа!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * This button gets this listener and becomes visible only inside an "ok" branch, after the
     * pay_v_ fields are set, so Integer.valueOf gets the stored sum rather than an empty string.
     * Mode 1 opens the link in an outside viewer.
     */
    public View.OnClickListener Listener_paycantpay = new View.OnClickListener() {
        public void onClick(View v) {
            make_card_pay(pay_v_rez, Integer.valueOf(pay_v_sum), pay_v_acc, 1);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payonline);


        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January and 12 for December; in
        // March the value is 3, so the snow layout is hidden.
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
        if (month == 12 || month == 1) {
        } else {
            LinearLayout theLL1 = findViewById(R.id.layout_snow11);
            theLL1.setVisibility(View.GONE);
        }


        // Either dark flag set to 1 selects the dark look: a status bar colour from resources,
        // dark cell shapes and white text on every button, on the sum field and on the account
        // line.
        if (MainActivity.dark == 1 || MainActivity.darkday == 1) {
            Window window = this.getWindow();
            // Включаем поддержку перерисовки для работы с цветом
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Снимаем полупрозрачный режим
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Красим фон верхней части экрана
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTabLSdark));

            RelativeLayout header = findViewById(R.id.heade4566r345545545);
            header.setBackground(getResources().getDrawable(R.drawable.fon_60));

            TextView btnExit = findViewById(R.id.payvbalpay45645660);
            btnExit.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnExit.setTextColor(Color.parseColor("#ffffff"));
            TextView btnCantPay = findViewById(R.id.paycantpay);
            btnCantPay.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnCantPay.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount0 = findViewById(R.id.payvbalpay0);
            btnAccount0.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnAccount0.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount1 = findViewById(R.id.payvbalpay1);
            btnAccount1.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnAccount1.setTextColor(Color.parseColor("#ffffff"));
            EditText summator_sum = findViewById(R.id.pay_summa);
            summator_sum.setTextColor(Color.parseColor("#ffffff"));
            TextView btnStartPay = findViewById(R.id.start_pay);
            btnStartPay.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnStartPay.setTextColor(Color.parseColor("#ffffff"));
            TextView btnStartPay2 = findViewById(R.id.start_pay2);
            btnStartPay2.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnStartPay2.setTextColor(Color.parseColor("#ffffff"));
            TextView accountLine = findViewById(getResources().getIdentifier("paylinebu1",
                    "id", getPackageName()));
            accountLine.setTextColor(Color.parseColor("#ffffff"));

        }

        // Only accounts whose flag in MainActivity is 1 get a visible button, each labelled with
        // its account number and started with its own slide animation.
        if (MainActivity.ls0_flag == 1) {
            TextView ls0_tv = findViewById(getResources().getIdentifier("payvbalpay0","id", getPackageName()));
            ls0_tv.setVisibility(View.VISIBLE);
            ls0_tv.setText("Оплатить картой л/с "+MainActivity.ls0_acc, TextView.BufferType.EDITABLE);
            ls0_tv.setOnClickListener(Listener_make_pay0);
            Animation animation_for_payacc = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
            ls0_tv.startAnimation(animation_for_payacc);
        }
        if (MainActivity.ls1_flag == 1) {
            TextView ls0_tv = findViewById(getResources().getIdentifier("payvbalpay1","id", getPackageName()));
            ls0_tv.setVisibility(View.VISIBLE);
            ls0_tv.setText("Оплатить картой л/с "+MainActivity.ls1_acc, TextView.BufferType.EDITABLE);
            ls0_tv.setOnClickListener(Listener_make_pay1);
            Animation animation_for_payacc = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate_3);
            ls0_tv.startAnimation(animation_for_payacc);
        }
        TextView cncl_tv = findViewById(getResources().getIdentifier("payvbalpay45645660","id", getPackageName()));
        cncl_tv.setOnClickListener(Listener_cancel);

        // Both handlers must exist before make_pay runs below and before any start button is
        // tapped, since the request threads post to them without a null check.
        initControls2();  //Инициализация лисенера  результата для возвращения инфо

        initControls22();

        // A value of 0 or 1 opens that account's form at once; any other value leaves the account
        // buttons for the user to choose.
        if ((MainActivity.curlsforpay == 0)) {
            make_pay(0);  //инициируем оплату ЛС0
        }
        if ((MainActivity.curlsforpay == 1)) {
            make_pay(1);  //инициируем оплату ЛС1
        }
    }

    public void make_card() {
        Log.e("Lex", "Ntdtt");
        WebView wb = findViewById(R.id.webView);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.loadUrl("javascript:document.getElementById('ccnumber').value = '000';"+
                "document.getElementById('ccnumber').value='000';");
    }

    /**
     * Closing the activity also ends the payment flow; the success check in the WebView and
     * make_card_pay2 both call this.
     */
    public void make_cansel() {
        finish();
    }

    /**
     * Switches the screen from choosing an account to entering a sum for slot idlslot. It shows
     * the sum field and the first start button, hides both account buttons and the WebView, and
     * shows the chosen account.
     */
    public void make_pay(final int idlslot) {
        RelativeLayout header = findViewById(R.id.heade4566r345545545);
        // The light header is set first and replaced with the dark one when either dark flag is 1.
        header.setBackground(this.getDrawable(R.drawable.fon_50));

        if (MainActivity.dark == 1 || MainActivity.darkday == 1) {
            header.setBackground(this.getDrawable(R.drawable.fon_60));
        }

        EditText summador = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
        summador.setVisibility(View.VISIBLE);

        TextView ls0_tv4 = findViewById(getResources().getIdentifier("start_pay","id", getPackageName()));
        ls0_tv4.setOnClickListener(Listener_card_pay);
        ls0_tv4.setVisibility(View.VISIBLE);

        TextView ls0_tv442 = findViewById(getResources().getIdentifier("start_pay2","id", getPackageName()));
        ls0_tv442.setOnClickListener(Listener_card_pay2);
        // The second start button gets its listener here but stays invisible.
        ls0_tv442.setVisibility(View.INVISIBLE);

        Animation animation_for_payacc4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
        ls0_tv4.startAnimation(animation_for_payacc4);

        TextView ls0_tv = findViewById(getResources().getIdentifier("payvbalpay0","id", getPackageName()));
        ls0_tv.setVisibility(View.GONE);
        TextView ls1_tv = findViewById(getResources().getIdentifier("payvbalpay1","id", getPackageName()));
        ls1_tv.setVisibility(View.GONE);

        TextView payline = findViewById(getResources().getIdentifier("paylinebu1", "id", getPackageName()));
        payline.setVisibility(View.VISIBLE);
        Animation animation_for_payacc = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
        payline.startAnimation(animation_for_payacc);
        WebView wbv = findViewById(R.id.webView);
        wbv.setVisibility(View.INVISIBLE);
        TextView payline2 = findViewById(getResources().getIdentifier("paylinebu1", "id", getPackageName()));
        // Rows of lsarraydata are used at idlslot+1, so slot 0 reads row 1. Column 1 holds the
        // account number and column 7 the starting sum.
        payline2.setText("Л/С "+MainActivity.lsarraydata[idlslot+1][1], TextView.BufferType.EDITABLE);
        // An account number that contains "d" gets a notice that it can be paid only through the
        // office or a bank branch.
        if (MainActivity.lsarraydata[idlslot+1][1].contains("d")) {
            payline2.setText("Л/С "+MainActivity.lsarraydata[idlslot+1][1]+" - оплата возможна только через офис либо Сбер!", TextView.BufferType.EDITABLE);
        }

        // Saved for the query URL that the start buttons build.
        vc_pay_acc = MainActivity.lsarraydata[idlslot+1][1];
        summador.setText(MainActivity.lsarraydata[idlslot+1][7]);  //Start summ

    }

    /**
     * Builds a payment link for order u_pay_acc and amount u_pay_sum. vid_v_pay 0 loads it into
     * the WebView and 1 hands it to an outside viewer. The merchant id and key come from pay_v_mid
     * and pay_v_seckey, not from the parameters, so callers must store them first; with an empty
     * pay_v_mid, parseInt throws NumberFormatException.
     */
    public void make_card_pay(String u_pay_acc, int u_pay_sum, String u_pay_ls, int vid_v_pay) {
        String orderId = u_pay_acc;

        String paymentUrl = null;

        // create a date when the payment expires
        Date date = new Date();
        // With the time appended below, the link stays valid until 23:59:59 of the day it is
        // built, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // create a payment form
        PaymentLinkRequest form = new PaymentLinkRequest();

        form.setMerchantId(Integer.parseInt(pay_v_mid));
        form.setOrderId(orderId);
        form.setAmount(u_pay_sum);
        form.setCurrency("RUB");
        form.setValidUntil(dateFormat.format(date) + " 23:59:59");
        form.setOrderDescription("Пополнение счета " + u_pay_ls);
        form.setPrivateSecurityKey(pay_v_seckey);

        // Success result
        try {
            // The order id goes into the return URL, so the page reached after payment can tell
            // which order was paid.
            String send_str = "https://mobile.provider.example/mobile_Success.php?field=1&key=YOUR_KEY&order_id="+orderId;
            form.setReturnUrl(send_str);
        } catch (PaymentClientException e) {
            e.printStackTrace();
        }

        // create a payment link
        PaymentClient client = new PaymentClient();
        // If the SDK throws, the exception is only printed and paymentUrl stays null, and it is
        // still passed on below.
        try {
            paymentUrl = client.getPaymentLink(form);
        } catch (PaymentClientException e) {
            e.printStackTrace();
        }


        if (vid_v_pay == 0) {

            // open WebView
            final WebView webView = findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.scrollTo(0, 0);
                }
            });
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);

            // close the screen once the page shows the payment success text
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.scrollTo(0, 0);
                    final String s = "(function(){return  window.document.body.outerHTML.indexOf(\"Оплата прошла успешно! Нажмите кнопку Назад сверху слева для возврата в приложение!\")})();";
                    webView.evaluateJavascript(s, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                                if (!s.equals("-1")) {
                                    MainActivity.payrefrbal = 1;
                                    make_cansel();
                                }
                        }
                    });
                }
            });


            // The cache is disabled, so each load of the payment page is fetched from the network.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(paymentUrl);

            // Focus moves from the sum field to the info label, so the sum field stops holding
            // focus while the payment page is shown.
            EditText summador2 = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
            summador2.clearFocus();
            TextView lblInfo = findViewById(getResources().getIdentifier("paylinenbp12", "id", getPackageName()));
            lblInfo.requestFocus();
        }

        // Mode 1 leaves the WebView alone and passes the link to whatever app handles ACTION_VIEW.
        if (vid_v_pay == 1) {
            Intent _urlrequestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
            startActivity(_urlrequestIntent);
        }
    }


    /**
     * Builds the same link as make_card_pay but ignores vid_v_pay. It always opens the link
     * outside the app with a fixed fragment appended, and then closes this screen.
     */
    public void make_card_pay2(String u_pay_acc, int u_pay_sum, String u_pay_ls, int vid_v_pay) {
        String orderId = u_pay_acc;

        String paymentUrl = null;

        // create a date when the payment expires
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // create a payment form
        PaymentLinkRequest form = new PaymentLinkRequest();

        form.setMerchantId(Integer.parseInt(pay_v_mid));
        form.setOrderId(orderId);
        form.setAmount(u_pay_sum);
        form.setCurrency("RUB");
        form.setValidUntil(dateFormat.format(date) + " 23:59:59");
        form.setOrderDescription("Пополнение счета " + u_pay_ls);
        form.setPrivateSecurityKey(pay_v_seckey);

        // Success result
        try {
            String send_str = "https://mobile.provider.example/mobile_Success.php?field=1&key=YOUR_KEY&order_id="+orderId;
            form.setReturnUrl(send_str);
        } catch (PaymentClientException e) {
            e.printStackTrace();
        }

        // create a payment link
        PaymentClient client = new PaymentClient();
        try {
            paymentUrl = client.getPaymentLink(form);
        } catch (PaymentClientException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        // The fragment is appended to the raw link; if the SDK call failed, the link becomes the
        // text "null" followed by the fragment.
        i.setData(Uri.parse(paymentUrl+"#yandexpay"));
        startActivity(i);
        make_cansel();
    }


    /**
     * Builds uiUpdater2 only once. Its handler takes the reply JSON, expects the fields rez, rez2,
     * sum, acc, mid and seckey inside "data", and starts the in-app payment when rez2 is "ok".
     */
    private void initControls2() {
        if(null == uiUpdater2)
        {
            // A Handler made with no argument is bound to the looper of the thread that creates
            // it; here that is the main thread in onCreate, so the UI calls below run on the main
            // thread.
            uiUpdater2 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT2) {
                        Bundle bundle = msg.getData();
                        if(null != bundle) {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT2);

                            // Create JSON Object.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject = new JSONObject(responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String rez = null;
                            String rez2 = null;
                            String acc = null;
                            String sum = null;
                            String mid = null;
                            String seckey = null;

                            // All six fields are read in one block, so a reply that lacks any one
                            // of them counts as syserr, even if rez2 was read before the failure.
                            try {
                                rez = jsonObject.getJSONObject("data").getString("rez");
                                rez2 = jsonObject.getJSONObject("data").getString("rez2");
                                sum = jsonObject.getJSONObject("data").getString("sum");
                                acc = jsonObject.getJSONObject("data").getString("acc");
                                mid = jsonObject.getJSONObject("data").getString("mid");
                                seckey = jsonObject.getJSONObject("data").getString("seckey");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                rez2 = "syserr"; // a reply that is not JSON or lacks a field is the server's error
                            }

                            // Only rez2 values of "syserr" and "ok" change the screen; for any
                            // other value the form stays as it is.
                            if (rez2.equals("syserr")) {
                                TextView tv_error = findViewById(getResources().getIdentifier("paylinebu1", "id", getPackageName()));
                                tv_error.setText("Произошла системная ошибка :(", TextView.BufferType.EDITABLE);
                            }

                            // On "ok" the sum input and both start buttons are hidden, the
                            // cant-pay button and the WebView are shown, and the reply fields are
                            // saved before make_card_pay runs, because that method reads the
                            // merchant id and key from those fields.
                            if (rez2.equals("ok")) {

                                TextView tv_error_del_line = findViewById(getResources().getIdentifier("paylinebu0", "id", getPackageName()));
                                tv_error_del_line.setVisibility(View.GONE);

                                EditText summador_del = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
                                summador_del.setVisibility(View.GONE);
                                TextView ls0_tv4_del = findViewById(getResources().getIdentifier("start_pay","id", getPackageName()));
                                ls0_tv4_del.setVisibility(View.GONE);
                                ls0_tv4_del = findViewById(getResources().getIdentifier("start_pay2","id", getPackageName()));
                                ls0_tv4_del.setVisibility(View.GONE);

                                TextView ls0_tv4 = findViewById(getResources().getIdentifier("paycantpay","id", getPackageName()));
                                ls0_tv4.setOnClickListener(Listener_paycantpay);
                                ls0_tv4.setVisibility(View.VISIBLE);

                                WebView wb = findViewById(R.id.webView);
                                wb.setVisibility(View.VISIBLE);

                                pay_v_rez = rez;
                                pay_v_sum = sum;
                                pay_v_acc = acc;
                                pay_v_mid = mid;
                                pay_v_seckey = seckey;

                                // The sum must be a whole number: "500" gives 500, while "500.00"
                                // makes Integer.valueOf throw NumberFormatException on the main
                                // thread.
                                make_card_pay(rez, Integer.valueOf(sum), acc, 0);
                            }
                        }
                    }
                }
            };
        }
    }


    /**
     * Builds uiUpdater22, which works like uiUpdater2 except that an "ok" reply goes to
     * make_card_pay2, so the link opens outside the app and the screen closes.
     */
    private void initControls22() {
        if(null == uiUpdater22)
        {
            uiUpdater22 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT2) {
                        Bundle bundle = msg.getData();
                        if(null != bundle) {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT2);

                            // Create JSON Object.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject = new JSONObject(responseText);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String rez = null;
                            String rez2 = null;
                            String acc = null;
                            String sum = null;
                            String mid = null;
                            String seckey = null;

                            try {
                                rez = jsonObject.getJSONObject("data").getString("rez");
                                rez2 = jsonObject.getJSONObject("data").getString("rez2");
                                sum = jsonObject.getJSONObject("data").getString("sum");
                                acc = jsonObject.getJSONObject("data").getString("acc");
                                mid = jsonObject.getJSONObject("data").getString("mid");
                                seckey = jsonObject.getJSONObject("data").getString("seckey");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                rez2 = "syserr"; // a reply that is not JSON or lacks a field is the server's error
                            }

                            if (rez2.equals("syserr")) {
                                TextView tv_error = findViewById(getResources().getIdentifier("paylinebu1", "id", getPackageName()));
                                tv_error.setText("Произошла системная ошибка :(", TextView.BufferType.EDITABLE);
                            }

                            if (rez2.equals("ok")) {

                                TextView tv_error_del_line = findViewById(getResources().getIdentifier("paylinebu0", "id", getPackageName()));
                                tv_error_del_line.setVisibility(View.GONE);

                                EditText summador_del = findViewById(getResources().getIdentifier("pay_summa", "id", getPackageName()));
                                summador_del.setVisibility(View.GONE);
                                TextView ls0_tv4_del = findViewById(getResources().getIdentifier("start_pay","id", getPackageName()));
                                ls0_tv4_del.setVisibility(View.GONE);
                                ls0_tv4_del = findViewById(getResources().getIdentifier("start_pay2","id", getPackageName()));
                                ls0_tv4_del.setVisibility(View.GONE);

                                TextView ls0_tv4 = findViewById(getResources().getIdentifier("paycantpay","id", getPackageName()));
                                ls0_tv4.setOnClickListener(Listener_paycantpay);
                                ls0_tv4.setVisibility(View.VISIBLE);

                                WebView wb = findViewById(R.id.webView);
                                wb.setVisibility(View.VISIBLE);

                                pay_v_rez = rez;
                                pay_v_sum = sum;
                                pay_v_acc = acc;
                                pay_v_mid = mid;
                                pay_v_seckey = seckey;

                                // The last argument makes no difference here, because
                                // make_card_pay2 ignores its mode parameter.
                                make_card_pay2(rez, Integer.valueOf(sum), acc, 0);
                            }
                        }
                    }
                }
            };
        }
    }


    /**
     * Sends a GET to urlStr on a new thread, with 10-second connect and read timeouts, and posts
     * the whole body to uiUpdater22. On a bad URL or an I/O error it only logs, and no message is
     * posted, so the screen gets no reply.
     */
    private void startSendHttpRequestThread22(final String urlStr)
    {

        Thread sendHttpRequestThread = new Thread()
        {
            public void run()
            {
                StringBuffer sb = new StringBuffer();

                HttpURLConnection httpConn = null;
                InputStreamReader isReader = null;
                BufferedReader bufReader = null;

                try{
                    URL url = new URL(urlStr);

                    // open connection.
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setRequestMethod(REQUEST_METHOD_GET2);
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);

                    InputStream inputStream = httpConn.getInputStream();
                    isReader = new InputStreamReader(inputStream);

                    bufReader = new BufferedReader(isReader);

                    String line = bufReader.readLine();
                    while(line != null)
                    {
                        // Lines are joined with no separator, so line breaks are lost; a JSON
                        // reply still parses.
                        sb.append(line);
                        line = bufReader.readLine();
                    }

                    // Send the response text data to UI update Handler.
                    Message msg = new Message();
                    msg.what = REQUEST_CODE_SHOW_RESPONSE_TEXT2;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT2, sb.toString());
                    msg.setData(bundle);

                    // Posting from this background thread queues the message on the handler's
                    // main-thread looper, where the views may be touched.
                    uiUpdater22.sendMessage(msg);

                }catch (MalformedURLException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                }catch (IOException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                }finally {
                    // Closes the buffered reader, then the inner reader, then disconnects. If an
                    // earlier close throws, the later steps are skipped and the error is only
                    // logged.
                    try {
                        if (bufReader != null) {
                            bufReader.close();
                        }

                        if (isReader != null) {
                            isReader.close();
                        }

                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }catch (IOException e)
                    {
                        Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                    }
                }
            }
        };
        sendHttpRequestThread.start();
    }


    /**
     * Same request as startSendHttpRequestThread22, but the reply goes to uiUpdater2 and so to the
     * in-app WebView payment.
     */
    private void startSendHttpRequestThread2(final String urlStr)
    {

        Thread sendHttpRequestThread = new Thread()
        {
            public void run()
            {
                StringBuffer sb = new StringBuffer();

                HttpURLConnection httpConn = null;
                InputStreamReader isReader = null;
                BufferedReader bufReader = null;

                try{
                    URL url = new URL(urlStr);
                    // open connection.
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setRequestMethod(REQUEST_METHOD_GET2);
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);

                    InputStream inputStream = httpConn.getInputStream();
                    isReader = new InputStreamReader(inputStream);

                    bufReader = new BufferedReader(isReader);

                    String line = bufReader.readLine();
                    while(line != null)
                    {
                        sb.append(line);
                        line = bufReader.readLine();
                    }

                    // Send the response text data to UI update Handler.
                    Message msg = new Message();
                    msg.what = REQUEST_CODE_SHOW_RESPONSE_TEXT2;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT2, sb.toString());
                    msg.setData(bundle);

                    // Delivered on the main thread to the handler built in initControls2.
                    uiUpdater2.sendMessage(msg);

                }catch (MalformedURLException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                }catch (IOException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                }finally {
                    try {
                        if (bufReader != null) {
                            bufReader.close();
                        }

                        if (isReader != null) {
                            isReader.close();
                        }

                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }catch (IOException e)
                    {
                        Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                    }
                }
            }
        };
        sendHttpRequestThread.start();
    }
}

/*
 * Runs a card payment screen for one of two personal accounts held in MainActivity's static
 * tables. onCreate restyles the views when MainActivity.dark is 1 and shows a choice button for
 * each flagged account. When MainActivity.curlsforpay is 0 or 1, it goes straight to make_pay,
 * which shows the account and prefills the sum. Tapping the start button posts the account from a
 * worker thread. The reply comes back as a Message to the main-thread Handler built in
 * initControls2, which on success builds pay_v_url and loads it into the WebView. initControls2
 * must run before any request, because the worker sends to uiUpdater2, and the fields pay_v_sum,
 * pay_v_rez and pay_v_url carry state from the tap through the reply to the later button that
 * opens the URL in a browser.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gorod extends Activity {



    private static final String TAG_HTTP_URL_CONNECTION2 = "HTTP_URL_CONNECTION";
    private static final String REQUEST_METHOD_GET2 = "GET";
    private static final String REQUEST_METHOD_POST2 = "POST";
    private static final String KEY_RESPONSE_TEXT2 = "KEY_RESPONSE_TEXT";
    /**
     * The Handler acts only on messages with this what code; it ignores any other value.
     */
    private static final int REQUEST_CODE_SHOW_RESPONSE_TEXT2 = 1;

    /**
     * Stays null until initControls2 creates it, and the request thread sends its reply through
     * it.
     */
    private Handler uiUpdater2 = null;



    /**
     * Static, so the account chosen by make_pay outlives this Activity instance. Both the request
     * body and the gate URL read it, and it starts out empty.
     */
    public static String vc_pay_acc = "";
    /**
     * Card flag for the gate URL's card parameter. The success branch of the reply handler sets it
     * to "0" or "1", and it stays empty until a success reply arrives.
     */
    public String pay_v_rez = "";
    /**
     * Set from the typed sum and vc_pay_acc when the card request is sent. Listener_paycantpay
     * passes pay_v_sum through Integer.valueOf, so a sum that is not a plain integer throws
     * NumberFormatException when that button is tapped.
     */
    public String pay_v_sum = "";
    /**
     * Copy of vc_pay_acc taken when the request is sent, later passed to make_card_pay.
     */
    public String pay_v_acc = "";
    /** The gate URL that the "ОК" reply builds; make_card_pay opens it. */
    public String pay_v_url = "";

    /**
     * Picks the first account, which make_pay reads from row 1 of MainActivity.lsarraydata.
     */
    public View.OnClickListener Listener_make_pay0 =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    make_pay(0);

                }
            };

    /**
     * Picks the second account, which make_pay reads from row 2 of MainActivity.lsarraydata.
     */
    public View.OnClickListener Listener_make_pay1 =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    make_pay(1);

                }
            };

    public View.OnClickListener Listener_cancel =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    make_cansel();

                }
            };

    public View.OnClickListener Listener_card =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runs make_card's script against the page currently shown in R.id.webView.
                    make_card();

                }
            };

    public View.OnClickListener Listener_card_pay =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looks up the sum field by resource name at run time; it is the same view as
                    // R.id.pay_summa7.
                    int pay_sumagorod_id = getResources().getIdentifier("pay_summa7", "id", getPackageName());
                    EditText idpay_sum = findViewById(pay_sumagorod_id);
                    // An empty sum only shows a toast and sends no request. Text made of spaces
                    // passes this check.
                    if(!idpay_sum.getText().toString().equals("")) {

                        TextView pay_text_progress = findViewById(getResources().getIdentifier("paylinenbp117", "id", getPackageName()));
                        pay_text_progress.setText("подождите появления формы ввода реквизитов карты....", TextView.BufferType.EDITABLE);

                        // The body carries only the account and srv=83101. The sum is not posted;
                        // it is kept in pay_v_sum for the gate URL that is built when the reply
                        // arrives.
                        String request_params = "acc=" + vc_pay_acc + "&srv=83101";
                        pay_v_sum = idpay_sum.getText().toString();
                        pay_v_acc = vc_pay_acc;
                        // Returns at once; the reply reaches uiUpdater2 later, on the main thread.
                        startSendHttpRequestThread2("https://kvartplata.ru:3041/api/v1/provider/card/last", request_params);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Введите сумму платежа!", Toast.LENGTH_SHORT).show();
                    }



                }
            };


    public View.OnClickListener Listener_paycantpay =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With vib 1, make_card_pay opens pay_v_url in an external viewer. This
                    // listener is attached only in the reply handler's success branch, after
                    // pay_v_url has been set.
                    make_card_pay(pay_v_rez,Integer.valueOf(pay_v_sum),pay_v_acc, 1);


                }
            };



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gorod);

        // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // status bar colour below show, and the rest of this block recolours text for the dark
        // background.
        if( MainActivity.dark==1)
        {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);



            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.colorTabLSdark));

            LinearLayout head1_layout7 = findViewById(R.id.heade4566r3455455457);
            head1_layout7.setBackground(getResources().getDrawable(R.drawable.fon_556g));
            TextView btnExit = findViewById(R.id.payvbalpay456456607);
            btnExit.setTextColor(Color.parseColor("#ffffff"));
            TextView btnCantPay = findViewById(R.id.paycantpay7);
            btnCantPay.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount0 = findViewById(R.id.payvbalpay07);
            btnAccount0.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount1 = findViewById(R.id.payvbalpay17);
            btnAccount1.setTextColor(Color.parseColor("#ffffff"));

            EditText summator_sum = findViewById(R.id.pay_summa7);
            summator_sum.setTextColor(Color.parseColor("#ffffff"));
            TextView btnStartPay = findViewById(R.id.start_pay7);
            btnStartPay.setTextColor(Color.parseColor("#ffffff"));
            TextView accountLine = findViewById(getResources().getIdentifier("paylinebu17", "id", getPackageName()));
            accountLine.setTextColor(Color.parseColor("#ffffff"));


        }

        // Each flagged account gets its own visible button, so both can appear together. Each
        // button calls make_pay with its own index.
        if(MainActivity.ls0_flag==1) {

            TextView pay_vr_payls = findViewById(getResources().getIdentifier("payvbalpay07", "id", getPackageName()));
            pay_vr_payls.setVisibility(View.VISIBLE);
            pay_vr_payls.setText("Оплатить картой л/с " + MainActivity.ls0_acc, TextView.BufferType.EDITABLE);
            pay_vr_payls.setOnClickListener(Listener_make_pay0);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
            pay_vr_payls.startAnimation(rotateAnimation);

        }

        if(MainActivity.ls1_flag==1) {

            TextView pay_vr_payls = findViewById(getResources().getIdentifier("payvbalpay17", "id", getPackageName()));
            pay_vr_payls.setVisibility(View.VISIBLE);
            pay_vr_payls.setText("Оплатить картой л/с " + MainActivity.ls1_acc, TextView.BufferType.EDITABLE);
            pay_vr_payls.setOnClickListener(Listener_make_pay1);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate_3);
            pay_vr_payls.startAnimation(rotateAnimation);

        }

        // The exit button is wired here whatever account state applies, so the screen can always
        // be closed.
        TextView btnExit = findViewById(getResources().getIdentifier("payvbalpay456456607", "id", getPackageName()));
        btnExit.setOnClickListener(Listener_cancel);

        // Creates the Handler on the main thread before anything can send a request, so replies
        // are handled on the UI thread, where views may be touched.
        initControls2();


        // A value of 0 or 1 skips the choice, and make_pay then hides both choice buttons. Any
        // other value leaves the choice to the user.
        if(MainActivity.curlsforpay==0)
        {make_pay(0);}
        if(MainActivity.curlsforpay==1)
        {make_pay(1);}
    }

    /**
     * Loading a javascript: URL runs the script inside the page already in R.id.webView, setting
     * the value of the element with id ccnumber. JavaScript is enabled first, because otherwise
     * the script is not run.
     */
    public void make_card(){
        Log.e("Lex",  "Ntdtt");
        WebView wv;
        wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl("javascript:document.getElementById('ccnumber').value = '000';document.getElementById('ccnumber').value='000';");
    }

    public void make_cansel(){
        finish();
    }

    /**
     * The argument a selects row a+1 of MainActivity.lsarraydata, where column 1 is the account
     * and column 7 is the sum to prefill. For example, a=0 reads lsarraydata[1][1] and
     * lsarraydata[1][7]. The method hides both choice buttons and shows the sum field, the start
     * button and the account line.
     */
    public void make_pay(int a){

        int pay_sumagorod_id = getResources().getIdentifier("pay_summa7",  "id", getPackageName());
        EditText idpay_sum     = findViewById(pay_sumagorod_id);
        idpay_sum.setVisibility(View.VISIBLE);

        int startpay_id = getResources().getIdentifier("start_pay7",  "id", getPackageName());
        TextView idstartpay    = findViewById(startpay_id);//реквизиты карты показываем
        // The start button is wired only here, so a request can be sent only after an account has
        // been chosen and vc_pay_acc set below.
        idstartpay.setOnClickListener(Listener_card_pay);
        idstartpay.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate_3);
        idstartpay.startAnimation(rotateAnimation);

        int payvbalpayls0 = getResources().getIdentifier("payvbalpay07",  "id", getPackageName());//кнопки с выбором способа оплаты прячем
        TextView idpayvbalpayls0     = findViewById(payvbalpayls0);
        idpayvbalpayls0.setVisibility(View.GONE);

        int payvbalpayls1 = getResources().getIdentifier("payvbalpay17",  "id", getPackageName());//кнопки с выбором способа оплаты прячем1
        TextView idpayvbalpayls1     = findViewById(payvbalpayls1);
        idpayvbalpayls1.setVisibility(View.GONE);

        int idlinebu2 = getResources().getIdentifier("paylinebu17",  "id", getPackageName());//лицевой счет показываем
        TextView idaclsid    = findViewById(idlinebu2);
        idaclsid.setVisibility(View.VISIBLE);
        Animation rotateAnimation11 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
        idaclsid.startAnimation(rotateAnimation11);

        WebView wv;
        wv = findViewById(R.id.webView7);
        // INVISIBLE keeps webView7's layout space while hiding any gate page shown earlier.
        wv.setVisibility(View.INVISIBLE);

        TextView idacls    = findViewById(getResources().getIdentifier("paylinebu17",  "id", getPackageName()));
        idacls.setText("Л/С "+MainActivity.lsarraydata[a+1][1], TextView.BufferType.EDITABLE);
        // The account set here is what Listener_card_pay posts and what the reply handler puts
        // into the gate URL.
        vc_pay_acc = MainActivity.lsarraydata[a+1][1];
        // The sum field is prefilled, so the user can tap the start button without typing.
        idpay_sum.setText(MainActivity.lsarraydata[a+1][7]);

    }

    /**
     * With vib 0 the gate page loads into the in-app webView7, and with vib 1 it opens in an
     * external viewer. Any other value does nothing.
     */
    public void make_card_pay(String card, int sum, String acc, int vib){

        if(vib==0) {
            WebView wv;
            wv = findViewById(R.id.webView7);
            wv.setVisibility(View.VISIBLE);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl(pay_v_url);
            int pay_sumagorod_id = getResources().getIdentifier("pay_summa7",  "id", getPackageName());
            EditText pay_sum7     = findViewById(pay_sumagorod_id);
            pay_sum7.clearFocus();//программно не показываем клавиатуру

            int idlinebu2 = getResources().getIdentifier("paylinenbp127",  "id", getPackageName());
            TextView lblInfo = findViewById(idlinebu2);
            // Moving focus to the paylinenbp127 label keeps it off the sum field after clearFocus.
            lblInfo.requestFocus();
        }

        if(vib==1)
        {
            // ACTION_VIEW hands the URL to whatever app handles it, usually a browser, and this
            // screen stays open underneath.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pay_v_url));
            startActivity(intent);
        }
    }



    private void initControls2()
    {

        // The guard keeps a single Handler if this is called again.
        if(uiUpdater2 == null)
        {
            // The no-argument Handler binds to the Looper of the creating thread, which is the
            // main thread because onCreate calls this.
            uiUpdater2 =new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if(msg.what == REQUEST_CODE_SHOW_RESPONSE_TEXT2)
                    {
                        Bundle bundle = msg.getData();
                        if(bundle != null)
                        {
                            String responseText = bundle.getString(KEY_RESPONSE_TEXT2);
                            JSONObject jsonResponse = null;
                            try {
                                // If the response cannot be parsed, jsonResponse stays null,
                                // result_data stays "", and neither branch below runs, so the
                                // progress text is left as it was.
                                jsonResponse = new JSONObject(responseText);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String result_data = "";

                            try {
                                if (jsonResponse != null) {
                                    // A missing data object or status field also leaves
                                    // result_data as "".
                                    result_data = jsonResponse.getJSONObject("data").getString("status");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The error text replaces the account line's text.
                            if(result_data.equals("ERROR_SERVER"))
                            {
                                TextView pay_text_systemerr = findViewById(getResources().getIdentifier("paylinebu17", "id", getPackageName()));
                                pay_text_systemerr.setText("Произошла системная ошибка :(", TextView.BufferType.EDITABLE);
                            }

                            // Success path: hide the progress text, sum field and start button,
                            // show paycantpay7 and the card WebView, then load the gate page.
                            if(result_data.equals("\u041e\u041a"))
                            {
                                TextView pay_text_progress = findViewById(getResources().getIdentifier("paylinenbp117", "id", getPackageName()));
                                pay_text_progress.setVisibility(View.GONE);

                                int pay_sumagorod_id = getResources().getIdentifier("pay_summa7", "id", getPackageName());
                                TextView idpay_sum = findViewById(pay_sumagorod_id);
                                idpay_sum.setVisibility(View.GONE);

                                int startpay_id = getResources().getIdentifier("start_pay7", "id", getPackageName());
                                TextView idstartpay = findViewById(startpay_id);
                                idstartpay.setVisibility(View.GONE);



                                TextView show_zakaz = findViewById(getResources().getIdentifier("paycantpay7", "id", getPackageName()));
                                show_zakaz.setOnClickListener(Listener_paycantpay);
                                show_zakaz.setVisibility(View.VISIBLE);

                                WebView view_cards = findViewById(R.id.webView);
                                view_cards.setVisibility(View.VISIBLE);

                                // jsonResponse is non-null here, because result_data can be
                                // non-empty only after a successful parse.
                                JSONArray items = null;
                                // Stays "0" when "tv" is absent or empty.
                                pay_v_rez="0";
                                try {
                                    items = jsonResponse.getJSONArray("tv");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // a saved card in the response switches the gate to card mode
                                for (int i = 0; items != null && i < items.length(); i++) {
                                    try {
                                        // getString throws when an item has no "mask", which skips
                                        // the "1" below for that item. So tv=[{}] leaves "0",
                                        // while tv=[{}, {"mask":"x"}] ends with "1".
                                        pay_v_rez = items.getJSONObject(i).getString("mask");
                                        pay_v_rez ="1";
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Combines the current vc_pay_acc, the sum captured at tap time
                                // and the card flag, with the success and fail return URLs.
                                pay_v_url ="https://pay.kvartplata.ru/pps/pay/gate.action?acc="+vc_pay_acc+"&srv=83101&orderSum="+pay_v_sum+"&commissionSum&showUrl&successUrl=https://mobile.provider.example/mobile_Success.php?field=2&failUrl=https://mobile.provider.example/mobile_Success.php?field=3&card="+pay_v_rez;
                                WebView wv;
                                wv = findViewById(R.id.webView);
                                wv.setVisibility(View.VISIBLE);
                                wv.getSettings().setJavaScriptEnabled(true);
                                // Loads into R.id.webView, which is a different view from
                                // webView7, the one make_card_pay uses with vib 0.
                                wv.loadUrl(pay_v_url);

												}
											}
										}
									}
								};
							}
						}

						/**
						 * Posts requestData to reqUrl on a new thread, reads the whole body and
						 * sends it to uiUpdater2. A MalformedURLException or IOException is only
						 * logged, so the Handler gets nothing and the progress text stays.
						 */
						private void startSendHttpRequestThread2(final String reqUrl, final String requestData)
						{
							Thread sendHttpRequestThread = new Thread() {
								@Override
								public void run() {

									HttpURLConnection httpConn = null;
									InputStream inputStream = null;
									InputStreamReader inputStreamReader = null;
									BufferedReader bufReader = null;
									StringBuffer resultBuffer = new StringBuffer();

									try
									{
										URL url = new URL(reqUrl);
										httpConn = (HttpURLConnection)url.openConnection();

										httpConn.setRequestMethod(REQUEST_METHOD_POST2);
										httpConn.setDoInput(true);
										// setDoOutput(true) is needed before getOutputStream can
										// be called to write the body.
										httpConn.setDoOutput(true);

										OutputStream outputStream = httpConn.getOutputStream();

										// Closing the stream here finishes the request body before
										// the response is read.
										try(OutputStream os = outputStream) {
											byte[] input = requestData.getBytes("utf-8");
											os.write(input, 0, input.length);
										}
										

										int timeoutMillis = 10000;

										httpConn.setConnectTimeout(timeoutMillis);
										httpConn.setReadTimeout(timeoutMillis);

										// getInputStream throws an IOException for an HTTP error
										// status, which lands in the catch below, so error bodies
										// never reach the Handler.
										inputStream = httpConn.getInputStream();
										inputStreamReader = new InputStreamReader(inputStream);
										bufReader = new BufferedReader(inputStreamReader);

										String line = null;
										// readLine drops line breaks, so a multi-line reply is
										// joined without them. JSON still parses this way, because
										// those breaks were only whitespace.
										while((line = bufReader.readLine()) != null)
										{
											resultBuffer.append(line);
										}

										Message message = new Message();
										message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT2;
										Bundle bundle = new Bundle();
										bundle.putString(KEY_RESPONSE_TEXT2, resultBuffer.toString());
										message.setData(bundle);

										// The message is queued to the main thread, and
										// handleMessage reads the text under KEY_RESPONSE_TEXT2.
										uiUpdater2.sendMessage(message);

									}catch(MalformedURLException ex)
									{
										Log.e(TAG_HTTP_URL_CONNECTION2,ex.getMessage(), ex);
									}catch(IOException ex)
									{
										Log.e(TAG_HTTP_URL_CONNECTION2,ex.getMessage(), ex);
									}finally
									{
										// The reader is closed first, then the stream reader, and
										// the connection is released last.
										if(bufReader != null)
										{
											try {
												bufReader.close();
											} catch (IOException ex) {
												Log.e(TAG_HTTP_URL_CONNECTION2,ex.getMessage(), ex);
											}
										}

										try {
											if(inputStreamReader != null){
												inputStreamReader.close();
											}

											if(httpConn != null){
												httpConn.disconnect();
											}
										} catch (IOException ex) {
											Log.e(TAG_HTTP_URL_CONNECTION2,ex.getMessage(), ex);
										}
									}
								}
							};
							// Starting the thread returns at once, so the click handler does not
							// block the UI.
							sendHttpRequestThread.start();
						}

}

/*
 * Shows a live camera video stream in this Activity. onCreate applies dark or light colors from
 * the MainActivity flags and wires the exit button. It then creates the main-thread handler and
 * starts a background GET for a query built from MainActivity.n_subject_id and camno. The thread
 * reads the whole reply into one string and posts it to the handler. The handler parses the JSON
 * "data" object and, on "ok", builds an RTSP address and starts LibVLC playback in videoLayout.
 * onDestroy releases the player and library that playback created.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class CamView extends Activity {
    private LibVLC libVlc;
    private  MediaPlayer mediaPlayer;
    private  VLCVideoLayout videoLayout;
    /**
     * Static, so it outlives this Activity instance; each "ok" reply overwrites it before playback
     * starts.
     */
    private static String rtsp_url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_videocam);

// перекрашиваем статус бар
        if (MainActivity.dark == 1 | MainActivity.darkday == 1) {
            // MainActivity.dark or darkday equal to 1 selects dark styling, here and for the exit
            // button below.
            Window window = getWindow();
            // Android applies setStatusBarColor only while system bar backgrounds are drawn and
            // the translucent status flag is cleared, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.colorTabLSdark));
        }

        Button cansel = findViewById(R.id.camview_exit);
        // Black text is the light default; the dark branch below replaces it with white text and a
        // black cell background.
        cansel.setTextColor(Color.parseColor("#000000"));
        if (MainActivity.dark == 1 | MainActivity.darkday == 1) {
           cansel.setTextColor(Color.parseColor("#ffffff"));
           cansel.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
        }
        cansel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                make_cansel();
            }
        });

        // The handler must exist before the request thread starts, because that thread posts its
        // result to uiUpdater2.
        initControls2();
        String url = "https://api.isp.example/mobile_query.php?field=127&n_subject_id="+MainActivity.n_subject_id+"&camno="+MainActivity.camno;
        startSendHttpRequestThread2(url);
    }

    public void make_cansel() {
         finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // libVlc and mediaPlayer are created together only after an "ok" reply, so a non-null
        // player means the library is set too; with no such reply, nothing is released.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            libVlc.release();
        }
    }

    private static final String TAG_HTTP_URL_CONNECTION2 = "HTTP_URL_CONNECTION";
    private static final String REQUEST_METHOD_GET2 = "GET";

    private static final String KEY_RESPONSE_TEXT2 = "KEY_RESPONSE_TEXT";

    private static final int REQUEST_CODE_SHOW_RESPONSE_TEXT2 = 1;

    private Handler uiUpdater2 = null;

    /** Creates the handler that starts the camera stream from the server response. */
    private void initControls2() {
        if (uiUpdater2 == null) {
            // The no-argument Handler binds to the looper of the thread that builds it; onCreate
            // runs on the main thread, so handleMessage can touch views.
            uiUpdater2 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int requestCode = msg.what;
                    switch (requestCode) {
                        case REQUEST_CODE_SHOW_RESPONSE_TEXT2:
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                String responseText = bundle.getString(KEY_RESPONSE_TEXT2);
                                String rez = null;
                                String v1=null;
                                String v2=null;
                                // Starting from an empty object means a parse failure still
                                // reaches getJSONObject("data"), which then throws and turns rez
                                // into "err".
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject = new JSONObject(responseText);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    rez = jsonObject.getJSONObject("data").getString("rez");
                                    v1 = jsonObject.getJSONObject("data").getString("v1");
                                    v2 = jsonObject.getJSONObject("data").getString("v2");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rez = "err"; // a reply that is not JSON or lacks a field: the camera is unavailable
                                }
                                // A rez other than "err" or "ok" matches neither branch, so
                                // nothing is shown or played.
                                if (rez.equals("err"))
                                    Toast.makeText(getApplicationContext(), "Недоступно",Toast.LENGTH_SHORT).show();
                                if (rez.equals("ok")) {
                                    if (!v2.equals("")) rtsp_url = v2.replace("rtsp://@", "rtsp://admin:CAMERA_PASSWORD@");
                                    else rtsp_url = "rtsp://admin:CAMERA_PASSWORD@"+v1+":554/Streaming/Channels/101?transportmode=unicast&profile=Profile_1";
                                    libVlc = new LibVLC(getApplicationContext());
                                    mediaPlayer = new MediaPlayer(libVlc);
                                    videoLayout = findViewById(R.id.videoLayout);
                                    // The arguments mean no display manager, subtitles off, and a
                                    // SurfaceView rather than a TextureView.
                                    mediaPlayer.attachViews(videoLayout, null, false, false);
                                    Media media = new Media(libVlc, Uri.parse(rtsp_url));
                                    // Hardware decoding is requested but not forced, and 600 ms of
                                    // network buffering is asked for.
                                    media.setHWDecoderEnabled(true, false);
                                    media.addOption(":network-caching=600");
                                    mediaPlayer.setMedia(media);
                                    // The player keeps its own reference to the media once
                                    // setMedia returns, so the local one is released before play.
                                    media.release();
                                    mediaPlayer.play();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /** Send http request use HttpURLConnection.
     * @param urlStr http request url string. */
    private void startSendHttpRequestThread2(final String urlStr) {
        Thread sendHttpRequestThread = new Thread() {
            @Override
            public void run() {
                // readLine drops line breaks, so a multi-line reply reaches the handler as one
                // joined string, which JSON parsing accepts.
                StringBuffer sb = new StringBuffer();
                HttpURLConnection httpConn = null;
                BufferedReader reader = null;
                InputStreamReader isr = null;
                try {
                    URL url = new URL(urlStr);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod(REQUEST_METHOD_GET2);
                    // A timeout after 10 seconds raises an IOException, which is only logged. No
                    // message is sent, so the screen gets neither video nor a toast.
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(10000);
                    // For an HTTP error status, HttpURLConnection throws an IOException here
                    // instead of returning a stream, so the same log-only path applies.
                    InputStream is = httpConn.getInputStream();

                    isr = new InputStreamReader(is);
                    reader = new BufferedReader(isr);

                    String tempStr = null;
                    while ((tempStr = reader.readLine()) != null) {
                        sb.append(tempStr);
                    }
                    Message message = new Message();
                    message.what = REQUEST_CODE_SHOW_RESPONSE_TEXT2;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT2, sb.toString());
                    message.setData(bundle);
                    // This hands the reply from the worker thread to the main-thread handler under
                    // request code 1.
                    uiUpdater2.sendMessage(message);
                } catch (MalformedURLException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                } finally {
                    // Cleanup runs on both success and failure. Errors while closing are logged
                    // and not rethrown.
                    try {
                        if (reader != null) {
                            reader.close();
                        }

                        if (isr != null) {
                            isr.close();
                        }

                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e(TAG_HTTP_URL_CONNECTION2, e.getMessage(), e);
                    }
                }
            }
        };
        sendHttpRequestThread.start();
    }

}

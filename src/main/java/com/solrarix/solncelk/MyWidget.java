/*
 * Runs a home-screen widget that shows account numbers, balances and the next charge for logins
 * kept in a local SQLite database. A tap on a widget control broadcasts an action back to this
 * provider. onReceive turns that action into a chosen slot number in curlk, or opens the Login
 * screen, and then calls onUpdate. onUpdate rebinds the click targets, greys the nine slot labels
 * and calls updateWidget, which creates both Handlers once and starts one login request per stored
 * row. Replies go to uiUpdater2, which counts successes in lkflag, names and highlights the slot
 * labels, and for the curlk-th success starts a detail request whose reply uiUpdater turns into
 * account and charge text. The instance fields carry state between these callbacks, so the order
 * onUpdate, then updateWidget, then the handlers matters.
 */
package com.solrarix.solncelk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWidget extends AppWidgetProvider {

    final String LOG_TAG = "myLogs";
    /**
     * Receives the detail reply (field=2) from startSendHttpRequestThread; it is created lazily in
     * initControls and must exist before that thread calls sendMessage.
     */
    private Handler uiUpdater = null;
    /**
     * Receives each login reply (field=1) from startSendHttpRequestThread2; it is created lazily
     * in initControls2.
     */
    private Handler uiUpdater2 = null;
    private static final String TAG_HTTP_URL_CONNECTION = "HTTP_URL_CONNECTION";
    /**
     * Value of Message.what that both handlers check; a message with any other code is ignored.
     */
    private static final int REQUEST_CODE_SHOW_RESPONSE_TEXT = 1;
    /**
     * Bundle key under which each worker thread passes the full response body to its handler.
     */
    private static final String KEY_RESPONSE_TEXT = "KEY_RESPONSE_TEXT";
    private static final String REQUEST_METHOD_GET = "GET";
    /**
     * acc1 and acc2 hold the "acc" values of entries 0 and 1 of the accs array; spis1 and spis2
     * hold the next-charge text built for those two accounts; bal1 and bal2 hold their balances.
     */
    String acc1 = "", acc2 = "";
    String spis1 = "", spis2 = "";
    String bal1 = "", bal2 = "";
    /**
     * Count of login replies with rez2 "ok" or "ok2" handled so far. Before each increment it is
     * the zero-based position of the current success, and it is compared with curlk - 1.
     */
    Integer lkflag = 0; //номер ЛК

    /**
     * lkN keeps the rez id returned for the N-th successful login, and nameN keeps the label shown
     * on widget_lkN; an empty name is replaced by a default "ЛК" plus the slot number.
     */
    String lk1 = "", lk2 = "", lk3 = "", lk4 = "", lk5 = "", lk6 = "", lk7 ="", lk8 = "", lk9 = "";
    String name1 = "", name2 = "", name3 = "", name4 = "", name5 = "", name6 = "", name7 ="", name8 = "", name9 = "";

    /**
     * Set to 1 once updateWidget has created both handlers, so later calls on this instance reuse
     * them.
     */
    Integer controlsReady = 0;
    /**
     * Captured in onUpdate because the handlers run later and get no context or manager of their
     * own.
     */
    Context context1 = null;
    /**
     * Opened in updateWidget and read again by uiUpdater2 when it looks up slot names in the
     * settings table.
     */
    SQLiteDatabase myDB = null;
    AppWidgetManager appWidgetManager1 = null;
    /**
     * Id of the widget handled last in the onUpdate loop; with several widget instances, each pass
     * of the loop overwrites it.
     */
    int id1 = 0;
    /**
     * One-based slot picked by the user, 1 through 9, default 1; setlk writes it, and uiUpdater2
     * reads it to choose the detail request and the orange label.
     */
    int curlk = 1;
    /**
     * Action for the refresh control; it reruns onUpdate without changing curlk.
     */
    private static final String MyOnClick = "myOnClickTag";
            /**
             * MyOnClick1 through MyOnClick9 select slots 1 through 9, each bound to widget_lk1
             * through widget_lk9 in onUpdate.
             */
            private static final String MyOnClick1 = "myOnClickTag1";

            private static final String MyOnClick2 = "myOnClickTag2";

            private static final String MyOnClick3 = "myOnClickTag3";
            private static final String MyOnClick4 = "myOnClickTag4";
            private static final String MyOnClick5 = "myOnClickTag5";
            private static final String MyOnClick6 = "myOnClickTag6";
            private static final String MyOnClick7 = "myOnClickTag7";
            private static final String MyOnClick8 = "myOnClickTag8";
            private static final String MyOnClick9 = "myOnClickTag9";
    /**
     * Action bound to widget_text0; onReceive answers it by launching the Login activity.
     */
    private static final String MyOnClick10 = "myOnClickTag10";

     /**
      * Builds a broadcast aimed at this provider class that carries only the action string. All
      * ten use request code 0, but PendingIntent matching compares the action, so each action
      * still gets its own pending intent. Both SDK branches pass FLAG_MUTABLE; from Android S on,
      * a mutability flag is required.
      */
     protected PendingIntent getPendingSelfIntent(Context context, String action) {
    Intent intent = new Intent(context, getClass());
    intent.setAction(action);
    PendingIntent pendingIntent = null;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    } else {
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }
    return pendingIntent;
}

    /**
     * Only logs when the first instance of this widget is placed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
    }

    /**
     * super.onReceive runs first so that standard widget broadcasts reach onUpdate, onDeleted,
     * onEnabled and onDisabled. The checks that follow handle the custom actions; each is an
     * independent if, but an action string equals at most one of the constants.
     */
    @Override

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // A refresh tap looks up every widget id of this provider and runs the full update cycle
        // with the current curlk.
        if (MyOnClick.equals(intent.getAction())) {

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
            // Wraps an explicit Login activity intent in a PendingIntent and sends it at once,
            // which starts the activity from the broadcast; a CanceledException is only printed.
            if (MyOnClick10.equals(intent.getAction())) {
                Intent i = null;


                PendingIntent pi = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    i = new Intent(context, Login.class);
                    pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_MUTABLE);

                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    i = new Intent(context, Login.class);
                    pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_MUTABLE);

                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }

            }
        // setlk must run before onUpdate, because the replies started by onUpdate read curlk to
        // choose which login's details to fetch. For example, tapping widget_lk3 sends
        // myOnClickTag3 and sets curlk to 3, so the third successful login reply starts the detail
        // request.
        if (MyOnClick1.equals(intent.getAction())) {

            this.setlk(1);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        // Same flow for slot 2, and each block below repeats it for slots 3 through 9.
        if (MyOnClick2.equals(intent.getAction())) {

            this.setlk(2);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick3.equals(intent.getAction())) {

            this.setlk(3);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick4.equals(intent.getAction())) {

            this.setlk(4);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick5.equals(intent.getAction())) {

            this.setlk(5);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick6.equals(intent.getAction())) {

            this.setlk(6);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick7.equals(intent.getAction())) {

            this.setlk(7);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick8.equals(intent.getAction())) {

            this.setlk(8);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }
        if (MyOnClick9.equals(intent.getAction())) {

            this.setlk(9);

            Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, MyWidget.class);
            int[] ids = appWidgetManager.getAppWidgetIds(cn);
            onUpdate(context, appWidgetManager, ids);
        }

    }




    /**
     * Runs for system update broadcasts and for every custom tap. For each id it builds a new
     * RemoteViews from the widget layout, sets the ten click targets, shows the busy text, greys
     * all nine slot labels, pushes that view, and then starts the network cycle through
     * updateWidget.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
        Log.d(LOG_TAG, "99999999999999999999999___" + this.acc1 + this.bal1 + this.spis1);

        // Each pass stores context, manager and id in fields; the handlers use the manager and
        // context but update every id of the provider, not just id1.
        for (int widgetID : appWidgetIds) {
            context1 = context;
            appWidgetManager1 = appWidgetManager;
            id1 = widgetID;
            RemoteViews widgetView =
                    new RemoteViews(context.getPackageName(),
                            R.layout.widget);
            // Click intents are set again on every update, because updateAppWidget applies this
            // RemoteViews as the widget's view and the bindings would otherwise be lost.
            widgetView.setOnClickPendingIntent(R.id.o456666546466656757546t555b,
                    getPendingSelfIntent(context, MyOnClick));
            widgetView.setOnClickPendingIntent(R.id.widget_lk1,
                    getPendingSelfIntent(context, MyOnClick1));
            widgetView.setOnClickPendingIntent(R.id.widget_lk2,
                    getPendingSelfIntent(context, MyOnClick2));
            widgetView.setOnClickPendingIntent(R.id.widget_lk3,
                    getPendingSelfIntent(context, MyOnClick3));
            widgetView.setOnClickPendingIntent(R.id.widget_lk4,
                    getPendingSelfIntent(context, MyOnClick4));
            widgetView.setOnClickPendingIntent(R.id.widget_lk5,
                    getPendingSelfIntent(context, MyOnClick5));
            widgetView.setOnClickPendingIntent(R.id.widget_lk6,
                    getPendingSelfIntent(context, MyOnClick6));
            widgetView.setOnClickPendingIntent(R.id.widget_lk7,
                    getPendingSelfIntent(context, MyOnClick7));
            widgetView.setOnClickPendingIntent(R.id.widget_lk8,
                    getPendingSelfIntent(context, MyOnClick8));
            widgetView.setOnClickPendingIntent(R.id.widget_lk9,
                    getPendingSelfIntent(context, MyOnClick9));
            widgetView.setOnClickPendingIntent(R.id.widget_text0,
                    getPendingSelfIntent(context, MyOnClick10));

            // Busy text shown while requests run; the handlers later replace it with the time of
            // the reply.
            widgetView.setTextViewText(R.id.widget_text01, "обновляем...");

            // All labels are reset to grey so that only the slot matching curlk turns orange when
            // its reply arrives.
            widgetView.setTextColor(R.id.widget_lk1, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk2, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk3, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk4, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk5, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk6, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk7, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk8, Color.parseColor("#999999"));
            widgetView.setTextColor(R.id.widget_lk9, Color.parseColor("#999999"));

            // Pushes the grey, busy state before any request starts, so the user sees it while
            // replies are pending.
            appWidgetManager1.updateAppWidget(id1, widgetView);
            // Called once per widget id, so with two widget instances each stored login is
            // requested twice.
            updateWidget(context, appWidgetManager, widgetID);
        }
    }

    /**
     * Stores the slot index from the tapped control; the logs record the index and the current
     * lk1.
     */
    void setlk(int rez) {
        Log.d("LEX789", String.valueOf(rez));
        Log.d("LEX7890", this.lk1);
        this.curlk = rez;
    }

    /**
     * Creates the handlers if needed and then starts one login request for each row of table
     * user2, in the query's order.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {

        RemoteViews widgetView =
                new RemoteViews(context.getPackageName(),
                        R.layout.widget);

        // The configure intent carries the widget id both as an extra and as the request code, so
        // each widget gets its own PendingIntent.
        Intent configIntent = new Intent(context, ConfigActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        PendingIntent pIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(context, widgetID, configIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, widgetID, configIntent, PendingIntent.FLAG_MUTABLE);
        }

        // Прописываем обрабатываемое нажатие
        Intent activityIntent = new Intent(context, MyWidget.class);
        // An update broadcast limited to this single widget id, again using widgetID as the
        // request code to keep the intents distinct per widget.
        activityIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[] { widgetID });
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, widgetID, activityIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, widgetID, activityIntent, PendingIntent.FLAG_MUTABLE);
        }
        // Повесим обработчик нажатия
        Log.d(LOG_TAG, "111111111111111111111111111111111111111111111111111___" + this.acc1 + this.bal1 + this.spis1);
        widgetView.setOnClickPendingIntent(R.id.o456666546466656757546t555b,pendingIntent);

        // Both handlers must exist before the first worker thread calls sendMessage on them. They
        // are made here, on the thread running onUpdate, so their messages are handled on that
        // thread's looper.
        if (this.controlsReady == 0) {
            initControls();
            initControls2();
            this.controlsReady = 1;
            Log.d(LOG_TAG, "555555555555555555555555___" + this.acc1 + this.bal1 + this.spis1);
        }

        // Kept in myDB instead of a local, because uiUpdater2 queries the settings table through
        // it after the replies arrive.
        myDB = context.openOrCreateDatabase("solnce.db", Context.MODE_PRIVATE, null);
        // Rows are sorted by the table's third column. Blob columns 1 and 2 of each row become the
        // login and pass values of the request.
        Cursor c = myDB.rawQuery("select * from user2 order by 3 asc", null);

        // With no rows, no request starts and the widget keeps the busy text set in onUpdate.
        if (c != null && c.getCount() > 0) {
            // перебираем все записи
            while (c.moveToNext()) {
                // The decoded values are used only as query parameters, each passed through
                // Uri.encode and wrapped in single quotes in the URL.
                String dt1 = MainActivity.decode(c.getBlob(1), "SECRET_KEY_PLACEHOLDER");
                String dt2 = MainActivity.decode(c.getBlob(2), "SECRET_KEY_PLACEHOLDER");
                String url = "https://mobile.provider.example/mobile_query.php?field=1&login='" + Uri.encode(dt1) + "'&pass='" + Uri.encode(dt2) + "'&showrez=0";
                // Each request runs on its own thread. Replies are counted in lkflag in the order
                // they arrive, which need not match row order.
                startSendHttpRequestThread2(url);
                try {
                    // A 300 ms pause between starts; it blocks the calling thread for that time
                    // once per row.
                    Thread.sleep(300);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }
    /**
     * Performs a GET on a new thread with 10-second connect and read timeouts. It joins the body's
     * lines without separators, which is harmless for a JSON body, and posts the result to
     * uiUpdater. On a bad URL or an IO error it only logs, no message is sent, and the widget
     * keeps whatever it showed before.
     */
    private void startSendHttpRequestThread(final String url) {
        Thread httpRequestThread = new Thread() {
            public void run() {
                Log.d(LOG_TAG, "66666666666666666666666___" + acc1 + bal1 + spis1);
                StringBuffer sb = new StringBuffer();
                HttpURLConnection con = null;
                InputStreamReader in = null;
                BufferedReader reader = null;
                try {
                    URL requestUrl = new URL(url);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod(REQUEST_METHOD_GET);
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    in = new InputStreamReader(con.getInputStream());
                    reader = new BufferedReader(in);
                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    Message msg = new Message();
                    msg.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, sb.toString());
                    msg.setData(bundle);
                    // Handing the body to the Handler moves the parsing and the RemoteViews work
                    // off this worker thread.
                    uiUpdater.sendMessage(msg);

                } catch (MalformedURLException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                    }
                }
            }
        };
        httpRequestThread.start();
    }

    /**
     * Same request flow as startSendHttpRequestThread, but the body goes to uiUpdater2;
     * updateWidget uses it for the per-login field=1 queries.
     */
    private void startSendHttpRequestThread2(final String url2) {
        Thread httpRequestThread2 = new Thread() {
            public void run() {

                StringBuffer sb = new StringBuffer();
                HttpURLConnection con = null;
                InputStreamReader in = null;
                BufferedReader reader = null;
                try {
                    URL requestUrl = new URL(url2);
                    con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod(REQUEST_METHOD_GET);
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    in = new InputStreamReader(con.getInputStream());
                    reader = new BufferedReader(in);
                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    Message msg = new Message();
                    msg.what = REQUEST_CODE_SHOW_RESPONSE_TEXT;
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_RESPONSE_TEXT, sb.toString());
                    msg.setData(bundle);
                    uiUpdater2.sendMessage(msg);

                } catch (MalformedURLException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e(TAG_HTTP_URL_CONNECTION, e.getMessage(), e);
                    }
                }
            }
        };
        httpRequestThread2.start();
    }



    /**
     * Only logs the ids of removed widgets; no field or database row is cleared.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");
    }

    /**
     * Creates, once, the handler that processes each login reply. A success with rez2 "ok" or
     * "ok2" advances lkflag, may start the detail request for the selected slot, resolves that
     * slot's label from the settings table and pushes the label and the reply time to every widget
     * of this provider.
     */
    private void initControls2() {
        if (uiUpdater2 == null) {
            uiUpdater2 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Starts as an empty object, so that for a reply that is not JSON the lookup
                    // of "data" below throws and is caught.
                    JSONObject jsonData = new JSONObject();
                    JSONArray jsonArray = null;
                    String response = null;
                    switch (msg.what) {
                        case REQUEST_CODE_SHOW_RESPONSE_TEXT:
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                response = bundle.getString(KEY_RESPONSE_TEXT);
                                try {
                                    jsonData = new JSONObject(response);
                                } catch (JSONException e) {
                                    //TODO Handle problem
                                    e.printStackTrace();
                                }
                                String s = null;
                                String s2 = ""; // stays empty for a reply that is not JSON or lacks rez or rez2

                                try {
                                    // rez is the id that is later sent as n_subject_id and stored
                                    // in lkN. If either key is missing, the catch leaves s2 empty
                                    // and the reply is skipped.
                                    s = jsonData.getJSONObject("data").getString("rez");
                                    s2 = jsonData.getJSONObject("data").getString("rez2");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // Any other rez2 value leaves lkflag and the labels unchanged.
                                if (s2.equals("ok") || s2.equals("ok2")) {
                                    // Compared before the increment, so the curlk-th success
                                    // triggers the detail request. For example, with curlk 2, the
                                    // first success has lkflag 0, which is not 1, so nothing is
                                    // sent; the second has lkflag 1, which equals 1, so field=2 is
                                    // requested with that reply's rez.
                                    if (lkflag == (curlk - 1)) {
                                        String url1 = "https://mobile.provider.example/mobile_query.php?field=2&n_subject_id=" + s.toString();
                                        Log.d(LOG_TAG, "66666666666666666666666___" + url1);
                                        startSendHttpRequestThread(url1);
                                    }
                                    // After this line, lkflag is the one-based slot that this
                                    // reply fills.
                                    lkflag = lkflag + 1;
                                    Log.e("LEX", lkflag.toString() );
                                    // The table is created if absent so the following select does
                                    // not fail before any setting has been saved; its columns are
                                    // id, param, val and param2.
                                    myDB.execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY AUTOINCREMENT, param VARCHAR(200), val VARCHAR(200), param2 VARCHAR(200))");
                                    // Sorted by column 3, which is val.
                                    Cursor c2 = myDB.rawQuery("select * from settings order by 3 asc", null);
                                    Log.d("LEX000", String.valueOf(c2.getCount()));
                                    if (c2 != null && c2.getCount() > 0) {
                                        // перебираем все записи
                                        while (c2.moveToNext()) {
                                            // Only settings_notifname rows map ids to labels:
                                            // param2 at index 3 holds an id to match against rez,
                                            // and val at index 2 holds the label.
                                            if (c2.getString(1).equals("settings_notifname")) {
                                                Log.d("LEX555", c2.getString(3));
                                                // For slot 1, a matching row with an empty val falls
                                                // back to "ЛК1" right away.
                                                if (lkflag == 1) {
                                                    lk1 = s.toString();
                                                    Log.d("LEX111", lk1);
                                                    if (c2.getString(3).equals(lk1)) {
                                                        name1 = c2.getString(2);
                                                        Log.d("LEX1", name1);
                                                        if (name1.length() == 0) {
                                                            name1 = "ЛК1";
                                                        }
                                                    }
                                                }
                                                // From slot 2 on, the default is set first and a
                                                // matching row then overwrites it, even with an
                                                // empty val; the fallback further down restores the
                                                // default before display.
                                                if (lkflag == 2) {
                                                    lk2 = s.toString();
                                                    Log.d("LEX1112222", lk2);
                                                    if (name2.length() == 0) {
                                                        name2 = "ЛК2";
                                                    }
                                                    if (c2.getString(3).equals(lk2)) {
                                                        name2 = c2.getString(2);
                                                        Log.d("LEX122222222222222", name2);
                                                    }
                                                }
                                                if (lkflag == 3) {
                                                    lk3 = s.toString();
                                                    if (name3.length() == 0) {
                                                        name3 = "ЛК3";
                                                    }
                                                    if (c2.getString(3).equals(lk3)) {
                                                        name3 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 4) {
                                                    lk4 = s.toString();
                                                    if (name4.length() == 0) {
                                                        name4 = "ЛК4";
                                                    }
                                                    if (c2.getString(3).equals(lk4)) {
                                                        name4 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 5) {
                                                    lk5 = s.toString();
                                                    if (name5.length() == 0) {
                                                        name5 = "ЛК5";
                                                    }
                                                    if (c2.getString(3).equals(lk5)) {
                                                        name5 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 6) {
                                                    lk6 = s.toString();
                                                    if (name6.length() == 0) {
                                                        name6 = "ЛК6";
                                                    }
                                                    if (c2.getString(3).equals(lk6)) {
                                                        name6 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 7) {
                                                    lk7 = s.toString();
                                                    if (name7.length() == 0) {
                                                        name7 = "ЛК7";
                                                    }
                                                    if (c2.getString(3).equals(lk7)) {
                                                        name7 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 8) {
                                                    lk8 = s.toString();
                                                    if (name8.length() == 0) {
                                                        name8 = "ЛК8";
                                                    }
                                                    if (c2.getString(3).equals(lk8)) {
                                                        name8 = c2.getString(2);
                                                    }
                                                }
                                                if (lkflag == 9) {
                                                    lk9 = s.toString();
                                                    if (name9.length() == 0) {
                                                        name9 = "ЛК9";
                                                    }
                                                    if (c2.getString(3).equals(lk9)) {
                                                        name9 = c2.getString(2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The cursor is closed before the view is built; myDB itself
                                    // stays open for later replies.
                                    c2.close();
                                    // Обновим виджет
                                    RemoteViews widgetView = new RemoteViews(context1.getPackageName(),
                                            R.layout.widget);

                                    Log.d ("LEX1110", lk1);
                                    Log.d ("LEX1130----",lkflag.toString());
                                    // Only the label of the slot just filled is set in this view.
                                    // It turns orange when that slot equals curlk; for example,
                                    // with curlk 1 and lkflag 1, widget_lk1 is named and
                                    // highlighted. When lkflag goes past 9, no label block
                                    // matches.
                                    if (lkflag == 1) {
                                        if (name1.length() == 0) {
                                            name1 = "ЛК1";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk1, name1);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk1, Color.parseColor("#FF8C00"));
                                        }

                                    }
                                    if (lkflag == 2) {
                                        if (name2.length() == 0) {
                                            name2 = "ЛК2";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk2, name2);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk2, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 3) {
                                        if (name3.length() == 0) {
                                            name3 = "ЛК3";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk3, name3);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk3, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 4) {
                                        if (name4.length() == 0) {
                                            name4 = "ЛК4";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk4, name4);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk4, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 5) {
                                        if (name5.length() == 0) {
                                            name5 = "ЛК5";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk5, name5);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk5, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 6) {
                                        if (name6.length() == 0) {
                                            name6 = "ЛК6";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk6, name6);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk6, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 7) {
                                        if (name7.length() == 0) {
                                            name7 = "ЛК7";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk7, name7);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk7, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 8) {
                                        if (name8.length() == 0) {
                                            name8 = "ЛК8";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk8, name8);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk8, Color.parseColor("#FF8C00"));
                                        }
                                    }
                                    if (lkflag == 9) {
                                        if (name9.length() == 0) {
                                            name9 = "ЛК9";
                                        }
                                        widgetView.setTextViewText(R.id.widget_lk9, name9);
                                        if (curlk==lkflag) {
                                            widgetView.setTextColor(R.id.widget_lk9, Color.parseColor("#FF8C00"));
                                        }
                                    }

                                    // The reply time, as hours, minutes and seconds, replaces the
                                    // busy text from onUpdate.
                                    Date date = new Date();
                                    SimpleDateFormat formatForDateNow = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                    widgetView.setTextViewText(R.id.widget_text01, formatForDateNow.format(date));

                                    Log.d("TTT", "111");
                                    // Applies the view to every widget id of this provider, not
                                    // only id1.
                                    appWidgetManager1.updateAppWidget(appWidgetManager1.getAppWidgetIds(new ComponentName(context1, MyWidget.class)), widgetView);


                                }
                            }
                    }
                }

            };
        }
    }



    /**
     * Creates, once, the handler for the detail reply. When rez2 is "ok", it takes account and
     * balance from the first two accs entries and builds next-charge text from datausl entries
     * whose ls matches one of those accounts. It then pushes account, balance, charge and a
     * timestamp to every widget of this provider.
     */
    private void initControls() {
        if (uiUpdater == null) {
            uiUpdater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    JSONObject jsonData = new JSONObject();
                    JSONArray jsonArray = null;
                    String response = null;
                    switch (msg.what) {
                        case REQUEST_CODE_SHOW_RESPONSE_TEXT:
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                response = bundle.getString(KEY_RESPONSE_TEXT);
                                Log.d(LOG_TAG, "33333333333333333___" + acc1 + bal1 + spis1);
                                try {
                                    // An invalid body leaves jsonData empty, so the reads of
                                    // "data" below throw, s2 stays empty and nothing else happens.
                                    jsonData = new JSONObject(response);
                                } catch (JSONException e) {
                                    //TODO Handle problem
                                    e.printStackTrace();
                                }
                                String s = null;
                                String s2 = ""; // stays empty for a reply that is not JSON or lacks rez or rez2
                                String s3 = null;
                                try {
                                    s = jsonData.getJSONObject("data").getString("rez");
                                    s2 = jsonData.getJSONObject("data").getString("rez2");
                                    // lscnt is read only into s3. If rez or rez2 is missing, the
                                    // throw skips this line as well.
                                    s3 = jsonData.getJSONObject("data").getString("lscnt");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // Unlike uiUpdater2, this handler accepts only "ok", not "ok2".
                                if (s2.equals("ok")) {
                                    try {
                                        jsonArray = jsonData.getJSONArray("accs");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String acc = null;
                                    String free = null;
                                    String krlim = null;
                                    // The null check skips the loop when accs is absent. Only
                                    // entries 0 and 1 are stored; further entries are read but not
                                    // kept.
                                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                        String bal = null;
                                        try {
                                            acc = jsonArray.getJSONObject(i).getString("acc");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            bal = jsonArray.getJSONObject(i).getString("bal");
                                            // A value that starts with a point gets a leading
                                            // zero, so ".50" becomes "0.50"; free and krlim below
                                            // get the same treatment.
                                            if (bal.substring(0, 1).equals(".")) {
                                                bal = "0" + bal;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            free = jsonArray.getJSONObject(i).getString("free");
                                            if (free.substring(0, 1).equals(".")) {
                                                free = "0" + free;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            krlim = jsonArray.getJSONObject(i).getString("krlim");
                                            if (krlim.substring(0, 1).equals(".")) {
                                                krlim = "0" + krlim;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // If acc or bal was missing in this entry, the value left
                                        // from the previous entry, or null for bal, is stored.
                                        if (i == 0) {
                                            bal1 = bal;
                                            acc1 = acc;
                                        }
                                        if (i == 1) {
                                            bal2 = bal;
                                            acc2 = acc;
                                        }


                                    }

                                    String alarm = null;
                                    String spis_usl = null;
                                    String spis_work = null;
                                    String spis_krlim = null;
                                    String spiscnt = null;
                                    try {
                                        // If datausl is missing, jsonArray is set to null so the
                                        // loop below is skipped and the accs array is not iterated
                                        // again.
                                        jsonArray = jsonData.getJSONArray("datausl");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        jsonArray = null;
                                    }
                                    //обрабатываем услуги по лицевым
                                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                        String dt = null;
                                        String ls = null;
                                        String sum = null;
                                        try {
                                            dt = jsonArray.getJSONObject(i).getString("dt");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            ls = jsonArray.getJSONObject(i).getString("ls");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            sum = jsonArray.getJSONObject(i).getString("sum");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // alarm, spis_usl, spis_work, spis_krlim and spiscnt are
                                        // read for each entry but not used in the shown text.
                                        try {
                                            alarm = jsonArray.getJSONObject(i).getString("alarm");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            spis_usl = jsonArray.getJSONObject(i).getString("spis_usl");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            spis_work = jsonArray.getJSONObject(i).getString("spis_work");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            spis_krlim = jsonArray.getJSONObject(i).getString("spis_krlim");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            spiscnt = jsonArray.getJSONObject(i).getString("spiscnt");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Entries with an empty ls are skipped. An entry can
                                        // update spis1, spis2 or both, and a later entry with the
                                        // same ls overwrites the earlier text.
                                        if (ls.length() > 0) {


                                            if (ls.equals(acc1)) {
                                                spis1 = "сл. списание " + sum + " р. ";
                                                // The first ten characters are taken as a
                                                // day.month.year date. The day count is the
                                                // difference from now, truncated toward zero, plus
                                                // one. For example, a charge due at midnight two
                                                // days ahead, read at noon, gives 129600000 ms, so
                                                // days is 1 and the text shows " 2 д. ".
                                                if (dt.length() > 8) {
                                                    String dt1 = dt.substring(0, 10);
                                                    String dt2 = "";
                                                    try {
                                                        Date date1 = new SimpleDateFormat("dd.MM.yyyy").parse(dt1);
                                                        Format f = new SimpleDateFormat("yyyy/MM/dd");
                                                        Date dterror = new Date();
                                                        long diff = date1.getTime() - dterror.getTime();
                                                        System.out.println("\nРазница между датами в миллисекундах: " + diff);

                                                        int seconds = (int) (diff / 1000);
                                                        System.out.println("Разница между датами в секундах: " + seconds);

                                                        int minutes = (int) (diff / (60 * 1000));
                                                        System.out.println("Разница между датами в минутах: " + minutes);

                                                        int hours = (int) (diff / (60 * 60 * 1000));
                                                        System.out.println("Разница между датами в часах: " + hours);

                                                        // 24 * 60 * 60 * 1000 is 86400000, which fits in
                                                        // int, so this divisor does not overflow.
                                                        int days = (int) (diff / (24 * 60 * 60 * 1000));
                                                        System.out.println("Разница между датами в днях: " + days);

                                                        dt2 = " " + (days + 1) + " д. ";
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    spis1 = spis1 + " (" + dt2 + ")";
                                                }
                                            }
                                            // Same date handling as for acc1, writing into spis2.
                                            if (ls.equals(acc2)) {
                                                spis2 = "сл. списание " + sum + " р. ";
                                                if (dt.length() > 8) {
                                                    String dt1 = dt.substring(0, 10);
                                                    String dt2 = "";
                                                    try {
                                                        Date date1 = new SimpleDateFormat("dd.MM.yyyy").parse(dt1);
                                                        Format f = new SimpleDateFormat("yyyy/MM/dd");
                                                        Date dterror = new Date();
                                                        long diff = date1.getTime() - dterror.getTime();
                                                        System.out.println("\nРазница между датами в миллисекундах: " + diff);

                                                        int seconds = (int) (diff / 1000);
                                                        System.out.println("Разница между датами в секундах: " + seconds);

                                                        int minutes = (int) (diff / (60 * 1000));
                                                        System.out.println("Разница между датами в минутах: " + minutes);

                                                        int hours = (int) (diff / (60 * 60 * 1000));
                                                        System.out.println("Разница между датами в часах: " + hours);

                                                        int days = (int) (diff / (24 * 60 * 60 * 1000));
                                                        System.out.println("Разница между датами в днях: " + days);

                                                        dt2 = " " + (days + 1) + " д. ";
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    spis2 = spis2 + " (" + dt2 + ")";
                                                }
                                            }
                                        }
                                    }
                                    Log.d(LOG_TAG, "2222222222222222222___" + acc1 + bal1 + spis1);
                                    // Обновим виджет
                                    RemoteViews widgetView = new RemoteViews(context1.getPackageName(),
                                            R.layout.widget);
                                    // An empty spis1 leaves widget_text30 untouched, while an
                                    // empty spis2 clears widget_text330, so the second account's
                                    // line disappears when it has no charge.
                                    if (spis1.length() > 0) {
                                        widgetView.setTextViewText(R.id.widget_text30, spis1);
                                    }
                                    if (spis2.length() > 0) {
                                        widgetView.setTextViewText(R.id.widget_text330, spis2);
                                    } else {
                                        widgetView.setTextViewText(R.id.widget_text330, "");
                                    }
                                    // The first account's number and balance are set only when
                                    // acc1 is non-empty; the second account's fields are cleared
                                    // when acc2 is empty.
                                    if (acc1.length() > 0) {
                                        widgetView.setTextViewText(R.id.widget_text2, " ЛС " + acc1);
                                        widgetView.setTextViewText(R.id.widget_text3, bal1 + " р.");
                                    }
                                    if (acc2.length() > 0) {
                                        widgetView.setTextViewText(R.id.widget_text4, " ЛС " + acc2);
                                        widgetView.setTextViewText(R.id.widget_text5, bal2 + " р.");
                                    } else {
                                        widgetView.setTextViewText(R.id.widget_text4, "");
                                        widgetView.setTextViewText(R.id.widget_text5, "");
                                    }


                                    Date date = new Date();
                                    // This timestamp includes the date, unlike the time-only one
                                    // written by uiUpdater2.
                                    SimpleDateFormat formatForDateNow = new SimpleDateFormat("HH:mm:ss   dd.MM.yyyy", Locale.getDefault());
                                    widgetView.setTextViewText(R.id.widget_text01, formatForDateNow.format(date));

                                    Log.d("TTT", "111");
                                    // Pushes the account view to every widget of this provider,
                                    // the same way uiUpdater2 does.
                                    appWidgetManager1.updateAppWidget(appWidgetManager1.getAppWidgetIds(new ComponentName(context1, MyWidget.class)), widgetView);


                                }
                            }
                    }
                }

            };
        }
    }
}

package com.solrarix.solncelk;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * MyWidget's configure activity: accepts the widget the host is adding, so the host adds it, and makes its first update.
 */
public class ConfigActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int widgetID = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The host sends no update for a widget it configures: ask MyWidget for the first one, as its own click does.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, MyWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetID }));
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(widgetID == AppWidgetManager.INVALID_APPWIDGET_ID ? RESULT_CANCELED : RESULT_OK, resultValue);
        finish();
    }
}

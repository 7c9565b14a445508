/*
 * A home-screen widget that shows a stored balance and an icon, and drives a staged background
 * data load. onUpdate redraws every widget from stored values and starts part 0 of the load. The
 * options-changed callback redraws when its bundle carries a color, and starts the next part when
 * it carries appWidgetUpdate and a num below 7. The refresh alarm runs only while at least one
 * widget exists.
 */
package me.selbemex.elevator.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Locale;

import me.selbemex.elevator.LoadJsonFromUrlTask;
import me.selbemex.elevator.MyAlarmReceiver;
import me.selbemex.elevator.R;
import me.selbemex.elevator.other.Constants;

/**
 * ############### Home-screen widget: the balance and the chosen market icon
 */
public class WidgetElevator extends AppWidgetProvider {
    private static final String LOG_TAG = "##WidgetElevator";

    /**
     * Values in update win over stored ones. The balance falls back to the default preferences and
     * then to 0, and the color falls back to white. The icon always comes from the stored icon_num
     * index (8 when unset), which must lie inside Constants.IMAGES.
     */
    private void draw(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle update) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.watcher_widget);
        views.setImageViewResource(R.id.widget_icon, Constants.IMAGES[prefs.getInt("icon_num", 8)]);
        // Locale.US fixes the grouping and decimal marks, so a balance of 1234.5 shows as
        // $1,234.50 on every device.
        views.setTextViewText(R.id.widget_balance,
                String.format(Locale.US, "$%,.2f", update.getFloat("balance", prefs.getFloat("balance", 0))));
        views.setTextColor(R.id.widget_balance, update.getInt("widgetBalanceColor", Color.WHITE));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e(LOG_TAG, "onUpdate");
        for (int appWidgetId : appWidgetIds) {
            // Bundle.EMPTY makes draw use the stored balance and white text, so the widget shows
            // something before the network load answers.
            draw(context, appWidgetManager, appWidgetId, Bundle.EMPTY);
        }
        new LoadJsonFromUrlTask(context, 0).execute();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (newOptions.containsKey("widgetBalanceColor")) draw(context, appWidgetManager, appWidgetId, newOptions);
        // A missing num reads as 0 and a missing appWidgetUpdate as false; in the second case no
        // further part starts.
        int num = newOptions.getInt("num");
        Log.e(LOG_TAG, "appWidgetUpdate: " + newOptions.getBoolean("appWidgetUpdate") + ", num: " + num);
        // the load goes on part by part as in MainActivity: account (0), then 2 to 7
        if (newOptions.getBoolean("appWidgetUpdate") && num < 7) {
            // Part 0 is followed by part 2, and every other part below 7 by the next one; a num of
            // 7 or more ends the chain.
            new LoadJsonFromUrlTask(context, num == 0 ? 2 : num + 1).execute();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Android calls this when the first instance of the widget is placed, so one alarm serves
        // all instances; onDisabled stops it when the last one is removed.
        new MyAlarmReceiver().SetAlarm(context, null);
    }

    @Override
    public void onDisabled(Context context) {
        new MyAlarmReceiver().StopAlarm(context);
    }
}

/*
 * Drives the home-screen widget and the alarm receiver under Robolectric against the local Envato
 * API server. setUp keeps shadows of the test application's widget, notification and alarm
 * managers, which each test reads after acting. The widget test edits the server's data between
 * update broadcasts and checks the balance text, its colour, the notifications and the alarm at
 * each step. The alarm test fires the scheduled PendingIntent itself, then sends an explicit
 * broadcast to Receiver and reads its log.
 */
package me.selbemex.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.widget.WidgetElevator;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    ShadowAppWidgetManager widgets;
    ShadowNotificationManager notifications;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Robolectric sets up a fresh application for each test, so the shadows taken from it
        // start with no widgets, notifications or alarms.
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The home screen asks the widget to update, as Android does on its period. */
    private void update(int widgetId) {
        // Calls the provider's onReceive directly on the test thread, with only this id, instead
        // of going through the broadcast queue.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    @Test
    public void widgetLoadsPartByPartAndNotifiesARisenBalance() throws Exception {
        // start() also reloads author.json, so server data that another test edited is back to its
        // file values here.
        EnvatoApiStandIn api = EnvatoApiStandIn.start();
        Host.signIn(api.token());
        int widgetId = widgets.createWidget(WidgetElevator.class, R.layout.watcher_widget);
        TextView balance = (TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance);
        // The first balance is checked without waiting, so it must already be on the view when
        // createWidget returns.
        assertEquals("$1,234.56", balance.getText().toString());
        assertNotNull(alarms.getNextScheduledAlarm());
        // The colour is checked only once the widget options hold widgetBalanceColor; on this
        // first load it is white and nothing is notified.
        Host.waitFor(() -> AppWidgetManager.getInstance(app).getAppWidgetOptions(widgetId).containsKey("widgetBalanceColor"));
        assertEquals(Color.WHITE, ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance)).getCurrentTextColor());
        assertEquals(0, notifications.size());

        // The balance rises from 1,234.56 to 1,300.00, a gain of 65.44 that the notification text
        // must contain; the new sales count gives the wait below something to watch for.
        api.data.getJSONObject("account").put("balance", "1300.00");
        api.data.getJSONObject("user").put("sales", "1521");
        update(widgetId);
        // Waits for the saved user data to show 1521 sales, rather than waiting on the view.
        Host.waitFor(() -> JSONfunctions.getJSONField(JSONfunctions.getJSONObject("user", app).optJSONObject("user"), "sales").equals("1521"));
        assertEquals("$1,300.00", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance)).getText().toString());
        assertEquals(Color.GREEN, ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance)).getCurrentTextColor());
        assertEquals(1, notifications.size());
        Notification news = notifications.getAllNotifications().get(0);
        assertEquals("Good news, Alex!", news.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(news.extras.getString(Notification.EXTRA_TEXT).contains("65.44"));
        assertEquals(Color.CYAN, news.ledARGB);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), news.sound);

        // A fall to 1,200.00 turns the balance red but posts no second notification.
        api.data.getJSONObject("account").put("balance", "1200.00");
        update(widgetId);
        Host.waitFor(() -> ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance)).getCurrentTextColor() == Color.RED);
        assertEquals(1, notifications.size());

        // The app still sends the old token, so each API request it makes from now on gets a 401,
        // and the balance turns dark grey.
        api.data.put("token", "a-revoked-token");
        update(widgetId);
        Host.waitFor(() -> ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_balance)).getCurrentTextColor() == Color.DKGRAY);

        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmPostsItsNotificationAndReceiverLogs() throws Exception {
        // "4" is read as hours: 4 × 60 × 60 × 1000 = 14,400,000 ms between alarms.
        new MyAlarmReceiver().SetAlarm(app, "4");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(4 * 60 * 60 * 1000, alarm.interval);
        // Firing the PendingIntent by hand delivers what AlarmManager would deliver when the alarm
        // goes off; afterwards one notification is up and the last wake lock is released.
        alarm.operation.send();
        Host.idle(100);
        assertEquals(1, notifications.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        new MyAlarmReceiver().StopAlarm(app);
        assertNull(alarms.getNextScheduledAlarm());

        // The explicit component sends this broadcast only to Receiver, which must log its extra
        // under the tag ##Receiver.
        app.sendBroadcast(new Intent("me.selbemex.elevator.TEST").setComponent(new ComponentName(app, Receiver.class)).putExtra("extra", "hello"));
        Host.idle(100);
        assertTrue(ShadowLog.getLogsForTag("##Receiver").stream().anyMatch(log -> log.msg.equals("extra = hello")));
    }
}

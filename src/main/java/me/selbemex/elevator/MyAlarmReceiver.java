/*
 * Sets up a repeating wake-up alarm that broadcasts back to this receiver. On each broadcast it
 * shows the time in a toast, vibrates in vibrate ringer mode and posts a notification with a
 * random amount. SetAlarm and StopAlarm build matching PendingIntents with REQUEST_CODE and this
 * class, so StopAlarm cancels what SetAlarm scheduled. A partial wake lock is held while onReceive
 * runs.
 */
package me.selbemex.elevator;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MyAlarmReceiver extends BroadcastReceiver {
    static String logTag = "##MyAlarmReceiver";

    public static final String ACTION = "com.codepath.example.servicesdemo.alarm";
    public static final String ONE_TIME = "onetime";
    /**
     * Shared by SetAlarm and StopAlarm so that both refer to one PendingIntent.
     */
    public static final int REQUEST_CODE = 12345;
    /**
     * Static and reassigned on each use; it holds the default preferences of the last context
     * given.
     */
    static SharedPreferences preferences;

    /**
     * frequencyTime is a count of hours as text; null falls back to the sync_frequency preference,
     * default "4". Example: "4" repeats every four hours, and the first alarm is due at once. A
     * repeat call replaces the earlier alarm because it builds the same PendingIntent.
     */
    @SuppressLint("NewApi")
    public void SetAlarm(Context context, String frequencyTime) {

        Log.e(logTag, "!!! SetAlarm !!!");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, MyAlarmReceiver.class);
        // Marks alarm broadcasts as repeating, so onReceive adds no one-time prefix.
        i.putExtra(ONE_TIME, Boolean.FALSE);
        @SuppressLint("WrongConstant") PendingIntent pi = PendingIntent.getBroadcast(context,
                REQUEST_CODE,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        long frequency;
        Log.e(logTag, "frequencyTime: " + frequencyTime);
        if (frequencyTime == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            frequencyTime = preferences.getString("sync_frequency", "4");
        }
        // Throws NumberFormatException when the text is not a whole number.
        frequency = Long.parseLong(frequencyTime);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR * frequency, pi);
        Log.e(logTag, "!!! frequencyTime !!! " + frequency);
    }

    public void StopAlarm(Context context) {
        Log.e(logTag, "!!! StopAlarm >>>");
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        // Extras play no part in PendingIntent matching, so this intent without extras still finds
        // the alarm's PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), REQUEST_CODE, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        Log.e(logTag, "!!! StopAlarm <<<");
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(logTag, "!!! onReceive !!!");
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        // Keeps the CPU running until the release at the end of onReceive.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        wl.acquire();

        Bundle extras = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();

        if (extras != null && extras.getBoolean(ONE_TIME, Boolean.FALSE)) {
            msgStr.append("One time Timer : ");
        }

        // 12-hour clock with an AM/PM marker.
        Format formatter = new SimpleDateFormat("hh:mm:ss a");
        msgStr.append(formatter.format(new Date()));
        Log.e(logTag, "onReceive >>>" + msgStr);
        Toast.makeText(context, msgStr, Toast.LENGTH_LONG).show();

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        long[] pattern = new long[]{0, 200, 200, 200, 200, 200};

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Vibration runs only in vibrate mode; in normal mode the default sound comes from the
        // notification itself.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            v.vibrate(pattern, -1);
        }
        Random random = new Random();
        // A random amount from 10 to 24.
        float delta = 10 + random.nextInt(15);
        // A fixed first name fills the title format.
        String firstname = "Sam";
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.e(logTag, "led_color_notify >>>" + context.getResources().getColor(R.color.cyan));
        Log.e(logTag, "led_color_notify >>>" + preferences.getInt("led_color_notify", 0));

        // Tapping opens a web page; FLAG_ACTIVITY_NEW_TASK is set on the intent because it is
        // started from outside an Activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://tutorials.example/android/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

        Notification.Builder builder = new Notification.Builder(context)
                .setLights(preferences.getInt("led_color_notify", 0), 1000, 1000)
                .setContentTitle(String.format(context.getString(R.string.good_news), firstname))
                .setContentText(String.format(context.getString(R.string.new_event), String.format(Locale.US, "%,.2f", delta)))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setSmallIcon(R.drawable.icon2);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Random id from 0 to 999, as in the balance notification.
        int N = random.nextInt(1000);
        nm.notify(N, builder.build());

        Log.e(logTag, "!!! notify !!!");
        Log.e(logTag, "!!! am.getRingerMode() !!!" + am.getRingerMode());
        wl.release();
    }
}

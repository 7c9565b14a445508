/*
 * Runs one authenticated HTTP GET in the background against the endpoint that the index num
 * selects in Constants.LINK, then handles the JSON reply on the UI thread. The constructors build
 * the URL and choose where results go, either an Activity (isActivity true) or a plain Context for
 * background and widget work. onPreExecute loads a missing token from preferences, doInBackground
 * fetches through the inner JSONParser, and onPostExecute hands the reply to processResponse.
 * processResponse reports errors, tracks the stored balance and notifies on increases for num 0,
 * and routes data to MainActivity, LoginActivity, the HomeFragment delegate or the JSONfunctions
 * cache plus the WidgetElevator widget.
 */
package me.selbemex.elevator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

import me.selbemex.elevator.activity.LoginActivity;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.fragment.HomeFragment;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.other.ErrorDescriptionTask;
import me.selbemex.elevator.other.UseBase64;
import me.selbemex.elevator.widget.WidgetElevator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class LoadJsonFromUrlTask extends AsyncTask<Void, Void, String> {

    private final static String LOG_TAG = "##LoadJsonFromUrlTask##";
    /**
     * link is the final request URL built by a constructor; params is the raw query string, set
     * only by the first constructor.
     */
    private String link = "", params = "";
    private Activity activity;
    private Context context;
    private SharedPreferences prefSettings;
    /**
     * Index into Constants.LINK and Constants.NAMES, and the selector for most branches in
     * processResponse.
     */
    private int num;
    /**
     * Sent as a Bearer token; when null, onPreExecute loads the stored one.
     */
    private String token;
    /**
     * isActivity decides whether results go to the UI or to the cache and widget; firstVisit picks
     * LoginActivity over MainActivity for casts.
     */
    private Boolean isActivity = true, firstVisit = false;
    /**
     * Receives the parsed object for num 8 when set; left null, that result is dropped.
     */
    public HomeFragment delegate = null;
    /**
     * Set only by the first constructor for num 2 or 3, so those replies go to
     * MainActivity.parseJsonResponse together with num.
     */
    private Boolean onlyStatement = false, onlySales = false;


    /**
     * Activity-bound request that adds params as a query string only for num 2 or 3 and only when
     * params is non-empty; for example num 2 with "page=1" gives Constants.LINK[2] + "?page=1".
     */
    public LoadJsonFromUrlTask(Activity activity, int num, String token, String params) {
        Log.e(LOG_TAG, "params: " + params);
        this.isActivity = true;
        this.activity = activity;
        this.num = num;
        this.token = token;
        this.params = params;
        if (num == 2) onlyStatement = true;
        else if (num == 3) onlySales = true;
        if ((num == 2) && (!params.isEmpty())) {
            link = Constants.LINK[num] + "?" + params;
        } else if ((num == 3) && (!params.isEmpty())) {
            link = Constants.LINK[num] + "?" + params;
        } else {
            link = Constants.LINK[num];
        }
    }

    /**
     * For num 5 and above the Constants.LINK entry is a format template filled with the stored
     * username, or with an empty string when none is saved.
     */
    public LoadJsonFromUrlTask(Activity activity, int num, String token, boolean firstVisit) {
        this.prefSettings = PreferenceManager.getDefaultSharedPreferences(activity);
        if (num >= 5) {
            String username = prefSettings.getString("username", "");
            link = String.format(Constants.LINK[num], username);
        } else
            link = Constants.LINK[num];
        this.token = token;
        this.isActivity = true;
        this.activity = activity;
        this.num = num;
        this.firstVisit = firstVisit;
    }

    /**
     * Background request with no Activity and no token, so onPreExecute supplies the stored token
     * and processResponse caches the result and updates the widget.
     */
    public LoadJsonFromUrlTask(Context context, int num) {
        this.prefSettings = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        if (num >= 5) {
            String username = prefSettings.getString("username", "");
            link = String.format(Constants.LINK[num], username);
        } else
            link = Constants.LINK[num];
        this.num = num;
        this.isActivity = false;
    }


    /**
     * Formats the template with both the stored username and code; only context is set, and the
     * num 8 branches of processResponse use context and delegate rather than activity.
     */
    public LoadJsonFromUrlTask(Context context, int num, String code) {
        this.prefSettings = PreferenceManager.getDefaultSharedPreferences(context);
        link = String.format(Constants.LINK[num], prefSettings.getString("username", ""), code);
        this.isActivity = true;
        this.context = context;
        this.num = num;
    }

    /**
     * Runs on the worker thread and returns the parsed object as text, so processResponse reparses
     * it.
     */
    protected String fetchJson(Void... arg0) {
        JSONParser jParser = new JSONParser();
        return jParser.request(link).toString();
    }

    /**
     * Runs on the UI thread. An error object ends processing early; otherwise the num 0 balance
     * logic runs, then routing by num and isActivity. A reply that cannot be parsed leaves
     * jsonObject null and error 0, so it still reaches routing.
     */
    protected void processResponse(String response) {
        int error = 0;

        Log.e(LOG_TAG, "onPostExecute: " + response);
        Log.e(LOG_TAG, "isActivity: " + isActivity);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            // "error" greys the widget in every mode, while "Message" does so only for background
            // tasks.
            if (jsonObject.has("error") || (jsonObject.has("Message") && !isActivity)) {
                Bundle appWidgetUpdate = new Bundle();
                appWidgetUpdate.putInt("widgetBalanceColor", Color.DKGRAY);
                _updateWidget(appWidgetUpdate);
            }
            // "error" and "Message" are both treated as failures, and the text shown is taken from
            // error_description, error or Message in that order of preference.
            if (jsonObject.has("error") || jsonObject.has("Message")) {
                // only a failure while reading the error itself skips the balance update below
                error = 1;
                String description;
                if (jsonObject.has("error")) {
                    description = jsonObject.getString("error");
                    if (jsonObject.has("error_description")) {
                        String errorDescription = jsonObject.getString("error_description");
                        // A value starting with "{" is parsed and its message field used. The
                        // unauthorized body made by JSONParser arrives as {message:Unauthorized},
                        // which lenient org.json parsing reads as the message Unauthorized. Plain
                        // text is wrapped and used as is.
                        JSONObject jsonObj = errorDescription.startsWith("{") ? new JSONObject(errorDescription) : new JSONObject().put("message", errorDescription);
                        if (jsonObj.has("message")) description = jsonObj.getString("message");
                    }
                } else {
                    description = jsonObject.getString("Message");
                    Log.e(LOG_TAG, "num: " + num);
                    Log.e(LOG_TAG, "Message: " + description);
                }
                // num 8 reports through context and returns before any Activity casts.
                if (num == 8) {
                    new ErrorDescriptionTask(context, description).execute();
                    return;
                }
                // Stops the loading state on whichever Activity started the task before showing
                // the error text.
                if (isActivity) {
                    if (firstVisit) {
                        ((LoginActivity) activity).stopLoaded();
                    } else {
                        ((MainActivity) activity).stopLoaded();
                    }
                    if (!jsonObject.has("error")) Log.e(LOG_TAG, " >>> " + description);
                    new ErrorDescriptionTask(activity, description).execute();

                }
                // Error replies never reach the balance or routing code below.
                return;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException");
            e.printStackTrace();
        }
        // delta stays 0 unless the num 0 branch succeeds, and routing later reads 0 as an
        // unchanged balance.
        float delta = 0;
        if ((num == 0) && (error == 0)) {
            try {
                long time = System.currentTimeMillis();
                // The balance arrives as a string and is parsed; both reads reparse the raw
                // response.
                float balance = Float.parseFloat(new JSONObject(response).getJSONObject("account").getString("balance"));
                Float balance_pref = prefSettings.getFloat("balance", 0);
                String firstname = new JSONObject(response).getJSONObject("account").getString("firstname");

                Log.e(LOG_TAG, "balance_pref: " + balance_pref + " " + balance);
                // Example: a stored 100.00 and a new 112.50 give a delta of 12.50. With nothing
                // stored the default 0 makes the delta the whole balance.
                delta = balance - balance_pref;
                Log.e(LOG_TAG, "delta: " + String.format(Locale.US, "%,.2f", delta));

                SharedPreferences balanceSharedPreferences = PreferenceManager.getDefaultSharedPreferences(isActivity ? activity : context);
                SharedPreferences.Editor balanceEditor = balanceSharedPreferences.edit();

                // The new balance becomes the baseline for the next comparison, so a given
                // increase is reported once.
                balanceEditor.putFloat("balance", balance)
                        .putLong("timestamp", time)
                        .apply();


                if (!isActivity) {
                    Bundle appWidgetUpdate = new Bundle();
                    boolean sync = prefSettings.getBoolean("notification", true);
                    // A notification needs both an increase and the "notification" preference,
                    // which defaults to true. A decrease turns the widget red regardless, while an
                    // increase with notifications off falls to white without the appWidgetUpdate
                    // flag.
                    if ((delta > 0) && sync) {

                        createNotification(String.format(context.getString(R.string.good_news), firstname),
                                String.format(context.getString(R.string.new_event), String.format(Locale.US, "%,.2f", delta)));

                        appWidgetUpdate.putInt("widgetBalanceColor", Color.GREEN);
                        appWidgetUpdate.putBoolean("appWidgetUpdate", true);
                        appWidgetUpdate.putInt("num", num);
                    } else if (delta < 0) {
                        appWidgetUpdate.putInt("widgetBalanceColor", Color.RED);
                        appWidgetUpdate.putBoolean("appWidgetUpdate", true);
                        appWidgetUpdate.putInt("num", num);
                    } else
                        appWidgetUpdate.putInt("widgetBalanceColor", Color.WHITE);

                    Log.e(LOG_TAG, "To Widget");
                    Log.e(LOG_TAG, ">> update >> " + appWidgetUpdate.getBoolean("appWidgetUpdate"));
                    // The widget always gets the new balance, whatever colour is chosen.
                    appWidgetUpdate.putFloat("balance", balance);
                    _updateWidget(appWidgetUpdate);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "JSONException2: " + e.getMessage());

            }
        }

        // && binds tighter than ||, so this reads (isActivity, num 3, onlySales) or (num 2,
        // onlyStatement). onlyStatement is set only by the Activity constructor.
        if ((isActivity && (num == 3) && onlySales) || (num == 2) && onlyStatement) {
            Log.e(LOG_TAG, "!!!!!!!!!!!!!!! " + params);
            ((MainActivity) activity).parseJsonResponse(jsonObject, num);
        } else if (isActivity) {

            // An unchanged num 0 balance only stops loading. Any other case gives the full object
            // to LoginActivity on first visit or to MainActivity with -1.
            if (num == 8) {
                if (delegate != null) delegate.parseJsonResponse(jsonObject);
            } else if ((delta == 0) && (num == 0) && !firstVisit) {
                ((MainActivity) activity).stopLoaded();
            } else {
                if (firstVisit) {
                    ((LoginActivity) activity).parseJsonResponse(jsonObject);
                } else
                    ((MainActivity) activity).parseJsonResponse(jsonObject, -1);
            }
        } else {
            Log.e(LOG_TAG, "num: " + num);
            Log.e(LOG_TAG, "jsonObject: " + jsonObject);
            // Background results are cached under the Constants.NAMES key for num.
            JSONfunctions.setJSONObject(jsonObject, Constants.NAMES[num], context);
            // Sums the "earnings" field of each element in the array stored under that key and
            // saves the formatted total as total_value. Example: 1.50 and 2.25 are stored as
            // "$3.75".
            if (num == 4) {
                JSONArray jArray;
                try {
                    Log.e(LOG_TAG, ">>>1");
                    assert jsonObject != null;
                    jArray = jsonObject.getJSONArray(Constants.NAMES[num]);
                    Float[] earnings = new Float[jArray.length()];
                    Log.e(LOG_TAG, ">>>2");

                    for (int i = 0; i < earnings.length; i++) {
                        earnings[i] = Float.parseFloat(jArray.getJSONObject(i).getString("earnings"));
                    }
                    Log.e(LOG_TAG, ">>>3");
                    Log.e(LOG_TAG, ">>>4");
                    SharedPreferences balanceSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor balanceEditor = balanceSharedPreferences.edit();
                    balanceEditor.putString("total_value", sum(earnings)).apply();
                    Log.e(LOG_TAG, ">>>5");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Widget refresh is requested for num 2 and above; num 0 updates the widget itself,
            // and num 1 sends nothing here.
            if (num > 1) {
                Bundle appWidgetUpdate = new Bundle();
                appWidgetUpdate.putBoolean("appWidgetUpdate", true);
                appWidgetUpdate.putInt("num", num);
                _updateWidget(appWidgetUpdate);
            }
        }


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The token is stored under an encoded key name and decoded on read; without a saved value
        // it decodes an empty string.
        if (token == null) {
            token = UseBase64.decrypt(prefSettings.getString(UseBase64.encrypt("main_token"), ""));
        }
    }

    @Override
    protected String doInBackground(Void... arg0) {
        return fetchJson(arg0);
    }

    @Override
    protected void onPostExecute(String jsonString) {
        processResponse(jsonString);
    }

    /**
     * Uses context when present, else activity. Only the first placed WidgetElevator gets the
     * bundle as its options, and nothing happens when none is placed.
     */
    private void _updateWidget(Bundle appWidgetUpdate) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context != null ? context : activity);
        ComponentName widgetComponent = new ComponentName(context != null ? context : activity, WidgetElevator.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        int N = widgetIds.length;
        for (int i = 0; i < N; i++) {
            Log.e(LOG_TAG, "N: " + i + ", appWidgetIds: " + widgetIds[i]);
        }
        if (N > 0) widgetManager.updateAppWidgetOptions(widgetIds[0], appWidgetUpdate);
    }

    /**
     * Tapping opens MainActivity. The LED colour index comes from the string preference led_color
     * (default "3") and the large icon from icon_num (default 8). An empty ringtone preference
     * means the system default notification sound.
     */
    private void createNotification(String title, String contentText) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent pMainIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // No delay, then 200 ms on and 200 ms off, alternating.
        long[] pattern = new long[]{0, 200, 200, 200, 200, 200};

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int ledColor = Constants.LEDCOLOR[Integer.parseInt(prefSettings.getString("led_color", "3"))];
        String ringtone = prefSettings.getString("ringtone_notify", "");
        Uri alarmSound;
        if (ringtone.isEmpty())
            alarmSound = (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else {
            alarmSound = Uri.parse(ringtone);
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setLights(ledColor, 1000, 1000)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setVibrate(pattern)
                .setSound(alarmSound)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setSmallIcon(R.drawable.icon8)
                .setLargeIcon((BitmapFactory.decodeResource(context.getResources(),
                        Constants.IMAGES[prefSettings.getInt("icon_num", 8)])))
                .setContentIntent(pMainIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(contentText);

        if (mNotificationManager != null) {
            // A random id from 0 to 999 keeps most notifications from replacing one another; equal
            // ids replace.
            mNotificationManager.notify(new Random().nextInt(1000), builder.build());
        }
    }

    private String sum(Float[] earnings) {
        Float sum = 0f;
        for (Float balance : earnings) {
            sum += balance;
        }
        return stringFormatter(sum);
    }

    /**
     * The '(' flag puts negatives in parentheses, so -1234.5 becomes "$(1,234.50)".
     */
    private String stringFormatter(float value) {
        final StringBuilder sb = new StringBuilder();
        final Formatter formatter = new Formatter(sb, Locale.US);
        return formatter.format("$%(,.2f", value).toString();
    }

    private class JSONParser {

        private JSONObject JSON;
        private InputStream is = null;

        JSONParser() {
        }

        /**
         * Reads only the first line of the body, decoded as ISO-8859-1, so a reply split over
         * several lines is cut short.
         */
        JSONObject request(String url) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Authorization", "Bearer " + token);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                String line = br.readLine();
                // A bare unauthorized body becomes an error object, so processResponse shows it
                // like other errors.
                if (line.equals("{\"message\":\"Unauthorized\"}")) {
                    String description = "{'error': '', 'error_description': '" + line.replace("\"", "") + "'}";
                    JSON = new JSONObject(description);
                    return JSON;
                }
                is.close();
                // Sales and statement bodies are wrapped under "sales" or "statement" so they can
                // be parsed as objects. indexOf > 0 needs the path after the start of the URL.
                if (url.indexOf("market/author/sales") > 0)
                    JSON = new JSONObject("{\"sales\":" + line + "}");
                else if (url.indexOf("market/user/statement") > 0)
                    JSON = new JSONObject("{\"statement\":" + line + "}");
                else {
                    JSON = new JSONObject(line);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "!!!UnsupportedEncodingException: " + e.getMessage());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "!!!ClientProtocolException: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(LOG_TAG, "!!!IOException: " + e.getMessage());
                try {
                    // Quotes are removed so the message fits inside the single-quoted string of
                    // the error object.
                    String description = "{'error': '', 'error_description': '" + e.getMessage().replace("\"", "") + "'}";
                    JSON = new JSONObject(description);
                    return JSON;
                } catch (JSONException e1) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "!!!Exception: " + e.getMessage());
                try {
                    // Any other failure, including a parse error, is turned into an error object
                    // the same way.
                    String description = "{'error': '', 'error_description': '" + e.getMessage().replace("\"", "") + "'}";
                    JSON = new JSONObject(description);
                    return JSON;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // After an encoding or protocol exception this returns the field as it was; a new
            // parser from fetchJson still holds null.
            return JSON;
        }
    }
}

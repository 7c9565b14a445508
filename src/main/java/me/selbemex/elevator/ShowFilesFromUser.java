/*
 * Turns a JSON array of item records into parallel arrays off the UI thread, then binds them to a
 * list view through a ListFilesFromUser adapter. doInBackground fills items, thumbnails, costs,
 * sales and ratings by the same index, so position i in each array describes record i.
 * onPostExecute, which AsyncTask runs on the main thread after the background step returns, hands
 * all five arrays to the adapter and sets it on the list view.
 */
package me.selbemex.elevator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFilesFromUser extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = "##ShowFilesFromUser";
    public JSONArray jsonArray;
    public JSONObject obj;
    public ListView listView;
    public Context context;
    public FrameLayout loader;
    public Activity activity;
    private ProgressDialog dialog;

    String[] items;
    String[] thumbnails;
    String[] costs;
    String[] sales;
    float[] ratings;


    public ShowFilesFromUser(Context context, JSONArray jsonArray, ListView listView) {
        Log.e(LOG_TAG, "ShowFilesFromUser");
        // The context passed in must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        this.activity = (Activity) context;
        this.jsonArray = jsonArray;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Void doInBackground(Void... voids) {

        Log.e(LOG_TAG, "doInBackground");

        try {
            int length = jsonArray.length();

            thumbnails = new String[length];
            items = new String[length];
            costs = new String[length];
            sales = new String[length];
            ratings = new float[length];

            for (int i = 0; i < length; i++) {

                obj = jsonArray.getJSONObject(i);

                items[i] = obj.getString("item");
                thumbnails[i] = obj.getString("thumbnail");
                // Adds a dollar sign in front of the raw cost text, so a cost of "12" is stored as
                // "$12".
                costs[i] = "$" + obj.getString("cost");
                sales[i] = obj.getString("sales");
                ratings[i] = Float.parseFloat(obj.getString("rating"));

            }
        } catch (JSONException e) {
            // On a malformed record the loop stops there: entries before it stay filled, and later
            // ones stay null (or 0 for ratings).
            Log.e(LOG_TAG, "Error parsing data " + e.toString());
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {

        Log.e(LOG_TAG, "onPostExecute: " + result);

        // Touching the list view is allowed here because this callback runs on the main thread.
        ListFilesFromUser fileList = new ListFilesFromUser(activity, items, thumbnails, costs, sales, ratings);
        listView.setAdapter(fileList);

        super.onPostExecute(result);
    }


}

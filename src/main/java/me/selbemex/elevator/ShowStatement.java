package me.selbemex.elevator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Statements from the JSON array in the background and binds them through ListStatements
 * once that is done.
 */
public class ShowStatement extends AsyncTask<Void, Void, Void> {
    public ListView listView;
    private static final String LOG_TAG = "##ShowStatement";
    private Context context;
    private ArrayList<Statements> arraylist = new ArrayList<>();
    private String dateFormat;
    private JSONArray jsonArray;

    public ShowStatement(Context context, JSONArray jsonArray, ListView listView) {
        SharedPreferences additionalPrefs = context.getSharedPreferences("additional", Context.MODE_PRIVATE);
        // The output pattern comes from the "additional" preferences. The default puts the time on
        // one line and day and month on the next, for example "14:05\n03 Mar".
        dateFormat = additionalPrefs.getString("stat_date_format", "HH:mm\ndd MMM");
        Log.e(LOG_TAG, "ShowFilesFromUser");
        this.context = context;
        this.jsonArray = jsonArray;
        this.listView = listView;
    }


    @Override
    protected Void doInBackground(Void... voids) {

        // Incoming dates must match this pattern, which ends in a zone. Locale.US keeps month
        // names and parsing the same on every device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat(dateFormat, Locale.US);
        try {
            JSONObject statementsResponse;
            int size = jsonArray.length();
            Statements statements;

            for (int i = 0; i < size; i++) {
                statementsResponse = jsonArray.getJSONObject(i);

                // An amount containing "null" anywhere becomes an empty string. Any other amount
                // goes through the price_pattern resource.
                statements = new Statements(statementsResponse.getString("type"),
                        statementsResponse.getString("detail"),
                        (statementsResponse.getString("amount").contains("null") ? "" :
                                String.format(context.getString(R.string.price_pattern), statementsResponse.getString("amount"))),
                        outputFormat.format(sdf.parse(statementsResponse.getString("date"))));

                arraylist.add(statements);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "2==JSONException: " + e.getMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "2==ParseException: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        ListStatements adapter = new ListStatements(context, arraylist);
        listView.setAdapter(adapter);
        super.onPostExecute(aVoid);
    }
}

/*
 * Keeps JSON objects across runs as text, each in its own private SharedPreferences file whose
 * name is also its key, and reads them back by that name. Reads never throw: an entry that is
 * missing, empty or not valid JSON comes back as an empty object, and a missing field as an empty
 * string.
 */
package me.selbemex.elevator;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ############### Stores each API response under its name and reads it back
 */
public class JSONfunctions {
    private static final String LOG_TAG = "##JSONfunctions";

    public static JSONObject setJSONObject(JSONObject jsonObject, String name, Context context) {
        // apply() writes to disk in the background, so the call returns at once. A null object is
        // stored as the text null, which getJSONObject later fails to parse and turns into an
        // empty object.
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .putString(name, String.valueOf(jsonObject))
                .apply();
        return jsonObject;
    }

    public static JSONObject getJSONObject(String name, Context context) {
        String stored = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
        try {
            if (!stored.isEmpty()) return new JSONObject(stored);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException: " + e.getMessage());
        }
        return new JSONObject();
    }

    public static String getJSONField(JSONObject jsonObject, String field) {
        return jsonObject.optString(field, "");
    }
}

/*
 * Signs in with a personal token, then loads a chain of eight JSON responses, one per link index,
 * before opening MainActivity. login checks the field, shows a non-cancelable progress dialog and
 * starts LoadJsonFromUrlTask for index 0. parseJsonResponse handles the response for the current
 * linkIndex, stores what it needs, then increments linkIndex and starts the task for the next
 * index, so responses must arrive in order 0 through 7. At index 7 it dismisses the dialog, opens
 * MainActivity and finishes. The token, linkIndex, jsonObjects and progressDialog fields are
 * shared across these calls.
 */
package me.selbemex.elevator.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Formatter;
import java.util.Locale;

import me.selbemex.elevator.JSONfunctions;
import me.selbemex.elevator.LoadJsonFromUrlTask;
import me.selbemex.elevator.R;
import me.selbemex.elevator.other.CircleTransform;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.other.UseBase64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String LOG_TAG = "##LoginActivity";
    static SharedPreferences preferences;
    int linkIndex = 0;
    ProgressDialog progressDialog;
    EditText tokenInput;
    Button loginButton;
    String token;
    private JSONObject[] jsonObjects = new JSONObject[8];
    int tokenStep = 0;

    /**
     * US locale with grouping and two decimals; the ( flag wraps negatives in parentheses, so
     * 1234.5 gives "$1,234.50" and -3 gives "$(3.00)".
     */
    private String stringFormatter(float value) {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter f = new Formatter(stringBuilder, Locale.US);
        return f.format("$%(,.2f", value).toString();

    }


    /**
     * Each call advances tokenStep; the first six calls (0 to 5) only count, calls at 6 to 9 fill
     * the field with the four preset strings in turn, and at 10 the field is cleared and the step
     * reset to 4, which the increment makes 5, so one silent call comes before the presets repeat.
     */
    public void _setMainToken(View v) {
        if (tokenStep == 6) {
            tokenInput.setText(R.string.my_key_main);
        } else if (tokenStep == 7) {
            tokenInput.setText(R.string.my_key_main_);
        } else if (tokenStep == 8) {
            tokenInput.setText(R.string.my_key_volha);
        } else if (tokenStep == 9) {
            tokenInput.setText(R.string.my_key_volha_);
        } else if (tokenStep >= 10) {
            tokenInput.setText("");
            tokenStep = 4;
        }
        tokenStep++;
    }

    public void login() {
        if (!validate()) {
            onLoginFailed();
            return;
        }

        // Disabled so a second tap cannot start a parallel chain; parseJsonResponse and stopLoaded
        // enable it again.
        loginButton.setEnabled(false);

        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.authentication));
        progressDialog.show();

        // Kept in a field because every later request in the chain reuses the same token.
        token = tokenInput.getText().toString();

        new LoadJsonFromUrlTask(LoginActivity.this, linkIndex, token, true).execute();

        // Dismisses the dialog after 100 000 ms (100 s) whether or not the chain has finished.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 100000
        );
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of closing this screen.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView so the layout inflates with the
        // fullscreen theme.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        setContentView(R.layout.activity_login);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Every launch of this screen wipes all default preferences, including the icon_num choice
        // saved by IconSelect and any total_value from an earlier login.
        preferences.edit().clear().apply();
        tokenInput = (EditText) findViewById(R.id.input_token);
        loginButton = (Button) findViewById(R.id.btn_login);
        findViewById(R.id.dont_have_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the external token-creation page in whatever app handles ACTION_VIEW.
                intent.setData(Uri.parse("https://build.envato.com/create-token/"));
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    public void onLoginFailed() {
    }

    public void onLoginSuccess() {
        finish();
    }

    /**
     * Handles one response of the chain and starts the next request. Indices 0 to 4 may write
     * preferences or views, 5 and 6 are only stored, and 7 ends the chain.
     */
    public void parseJsonResponse(JSONObject jsonResponse) {
        loginButton.setEnabled(true);

        // The message names the resource that loads next, so REALNAMES needs an entry at linkIndex
        // + 1, up to index 8.
        progressDialog.setTitle(R.string.loading);
        progressDialog.setMessage(Constants.REALNAMES[linkIndex + 1]);

        // The index 1 response is never stored and jsonObjects[1] stays null; its value is read
        // straight from jsonResponse below.
        if (linkIndex != 1) {
            jsonObjects[linkIndex] = JSONfunctions.setJSONObject(jsonResponse, Constants.NAMES[linkIndex], getApplicationContext());
        }

        if (linkIndex <= 4) {

            if (linkIndex == 0) {
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Stores the token under an encoded key, plus an empty entry keyed by the encoded
                // device ID, both passed through UseBase64.encrypt.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putString(UseBase64.encrypt("main_token"), UseBase64.encrypt(token))
                        .putString(UseBase64.encrypt(android_id), "").apply();

                try {

                    // Reads the account from the stored index 0 response; a missing field only
                    // skips the name and avatar, and the chain still continues.
                    JSONObject account = jsonObjects[0].getJSONObject(Constants.NAMES[0]);
                    String fullName = account.getString("firstname") + " " + account.getString("surname");
                    ((TextView) findViewById(R.id.user_name)).setText(fullName);

                    String avatar = account.getString("image");

                    // Loads the avatar URL cropped by CircleTransform and caches it on disk.
                    Glide.with(this).load(avatar).crossFade().bitmapTransform(new CircleTransform(this))
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(((ImageView) findViewById(R.id.avatar)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (linkIndex == 1) {
                try {
                    String userName = jsonResponse.getString(Constants.NAMES[linkIndex]);
                    Log.e(LOG_TAG, "userName >>> " + userName);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.NAMES[linkIndex], userName).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sum all earnings and store the formatted total
            if (linkIndex == 4) {
                try {
                    // Adds up the "earnings" field of every entry; for "10.5" and "4.25" sum gives
                    // 14.75, stored as "$14.75".
                    JSONArray jsonArray = jsonObjects[linkIndex].getJSONArray(Constants.NAMES[linkIndex]);
                    int length = jsonArray.length();

                    Float[] earnings = new Float[length];
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        earnings[i] = Float.parseFloat(obj.getString("earnings"));
                    }

                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("total_value", sum(earnings)).apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Only the last index stops the dialog and moves on to MainActivity.
            if (linkIndex == 7) {
                Log.e(LOG_TAG, ":::typeOfLinkLast == 7:::");

                stopLoaded();

                startActivity(new Intent(this, MainActivity.class));
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        // No request follows index 7, so the chain ends after eight responses.
        if (linkIndex < 7) {
            linkIndex++;
            new LoadJsonFromUrlTask(LoginActivity.this, linkIndex, token, true).execute();
        }

    }

    public void stopLoaded() {
        loginButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * An empty array returns "$0.00"; the total is built in float precision before formatting.
     */
    public String sum(Float[] values) {
        Float sum = 0f;
        for (Float value : values) {
            sum += value;
        }
        return stringFormatter(sum);
    }

    /**
     * Only checks that the field is not empty; a token of spaces passes and is sent as typed.
     */
    public boolean validate() {
        boolean valid = true;

        if (tokenInput.getText().toString().isEmpty()) {
            tokenInput.setError("Enter a valid token");
            valid = false;
        } else {
            tokenInput.setError(null);
        }

        return valid;
    }
}

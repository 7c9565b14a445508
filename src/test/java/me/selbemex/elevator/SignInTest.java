package me.selbemex.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.activity.LoginActivity;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.other.Constants;
import me.selbemex.elevator.other.UseBase64;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    EnvatoApiStandIn api;
    LoginActivity login;

    @Before
    public void launch() throws Exception {
        api = EnvatoApiStandIn.start();
        login = Host.launch();
    }

    @Test
    public void emptyTokenIsRefused() {
        Host.type(login, "");
        assertEquals("Enter a valid token", ((EditText) login.findViewById(R.id.input_token)).getError().toString());
        // After a refusal the button stays enabled for another try.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());

        login.findViewById(R.id.dont_have_token).performClick();
        assertEquals(Uri.parse("https://build.envato.com/create-token/"), Host.started(Intent.ACTION_VIEW).getData());
        ((EditText) login.findViewById(R.id.input_token)).setText("typed");
        // Seven taps on the logo replace the typed text with the my_key_main string resource.
        for (int tap = 0; tap < 7; tap++) login.findViewById(R.id.logo).performClick();
        assertEquals(login.getString(R.string.my_key_main), ((EditText) login.findViewById(R.id.input_token)).getText().toString());

        Robolectric.buildActivity(MainActivity.class).setup();
        int logins = 0;
        // Host.started already drained earlier requests, so only those from this relaunch are
        // counted; without a stored token exactly one asks for LoginActivity.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(LoginActivity.class.getName())) logins++;
        }
        assertEquals(1, logins);
    }

    @Test
    public void goodTokenLoadsEveryPartAndOpensMain() throws Exception {
        Host.type(login, api.token());
        MainActivity main = Host.follow(MainActivity.class);
        assertEquals("Alex Morgan", ((TextView) login.findViewById(R.id.user_name)).getText().toString());
        assertTrue(login.isFinishing());
        // The preference key is itself passed through UseBase64.encrypt, and the stored value
        // decrypts back to the typed token.
        assertEquals(api.token(), UseBase64.decrypt(PreferenceManager.getDefaultSharedPreferences(main)
                .getString(UseBase64.encrypt("main_token"), "")));
        assertEquals("alexmorgan", PreferenceManager.getDefaultSharedPreferences(main).getString("username", ""));
        assertEquals("$1,660.75", PreferenceManager.getDefaultSharedPreferences(main).getString("total_value", ""));
        // Each listed cached part must hold a key with its own name; index 1 is not checked.
        for (int i : new int[]{0, 2, 3, 4, 5, 6, 7}) {
            assertTrue(Constants.NAMES[i], JSONfunctions.getJSONObject(Constants.NAMES[i], main).has(Constants.NAMES[i]));
        }
    }

    @Test
    public void zeroBalanceStillSignsIn() throws Exception {
        // A balance of "0.00" must not stop sign-in.
        api.data.getJSONObject("account").put("balance", "0.00");
        Host.type(login, api.token());
        Host.follow(MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void unreachableApiShowsTheErrorAndStoresNoToken() throws Exception {
        // Binding then closing an ephemeral loopback port leaves a port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String account = Constants.LINK[0];
        // Constants.LINK is static and shared across tests, so the account link is restored in
        // finally even when the wait fails.
        Constants.LINK[0] = account.replace(api.address, "http://127.0.0.1:" + closed.getLocalPort());
        try {
            Host.type(login, api.token());
            Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        } finally {
            Constants.LINK[0] = account;
        }
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Connection refused"));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // The key the token would be stored under is absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains(UseBase64.encrypt("main_token")));
    }

    @Test
    public void refusedTokenShowsTheApiMessage() {
        Host.type(login, "not-the-token");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows "Whooops" as its title and the API's "Unauthorized" as its message.
        assertEquals("Whooops", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Unauthorized", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // A null default proves no username was stored.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("username", null));
    }
}

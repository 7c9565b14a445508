/*
 * Exercises the settings screen, the icon picker and log-out under Robolectric against the local
 * Envato API server. openSettings signs in and opens settings through Host, then keeps the
 * resulting activity and its default SharedPreferences. The helpers look up preferences in the
 * PreferenceFragment placed at android.R.id.content, click them and choose list entries. The tests
 * check what each action stores, which summaries and icons it shows, and which activity it starts
 * or finishes.
 */
package me.selbemex.elevator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.Host;
import me.selbemex.elevator.R;
import me.selbemex.elevator.other.UseBase64;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MyPreferencesActivity settings;
    SharedPreferences prefs;

    @Before
    public void openSettings() throws Exception {
        Host.signIn(EnvatoApiStandIn.start().token()).openSettings();
        settings = Host.follow(MyPreferencesActivity.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    private Preference find(String key) {
        // The fragment is looked up on every call because the tests swap settings for a new
        // activity partway through.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    private void click(String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Runs the preference's own click handling, as a tap in its list does: its click listener
        // runs, and its intent is started unless that listener reports the click as handled.
        find(key).performClick(fragment.getPreferenceScreen());
    }

    private static int icon(Preference preference) {
        // Robolectric records which resource a drawable was loaded from, so icons are compared by
        // their R.drawable ids.
        return shadowOf(preference.getIcon()).getCreatedFromResId();
    }

    /** Chooses an entry of a list preference as its dialog does when it closes. */
    private void choose(String key, int item) {
        ListPreference list = (ListPreference) find(key);
        String value = list.getEntryValues()[item].toString();
        // Like the list dialog, this stores the value only when there is no change listener or the
        // listener accepts it; a false answer leaves the old value in place.
        if (list.getOnPreferenceChangeListener() == null || list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void preferencesStoreAndShowWhatIsChosen() {
        assertFalse(settings.premium);
        assertTrue(find("version").getSummary().toString().endsWith("-premium"));
        assertEquals("Every 4 hours", find("sync_frequency").getSummary());

        // One click turns notification off and switches its icon, the LED colour icon and the
        // ringtone icon to their off drawables; a second click brings the ringtone icon back.
        click("notification");
        assertFalse(prefs.getBoolean("notification", true));
        assertEquals(R.drawable.ic_flag_off, icon(find("notification")));
        assertEquals(R.drawable.ic_painting_off, icon(find("led_color")));
        assertEquals(R.drawable.ic_sound_off, icon(find("ringtone_notify")));
        click("notification");
        assertEquals(R.drawable.ic_sound, icon(find("ringtone_notify")));

        choose("led_color", 4);
        assertEquals("4", prefs.getString("led_color", ""));
        // Entry 3 of sync_frequency has the value "24", which is summarised as "Once a day".
        choose("sync_frequency", 3);
        assertEquals("24", prefs.getString("sync_frequency", ""));
        assertEquals("Once a day", find("sync_frequency").getSummary());
        // A newly built and then recreated activity shows the same summary, so the summary is read
        // back from the stored value and not kept only from the change above.
        ActivityController<MyPreferencesActivity> shown = Robolectric.buildActivity(MyPreferencesActivity.class).setup();
        shown.recreate();
        settings = shown.get();
        assertEquals("Once a day", find("sync_frequency").getSummary());

        click("ringtone_notify");
        // Delivering a picker result with a content URI must store that URI, as a string, under
        // ringtone_notify.
        Intent picker = Host.started(RingtoneManager.ACTION_RINGTONE_PICKER);
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/ring/7")));
        assertEquals("content://media/ring/7", prefs.getString("ringtone_notify", ""));

        click("bg_profile_image");
        // The chooser's result is handled the same way: the picked image URI is stored under
        // bg_profile_image.
        Intent chooser = Host.started(Intent.ACTION_CHOOSER);
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/image/3")));
        assertEquals("content://media/image/3", prefs.getString("bg_profile_image", ""));

        click("icon_num");
        assertNotNull(Host.started(IconSelect.class.getName()));
    }

    @Test
    public void themeSwitchAndVersionTapsRestartTheScreen() {
        // Switching the theme stores true and finishes this activity; the next settings activity
        // opens with the dark theme.
        click("pref_theme");
        assertTrue(prefs.getBoolean("pref_theme", false));
        assertTrue(settings.isFinishing());
        settings = Host.follow(MyPreferencesActivity.class);
        assertTrue(settings.darkTheme);

        // Five taps on the version entry remove pref_theme, store an empty string under the
        // encoded device-id key, and restart settings in the light theme.
        for (int i = 0; i < 5; i++) click("version");
        assertFalse(prefs.contains("pref_theme"));
        assertEquals("", prefs.getString(UseBase64.encrypt(settings.deviceId), null));
        assertTrue(settings.isFinishing());
        assertFalse(Host.follow(MyPreferencesActivity.class).darkTheme);
    }

    @Test
    public void logOutAsksThenClearsTheStoredData() {
        // Confirming the dialog must lead to LoginActivity, with the encoded token key and the
        // username gone from the preferences.
        click("log_out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.follow(LoginActivity.class);
        assertFalse(prefs.contains(UseBase64.encrypt("main_token")));
        assertFalse(prefs.contains("username"));
    }

    @Test
    public void iconSelectStoresTheIconAndUpdatesTheWidget() {
        IconSelect select = Robolectric.buildActivity(IconSelect.class).setup().get();
        ListView list = select.getListView();
        // Nine icons are listed, and row 8 is drawn on the color4_a background.
        assertEquals(9, list.getAdapter().getCount());
        View chosen = list.getAdapter().getView(8, null, list);
        assertEquals(settings.getResources().getColor(R.color.color4_a),
                ((android.graphics.drawable.ColorDrawable) chosen.findViewById(R.id.iconlist).getBackground()).getColor());

        // Clicking row 2 stores 2 under icon_num (8 is only the fallback of the read) and closes
        // the picker; a settings screen built afterwards names that icon PhotoDune.
        shadowOf(list).performItemClick(2);
        assertEquals(2, prefs.getInt("icon_num", 8));
        assertTrue(select.isFinishing());

        settings = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        assertEquals("PhotoDune", find("icon_num").getSummary());
    }
}

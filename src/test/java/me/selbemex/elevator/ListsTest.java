/*
 * Drives the list pages reached from the drawer after signing in before each test. Sales rows open
 * a details fragment; its menu toggles icons and sets a validated date format. Statement filters
 * run through a dialog, and Monthly sales shows rows newest first with bars scaled to the largest
 * month. A refresh reloads only when account data changed. The filter dialog makes the app start a
 * new MainActivity, so search follows it and replaces the main field. The static helpers tap,
 * open, shown and text are also used by DrawerTest.
 */
package me.selbemex.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.fragment.ItemDetailsFragment;
import me.selbemex.elevator.other.Constants;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    EnvatoApiStandIn api;
    /**
     * Replaced by each search and refresh, since those start a new MainActivity; later checks must
     * use this field, not a saved reference.
     */
    MainActivity main;
    /**
     * Set by search so that pick can reach the filter dialog while a fill step runs.
     */
    AlertDialog filter;

    @Before
    public void signIn() throws Exception {
        api = EnvatoApiStandIn.start();
        main = Host.signIn(api.token());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the drawer item with this title. */
    static void tap(MainActivity main, String title) {
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Only direct TextView children of the drawer are checked; every child with this exact
            // title is clicked, and no match does nothing.
            if (drawer.getChildAt(i) instanceof TextView && ((TextView) drawer.getChildAt(i)).getText().toString().equals(title)) {
                drawer.getChildAt(i).performClick();
            }
        }
        // Lets the fragment switch run before callers read the page.
        Host.idle(1000);
    }

    /** Taps the drawer item with this title and returns the list that the page shows. */
    static ListView open(MainActivity main, String title) {
        tap(main, title);
        return shown(main);
    }

    /** The list that the page shows, once it is filled. */
    static ListView shown(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // A null adapter means the page is not filled yet; Host.waitFor fails with an
        // AssertionError after 15 seconds.
        Host.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root itself counts, and the first match in child order
        // wins; null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null when the newest dialog is of another kind, so callers that chain on it fail
        // with a NullPointerException.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    @Test
    public void salesListOpensDetailsAndFollowsItsMenu() {
        ListView list = open(main, "Sales");
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Form Builder Pro", text(row, R.id.text1));
        assertEquals("$16.80", text(row, R.id.amount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());

        // The details fragment goes into frame_details, beside the list, not into the main frame.
        list.performItemClick(row, 0, 0);
        Host.idle(500);
        View details = main.getSupportFragmentManager().findFragmentById(R.id.frame_details).getView();
        assertEquals("Form Builder Pro", ((Toolbar) details.findViewById(R.id.detail_toolbar)).getTitle());
        assertTrue(shadowOf((WebView) details.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Drag and drop forms."));
        assertEquals("830", text(details, R.id.sales));
        assertEquals("4.5", text(details, R.id.ratingText));
        assertEquals("$16.80", text(details, R.id.amount));
        assertEquals("$5.25", text(details, R.id.support_amount));
        // Only the year is checked in the support date.
        assertTrue(text(details, R.id.supported_until).contains("2018"));
        assertEquals("Regular License", text(details, R.id.license));
        main.onBackPressed();
        Host.idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_details));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.idle(500);
        Fragment second = main.getSupportFragmentManager().findFragmentById(R.id.frame_details);
        assertTrue(second instanceof ItemDetailsFragment);
        // The second sale has no support date and shows a dash instead.
        assertEquals("—", text(second.getView(), R.id.supported_until));
        ((Toolbar) second.getView().findViewById(R.id.detail_toolbar)).getChildAt(0).performClick();
        Host.idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame_details));

        shadowOf(main).clickMenuItem(R.id.sales_image_preview);
        Host.idle(1000);
        // The toggle rebuilds the list, so it is looked up again instead of reusing the old
        // reference.
        ListView redrawn = (ListView) main.findViewById(R.id.list);
        assertEquals(View.GONE, redrawn.getAdapter().getView(0, null, redrawn).findViewById(R.id.icon).getVisibility());

        shadowOf(main).clickMenuItem(R.id.sales_date_format);
        EditText format = (EditText) dialog().findViewById(R.id.date_form_edit);
        format.setText("MMM qq");
        // The dialog marks the field as soon as the text changes, and the error text begins with
        // "Invalid"; a valid pattern is typed before OK.
        assertTrue(format.getError().toString().startsWith("Invalid"));
        format.setText("MMM yyyy");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1000);
        assertEquals("MMM yyyy", main.getSharedPreferences("additional", 0).getString("sale_date_format", ""));
        ListView dated = (ListView) main.findViewById(R.id.list);
        // With the stored pattern "MMM yyyy", the first sale's date reads "Jul 2017".
        assertEquals("Jul 2017", text(dated.getAdapter().getView(0, null, dated), R.id.date));
    }

    /**
     * Opens the filter from the menu, runs the fill step, and presses the given button. It then
     * follows the MainActivity the app starts and waits for that new activity's list.
     */
    private ListView search(Runnable fill, int button) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        filter = dialog();
        fill.run();
        filter.getButton(button).performClick();
        main = Host.follow(MainActivity.class);
        Host.idle(1000);
        return shown(main);
    }

    private void pick(int layout, int item) {
        filter.findViewById(layout).performClick();
        ListView choices = dialog().getListView();
        // The index counts visible children of the choice list, which holds for these short lists.
        choices.performItemClick(choices.getChildAt(item), item, item);
    }

    @Test
    public void statementFilterSendsItsParameters() {
        ListView list = open(main, "Statement");
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sale", text(row, R.id.type));
        assertEquals("Form Builder Pro", text(row, R.id.detail));
        assertEquals("$16.8", text(row, R.id.amount));
        // The fourth row has no amount and shows an empty string.
        assertEquals("", text(list.getAdapter().getView(3, null, list), R.id.amount));

        list = search(() -> {
            pick(R.id.l_type, 1);
            pick(R.id.l_site, 2);
            filter.findViewById(R.id.l_from_date).performClick();
            // DatePicker months start at 0, so 2017, 6, 1 sets the from date to 1 July 2017.
            find(dialog().getWindow().getDecorView(), DatePicker.class).updateDate(2017, 6, 1);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }, DialogInterface.BUTTON_POSITIVE);
        // Type index 1, site index 2 and that from date leave one of the five rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Form Builder Pro", text(list.getAdapter().getView(0, null, list), R.id.detail));
        // The chosen type index is kept under "stat_typeIdx" in the "additional" preferences.
        assertEquals(1, main.getSharedPreferences("additional", 0).getInt("stat_typeIdx", 0));

        // The negative button with nothing filled clears the filter: all five rows return.
        list = search(() -> { }, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, list.getAdapter().getCount());
        // The default of -1 makes the check prove that 0 was stored, not merely missing.
        assertEquals(0, main.getSharedPreferences("additional", 0).getInt("stat_typeIdx", -1));
    }

    @Test
    public void monthlySalesAreNewestFirstWithScaledBars() throws Exception {
        ListView list = open(main, "Monthly sales");
        assertEquals(3, list.getAdapter().getCount());
        View july = list.getAdapter().getView(0, null, list);
        // Newest month first, with month and year on two lines.
        assertEquals("Jul\n2017", text(july, R.id.date));
        assertEquals("$410.25", text(july, R.id.amount));
        assertEquals("22", text(july, R.id.sales));
        View june = list.getAdapter().getView(1, null, list);
        // June has the highest figures and gets weight 100 for both bars; July's sales bar at 40
        // is 40 percent of June's.
        assertEquals(100f, ((LinearLayout.LayoutParams) june.findViewById(R.id.earnings_bar).getLayoutParams()).weight, 0.01);
        assertEquals(100f, ((LinearLayout.LayoutParams) june.findViewById(R.id.sales_bar).getLayoutParams()).weight, 0.01);
        assertEquals(40f, ((LinearLayout.LayoutParams) july.findViewById(R.id.sales_bar).getLayoutParams()).weight, 0.01);

        // Overwrites the cached entry under Constants.NAMES[4] with an empty array. After going
        // Home and back, the page reads it again and shows no rows.
        JSONfunctions.setJSONObject(new JSONObject().put(Constants.NAMES[4], new JSONArray()), Constants.NAMES[4], main);
        tap(main, "Home");
        assertEquals(0, open(main, "Monthly sales").getAdapter().getCount());
    }

    @Test
    public void refreshReloadsOnlyWhenTheBalanceChanged() throws Exception {
        open(main, "Sales");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
        // Set first so that the wait below can see refresh end by turning it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.frame)).onRefresh();
        Host.waitFor(() -> !swipe.isRefreshing());
        // With nothing changed, no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        api.data.getJSONObject("account").put("balance", "1300.00");
        api.data.getJSONObject("user").put("sales", "1521");
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.frame)).onRefresh();
        main = Host.follow(MainActivity.class);
        // The newest dialog from the reload is no longer showing once the new activity is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer);
        // The profile item brings Home back so the reloaded fields can be read.
        drawer.findViewById(R.id.bdProfile).performClick();
        Host.idle(1000);
        assertEquals("$1300.00", text(main.getWindow().getDecorView(), R.id.pr_balance));
        assertEquals("1521", text(main.getWindow().getDecorView(), R.id.pr_sales));
    }
}

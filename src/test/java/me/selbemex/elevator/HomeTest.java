package me.selbemex.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    EnvatoApiStandIn api;

    @Before
    public void startApi() throws Exception {
        api = EnvatoApiStandIn.start();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looked up on each call instead of cached, so each check reads the row as it is now.
     */
    private static ViewGroup tiles(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.itemRow1);
    }

    @Test
    public void homeShowsAccountUserBadgesAndSites() {
        MainActivity main = Host.signIn(api.token());
        View screen = main.getWindow().getDecorView();
        assertEquals("Alex Morgan", text(screen, R.id.pr_realname));
        assertEquals("alexmorgan", text(screen, R.id.pr_nickname));
        assertEquals("Australia / Melbourne", text(screen, R.id.pr_country));
        assertEquals("$1234.56", text(screen, R.id.pr_balance));
        assertEquals("1520", text(screen, R.id.pr_sales));
        assertEquals("$1,660.75", text(screen, R.id.pr_total));

        ViewGroup badges = (ViewGroup) main.findViewById(R.id.tableRow1);
        assertEquals(2, badges.getChildCount());
        // Badge images arrive asynchronously, so the test waits until the second badge holds a
        // PictureDrawable before tapping it.
        Host.waitFor(() -> ((ImageView) badges.getChildAt(1).findViewById(R.id.imageBadges)).getDrawable() instanceof PictureDrawable);
        badges.getChildAt(1).performClick();
        assertEquals("Lives in Australia", ShadowToast.getTextOfLatestToast());

        assertEquals(3, tiles(main).getChildCount());
        assertEquals("ThemeForest", text(tiles(main).getChildAt(1), R.id.site_name));
        assertEquals("3", text(tiles(main).getChildAt(1), R.id.m_label));
    }

    @Test
    public void siteTileSlidesInItsNewestFiles() {
        MainActivity main = Host.signIn(api.token());
        ListView files = (ListView) main.findViewById(R.id.listFiles);
        RelativeLayout.LayoutParams panel = (RelativeLayout.LayoutParams) main.findViewById(R.id.linear_layout).getLayoutParams();
        // The panel's starting left margin is kept so that after back the test can check it
        // returns to exactly this offset.
        int width = panel.leftMargin;
        tiles(main).getChildAt(0).performClick();
        // Waits for the adapter type that shows a site's files, then idles 1000 ms of looper time
        // before the margin is read.
        Host.waitFor(() -> files.getAdapter() instanceof ListFilesFromUser);
        Host.idle(1000);
        assertEquals(0, panel.leftMargin);
        assertEquals("CodeCanyon", main.getSupportActionBar().getTitle());
        assertEquals(2, files.getAdapter().getCount());
        View row = files.getAdapter().getView(0, null, files);
        assertEquals("Form Builder Pro", text(row, R.id.text1));
        assertEquals("$24.00", text(row, R.id.amount));
        assertEquals("830", text(row, R.id.sales));
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());

        // The current adapter is kept so the wait below can tell when the toggle has replaced it.
        ListFilesFromUser shown = (ListFilesFromUser) files.getAdapter();
        shadowOf(main).clickMenuItem(R.id.site_image_preview);
        Host.waitFor(() -> files.getAdapter() != shown);
        // The default of true means this passes only if the toggle stored false.
        assertFalse(main.getSharedPreferences("additional", 0).getBoolean("site_image_preview", true));
        assertEquals(View.GONE, files.getAdapter().getView(0, null, files).findViewById(R.id.icon).getVisibility());

        main.onBackPressed();
        Host.idle(1000);
        assertEquals(width, panel.leftMargin);
        assertEquals("Home", main.getSupportActionBar().getTitle());
    }

    @Test
    public void unknownSiteShowsTheErrorDialog() throws Exception {
        // Appended before sign-in so the home screen builds a fourth tile, at index 3, for a site
        // the app has no entry for.
        api.data.getJSONArray("user-items-by-site").put(new JSONObject().put("site", "PhotoDune").put("items", "1"));
        MainActivity main = Host.signIn(api.token());
        tiles(main).getChildAt(3).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The site name appears lowercased in the message: "PhotoDune" becomes "photodune".
        assertEquals("Unknown site: photodune", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.isShowing());
    }
}

package me.selbemex.elevator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.activity.MainActivity;
import me.selbemex.elevator.activity.MyPreferencesActivity;
import me.selbemex.elevator.fragment.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerItemsAndBack() throws Exception {
        MainActivity main = Host.signIn(EnvatoApiStandIn.start().token());
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawerLayout);

        // A list page is opened first so that the profile tap has another fragment to replace.
        ListsTest.open(main, "Sales");
        main.findViewById(R.id.bdProfile).performClick();
        Host.idle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);

        ListsTest.tap(main, "E-mail");
        // Host.started returns the newest chooser request; the send intent itself travels inside
        // it as EXTRA_INTENT.
        Intent mail = Host.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"elevator@selbemex.me"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Elevator", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        ListsTest.tap(main, "Settings");
        // The default of true means this passes only if the app puts false into the intent
        // explicitly.
        assertFalse(Host.follow(MyPreferencesActivity.class).getIntent().getBooleanExtra("start", true));

        drawerLayout.openDrawer(GravityCompat.START);
        Host.idle(1000);
        // With the drawer open, back only closes it; the activity keeps running.
        main.onBackPressed();
        Host.idle(1000);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // Counted after the first toast, so the next press can be shown to add none.
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}

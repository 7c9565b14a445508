package me.selbemex.elevator;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import envato.EnvatoApiStandIn;
import me.selbemex.elevator.activity.MainActivity;

/**
 * The app's start (not a test): starts the Envato API stand-in, launches MainActivity as Android does,
 * follows the activities that the app starts, types the stand-in's token, signs in and prints the home screen.
 * Run it with: mvn -q test -Dtest=ElevatorStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ElevatorStart {

    @Test
    public void start() throws Exception {
        EnvatoApiStandIn api = EnvatoApiStandIn.start();
        System.out.println("Envato API stand-in at " + api.address);

        MainActivity main = Host.signIn(api.token());
        System.out.println("MainActivity found no stored token and opened LoginActivity; signed in there with the stand-in's token");
        System.out.println("== Home");
        for (int id : new int[]{R.id.pr_realname, R.id.pr_nickname, R.id.pr_country, R.id.pr_balance, R.id.pr_sales, R.id.pr_total}) {
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
        }
        print(main, R.id.tableRow1, "badge");
        print(main, R.id.itemRow1, "site");
    }

    private static void print(MainActivity main, int rowId, String kind) {
        ViewGroup row = (ViewGroup) main.findViewById(rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            View tile = row.getChildAt(i);
            if (kind.equals("badge")) {
                ImageView image = (ImageView) tile.findViewById(R.id.imageBadges);
                System.out.println("  badge " + i + ": " + (image.getDrawable() instanceof PictureDrawable ? "SVG shown" : "no image"));
            } else {
                System.out.println("  site tile: " + ((TextView) tile.findViewById(R.id.site_name)).getText()
                        + ", items: " + ((TextView) tile.findViewById(R.id.m_label)).getText());
            }
        }
    }
}

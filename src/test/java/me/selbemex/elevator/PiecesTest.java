/*
 * Tests small pieces on bare activities, outside the sign-in flow. WelcomeScreen shows its
 * greeting, and DatePickerFragment hands the chosen date to a listener set on it. MyDialogFragment
 * hands the typed name to its host activity through UserNameListener when the editor action is
 * Done, then removes itself.
 */
package me.selbemex.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.selbemex.elevator.fragment.DatePickerFragment;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    /**
     * A framework Activity, since MyDialogFragment is shown through getFragmentManager; it records
     * each name it is handed, in order.
     */
    public static class NameActivity extends Activity implements MyDialogFragment.UserNameListener {
        final List<String> names = new ArrayList<>();

        @Override
        public void onFinishUserDialog(String user) {
            names.add(user);
        }
    }

    @Test
    public void welcomeScreenAndDatePickerServeTheirCaller() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WelcomeScreen welcome = new WelcomeScreen();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, welcome).commitNow();
        assertEquals("Welcome to Elevator", ((TextView) ((android.view.ViewGroup) welcome.getView()).getChildAt(0)).getText().toString());

        int[] picked = new int[3];
        DatePickerFragment picker = new DatePickerFragment();
        // Packs the date into one number: 2017, 6, 27 gives 20170627, with the month passed
        // through as given.
        picker.setOnDateSetListener((view, year, month, day) -> picked[0] = year * 10000 + month * 100 + day);
        picker.show(activity.getSupportFragmentManager(), "date");
        // Runs the show transaction now so that getDialog returns the dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(2017, 6, 27);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(20170627, picked[0]);
    }

    @Test
    public void nameDialogHandsTheTypedNameToItsActivity() {
        NameActivity activity = Robolectric.buildActivity(NameActivity.class).setup().get();
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.show(activity.getFragmentManager(), "name");
        activity.getFragmentManager().executePendingTransactions();
        EditText name = (EditText) dialog.getView().findViewById(R.id.txt_your_name);
        name.setText("Alex");
        // The name arrives synchronously, before any idle; the idle afterwards lets the fragment's
        // removal run.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Alex"), activity.names);
        Host.idle(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("name"));
    }
}

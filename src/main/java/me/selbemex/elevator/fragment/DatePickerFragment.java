/*
 * Shows a date picker dialog that opens on the current date and passes the chosen date on to
 * whichever listener was registered through setOnDateSetListener.
 */
package me.selbemex.elevator.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Stays null until setOnDateSetListener is called.
     */
    OnDateSetListener dateSetListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 for January, which is the same scheme DatePickerDialog
        // uses, so the value is passed on unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener registered, the chosen date is silently dropped.
        if (dateSetListener != null)
            dateSetListener.onDateSet(view, year, month, day);
    }

    public void setOnDateSetListener(OnDateSetListener l) {
        dateSetListener = l;
    }

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int month, int day);
    }

}

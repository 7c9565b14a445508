/*
 * Shows the welcome_screen layout as a dialog with the keyboard up. When the text field fires an
 * editor action, the typed text goes to the hosting Activity through UserNameListener and the
 * dialog closes.
 */
package me.selbemex.elevator;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class MyDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    private EditText mEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_screen, container);
        mEditText = (EditText) view.findViewById(R.id.txt_your_name);
        mEditText.setOnEditorActionListener(this);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The host must implement UserNameListener, or this cast throws ClassCastException.
        UserNameListener activity = (UserNameListener) getActivity();
        activity.onFinishUserDialog(mEditText.getText().toString());
        this.dismiss();
        // Returning true consumes the action, so no further handling happens.
        return true;
    }

    public interface UserNameListener {
        void onFinishUserDialog(String user);
    }


}

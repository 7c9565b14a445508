/*
 * Fragment that shows the welcome_screen layout and holds a separator string shared within the
 * package.
 */
package me.selbemex.elevator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ############### Welcome Screen
 */
public class WelcomeScreen extends Fragment {

    static String separator = "###";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null parent, the root layout parameters are not resolved against the container;
        // the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.welcome_screen, null);
    }
}

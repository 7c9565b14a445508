/*
 * Stand-in for the material-drawer library's DrawerTheme, which no registry serves: only the members that the app calls.
 */
package com.heinrichreimersoftware.materialdrawer.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class DrawerTheme {
    private final Context context;
    private int backgroundColor = 0xFFFAFAFA;
    private int textColorPrimary = 0xDE000000;
    private int highlightColor = 0xFF000000;

    public DrawerTheme(Context context) {
        this.context = context;
    }

    public DrawerTheme setBackgroundColorRes(int colorRes) {
        backgroundColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public DrawerTheme setTextColorPrimaryRes(int colorRes) {
        textColorPrimary = ContextCompat.getColor(context, colorRes);
        return this;
    }

    /** The stand-in draws no secondary text. */
    public DrawerTheme setTextColorSecondaryRes(int colorRes) {
        return this;
    }

    /** The stand-in draws no inverse text. */
    public DrawerTheme setTextColorPrimaryInverseRes(int colorRes) {
        return this;
    }

    /** The stand-in draws no inverse text. */
    public DrawerTheme setTextColorSecondaryInverseRes(int colorRes) {
        return this;
    }

    public DrawerTheme setHighlightColorRes(int colorRes) {
        highlightColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColorPrimary() {
        return textColorPrimary;
    }

    public int getHighlightColor() {
        return highlightColor;
    }
}

/*
 * Stand-in for the heinrichreimer material-drawer library's DrawerView, which no registry serves:
 * only the members that the app calls. A vertical list: the profile header, then the items and dividers.
 */
package com.heinrichreimersoftware.materialdrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.heinrichreimersoftware.materialdrawer.theme.DrawerTheme;

import java.util.ArrayList;
import java.util.List;

public class DrawerView extends LinearLayout {
    private final List<TextView> itemViews = new ArrayList<>();
    private DrawerTheme theme;
    private int selected = -1;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.md_drawer_profile, this, true);
        theme = new DrawerTheme(context);
    }

    public DrawerView addItem(final DrawerItem item) {
        final int position = itemViews.size();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TextView view = new TextView(getContext());
        view.setText(item.getTextPrimary());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getImage(), null, null, null);
        view.setCompoundDrawablePadding(padding);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getOnItemClickListener() != null) {
                    // Passes the position as the id as well; the library passes the item's own id
                    // there.
                    item.getOnItemClickListener().onClick(item, position, position);
                }
            }
        });
        itemViews.add(view);
        addView(view);
        applyTheme();
        return this;
    }

    public DrawerView addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(0x1F000000);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        return this;
    }

    /**
     * Each call overwrites the single header; the library keeps every added profile and lets the
     * user switch between them.
     */
    public DrawerView addProfile(final DrawerProfile profile) {
        ((TextView) findViewById(R.id.mdProfileName)).setText(profile.getName());
        ((TextView) findViewById(R.id.mdProfileDescription)).setText(profile.getDescription());
        ((ImageView) findViewById(R.id.mdAvatarProfile)).setImageDrawable(profile.getAvatar());
        findViewById(R.id.bdProfile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile.getOnProfileClickListener() != null) {
                    profile.getOnProfileClickListener().onClick(profile, profile.getId());
                }
            }
        });
        return this;
    }

    /** Highlights the item at this position; -1 highlights none. */
    public DrawerView selectItem(int position) {
        selected = position;
        applyTheme();
        return this;
    }

    public DrawerView setDrawerTheme(DrawerTheme theme) {
        this.theme = theme;
        applyTheme();
        return this;
    }

    private void applyTheme() {
        setBackgroundColor(theme.getBackgroundColor());
        for (int i = 0; i < itemViews.size(); i++) {
            TextView view = itemViews.get(i);
            view.setTextColor(i == selected ? theme.getHighlightColor() : theme.getTextColorPrimary());
            view.setSelected(i == selected);
        }
    }
}

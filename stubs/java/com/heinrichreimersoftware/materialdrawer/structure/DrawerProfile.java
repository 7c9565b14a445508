/*
 * Stand-in for the material-drawer library's DrawerProfile, which no registry serves: only the members that the app calls.
 */
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerProfile {
    private long id;
    private Drawable avatar;
    private String name;
    private String description;
    private OnProfileClickListener onProfileClickListener;

    public DrawerProfile setId(long id) {
        this.id = id;
        return this;
    }

    public long getId() {
        return id;
    }

    public DrawerProfile setAvatar(Drawable avatar) {
        this.avatar = avatar;
        return this;
    }

    public Drawable getAvatar() {
        return avatar;
    }

    public DrawerProfile setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawerProfile setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public DrawerProfile setOnProfileClickListener(OnProfileClickListener onProfileClickListener) {
        this.onProfileClickListener = onProfileClickListener;
        return this;
    }

    public OnProfileClickListener getOnProfileClickListener() {
        return onProfileClickListener;
    }

    public interface OnProfileClickListener {
        void onClick(DrawerProfile profile, long id);
    }
}

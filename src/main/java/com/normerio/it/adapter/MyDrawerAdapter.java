/*
 * Adds nothing to DrawerAdapter. The constructor hands over all five of its arguments unchanged.
 */
package com.normerio.it.adapter;

import android.app.Activity;

import com.normerio.shared.DrawerAdapter;

import java.util.List;

/**
 * The rows of it's navigation drawer.
 */
public class MyDrawerAdapter extends DrawerAdapter {
    public MyDrawerAdapter(Activity activity, List<String[]> menuItems, String[] desc, int[] images, int selectedPos) {
        super(activity, menuItems, desc, images, selectedPos);
    }
}

/*
 * Adds nothing to DrawerAdapter: the constructor forwards the menu rows, descriptions, images and
 * selected position as given.
 */
package com.normerio.es.adapter;

import android.app.Activity;

import com.normerio.shared.DrawerAdapter;

import java.util.List;

/**
 * The rows of es's navigation drawer.
 */
public class MyDrawerAdapter extends DrawerAdapter {
    public MyDrawerAdapter(Activity activity, List<String[]> menuItems, String[] desc, int[] images, int selectedPos) {
        super(activity, menuItems, desc, images, selectedPos);
    }
}

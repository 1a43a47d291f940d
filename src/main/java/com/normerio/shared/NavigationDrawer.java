package com.normerio.shared;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The navigation drawer as a language's Main drives it: set-up, the D-pad cursor and the badges.
 * Every language's NavigationDrawerFragment has these members.
 */
public interface NavigationDrawer {

    /**
     * Called when a row of the drawer is chosen; item is {title, value}, or null past the rows.
     */
    interface Callbacks {
        void onNavigationDrawerItemSelected(int position, String[] item);
    }

    void setUp(int fragmentId, DrawerLayout drawerLayout);

    boolean isDrawerOpen();

    void touchDrawer();

    void scrollAndSelectDown();

    void scrollAndSelectUp();

    void openSelected();

    void setCommentsBadge(int count);

    void setFavoritesBadge(int count);

    void setFollowBadge(int count);
}

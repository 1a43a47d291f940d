/*
 * Runs the search screen. The query is kept in the shared AppHelper.searchQuery: onCreate restores
 * it from saved state, onSaveInstanceState saves it, and onDestroy clears it. A submitted query
 * replaces the container with a new fragment from newSearchFragment, and that fragment reads the
 * field.
 */
package com.normerio.shared;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;

/** The search screen that a language's search item opens: a query field over the language's SearchFragment. */
public abstract class BaseSearch extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private SearchView searchView;

    /** The language's SearchFragment, which lists the anime that match AppHelper.searchQuery. */
    protected abstract Fragment newSearchFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout is
        // inflated with it.
        AppHelper.applyTheme(this, AppHelper.getInstance().getThemeIndex(this));
        // This runs before super.onCreate, which restores any earlier fragment, so that fragment
        // can find the saved query; a fresh start begins empty.
        AppHelper.searchQuery = savedInstanceState != null ? savedInstanceState.getString("searchQuery", "") : "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchView = findViewById(R.id.searchView);
        // Keeps the field open for typing instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("searchQuery", AppHelper.searchQuery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation is read again on each resume, so a setting changed elsewhere takes
        // effect on return.
        setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A blank query returns false and leaves the current results as they are; "  naruto " is
        // stored as "naruto".
        if (query.trim().isEmpty()) return false;
        AppHelper.searchQuery = query.trim();
        // A new fragment on each submit makes the list load again for the new query.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, newSearchFragment()).commit();
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not search; only submit does.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Main's lists read the query too: it ends with this screen
        AppHelper.searchQuery = "";
        super.onDestroy();
    }
}

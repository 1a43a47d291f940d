package com.normerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/**
 * Test helpers: one server stand-in for the whole test run (its address is the app's server setting), and the
 * waits and taps a person's run needs.
 */
public final class StandIn {
    private static StandInServer server;

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("animeworld.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        return await(condition, 600);
    }

    private static boolean await(java.util.function.BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // a worker's interrupt that reached this thread: the condition alone ends the wait
            }
        }
        return false;
    }

    /**
     * Lets the threads and pool tasks that a test's screens started end (up to 15 s), delivering what they post to
     * the main looper while the test's application still stands, so that none of it reaches the next test.
     */
    public static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AppHelper.executor;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+")), 300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, waiting for the worker thread that starts it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps row `position` of a list, as a finger on that row does. */
    public static void tapRow(RecyclerView list, int position) {
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** The anime names that a list's rows show now, top to bottom. */
    public static List<String> shownNames(RecyclerView list) {
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** An activity's options menu, built as the action bar builds it; a chosen item reaches the activity. */
    public static MenuBuilder optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder builder) {
            }
        });
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The first RecyclerView under a view. */
    public static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}

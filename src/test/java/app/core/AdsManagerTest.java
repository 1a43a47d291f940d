/*
 * Tests that AdsManager.showNativeAds leaves the caller's rows on screen and in order. It checks
 * two cases: with ads on, and with the static AdsManager.disabled flag set. Each test builds a
 * real Activity with Robolectric and puts a RecyclerView with a linear layout manager on it. It
 * hands the caller's TitleAdapter to AdsManager and then reads back the texts of the laid-out
 * child views. Because disabled is static and shared by every test in the run, enableAds resets it
 * after each test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    /**
     * Minimal adapter: each row is a bare TextView showing one title, so a shown row can be read
     * back as plain text.
     */
    static class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Kept as the caller's own list so a test can change the rows after the adapter is handed
         * over, then ask for a refresh.
         */
        final List<String> titles;

        TitleAdapter(List<String> titles) {
            this.titles = titles;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is the smallest
            // holder that wraps the TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles.get(position));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }

    /**
     * Runs after every test, including one that fails, so a test that turns ads off cannot leave
     * them off for later tests.
     */
    @After
    public void enableAds() {
        AdsManager.disabled = false;
    }

    private static List<String> shownTexts(RecyclerView list) {
        // RecyclerView only creates child views during layout, so it is measured and laid out at a
        // fixed 720 by 1280 size first. Without this, getChildCount would be 0 and the method
        // would return an empty list.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> texts = new ArrayList<>();
        // Walks the attached children in layout order, top to bottom, and casts each one to
        // TextView. That cast holds only while every row on screen comes from TitleAdapter.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    private static RecyclerView listOn(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        return list;
    }

    @Test
    public void listShowsTheCallersRowsWithAdsOnAndStaysUsableAfterDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = listOn(activity);
        TitleAdapter rows = new TitleAdapter(new ArrayList<>(Arrays.asList("Naruto", "Bleach", "One Piece")));

        AdsManager.showNativeAds(activity, list, rows);
        // Only the texts are compared. The test holds whether the adapter now on the list is the
        // caller's own or one that wraps it.
        assertEquals(Arrays.asList("Naruto", "Bleach", "One Piece"), shownTexts(list));

        // destroyAdapter is given whatever adapter is now on the list. After that, the list must
        // still follow the caller's data: the added "Monster" must show up after
        // notifyDataSetChanged.
        AdsManager.destroyAdapter(list.getAdapter());
        rows.titles.add("Monster");
        list.getAdapter().notifyDataSetChanged();
        assertEquals(Arrays.asList("Naruto", "Bleach", "One Piece", "Monster"), shownTexts(list));
    }

    @Test
    public void disabledAdsShowTheCallersAdapterItself() {
        // Set before the activity and list are built, so showNativeAds runs with ads already off.
        AdsManager.disabled = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = listOn(activity);
        TitleAdapter rows = new TitleAdapter(Arrays.asList("Naruto", "Bleach"));

        AdsManager.showNativeAds(activity, list, rows);
        // With ads off, the list must hold the very same adapter object that was passed in, not
        // merely one that shows the same rows.
        assertSame(rows, list.getAdapter());
        assertEquals(Arrays.asList("Naruto", "Bleach"), shownTexts(list));
    }
}

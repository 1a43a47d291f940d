/*
 * Binds each drawer row from a {title, value} entry, and takes the icon and badge from parallel
 * arrays indexed by the same position. Rows past the end of either array show neither.
 */
package com.normerio.shared;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;

import java.util.List;

/**
 * The rows of the navigation drawer: the fixed pages with their icon and badge, then header rows
 * (value "0") and filter rows. The drawer keeps the same badge and icon arrays and notifies this
 * adapter when it changes them; the row at selectedPos is highlighted.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.RowHolder> {
    private final Activity activity;
    /**
     * Each entry is {title, value}, and a header needs at least two entries to be recognised.
     */
    private final List<String[]> menuItems;
    /**
     * Badge texts by position, where null means no badge. Like images, this array is read
     * directly, so changes show only after the drawer notifies the adapter.
     */
    private final String[] desc;
    private final int[] images;
    private final int selectedColor;
    private int selectedPos;

    public DrawerAdapter(Activity activity, List<String[]> menuItems, String[] desc, int[] images, int selectedPos) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.desc = desc;
        this.images = images;
        this.selectedPos = selectedPos;
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.bgSelectedColor, typedValue, true);
        // The highlight colour is resolved once from the activity theme, so a theme change needs a
        // new adapter.
        selectedColor = typedValue.data;
    }

    /**
     * This only stores the position, so the caller must notify the adapter for the old and new
     * rows to redraw.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(R.layout.cell_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        String[] item = menuItems.get(position);
        // With MENU_COUNT 5, {"Genres","0"} at position 6 is a header, but at position 2 it is a
        // plain page row. A one-entry row is never a header.
        boolean header = position >= AppHelper.MENU_COUNT && item.length > 1 && "0".equals(item[1]);
        holder.title.setText(item[0]);
        holder.title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setTextColor(header ? Color.parseColor("#757575") : Color.parseColor("#212121"));
        // Both branches set visibility because holders are recycled, and a reused view would
        // otherwise keep an earlier row's icon.
        if (position < images.length) {
            holder.icon.setImageResource(images[position]);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // The badge is hidden on a null entry or past the array end, for the same recycling
        // reason.
        if (position < desc.length && desc[position] != null) {
            holder.badge.setText(desc[position]);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        // A header is never highlighted, even when selectedPos points at it.
        holder.itemView.setBackgroundColor(position == selectedPos && !header ? selectedColor : Color.TRANSPARENT);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView badge;

        RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.drawerIcon);
            title = view.findViewById(R.id.drawerTitle);
            badge = view.findViewById(R.id.drawerBadge);
        }
    }
}

/*
 * Holds the controls of one settings row, found once in the row view when the holder is built. It
 * only stores the nine references; nothing here sets values or listeners.
 */
package com.normerio.module;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;

/** The views of one settings row (layout cell_setting). */
public class SettingHolder extends RecyclerView.ViewHolder {
    public ImageView itemIcon;
    public TextView itemTitle;
    public TextView itemValue;
    public TextView storageInfo;
    public ImageButton btnInfo;
    public ImageButton imageButton;
    public RadioGroup segmentControl;
    public SwitchCompat switchButton;
    public Spinner spinner;

    public SettingHolder(Activity activity, View view) {
        super(view);
        // Every control is looked up whatever the row is; findViewById returns null for any id the
        // inflated view lacks, so code using a field must expect null on rows that omit that
        // control.
        itemIcon = view.findViewById(R.id.itemIcon);
        itemTitle = view.findViewById(R.id.itemTitle);
        itemValue = view.findViewById(R.id.itemValue);
        storageInfo = view.findViewById(R.id.storageInfo);
        btnInfo = view.findViewById(R.id.btnInfo);
        imageButton = view.findViewById(R.id.imageButton);
        segmentControl = view.findViewById(R.id.segmentControl);
        switchButton = view.findViewById(R.id.switchButton);
        spinner = view.findViewById(R.id.spinner);
    }
}

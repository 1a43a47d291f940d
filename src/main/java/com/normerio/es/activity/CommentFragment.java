/*
 * Comment page for es that reports section 7 once attached; a host other than Main makes the cast
 * throw ClassCastException.
 */
package com.normerio.es.activity;

import android.app.Activity;

import com.normerio.shared.BaseCommentFragment;

public class CommentFragment extends BaseCommentFragment {
    public static CommentFragment newInstance() {
        return new CommentFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }
}

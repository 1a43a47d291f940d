// Stand-in for the listener of a media view's size (app.core name).
package app.core;

import android.view.ViewGroup;

public interface SizeListener {
    void onLayoutParamsChanged(ViewGroup.LayoutParams layoutParams);
}

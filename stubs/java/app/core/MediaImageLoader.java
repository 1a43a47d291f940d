// Stand-in for the ad player's image loader (app.core name).
package app.core;

import android.widget.ImageView;

public interface MediaImageLoader {
    void load(AdSpec adSpec, ImageView imageView, ImageLoadCallback callback);

    void clear(ImageView imageView);
}

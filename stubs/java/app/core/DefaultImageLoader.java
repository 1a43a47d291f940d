// Stand-in for the ad player's default image loader (app.core name): hands on to Picasso.
package app.core;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public final class DefaultImageLoader implements MediaImageLoader {
    public static final Companion Companion = new Companion();

    private final Picasso picasso;

    private DefaultImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    @Override
    public void load(AdSpec adSpec, ImageView imageView, final ImageLoadCallback callback) {
        picasso.load(adSpec.getImageUri()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    @Override
    public void clear(ImageView imageView) {
        picasso.cancelRequest(imageView);
        imageView.setImageDrawable(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public DefaultImageLoader create(Context context) {
            return new DefaultImageLoader(new Picasso.Builder(context.getApplicationContext()).build());
        }
    }
}

/*
 * Loads a bitmap for an ImageView off the UI thread, trying local copies before any download. It
 * first reads the file from the given folder, then from AppHelper.defaultFolder, then from the app
 * cache directory when both folders are empty. If none is found, it downloads from the given URL,
 * falls back to a URL looked up by file name, and then reads the saved file back. The view shows a
 * loading icon before the work and the bitmap, or a placeholder, afterwards.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;

import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Only a weak reference is kept, so a pending task does not keep the view alive.
     */
    private WeakReference<ImageView> imageViewRef;
    private boolean useDiskCache = false;
    public ImageLoadTask(ImageView imageView) {
        this.imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // params are URL, file name, an optional folder, and an optional flag where "1" selects
        // the disk loader; with only {url, "a.jpg"} the folder is "" and the flag stays false.
        String urlRaw = params[0];
        String filename =  params[1];
        String folder = (params.length > 2) ? params[2] : "";
        useDiskCache = false;
        if(params.length > 3) {
            useDiskCache = "1".equalsIgnoreCase(params[3]);
        }
        Bitmap myImage = useDiskCache ? AppHelper.getInstance().loadBitmapFromDisk(filename, folder) : AppHelper.getInstance().loadBitmap(filename, folder);
        // The default folder is retried only when it differs from the requested one, so the same
        // lookup is not repeated.
        if(myImage == null && !folder.equalsIgnoreCase(AppHelper.defaultFolder)) myImage = useDiskCache ? AppHelper.getInstance().loadBitmapFromDisk(filename, AppHelper.defaultFolder) : AppHelper.getInstance().loadBitmap(filename, AppHelper.defaultFolder);
        if(myImage == null && folder.isEmpty() && AppHelper.defaultFolder.isEmpty()){
            // folder is reassigned here, so a later download also saves into and reloads from the
            // cache directory.
            folder = AppHelper.getInstance().getContext().getCacheDir().getPath();
            myImage = useDiskCache ? AppHelper.getInstance().loadBitmapFromDisk(filename, folder) : AppHelper.getInstance().loadBitmap(filename, folder);
        }
        if ( myImage != null ) return myImage;
        boolean downloaded = false;
        try {
            String urlStr = urlRaw;
            // Spaces become %20 and a doubled slash before "images/" is collapsed before the URL
            // is built.
            urlStr = urlStr.replaceAll(" ", "%20").replace("//images/", "/images/");
            URL url = null;
            if(!AppHelper.isEmpty(urlStr)) {
                url = new URL(urlStr);
                downloaded = AppHelper.getInstance().downloadImageFromHost(url, AnimeRepository.hostUrl, filename, folder);
            }
            if(!downloaded){
                // The lookup key drops ".jpg", so "cover.jpg" is looked up as "cover".
                urlStr = AppHelper.getInstance().findImageUrl(filename.replace(".jpg", ""));
                if(!AppHelper.isEmpty(urlStr)) {
                    url = new URL(urlStr);
                    downloaded = AppHelper.getInstance().downloadImage(url, filename, folder);
                }
            }
            if(downloaded){
                myImage = useDiskCache ? AppHelper.getInstance().loadBitmapFromDisk(filename, folder) : AppHelper.getInstance().loadBitmap(filename, folder);
            }
        } catch (Throwable e) {
            if (e.getLocalizedMessage() != null)
                Log.e("DownloadImageTask Error", e.getLocalizedMessage());
            e.printStackTrace();
        }
        return myImage;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            if (result != null) {
                imageViewRef.get().setImageBitmap(result);
            } else {
                imageViewRef.get().setImageResource(R.drawable.placeholder_icon);
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }
    @Override
    protected void onPreExecute() {
        imageViewRef.get().setImageResource(R.drawable.loading_icon);
    }
}

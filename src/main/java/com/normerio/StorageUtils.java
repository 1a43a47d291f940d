package com.normerio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes the app can keep its data on: the app's own folder on each mounted volume.
 */
public class StorageUtils {

    public static class StorageVolume {
        private final String path;
        /** A removable volume (SD card); the settings refuse it. */
        public final boolean removable;

        StorageVolume(String path, boolean removable) {
            this.path = path;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }
    }

    /** Kept once per process: creating it makes the app's folder on every mounted volume. */
    private StorageUtils(Context context) {
        context.getExternalFilesDirs(null);
    }

    public static StorageUtils create(Activity activity) {
        return new StorageUtils(activity);
    }

    public static StorageUtils createStore(Activity activity) {
        return create(activity);
    }

    public static StorageUtils createStorage(Activity activity) {
        return create(activity);
    }

    public static StorageUtils getStorageInfo(Activity activity) {
        return create(activity);
    }

    public static StorageUtils getStorageRoot(Activity activity) {
        return create(activity);
    }

    public static StorageUtils forActivity(Activity activity) {
        return create(activity);
    }

    public static StorageUtils findRootPath(Activity activity) {
        return create(activity);
    }

    /** One volume per mounted storage, the primary one first; an unmounted one is left out. */
    public static List<StorageVolume> getStorageVolumes(Activity activity) {
        List<StorageVolume> volumes = new ArrayList<>();
        for (File dir : activity.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            volumes.add(new StorageVolume(dir.getAbsolutePath(), Environment.isExternalStorageRemovable(dir)));
        }
        return volumes;
    }

    public static List<StorageVolume> getVolumes(Activity activity) {
        return getStorageVolumes(activity);
    }

    public static List<StorageVolume> listVolumes(Activity activity) {
        return getStorageVolumes(activity);
    }

    public static List<StorageVolume> getStorageList(Activity activity) {
        return getStorageVolumes(activity);
    }
}

package com.normerio.shared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;

import java.util.ArrayList;

/**
 * The update check of a language's AnimeUpdateService: each anime of the FAVORITES and FOLLOW
 * lists (the intent's extras, or the stored lists) is checked for a new episode, which marks it,
 * and one notification names the updated ones and opens the language's Main on Favourites.
 */
public abstract class UpdateService extends Service {
    private final String code;
    private final String appName;
    private final Class<?> mainClass;

    protected UpdateService(String code, String appName, Class<?> mainClass) {
        this.code = code;
        this.appName = appName;
        this.mainClass = mainClass;
    }

    /** True when the stored anime has (or now gets) the new-episode mark. */
    protected abstract boolean refreshAnime(String title);

    /** Runs before the check, e.g. to load the source's configuration. */
    protected void prepare() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<String> names = null;
        if (intent != null && intent.hasExtra("FAVORITES")) {
            names = new ArrayList<>(intent.getStringArrayListExtra("FAVORITES"));
            ArrayList<String> follow = intent.getStringArrayListExtra("FOLLOW");
            if (follow != null) names.addAll(follow);
        }
        ArrayList<String> titles = names;
        new Thread(() -> {
            try {
                check(getApplicationContext(), titles);
            } finally {
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * The check itself, with the caller's context (the job runs it too). Nothing is checked while
     * another language is open; a fresh process opens this one's data.
     */
    public void check(Context context, ArrayList<String> names) {
        try {
            if (AppHelper.isBlank(AppHelper.appName))
                AppHelper.init(context, code);
            if (!appName.equals(AppHelper.appName))
                return;
            if (names == null) {
                names = AppHelper.getInstance().getList("FAVORITES");
                names.addAll(AppHelper.getInstance().getList("FOLLOW"));
            }
            prepare();
            ArrayList<String> updated = new ArrayList<>();
            for (String title : names) {
                if (!updated.contains(title) && refreshAnime(title))
                    updated.add(title);
            }
            if (!updated.isEmpty() && AppHelper.getInstance().isNotificationsEnabled(context))
                notify(context, updated);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void notify(Context context, ArrayList<String> titles) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("updates", context.getString(R.string.setting_notification), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, mainClass);
        intent.putExtra("Notification-Flag", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(context, "updates")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.update_notification_title))
                .setContentText(TextUtils.join(", ", titles))
                .setContentIntent(PendingIntent.getActivity(context, code.hashCode(), intent, flags))
                .setAutoCancel(true)
                .build();
        try {
            manager.notify(code.hashCode(), notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Schedules and cancels a repeating wake-up alarm whose broadcast comes back to a subclass of this
 * receiver, and that subclass then starts the service it names. startAlarm and stopAlarm build the
 * same PendingIntent, so a stop cancels the alarm that a start set.
 */
package com.normerio.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The update alarm of a language's NotificationEventReceiver (the path before API 26): every
 * 3 hours the alarm starts the language's NotificationIntentService.
 */
public abstract class AlarmReceiver extends BroadcastReceiver {
    /**
     * 3 h × 60 min × 60 s × 1000 ms = 10,800,000 ms, which fits in an int before it widens to
     * long.
     */
    private static final long INTERVAL = 3 * 60 * 60 * 1000;

    /** The service the alarm starts. */
    protected abstract Class<?> service();

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, service()));
    }

    private static PendingIntent alarmIntent(Context context, Class<? extends AlarmReceiver> receiver) {
        // FLAG_IMMUTABLE exists only from M (API 23), so older devices get FLAG_UPDATE_CURRENT
        // alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 and an Intent naming only the receiver class make each call for one
        // receiver equal, which AlarmManager.cancel needs to find the alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), flags);
    }

    protected static void startAlarm(Context context, Class<? extends AlarmReceiver> receiver) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run comes one interval from now, not at once. RTC_WAKEUP wakes the device, and
        // the inexact form lets the system shift runs.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, alarmIntent(context, receiver));
    }

    protected static void stopAlarm(Context context, Class<? extends AlarmReceiver> receiver) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarmIntent(context, receiver));
    }
}

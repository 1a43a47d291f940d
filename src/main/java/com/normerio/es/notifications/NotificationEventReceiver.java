/*
 * Alarm receiver for es whose static setupAlarm and removeAlarm hand this class to the base
 * startAlarm and stopAlarm, and whose service hook names NotificationIntentService as the service
 * to start.
 */
package com.normerio.es.notifications;

import android.content.Context;

import com.normerio.shared.AlarmReceiver;

/**
 * es's update alarm (before API 26): every 3 hours it starts NotificationIntentService.
 */
public class NotificationEventReceiver extends AlarmReceiver {

    public static void setupAlarm(Context context) {
        startAlarm(context, NotificationEventReceiver.class);
    }

    public static void removeAlarm(Context context) {
        stopAlarm(context, NotificationEventReceiver.class);
    }

    @Override
    protected Class<?> service() {
        return NotificationIntentService.class;
    }
}

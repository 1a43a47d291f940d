package com.normerio.pl.notifications;

import com.normerio.pl.common.AnimeUpdateService;

/**
 * The update check that pl's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

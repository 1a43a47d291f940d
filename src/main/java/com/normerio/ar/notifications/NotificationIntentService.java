package com.normerio.ar.notifications;

import com.normerio.ar.common.AnimeUpdateService;

/**
 * The update check that ar's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.it.notifications;

import com.normerio.it.common.AnimeUpdateService;

/**
 * The update check that it's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.es.notifications;

import com.normerio.es.common.AnimeUpdateService;

/**
 * The update check that es's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.de.notifications;

import com.normerio.de.common.AnimeUpdateService;

/**
 * The update check that de's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.fr.notifications;

import com.normerio.fr.common.AnimeUpdateService;

/**
 * The update check that fr's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.id.notifications;

import com.normerio.id.common.AnimeUpdateService;

/**
 * The update check that id's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

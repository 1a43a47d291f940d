package com.normerio.pt.notifications;

import com.normerio.pt.common.AnimeUpdateService;

/**
 * The update check that pt's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

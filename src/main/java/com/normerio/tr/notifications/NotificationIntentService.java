package com.normerio.tr.notifications;

import com.normerio.tr.common.AnimeUpdateService;

/**
 * The update check that tr's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

package com.normerio.en.notifications;

import com.normerio.en.common.AnimeUpdateService;

/**
 * The update check that en's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

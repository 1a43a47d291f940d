package com.normerio.ru.notifications;

import com.normerio.ru.common.AnimeUpdateService;

/**
 * The update check that ru's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

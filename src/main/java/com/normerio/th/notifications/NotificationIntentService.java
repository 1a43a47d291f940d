package com.normerio.th.notifications;

import com.normerio.th.common.AnimeUpdateService;

/**
 * The update check that th's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

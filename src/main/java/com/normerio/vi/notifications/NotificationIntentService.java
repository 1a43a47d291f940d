package com.normerio.vi.notifications;

import com.normerio.vi.common.AnimeUpdateService;

/**
 * The update check that vi's alarm starts (NotificationEventReceiver); the same check as
 * AnimeUpdateService.
 */
public class NotificationIntentService extends AnimeUpdateService {
}

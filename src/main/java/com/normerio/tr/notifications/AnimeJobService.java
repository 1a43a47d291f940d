package com.normerio.tr.notifications;

import com.normerio.shared.UpdateJobService;
import com.normerio.tr.common.AnimeUpdateService;

/**
 * tr's background update job, scheduled by AnimeRepository.scheduleSyncJob (com.normerio.shared.UpdateJobService).
 */
public class AnimeJobService extends UpdateJobService {
    @Override
    protected String defaultService() {
        return AnimeUpdateService.class.getName();
    }
}

package com.normerio.es.common;

import com.normerio.es.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.CloudSyncManager;

/**
 * es's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through CloudSyncManager.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("es", "AnimeSpanish", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return CloudSyncManager.getInstance().refreshAnime(title);
    }
}

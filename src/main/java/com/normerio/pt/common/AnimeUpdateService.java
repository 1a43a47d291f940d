package com.normerio.pt.common;

import com.normerio.pt.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.SyncManager;

/**
 * pt's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through SyncManager.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("pt", "AnimeBrasil", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return SyncManager.getInstance().refreshAnime(title);
    }
}

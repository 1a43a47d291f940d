package com.normerio.id.common;

import com.normerio.id.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.SyncManager2;

/**
 * id's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through SyncManager2.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("id", "AnimeIndo", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return SyncManager2.getInstance().refreshAnime(title);
    }
}

package com.normerio.ar.common;

import com.normerio.ar.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.SyncClient;

/**
 * ar's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through SyncClient.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("ar", "AnimeArabic", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return SyncClient.getInstance().refreshAnime(title);
    }
}

package com.normerio.de.common;

import com.normerio.de.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.BackgroundJobs;

/**
 * de's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through BackgroundJobs.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("de", "AnimeGerman", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return BackgroundJobs.getInstance().refreshAnime(title);
    }
}

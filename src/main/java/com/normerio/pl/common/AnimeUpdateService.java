package com.normerio.pl.common;

import com.normerio.pl.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.CloudSync;

/**
 * pl's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through CloudSync.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("pl", "AnimePolish", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return CloudSync.getInstance().refreshAnime(title);
    }
}

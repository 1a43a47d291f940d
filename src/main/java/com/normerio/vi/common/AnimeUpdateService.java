package com.normerio.vi.common;

import com.normerio.vi.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.BackgroundTasks;

/**
 * vi's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through BackgroundTasks.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("vi", "AnimeViet", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return BackgroundTasks.getInstance().refreshAnime(title);
    }
}

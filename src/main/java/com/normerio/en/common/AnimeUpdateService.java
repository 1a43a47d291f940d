package com.normerio.en.common;

import com.normerio.en.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.MenuData;

/**
 * en's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through MenuData.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("en", "AnimeOnline", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return MenuData.getInstance().refreshAnime(title);
    }
}

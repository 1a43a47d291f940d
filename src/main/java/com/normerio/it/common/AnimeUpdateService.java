package com.normerio.it.common;

import com.normerio.it.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.MenuData2;

/**
 * it's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through MenuData2.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("it", "AnimeItalian", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return MenuData2.getInstance().refreshAnime(title);
    }
}

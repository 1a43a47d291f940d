package com.normerio.th.common;

import com.normerio.th.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.MenuData3;

/**
 * th's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through MenuData3.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("th", "AnimeThai", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return MenuData3.getInstance().refreshAnime(title);
    }
}

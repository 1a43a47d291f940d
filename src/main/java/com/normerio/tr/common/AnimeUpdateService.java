package com.normerio.tr.common;

import com.normerio.tr.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.AnimeRepository;

/**
 * tr's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through AnimeRepository.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("tr", "AnimeTurkish", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return AnimeRepository.getInstance().refreshAnime(title);
    }

    @Override
    protected void prepare() {
        AnimeRepository.getInstance().loadConfig();
    }
}

package com.normerio.fr.common;

import com.normerio.fr.activity.Main;
import com.normerio.shared.UpdateService;


/**
 * fr's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through NotificationScheduler.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("fr", "AnimeFrench", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return NotificationScheduler.getInstance().refreshAnime(title);
    }
}

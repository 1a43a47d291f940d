package com.normerio.ru.common;

import com.normerio.ru.activity.Main;
import com.normerio.shared.UpdateService;

import app.core.ReminderScheduler;

/**
 * ru's update check: marks the favourite and followed anime that have a new episode and
 * notifies (com.normerio.shared.UpdateService), through ReminderScheduler.
 */
public class AnimeUpdateService extends UpdateService {
    public AnimeUpdateService() {
        super("ru", "AnimeRussian", Main.class);
    }

    @Override
    protected boolean refreshAnime(String title) {
        return ReminderScheduler.getInstance().refreshAnime(title);
    }
}

/*
 * Episode screen whose downloads run as DownloadTask jobs; everything else comes from BaseEpisode.
 */
package com.normerio.it.activity;

import com.normerio.DownloadJob;
import com.normerio.it.common.DownloadTask;
import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {

    @Override
    protected DownloadJob createDownload(String name) {
        // Each call builds a new job for the given name.
        return new DownloadTask(name);
    }
}

/*
 * Gives BaseEpisode the Thai downloader: each download becomes a DownloadTask for the given name.
 */
package com.normerio.th.activity;

import com.normerio.DownloadJob;
import com.normerio.th.common.DownloadTask;
import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {

    @Override
    protected DownloadJob createDownload(String name) {
        return new DownloadTask(name);
    }
}

package com.normerio.it.common;

import com.normerio.DownloadJob;

/**
 * it's download task: downloads the queued episodes of one anime (com.normerio.DownloadJob).
 */
public class DownloadTask extends DownloadJob {
    public DownloadTask(String name) {
        super(name);
    }
}

package com.normerio.de.common;

import com.normerio.DownloadJob;

/**
 * de's download record: downloads the queued episodes of one anime (com.normerio.DownloadJob).
 */
public class DownloadRecord extends DownloadJob {
    public DownloadRecord(String name) {
        super(name);
    }
}

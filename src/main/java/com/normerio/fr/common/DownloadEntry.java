package com.normerio.fr.common;

import com.normerio.DownloadJob;

/**
 * fr's download entry: downloads the queued episodes of one anime (com.normerio.DownloadJob).
 */
public class DownloadEntry extends DownloadJob {
    public DownloadEntry(String name) {
        super(name);
    }
}

/*
 * Episode screen for de in which each download it creates is a DownloadRecord built from the given
 * name.
 */
package com.normerio.de.activity;

import com.normerio.DownloadJob;
import com.normerio.de.common.DownloadRecord;
import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {

    @Override
    protected DownloadJob createDownload(String name) {
        return new DownloadRecord(name);
    }
}

/*
 * Episode screen whose downloads run as DownloadEntry jobs; everything else comes from
 * BaseEpisode.
 */
package com.normerio.fr.activity;

import com.normerio.DownloadJob;
import com.normerio.fr.common.DownloadEntry;
import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {

    @Override
    protected DownloadJob createDownload(String name) {
        return new DownloadEntry(name);
    }
}

/*
 * Adds nothing to BaseEpisode, so its inherited createDownload is used unchanged.
 */
package com.normerio.id.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

/*
 * Episode screen for en that adds nothing to BaseEpisode.
 */
package com.normerio.en.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

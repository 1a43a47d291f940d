/*
 * Episode screen for es that adds nothing to BaseEpisode.
 */
package com.normerio.es.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

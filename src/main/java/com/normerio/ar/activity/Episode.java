/*
 * ar's episode screen, which takes all of its behaviour unchanged from BaseEpisode.
 */
package com.normerio.ar.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

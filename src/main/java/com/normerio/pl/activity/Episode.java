/*
 * pl's episode screen, with all behaviour from BaseEpisode.
 */
package com.normerio.pl.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

/*
 * pt's episode screen, with all behaviour from BaseEpisode.
 */
package com.normerio.pt.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

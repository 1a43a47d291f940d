/*
 * vi's episode screen, with all behaviour taken unchanged from BaseEpisode.
 */
package com.normerio.vi.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

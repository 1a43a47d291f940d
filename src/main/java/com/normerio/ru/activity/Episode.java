/*
 * ru's episode screen, with all behaviour from BaseEpisode.
 */
package com.normerio.ru.activity;

import com.normerio.shared.BaseEpisode;

public class Episode extends BaseEpisode {
}

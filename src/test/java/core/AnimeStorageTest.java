/*
 * Checks AnimeStorage in two ways: a saved Anime round trip under the language given to
 * AppHelper.init, and parsing of the list and detail answers fetched from the proxy that
 * StandIn.server() provides. Stored titles are kept per language, so switching AppHelper to
 * another language hides them.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normerio.AppHelper;
import com.normerio.module.Anime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class AnimeStorageTest {

    @Test
    public void savedAnimeIsReadBackWithItsEpisodesInItsLanguageOnly() {
        AppHelper.init(RuntimeEnvironment.getApplication(), "de");
        Anime anime = new Anime();
        anime.name = "Sternenwind";
        Anime.Episode2 episode = new Anime.Episode2();
        episode.fileName = "Folge 1";
        episode.downloadState = 2;
        episode.progress = 0.5f;
        episode.parts.add("part0");
        anime.episodes.add(episode);
        // Nothing has been saved under this name yet, so load gives null.
        assertNull(AnimeStorage.load("Sternenwind"));

        AnimeStorage.save(anime);
        Anime back = AnimeStorage.load("Sternenwind");
        assertEquals("Folge 1", back.episodes.get(0).fileName);
        assertEquals(2, back.episodes.get(0).downloadState);
        assertEquals(0.5f, back.episodes.get(0).progress, 0f);
        assertEquals("part0", back.episodes.get(0).parts.get(0));
        // hasUpdate stays false until hasNewEpisode is set and written back through update.
        assertFalse(AnimeStorage.hasUpdate("Sternenwind"));
        back.hasNewEpisode = true;
        AnimeStorage.update(back);
        assertTrue(AnimeStorage.hasUpdate("Sternenwind"));

        AppHelper.init(RuntimeEnvironment.getApplication(), "fr");
        // After re-initialising for "fr" the title saved under "de" is not found, so storage is
        // kept per language.
        assertFalse(AnimeStorage.exists("Sternenwind"));
    }

    @Test
    public void listAndDetailProxyAnswersParseIntoAnime() throws Exception {
        com.normerio.StandIn.server();
        AppHelper.init(RuntimeEnvironment.getApplication(), "de");
        // The list URL is listUrlFormat filled with the app name and the encoded base URL.
        String list = AppHelper.fetchText(String.format(AppHelper.listUrlFormat, AppHelper.appName, AppHelper.encodeUrl(AppHelper.baseUrl)));
        List<Anime> animes = AnimeStorage.parseList(list);
        Anime found = animes.get(1);
        assertEquals("Die Uhrmacherin", found.name);
        // Entries parsed from the list carry no episodes; those come only from the detail answer.
        assertTrue(found.episodes.isEmpty());

        String detail = AppHelper.fetchText(String.format(AppHelper.detailUrlFormat, AppHelper.appName, AppHelper.encodeUrl(found.url), AppHelper.encodeUrl(found.name)));
        Anime anime = AnimeStorage.parse(detail);
        assertEquals(2, anime.episodes.size());
        // The detail answer puts the newest episode first, so index 0 of the two is "Folge 2".
        assertEquals("Folge 2", anime.episodes.get(0).fileName);
        assertTrue(anime.episodes.get(0).fileSize > 0);
    }
}

package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sound.SfxPlayer;
import dk.progressivemedia.android.PMAudioAPI;
import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test starts the game anew: the start detects the language again and picks its tables. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {
    /** Starts the game; the language and the mixer sound of effect 11 come from the locale. */
    private static void startsWith(String code, int sound11) {
        GameHost.start().frames(2);
        assertEquals(code, Language.getLanguageCode());
        SfxPlayer.findSound(11);
        assertTrue(PMAudioAPI.IsPlayingAnyOf((short) sound11));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void germanDevicePicksGermanTables() {
        startsWith("de", 111);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchDevicePicksFrenchTables() {
        startsWith("fr", 311);
    }

    @Test
    @Config(qualifiers = "sv-rSE")
    public void swedishDevicePicksSwedishTables() {
        startsWith("se", 611);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void otherLanguagePicksEnglishTables() {
        startsWith("en", 11);
    }
}

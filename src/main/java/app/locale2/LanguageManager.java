/*
 * Maps the device locale to a language index from 0 to 14 and switches the game to that language.
 * detectLanguage only reads the default locale. setLanguage loads no text itself: it resets
 * StringTable with a per-language stream key and gives a second per-language key to Effects, so
 * text is read again from the new source on the next StringTable.getString call. The chosen index
 * is kept in languageIndex, which getLanguageIndex and getLanguageCode read back.
 */
package app.locale2;

import app.game.engine.core.media.Effects;
import java.util.Locale;

public final class LanguageManager {
    /**
     * Index of the active language. It stays -1 until setLanguage accepts a valid index, and while
     * it is -1 getLanguageCode returns null.
     */
    private static int languageIndex = -1;

    /**
     * Checks the lowercase language code from Locale.getDefault against fixed prefixes in order
     * and returns the first match. Any unmatched language, such as "ja", falls back to 0, the same
     * index as English.
     */
    public static int detectLanguage() {
        Locale deviceLocale = Locale.getDefault();
        String lang = deviceLocale.getLanguage();
        if (lang.startsWith("en")) return 0;
        else if (lang.startsWith("de")) return 1;
        else if (lang.startsWith("es")) return 2;
        else if (lang.startsWith("fr")) return 3;
        else if (lang.startsWith("it")) return 4;
        else if (lang.startsWith("da")) return 5;
        else if (lang.startsWith("sv")) return 6;
        else if (lang.startsWith("no")) return 7;
        else if (lang.startsWith("fi")) return 8;
        else if (lang.startsWith("nl")) return 9;
        else if (lang.startsWith("pt")) return 10;
        else if (lang.startsWith("tr")) return 11;
        else if (lang.startsWith("pl")) return 12;
        else if (lang.startsWith("sl")) return 13;
        else if (lang.startsWith("us")) return 14;
        else return 0;
    }

    public static void setLanguage(int lang) {
        // Asking for the language that is already active does nothing, so the cached string block
        // survives repeated calls with the same index.
        if (lang != languageIndex) {
            switch (lang) {
                case 0:
                    // Each case passes one key to StringTable.reset, which drops the cached
                    // strings so the next getString reads the stream opened with this key. It also
                    // passes one key to Effects.setKey.
                    app.locale2.StringTable.reset((short) 133);
                    Effects.setKey((short) -12307);
                    break;
                case 1:
                    app.locale2.StringTable.reset((short) -9097);
                    Effects.setKey((short) 4895);
                    break;
                case 2:
                    app.locale2.StringTable.reset((short) 3400);
                    Effects.setKey((short) -15840);
                    break;
                case 3:
                    app.locale2.StringTable.reset((short) -24943);
                    Effects.setKey((short) 20985);
                    break;
                case 4:
                    app.locale2.StringTable.reset((short) 20266);
                    Effects.setKey((short) -32702);
                    break;
                case 5:
                    app.locale2.StringTable.reset((short) -20736);
                    Effects.setKey((short) 24680);
                    break;
                case 6:
                    app.locale2.StringTable.reset((short) -24329);
                    Effects.setKey((short) 28575);
                    break;
                case 7:
                    app.locale2.StringTable.reset((short) 12754);
                    Effects.setKey((short) -326);
                    break;
                case 8:
                    app.locale2.StringTable.reset((short) -13868);
                    Effects.setKey((short) 1724);
                    break;
                case 9:
                    app.locale2.StringTable.reset((short) 7318);
                    Effects.setKey((short) -11266);
                    break;
                case 10:
                    app.locale2.StringTable.reset((short) 24784);
                    Effects.setKey((short) -20552);
                    break;
                case 11:
                    app.locale2.StringTable.reset((short) 27423);
                    Effects.setKey((short) -23433);
                    break;
                case 12:
                    app.locale2.StringTable.reset((short) 6865);
                    Effects.setKey((short) -10823);
                    break;
                case 13:
                    app.locale2.StringTable.reset((short) 25131);
                    Effects.setKey((short) -21181);
                    break;
                case 14:
                    app.locale2.StringTable.reset((short) 22645);
                    Effects.setKey((short) -26851);
                    break;
                default:
                    // An index outside 0 to 14 returns here before languageIndex is written, so
                    // the previous language and both previous keys stay in place.
                    return;
            }
            // Recorded only after both keys are set, so a later call with the same index is
            // skipped by the check above.
            languageIndex = lang;
        }
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    /**
     * Translates the stored index into the code held in this switch; for example, index 5 gives
     * "dk". Returns null while no language has been set.
     */
    public static String getLanguageCode() {
        switch (languageIndex) {
            case 0: return "en";
            case 1: return "de";
            case 2: return "es";
            case 3: return "fr";
            case 4: return "it";
            case 5: return "dk";
            case 6: return "se";
            case 7: return "no";
            case 8: return "fi";
            case 9: return "nl";
            case 10: return "pt";
            case 11: return "tr";
            case 12: return "pl";
            case 13: return "sl";
            case 14: return "us";
            default: return null;
        }
    }
}

/*
 * Maps the device locale to a language index from 0 to 14 and switches the game's text and
 * localized assets to a chosen index. setLanguage points StringTable at that language's string
 * resource and loads its asset set. It also stores the index, which getLanguage4 and
 * getLanguageCode report.
 */
package app.util;

import app.assets.LocalizedAssets;
import java.util.Locale;

public final class Language {
    /**
     * -1 until setLanguage accepts an index.
     */
    private static int language = -1;

    /**
     * Matches the locale's language code by prefix in a fixed order; for example "de" gives 1, and
     * any code not listed falls back to 0.
     */
    public static int detectLanguage() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.startsWith("en")) return 0;
        if (lang.startsWith("de")) return 1;
        if (lang.startsWith("es")) return 2;
        if (lang.startsWith("fr")) return 3;
        if (lang.startsWith("it")) return 4;
        if (lang.startsWith("da")) return 5;
        if (lang.startsWith("sv")) return 6;
        if (lang.startsWith("no")) return 7;
        if (lang.startsWith("fi")) return 8;
        if (lang.startsWith("nl")) return 9;
        if (lang.startsWith("pt")) return 10;
        if (lang.startsWith("tr")) return 11;
        if (lang.startsWith("pl")) return 12;
        if (lang.startsWith("sl")) return 13;
        if (lang.startsWith("us")) return 14;
        return 0;
    }

    public static void setLanguage(int lang) {
        // Repeating the current index does nothing, so the string cache and loaded assets are
        // kept.
        if (lang == language) return;
        switch (lang) {
            case 0: StringTable.setKey((short) 133); LocalizedAssets.load((short) -12307); break;
            case 1: StringTable.setKey((short) -9097); LocalizedAssets.load((short) 4895); break;
            case 2: StringTable.setKey((short) 3400); LocalizedAssets.load((short) -15840); break;
            case 3: StringTable.setKey((short) -24943); LocalizedAssets.load((short) 20985); break;
            case 4: StringTable.setKey((short) 20266); LocalizedAssets.load((short) -32702); break;
            case 5: StringTable.setKey((short) -20736); LocalizedAssets.load((short) 24680); break;
            case 6: StringTable.setKey((short) -24329); LocalizedAssets.load((short) 28575); break;
            case 7: StringTable.setKey((short) 12754); LocalizedAssets.load((short) -326); break;
            case 8: StringTable.setKey((short) -13868); LocalizedAssets.load((short) 1724); break;
            case 9: StringTable.setKey((short) 7318); LocalizedAssets.load((short) -11266); break;
            case 10: StringTable.setKey((short) 24784); LocalizedAssets.load((short) -20552); break;
            case 11: StringTable.setKey((short) 27423); LocalizedAssets.load((short) -23433); break;
            case 12: StringTable.setKey((short) 6865); LocalizedAssets.load((short) -10823); break;
            case 13: StringTable.setKey((short) 25131); LocalizedAssets.load((short) -21181); break;
            case 14: StringTable.setKey((short) 22645); LocalizedAssets.load((short) -26851); break;
            // An index outside 0..14 leaves the current language and the loaded data unchanged.
            default: return;
        }
        // Set only after a successful switch, so the early return above compares against the last
        // language actually loaded.
        language = lang;
    }

    public static int getLanguage4() { return language; }

    /**
     * Returns null while no language has been set; indexes 5 and 6 give "dk" and "se", which
     * differ from the "da" and "sv" prefixes matched by detectLanguage.
     */
    public static String getLanguageCode() {
        switch (language) {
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

/*
 * Maps the default locale to one of 15 language indexes and switches the string table and network
 * key to match. detectLanguage only reads the locale. setLanguage does the loading and records the
 * index, which getLanguage2 and getLanguageCode then report. Until setLanguage succeeds, the
 * current index is -1 and getLanguageCode returns null.
 */
package app.locale;

import app.net.Network;

import java.util.Locale;

public final class Language {
	private static int currentLanguage = -1;

	public static int detectLanguage() {
		// Extract the language of the default locale
		String loc = Locale.getDefault().getLanguage();

		// Check against supported languages
		final int lang;
		// Prefixes are tested in order and the first match wins; any language not listed falls
		// back to 0.
		if (loc.startsWith("en")) {
			lang = 0;
		} else if (loc.startsWith("de")) {
			lang = 1;
		} else if (loc.startsWith("es")) {
			lang = 2;
		} else if (loc.startsWith("fr")) {
			lang = 3;
		} else if (loc.startsWith("it")) {
			lang = 4;
		} else if (loc.startsWith("da")) {
			lang = 5;
		} else if (loc.startsWith("sv")) {
			lang = 6;
		} else if (loc.startsWith("no")) {
			lang = 7;
		} else if (loc.startsWith("fi")) {
			lang = 8;
		} else if (loc.startsWith("nl")) {
			lang = 9;
		} else if (loc.startsWith("pt")) {
			lang = 10;
		} else if (loc.startsWith("tr")) {
			lang = 11;
		} else if (loc.startsWith("pl")) {
			lang = 12;
		} else if (loc.startsWith("sl")) {
			lang = 13;
		} else if (loc.startsWith("us")) {
			lang = 14;
		} else {
			// Default to English
			lang = 0;
		}

		return lang;
	}

	public static void setLanguage(int lang) {
		// Selecting the current language again skips reloading, so StringTable keeps its cached
		// chunk.
		if (lang == currentLanguage) {
			return;
		}

		// Each case pairs a string-table resource key with a network key; both are set before
		// currentLanguage changes.
		switch (lang) {
		case 0: // English
			StringTable.init((short) 133);
			Network.setKey((short) -12307);
			break;

		case 1: // German
			StringTable.init((short) -9097);
			Network.setKey((short) 4895);
			break;

		case 2: // Spanish
			StringTable.init((short) 3400);
			Network.setKey((short) -15840);
			break;

		case 3: // French
			StringTable.init((short) -24943);
			Network.setKey((short) 20985);
			break;

		case 4: // Italian
			StringTable.init((short) 20266);
			Network.setKey((short) -32702);
			break;

		case 5: // Danish
			StringTable.init((short) -20736);
			Network.setKey((short) 24680);
			break;

		case 6: // Swedish
			StringTable.init((short) -24329);
			Network.setKey((short) 28575);
			break;

		case 7: // Norwegian
			StringTable.init((short) 12754);
			Network.setKey((short) -326);
			break;

		case 8: // Finnish
			StringTable.init((short) -13868);
			Network.setKey((short) 1724);
			break;

		case 9: // Dutch
			StringTable.init((short) 7318);
			Network.setKey((short) -11266);
			break;

		case 10: // Portuguese
			StringTable.init((short) 24784);
			Network.setKey((short) -20552);
			break;

		case 11: // Turkish
			StringTable.init((short) 27423);
			Network.setKey((short) -23433);
			break;

		case 12: // Polish
			StringTable.init((short) 6865);
			Network.setKey((short) -10823);
			break;

		case 13: // Slovene
			StringTable.init((short) 25131);
			Network.setKey((short) -21181);
			break;
			
		case 14: // American
			StringTable.init((short) 22645);
			Network.setKey((short) -26851);
			break;

		// An index outside 0 to 14 leaves the current language and both keys untouched.
		default:
			return;
		}

		currentLanguage = lang;
	}

	public static int getLanguage2() {
		return currentLanguage;
	}

	public static String getLanguageCode() {
		String code;

		switch (currentLanguage) {
		case 0:
			code = "en";
			break;

		case 1:
			code = "de";
			break;

		case 2:
			code = "es";
			break;

		case 3:
			code = "fr";
			break;

		case 4:
			code = "it";
			break;

		// Indexes 5 and 6 return "dk" and "se", not the "da" and "sv" prefixes that detectLanguage
		// matches, so the returned code is not always the locale prefix.
		case 5:
			code = "dk";
			break;

		case 6:
			code = "se";
			break;

		case 7:
			code = "no";
			break;

		case 8:
			code = "fi";
			break;

		case 9:
			code = "nl";
			break;

		case 10:
			code = "pt";
			break;

		case 11:
			code = "tr";
			break;

		case 12:
			code = "pl";
			break;

		case 13:
			code = "sl";
			break;
			
		case 14:
			code = "us";
			break;
			
		default:
			code = null;
		}

		return code;
	}
}

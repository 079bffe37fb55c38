/*
 * Maps the default locale's language to an index from 0 to 14 and applies it. setLanguage gives
 * StringTable a new key and SoundEngine new sound ids, then records the index. getLanguageCode
 * turns the current index back into a two-letter code; indices 5 and 6 give "dk" and "se", not the
 * "da" and "sv" prefixes that detection matched.
 */
package app.tables;

import app.sound2.SoundEngine;
import java.util.Locale;

public final class Language {
	/**
	 * Stays -1 until setLanguage accepts an index from 0 to 14.
	 */
	private static int current = -1;

	public static int detectLanguage() {
		Locale locale = Locale.getDefault();
		String code = locale.getLanguage();

		// The first matching prefix wins: "de" gives 1 and "pt" gives 10, and anything unmatched,
		// such as "ja", falls back to 0.
		return code.startsWith("en") ? 0
				: code.startsWith("de") ? 1
						: code.startsWith("es") ? 2
								: code.startsWith("fr") ? 3
										: code.startsWith("it") ? 4
												: code.startsWith("da") ? 5
														: code.startsWith("sv") ? 6
																: code.startsWith("no") ? 7
																		: code.startsWith("fi") ? 8
																				: code.startsWith("nl") ? 9
																						: code.startsWith("pt") ? 10
																								: code.startsWith("tr") ? 11
																										: code.startsWith("pl") ? 12
																												: code.startsWith("sl") ? 13
																														: code.startsWith("us") ? 14
																																: 0;
	}

	public static void setLanguage(int language) {
		// Reapplying the current index is skipped, so the string cache survives.
		if (language == current)
			return;

		// setKey empties the string cache, so the next getString reloads with the new key.
		switch (language) {
		case 0:
			StringTable.setKey((short) 133);
			SoundEngine.setSoundIds((short) -12307);
			break;
		case 1:
			StringTable.setKey((short) -9097);
			SoundEngine.setSoundIds((short) 4895);
			break;
		case 2:
			StringTable.setKey((short) 3400);
			SoundEngine.setSoundIds((short) -15840);
			break;
		case 3:
			StringTable.setKey((short) -24943);
			SoundEngine.setSoundIds((short) 20985);
			break;
		case 4:
			StringTable.setKey((short) 20266);
			SoundEngine.setSoundIds((short) -32702);
			break;
		case 5:
			StringTable.setKey((short) -20736);
			SoundEngine.setSoundIds((short) 24680);
			break;
		case 6:
			StringTable.setKey((short) -24329);
			SoundEngine.setSoundIds((short) 28575);
			break;
		case 7:
			StringTable.setKey((short) 12754);
			SoundEngine.setSoundIds((short) -326);
			break;
		case 8:
			StringTable.setKey((short) -13868);
			SoundEngine.setSoundIds((short) 1724);
			break;
		case 9:
			StringTable.setKey((short) 7318);
			SoundEngine.setSoundIds((short) -11266);
			break;
		case 10:
			StringTable.setKey((short) 24784);
			SoundEngine.setSoundIds((short) -20552);
			break;
		case 11:
			StringTable.setKey((short) 27423);
			SoundEngine.setSoundIds((short) -23433);
			break;
		case 12:
			StringTable.setKey((short) 6865);
			SoundEngine.setSoundIds((short) -10823);
			break;
		case 13:
			StringTable.setKey((short) 25131);
			SoundEngine.setSoundIds((short) -21181);
			break;
		case 14:
			StringTable.setKey((short) 22645);
			SoundEngine.setSoundIds((short) -26851);
			break;
		default:
			// An out-of-range index changes nothing and leaves current as it was.
			return;
		}

		current = language;
	}

	public static int getLanguage3() {
		return current;
	}

	public static String getLanguageCode() {
		// Stays null while current is -1 or has no case.
		String languageCode = null;

		switch (current) {
		case 0:
			languageCode = "en";
			break;
		case 1:
			languageCode = "de";
			break;
		case 2:
			languageCode = "es";
			break;
		case 3:
			languageCode = "fr";
			break;
		case 4:
			languageCode = "it";
			break;
		case 5:
			languageCode = "dk";
			break;
		case 6:
			languageCode = "se";
			break;
		case 7:
			languageCode = "no";
			break;
		case 8:
			languageCode = "fi";
			break;
		case 9:
			languageCode = "nl";
			break;
		case 10:
			languageCode = "pt";
			break;
		case 11:
			languageCode = "tr";
			break;
		case 12:
			languageCode = "pl";
			break;
		case 13:
			languageCode = "sl";
			break;
		case 14:
			languageCode = "us";
		}

		return languageCode;
	}
}

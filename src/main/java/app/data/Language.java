/*
 * Maps the default locale to a language index from 0 to 14, loads the string and sound tables for
 * a chosen index, and reports the active index and its two-letter code.
 */
package app.data;

import java.util.Locale;

import app.audio.SoundManager;

public final class Language {

	private static int	currentLanguage;

	static {
		// No case matches -1, so the first setLanguage call always loads tables, and
		// getLanguageCode returns null until one succeeds.
		currentLanguage = -1;
	}

	public static int detectLanguage() {
		String locale = Locale.getDefault().getLanguage();
		// Stays 0 when no prefix below matches, so an unknown locale gets the same index as "en".
		int languageCode = 0;
		// Only the language part of the locale is compared, by prefix.
		if ( locale.startsWith( "en" ) ) {
			languageCode = 0;
		}
		else if ( locale.startsWith( "de" ) ) {
			languageCode = 1;
		}
		else if ( locale.startsWith( "es" ) ) {
			languageCode = 2;
		}
		else if ( locale.startsWith( "fr" ) ) {
			languageCode = 3;
		}
		else if ( locale.startsWith( "it" ) ) {
			languageCode = 4;
		}
		else if ( locale.startsWith( "da" ) ) {
			languageCode = 5;
		}
		else if ( locale.startsWith( "sv" ) ) {
			languageCode = 6;
		}
		else if ( locale.startsWith( "no" ) ) {
			languageCode = 7;
		}
		else if ( locale.startsWith( "fi" ) ) {
			languageCode = 8;
		}
		else if ( locale.startsWith( "nl" ) ) {
			languageCode = 9;
		}
		else if ( locale.startsWith( "pt" ) ) {
			languageCode = 10;
		}
		else if ( locale.startsWith( "tr" ) ) {
			languageCode = 11;
		}
		else if ( locale.startsWith( "pl" ) ) {
			languageCode = 12;
		}
		else if ( locale.startsWith( "sl" ) ) {
			languageCode = 13;
		}
		else if ( locale.startsWith( "us" ) ) {
			languageCode = 14;
		}
		return languageCode;
	}

	public static void setLanguage( int language ) {
		if ( language != currentLanguage ) {
			int stringTableKey;
			int soundTableKey;
			// Each index selects a fixed pair of keys, one for the string table and one for the
			// sound table, both narrowed to short below.
			switch ( language ) {
			case 0:
				stringTableKey = 133;
				soundTableKey = -12307;
				break;
			case 1:
				stringTableKey = -9097;
				soundTableKey = 4895;
				break;
			case 2:
				stringTableKey = 3400;
				soundTableKey = -15840;
				break;
			case 3:
				stringTableKey = -24943;
				soundTableKey = 20985;
				break;
			case 4:
				stringTableKey = 20266;
				soundTableKey = -32702;
				break;
			case 5:
				stringTableKey = -20736;
				soundTableKey = 24680;
				break;
			case 6:
				stringTableKey = -24329;
				soundTableKey = 28575;
				break;
			case 7:
				stringTableKey = 12754;
				soundTableKey = -326;
				break;
			case 8:
				stringTableKey = -13868;
				soundTableKey = 1724;
				break;
			case 9:
				stringTableKey = 7318;
				soundTableKey = -11266;
				break;
			case 10:
				stringTableKey = 24784;
				soundTableKey = -20552;
				break;
			case 11:
				stringTableKey = 27423;
				soundTableKey = -23433;
				break;
			case 12:
				stringTableKey = 6865;
				soundTableKey = -10823;
				break;
			case 13:
				stringTableKey = 25131;
				soundTableKey = -21181;
				break;
			case 14:
				stringTableKey = 22645;
				soundTableKey = -26851;
				break;
			default:
				// An index outside 0 to 14 loads nothing and leaves currentLanguage unchanged.
				return;
			}
			// setKey drops the cached string block, so the next getString reads from the new
			// table.
			StringTable.setKey( (short) stringTableKey );
			SoundManager.loadSoundTable( (short) soundTableKey );
			// Recorded only after both loads, so repeating the same index later does nothing.
			currentLanguage = language;
		}
	}

	public static int getCurrentLanguage() {
		return currentLanguage;
	}

	public static String getLanguageCode() {
		String languageCode = null;
		// Codes follow the index order used by setLanguage; an index with no case, such as the
		// initial -1, yields null.
		switch ( currentLanguage ) {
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
			break;
		}
		return languageCode;
	}
}

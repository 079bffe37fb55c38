/*
 * Checks that the default locale picks the matching string table and that an unknown language
 * falls back to English, using a pack from DataReaderTest.loadPack with one single-string table
 * per language. The default locale is shared by the whole JVM, so it is saved and restored around
 * the test.
 */
package app.locale;

import static org.junit.Assert.assertEquals;

import app.data.DataReaderTest;

import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /** A string table record with one chunk holding the one 8-bit string s. */
    private static byte[] strings(String s) {
        // A 10-byte header comes before the characters; each char keeps only its low 8 bits, and
        // the length fits in one byte.
        byte[] b = new byte[10 + s.length()];
        b[0] = 1;
        b[1] = 1;
        b[5] = 1;
        b[7] = (byte) s.length();
        for (int i = 0; i < s.length(); i++) {
            b[10 + i] = (byte) s.charAt(i);
        }
        return b;
    }

    @Test
    public void picksTheDeviceLanguageAndFallsBackToEnglish() throws IOException {
        // The English table goes under 133 and the German one under -9097, in the same order as
        // the records.
        DataReaderTest.loadPack(new short[] { 133, -9097 }, strings("English"), strings("Deutsch"));
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            Language.setLanguage(Language.detectLanguage());
            assertEquals("de", Language.getLanguageCode());
            assertEquals("Deutsch", StringTable.getString(0));
            // xx matches no supported language, so detection must fall back to English.
            Locale.setDefault(new Locale("xx"));
            Language.setLanguage(Language.detectLanguage());
            assertEquals("en", Language.getLanguageCode());
            assertEquals("English", StringTable.getString(0));
        } finally {
            Locale.setDefault(saved);
        }
    }
}

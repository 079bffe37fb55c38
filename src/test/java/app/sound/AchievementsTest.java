package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DataReaderTest;
import app.graphics.texture.Font;
import app.graphics.texture.Texture;
import app.graphics.texture.TextureManager;
import app.locale.StringTable;
import app.storage.Storage;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import dk.progressivemedia.android.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Test
    public void unlockedAchievementSurvivesTheSaveBlob() throws Exception {
        PMActivity.instance = Robolectric.buildActivity(PMGameActivity.class).get();
        // A sprite table of 200 blank sprites on one texture of a format that creates nothing,
        // and a string table of 70 empty strings: what the banner of an unlock reads.
        ByteArrayOutputStream sprites = new ByteArrayOutputStream(), strings = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(sprites), t = new DataOutputStream(strings);
        s.writeShort(200);
        s.writeShort(1);
        s.write(new byte[200 * 16]);
        s.writeByte(1);
        s.writeInt(0);
        t.write(new byte[] { 1, 1, 0, 0, 0, 70 });
        t.write(new byte[70 * 4]);
        DataReaderTest.loadPack(new short[] { 4278, 133 }, sprites.toByteArray(), strings.toByteArray());
        TextureManager.loadData();
        StringTable.init((short) 133);
        Font.initFonts();
        MessagePool.init();
        Achievements.init();
        Offsets.offsetX = 0;

        // Counter 18 needs one hit for badge 10, which unlocks once.
        assertTrue(Achievements.checkAchievement(18));
        assertFalse(Achievements.checkAchievement(18));
        Texture.saveCache();
        Achievements.init();
        Offsets.offsetX = 0;
        assertTrue(Texture.loadCache());
        assertEquals(1 << 10, Offsets.offsetX);
        assertEquals(2, Achievements.counters[18]);

        // A blob cut short inside the counters is refused.
        Storage.write(Arrays.copyOf(Storage.read(), 30));
        assertFalse(Texture.loadCache());
    }
}

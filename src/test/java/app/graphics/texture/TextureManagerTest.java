/*
 * Follows one texture through its life: a GL proxy hands out names and logs deletions, and a pack
 * holding a sprite table in record 4278 and a PNG in record 500 is loaded. Loading texture 0 must
 * create the GL texture with power-of-two sizes, unloading must delete that name and clear the
 * slot, and drawing must load it again under the next name.
 */
package app.graphics.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.data.DataReaderTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
    @Test
    public void textureFromAPackRecordGetsAGlNameAndItsSize() throws Exception {
        // The GL names textures 7, 8, ... and records the names it deletes.
        int[] next = { 7 };
        List<Integer> deleted = new ArrayList<>();
        Canvas.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
            // a[1] is the names array and a[2] the offset into it, as in glGenTextures(n,
            // textures, offset).
            if (m.getName().equals("glGenTextures")) {
                ((int[]) a[1])[(Integer) a[2]] = next[0]++;
            } else if (m.getName().equals("glDeleteTextures")) {
                deleted.add(((int[]) a[1])[(Integer) a[2]]);
            }
            return m.getReturnType() == int.class ? 0 : null;
        });
        // One sprite on texture 0, an encoded 100x60 image in record 500 (format 0).
        ByteArrayOutputStream table = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // The table starts with the sprite count and then the texture count, one each.
        t.writeShort(1);
        t.writeShort(1);
        for (int v : new int[] { 0, 20, 10, 0xff00, 0, 0, 0, 0 }) {
            t.writeShort(v);
        }
        // The texture entry is a format byte, the id of the record holding the image, and one more
        // short: 5 bytes, so the table totals 4 + 16 + 5 = 25.
        t.writeByte(0);
        t.writeShort(500);
        t.writeShort(0);
        // A blank RGB image; only its size is checked.
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        DataReaderTest.loadPack(new short[] { 4278, 500 }, table.toByteArray(), png.toByteArray());
        TextureManager.loadData();

        TextureManager.loadTexture(0);
        Texture texture = TextureManager.textures[0];
        assertEquals(7, texture.glTexture);
        // Sizes round up to powers of two; invWidth is 1/128 in 16.16.
        assertEquals(128, texture.width);
        assertEquals(64, texture.height);
        // 65536 / 128 = 512.
        assertEquals(512, texture.invWidth);

        // Unloading deletes the GL name; drawing creates the texture again under a new one.
        TextureManager.unloadTexture(0);
        // Exactly one name was deleted: the first one handed out.
        assertEquals(List.of(7), deleted);
        assertNull(TextureManager.textures[0]);
        TextureManager.draw(0, 10, 10);
        // 8 shows a fresh glGenTextures call rather than reuse of the deleted 7.
        assertEquals(8, TextureManager.textures[0].glTexture);
    }
}

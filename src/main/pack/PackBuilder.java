import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import javax.imageio.ImageIO;

/**
 * Builds the data pack from its listing: java src/main/pack/PackBuilder.java [listing [pack]].
 * The pack (read by app.data.DataReader): u16 n; n x {s16 id, u32 offset, u32 length}; the
 * records, big-endian. Records with the same bytes are stored once. The lines of the listing are
 * described at the top of records.txt.
 */
public class PackBuilder {
    static final Map<Short, byte[]> records = new LinkedHashMap<>();
    static int[][] sprites = new int[0][];
    /** The glyph width of each font line; font line k draws its glyphs on sprite 459 + k. */
    static final List<Integer> fonts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path in = Path.of(args.length > 0 ? args[0] : "src/main/pack/records.txt");
        Path out = Path.of(args.length > 1 ? args[1] : "src/main/assets/data.pac");
        for (String line : Files.readAllLines(in)) {
            Scanner s = new Scanner(line.replaceAll("#.*", ""));
            if (s.hasNext()) {
                line(s.next(), s);
            }
        }
        spriteTable();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<ByteBuffer, Integer> stored = new LinkedHashMap<>();
        int start = 2 + records.size() * 10;
        DataOutputStream pack = new DataOutputStream(Files.newOutputStream(out));
        pack.writeShort(records.size());
        for (Map.Entry<Short, byte[]> r : records.entrySet()) {
            Integer at = stored.get(ByteBuffer.wrap(r.getValue()));
            if (at == null) {
                at = start + body.size();
                stored.put(ByteBuffer.wrap(r.getValue()), at);
                body.write(r.getValue());
            }
            pack.writeShort(r.getKey());
            pack.writeInt(at);
            pack.writeInt(r.getValue().length);
        }
        body.writeTo(pack);
        pack.close();
        System.out.println(records.size() + " records, " + Files.size(out) + " bytes: " + out);
    }

    static void line(String kind, Scanner s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        short id = kind.equals("sprites") || kind.equals("font") ? 0 : s.nextShort();
        switch (kind) {
            case "sprites": { // FIRST COUNT WIDTH HEIGHT [RRGGBB]
                int first = s.nextInt(), count = s.nextInt(), w = s.nextInt(), h = s.nextInt();
                int rgb = s.hasNext() ? Integer.parseInt(s.next(), 16) : -1;
                if (sprites.length < first + count) {
                    sprites = Arrays.copyOf(sprites, first + count);
                }
                for (int i = first; i < first + count; i++) {
                    sprites[i] = new int[] {w, h, rgb};
                }
                return;
            }
            case "font": { // WIDTHS_ID GLYPHS_ID WIDTH: glyphs 32..126, each WIDTH wide
                short widths = s.nextShort(), glyphs = s.nextShort();
                int w = s.nextInt();
                fonts.add(w);
                byte[] w95 = new byte[95];
                Arrays.fill(w95, (byte) w);
                for (int c = 32; c < 127; c++) {
                    d.writeShort(c);
                }
                put(widths, w95);
                put(glyphs, b.toByteArray());
                return;
            }
            case "strings": { // ID COUNT: block 0 holds "S0".."S<COUNT-1>", block 1 holds "S65536"
                int count = s.nextInt();
                List<String> block0 = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    block0.add("S" + i);
                }
                byte[] b0 = block(block0), b1 = block(List.of("S65536"));
                d.write(new byte[] {1, 2}); // 8-bit chars, 2 blocks
                d.writeShort(0);
                d.writeShort(b0.length); // offsets count from the end of this table
                d.write(b0);
                d.write(b1);
                break;
            }
            case "cosine": // ID: round(cos(deg) * 16384), deg 0..359
                for (int deg = 0; deg < 360; deg++) {
                    d.writeShort((int) Math.round(Math.cos(Math.toRadians(deg)) * 16384));
                }
                break;
            case "sounds": // ID COUNT [FIRST]: sound index i plays mixer sound FIRST + i
                for (int i = 0, n = s.nextInt(), first = s.hasNext() ? s.nextInt() : 0; i < n; i++) {
                    d.writeShort(first + i);
                }
                break;
            case "shorts": // ID VALUES
                while (s.hasNext()) {
                    d.writeShort(s.nextShort());
                }
                break;
            case "ints": // ID VALUES
                while (s.hasNext()) {
                    d.writeInt(s.nextInt());
                }
                break;
            case "intlist": { // ID VALUES; A/B/C packs the lane types A<<14 | B<<20 | C<<26
                List<Integer> v = new ArrayList<>();
                while (s.hasNext()) {
                    int x = 0, shift = 14;
                    for (String lane : s.next().split("/")) {
                        x |= Integer.parseInt(lane) << shift;
                        shift += 6;
                    }
                    v.add(x);
                }
                d.writeInt(0); d.writeInt(4); d.writeInt(v.size());
                d.writeInt(1); d.writeInt(v.size() * 4);
                for (int x : v) {
                    d.writeInt(x);
                }
                d.writeInt(2); d.writeInt(0);
                break;
            }
            case "timeline": { // ID DURATION LOOPSTART(-1 none) TRACKS SLOTS COMMANDS
                int duration = s.nextInt(), loop = s.nextInt(), tracks = s.nextInt(), slots = s.nextInt();
                List<Integer> words = new ArrayList<>();
                while (s.hasNext()) {
                    boolean tween = s.next().equals("t"); // i TRACK PROP TICK VALUE | t TRACK PROP EASING T0 V0 T1 V1
                    int track = s.nextInt(), prop = s.nextInt(), easing = tween ? s.nextInt() : 15;
                    words.add(track << 8 | easing << 4 | prop);
                    for (int i = tween ? 4 : 2; i > 0; i--) {
                        words.add(s.nextInt());
                    }
                }
                d.writeShort(duration);
                d.write(loop >= 0 ? 1 : 0);
                d.write(tracks);
                if (loop >= 0) {
                    d.write(loop);
                }
                d.writeShort(slots);
                d.writeShort(words.size());
                for (int w : words) {
                    d.writeShort(w);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown line: " + kind);
        }
        put(id, b.toByteArray());
    }

    /** One string block: u16 n; n x (u16 length, u16 0); the 8-bit chars. */
    static byte[] block(List<String> strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(strings.size());
        for (String t : strings) {
            d.writeShort(t.length());
            d.writeShort(0);
        }
        for (String t : strings) {
            d.writeBytes(t);
        }
        return b.toByteArray();
    }

    /**
     * Record 4278 and one PNG per sprite: sprite i is texture i, a WIDTH x HEIGHT block (anchor at
     * its centre, flags 0xff00) in its own colour, stored as record 5000 + i, format 0. A font
     * sheet holds its glyphs instead, and a button the code writes nothing on holds its word.
     */
    static void spriteTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(sprites.length);
        d.writeShort(sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            int w = sprites[i][0], h = sprites[i][1];
            for (int v : new int[] {i, w, h, 0xff00, 0, 0, w / 2, h / 2}) {
                d.writeShort(v);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            d.write(0);
            d.writeShort(5000 + i);
            d.writeShort(0);
            int rgb = sprites[i][2] >= 0 ? sprites[i][2] : Color.HSBtoRGB(i * 0.618f % 1, 0.6f, 0.9f);
            boolean font = i >= 459 && i < 459 + fonts.size();
            BufferedImage image = new BufferedImage(sprites[i][0], sprites[i][1],
                    font ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(rgb));
            if (font) {
                glyphs(g, sprites[i][0], sprites[i][1], fonts.get(i - 459));
            } else {
                g.fillRect(0, 0, sprites[i][0], sprites[i][1]);
                String word = word(i);
                if (word != null) { // black or white, whichever stands out from the block
                    Color c = new Color(rgb);
                    g.setColor(c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1400 ? Color.BLACK : Color.WHITE);
                    Font f = new Font(Font.SANS_SERIF, Font.BOLD, sprites[i][1] / 3 + 1);
                    while (g.getFontMetrics(f).stringWidth(word) > sprites[i][0] - 16) {
                        f = f.deriveFont(f.getSize2D() - 1);
                    }
                    g.setFont(f);
                    g.drawString(word, (sprites[i][0] - g.getFontMetrics().stringWidth(word)) / 2,
                            (sprites[i][1] + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            put((short) (5000 + i), png.toByteArray());
        }
        put((short) 4278, b.toByteArray());
    }

    /**
     * Glyphs 32..126 on a transparent sheet, laid out as Font.loadFont reads them: each w wide, 1
     * pixel apart, wrapping to a new row before the sheet's width; rows of height / rows pixels.
     */
    static void glyphs(Graphics2D g, int width, int height, int w) {
        int[] x = new int[95], row = new int[95];
        for (int i = 0, cursor = 0, line = 0; i < 95; i++, cursor += w + 1) {
            if (cursor + w > width) {
                cursor = 0;
                line++;
            }
            row[i] = line;
            x[i] = cursor;
        }
        int pitch = height / (row[94] + 1);
        Font f = new Font(Font.MONOSPACED, Font.PLAIN, pitch);
        while (g.getFontMetrics(f).charWidth('W') > w || g.getFontMetrics(f).getHeight() > pitch) {
            f = f.deriveFont(f.getSize2D() - 1);
        }
        g.setFont(f);
        for (int i = 0; i < 95; i++) {
            g.setClip(x[i], row[i] * pitch, w, pitch - 1);
            g.drawString("" + (char) (32 + i), x[i] + (w - g.getFontMetrics().charWidth(32 + i)) / 2,
                    row[i] * pitch + (pitch - 1 + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
        }
    }

    /** The word on a button placeholder the code writes no text on: what it does, else its id. */
    static String word(int i) {
        if (i >= 255 && i < 330) { // main menu, one per language: screen 4 (badges), play, 5, 1, 9
            return new String[] {"AWARDS", "PLAY", "RANKS", "OPTIONS", "" + i}[(i - 255) / 15];
        }
        switch (i) {
            case 117: return "BACK";
            case 118: return "PAUSE";
            case 178: return "LEFT";
            case 179: return "RIGHT";
            case 180: return "JUMP";
            case 186: case 210: return "SHARE";
            default: return i == 116 || i >= 240 && i < 255 ? "" + i : null;
        }
    }

    static void put(short id, byte[] data) {
        if (records.put(id, data) != null) {
            throw new IllegalArgumentException("record " + id + " given twice");
        }
    }
}

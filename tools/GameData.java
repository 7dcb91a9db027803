import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (one stage, its map, party, NPC, chest, roaming monster, boss, the
 * tables New Game and the battles load, the battle images and sprites, one music track, /s/n.hy and
 * /d/zk.hy) in the layouts the default-package loaders read.
 * Run from the repo: java tools/GameData.java src/main/assets [cjk-font-file]
 */
public class GameData {
    interface Body { void write(DataOutputStream d) throws IOException; }

    static Path root;
    static Font cjk;
    /**
     * Glyph index by character, in first-use order. font() writes the bitmaps in the same order,
     * so index n's bitmap starts at byte 24 × n.
     */
    static final Map<Character, Integer> glyphs = new LinkedHashMap<>();

    // Labels of /d/zk.hy by id, named after what their callers show; a number where no caller says
    static final String[] LABELS = ("状态|1|物品|任务|系统|存档|音量|帮助|退出|凌墨枫|林昊天|梦瑶|丢丢兔|使用|装备|鉴定|丢弃|专用"
            + "|需要等级|等级|生命|魔力|经验|攻击|防御|暴击|闪避|速度|回魔|回血|30|复活并恢复生命|未鉴定|确定返回标题？|34"
            + "|确定存档？|覆盖存档？|存档成功|存档失败|购买|出售|41|数量|售价|44|45|46|47|48|49|50|51|鉴定费用|确定鉴定？|无"
            + "|属性变化|当前|使用后|已阵亡|59|60|61|技能1|技能2|技能3|技能4|技能5|技能6|技能7|技能8|技能9|技能10|技能11"
            + "|技能12|技能13|技能14|技能15|？？？|78|物品|道具|装备一|装备二|装备三|装备四|全部|86|境界|精魄|胜利|失败|技能"
            + "|商店|全体|行动|等待|特殊|逃跑|物品|商店|商城|商店|散人|灵虚|和合|元婴|空冥|履霜|渡劫|寂灭|大乘|上仙|境界|无")
            .split("\\|");

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]);
        String font = args.length > 1 ? args[1] : "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
        // the bitmap-hinted face of a collection, where there is one, gives the clearest 12 px glyphs
        for (Font f : Font.createFonts(new File(font)))
            if (cjk == null || f.getFontName().contains("Sharp")) cjk = f;
        images();
        sprites();
        battle();
        stage();
        tables();
        // Must run last: zk.hy holds bitmaps for every glyph glyphString has numbered, including
        // those of i.hy, e.hy and b.hy from tables().
        font();
    }

    // ---- files and encodings

    static void put(String path, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        // Paths are given from "/". Dropping the slash keeps them under root, since resolving an
        // absolute path would ignore root.
        Path p = root.resolve(path.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, b.toByteArray());
    }

    static void bytes(DataOutputStream d, int... v) throws IOException {
        // writeByte keeps the low 8 bits, so -1 becomes 0xFF and 256 would become 0.
        for (int x : v) d.writeByte(x);
    }

    static void shorts(DataOutputStream d, int... v) throws IOException {
        // Big-endian, low 16 bits only.
        for (int x : v) d.writeShort(x);
    }

    /** A glyph string of zk.hy: s16 length, then one s16 glyph index per character. */
    static void glyphString(DataOutputStream d, String s) throws IOException {
        d.writeShort(s.length());
        // A new character takes the next index, so indices stay dense from 0; if "木剑" were the
        // first string, it would get 0 and 1.
        for (char c : s.toCharArray()) d.writeShort(glyphs.computeIfAbsent(c, k -> glyphs.size()));
    }

    /**
     * Writes an image as .p: the 8-bit indexed PNG that ImageIO makes, less what
     * GameAssets.loadCompressedImage puts back (signature, IHDR, PLTE length and type, IEND).
     */
    static void image(String path, BufferedImage argb) throws IOException {
        int w = argb.getWidth(), h = argb.getHeight();
        int[] px = argb.getRGB(0, 0, w, h, null, 0, w);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < px.length; i++) {
            // Every fully transparent pixel becomes 0, so all of them share one palette entry.
            int c = px[i] >>> 24 == 0 ? 0 : px[i];
            if (!colours.contains(c)) colours.add(c);
            px[i] = colours.indexOf(c);
        }
        // A one-colour image still gets two entries; the spare one is 0, transparent black.
        int n = Math.max(2, colours.size());
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < colours.size(); i++) {
            int c = colours.get(i);
            r[i] = (byte) (c >> 16); g[i] = (byte) (c >> 8); b[i] = (byte) c; a[i] = (byte) (c >>> 24);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, n, r, g, b, a));
        img.getRaster().setPixels(0, 0, w, h, px);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png.toByteArray()));
        // Skips the 8-byte PNG signature.
        in.skipBytes(8);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream pd = new DataOutputStream(payload);
        int entries = -1;
        while (true) {
            int len = in.readInt();
            byte[] type = new byte[4], data = new byte[len];
            in.readFully(type);
            in.readFully(data);
            int crc = in.readInt();
            String t = new String(type, "ISO-8859-1");
            if (t.equals("IEND")) break;
            // IHDR is dropped and put back by the loader, so the image must be 8-bit (byte 8),
            // palette type 3 (byte 9) and not interlaced (byte 12).
            if (t.equals("IHDR") && (data[8] != 8 || data[9] != 3 || data[12] != 0))
                throw new IOException(path + ": not 8-bit indexed");
            // PLTE keeps its data and CRC but loses its length and type, which the loader puts
            // back. Chunks before PLTE are dropped; those after it are kept whole.
            if (t.equals("PLTE")) {
                entries = len / 3;
                pd.write(data);
                pd.writeInt(crc);
            } else if (entries > 0) {
                pd.writeInt(len);
                pd.write(type);
                pd.write(data);
                pd.writeInt(crc);
            }
        }
        // The count goes out as one byte, so an image may use at most 255 colours, transparent
        // counted once; 256 would wrap to 0.
        if (entries < 1 || entries > 255) throw new IOException(path + ": palette " + entries);
        int palette = entries;
        put(path + ".p", d -> {
            // The length covers the 5 header bytes (width, height, palette count) plus the
            // payload, so a 100-byte payload gives 105.
            d.writeInt(5 + payload.size());
            shorts(d, w, h);
            bytes(d, palette);
            d.write(payload.toByteArray());
        });
    }

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D pen(BufferedImage img, int rgb) {
        Graphics2D g = img.createGraphics();
        // new Color(int) drops the top byte, so every pen is opaque.
        g.setColor(new Color(rgb));
        return g;
    }

    static BufferedImage rect(int w, int h, int rgb) {
        BufferedImage img = canvas(w, h);
        pen(img, rgb).fillRect(0, 0, w, h);
        return img;
    }

    static BufferedImage oval(int w, int h, int rgb) {
        BufferedImage img = canvas(w, h);
        pen(img, rgb).fillOval(0, 0, w, h);
        return img;
    }

    /** A triangle in the w by h cell at x, pointing right, down or up (dir 0, 1, 2). */
    static void triangle(Graphics2D g, int x, int w, int h, int dir) {
        int[][] p = dir == 0 ? new int[][] {{0, w, 0}, {0, h / 2, h}}
                  : dir == 1 ? new int[][] {{0, w, w / 2}, {0, 0, h}} : new int[][] {{0, w, w / 2}, {h, h, 0}};
        // Only x is shifted; the cell's top is always row 0.
        for (int i = 0; i < 3; i++) p[0][i] += x;
        g.fillPolygon(p[0], p[1], 3);
    }

    /** A strip of equal cells, each holding one character of text. */
    static BufferedImage strip(String text, int cw, int h, int rgb, Font f) {
        BufferedImage img = canvas(cw * text.length(), h);
        Graphics2D g = pen(img, rgb);
        g.setFont(f);
        // digits are centred vertically in the cell
        java.awt.Rectangle box = f.createGlyphVector(g.getFontRenderContext(), "0").getPixelBounds(null, 0, 0);
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            g.drawString(s, i * cw + (cw - g.getFontMetrics().stringWidth(s)) / 2, (h - box.height) / 2 - box.y);
        }
        return img;
    }

    /** Writes a word centred in the w by h box at x, y. */
    static void word(BufferedImage img, int x, int y, int w, int h, int rgb, String word) {
        Graphics2D g = pen(img, rgb);
        g.setFont(cjk.deriveFont(12f));
        // For a 20 px box, the baseline falls at y + 15.
        g.drawString(word, x + (w - g.getFontMetrics().stringWidth(word)) / 2, y + (h + 10) / 2);
    }

    static BufferedImage button(int rgb, String word) {
        BufferedImage img = rect(40, 20, rgb);
        word(img, 0, 0, 40, 20, 0xFFFFFF, word);
        return img;
    }

    /**
     * Font 1 of Painter.drawNumber: 13 by 18 digits, then the popup's sign at x 130 (a damage's
     * minus, a heal's plus) and the counter badge's slash at 141.
     */
    static BufferedImage font1(int rgb, String sign) {
        Font f = new Font(Font.MONOSPACED, Font.BOLD, 18);
        // 153 = ten 13 px digits (130), the 11 px sign and the 12 px slash.
        BufferedImage img = canvas(153, 18);
        Graphics2D g = pen(img, rgb);
        g.drawImage(strip("0123456789", 13, 18, rgb, f), 0, 0, null);
        g.drawImage(strip(sign, 11, 18, rgb, f), 130, 0, null);
        g.drawImage(strip("/", 12, 18, rgb, f), 141, 0, null);
        return img;
    }

    // ---- images read through loadCompressedImage outside sprites

    static void images() throws IOException {
        image("/u/y", button(0x2E8B3A, "确定"));
        image("/u/n", button(0xB03030, "返回"));
        BufferedImage img = canvas(14, 11);
        triangle(pen(img, 0xF0D020), 0, 14, 11, 0);
        image("/u/c", img);
        img = canvas(18, 16);
        triangle(pen(img, 0xF08020), 0, 18, 16, 1);
        image("/u/d", img);
        // battle frame pieces (ResourceLoader.drawFrame): corner, top edge, left edge
        img = canvas(48, 16);
        Graphics2D g = pen(img, 0xC8A050);
        g.fillRect(0, 0, 32, 2);
        g.fillRect(0, 0, 2, 16);
        g.fillRect(32, 0, 2, 16);
        image("/u/e", img);
        image("/u/mon", oval(12, 12, 0xE8C020));
        // corner mark, then the arrows drawn at x 14 (more), 25 (less) and 36
        img = canvas(47, 11);
        g = pen(img, 0xFFFFFF);
        g.setStroke(new BasicStroke(2));
        g.drawPolyline(new int[] {1, 1, 11}, new int[] {11, 1, 1}, 3);
        g.setColor(new Color(0x30C030));
        triangle(g, 14, 11, 11, 2);
        g.setColor(new Color(0xE03030));
        triangle(g, 25, 11, 11, 1);
        g.setColor(new Color(0xA0A0A0));
        g.fillRect(36, 4, 11, 3);
        image("/u/a", img);
        Font mono = new Font(Font.MONOSPACED, Font.BOLD, 10);
        image("/u/n2", strip("0123456789/+%×", 7, 9, 0x2F132E, mono));
        image("/f/n1", font1(0xFFE040, "-"));
        // equipment slot icons, six to a row: members' first slots 0..2, then slots 3..5
        img = canvas(96, 16);
        int[] icons = {0x3060E0, 0xD03030, 0xE060C0, 0x20A0A0, 0xA07030, 0x9040C0};
        for (int i = 0; i < 6; i++) {
            g = pen(img, icons[i]);
            g.fillOval(i * 16 + 2, 2, 12, 12);
        }
        image("/u/p", img);
        // title screen (GameCanvas.titleImage, 360x640 as the title filters cut 160 rows), logo and
        // menu edge icon (logoImage, a 30x32 cell), falling leaves (Effects, two 20x9 cells)
        BufferedImage title = canvas(360, 640);
        pen(title, 0xF4E7A0).fillOval(200, 40, 120, 120);
        // Written as an ordinary ARGB PNG, not in the stripped .p form of image().
        put("/l/t.png", d -> ImageIO.write(title, "png", d));
        BufferedImage logo = canvas(30, 32);
        triangle(pen(logo, 0xE05020), 0, 30, 32, 0);
        put("/l/g.png", d -> ImageIO.write(logo, "png", d));
        img = canvas(40, 9);
        pen(img, 0x4CAF50).fillOval(1, 1, 18, 7);
        pen(img, 0xE08A20).fillOval(21, 1, 18, 7);
        image("/l/ye", img);
        // tileset: tile 0 grass, tile 1 wall; the overlay set: tile 0 a bush
        img = rect(32, 16, 0x50A040);
        pen(img, 0x707070).fillRect(16, 0, 16, 16);
        image("/m/0m", img);
        img = canvas(16, 16);
        pen(img, 0x2F6A25).fillOval(2, 2, 12, 12);
        image("/m/0c", img);
    }

    // ---- sprites /n/<id>.hy + .p

    /**
     * One part, one frame showing it with its bottom centre on the sprite's position, and seqs
     * one-frame sequences. Boxes are {bottom dy, left dx, right dx, top dy}.
     */
    static void sprite(int id, BufferedImage img, int[] hit, int[] body, int seqs) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[][] one = new int[seqs][];
        // All sequences share one {0} array, so each shows frame 0; the array is only read.
        Arrays.fill(one, new int[] {0});
        // Placement {part 0, no transform, -w/2, -h} puts the bottom centre on the position, so a
        // 16 by 24 image sits at (-8, -24).
        sprite(id, img, new int[][] {{h, w, 0, 0}}, new int[][][] {{hit, body, {0, 0, -w / 2, -h}}}, one);
    }

    /**
     * Parts {h, w, srcX, srcY}; frames {hit box, body box, placements {part, xform, dx, dy}...};
     * sequences as the frame shown at each step (each step lasts two draws).
     */
    static void sprite(int id, BufferedImage img, int[][] parts, int[][][] frames, int[][] seqs) throws IOException {
        image("/n/" + id, img);
        put("/n/" + id + ".hy", d -> {
            bytes(d, parts.length);
            // Every field is written as one byte, so values must lie in -128..255.
            for (int[] p : parts) bytes(d, p);
            bytes(d, frames.length);
            for (int[][] f : frames) {
                // The entry count covers the hit and body boxes as well as the placements.
                bytes(d, f.length);
                for (int[] e : f) bytes(d, e);
            }
            bytes(d, seqs.length);
            for (int[] s : seqs) {
                // The count is twice the steps: a byte 1 per step, then the frame indices. For
                // example, {0, 1, 2} writes 6, 1, 1, 1, 0, 1, 2.
                bytes(d, 2 * s.length);
                for (int f : s) bytes(d, 1);
                bytes(d, s);
            }
        });
    }

    /**
     * A battle sprite from a strip of w by h cells, frame i showing cell i with its bottom centre
     * on the position. Only the frame strike has a hit box: the battle (EntityCollision.canAct)
     * lands a hit at each step whose frame has one.
     */
    static void cells(int id, BufferedImage img, int w, int strike, int[]... seqs) throws IOException {
        // Trailing pixels that do not fill a whole cell are left out of n.
        int h = img.getHeight(), n = img.getWidth() / w;
        int[][] parts = new int[n][];
        int[][][] frames = new int[n][][];
        for (int i = 0; i < n; i++) {
            int[] box = {0, -w / 2, w / 2, -h};
            parts[i] = new int[] {h, w, i * w, 0};
            // A frame other than strike gets an all-zero hit box, and strike -1 leaves every frame
            // without one. For w 24 and h 24, the box is {0, -12, 12, -24}.
            frames[i] = new int[][] {i == strike ? box : new int[4], box, {i, 0, -w / 2, -h}};
        }
        sprite(id, img, parts, frames, seqs);
    }

    static final int[] PARTY = {0x3060E0, 0xD03030, 0xE060C0, 0xF0A030};

    static void sprites() throws IOException {
        int[] feet = {0, -6, 6, -8}, none = {0, 0, 0, 0};
        for (int m = 0; m < 4; m++) sprite(m, oval(16, 24, PARTY[m]), feet, feet, 12);
        sprite(4, oval(24, 16, 0xF8F8F8), none, none, 8);
        // the mount (GameAssets.leftSprite, script opcode 25): a cloud the leader rides 28 px above
        sprite(5, oval(36, 28, 0xC8E0F8), none, none, 8);
        sprite(6, rect(8, 16, 0xF0D000), none, none, 8);
        sprite(12, oval(8, 8, 0x90D0F0), none, none, 1);
        // NPC and chest: the hit box (where the leader can talk or open) is the body box plus 12 px,
        // more than a step, as EntityCollision tests it before the step is taken
        int[] near = {12, -20, 20, -24}, body = {0, -8, 8, -12};
        sprite(20, oval(16, 24, 0x40D0E0), near, body, 4);
        sprite(21, rect(16, 12, 0xA06020), near, body, 1);
        BufferedImage img = canvas(16, 16);
        triangle(pen(img, 0x8020A0), 0, 16, 16, 2);
        // the hit box of a roaming monster is the area in which it chases the party
        sprite(22, img, new int[] {48, -48, 48, -64}, new int[] {0, -8, 8, -14}, 7);
        // the boss (script event 11), on the map and in its battle: a talkable object, so every
        // frame keeps the hit box; its battle actions 0..6 are one step each
        img = canvas(32, 32);
        triangle(pen(img, 0xC02020), 0, 32, 32, 2);
        sprite(23, img, new int[] {12, -28, 28, -44}, new int[] {0, -14, 14, -28}, 7);
    }

    // ---- battle (ResourceLoader.loadBattleImages, createSprites, setSkillEffect)

    static void battle() throws IOException {
        image("/f/0m", rect(360, 160, 0x4A7A30));
        // command menu: slots 0..5 run actions 5, 0, 1, 2, 3, 4 (menuActions); /f/ui holds the lit
        // cells (two of 29 px, then 26 px from x 58), sprite 100 the unlit cross round the centre,
        // with slot 0 only in sequence 1; cells at cursorOffsets + (167, 227), less the cross's
        // corner (133, 165)
        String[] words = {"特殊", "攻击", "技能", "物品", "商店", "逃跑"};
        int[][] at = {{33, 0}, {33, 61}, {0, 62}, {34, 30}, {69, 62}, {34, 94}};
        BufferedImage ui = canvas(162, 29), cross = canvas(96, 121);
        // i++ < 2 tests the old i, so cells start at x 0, 29, 58, 84, 110 and 136, and the last
        // ends at 162, the strip's width.
        for (int i = 0, x = 0; i < 6; x += i++ < 2 ? 29 : 26) {
            int w = i < 2 ? 29 : 26;
            pen(ui, 0xE0B040).fillRect(x, 0, w, 29);
            word(ui, x, 0, w, 29, 0x2F132E, words[i]);
            // Each unlit cell is a pixel narrower and shorter than its lit one.
            pen(cross, 0x203050).fillRect(at[i][0], at[i][1], w - 1, w - 1);
            word(cross, at[i][0], at[i][1], w, w, 0xA0B0C0, words[i]);
        }
        image("/f/ui", ui);
        int[] none = new int[4];
        // Part 0 is the cross below its top 30 rows. Part 1 is slot 0's cell at (33, 0), placed at
        // (-47 + 33, -45 - 30) = (-14, -75) so it lands where it lies in the cross.
        sprite(100, cross, new int[][] {{91, 96, 0, 30}, {29, 29, 33, 0}},
                new int[][][] {{none, none, {0, 0, -47, -45}}, {none, none, {0, 0, -47, -45}, {1, 0, -14, -75}}},
                new int[][] {{0}, {1}});
        // gauge pips of members 0..2 and of the enemies, on the rim centred at (180, 50)
        for (int i = 0; i < 4; i++) {
            BufferedImage img = canvas(10, 10);
            triangle(pen(img, i < 3 ? PARTY[i] : 0x8020A0), 0, 10, 10, i < 3 ? 1 : 2);
            image("/f/bh" + i, img);
        }
        image("/f/r", rect(120, 6, 0xE8E0C0));
        // party bar columns, portraits (the selected member) and banners (the others)
        BufferedImage bar = canvas(48, 47);
        for (int m = 0; m < 3; m++) {
            pen(bar, PARTY[m]).fillRect(m * 16 + 2, 4, 12, 39);
            BufferedImage img = canvas(48, 64);
            pen(img, PARTY[m]).fillRoundRect(0, 0, 48, 64, 16, 16);
            image("/f/h" + m, img);
            img = canvas(40, 52);
            pen(img, new Color(PARTY[m]).darker().getRGB()).fillRoundRect(0, 0, 40, 52, 12, 12);
            image("/f/ah" + m, img);
        }
        image("/f/n", bar);
        // popup graphics: miss and crit badges, crit digits (16 by 22, crit sign at 160), heal digits
        BufferedImage img = rect(40, 44, 0x606060);
        pen(img, 0xC03030).fillRect(0, 22, 40, 22);
        word(img, 0, 0, 40, 22, 0xFFFFFF, "未中");
        word(img, 0, 22, 40, 22, 0xFFFFFF, "暴击");
        image("/f/n0", img);
        // "!" is the eleventh cell, at 10 × 16 = 160.
        image("/f/n3", strip("0123456789!", 16, 22, 0xFF8020, new Font(Font.MONOSPACED, Font.BOLD, 22)));
        image("/f/n4", font1(0x60E060, "+"));
        // members 101..103: frame 0 stands, 1 strikes (the only hit), 2 lies down; actions 0 idle,
        // 1 wind-up (also the skill caster's), 2 strike, 3 hurt, 4, 5 dodge, 6 down
        for (int m = 0; m < 3; m++) {
            img = canvas(72, 24);
            Graphics2D g = pen(img, PARTY[m]);
            g.fillOval(4, 0, 16, 24);
            g.fillOval(28, 0, 16, 24);
            g.fillRect(24, 10, 10, 4);
            pen(img, 0x808080).fillOval(48, 16, 24, 8);
            cells(101 + m, img, 24, 1, new int[] {0}, new int[] {0, 0}, new int[] {0, 1}, new int[] {0},
                    new int[] {0}, new int[] {0}, new int[] {2});
        }
        // damage popups: sequences 0..3 hits on enemies, 4 on a member, 5 a defeat
        int[] sparks = {0xFFF060, 0xFFC040, 0xFFFFFF, 0xFF9020, 0xFF4040, 0x909090};
        img = canvas(96, 16);
        for (int i = 0; i < 6; i++) pen(img, sparks[i]).fillOval(i * 16, 0, 16, 16);
        // 96 / 16 gives six frames, and strike -1 means no popup frame has a hit box.
        cells(104, img, 16, -1, new int[] {0, 0}, new int[] {1, 1}, new int[] {2, 2}, new int[] {3, 3},
                new int[] {4, 4}, new int[] {5, 5});
        // skill overlays (sk.hy column 3; b_sk.hy's for the boss): a burst whose last step hits
        int[] bursts = {0x80E0FF, 0xFF5030};
        for (int i = 0; i < 2; i++) {
            img = canvas(64, 32);
            Graphics2D g = pen(img, bursts[i]);
            g.fillOval(8, 16, 16, 16);
            g.fillOval(32, 0, 32, 32);
            cells(105 + i, img, 32, 1, new int[] {0, 0, 0, 1});
        }
        img = canvas(24, 24);
        Graphics2D g = pen(img, 0x40E070);
        g.fillRect(8, 0, 8, 24);
        g.fillRect(0, 8, 24, 8);
        cells(114, img, 24, -1, new int[] {0, 0, 0});
        // status icons 0..5
        int[] marks = {0x40C040, 0xA040E0, 0x4080FF, 0xE0E040, 0xFF6060, 0x40E0E0};
        img = canvas(72, 12);
        for (int i = 0; i < 6; i++) pen(img, marks[i]).fillRect(i * 12, 0, 12, 12);
        cells(205, img, 12, -1, new int[] {0}, new int[] {1}, new int[] {2}, new int[] {3}, new int[] {4}, new int[] {5});
    }

    // ---- stage 0: world, map, script, strings

    static final int COLS = 24, ROWS = 32;

    static void stage() throws IOException {
        // walls (cell 0, tile 1) round the edge and a hedge (wall plus overlay bush) above the start
        byte[] tiles = new byte[ROWS * COLS * 2], cells = new byte[ROWS * COLS];
        for (int i = 0; i < cells.length; i++) {
            int x = i % COLS, y = i / COLS;
            boolean hedge = y == 5 && x >= 3 && x <= 10;
            cells[i] = (byte) (hedge || x == 0 || y == 0 || x == COLS - 1 || y == ROWS - 1 ? 0 : -1);
            tiles[2 * i] = (byte) (cells[i] == 0 ? 1 : 0);
            tiles[2 * i + 1] = (byte) (hedge ? 0 : 63);
        }
        put("/m/0.hy", d -> {
            // Width and height go out as single bytes, so neither may pass 255.
            bytes(d, COLS, ROWS);
            d.write(tiles);
            d.write(cells);
        });
        int[] cull = {64, -64, 64, -64};
        put("/w/0.hy", d -> {
            // The last byte, 10, equals the number of objects written below: four members, the
            // NPC, chest, monster, boss and two villagers.
            bytes(d, 0, 0, 0, 10);
            // moveParty puts the party at the focus point; these y values only make the load-time
            // sort by y draw the leader last, on top of the members stacked under it
            for (int m = 0; m < 4; m++) object(d, m, 96, 131 - m, 1, 16, cull, m);
            object(d, 20, 160, 128, 0, 8, cull, 10);
            object(d, 21, 96, 208, 0, 32, cull, 1, 4, 0, 1);
            object(d, 22, 264, 380, 0, 4, cull, 1, 1, 0, 30, 0);
            object(d, 23, 304, 160, 0, 8, cull, 11);
            // two more villagers, left of the start: events 12 (the mount) and 13 (the ending)
            object(d, 20, 48, 128, 0, 8, cull, 12);
            object(d, 20, 48, 176, 0, 8, cull, 13);
        });
        put("/s/e0.hy", d -> {
            bytes(d, 1, 0);
            // the boss (event 11): its words, then the boss battle {0, 2, count, boss ids}; the
            // script stands at {4} while the battle runs; event 12 gives a 生命药, then the mount {25};
            // event 13 ends on the scene of {20, 1}
            byte[][] cmds = {{0, 1, 0}, {2, 0, 0, 0}, {2, 0, 0, 1}, {7, 1}, {0, 0}, {3, 10, -1}, {2, 0, 0, 2}, {4},
                    {3, 11, -1}, {2, 0, 0, 3}, {0, 2, 1, 0, -1, -1}, {4}, {3, 12, -1}, {5, 0, 4, 0, 1}, {25}, {4},
                    {3, 13, -1}, {20, 1}};
            // An int count, then each command as a length byte and its bytes.
            d.writeInt(cmds.length);
            for (byte[] c : cmds) {
                d.writeByte(c.length);
                d.write(c);
            }
            String[] texts = {"$凌墨枫：就从这个村子出发吧。", "$林昊天：那边有位村民，去问问路。",
                    "$村民：东南边有只小妖在游荡，$小心！南边还有个宝箱，$东边的妖王更凶。", "$妖王：竟敢闯到我这里，$受死吧！"};
            d.writeInt(texts.length);
            // writeUTF writes modified UTF-8 behind a two-byte length, so a text may take at most
            // 65535 bytes.
            for (String t : texts) d.writeUTF(t);
        });
        put("/s/n.hy", d -> {
            bytes(d, 0, 2);
            d.writeUTF("序章 启程");
            d.writeUTF("与村民交谈，打开南边的宝箱。");
            bytes(d, 0);
        });
    }

    /** A world object: type, position, then data = {sequence, flags, cull box, rest...}. */
    static void object(DataOutputStream d, int type, int x, int y, int seq, int flags, int[] cull, int... rest)
            throws IOException {
        bytes(d, type);
        shorts(d, x, y);
        // The length byte counts seq, flags, the four cull bytes and rest, so a villager with rest
        // {10} writes 7.
        bytes(d, 6 + rest.length, seq, flags);
        bytes(d, cull);
        bytes(d, rest);
    }

    // ---- tables New Game and the first battle load

    static void tables() throws IOException {
        put("/d/r.hy", d -> {
            // Three rows of 11 shorts; both ints must match the rows below.
            d.writeInt(3);
            d.writeInt(11);
            shorts(d, 40, 20, 60, 30, 5, 15, 10, 3, 0, 0, 0);
            shorts(d, 36, 24, 56, 30, 5, 15, 10, 3, 0, 0, 0);
            shorts(d, 30, 16, 50, 40, 5, 16, 10, 3, 0, 0, 0);
        });
        String[][] names = {{"木剑", "妖刀"}, {"布衣"}, {"布鞋"}, {"护符"},
                {"生命药", "魔力药", "复活药", "生命药二", "魔力药二", "复活药二", "生命药三", "魔力药三", "复活药三"}};
        // equipment rows: owner, level, quantity, attribute, value, extra pairs (1..9 = not yet
        // appraised), pairs; 妖刀 (the boss's drop) carries one unappraised pair, crit +5
        int[][][] equip = {{{-1, 1, 0, 0, 5, 0}, {-1, 1, 0, 0, 8, 1, 6, 5}}, {{-1, 1, 0, 1, 5, 0}}, {{-1, 1, 0, 5, 2, 0}},
                {{-1, 1, 0, 2, 20, 0}}};
        put("/d/i.hy", d -> {
            for (int t = 0; t < 5; t++) {
                // Per category: the name count, the names as glyph strings, then one
                // length-prefixed row of shorts per name, in the order of names.
                bytes(d, names[t].length);
                for (String n : names[t]) glyphString(d, n);
                for (int row = 0; row < names[t].length; row++) {
                    // The attribute cycles 10, 11, 12 by row and the value rises 20 every three
                    // rows. Row 0 gives 10, 30; row 4 (魔力药二) gives 11, 50; row 8 gives 12, 70.
                    int[] v = t < 4 ? equip[t][row] : new int[] {-1, 1, 0, 10 + row % 3, 30 + row / 3 * 20};
                    bytes(d, v.length);
                    shorts(d, v);
                }
            }
        });
        // the shop (system menu, 商店; the battle's 商店 lists category 4): {item id, price}
        put("/d/s.hy", d -> {
            // 7 pairs, the 14 shorts below.
            bytes(d, 7);
            shorts(d, 0, 60, 100, 50, 200, 40, 300, 200, 400, 10, 401, 15, 402, 50);
        });
        put("/d/sk.hy", d -> {
            bytes(d, 15);
            // Labels 62..76 are 技能1..技能15, so moving a label renames skills.
            for (int i = 0; i < 15; i++) d.writeUTF(LABELS[62 + i]);
            // 13 shorts per row, as written below.
            bytes(d, 13);
            // targets follow PartyState.setSkillDescription: 1 one enemy, 2 all enemies, -1 one ally;
            // overlay sprite 105, one on the target, or 12 placed by effectOffsets on all enemies
            int[] targets = {1, 1, 1, 2, 1, 1, 2, 1, 1, 2, -1, 2, -1, 2, 2}, levels = {1, 3, 5, 8, 12};
            for (int i = 0; i < 15; i++)
                shorts(d, targets[i], 5 + i, 20 + i * 5, 105, 0, 0, 1, levels[i % 5], -1, 0, 0,
                        targets[i] == 2 ? 12 : 1, -1);
        });
        // boss 0's one skill: all members, 30 damage, overlay 106, shake
        put("/d/b_sk.hy", d -> {
            // 13 again counts the shorts below.
            bytes(d, 1, 1, 13);
            shorts(d, 12, 0, 30, 106, 0, 0, 0, 0, -1, 0, 0, 1, 1);
        });
        put("/d/e.hy", d -> {
            bytes(d, 1);
            glyphString(d, "小妖");
            bytes(d, 11);
            // As in b.hy's row, the tenth value is the sprite: here 22, the roaming monster.
            shorts(d, 20, 5, 30, 0, 5, 10, 5, -1, 24, 22, 1);
        });
        put("/d/b.hy", d -> {
            bytes(d, 1);
            glyphString(d, "妖王");
            bytes(d, 24);
            // atk, def, HP/10, -, evade, speed, crit, status, bar offset, sprite, divisor, level,
            // skill %, -, -, (status at run time), -, exp, gold, drop %, bonus, drop items; a hit
            // fells a member of level 1 (the defeat), a stronger party wins 妖刀
            shorts(d, 90, 20, 40, 0, 5, 20, 5, -1, 40, 23, 1, 10, 25, 0, 0, 0, 0, 40, 100, 100, 5, 1, -1, -1);
        });
        // music track 0 (GameAssets.mapStateToTrack of stage 0): s32 length, then a format-0 MIDI
        // file playing four notes
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(track);
        // Tempo 0x07A120 is 500000 µs a quarter note (120 bpm), then program 0 on channel 0. Delta
        // times are single bytes, which are valid variable-length numbers only below 128.
        bytes(t, 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0);
        // Each note lasts 96 ticks, one quarter note at the header's division, so the notes 60,
        // 64, 67 and 72 play half a second each.
        for (int note : new int[] {60, 64, 67, 72}) bytes(t, 0, 0x90, note, 100, 96, 0x80, note, 64);
        bytes(t, 0, 0xFF, 0x2F, 0);
        put("/u/0.hy", d -> {
            // 22 = "MThd", its length and 6 header bytes, then "MTrk" and its length (4 + 4 + 6 +
            // 4 + 4).
            d.writeInt(22 + track.size());
            d.writeBytes("MThd");
            d.writeInt(6);
            // Format 0, one track, 96 ticks a quarter note.
            shorts(d, 0, 1, 96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            track.writeTo(d);
        });
    }

    // ---- /d/zk.hy: the labels as glyph strings, then every glyph used, drawn from a CJK font

    static void font() throws IOException {
        ByteArrayOutputStream labels = new ByteArrayOutputStream();
        DataOutputStream ld = new DataOutputStream(labels);
        // The labels are numbered before the bitmaps are drawn, so their glyphs are included.
        ld.writeShort(LABELS.length);
        for (String s : LABELS) glyphString(ld, s);
        BufferedImage cell = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = cell.createGraphics();
        g.setFont(cjk.deriveFont(12f));
        put("/d/zk.hy", d -> {
            // 24 bytes a glyph: 12 rows of 16 bits.
            d.writeInt(glyphs.size() * 24);
            for (char c : glyphs.keySet()) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 16, 12);
                g.setColor(Color.WHITE);
                // The baseline is at row 10 of the 12-row cell; any part of a glyph beyond 16 px
                // is cut off.
                g.drawString(String.valueOf(c), 0, 10);
                for (int y = 0; y < 12; y++) {
                    int bits = 0;
                    // The leftmost pixel is the highest bit; a white pixel reads 1, a black one 0.
                    for (int x = 0; x < 16; x++) bits = bits << 1 | (cell.getRGB(x, y) & 1);
                    d.writeShort(bits);
                }
            }
            // The labels follow the bitmaps, and the leading int counts only the bitmap bytes.
            d.write(labels.toByteArray());
        });
    }
}

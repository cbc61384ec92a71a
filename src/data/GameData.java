/*
 * Builds the game's binary data from code and writes it to disk. main makes placeholder PNG
 * images, unit records, maps, script bodies and lookup tables with the small Out writer. It nests
 * them into offset tables with table and group, then writes image.pak and data.pak. A third pass
 * builds a pack: its maps and scripts go through compress, every record gets a length prefix, and
 * the result is one table padded with zeros. Map gathers warps, layers, walls, units and drops in
 * separate streams and lays them out only when bytes is called, so every addition must come before
 * that call.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data: image.pak and data.pak into the jar's root (args[0]), and resource pack
 * 2 as 2.src4 into the folder the download server serves (args[1]). The layouts are the ones
 * GameUi and GameCanvas read (shared/FORMATS.md). Images are plain-colour placeholders.
 */
public class GameData {

    // Little-endian writer: b one byte, s two bytes, i four bytes, utf a readUTF string.
    static class Out extends ByteArrayOutputStream {
        /**
         * Each value goes out as one byte; write keeps only the low 8 bits, so -48 is written as
         * 0xD0 and 256 as 0.
         */
        Out b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        /**
         * Low byte first, then bits 8..15; anything above 16 bits is dropped, so 0x12345 is
         * written as 0x45, 0x23.
         */
        Out s(int... values) {
            for (int v : values) {
                write(v);
                write(v >> 8);
            }
            return this;
        }

        Out i(int v) {
            // Four bytes as two little-endian halves: 0x11223344 gives s(0x11223344) = 44 33, then
            // s(0x1122) = 22 11.
            return s(v, v >> 16);
        }

        Out utf(String text) {
            try {
                // writeUTF writes a big-endian 2-byte length, unlike the little-endian s, then
                // modified UTF-8. A string that encodes to more than 65535 bytes makes it throw,
                // which comes out as a RuntimeException.
                new DataOutputStream(this).writeUTF(text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        Out bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    // An offset table and its entries; offset i counts from just after itself (GameUi.skipEntry).
    static byte[] table(List<byte[]> entries) {
        Out out = new Out();
        int n = entries.size();
        int start = 2 * n;
        for (int i = 0; i < n; i++) {
            // Entry i starts at 2n plus the lengths before it, and its offset ends at 2i + 2; the
            // difference is written. For entries of 5 and 3 bytes, offset 0 is 4 - 2 = 2 (2 + 2 =
            // 4), start then becomes 9, and offset 1 is 9 - 4 = 5 (4 + 5 = 9).
            out.s(start - 2 * i - 2);
            // start tracks where the next entry begins, counted from the table's first byte.
            // Offsets are written by s, so only their low 16 bits are kept.
            start += entries.get(i).length;
        }
        for (byte[] e : entries) {
            out.bytes(e);
        }
        return out.toByteArray();
    }

    // A pak group: two ignored bytes, then the table.
    static byte[] group(List<byte[]> entries) {
        // The leading s(0) is the pair of ignored bytes; the offsets inside table are relative, so
        // the prefix does not shift them.
        return new Out().s(0).bytes(table(entries)).toByteArray();
    }

    /**
     * Makes a solid-colour w × h PNG with ImageIO and prefixes it with its 2-byte size, the form
     * every image entry takes.
     */
    static byte[] image(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Out().s(png.size()).bytes(png.toByteArray()).toByteArray();
    }

    // Script group: count, then per script its key, size and bytes (GameUi.seekEntry).
    static byte[] scripts(int[] keys, Out[] bodies) {
        // Count and keys are single bytes, so there are at most 255 scripts with keys 0..255. keys
        // and bodies must have the same length and matching order.
        Out out = new Out().b(keys.length);
        for (int i = 0; i < keys.length; i++) {
            out.b(keys[i]).s(bodies[i].size()).bytes(bodies[i].toByteArray());
        }
        return out.toByteArray();
    }

    // Literal-only form of what GameUi.decompress reads: unpacked length, then per byte a 0 bit
    // and its 8 bits, least significant first. Preceded by the packed length less 2.
    static byte[] compress(byte[] data) {
        // Nine bits per byte: a flag bit, left 0 by the array's zero fill, then the 8 data bits.
        // For data {0x01}, bits is 9 and packed is 2 + 2 bytes; the only set bit is bit 1, so
        // packed[2] = 0x02.
        int bits = data.length * 9;
        byte[] packed = new byte[2 + (bits + 7) / 8];
        // Only the low 16 bits of the unpacked length are kept, little-endian like s.
        packed[0] = (byte) data.length;
        packed[1] = (byte) (data.length >> 8);
        int bit = 0;
        for (byte d : data) {
            // Skips the flag bit, which stays 0 for every byte.
            bit++;
            for (int k = 0; k < 8; k++, bit++) {
                if ((d >> k & 1) != 0) {
                    // bit counts from the first byte after the two length bytes, filling bit 0 of
                    // each byte first.
                    packed[2 + bit / 8] |= 1 << bit % 8;
                }
            }
        }
        return new Out().s(packed.length - 2).bytes(packed).toByteArray();
    }

    // Unit record as Unit reads it: sheet, frame size, frames per animation (back walk, front
    // walk, battle pose and blow, extra), name, stats 6..10, level, drop, spells.
    static byte[] unit(int sheet, String name, int attack, int mp, int hp, int defence, int luck,
                       int level, int drop, int... spells) {
        // Every record uses 24 × 32 frames and four animations of 2, 2, 3 and 2 frames. That is
        // why the sheets are made 72 wide (3 frames × 24) and 128 high (4 rows × 32).
        Out out = new Out().b(sheet, 24, 32, 4, 2, 2, 3, 2).utf(name);
        // Stats take 2 bytes each in the order stats[6..10] is filled; level, drop (0xff for none)
        // and spell count take one byte, and the spell ids follow one byte each.
        out.s(attack, mp, hp, defence, luck).b(level, drop, spells.length).b(spells);
        return out.toByteArray();
    }

    /** A map as GameCanvas.loadMap reads it. Tiles are given as (p, q), tile (W + p, q). */
    static class Map {
        final int cols;
        final int rows;
        /**
         * Tile x offset, added to every p the helpers write; a 16-column map shifts p by 384.
         */
        final int w;
        /**
         * Each kind of entry keeps its own stream and count, because bytes writes each count
         * directly before its entries.
         */
        final Out warps = new Out();
        int warpCount = 0;
        final Out layers = new Out();
        int layerCount = 0;
        /**
         * Tiles that wall made unwalkable; walkable scans this whole list for each tile it checks.
         */
        final List<int[]> blocked = new ArrayList<int[]>();
        final Out units = new Out();
        int unitCount = 0;
        final Out drops = new Out();
        int dropCount = 0;

        Map(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            this.w = cols * 24;
        }

        void warp(int p, int q, int map, int arrival, int facing) {
            // Tile x with w added and tile y as 2 bytes each, then the target map, arrival and
            // facing as single bytes.
            warps.s(w + p, q).b(map, arrival, facing);
            warpCount++;
        }

        // Each tile: x, y offset from the anchor, transform (0..5), tile image.
        void layer(int x, int y, int dx, int dy, int... tiles) {
            // The anchor takes 2 bytes per value, dx and dy one byte each. The tile count is
            // tiles.length / 4, so tiles come in groups of four values, one group per tile.
            layers.s(x, y).b(dx, dy, tiles.length / 4);
            for (int t : tiles) {
                // The mask keeps negative offsets in one byte: -48 is written as 0xD0 and -40 as
                // 0xD8.
                layers.b(t & 0xff);
            }
            layerCount++;
        }

        void wall(int p, int q0, int q1) {
            // Blocks column p from q0 to q1 inclusive; the village's wall(17, 22, 34) blocks 13
            // tiles.
            for (int q = q0; q <= q1; q++) {
                blocked.add(new int[] {p, q});
            }
        }

        /**
         * Returns the shared units stream so the caller appends this unit's event bytes, such as a
         * utf text, straight away. Another unit call made first would place those bytes after the
         * wrong unit.
         */
        Out unit(int event, int p0, int q0, int p1, int q1, int facing, int record) {
            unitCount++;
            return units.b(event).s(w + p0, q0, w + p1, q1).b(facing, record);
        }

        void drop(int p, int q, int item) {
            // Tile x with w added, tile y, then a one-byte item id.
            drops.s(w + p, q).b(item);
            dropCount++;
        }

        boolean walkable(int p, int q) {
            // Projects the tile to x = 12(q - p) and y = 6(p + q). The village start (12, 28)
            // gives x = 192 and y = 240, inside 24..360 and 24..468, so it is walkable unless
            // walled.
            int x = 12 * (q - p);
            int y = 6 * (p + q);
            if (x < 24 || x > w - 24 || y < 24 || y > rows * 12 - 12) {
                return false;
            }
            // Walls only remove tiles that already passed the bounds check.
            for (int[] b : blocked) {
                if (b[0] == p && b[1] == q) {
                    return false;
                }
            }
            return true;
        }

        byte[] bytes(int[] bounds, int color, int inside, int outside) {
            // Header: a 2-byte zero, cols, rows, then the warp count and the warps. The bounds' x
            // values get w added, like every other p.
            Out out = new Out().s(0, cols, rows).b(warpCount).bytes(warps.toByteArray());
            // color takes 4 bytes through i, then the inside and outside bytes follow.
            out.s(w + bounds[0], bounds[1], w + bounds[2], bounds[3]).i(color).b(inside, outside);
            out.b(layerCount).bytes(layers.toByteArray());
            // The mask has one bit per cell, with cells = rows × (2 × cols + 1) + cols; for the 16
            // × 40 maps that is 40 × 33 + 16 = 1336 bits in 167 bytes.
            int cells = rows * (2 * cols + 1) + cols;
            byte[] mask = new byte[(cells + 7) / 8];
            for (int p = -cols * 2; p < rows * 2; p++) {
                for (int q = 0; q < rows * 2; q++) {
                    // Cell index from (p, q): r = p + q + 1 and cell = r × cols + q. The village
                    // start (12, 28) gives r = 41 and cell 41 × 16 + 28 = 684, which is bit 4 of
                    // mask[85].
                    int r = p + q + 1;
                    int cell = r * cols + q;
                    // Tiles with r below 0, with q below r / 2, or with a cell past the mask stay
                    // 0 even when walkable.
                    if (walkable(p, q) && r >= 0 && q >= r / 2 && cell < cells) {
                        mask[cell / 8] |= 1 << cell % 8;
                    }
                }
            }
            // Units, then drops, follow the mask, each behind its one-byte count.
            out.bytes(mask).b(unitCount).bytes(units.toByteArray());
            return out.b(dropCount).bytes(drops.toByteArray()).toByteArray();
        }
    }

    /**
     * Equals the w of a 16-column Map, so W0 + p in a script names the same tile as p passed to
     * the Map helpers of maps 0 and 1.
     */
    static final int W0 = 16 * 24; // tile x offset of maps 0 and 1
    /**
     * 10 × 24 = 240, the w of the 10-column island map.
     */
    static final int W20 = 10 * 24; // and of the pack's map 20

    /**
     * A fresh buffer for a script body; opcodes and operands are appended with b, s and utf.
     */
    static Out script() {
        return new Out();
    }

    public static void main(String[] args) throws IOException {
        File jarRoot = new File(args[0]);
        File packDir = new File(args[1]);
        // Both arguments are required; missing directories are created.
        jarRoot.mkdirs();
        packDir.mkdirs();

        // image.pak: 0 unit sheets, 1 map tiles, 2 background tiles, 3 effect strips, 4 frame and menus.
        List<byte[]> sheets = new ArrayList<byte[]>();
        // Eight colours make sheets 0..7, the sheet numbers the unit records use; the pack adds
        // sheet 8.
        int[] sheetColors = {0x3050c0, 0xc03080, 0x806040, 0x40a040, 0xa0a000, 0x804000, 0x600060, 0x40a0a0};
        for (int c : sheetColors) {
            sheets.add(image(72, 128, c));
        }
        List<byte[]> tiles = new ArrayList<byte[]>();
        tiles.add(image(48, 48, 0x805030)); // house
        tiles.add(image(24, 36, 0x206020)); // tree
        tiles.add(image(24, 24, 0x707070)); // rock
        tiles.add(image(16, 16, 0xc0a060)); // sign
        List<byte[]> backgrounds = new ArrayList<byte[]>();
        backgrounds.add(image(48, 24, 0x50a040));
        backgrounds.add(image(48, 24, 0x305020));
        List<byte[]> effects = new ArrayList<byte[]>();
        effects.add(image(96, 24, 0xff8000));
        effects.add(image(96, 24, 0x80ffff));
        List<byte[]> ui = new ArrayList<byte[]>();
        ui.add(image(8, 8, 0xe0c080)); // frame corner
        ui.add(image(47, 33, 0x604020)); // battle command diamond
        ui.add(image(8, 6, 0xffff00)); // pointer
        ui.add(image(176, 160, 0x203060)); // title background
        ui.add(image(8, 8, 0xff0000)); // title arrow
        ui.add(image(150, 50, 0x0060c0)); // first splash
        ui.add(image(176, 220, 0xc0c0c0)); // second splash
        // The outer table is indexed by position, so the five groups must stay in this order.
        List<byte[]> imageGroups = new ArrayList<byte[]>();
        imageGroups.add(group(sheets));
        imageGroups.add(group(tiles));
        imageGroups.add(group(backgrounds));
        imageGroups.add(group(effects));
        imageGroups.add(group(ui));
        write(new File(jarRoot, "image.pak"), table(imageGroups));

        // data.pak group 0: unit records.
        List<byte[]> records = new ArrayList<byte[]>();
        // Records are indexed by their position in this list, so the numbers in the comments are
        // the ids that maps and scripts pass as record.
        records.add(unit(0, "阿远", 40, 8, 30, 8, 5, 1, 0xff)); // 0 hero
        records.add(unit(1, "小青", 30, 12, 25, 6, 7, 1, 0xff)); // 1 companion
        records.add(unit(2, "村长", 10, 5, 20, 5, 5, 3, 0xff)); // 2 elder
        records.add(unit(7, "村民", 10, 5, 20, 5, 5, 1, 0xff)); // 3 talker
        records.add(unit(2, "店主", 10, 5, 20, 5, 5, 1, 0xff)); // 4 shopkeeper
        records.add(unit(3, "巡逻兵", 10, 5, 20, 5, 5, 1, 0xff)); // 5 patrol
        records.add(unit(4, "妖怪", 10, 5, 20, 5, 5, 1, 0xff)); // 6 encounter on the map
        // Level 1, then drop 0, then one spell, id 0. The other records pass 0xff for the drop and
        // no spells.
        records.add(unit(5, "山贼", 12, 4, 40, 5, 1, 1, 0, 0)); // 7 enemy with a spell and a drop
        records.add(unit(5, "小妖", 10, 0, 35, 4, 1, 1, 0xff)); // 8 enemy
        records.add(unit(6, "魔王", 60, 20, 60, 30, 5, 5, 2, 0, 1)); // 9 boss
        records.add(unit(3, "路人", 10, 5, 20, 5, 5, 1, 0xff)); // 10 passer-by

        // Map 0, the village. The party starts at (12, 28).
        Map village = new Map(16, 40);
        village.warp(6, 28, 1, 0, 2);
        village.wall(17, 22, 34);
        // Anchor (150, 200), dx and dy 40, then two tiles: (-48, -40) with transform 0 and image
        // 0, and (0, -40) with transform 1 and image 0.
        village.layer(150, 200, 40, 40, -48, -40, 0, 0, 0, -40, 1, 0);
        village.layer(250, 300, 30, 30, 0, -36, 0, 1, 24, -36, 1, 1, 48, -36, 2, 1, -24, -24, 3, 2,
                      -48, -24, 4, 2, -72, -24, 5, 2);
        // The unit's appended event bytes here are one utf string.
        village.unit(1, 16, 24, 16, 24, 1, 3).utf("村民: 村长就在东边，他有话对你说。");
        // This unit's event bytes are four plain bytes instead of text.
        village.unit(2, 12, 24, 12, 24, 1, 4).b(3, 0, 2, 3);
        // The only village unit whose second tile differs from its first: (20, 36) and (22, 38).
        village.unit(3, 20, 36, 22, 38, 1, 5);
        village.drop(11, 28, 5);
        // The bounds (0, 16, 24, 40) are written as (384, 16, 408, 40) once w is added to the x
        // values.
        byte[] map0 = village.bytes(new int[] {0, 16, 24, 40}, 0x305020, 0, 1);

        // Map 1, the field. The party arrives at (12, 28).
        Map field = new Map(16, 40);
        field.warp(13, 28, 0, 0, 1);
        field.wall(7, 22, 34);
        field.layer(220, 150, 30, 30, 0, -24, 0, 2, -24, -24, 1, 2, 24, -36, 0, 1);
        // After the record-6 unit come the bytes 7, 8 and 0xff and two 2-byte zeros.
        field.unit(0, 12, 24, 12, 24, 3, 6).b(7, 8, 0xff).s(0, 0);
        field.drop(12, 35, 0);
        byte[] map1 = field.bytes(new int[] {0, 16, 24, 40}, 0x203010, 0, 1);

        List<byte[]> maps = new ArrayList<byte[]>();
        maps.add(map0);
        maps.add(map1);

        // data.pak group 3: tables 0 spells, 1 spell names, 2 items, 3 item names, 4 music.
        Out spells = new Out().s(0).b(0, 0, 0x12, 0, 4, 15, 5).b(1, 0, 0x24, 1, 4, 12, 8);
        Out spellNames = new Out().s(0).utf("火球术").utf("雷击术");
        Out items = new Out().s(0);
        // Each item is four 2-byte values.
        items.s(1, 20, 30, 10); // 0 restores HP and MP
        items.s(2, 60, 2, 1); // 1 raises attack and max-HP base
        items.s(16, 80, 5, 0); // 2 held
        items.s(15, 50, 0, 3); // 3 worn on the body
        items.s(14, 30, 0, 1); // 4 worn on the head
        items.s(17, 100, 1, 1); // 5 worn as a charm
        items.s(0, 10, 0, 0); // 6 neither used nor equipped
        Out itemNames = new Out().s(0);
        for (String name : new String[] {"金创药", "大力丸", "铁剑", "布衣", "头巾", "玉佩", "信件"}) {
            itemNames.utf(name);
        }
        Out music = new Out().s(0).utf("024a3a5d1d0c").utf("02440a2c3b18").utf("0252124e2a06")
                .utf("0248264a1a00");
        List<byte[]> tables = new ArrayList<byte[]>();
        // Tables 0..4 are found by position, so this order must hold.
        for (Out t : new Out[] {spells, spellNames, items, itemNames, music}) {
            tables.add(t.toByteArray());
        }

        // keys[i] labels bodies[i]. After key 0 the index is one less than the key, so bodies[1]
        // is script 2 and bodies[8] is script 9.
        int[] keys = {0, 2, 3, 4, 5, 6, 7, 8, 9};
        Out[] bodies = new Out[keys.length];
        // 0: new game.
        bodies[0] = script().b(53, 1).b(16, 0)
                .b(18, 0, 0).s(W0 + 12, 28).b(1).utf("阿远").b(1)
                .b(18, 0, 1).s(W0 + 12, 28).b(1).utf("小青").b(1)
                .b(19, 0, 1, 1).s(1)
                .b(40, 0, 0).b(40, 0, 1)
                .b(27, 0, 0, 0).b(27, 0, 1, 1)
                .b(28, 0, 2).b(28, 4, 1).b(28, 6, 1).b(49).s(100)
                .b(18, 2, 2).s(W0 + 12, 32).b(0).utf("村长").b(1)
                .b(17, 0, 2, 2, 0).s(2, 3)
                .b(17, 1, 1, 3, 1).s(W0 + 12, 31)
                .b(17, 2, 1, 4, 1).s(W0 + 8, 25)
                .b(17, 3, 1, 7, 1).s(W0 + 8, 31)
                .b(17, 4, 1, 8, 1).s(W0 + 14, 31)
                .b(17, 5, 1, 9, 1).s(W0 + 12, 18)
                .b(50).utf("先去东边找村长谈谈吧。").b(36, 0).s(0)
                .b(25, 0, 0)
                .b(21, 0, 0).utf("阿远: 今天村长找我，不知道有什么事，先去看看吧。")
                .b(20);
        // 2: beside the elder (trigger type 2): opens the warps.
        bodies[1] = script().b(21, 2, 3).utf("村长: 西边的原野上出现了妖怪，你去看看吧。路上小心！")
                .b(51).b(45, 0).b(20);
        // 3: on a tile of the field (trigger type 1): effects, sprites, a passer-by on side 1 (no
        // battle is running), counters, calls.
        bodies[2] = script().b(45, 1).b(42, 1).b(41)
                .b(37, 0, 4).s(W0 + 12, 32)
                .b(38).s(200, 150).b(2).b(38).s(240, 170).b(3)
                .b(52, 1).s(250, 180).b(39, 0)
                .b(18, 1, 10).s(W0 + 10, 31).b(2).utf("路人").b(0)
                .b(25, 1, 0).b(22, 1, 0).s(W0 + 10, 34).b(23)
                .b(24, 1, 0, 3, 0).b(23)
                .b(24, 1, 0, 3, 1).b(44, 1, 0)
                .b(43, 1, 0).s(W0 + 11, 33).b(19, 1, 0, 0).s(3)
                .b(21, 1, 0).utf("路人: 小心前面的妖怪！")
                .b(25, 0, 0).b(29, 1, 0)
                .b(1).s(3).b(32, 0).s(5).b(33, 0).s(2)
                .b(34, 0).s(2).b(49).s(10)
                .b(35, 0).s(3).b(49).s(20)
                .b(46, 0).s(3).b(49).s(30)
                .b(101, 5).b(100, 6);
        // 4: a scripted battle after which the script goes on; the leader's stats come back.
        bodies[3] = script().b(45, 2).b(47, 0, 0, 0).b(31, 1)
                .b(18, 1, 7).s(0, 0).b(3).utf("山贼").b(2).b(40, 1, 0)
                .b(18, 1, 8).s(0, 0).b(3).utf("小妖").b(2).b(40, 1, 1)
                .b(26, 0).s(0, 0)
                .b(48, 0, 0, 0).b(21, 0, 0).utf("阿远: 总算打完了，休息一下。").b(20);
        // 5: called by script 3 with opcode 101.
        bodies[4] = script().b(28, 1, 1).b(30, 6, 1).b(20);
        // 6: replaces script 3 through opcode 100.
        bodies[5] = script().b(54).b(53, 3).b(20);
        // 7: a scripted battle whose defeat ends the game.
        bodies[6] = script().b(45, 3).b(31, 1)
                .b(18, 1, 9).s(0, 0).b(3).utf("魔王").b(2).b(40, 1, 0)
                .b(26, 1).s(0, 0)
                .b(21, 0, 0).utf("阿远: 连魔王也不是我的对手！").b(20);
        // 8: a trap: game over.
        bodies[7] = script().b(55).utf("掉进陷阱,游戏结束");
        // 9: switches to resource pack 2 and goes on in its script 101.
        bodies[8] = script().b(45, 5).b(188, 2).b(100, 101);

        List<byte[]> dataGroups = new ArrayList<byte[]>();
        dataGroups.add(group(records));
        dataGroups.add(group(maps));
        // Group 2 is not an offset table: two ignored bytes, then the keyed list from scripts,
        // found by key rather than by position.
        dataGroups.add(new Out().s(0).bytes(scripts(keys, bodies)).toByteArray());
        dataGroups.add(group(tables));
        write(new File(jarRoot, "data.pak"), table(dataGroups));

        // Resource pack 2: sheet 8, tile image 61, unit record 16, map 20 and script 101.
        List<byte[]> packSheets = new ArrayList<byte[]>();
        // The record and layer below refer to this sheet as 8 and to this tile image as 61.
        packSheets.add(image(72, 128, 0xe06000));
        List<byte[]> packTiles = new ArrayList<byte[]>();
        packTiles.add(image(48, 48, 0x9090ff));
        List<byte[]> packRecords = new ArrayList<byte[]>();
        packRecords.add(unit(8, "仙人", 10, 5, 20, 5, 5, 9, 0xff));
        // 10 × 20, so w is 240 and matches W20.
        Map island = new Map(10, 20);
        island.warp(8, 15, 0, 0, 1);
        island.layer(160, 60, 30, 30, 0, -48, 0, 61);
        island.unit(1, 5, 12, 5, 12, 1, 16).utf("仙人: 欢迎来到仙岛。往南走可以回到村子。");
        List<byte[]> packMaps = new ArrayList<byte[]>();
        packMaps.add(island.bytes(new int[] {0, 8, 16, 24}, 0x102040, 0, 1));
        // Uses W20 + 5 because island tiles are offset by 240, not by W0.
        Out arrive = script().b(16, 20).b(43, 0, 0).s(W20 + 5, 15).b(25, 0, 0).b(53, 1)
                .b(21, 0, 0).utf("阿远: 这里就是仙岛吗？").b(20);
        List<byte[]> pack = new ArrayList<byte[]>();
        pack.add(table(packSheets));
        pack.add(table(packTiles));
        pack.add(table(packRecords));
        // Only the maps and scripts go through compress; the other three records are stored as
        // plain tables.
        pack.add(compress(table(packMaps)));
        pack.add(compress(scripts(new int[] {101}, new Out[] {arrive})));
        // Each record is its 2-byte length and bytes; the offsets count as in a pak table.
        for (int i = 0; i < pack.size(); i++) {
            byte[] record = pack.get(i);
            // The prefix is added after compress, so for the maps and scripts it also counts
            // compress's own length prefix.
            pack.set(i, new Out().s(record.length).bytes(record).toByteArray());
        }
        byte[] packBytes = table(pack);
        // The game takes a pack under 5120 bytes for "no new pack", so this one is padded.
        byte[] padded = new byte[Math.max(packBytes.length, 5120)];
        System.arraycopy(packBytes, 0, padded, 0, packBytes.length);
        write(new File(packDir, "2.src4"), padded);
    }

    static void write(File file, byte[] data) throws IOException {
        // Replaces any existing file with data.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}

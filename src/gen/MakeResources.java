/*
 * Makes the game's resource files from the readable sources beside it.
 *   java -Djava.awt.headless=true src/gen/MakeResources.java srcDir outDir
 * Writes /menu /str /region /nonRegion /cs /leveldata /bcap /l /t /s (no extension, little-endian).
 * Sources: strings.txt (id=text), levels.txt (maps and level scripts), buildings.txt (34 types).
 * All art is a flat placeholder made here: one colour a sheet. The font is rendered from a
 * platform font through java.awt, or made of plain boxes when no font can be had.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class MakeResources {
    static Path src, out;

    public static void main(String[] args) throws Exception {
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        strings();
        levels();
        buildings();
        sheets();
        byte[] tone = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x02, 0x42, 0x00, 0x00}; // silent Nokia tone
        pack("s", tone, tone, tone, tone, tone, tone, tone, tone, tone);
    }

    /** Little-endian byte buffer. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        Buf u32(int v) { u16(v); u16(v >> 16); return this; }
        Buf put(byte[] b) { write(b, 0, b.length); return this; }
    }

    /** Pack: u16 N = entries + 1, N u32 offsets from 0, then the entries back to back. */
    static void pack(String name, byte[]... entries) throws Exception {
        Buf b = new Buf().u16(entries.length + 1).u32(0);
        int off = 0;
        for (byte[] e : entries) b.u32(off += e.length);
        for (byte[] e : entries) b.put(e);
        Files.write(out.resolve(name), b.toByteArray());
    }

    static List<String[]> lines(String file) throws Exception {
        List<String[]> res = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(file))) {
            String t = l.trim();
            if (!t.isEmpty() && !t.startsWith("#")) res.add(t.split("\\s+"));
        }
        return res;
    }

    // ---------------------------------------------------------------- strings
    static void strings() throws Exception {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String l : Files.readAllLines(src.resolve("strings.txt"))) {
            int eq = l.indexOf('=');
            if (l.startsWith("#") || eq < 0) continue;
            int id = Integer.parseInt(l.substring(0, eq).trim());
            String s = l.substring(eq + 1);
            for (char c : s.toCharArray())
                if (c < 32 || c > 126 || c == '\\' || c == ';') throw new Exception("bad char in text " + id);
            if (map.put(id, s) != null) throw new Exception("text " + id + " twice");
        }
        map.put(0, "");
        int count = map.lastKey() + 1;
        Buf data = new Buf(), ends = new Buf().u16(count);
        for (int id = 0; id < count; id++) {
            String s = map.containsKey(id) ? map.get(id) : String.valueOf(id);
            data.put(s.getBytes("US-ASCII")).u8(0);
            ends.u16(data.size());
        }
        if (data.size() > 65535) throw new Exception("string data too long");
        pack("str", ends.toByteArray(), data.toByteArray());
    }

    // ---------------------------------------------------------------- levels
    static final int[] TILE_SHAPES = {0x0F, 0x50, 0x0F, 0x50}; // '.', '~' water, ',', '^' rock
    static final String TILE_CHARS = ".~,^";

    static void levels() throws Exception {
        byte[][] l = new byte[44][0];
        List<byte[]> maps = new ArrayList<>();
        List<int[]> dims = new ArrayList<>();
        int level = -1, row = 0, w = 0, h = 0;
        byte[] cells = null;
        Buf script = null;
        List<int[]> cellsUsed = new ArrayList<>(); // level, col, row
        for (String[] t : lines("levels.txt")) {
            switch (t[0]) {
                case "level" -> {
                    level = t[1].equals("random") ? 10 : Integer.parseInt(t[1]);
                    script = new Buf();
                    cells = null;
                }
                case "map" -> {
                    w = Integer.parseInt(t[1]);
                    h = Integer.parseInt(t[2]);
                    cells = new byte[w * h];
                    row = 0;
                }
                case "row" -> {
                    if (t[1].length() != w) throw new Exception("level " + level + ": row of " + t[1].length());
                    for (int c = 0; c < w; c++) {
                        int type = TILE_CHARS.indexOf(t[1].charAt(c));
                        if (type < 0) throw new Exception("level " + level + ": tile " + t[1].charAt(c));
                        cells[row * w + c] = (byte) type;
                    }
                    row++;
                }
                case "place", "line" -> {
                    int[] v = ints(t);
                    int n = t[0].equals("line") ? v[6] : 1;
                    int shift = v[0] == 4 ? 8 : v[0] == 5 ? 16 : 0; // loadScript adds it back for 2x2 / 3x3 shapes
                    for (int i = 0; i < n; i++) {
                        int c = v[2] + (n > 1 ? v[4] * i : 0), r = v[3] + (n > 1 ? v[5] * i : 0);
                        cellsUsed.add(new int[] {level, c, r});
                        record(script, 1, c * 8 - shift, r * 4 + 8, v[0], v[1]);
                    }
                }
                case "goal" -> {
                    int[] v = ints(t);
                    record(script, 4, 0, 0, v[0], v[1], v[2], v[3]);
                }
                case "step" -> {
                    int[] v = ints(t); // col row width height kind text building flag
                    cellsUsed.add(new int[] {level, v[0], v[1]});
                    record(script, 3, v[0] * 8, v[1] * 4, v[2] * 16, v[3] * 8, v[4], v[5], v[6], v[7]);
                }
                case "end" -> {
                    if (level == 10) {
                        l[43] = script.toByteArray();
                    } else {
                        if (cells == null || row != h) throw new Exception("level " + level + ": map rows " + row);
                        l[level * 4] = cells;
                        l[level * 4 + 1] = new byte[] {(byte) w, (byte) h};
                        l[level * 4 + 2] = new byte[(w * h + 3) / 4]; // no flips
                        l[level * 4 + 3] = script.toByteArray();
                        maps.add(cells);
                        dims.add(new int[] {level, w, h});
                    }
                }
                default -> throw new Exception("levels.txt: " + t[0]);
            }
        }
        for (int i = 0; i < 10; i++) if (l[i * 4 + 3].length == 0) throw new Exception("level " + i + " missing");
        if (l[43].length == 0) throw new Exception("random layer missing");
        // every scripted cell must be a cell of the diamond grid on open ground, on each map it is used with
        for (int[] p : cellsUsed) {
            int lv = p[0], c = p[1], r = p[2];
            for (int m = 0; m < maps.size(); m++) {
                int[] dim = dims.get(m);
                if (lv != 10 && lv != dim[0]) continue;
                if (((c + r) & 1) != 0 || c < 0 || r < 0 || c >= 2 * dim[1] || r >= 2 * dim[2])
                    throw new Exception("level " + lv + ": cell " + c + "," + r + " off the grid");
                for (int ty = 0; ty < dim[2]; ty++)
                    for (int tx = 0; tx < dim[1]; tx++)
                        if (TILE_SHAPES[maps.get(m)[ty * dim[1] + tx]] >> 4 != 0 && Math.abs(c - 2 * tx) <= 1 && Math.abs(r - 2 * ty) <= 1)
                            throw new Exception("level " + lv + ": cell " + c + "," + r + " on blocked tile (map " + dim[0] + ")");
            }
        }
        pack("l", l);
        byte[] shapes = new byte[TILE_SHAPES.length];
        for (int i = 0; i < shapes.length; i++) shapes[i] = (byte) TILE_SHAPES[i];
        int[][] tileFrames = new int[TILE_SHAPES.length][];
        Arrays.fill(tileFrames, new int[] {0, 0, 0, 0});
        pack("t", flat(0xF6A4, 1, new int[][] {{16, 8}}, tileFrames, null), shapes);
    }

    static int[] ints(String[] t) {
        int[] v = new int[t.length - 1];
        for (int i = 1; i < t.length; i++) v[i - 1] = Integer.parseInt(t[i]);
        return v;
    }

    /** Script record: u8 n, u16 type, 2 skipped bytes, u16 x, u16 y, (n - 4) u16 params. */
    static void record(Buf b, int type, int x, int y, int... params) {
        b.u8(4 + params.length).u16(type).u16(0).u16(x).u16(y);
        for (int p : params) b.u16(p);
    }

    // ---------------------------------------------------------------- building tables
    static void buildings() throws Exception {
        int[][] v = new int[34][];
        for (String[] t : lines("buildings.txt")) {
            int[] n = new int[12];
            if (t.length < 12) throw new Exception("buildings.txt: 12 numbers a line");
            for (int i = 0; i < 12; i++) n[i] = Integer.parseInt(t[i]);
            if (v[n[0]] != null) throw new Exception("building " + n[0] + " twice");
            if (n[8] <= 0 || n[8] > 127) throw new Exception("building " + n[0] + ": tile type must be 1..127");
            v[n[0]] = n;
        }
        for (int i = 0; i < 34; i++) if (v[i] == null) throw new Exception("building " + i + " missing");
        // columns: 0 type, 1 cost, 2 reward, 3 levelCost, 4 radius, 5 slow %, 6 power, 7 speed, 8 tile type,
        //          9 upkeep %, 10 capacity type, 11 capacity bonus
        Buf b = new Buf();
        for (int col : new int[] {1, 2, 3, 4, 5}) for (int[] n : v) b.u16(col == 5 ? over10000(n[col]) : signMag(n[col]));
        for (int i = 0; i < 3 * 5 * 34; i++) b.u16(0); // residentialNeeds, commercialNeeds, industrialNeeds: no growth requirements
        for (int col : new int[] {6, 7}) for (int[] n : v) b.u16(over10000(n[col]));
        for (int[] n : v) b.u16(n[8]);
        Files.write(out.resolve("leveldata"), b.toByteArray());
        Buf c = new Buf();
        for (int col : new int[] {9, 10, 11}) for (int[] n : v) c.u8(n[col]);
        Files.write(out.resolve("bcap"), c.toByteArray());
    }

    static int signMag(int v) { return v < 0 ? 0x8000 | -v : v; }

    static int over10000(int v) { return v < 0 ? 10000 - v : v; }

    // ---------------------------------------------------------------- sprite sheets
    /**
     * Sheet as BitmapFont.load reads it. pal[p][c] are ARGB4444 colours; px[m] the colour index of
     * each pixel of module m (null: all colour 0); frames[f] groups of (module, dx, dy, flags);
     * anims[a] groups of (frame, time, dx, dy, flags).
     */
    static byte[] sheet(int[][] pal, int[][] mods, byte[][] px, int[][] frames, int[][] anims) {
        Buf b = new Buf().u8(0).u16(mods.length);
        for (int[] m : mods) b.u8(m[0]);
        for (int[] m : mods) b.u8(m[1]);
        planes(b, frames, 4);
        b.u16(frames.length);
        for (int[] f : frames) b.u8(f.length / 4);
        anims = anims == null ? new int[0][] : anims;
        planes(b, anims, 5);
        b.u16(anims.length);
        for (int[] a : anims) b.u8(a.length / 5);
        int colours = pal[0].length;
        b.u8(pal.length).u8(colours & 0xFF);
        for (int[] p : pal) for (int c : p) b.u16(c);
        b.u16(0x64F0);
        int shift = 32 - Integer.numberOfLeadingZeros(colours - 1), max = 256 >> shift;
        for (int m = 0; m < mods.length; m++) {
            byte[] p = px == null || px[m] == null ? new byte[mods[m][0] * mods[m][1]] : px[m];
            Buf r = new Buf();
            for (int i = 0, run; i < p.length; i += run) {
                for (run = 1; i + run < p.length && p[i + run] == p[i] && run < max; run++) { }
                r.u8((run - 1) << shift | p[i]);
            }
            b.u16(r.size()).put(r.toByteArray());
        }
        return b.toByteArray();
    }

    /** u16 count of groups, then the groups' bytes plane by plane. */
    static void planes(Buf b, int[][] groups, int size) {
        int n = 0;
        for (int[] g : groups) n += g.length / size;
        b.u16(n);
        for (int k = 0; k < size; k++) for (int[] g : groups) for (int i = k; i < g.length; i += size) b.u8(g[i]);
    }

    /** Flat placeholder sheet: every module filled with the one colour, in every palette. */
    static byte[] flat(int colour, int palettes, int[][] mods, int[][] frames, int[][] anims) {
        int[][] pal = new int[palettes][];
        Arrays.fill(pal, new int[] {colour});
        return sheet(pal, mods, null, frames, anims);
    }

    /** Buildings are blocks 12 (1x1), 26 (2x2) or 40 (3x3) px wide, 10 to 34 px high, drawn upwards from the footprint's bottom. */
    static byte[] buildingSheet(int colour, int[] sizes) {
        int[][] mods = new int[9][];
        for (int s = 0; s < 3; s++) for (int v = 0; v < 3; v++) mods[s * 3 + v] = new int[] {12 + 14 * s, 10 + 10 * s + 2 * v};
        int[][] frames = new int[sizes.length][];
        for (int f = 0; f < sizes.length; f++) {
            int m = (sizes[f] - 1) * 3 + f % 3;
            frames[f] = new int[] {m, 1 + sizes[f], -mods[m][1], 0};
        }
        return flat(colour, 1, mods, frames, null);
    }

    static int[] sizes(int n, int... ranges) { // ranges: first, last, size ...; others size 1
        int[] s = new int[n];
        Arrays.fill(s, 1);
        for (int i = 0; i < ranges.length; i += 3) for (int f = ranges[i]; f <= ranges[i + 1]; f++) s[f] = ranges[i + 2];
        return s;
    }

    static int[][] same(int count, int... piece) {
        int[][] f = new int[count][];
        Arrays.fill(f, piece);
        return f;
    }

    static void sheets() throws Exception {
        // /region: sprites 0, 1, 2 (buildings grown on zones, codes 47..64, 65..136, 137..147) and 6 (roads 1..16)
        pack("region",
                buildingSheet(0xFEDB, sizes(18, 6, 15, 2, 16, 17, 3)),
                buildingSheet(0xF47E, sizes(72, 15, 19, 2, 20, 21, 3, 22, 38, 2, 39, 47, 3, 48, 51, 2, 52, 62, 3, 63, 70, 2)),
                buildingSheet(0xFDB3, sizes(11, 3, 9, 2, 10, 10, 3)),
                flat(0xF888, 3, new int[][] {{10, 4}}, same(16, 0, 3, -6, 0), null));
        // /nonRegion: sprites 3, 4, 5 (built 1x1 codes 148..154, 2x2 155..161, 3x3 162..164)
        pack("nonRegion", buildingSheet(0xFD44, sizes(7)), buildingSheet(0xFB5D, sizes(7, 0, 6, 2)),
                buildingSheet(0xF2AA, sizes(3, 0, 2, 3)));
        // sprite 11: path arrows, anims 0..3 = up-left, up-right, down-right, down-left neighbour, 3 steps each
        int[][] arrows = new int[4][];
        int[][] dirs = {{0, 0, -1, -1}, {16, 0, 1, -1}, {16, 8, 1, 1}, {0, 8, -1, 1}};
        for (int a = 0; a < 4; a++) {
            arrows[a] = new int[15];
            for (int s = 0; s < 3; s++)
                System.arraycopy(new int[] {0, 1, dirs[a][0] - 2 + dirs[a][2] * s, dirs[a][1] - 2 + dirs[a][3] * s, 0}, 0, arrows[a], s * 5, 5);
        }
        // sprite 12: interface bits. 8/11 help page arrows, 22 map pointer, 23/24 soft-key bar art,
        // 25/26 list arrows up/down, anim 8 the tutorial marker bouncing over the target cell
        int[][] ui = same(27, 0, -2, -2, 0);
        ui[8] = new int[] {1, 0, -4, 0};
        ui[11] = new int[] {1, 0, -4, 0};
        ui[22] = new int[] {6, 0, -7, 0, 3, -2, -4, 0, 4, -1, -2, 0, 5, 0, 0, 0};
        ui[23] = new int[] {7, 1, -2, 0};
        ui[24] = new int[] {8, 0, 1, 0};
        ui[25] = new int[] {2, -4, -4, 0};
        ui[26] = new int[] {2, -4, 0, 0};
        int[][] uiAnims = same(9, 0, 1, 0, 0, 0);
        uiAnims[8] = new int[] {26, 1, 8, -12, 0, 26, 1, 8, -14, 0, 26, 1, 8, -16, 0, 26, 1, 8, -14, 0};
        // sprite 18: goals panel. 5/6 goal unchecked/checked, 9/10 scroll down/up, 11/12 heading icon
        int[][] panel = same(13, 0, 0, 0, 0);
        panel[5] = new int[] {1, 0, 1, 0, 1, 0, 6, 0, 2, 0, 1, 0, 2, 5, 1, 0};
        panel[6] = new int[] {3, 0, 1, 0};
        panel[9] = new int[] {4, -4, 0, 0};
        panel[10] = new int[] {4, -4, 0, 0};
        panel[11] = new int[] {5, 0, 0, 0, 5, 0, 13, 0, 6, 0, 0, 0, 6, 13, 0, 0};
        panel[12] = new int[] {7, 0, 0, 0};
        pack("cs",
                flat(0xF444, 1, new int[][] {{8, 8}}, same(1, 0, 0, 0, 0), null), // sprite 9 (not drawn)
                flat(0xF666, 1, new int[][] {{8, 8}}, same(1, 0, 0, 0, 0), null), // sprite 10 (not drawn)
                flat(0xFFFF, 1, new int[][] {{4, 4}}, same(1, 0, 0, 0, 0), arrows), // sprite 11
                flat(0xFFE0, 1, new int[][] {{4, 4}, {4, 8}, {8, 4}, {5, 2}, {3, 2}, {1, 2}, {1, 3}, {20, 6}, {5, 6}}, ui, uiAnims),
                flat(0xFF80, 2, new int[][] {{6, 4}}, same(3, 0, -3, -2, 0), null), // sprite 13 placing marker
                flat(0xFBEB, 7, new int[][] {{12, 6}}, same(1, 0, 2, -7, 0), null), // sprite 7 zone cells, palettes 0..6
                flat(0xF5CF, 3, new int[][] {{12, 6}}, same(1, 0, 2, -7, 0), null), // sprite 8, palettes 0..2
                new byte[0], // entry 7 unused
                flat(0xF0FF, 1, new int[][] {{4, 4}}, same(1, 0, 0, 0, 0), null), // sprite 15 highlight
                flat(0xF228, 1, new int[][] {{4, 4}, {6, 1}, {1, 6}, {6, 6}, {8, 4}, {14, 1}, {1, 14}, {14, 14}}, panel, null));
        // /menu: 0 logo, 1 title (sprite 20), 2 soft-key icons (sprite 21), 3 char map, 4 unused, 5 font
        byte[] charMap = new byte[256];
        for (int c = 33; c < 127; c++) charMap[c] = (byte) (c == ';' ? 133 : c - 32);
        pack("menu",
                flat(0xFC60, 1, new int[][] {{64, 20}}, same(1, 0, -32, -10, 0), null),
                flat(0xF36C, 1, new int[][] {{72, 10}}, same(1, 0, -36, 1, 0), null),
                flat(0xFFFF, 1, new int[][] {{6, 6}, {2, 2}, {2, 4}, {2, 6}},
                        new int[][] {{0, 0, 1, 0}, {1, 0, 3, 0, 2, 2, 2, 0, 3, 4, 1, 0}}, null),
                charMap, new byte[0], font());
    }

    // ---------------------------------------------------------------- font
    /**
     * Frame 0 holds the glyphs as pieces: glyph g = piece g, glyph of byte c is c - 32, ';' is 133
     * (the code draws ';' as glyph 133). Module 0 is the blank space; piece 0's dx is the spacing.
     * Palettes: 0 black, 1 white, 2 orange text, colour 0 transparent.
     */
    static byte[] font() {
        final int h = 8;
        List<int[]> mods = new ArrayList<>();
        List<byte[]> px = new ArrayList<>();
        mods.add(new int[] {3, h});
        px.add(new byte[3 * h]);
        int[] moduleOf = new int[127];
        BufferedImage im = new BufferedImage(12, h, BufferedImage.TYPE_INT_ARGB);
        Font f = pickFont();
        for (int c = 33; c < 127; c++) {
            boolean[][] ink = new boolean[h][12];
            if (f != null) {
                Graphics2D g = im.createGraphics();
                g.setComposite(java.awt.AlphaComposite.Clear);
                g.fillRect(0, 0, 12, h);
                g.setComposite(java.awt.AlphaComposite.SrcOver);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(f);
                g.setColor(java.awt.Color.BLACK);
                g.drawString(String.valueOf((char) c), 2, 6);
                g.dispose();
                for (int y = 0; y < h; y++) for (int x = 0; x < 12; x++) ink[y][x] = (im.getRGB(x, y) >>> 24) > 127;
            } else {
                for (int y = 1; y < 6; y++) for (int x = 2; x < 6; x++) ink[y][x] = y == 1 || y == 5 || x == 2 || x == 5;
            }
            int x0 = 12, x1 = -1;
            for (int y = 0; y < h; y++) for (int x = 0; x < 12; x++) if (ink[y][x]) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); }
            if (x1 < 0) { x0 = 2; x1 = 4; } // nothing drawn: a blank glyph of width 3
            byte[] p = new byte[(x1 - x0 + 1) * h];
            for (int y = 0; y < h; y++) for (int x = x0; x <= x1; x++) p[y * (x1 - x0 + 1) + x - x0] = (byte) (ink[y][x] ? 1 : 0);
            moduleOf[c] = mods.size();
            mods.add(new int[] {x1 - x0 + 1, h});
            px.add(p);
        }
        int[] pieces = new int[134 * 4];
        pieces[1] = 1; // piece 0: blank module, dx 1 = spacing between letters
        for (int c = 33; c < 127; c++) {
            int glyph = c == ';' ? 133 : c - 32;
            pieces[glyph * 4] = moduleOf[c];
        }
        return sheet(new int[][] {{0, 0xF000}, {0, 0xFFFF}, {0, 0xFF80}}, mods.toArray(new int[0][]), px.toArray(new byte[0][]),
                new int[][] {pieces}, null);
    }

    /** A small monospaced platform font, or null when none renders (then the glyphs are boxes). */
    static Font pickFont() {
        try {
            List<String> have = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            for (String name : new String[] {"Noto Sans Mono", "DejaVu Sans Mono", "Liberation Mono", "FreeMono", "Monospaced"}) {
                if (!have.contains(name) && !name.equals("Monospaced")) continue;
                Font f = new Font(name, Font.PLAIN, 9);
                BufferedImage im = new BufferedImage(12, 8, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = im.createGraphics();
                g.setFont(f);
                g.setColor(java.awt.Color.BLACK);
                g.drawString("A", 2, 6);
                g.dispose();
                for (int y = 0; y < 8; y++) for (int x = 0; x < 12; x++) if ((im.getRGB(x, y) >>> 24) > 127) return f;
            }
        } catch (Throwable t) {
            System.err.println("MakeResources: no font (" + t + "), glyphs are boxes");
        }
        return null;
    }
}

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Packs the readable game data of src/main/data into the resources the engine reads:
 * ani.res (layouts.txt), fsm.res (states.txt), gfx.res.1/.2 (images.txt, fonts drawn from a
 * JDK font), txtEN.res.1/.2 (txtEN.txt), snd.res (silent MIDI) and ama_logo.png.
 *
 * Usage: java tools/Packer.java <dataDir> <outDir>
 */
public class Packer {

    static final int IMAGES = 62, TEXTS = 317, LAYOUTS = 23, STATES = 26, TRACKS = 4;
    /** Size of NAME.1 of the two-segment files (Engine.segmentSizes); NAME.2 may not be longer. */
    static final int GFX_SPLIT = 29585, TXT_SPLIT = 7842;
    static final int SCREEN_W = 176, SCREEN_H = 192;           // above the soft-key bar
    /** Bytes of a layout element record per kind (advanceResource reads these as nibbles). */
    static final int[] RECORD_SIZES = {6, 7, 6, 7, 6, 8, 0, 7};
    /** Font n of the engine draws with image FONT_IMAGE[n] (Engine.fontIds). */
    static final int[] FONT_IMAGE = {0, 0, 1, 1, 1, 1, 1, 2, 2, 3};
    /** Glyphs of every font: ASCII 33..126 and some Latin-1 letters (loadFont takes at most 127). */
    static final String GLYPHS;
    static {
        StringBuilder s = new StringBuilder();
        for (char c = 33; c < 127; c++) s.append(c);
        GLYPHS = s.append("\u00a9\u00b0\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ed\u00ee\u00ef"
                + "\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc").toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/Packer.java <dataDir> <outDir>");
            System.exit(2);
        }
        Path data = Path.of(args[0]), out = Path.of(args[1]);
        try {
            Files.createDirectories(out);
            Map<String, Img> images = readImages(data.resolve("images.txt"));
            List<Layout> layouts = readLayouts(data.resolve("layouts.txt"), images);
            byte[][] texts = readTexts(data.resolve("txtEN.txt"));

            Files.write(out.resolve("ani.res"), packLayouts(layouts));
            Files.write(out.resolve("fsm.res"), packStates(data.resolve("states.txt"), images, layouts));
            byte[][] gfx = new byte[IMAGES][];
            for (Img im : images.values()) gfx[im.id] = packImage(im);
            writeSplit(out, "gfx.res", indexed(gfx), GFX_SPLIT);
            writeSplit(out, "txtEN.res", indexed(texts), TXT_SPLIT);
            byte[][] music = new byte[TRACKS][];
            Arrays.fill(music, silentMidi());
            Files.write(out.resolve("snd.res"), indexed(music));
            writeLogo(out.resolve("ama_logo.png"));
            System.out.println("Packer: wrote ani.res, fsm.res, gfx.res, txtEN.res, snd.res, ama_logo.png to " + out);
        } catch (DataError e) {
            System.err.println("Packer: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- images (gfx.res)

    static final class Img {
        int id, w, h;
        String name;
        byte[] pixels;                                // palette index per pixel
        List<int[]> palettes = new ArrayList<>();     // ARGB per index, one list per variant
        List<int[]> frames = new ArrayList<>();       // x, y, w, h
        byte[] font;                                  // font chunk (loadFont), or null
        int fontHeight;
    }

    static Map<String, Img> readImages(Path file) throws IOException {
        Map<String, Img> byName = new HashMap<>();
        Img[] byId = new Img[IMAGES];
        for (Line l : lines(file)) {
            String[] t = l.tokens;
            Img im = new Img();
            im.id = l.num(t[0], 0, IMAGES - 1);
            im.name = t[1];
            if (byId[im.id] != null || byName.containsKey(im.name)) throw l.error("image defined twice");
            int at;
            if (t[2].equals("font")) {
                for (List<Integer> v : colours(l, 6, t.length)) {
                    if (v.size() != 1) throw l.error("a font variant has one colour");
                    im.palettes.add(new int[] {0, v.get(0)});
                }
                drawFont(im, t[3], t[4].equals("bold") ? Font.BOLD : Font.PLAIN, l.num(t[5], 6, 24));
            } else {
                String[] wh = t[2].split("x");
                im.w = l.num(wh[0], 1, 1023);
                im.h = l.num(wh[1], 1, 1023);
                int end = Arrays.asList(t).indexOf("frames");
                if (end < 0) end = t.length;
                for (List<Integer> v : colours(l, 4, end)) im.palettes.add(v.stream().mapToInt(i -> i).toArray());
                drawShape(im, t[3], l);
                for (int i = end + 1; i < t.length; i++) {
                    int[] f = Arrays.stream(t[i].split(",")).mapToInt(s -> l.num(s, 0, 1023)).toArray();
                    if (f.length != 4 || f[0] + f[2] > im.w || f[1] + f[3] > im.h) throw l.error("bad frame " + t[i]);
                    im.frames.add(f);
                }
            }
            byId[im.id] = im;
            byName.put(im.name, im);
        }
        for (int i = 0; i < IMAGES; i++) if (byId[i] == null) throw new DataError(file + ": image " + i + " missing");
        for (int i = 0; i < 4; i++) if (byId[i].font == null) throw new DataError(file + ": image " + i + " must be a font");
        return byName;
    }

    /** Colour variants from tokens[from..to): '#RRGGBB' or '-' (transparent), '/' between variants. */
    static List<List<Integer>> colours(Line l, int from, int to) {
        List<List<Integer>> vs = new ArrayList<>();
        vs.add(new ArrayList<>());
        for (int i = from; i < to; i++) {
            String s = l.tokens[i];
            if (s.equals("/")) vs.add(new ArrayList<>());
            else if (s.equals("-")) vs.get(vs.size() - 1).add(0);
            else if (s.matches("#[0-9A-Fa-f]{6}")) vs.get(vs.size() - 1).add(0xff000000 | Integer.parseInt(s.substring(1), 16));
            else throw l.error("bad colour " + s);
        }
        return vs;
    }

    static void drawShape(Img im, String style, Line l) {
        int w = im.w, h = im.h, colours = style.equals("fill") ? 1 : 2;
        for (int[] p : im.palettes) if (p.length != colours) throw l.error(style + " takes " + colours + " colour(s)");
        im.pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean on;
                switch (style) {
                    case "fill": on = false; break;
                    case "box": on = x == 0 || y == 0 || x == w - 1 || y == h - 1; break;
                    // arrows: a triangle whose tip is on the named side
                    case "up": on = Math.abs(2 * x - (w - 1)) <= (w - 1) * y / Math.max(1, h - 1); break;
                    case "down": on = Math.abs(2 * x - (w - 1)) <= (w - 1) * (h - 1 - y) / Math.max(1, h - 1); break;
                    case "left": on = Math.abs(2 * y - (h - 1)) <= (h - 1) * x / Math.max(1, w - 1); break;
                    case "right": on = Math.abs(2 * y - (h - 1)) <= (h - 1) * (w - 1 - x) / Math.max(1, w - 1); break;
                    case "cross": on = Math.abs(x * (h - 1) - y * (w - 1)) < w || Math.abs(x * (h - 1) - (h - 1 - y) * (w - 1)) < w; break;
                    default: throw l.error("unknown style " + style);
                }
                im.pixels[y * w + x] = (byte) (on ? 1 : 0);
            }
        }
    }

    /**
     * Draws the glyphs of a JDK font (no anti-aliasing) into an atlas and builds the font chunk
     * that Engine.loadFont reads: glyph count, line height, then per glyph a 16-bit word
     * (flag 0, 9-bit advance width, 6-bit part count), the u16 char code and one 5-byte part
     * (10-bit source x, 10-bit source y, 5-bit width-1, 5-bit height-1, 5-bit dx, 5-bit dy).
     */
    static void drawFont(Img im, String family, int style, int size) {
        final int pen = 8, base = 32;                 // where each glyph is drawn in the scratch image
        Font font = new Font(family, style, size);
        BufferedImage scratch = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int n = GLYPHS.length();
        boolean[][] ink = new boolean[n][];
        int[][] box = new int[n][];                   // ink x0, y0, x1, y1 in the scratch image
        int top = Integer.MAX_VALUE, bottom = 0;
        for (int i = 0; i < n; i++) {
            Arrays.fill(((java.awt.image.DataBufferInt) scratch.getRaster().getDataBuffer()).getData(), 0);
            g.drawString(String.valueOf(GLYPHS.charAt(i)), pen, base);
            int[] b = {64, 48, -1, -1};
            ink[i] = new boolean[64 * 48];
            for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) {
                if ((scratch.getRGB(x, y) >>> 24) < 128) continue;
                ink[i][y * 64 + x] = true;
                b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
            }
            if (b[2] < 0) throw new DataError(family + " has no glyph for " + GLYPHS.charAt(i));
            box[i] = b;
            top = Math.min(top, b[1]);
            bottom = Math.max(bottom, b[3]);
        }
        // atlas: glyph ink boxes in rows of 128 pixels
        int atlasW = 128, rowH = bottom - top + 1, x = 0, y = 0;
        int[][] at = new int[n][];
        for (int i = 0; i < n; i++) {
            int gw = box[i][2] - box[i][0] + 1;
            if (x + gw > atlasW) { x = 0; y += rowH; }
            at[i] = new int[] {x, y};
            x += gw + 1;
        }
        im.w = atlasW;
        im.h = y + rowH;
        im.pixels = new byte[im.w * im.h];
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        im.fontHeight = rowH + 1;                     // one blank line of pixels between lines
        chunk.write(n);
        chunk.write(im.fontHeight);
        for (int i = 0; i < n; i++) {
            int[] b = box[i];
            int gw = b[2] - b[0] + 1, gh = b[3] - b[1] + 1, dx = Math.max(0, b[0] - pen), dy = b[1] - top;
            for (int yy = 0; yy < gh; yy++) for (int xx = 0; xx < gw; xx++)
                if (ink[i][(b[1] + yy) * 64 + b[0] + xx]) im.pixels[(at[i][1] + yy) * im.w + at[i][0] + xx] = 1;
            // the engine adds 1 pixel after each glyph; keep at least that between two glyphs
            int advance = Math.max(fm.charWidth(GLYPHS.charAt(i)) - 1, dx + gw);
            Bits bits = new Bits().put(1, 0).put(9, advance).put(6, 1).put(16, GLYPHS.charAt(i))
                    .put(10, at[i][0]).put(10, at[i][1]).put(5, gw - 1).put(5, gh - 1).put(5, dx).put(5, dy);
            chunk.writeBytes(bits.bytes());
        }
        im.font = chunk.toByteArray();
        g.dispose();
    }

    /**
     * One gfx.res entry, the packed PNG that Engine.buildPngBytes rebuilds: a flags byte
     * (bit 1 frame table, 2 PLTE, 3 more PLTEs (count byte follows), 4 tRNS, 5 IDAT, 6 font),
     * u16 BE width and height, then per set bit, in bit order, u32 BE length + data.
     * The first palette is the bit 2 chunk, the others follow as bit 3 chunks.
     * IHDR is implied: 8-bit, colour type 3 (palette).
     */
    static byte[] packImage(Img im) {
        int[] alpha = im.palettes.get(0).clone();
        for (int i = 0; i < alpha.length; i++) alpha[i] >>>= 24;
        for (int[] p : im.palettes)
            for (int i = 0; i < p.length; i++)
                if (p[i] >>> 24 != alpha[i]) throw new DataError("image " + im.name + ": variants differ in transparency");
        int last = alpha.length;
        while (last > 0 && alpha[last - 1] == 255) last--;
        boolean multi = im.palettes.size() > 1;
        int flags = 4 | 32 | (im.frames.isEmpty() ? 0 : 2) | (multi ? 8 : 0) | (last > 0 ? 16 : 0) | (im.font != null ? 64 : 0);
        Bin o = new Bin();
        o.write(flags);
        if (multi) o.write(im.palettes.size());
        o.u16be(im.w).u16be(im.h);
        if (!im.frames.isEmpty()) {
            // frame table (readFrameTable / drawFrames): count, then per frame: part count,
            // 12-bit width and height, per part 10-bit signed source x0, y0, x1, y1 (inclusive),
            // 10-bit signed dx, dy and a 4-bit transform (3 = none, see mapTransform)
            Bin t = new Bin();
            t.write(im.frames.size());
            for (int[] f : im.frames)
                t.writeBytes(new Bits().put(8, 1).put(12, f[2]).put(12, f[3]).signed(10, f[0]).signed(10, f[1])
                        .signed(10, f[0] + f[2] - 1).signed(10, f[1] + f[3] - 1).signed(10, 0).signed(10, 0).put(4, 3).bytes());
            o.chunk(t.toByteArray());
        }
        for (int[] p : im.palettes) {
            Bin plte = new Bin();
            for (int c : p) { plte.write(c >> 16); plte.write(c >> 8); plte.write(c); }
            o.chunk(plte.toByteArray());
        }
        if (last > 0) {
            Bin trns = new Bin();
            for (int i = 0; i < last; i++) trns.write(alpha[i]);
            o.chunk(trns.toByteArray());
        }
        Bin raw = new Bin();
        for (int y = 0; y < im.h; y++) { raw.write(0); raw.write(im.pixels, y * im.w, im.w); }
        o.chunk(deflate(raw.toByteArray()));
        if (im.font != null) o.chunk(im.font);
        return o.toByteArray();
    }

    static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        Bin z = new Bin();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        return z.toByteArray();
    }

    static Img image(Map<String, Img> images, String ref, Line l) {
        Img im = images.get(ref);
        if (im == null && ref.matches("\\d+"))
            for (Img i : images.values()) if (i.id == Integer.parseInt(ref)) im = i;
        if (im == null) throw l.error("unknown image " + ref);
        return im;
    }

    // ---------------------------------------------------------------- layouts (ani.res)

    static final class Elem {
        int kind;           // 0 image, 7 image with palette variant, 2 rectangle, 3 text box
        int[] v;            // fields after x, y as decodeRecord returns them, without z
        int x, y, w, h;
        boolean back;
        Img img;
        int frame = -1, palette;
    }

    static final class Layout {
        int id;
        String name;
        int[] needs;
        boolean ends;
        List<Integer> durations = new ArrayList<>();
        List<List<Elem>> frames = new ArrayList<>();
    }

    static List<Layout> readLayouts(Path file, Map<String, Img> images) throws IOException {
        Layout[] byId = new Layout[LAYOUTS];
        Layout cur = null;
        for (Line l : lines(file)) {
            String[] t = l.tokens;
            if (t[0].equals("layout")) {
                cur = new Layout();
                cur.id = l.num(t[1], 0, LAYOUTS - 1);
                cur.name = t[2];
                if (byId[cur.id] != null) throw l.error("layout defined twice");
                if (t.length < 7 || !t[3].equals("needs")) throw l.error("layout <id> <name> needs <images> <rects> <texts> [ends]");
                cur.needs = new int[] {l.num(t[4], 0, 30), l.num(t[5], 0, 30), l.num(t[6], 0, 30)};
                cur.ends = t.length > 7 && t[7].equals("ends");
                byId[cur.id] = cur;
                continue;
            }
            if (cur == null) throw l.error("expected 'layout'");
            if (t[0].equals("frame")) {
                cur.durations.add(t.length > 1 ? l.num(t[1], 0, 65535) : 0);
                cur.frames.add(new ArrayList<>());
                continue;
            }
            if (cur.frames.isEmpty()) { cur.durations.add(0); cur.frames.add(new ArrayList<>()); }
            Elem e = new Elem();
            e.back = t[t.length - 1].equals("back");
            int n = t.length - (e.back ? 1 : 0);
            switch (t[0]) {
                case "img": {
                    if (n != 4) throw l.error("img <x> <y> <image>[:<frame>][/<palette>]");
                    String[] ref = t[3].split("/");
                    String[] rf = ref[0].split(":");
                    e.img = image(images, rf[0], l);
                    if (rf.length > 1) e.frame = l.num(rf[1], 0, e.img.frames.size() - 1);
                    if (ref.length > 1) e.palette = l.num(ref[1], 0, e.img.palettes.size() - 1);
                    e.kind = e.palette > 0 ? 7 : 0;
                    int[] f = e.frame >= 0 ? e.img.frames.get(e.frame) : new int[] {0, 0, e.img.w, e.img.h};
                    e.w = f[2];
                    e.h = f[3];
                    break;
                }
                case "rect":
                    if (n != 5) throw l.error("rect <x> <y> <w> <h>");
                    e.kind = 2;
                    e.w = l.num(t[3], 0, 511);
                    e.h = l.num(t[4], 0, 511);
                    break;
                case "text": {
                    if (n != 7) throw l.error("text <x> <y> <w> <h> <font> <l|c|r>");
                    e.kind = 3;
                    e.w = l.num(t[3], 0, 511);
                    e.h = l.num(t[4], 0, 511);
                    int font = l.num(t[5], 0, FONT_IMAGE.length - 1), align = "lcr".indexOf(t[6]);
                    if (align < 0 || t[6].length() != 1) throw l.error("align is l, c or r");
                    if (e.h < image(images, String.valueOf(FONT_IMAGE[font]), l).fontHeight) throw l.error("text box lower than its font");
                    e.v = new int[] {font, align};
                    break;
                }
                default:
                    throw l.error("unknown line");
            }
            e.x = l.num(t[1], -255, 511);
            e.y = l.num(t[2], -255, 511);
            if (e.x < 0 || e.y < 0 || e.x + e.w > SCREEN_W || e.y + e.h > SCREEN_H) throw l.error("element leaves the screen");
            cur.frames.get(cur.frames.size() - 1).add(e);
        }
        for (int i = 0; i < LAYOUTS; i++) {
            Layout lay = byId[i];
            if (lay == null) throw new DataError(file + ": layout " + i + " missing");
            if (lay.frames.isEmpty()) throw new DataError(file + ": layout " + i + " has no frame");
            if (lay.ends && (lay.frames.size() < 2 || lay.durations.contains(0)))
                throw new DataError(file + ": layout " + i + " must end: 2+ frames, each with a duration");
            for (List<Elem> fr : lay.frames) {
                int[] count = new int[3];
                for (Elem e : fr) count[e.kind == 2 ? 1 : e.kind == 3 ? 2 : 0]++;
                for (int k = 0; k < 3; k++)
                    if (count[k] < lay.needs[k] || count[k] > 30)
                        throw new DataError(file + ": layout " + i + " needs " + lay.needs[k] + " " + "images rects texts".split(" ")[k] + ", has " + count[k]);
                if (fr.size() > 30) throw new DataError(file + ": layout " + i + ": more than 30 elements");
            }
        }
        return Arrays.asList(byId);
    }

    /**
     * ani.res (advanceResource case 0): number of kinds, record sizes as nibbles (high first),
     * u16 LE number of shared records (none here), the number of layouts, then per layout its
     * frame count and per frame: duration (u16 LE, ms), element count, element records.
     * A record is bit-packed, most significant bit first (decodeRecord); its first 4 bits are
     * the kind, the last 6 the paint order z (0 = painted last, on top).
     */
    static byte[] packLayouts(List<Layout> layouts) {
        Bin o = new Bin();
        o.write(RECORD_SIZES.length);
        for (int k = 0; k < RECORD_SIZES.length; k += 2) o.write(RECORD_SIZES[k] << 4 | RECORD_SIZES[k + 1]);
        o.u16le(0);
        o.write(layouts.size());
        for (Layout lay : layouts) {
            o.write(lay.frames.size());
            for (int f = 0; f < lay.frames.size(); f++) {
                List<Elem> fr = lay.frames.get(f);
                o.u16le(lay.durations.get(f));
                o.write(fr.size());
                List<Elem> paint = new ArrayList<>();
                for (Elem e : fr) if (e.back) paint.add(e);
                for (Elem e : fr) if (!e.back) paint.add(e);
                for (Elem e : fr) o.writeBytes(record(e, fr.size() - 1 - paint.indexOf(e)));
            }
        }
        return o.toByteArray();
    }

    static byte[] record(Elem e, int z) {
        Bits b = new Bits().put(4, e.kind);
        switch (e.kind) {
            case 0:     // x, y, image id, frame (-1 = whole image), z
                b.signed(10, e.x).signed(10, e.y).put(10, e.img.id).signed(8, e.frame);
                break;
            case 7:     // x, y, image id, frame, draw mode (255 = -1, normal), palette variant, z
                b.signed(9, e.x).signed(9, e.y).put(9, e.img.id).signed(7, e.frame).put(8, 255).put(4, e.palette);
                break;
            case 2:     // x, y, w, h, z
                b.signed(10, e.x).signed(10, e.y).put(9, e.w).put(9, e.h);
                break;
            default:    // 3: x, y, w, h, font, align, z
                b.signed(10, e.x).signed(10, e.y).put(9, e.w).put(9, e.h).put(5, e.v[0]).put(3, e.v[1]);
        }
        byte[] r = b.put(6, z).bytes();
        if (r.length != RECORD_SIZES[e.kind]) throw new IllegalStateException("record size");
        return r;
    }

    // ---------------------------------------------------------------- states (fsm.res)

    /**
     * fsm.res: u16 LE length of the table, then the table (splitChunks): u16 LE number of
     * states, then per state a header byte (bit 7 parent, 0 layout list, 1 image list,
     * 2 keep widgets, 3 keep music), u16 LE parent, layout count + layout ids, u16 LE image
     * count + per image u16 LE id and a palette variant byte.
     */
    static byte[] packStates(Path file, Map<String, Img> images, List<Layout> layouts) throws IOException {
        byte[][] chunks = new byte[STATES][];
        TreeSet<Integer> always = null;                  // state 0's images: id << 8 | variant
        int[] parents = new int[STATES];
        for (Line l : lines(file)) {
            String[] t = l.tokens;
            if (t.length < 5) throw l.error("<state> <parent> <flags> <add> <shows> [<image> ...]");
            int s = l.num(t[0], 0, STATES - 1);
            if (chunks[s] != null) throw l.error("state defined twice");
            if (s > 0 && always == null) throw l.error("state 0 comes first");
            parents[s] = t[1].equals("-") ? -1 : l.num(t[1], 0, STATES - 1);
            if (!t[2].matches("-|[wm]+")) throw l.error("flags are '-' or w and m");
            TreeSet<Integer> list = new TreeSet<>();
            for (int lay : ids(l, t[4], LAYOUTS))
                for (List<Elem> fr : layouts.get(lay).frames)
                    for (Elem e : fr) if (e.img != null) list.add(e.img.id << 8 | e.palette);
            for (int i = 5; i < t.length; i++) {
                String[] ref = t[i].split("/");
                Img im = image(images, ref[0], l);
                list.add(im.id << 8 | (ref.length > 1 ? l.num(ref[1], 0, im.palettes.size() - 1) : 0));
            }
            if (always == null) always = list;
            else list.removeAll(always);
            int[] add = ids(l, t[3], LAYOUTS);
            Bin c = new Bin();
            c.write((parents[s] >= 0 ? 0x80 : 0) | (add.length > 0 ? 1 : 0) | (list.isEmpty() ? 0 : 2)
                    | (t[2].contains("w") ? 4 : 0) | (t[2].contains("m") ? 8 : 0));
            if (parents[s] >= 0) c.u16le(parents[s]);
            if (add.length > 0) { c.write(add.length); for (int a : add) c.write(a); }
            if (!list.isEmpty()) {
                c.u16le(list.size());
                for (int v : list) { c.u16le(v >> 8); c.write(v & 0xff); }
            }
            chunks[s] = c.toByteArray();
        }
        for (int s = 0; s < STATES; s++) {
            if (chunks[s] == null) throw new DataError(file + ": state " + s + " missing");
            for (int p = parents[s], n = 0; p >= 0; p = parents[p])
                if (++n > STATES) throw new DataError(file + ": parent loop at state " + s);
        }
        Bin table = new Bin();
        table.u16le(STATES);
        for (byte[] c : chunks) table.writeBytes(c);
        Bin o = new Bin();
        o.u16le(table.size());
        o.writeBytes(table.toByteArray());
        return o.toByteArray();
    }

    static int[] ids(Line l, String s, int limit) {
        if (s.equals("-")) return new int[0];
        return Arrays.stream(s.split(",")).mapToInt(x -> l.num(x, 0, limit - 1)).toArray();
    }

    // ---------------------------------------------------------------- texts, music, logo

    /** txtEN.txt: lines 'ID<TAB>TEXT' with \n for a line break; ids 0..316, missing ones are empty. */
    static byte[][] readTexts(Path file) throws IOException {
        if (!Files.exists(file)) throw new DataError(file + " missing");
        byte[][] texts = new byte[TEXTS][];
        int no = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            no++;
            line = line.replace("\uFEFF", "");
            int tab = line.indexOf('\t');
            if (line.isEmpty() || !Character.isDigit(line.charAt(0))) continue;
            if (tab < 0) throw new DataError(file + ":" + no + ": no tab after the id");
            int id = Integer.parseInt(line.substring(0, tab).trim());
            if (id >= TEXTS || texts[id] != null) throw new DataError(file + ":" + no + ": bad or repeated id " + id);
            String text = line.substring(tab + 1).replace("\\\\", "\u0000").replace("\\n", "\n").replace('\u0000', '\\');
            for (char c : text.toCharArray()) {
                if (c > 255) throw new DataError(file + ":" + no + ": '" + c + "' is not Latin-1");
                if (c != ' ' && c != '\n' && GLYPHS.indexOf(c) < 0)
                    System.err.println("Packer: warning: " + file + ":" + no + ": no glyph for '" + c + "'");
            }
            texts[id] = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        for (int i = 0; i < TEXTS; i++) if (texts[i] == null) texts[i] = new byte[0];
        return texts;
    }

    /** A silent MIDI file (SMF type 0): tempo 120, four seconds of rest, end of track. */
    static byte[] silentMidi() {
        byte[] track = {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,      // tempo 500000 us per beat
                (byte) 0x86, 0, (byte) 0xff, 0x2f, 0};                          // 768 ticks later: end of track
        Bin o = new Bin();
        o.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        o.u32be(6).u16be(0).u16be(1).u16be(96);                                 // type 0, 1 track, 96 ticks per beat
        o.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        o.u32be(track.length);
        o.writeBytes(track);
        return o.toByteArray();
    }

    /** The logo shown at start (Image.createImage("/ama_logo.png")): a plain placeholder. */
    static void writeLogo(Path file) throws IOException {
        BufferedImage logo = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(new java.awt.Color(0x8B0001));
        g.fillRect(0, 0, 96, 48);
        g.setColor(new java.awt.Color(0xFFD23C));
        g.drawRect(0, 0, 95, 47);
        g.drawRect(3, 3, 89, 41);
        g.dispose();
        ImageIO.write(logo, "png", file.toFile());
    }

    // ---------------------------------------------------------------- containers

    /**
     * An indexed file (loadIndex / loadChunks): u16 LE count N = entries + 1, N u32 LE offsets
     * counted from the end of the offset table; entry i runs from offset i to offset i+1.
     */
    static byte[] indexed(byte[][] entries) {
        Bin o = new Bin();
        o.u16le(entries.length + 1);
        int offset = 0;
        o.u32le(0);
        for (byte[] e : entries) o.u32le(offset += e.length);
        for (byte[] e : entries) o.writeBytes(e);
        return o.toByteArray();
    }

    /**
     * A two-segment file (SegmentedResourceReader): NAME.1 holds the first `split` bytes,
     * NAME.2 the rest. The reader takes each segment as at most `split` bytes long.
     */
    static void writeSplit(Path out, String name, byte[] all, int split) throws IOException {
        if (all.length > 2 * split)
            throw new DataError(name + " is " + all.length + " bytes; the engine reads at most " + 2 * split);
        int first = Math.min(all.length, split);
        Files.write(out.resolve(name + ".1"), Arrays.copyOfRange(all, 0, first));
        Files.write(out.resolve(name + ".2"), Arrays.copyOfRange(all, first, all.length));
    }

    /** Bits written most significant first; signed fields are sign and magnitude. */
    static final class Bits {
        private final Bin out = new Bin();
        private int acc, n;

        Bits put(int bits, int v) {
            if (v < 0 || v >= 1 << bits) throw new DataError("value " + v + " does not fit in " + bits + " bits");
            for (int i = bits - 1; i >= 0; i--) {
                acc = acc << 1 | (v >> i & 1);
                if (++n == 8) { out.write(acc); acc = n = 0; }
            }
            return this;
        }

        Bits signed(int bits, int v) {
            if (Math.abs(v) >= 1 << (bits - 1)) throw new DataError("value " + v + " does not fit in " + bits + " signed bits");
            return put(bits, v < 0 ? 1 << (bits - 1) | -v : v);
        }

        byte[] bytes() {
            while (n != 0) put(1, 0);
            return out.toByteArray();
        }
    }

    static final class Bin extends ByteArrayOutputStream {
        Bin u16le(int v) { write(v); write(v >> 8); return this; }
        Bin u16be(int v) { write(v >> 8); write(v); return this; }
        Bin u32le(int v) { u16le(v); u16le(v >> 16); return this; }
        Bin u32be(int v) { u16be(v >> 16); u16be(v); return this; }
        Bin chunk(byte[] d) { u32be(d.length); writeBytes(d); return this; }
    }

    // ---------------------------------------------------------------- reading the text files

    static final class DataError extends RuntimeException {
        DataError(String message) { super(message); }
    }

    /** A line of a data file split into tokens; '#' alone or before a word that is no colour starts a comment. */
    static final class Line {
        final String where;
        final String[] tokens;

        Line(String where, String[] tokens) { this.where = where; this.tokens = tokens; }

        DataError error(String message) { return new DataError(where + ": " + message); }

        int num(String s, int min, int max) {
            int v;
            try {
                v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw error("not a number: " + s);
            }
            if (v < min || v > max) throw error(s + " is not in " + min + ".." + max);
            return v;
        }
    }

    static List<Line> lines(Path file) throws IOException {
        List<Line> out = new ArrayList<>();
        int no = 0;
        for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            no++;
            List<String> tokens = new ArrayList<>();
            for (String t : text.trim().split("\\s+")) {
                if (t.startsWith("#") && !t.matches("#[0-9A-Fa-f]{6}")) break;
                if (!t.isEmpty()) tokens.add(t);
            }
            if (!tokens.isEmpty()) out.add(new Line(file.getFileName() + ":" + no, tokens.toArray(new String[0])));
        }
        return out;
    }
}

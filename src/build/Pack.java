/*
 * Pack.java: the data packer of the Jeopardy! MIDlet. A build tool (Java 17, JDK only), not game code.
 *
 *   java -Djava.awt.headless=true src/build/Pack.java <dataDir> <outDir>
 *   (Maven runs it at generate-resources with dataDir = src/main/data and outDir = target/classes.)
 *
 * Reads the readable sources in <dataDir>:
 *   menu.txt                the menu table (record 1030)
 *   strings_<lang>.txt      UI strings, lang = en de es it fr (records 5120..5124)
 *   languages.txt           the language screen (record 5125)
 *   clues_<lang>.txt        the clues, 5+ games per language (records 7168..7172)
 * The sounds 6144..6153 are empty, silent records (flag 0: MIDI).
 * Writes into <outDir>: the resource packs RP1..RP7 (format: shared/resources.md section 1) and the bitmap fonts
 * font_normal.gtf.png/.be and font_main_menu.gtf.png/.be (section 7). /s.png is left out (the code fills a colour).
 *
 * The art is placeholder art, described by the ART section below: flat colour shapes of the sizes and at the
 * offsets the drawing code uses (screen 128x160). Text is not art: all glyphs (the two bitmap fonts and the glyph
 * sprite fonts 2048/3079/3080) are rendered from DejaVu Sans, without antialiasing.
 */

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Pack {
  static final String[] LANGS = {"en", "de", "es", "it", "fr"};
  static final int STRINGS = 150, LANGUAGE_STRINGS = 7, CLUE_GAMES = 5, GAME_LINES = 38;
  static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
  static Path data, out;
  static final Map<Integer, byte[]> records = new TreeMap<>();
  static final List<String> warnings = new ArrayList<>();
  static Font regular, bold;

  public static void main(String[] args) throws Exception {
    if (args.length != 2) fail("usage: java Pack.java <dataDir> <outDir>");
    data = Paths.get(args[0]);
    out = Paths.get(args[1]);
    Files.createDirectories(out);
    regular = loadFont("DejaVuSans.ttf");
    bold = loadFont("DejaVuSans-Bold.ttf");

    // Text: strings, language names, clues. Every character found goes into the fonts.
    Set<Character> chars = new TreeSet<>();
    for (char c = 0x21; c < 0x7F; c++) chars.add(c);
    for (char c = 0xA1; c <= 0xFF; c++) chars.add(c);
    String[][] tables = new String[LANGS.length][];
    for (int i = 0; i < LANGS.length; i++) {
      Path p = languageFile("strings", i);
      tables[i] = readTable(p, STRINGS);
      checkStrings(p, tables[i]);
      records.put(5120 + i, stringRecord(tables[i]));
      for (String s : tables[i]) addChars(chars, s);
    }
    String[] names = readTable(data.resolve("languages.txt"), LANGUAGE_STRINGS);
    if (new HashSet<>(Arrays.asList(names).subList(0, 5)).size() != 5) fail("languages.txt: names 0-4 must differ");
    records.put(5125, stringRecord(names));
    for (String s : names) addChars(chars, s);
    for (int i = 0; i < LANGS.length; i++) {
      byte[] clues = clues(languageFile("clues", i));
      records.put(7168 + i, clues);
      addChars(chars, new String(clues, UTF_8));
    }
    chars.removeIf(c -> c < 0x20 || c == 0x7F || c == 0xAD || c == '|');

    records.put(1030, nodeTable(data.resolve("menu.txt")));
    for (int id = 6144; id < 6154; id++) records.put(id, new byte[0]);

    // Fonts.
    Font normalFont = regular.deriveFont(9f), menuFont = bold.deriveFont(10f);
    bitmapFont("font_normal", normalFont, chars, 12, 9);
    bitmapFont("font_main_menu", menuFont, chars, 14, 10);

    art();
    for (int page = 1; page <= 7; page++) writePack(page);
    for (String w : warnings) System.err.println("Pack: warning: " + w);
    System.out.println("Pack: wrote RP1..RP7 and 2 fonts (" + chars.size() + " characters) to " + out);
  }

  // ---------------------------------------------------------------------------------------------------------
  // ART: placeholder sprites, animations and images. Sprite: size, colour, shape, offset (Sprite.java draws at
  // x + offsetX, y + offsetY). Each sprite set gets its own PNG sheet in a free record of the same pack.

  static final int NONE = 0, WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFE040, GOLD = 0xFFF0C040, NAVY = 0xFF0A1A6A,
      EDGE = 0xFF5A78D8, SHADOW = 0xFF000020, SILVER = 0xFFC0C0D0, ORANGE = 0xFFFF8020, DARK_RED = 0xFF801818,
      BLUE_BAR = 0xFF0025F8, CYAN_BAR = 0xFF85EFFC, RED_BAR = 0xFFED1C24, BUTTON = 0xFF2E6CF0, BUTTON_OFF = 0xFF1A2A60;

  static void art() throws IOException {
    // RP1: menus
    spriteSet(1032, 1031, List.of(                          // menuSprites
        tri(5, 7, '>', YELLOW, 0, -3),                      // 0 language list cursor (drawn at x-2w, y+6; mirrored)
        tri(5, 7, '<', YELLOW, -8, 1),                      // 1 left arrow  (carousel 10,87; right of a list row)
        tri(5, 7, '>', YELLOW, 3, 1),                       // 2 right arrow (carousel 117,87; left of a list row)
        tri(5, 7, '<', WHITE, -8, 1),                       // 3 left arrow pressed
        tri(5, 7, '>', WHITE, 3, 1)));                      // 4 right arrow pressed
    records.put(1024, page(still(1), still(2), once(150, 3), once(150, 4)));   // slots 5/6: arrows, pressed
    spriteSet(1033, 1035, List.of(                          // panelSprites
        rect(0, 0, NONE, 0, 0),                             // 0 unused
        rect(24, 2, WHITE, 0, 0),                           // 1 dialog top edge (x3, mirrored)
        rect(24, 2, WHITE, 0, 0),                           // 2 dialog bottom edge
        rect(2, 23, WHITE, 3, 0),                           // 3 dialog side (x4, mirrored)
        rect(0, 0, NONE, 0, 0), rect(0, 0, NONE, 0, 0),     // 4, 5 dialog corners (none)
        rect(24, 2, WHITE, -24, 72),                        // 6 language box: bottom middle (drawn at top-4)
        rect(0, 0, NONE, 0, 0), rect(0, 0, NONE, 0, 0),     // 7, 8 unused decoration
        rect(2, 36, WHITE, -5, 0),                          // 9 language box: upper side   } box height =
        rect(2, 32, WHITE, -5, 38),                         // 10 language box: lower side  } 36 + 32 + 2 = 70
        rect(25, 2, WHITE, -49, 0),                         // 11 language box: top left    } box width =
        rect(24, 2, WHITE, -24, 0),                         // 12 language box: top middle  } (25 + 24) * 2 = 98
        rect(25, 2, WHITE, -49, 68),                        // 13 language box: bottom left
        rect(122, 1, WHITE, 0, 0),                          // 14 panel frame: horizontal line (big panels)
        rect(1, 92, WHITE, 0, 0),                           // 15 panel frame: side of the menu panel
        rect(1, 99, WHITE, 0, 0),                           // 16 panel frame: side of the loading panel
        rect(100, 1, WHITE, 0, 0),                          // 17 small panel: horizontal line
        rect(1, 64, WHITE, 0, 0)));                         // 18 small panel: side
    records.put(1025, page(         // frames of the panels the code fills: top and bottom rows, sides just outside
        still(p(14, 3, 53), p(14, 3, 144), p(15, 3, 53), p(15, 124, 53)),      // 0 slot 8: menu page (4,53,120,92)
        still(p(14, 3, 47), p(14, 3, 145), p(16, 3, 47), p(16, 124, 47)),      // 1 slot 9: game loading (4,47,120,99)
        still(p(17, -50, -35), p(17, -50, 28), p(18, -50, -35), p(18, 49, -35)))); // 2 slot 7: small panel at (x+64,y)
    spriteSet(1034, 1037, List.of(                          // symbolSprites
        framed(40, 11, NAVY, EDGE, -20, -1),                // 0 money plate / avatar pedestal
        rect(40, 2, YELLOW, -20, 10)));                     // 1 "whose turn" marker under the plate
    records.put(1026, page(still(0), still(1)));
    spriteSet(1036, 1038, List.of(                          // decorSprites: progress bar at (64, y)
        outline(63, 8, WHITE, -31, -2),                     // 0 frame around x 35..93
        rect(1, 4, YELLOW, 0, 0),                           // 1 segment (repeated from x = 35)
        rect(1, 4, WHITE, 0, 0)));                          // 2 end cap
    records.put(1028, page(still(0)));
    records.put(1029, new byte[0]);
    records.put(1041, png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));   // drawn right of the logo
    records.put(1042, png(filled(96, 32, GOLD)));                                      // logo while loading
    BufferedImage bar = filled(128, 10, 0xFF000000);                                   // soft-key bar
    for (int x = 0; x < 128; x++) bar.setRGB(x, 0, EDGE);
    records.put(1043, png(bar));
    records.put(1044, png(filled(128, 160, NAVY)));                                    // 2nd splash

    // RP2
    glyphFont(2048, 2049, bold.deriveFont(9f), 9, 8);   // overlaySprites (never drawn)
    records.put(2050, png(filled(96, 64, EDGE)));                                      // 1st splash

    // RP3: the game
    records.put(3072, page());
    glyphFont(3079, 3077, bold.deriveFont(9f), 9, 8);   // bigFont: money >= 0
    glyphFont(3080, 3078, regular.deriveFont(8f), 8, 7); // smallFont: money < 0
    spriteSet(3081, 3087, List.of(                          // cellSprites, board cell at (13+34col, 13+12row)
        rect(16, 5, GOLD, 9, 3),                            // 0 cover, round 1
        rect(16, 5, SILVER, 9, 3),                          // 1 cover, round 2
        rect(16, 5, WHITE, 9, 3),                           // 2 cover, final round
        rect(33, 9, NAVY, 1, 1),                            // 3 covered cell background
        rect(33, 9, ORANGE, 1, 1),                          // 4 Daily Double found
        rect(0, 0, NONE, 0, 0),                             // 5 unused
        framed(40, 11, DARK_RED, EDGE, -20, 3)));           // 6 plate of a negative score (at y-4)
    List<Item> none6 = new ArrayList<>();
    for (int i = 0; i < 6; i++) none6.add(rect(0, 0, NONE, 0, 0));
    spriteSet(3082, 3088, none6);                           // frameSprites: screen frame (none)
    spriteSet(3083, 3089, List.of(rect(0, 0, NONE, 0, 0))); // leftIcons: round intro art (none)
    records.put(3073, page(still(0)));
    spriteSet(3084, 3090, List.of(                          // rightIcons: round logos, centred in the panel
        rect(80, 24, GOLD, 24, 32),                         // 0 Jeopardy!
        rect(80, 24, SILVER, 24, 32),                       // 1 Double Jeopardy!
        rect(80, 24, WHITE, 24, 32),                        // 2 Final Jeopardy!
        rect(80, 24, ORANGE, 24, 32)));                     // 3 Daily Double
    records.put(3074, page(still(0), still(1), still(2), still(3)));
    spriteSet(3085, 3091, List.of(                          // coinSprites
        rect(4, 25, BLUE_BAR, -56, 0),                      // 0 answer bar end: normal (bar x 12..115)
        rect(4, 25, CYAN_BAR, -56, 0),                      // 1 answer bar end: correct
        rect(4, 25, RED_BAR, -56, 0),                       // 2 answer bar end: wrong
        tri(5, 9, '>', YELLOW, -62, 5),                     // 3 cursor left of the answer bar
        framed(52, 13, BUTTON, WHITE, -26, -4),             // 4 focused button (35,126) / (95,126)
        framed(52, 13, BUTTON_OFF, EDGE, -26, -4)));        // 5 other button
    records.put(3075, page(still(3), still(4), still(5)));
    List<Item> timer = new ArrayList<>();                   // hintSprites: answer time bar at (0,142), 6.6 s
    Anim countdown = new Anim(1);
    for (int i = 0; i <= 12; i++) {
      int w = (128 * (12 - i) + 6) / 12;
      timer.add(rect(w, 4, YELLOW, (128 - w) / 2, 2));
      countdown.frame(i < 12 ? 550 : 100, p(i, 0, 0));
    }
    spriteSet(3086, 3092, timer);
    records.put(3076, page(countdown, new Anim(0).frame(100)));   // 1: slot 14, under the tall panel (nothing)

    // RP4: contestants, f = 2 * look + 6 * gender: sprite f = body, f + 1 = head, anchored at the plate
    int[][] body = {{0xFF3060C0, 0xFF30A050, 0xFF808080}, {0xFFC03060, 0xFF8040C0, 0xFFE08020}};
    int[] skin = {0xFFF0C8A0, 0xFFC89060, 0xFF805030};
    List<Item> avatars = new ArrayList<>();
    for (int gender = 0; gender < 2; gender++)
      for (int look = 0; look < 3; look++) {
        avatars.add(rect(14, 9, body[gender][look], -7, -10));
        avatars.add(rect(8, 8, skin[look], -4, -18));
      }
    spriteSet(4096, 4097, avatars);
  }

  // ---------------------------------------------------------------------------------------------------------
  // Sprites and sprite sets (records read by GameCanvas.readGlyphs)

  /** A sprite or glyph: its image, its place in the sheet, the 10 values of Sprite.load. */
  static final class Item {
    BufferedImage img;
    int sx, sy, ox, oy, adv;
    int[] box = new int[4];
    char c;
  }

  static Item item(BufferedImage img, int ox, int oy) {
    Item it = new Item();
    it.img = img;
    it.ox = ox;
    it.oy = oy;
    return it;
  }

  static BufferedImage filled(int w, int h, int argb) {
    BufferedImage b = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, argb);
    return b;
  }

  static Item rect(int w, int h, int argb, int ox, int oy) {
    return item(w > 0 && h > 0 ? filled(w, h, argb) : null, ox, oy);
  }

  static Item outline(int w, int h, int argb, int ox, int oy) {
    BufferedImage b = filled(w, h, 0);
    for (int x = 0; x < w; x++) { b.setRGB(x, 0, argb); b.setRGB(x, h - 1, argb); }
    for (int y = 0; y < h; y++) { b.setRGB(0, y, argb); b.setRGB(w - 1, y, argb); }
    return item(b, ox, oy);
  }

  static Item framed(int w, int h, int fill, int edge, int ox, int oy) {
    Item it = outline(w, h, edge, ox, oy);
    for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) it.img.setRGB(x, y, fill);
    return it;
  }

  /** An arrow head pointing left or right, w wide and h (odd) high. */
  static Item tri(int w, int h, char dir, int argb, int ox, int oy) {
    BufferedImage b = filled(w, h, 0);
    for (int y = 0; y < h; y++) {
      int len = Math.min(w, (h / 2 - Math.abs(y - h / 2)) * w / (h / 2) + 1);
      for (int i = 0; i < len; i++) b.setRGB(dir == '>' ? i : w - 1 - i, y, argb);
    }
    return item(b, ox, oy);
  }

  /** Writes the sheet (record sheetId) and the sprite definition (record defId), all values 2 bytes. */
  static void spriteSet(int defId, int sheetId, List<Item> items) throws IOException {
    records.put(sheetId, png(sheet(items)));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(sheetId);
    d.writeByte(0);
    d.writeShort(4 + 20 * items.size());            // L: flags + count + values
    d.writeShort(0);                                // flags 0: all ten values present, two bytes each
    d.writeShort(items.size());
    for (int k = 0; k < 10; k++)                    // column-major: value k of every sprite
      for (Item it : items) {
        int w = it.img == null ? 0 : it.img.getWidth(), h = it.img == null ? 0 : it.img.getHeight();
        int[] v = {it.ox, it.oy, it.sx, it.sy, w, h, it.box[0], it.box[1], it.box[2], it.box[3]};
        d.writeShort(v[k]);
      }
    records.put(defId, b.toByteArray());
  }

  /** Shelf-packs the items' images into one sheet and stores each item's place. */
  static BufferedImage sheet(List<Item> items) {
    int maxW = 128, x = 0, y = 0, rowH = 0, width = 1;
    for (Item it : items) maxW = Math.max(maxW, it.img == null ? 0 : it.img.getWidth());
    for (Item it : items) {
      if (it.img == null) continue;
      if (x + it.img.getWidth() > maxW) { x = 0; y += rowH; rowH = 0; }
      it.sx = x;
      it.sy = y;
      x += it.img.getWidth();
      rowH = Math.max(rowH, it.img.getHeight());
      width = Math.max(width, x);
    }
    BufferedImage s = new BufferedImage(width, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = s.createGraphics();
    for (Item it : items) if (it.img != null) g.drawImage(it.img, it.sx, it.sy, null);
    return s;
  }

  // ---------------------------------------------------------------------------------------------------------
  // Animation pages (records read by GameCanvas.addPage): animations of frames, a frame shows one composition
  // of pieces (sprite index, dx, dy, flip) for a duration.

  static final class Anim {
    final int playCount;                            // 0 static, n > 0 play n times and hold, -1 loop
    final List<int[][]> frames = new ArrayList<>();
    final List<Integer> durations = new ArrayList<>();
    Anim(int playCount) { this.playCount = playCount; }
    Anim frame(int ms, int[]... pieces) { frames.add(pieces); durations.add(ms); return this; }
  }

  static int[] p(int sprite, int dx, int dy) { return new int[] {sprite, dx, dy, 0}; }

  static Anim still(int... sprites) {
    int[][] pieces = new int[sprites.length][];
    for (int i = 0; i < sprites.length; i++) pieces[i] = p(sprites[i], 0, 0);
    return new Anim(0).frame(100, pieces);
  }

  static Anim still(int[]... pieces) { return new Anim(0).frame(100, pieces); }

  static Anim once(int ms, int sprite) { return new Anim(1).frame(ms, p(sprite, 0, 0)); }

  static byte[] page(Anim... anims) {
    List<Integer> durations = new ArrayList<>();
    List<int[][]> frames = new ArrayList<>();
    List<Integer> codes = new ArrayList<>();
    for (Anim a : anims)
      for (int f = 0; f < a.frames.size(); f++) {
        int ms = a.durations.get(f);
        if (ms <= 0 && a.playCount != 0) fail("animation duration must be > 0");
        if (!durations.contains(ms)) durations.add(ms);
        codes.add(durations.indexOf(ms));            // frame code: duration index, priority 0
        frames.add(a.frames.get(f));
      }
    if (durations.size() > 64) fail("too many durations in a page");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(0);
    u16(b, anims.length);
    for (Anim a : anims) u(b, a.frames.size());
    for (Anim a : anims) s(b, a.playCount);
    for (int c : codes) u(b, c);
    for (int f = 0; f < frames.size(); f++) u(b, f);   // frame f shows composition f
    for (int f = 0; f < frames.size(); f++) s(b, 0);   // frame dx (unused)
    for (int f = 0; f < frames.size(); f++) s(b, 0);   // frame dy (unused)
    List<int[]> pieces = new ArrayList<>();
    u16(b, frames.size());
    for (int[][] comp : frames) { u(b, comp.length); pieces.addAll(Arrays.asList(comp)); }
    for (int i = 0; i < pieces.size(); i += 4) {      // flips, 2 bits per piece, first piece highest
      int v = 0;
      for (int j = 0; j < 4; j++) v |= (i + j < pieces.size() ? pieces.get(i + j)[3] & 3 : 0) << (6 - 2 * j);
      u(b, v);
    }
    for (int[] pc : pieces) u(b, pc[0]);
    for (int[] pc : pieces) s(b, pc[1]);
    for (int[] pc : pieces) s(b, pc[2]);
    for (int f = 0; f < frames.size(); f++) u(b, 0);   // no rectangles
    u16(b, durations.size());
    for (int ms : durations) u(b, ms);
    return b.toByteArray();
  }

  static void u16(ByteArrayOutputStream b, int v) { b.write(v >> 8); b.write(v); }

  static void u(ByteArrayOutputStream b, int v) {      // unsigned: a byte, or 0xFF and a u16
    if (v < 0 || v > 0xFFFF) fail("value out of range: " + v);
    if (v < 255) b.write(v); else { b.write(255); u16(b, v); }
  }

  static void s(ByteArrayOutputStream b, int v) {      // signed: a byte, or 0x80 and an s16
    if (v >= -127 && v <= 127) b.write(v); else { b.write(0x80); u16(b, v); }
  }

  // ---------------------------------------------------------------------------------------------------------
  // Fonts

  static Font loadFont(String file) throws Exception {
    Path p = Paths.get(FONT_DIR + file);
    if (!Files.exists(p)) fail("missing " + p + " (Debian package fonts-dejavu-core)");
    return Font.createFont(Font.TRUETYPE_FONT, p.toFile());
  }

  static Graphics2D crisp(BufferedImage img, Font f) {
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    g.setFont(f);
    return g;
  }

  /** Renders each character, white with a dark shadow 1 px right and down; ox/oy = place from the line top. */
  static List<Item> glyphs(Font f, Collection<Character> chars, int baseline, int argb) {
    List<Item> list = new ArrayList<>();
    int size = f.getSize() * 3, ox = f.getSize(), oy = f.getSize() * 2;
    for (char c : chars) {
      if (!f.canDisplay(c)) { warnings.add(f.getFontName() + " has no glyph for U+" + Integer.toHexString(c)); continue; }
      BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = crisp(img, f);
      g.setColor(new Color(SHADOW, true));
      g.drawString(String.valueOf(c), ox + 1, oy + 1);
      g.setColor(new Color(argb, true));
      g.drawString(String.valueOf(c), ox, oy);
      int x0 = size, y0 = size, x1 = -1, y1 = -1;
      for (int y = 0; y < size; y++)
        for (int x = 0; x < size; x++)
          if ((img.getRGB(x, y) >>> 24) != 0) {
            x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
          }
      Item it = x1 < 0 ? item(null, 0, 0)
          : item(img.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), x0 - ox, y0 - oy + baseline);
      it.c = c;
      it.adv = g.getFontMetrics().charWidth(c);
      list.add(it);
    }
    return list;
  }

  static int width(Font f, String s) {
    return crisp(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), f).getFontMetrics().stringWidth(s);
  }

  /** BitmapFont.load format: /NAME.gtf.png (glyph sheet) and /NAME.gtf.be (glyph table); the space is a gap. */
  static void bitmapFont(String name, Font f, Set<Character> chars, int height, int baseline) throws IOException {
    List<Character> cs = new ArrayList<>(chars);
    cs.remove(Character.valueOf(' '));
    List<Item> gl = glyphs(f, cs, baseline, WHITE);
    Files.write(out.resolve(name + ".gtf.png"), png(sheet(gl)));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(0);
    d.writeByte(baseline);
    d.writeByte(height);                            // line height = height - 2
    d.writeByte(0);                                 // spacing
    d.writeByte(0);
    d.writeShort(gl.size());
    d.writeShort(1);
    StringBuilder codes = new StringBuilder();
    for (Item it : gl) codes.append(it.c);
    d.writeUTF(codes.toString());
    for (Item it : gl) {
      int w = it.img == null ? 0 : it.img.getWidth(), h = it.img == null ? 0 : it.img.getHeight();
      d.writeShort(it.sx); d.writeShort(it.sy); d.writeByte(w); d.writeByte(h);
      d.writeByte(it.ox); d.writeByte(it.oy); d.writeByte(it.adv); d.writeByte(0);
    }
    d.writeUTF(" ");
    d.writeByte(' ');
    d.writeByte(width(f, " "));
    Files.write(out.resolve(name + ".gtf.be"), b.toByteArray());
  }

  /** A glyph-sprite font (GameCanvas.setGlyphs): characters $ , - . 0-9 in code order. */
  static void glyphFont(int defId, int sheetId, Font f, int lineHeight, int baseline) throws IOException {
    List<Character> cs = new ArrayList<>();
    for (char c : "$,-.0123456789".toCharArray()) cs.add(c);
    List<Item> gl = glyphs(f, cs, baseline, WHITE);
    int previous = 0;
    for (int i = 0; i < gl.size(); i++) {
      Item it = gl.get(i);
      int delta = it.c - previous;                  // offsetX/offsetY carry the code delta, boxX/boxY the offset
      previous = it.c;
      int special = i == 0 ? lineHeight : i == 1 ? baseline : i == 2 ? width(f, " ") : i == 3 ? 255 : 0;
      it.box = new int[] {it.ox, it.oy, it.adv, special};  // [3] = 255 marks a font not yet converted
      it.ox = delta >> 8;
      it.oy = delta & 0xFF;
    }
    spriteSet(defId, sheetId, gl);
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------------------------------------------------
  // Text sources

  static Path languageFile(String kind, int lang) {
    Path p = data.resolve(kind + "_" + LANGS[lang] + ".txt");
    if (!Files.exists(p)) fail("missing " + p);
    return p;
  }

  /** Reads "id TAB text" lines: \n = newline, \\ = backslash, "..." keeps outer spaces, # comments. */
  static String[] readTable(Path p, int count) throws IOException {
    if (!Files.exists(p)) fail("missing " + p);
    String[] t = new String[count];
    List<String> lines = Files.readAllLines(p, UTF_8);
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n).replace("\r", "").replace("\uFEFF", ""), where = p + ":" + (n + 1) + ": ";
      if (line.isBlank() || line.startsWith("#")) continue;
      int tab = line.indexOf('\t');
      if (tab < 0) fail(where + "expected <id><TAB><text>");
      int id;
      try { id = Integer.parseInt(line.substring(0, tab).trim()); } catch (NumberFormatException e) { id = -1; }
      if (id < 0 || id >= count) fail(where + "id must be 0.." + (count - 1));
      if (t[id] != null) fail(where + "id " + id + " appears twice");
      String s = line.substring(tab + 1);
      if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c != '\\') { sb.append(c); continue; }
        char e = ++i < s.length() ? s.charAt(i) : ' ';
        if (e == 'n') sb.append('\n'); else if (e == '\\') sb.append('\\'); else fail(where + "unknown escape \\" + e);
      }
      t[id] = sb.toString();
    }
    for (int i = 0; i < count; i++) if (t[i] == null) fail(p + ": id " + i + " is missing");
    return t;
  }

  static void checkStrings(Path p, String[] t) {
    for (int id : new int[] {112, 115, 116, 117, 121, 122, 136, 137})
      if (!t[id].contains("$")) fail(p + ": string " + id + " needs a $ where the amount goes");
    if (!t[144].contains("xx")) fail(p + ": string 144 needs xx (the demo seconds)");
    if (!t[144].startsWith("xx")) warnings.add(p + ": string 144 does not start with xx: its last character is dropped");
    if (t[13].isEmpty() || t[148].contains(t[13])) fail(p + ": string 13 must not be empty nor appear in 148");
    if (t[44].contains("LSK") || t[45].contains("RSK") || t[45].contains("LSK"))
      fail(p + ": 44/45 must not contain LSK/RSK");
    for (int id : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 93, 95, 96, 100, 101})
      if (t[id].isEmpty()) fail(p + ": string " + id + " must not be empty");
  }

  static byte[] stringRecord(String[] t) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(t.length);
    for (String s : t) {
      byte[] u = s.getBytes(UTF_8);
      d.writeShort(u.length);
      d.write(u);
    }
    return b.toByteArray();
  }

  static void addChars(Set<Character> set, String s) {
    for (char c : s.toCharArray()) set.add(c);
  }

  /** Clue file: 5+ games of 38 lines, a category line then 5 clue lines "clue|prefix|right|wrong|wrong|wrong". */
  static byte[] clues(Path p) throws IOException {
    String text = Files.readString(p, UTF_8).replace("\uFEFF", "").replace("\r", "");
    List<String> lines = new ArrayList<>();
    for (String l : text.split("\n")) if (!l.isBlank()) lines.add(l);
    if (lines.size() < CLUE_GAMES * GAME_LINES || lines.size() % GAME_LINES != 0)
      fail(p + ": " + lines.size() + " lines; need " + CLUE_GAMES + " or more games of " + GAME_LINES + " lines");
    for (int n = 0; n < lines.size(); n++) {
      String[] f = lines.get(n).split("\\|", -1);
      boolean category = n % GAME_LINES % 6 == 0;
      if (category && f.length != 1) fail(p + ":" + (n + 1) + ": a category line (no |) is expected here");
      if (!category && f.length != 6) fail(p + ":" + (n + 1) + ": a clue needs 6 fields joined by |");
      for (String x : f) if (x.isBlank()) fail(p + ":" + (n + 1) + ": empty field");
    }
    return (String.join("\n", lines) + "\n").getBytes(UTF_8);
  }

  /** menu.txt: "node" and "cell" lines (see that file) into the bytes of record 1030. */
  static byte[] nodeTable(Path p) throws IOException {
    Map<Integer, int[]> nodes = new TreeMap<>(), cells = new TreeMap<>();
    int spare = -1, n = 0;
    for (String raw : Files.readAllLines(p, UTF_8)) {
      n++;
      String line = raw.replaceAll("#.*", "").trim();
      if (line.isEmpty()) continue;
      String[] w = line.split("\\s+");
      int[] v = new int[w.length - 1];
      try { for (int i = 1; i < w.length; i++) v[i - 1] = Integer.parseInt(w[i]); }
      catch (NumberFormatException e) { fail(p + ":" + n + ": numbers expected"); }
      for (int x : v) if (x < -128 || x > 127) fail(p + ":" + n + ": " + x + " does not fit in a byte");
      if (w[0].equals("spare") && v.length == 1) spare = v[0];
      else if (w[0].equals("node") && v.length == 10) { if (nodes.put(v[0], v) != null) fail(p + ":" + n + ": node twice"); }
      else if (w[0].equals("cell") && v.length == 5) { if (cells.put(v[0], v) != null) fail(p + ":" + n + ": cell twice"); }
      else fail(p + ":" + n + ": expected spare <node>, node <10 numbers> or cell <5 numbers>");
    }
    int count = Collections.max(nodes.keySet()) + 1, cellCount = Collections.max(cells.keySet()) + 1;
    if (!nodes.containsKey(spare)) fail(p + ": the spare node must be listed");
    if (cells.containsKey(6) && (cells.get(6)[4] & 2) != 0) fail(p + ": cell 6 must not be selectable");
    for (int[] v : nodes.values()) {
      String where = p + ": node " + v[0] + ": ";
      int type = v[2], first = v[3], last = v[4];
      if (v[5] < 0 || v[5] > 15 || v[6] < 0 || v[6] > 15) fail(where + "soft-key labels are string ids 0..15");
      if (first == 6) fail(where + "must not start at 6");
      if ((type == 1 || type == 2 || type == 4) && first <= 61 && 61 <= last) fail(where + "string 61 in a text range");
      if (type == 5 || type == 6)
        for (int a = 7; a <= 9; a++)
          if (v[a] != 0 && v[a] != 100 && v[a] != 108) fail(where + "leave types 5/6 by 0 or 108 only");
      if (type == 0 || type == 3 || type == 7 || type == 10)
        for (int c = first; c <= last; c++) if (!cells.containsKey(c)) fail(where + "cell " + c + " is missing");
      for (int a = 7; a <= 9; a++) if (v[a] < 100 && !nodes.containsKey(v[a])) fail(where + "goes to missing node " + v[a]);
    }
    for (int[] c : cells.values())
      if (c[2] == 0 && c[4] != 0 && !nodes.containsKey(c[3])) fail(p + ": cell " + c[0] + " goes to missing node " + c[3]);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(count);
    for (int i = 0; i < count; i++) {
      int[] v = nodes.getOrDefault(i, nodes.get(spare));
      for (int x : new int[] {v[1], v[2], v[3], v[4], v[5] << 4 | v[6], v[7], v[8], 0, v[9]}) b.write(x);
    }
    for (int i = 0; i < cellCount; i++) {
      int[] c = cells.getOrDefault(i, new int[5]);
      for (int k = 1; k <= 4; k++) b.write(c[k]);
    }
    return b.toByteArray();
  }

  // ---------------------------------------------------------------------------------------------------------
  // Pack container: u8 1 (4-byte sizes), u16 count, sizes, flags, u32 data length, data. Every index from 0 to
  // the highest one is written (missing ones as empty records), since offsets are sums of the earlier sizes.

  static void writePack(int page) throws IOException {
    int first = page << 10, last = first;
    for (int id : records.keySet()) if (id >> 10 == page) last = Math.max(last, id);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve("RP" + page).toFile()));
    d.writeByte(1);
    d.writeShort(last - first + 1);
    for (int id = first; id <= last; id++) {
      byte[] r = records.getOrDefault(id, new byte[0]);
      d.writeInt(r.length);
      body.write(r);
    }
    for (int id = first; id <= last; id++) d.writeByte(0);              // type flags: 0 (sounds: MIDI)
    d.writeInt(body.size());
    body.writeTo(d);
    d.close();
  }

  static void fail(String message) {
    System.err.println("Pack: error: " + message);
    System.exit(1);
  }
}

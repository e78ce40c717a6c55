import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: its tile map, its sprites and the animation table. Level files are
 * plain text, /levelN.txt; README.md describes their format.
 */
public class Level
{

  /**
   * Tiles are 20 x 20 px, and every pixel-to-tile step divides by these two values.
   */
  public static final byte tileWidth = 20;
  public static final byte tileHeight = 20;

  /**
   * Row-major map: 0 is empty, any other value v draws cell v - 1 of t00.png and has the type
   * tileTypes[v - 1] (0 solid, 1 ground that doesn't block walking, 2 deadly, 3 background).
   */
  public static byte[] tiles = new byte[1];
  public static byte[] tileTypes;
  public static int columns = 1;
  public static int mapWidth;
  public static int mapHeight;
  public static int levelWidth;
  public static int levelHeight;
  public static boolean lightHud;
  public static short maxHealth = 1;
  public static Image background;

  public static Vector enemies = new Vector();
  public static Vector pickups = new Vector();
  public static Vector triggers = new Vector();
  public static Vector effects = new Vector();
  public static Sprite[] blocks = new Sprite[0];

  private static byte[] data;
  private static int dataPos;

  /**
   * Fills Sprite.frames, indexed [kind - 1][sequence][frame]. Kinds 7 to 10 index
   * GameResources.extraFrames and extraSprites; the others are cells of their sprite sheet.
   */
  public static void loadAnimations()
  {
    // Kinds 5 and 12 share this one array, so changing it in place changes both.
    byte[][] still = {{0}};
    Sprite.frames = new byte[][][] {
      // 1 player: walk right and left, air, idle, takeoff, landing, crouch, firing on the ground
      // and in the air (each right then left), dying
      {{0, 1, 2, 3}, {4, 5, 6, 7}, {8}, {9}, {10, 11}, {12, 13}, {14}, {15}, {16}, {17},
       {18}, {19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29, 30, 31}},
      // 2 walking enemy, 3 enemy shot, 4 block, 5 exit, 6 sign
      {{0, 1}}, {{6, 7}}, {{3}}, still, {{1}},
      // 7 enemy from extraFrames, 8 to 10 bosses from extraSprites
      {{0, 1, 2, 3}}, {{0, 1}}, {{1, 2}}, {{2, 3}},
      // 11 bubble, one sequence per combo count
      {{0, 1}, {2, 3}, {4, 5}},
      // 12 to 16 pickups: extra life, stronger bubble, health, float, score
      still, {{1}}, {{2}}, {{3}}, {{4}},
      null,
      // 18 pickup sparkle, 19 burst
      {{0, 0, 1, 1, 2, 2}}, {{0, 0, 1, 1, 2, 2, 3, 3}},
      null,
      // 21 to 23 boss level exits, 24 relic
      {{2}}, {{2}}, {{2}}, {{5}}
    };
  }

  /**
   * The tile types of t00.png, which serves every level.
   */
  public static void loadMenu()
  {
    tileTypes = new byte[] {0, 1, 2, 3};
  }

  /**
   * Reads /levelN.txt and spawns the player. Returns false when the file is missing or
   * unreadable. Lives, score and relics are left alone.
   */
  public static boolean load(GameScreen screen, byte level)
  {
    try {
      // The level number is written in decimal, so level 14 reads /level14.txt.
      InputStream is = new Object().getClass().getResourceAsStream("/level" + level + ".txt");
      if (is == null) {
        return false;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int b;
      while ((b = is.read()) != -1) {
        baos.write(b);
      }
      is.close();
      data = baos.toByteArray();
      dataPos = 0;

      // header: columns, rows, background, light HUD, the player's column and row
      columns = nextInt();
      int rows = nextInt();
      int backgroundIndex = nextInt();
      lightHud = nextInt() == 1;
      int startCol = nextInt();
      int startRow = nextInt();
      // A map line shorter than columns makes charAt throw, and characters past columns are
      // ignored.
      tiles = new byte[columns * rows];
      for (int row = 0; row < rows; row++) {
        String line = next();
        for (int col = 0; col < columns; col++) {
          char c = line.charAt(col);
          // '.' stores 0, which is empty. A digit d stores d, so a map line can name only tile
          // values 1 to 9.
          tiles[row * columns + col] = (byte) (c == '.' ? 0 : c - '0');
        }
      }
      // For example, 32 columns and 12 rows give 640 x 240 px.
      mapWidth = levelWidth = columns * tileWidth;
      mapHeight = levelHeight = rows * tileHeight;
      Image[] backgrounds = {GameResources.background1, GameResources.background2,
                             GameResources.background3, GameResources.background4};
      // The index is 1-based (1 to 4). Any other value throws, and load returns false.
      background = backgrounds[backgroundIndex - 1];

      GameResources.sprites[1] = GameResources.sprites[10];
      GameResources.sprites[2] = GameResources.actorImage;
      // Kinds 7 to 10 draw from these cells, so they are cut again on every load.
      GameResources.extraSprites = cut(GameResources.sprites[13]);
      GameResources.extraFrames = cut(GameResources.sprites[14]);

      // Fresh lists, so no sprite of the previous level stays.
      enemies = new Vector();
      pickups = new Vector();
      triggers = new Vector();
      effects = new Vector();
      Vector blockList = new Vector();
      // objects: kind, image, column, row, width, height, speed, health, score, damage
      for (String kind = next(); kind != null; kind = next()) {
        // Java evaluates arguments left to right, so they must keep the file's field order. The
        // seventh argument is always 0. posY is the bottom edge: row 5 gives (5 + 1) * 20 = 120,
        // the top of row 6.
        Sprite sprite = new Sprite(Byte.parseByte(kind), (byte) nextInt(),
                                   nextInt() * tileWidth, (nextInt() + 1) * tileHeight,
                                   (byte) nextInt(), (byte) nextInt(), (byte) 0,
                                   (byte) nextInt(), (short) nextInt(), (short) nextInt(),
                                   (short) nextInt());
        // The order matters: kind 24 matches the pickup test before the kind >= 21 trigger test.
        if (sprite.kind == 4) {
          sprite.shown = true;
          blockList.addElement(sprite);
        }
        else if (sprite.kind >= 12 && sprite.kind <= 16 || sprite.kind == 24) {
          pickups.addElement(sprite);
        }
        else if (sprite.kind == 5 || sprite.kind == 6 || sprite.kind >= 21) {
          triggers.addElement(sprite);
        }
        else {
          if (sprite.kind >= 8 && sprite.kind <= 10) {
            // The last boss listed sets it. A level without a boss keeps the previous value.
            maxHealth = sprite.health;
          }
          enemies.addElement(sprite);
        }
      }
      blocks = new Sprite[blockList.size()];
      blockList.copyInto(blocks);
      // Slots are kept for reuse, but every shot is hidden so none flies on into the new level.
      for (int i = 0; i < SpriteManager.pool.length; i++) {
        if (SpriteManager.pool[i] != null) {
          SpriteManager.pool[i].shown = false;
        }
      }
      // Uses the same cell-to-pixel rule as the objects: column 1, row 5 gives (20, 120).
      GameScreen.player.spawn(startCol * tileWidth, (startRow + 1) * tileHeight);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Cuts a strip of square cells, as high as the sheet, into one image per cell.
   */
  private static Image[] cut(Image sheet)
  {
    // The sheet's height is the cell size. A width that is not a multiple drops the remainder: 100
    // x 32 gives 3 cells.
    int size = sheet.getHeight();
    Image[] cells = new Image[sheet.getWidth() / size];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = Image.createImage(sheet, i * size, 0, size, size, 0);
    }
    return cells;
  }

  /**
   * The next word of the level file, or null at its end.
   */
  private static String next()
  {
    // Any byte <= ' ' separates words. Java bytes are signed, so bytes 0x80 to 0xFF are negative
    // and separate words too.
    while (dataPos < data.length && data[dataPos] <= ' ') {
      dataPos++;
    }
    int start = dataPos;
    while (dataPos < data.length && data[dataPos] > ' ') {
      dataPos++;
    }
    return start == dataPos ? null : new String(data, start, dataPos - start);
  }

  /**
   * Throws NumberFormatException at the end of the data or on a word that is not a number.
   */
  private static int nextInt()
  {
    return Integer.parseInt(next());
  }

  /**
   * Index of the tile that holds the pixel; a pixel off the map counts as the nearest edge tile.
   */
  public static short tileIndexAt(int x, int y)
  {
    // Clamping comes before dividing. With 32 columns, (900, 119) becomes x 639, giving column 31,
    // row 5 and index 191.
    int col = Math.max(0, Math.min(x, mapWidth - 1)) / tileWidth;
    int row = Math.max(0, Math.min(y, mapHeight - 1)) / tileHeight;
    return (short) (row * columns + col);
  }

  public static int tileTop(int index)
  {
    // The integer division drops the column first: 197 / 32 = 6, and 6 * 20 = 120.
    return index / columns * tileHeight;
  }

  /**
   * Draws the background and the tiles in view, 6 px lower like the sprites.
   */
  public static void draw(Graphics g)
  {
    int viewWidth = GameScreen.screenWidth;
    int viewHeight = GameScreen.viewHeight;
    g.setClip(0, 0, viewWidth, viewHeight);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(background, 0, 0, 20);
    Image tileImage = GameResources.tileImage;
    int sheetColumns = tileImage.getWidth() / tileWidth;
    int rows = mapHeight / tileHeight;
    // Rows are drawn 6 px low, so the start row comes from cameraY - 6. This keeps a row that is
    // just above the view partly shown.
    for (int row = (GameScreen.cameraY - 6) / tileHeight; row < rows &&
         row * tileHeight - GameScreen.cameraY < viewHeight; row++) {
      for (int col = GameScreen.cameraX / tileWidth; col < columns &&
           col * tileWidth - GameScreen.cameraX < viewWidth; col++) {
        // Tile value 0 gives -1 and draws nothing.
        int cell = tiles[row * columns + col] - 1;
        if (cell >= 0) {
          int x = col * tileWidth - GameScreen.cameraX;
          int y = row * tileHeight + 6 - GameScreen.cameraY;
          // clipRect intersects with the current clip, so the full view is restored first.
          // Otherwise the previous tile's clip would shrink this one to nothing.
          g.setClip(0, 0, viewWidth, viewHeight);
          g.clipRect(x, y, tileWidth, tileHeight);
          // The whole sheet is shifted so the wanted cell lands in the clip. Cell 5 on a
          // 4-cell-wide sheet is column 1, row 1, so the sheet shifts 20 px left and 20 px up.
          g.drawImage(tileImage, x - cell % sheetColumns * tileWidth,
                      y - cell / sheetColumns * tileHeight, 20);
        }
      }
    }
    // Leaves the full view as the clip for whatever is drawn next.
    g.setClip(0, 0, viewWidth, viewHeight);
  }
}

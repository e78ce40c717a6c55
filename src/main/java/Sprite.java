/*
 * Base for moving objects: a position with the previous one kept for rollbacks, a screen position
 * that adds a drawing offset, a hit box, and animation state. setFrame selects a sequence,
 * advanceFrame reads its current tile from the shared frames table and splits it into a row and
 * column of the sprite image, and moveTo keeps positions inside the map described by Level. The
 * constructor takes its image from GameResources.sprites, so those images must be loaded first.
 */
import javax.microedition.lcdui.Image;

public class Sprite
{

  /**
   * Indexed [kind - 1][sequence][frame], each entry a tile number in the sprite image; it must be
   * filled before advanceFrame runs.
   */
  public static byte[][][] frames = null;
  public byte seq = 0;
  public byte counter = 0;
  public boolean active;
  public byte frameIndex = 0;
  public byte tile = 0;
  public byte columns = 0;
  public byte kind;
  public byte cellSize;
  public byte speed;
  public short health;
  public short points;
  public short damage;
  public int posX;
  public int posY;
  public int startX;
  public int startY;
  public int prevX = 0;
  public int prevY = 0;
  public boolean shown;
  public byte tileRow;
  public byte tileCol;
  public byte state;
  public byte direction = 1;
  public byte action;
  public Image image;
  public byte width;
  public byte height;
  public int screenX;
  public int screenY;
  public byte hitWidth;
  public byte hitHeight;
  public int offsetX = 0;
  public int offsetY = 0;
  public short duration = 60;
  public byte stepDelay;

  /**
   * The column count is image width / frame width, for example 4 for a 112-px sheet of 28-px
   * frames. The hit box starts as the full frame with no offset.
   */
  public Sprite
  (byte kind, byte imageIndex, int posX, int posY, byte width, byte height,
   byte cellSize, byte speed, short health, short points, short damage)
  {
    this.image = GameResources.sprites[imageIndex];
    this.kind = kind;
    this.posX = posX;
    this.startX = posX;
    this.posY = posY;
    this.startY = posY;
    this.height = height;
    this.width = width;
    this.cellSize = cellSize;
    this.speed = speed;
    this.health = health;
    this.points = points;
    this.damage = damage;
    setFrame(this, (byte) 0, true);
    this.state = 2;
    this.shown = false;
    this.columns = (byte) (this.image.getWidth() / this.width);
    setOffset(0, 0, width, height);
    stepDelay = (byte) 35;
  }

  /**
   * With restart false, frameIndex is kept, so the new sequence must be longer than that index or
   * advanceFrame reads past its end.
   */
  public static void setFrame(Sprite sprite, byte seq, boolean restart)
  {
    sprite.seq = seq;
    if (restart)
      sprite.frameIndex = 0;
  }

  /**
   * Returns true when the sequence wraps or has only one frame. For a 3-frame sequence, calls at
   * index 0 and 1 return false, and the call at 2 returns true and resets the index to 0. kind
   * must be at least 1.
   */
  public static boolean advanceFrame(Sprite sprite)
  {
    boolean done = false;
    sprite.tile = frames[sprite.kind - 1][sprite.seq][sprite.frameIndex];
    // Splits the tile number by columns: tile 6 with 4 columns gives tileRow 1 and tileCol 2, then
    // tileRow becomes -1.
    sprite.tileRow = (byte) (sprite.tile /
                             sprite.columns);
    sprite.tileCol =
        (byte) (sprite.tile -
                sprite.tileRow *
                sprite.columns);
    sprite.tileRow *= -1;
    if (frames[sprite.kind - 1][sprite.seq].length > 1) {
      sprite.frameIndex++;
      if (sprite.frameIndex >=
          frames[sprite.kind -
          1][sprite.seq].length) {
        sprite.frameIndex = 0;
        done = true;
      }
    }
    else {
      done = true;
    }
    return done;
  }

  /**
   * The two axes are checked separately, and a rejected x leaves posX and prevX unchanged. A y at
   * or below 0 is ignored, and a y at or past mapHeight is clamped to mapHeight - tileHeight/2.
   */
  public void moveTo(int newX, int newY)
  {
    if (newX >= 0 &&
        newX < Level.mapWidth - Level.tileWidth) {
      this.prevX = this.posX;
      this.posX = newX;
      this.screenX = this.posX + this.offsetX;
    }

    if (newY > 0 && newY < Level.mapHeight) {
      this.prevY = this.posY;
      this.posY = newY;
      this.screenY = this.posY + this.offsetY;
    }
    else if (newY >= Level.mapHeight) {
      this.prevY = this.posY;
      this.posY = Level.mapHeight - (Level.tileHeight >> 1);
      this.screenY = this.posY + this.offsetY;
    }
  }

  public void setOffset(int offsetX, int offsetY, byte hitWidth, byte hitHeight)
  {
    this.screenX = this.posX + offsetX;
    this.screenY = this.posY + offsetY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.hitWidth = hitWidth;
    this.hitHeight = hitHeight;
  }
}

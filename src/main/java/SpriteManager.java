/**
 * Moves and animates every sprite but the player, one update at a time.
 */
public class SpriteManager
{

  /**
   * Enemy shots; a slot is filled the first time a boss needs it.
   */
  public static Sprite[] pool = new Sprite[4];

  public static void manage(Sprite sprite)
  {
    // Every sprite advances a frame before it moves. Effects 18 and 19 hide once their sequence is
    // finished.
    boolean finished = Sprite.advanceFrame(sprite);
    switch (sprite.kind) {
      case 3:
      case 11:
        travel(sprite);
        break;
      case 2:
      case 7:
        patrol(sprite);
        break;
      case 8:
      case 9:
      case 10:
        patrol(sprite);
        // stepDelay counts the updates to the boss's next shot.
        sprite.stepDelay--;
        if (sprite.stepDelay <= 0) {
          // That makes one shot every 35 updates.
          sprite.stepDelay = 35;
          fire(sprite);
        }
        break;
      case 18:
      case 19:
        if (finished) {
          sprite.shown = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * A bubble or shot flies 4 px an update in its direction until its duration runs out, a solid
   * tile stops it or it reaches the map's edge.
   */
  private static void travel(Sprite sprite)
  {
    int oldX = sprite.posX;
    sprite.moveTo(sprite.posX + sprite.direction * 4, sprite.posY);
    sprite.duration--;
    // A posX unchanged by moveTo ends the flight. The tile test uses the sprite's centre, and type
    // 0 is solid.
    if (sprite.duration <= 0 || sprite.posX == oldX ||
        tileType(sprite.posX + (sprite.width >> 1), sprite.posY - (sprite.height >> 1)) == 0) {
      sprite.shown = false;
    }
  }

  /**
   * Walks 2 px an update and turns at walls, at the map's edge and where the ground ends.
   */
  private static void patrol(Sprite sprite)
  {
    int step = sprite.direction * 2;
    // The probe is the pixel one step ahead of the leading edge, on whichever side the sprite
    // faces.
    int front = sprite.direction == 1 ? sprite.posX + sprite.width - 1 + step : sprite.posX + step;
    int wall = tileType(front, sprite.posY - 1);
    int ground = tileType(front, sprite.posY);
    int oldX = sprite.posX;
    // The wall is probed in the row above the feet (posY - 1) and the ground at posY. It turns at
    // solid or deadly walls, and at empty or background ground.
    if (wall == 0 || wall == 2 || ground == -1 || ground == 3) {
      sprite.direction *= -1;
    }
    else {
      sprite.moveTo(sprite.posX + step, sprite.posY);
      // An unchanged posX after moveTo also counts as blocked.
      if (sprite.posX == oldX) {
        sprite.direction *= -1;
      }
    }
  }

  /**
   * Sends a shot from the first free slot of the pool towards the player.
   */
  private static void fire(Sprite boss)
  {
    // When all four shots are in flight, nothing is fired, but the boss's delay has already been
    // reset.
    for (int i = 0; i < pool.length; i++) {
      if (pool[i] == null) {
        // Kind 3, image 8, 10 x 10 px. The last argument, 10, is the damage the shot deals.
        pool[i] = new Sprite((byte) 3, (byte) 8, 0, 0, (byte) 10, (byte) 10, (byte) 0,
                             (byte) 0, (short) 0, (short) 0, (short) 10);
      }
      if (!pool[i].shown) {
        Sprite shot = pool[i];
        // The aim is fixed at firing time, and the shot never follows the player afterwards.
        shot.direction = (byte) (GameScreen.player.posX < boss.posX ? -1 : 1);
        shot.posX = boss.posX + (boss.width >> 1);
        shot.posY = boss.posY - (boss.height >> 1);
        shot.moveTo(shot.posX, shot.posY);
        shot.duration = 60;
        shot.shown = true;
        return;
      }
    }
  }

  /**
   * Type of the tile holding the pixel, or -1 for an empty tile.
   */
  private static int tileType(int x, int y)
  {
    byte tile = Level.tiles[Level.tileIndexAt(x, y)];
    // Tile value v has type tileTypes[v - 1].
    return tile == 0 ? -1 : Level.tileTypes[tile - 1];
  }
}

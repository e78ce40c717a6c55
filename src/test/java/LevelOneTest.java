/*
 * Plays level 1 in the one emulated MIDlet that all tests share. Before each test Emulator.newGame
 * picks New game in the menu and waits for level 1, so every test begins there whatever the last
 * one left behind. Tests set a scene by placing the player or moving sprites, drive it with key
 * presses and keys held for a count of game ticks, then read fields of the player, GameState,
 * GameScreen and Level by reflection. Positions are pixels on 20 px tiles, and posY is a sprite's
 * bottom edge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The jobs of level 1 and the rules under them, played in the running MIDlet. */
public class LevelOneTest
{
  private Object player;

  @Before
  public void startLevelOne() throws Exception
  {
    Emulator.newGame();
    player = Emulator.player();
  }

  private int playerNum(String field) throws Exception
  {
    return Emulator.num(player, field);
  }

  @Test
  public void startShowsTheMenuAndNewGameLoadsLevelOneStanding() throws Exception
  {
    Emulator.startAgain();
    Object engine = Emulator.engine();
    assertArrayEquals((byte[]) Emulator.get(engine, "shortMenu"), (byte[]) Emulator.get(engine, "currentMenu"));
    Emulator.newGame();
    // startAgain runs a new MIDlet with its own game objects, so the player is looked up again.
    player = Emulator.player();
    assertEquals(1, Emulator.num("GameScreen", "level"));
    // Level.load spawns the player at startCol * 20 and (startRow + 1) * 20, so 20 and 120 mean
    // column 1 and row 5, standing on the top of row 6.
    assertEquals(20, playerNum("posX"));
    assertEquals(120, playerNum("posY"));
    assertTrue((Boolean) Emulator.call(player, "isStanding"));
    Emulator.hold(Emulator.KEY_6, 5);
    assertTrue(playerNum("posX") > 20);
    assertEquals(120, playerNum("posY"));
  }

  @Test
  public void bubbleDestroysTheEnemyAndLeavesItsDropAndABurst() throws Exception
  {
    Vector<?> enemies = (Vector<?>) Emulator.get("Level", "enemies");
    Object enemy = enemies.elementAt(0);
    // The enemy is put 62 px right of the player, who fires once with 5; the wait for an empty
    // list ends only if it is the level's sole enemy.
    Emulator.call(enemy, "moveTo", 290, 120);
    Emulator.place(228, 120);
    Emulator.key(Emulator.KEY_5);
    Emulator.waitUntil("the enemy's end", () -> ((Vector<?>) Emulator.get("Level", "enemies")).isEmpty());
    Vector<?> pickups = (Vector<?>) Emulator.get("Level", "pickups");
    // The drop and the burst are appended, so each is the last element of its list;
    // Level.loadAnimations lists 24 as the relic and 19 as the burst.
    assertEquals(24, Emulator.num(pickups.lastElement(), "kind"));
    Vector<?> effects = (Vector<?>) Emulator.get("Level", "effects");
    assertEquals(19, Emulator.num(effects.lastElement(), "kind"));
    assertEquals(10, Emulator.num("GameState", "score"));
  }

  @Test
  public void eachPickupChangesWhatItShould() throws Exception
  {
    Emulator.onGame(() -> {
      Emulator.set(player, "health", (short) 20);
      return null;
    });
    // Each row pairs a pickup kind with the gain expected in the field at the same place; for
    // example, kind 14 raises health from the 20 set above to 35.
    int[][] expected = {{16, 1}, {24, 1}, {14, 15}, {13, 1}, {12, 1}};
    String[] fields = {"score", "relics", "health", "bubblePower", "lives"};
    // This is Level's live Vector, so removals show in it without reading the field again.
    Vector<?> pickups = (Vector<?>) Emulator.get("Level", "pickups");
    for (int i = 0; i < expected.length; i++) {
      Object pickup = null;
      // With more than one pickup of a kind, the last one in the list is used.
      for (Object each : pickups) {
        if (Emulator.num(each, "kind") == expected[i][0]) {
          pickup = each;
        }
      }
      int before = playerNum(fields[i]);
      // Standing 10 px left of the pickup puts the player on it for the 3 ticks that follow.
      Emulator.place(Emulator.num(pickup, "posX") - 10, Emulator.num(pickup, "posY"));
      Emulator.ticks(3);
      assertEquals("pickup " + expected[i][0], before + expected[i][1], playerNum(fields[i]));
      assertFalse(pickups.contains(pickup));
    }
  }

  @Test
  public void keyZeroAtTheSignOpensItsTextPagesAndClosesIt() throws Exception
  {
    Object engine = Emulator.engine();
    Emulator.place(60, 120);
    Emulator.key(Emulator.KEY_0);
    Emulator.waitUntil("the sign's text", () -> (Boolean) Emulator.get(engine, "messageActive"));
    assertEquals(Emulator.call("GameResources", "getText", (short) 28), Emulator.get(engine, "text"));
    int x = playerNum("posX");
    Emulator.hold(Emulator.KEY_6, 5);
    assertEquals("play waits while the text shows", x, playerNum("posX"));
    Emulator.key(Emulator.KEY_0);
    // Key 0 turns the page while the text is open and a third press closes it, so the sign's text
    // has two pages.
    assertEquals("the second page", 1, Emulator.num(engine, "textScroll"));
    assertTrue((Boolean) Emulator.get(engine, "messageActive"));
    Emulator.key(Emulator.KEY_0);
    assertFalse((Boolean) Emulator.get(engine, "messageActive"));
  }

  @Test
  public void keyZeroAtTheExitCompletesTheLevel() throws Exception
  {
    // x 580 lies in column 29 of 32, at level 1's exit, which is taken with key 0; finishing the
    // level is expected to bring the score to 25.
    Emulator.place(580, 120);
    Emulator.key(Emulator.KEY_0);
    Emulator.waitForLevel(2);
    assertEquals(25, Emulator.num("GameState", "score"));
  }

  @Test
  public void tilesAreFoundByPixel() throws Exception
  {
    assertEquals(0, ((Number) Emulator.call("Level", "tileIndexAt", 0, 0)).intValue());
    // Level 1 is 32 columns wide: x 39 is column 1 and y 120 is row 6, giving 193; x 900 is
    // clamped to 639, column 31, and y 119 is row 5.
    assertEquals(6 * 32 + 1, ((Number) Emulator.call("Level", "tileIndexAt", 39, 120)).intValue());
    assertEquals(5 * 32 + 31, ((Number) Emulator.call("Level", "tileIndexAt", 900, 119)).intValue());
    // Index 197 is in row 6, as 197 / 32 is 6, and that row's top is 6 * 20 = 120.
    assertEquals(120, ((Number) Emulator.call("Level", "tileTop", 6 * 32 + 5)).intValue());
  }

  @Test
  public void aSolidTileBlocksWalking() throws Exception
  {
    Emulator.place(120, 120);
    Emulator.hold(Emulator.KEY_6, 10);
    // A solid tile begins at x 160; posX + 25 must stay under 168, so ten ticks of walking right
    // stop at it.
    assertTrue(playerNum("posX") + 25 < 160 + 8);
    assertEquals(120, playerNum("posY"));
  }

  @Test
  public void aFallLandsOnATileTop() throws Exception
  {
    Emulator.place(168, 40);
    // Action 5 starts the fall from y 40; the wait ends at action 0, the idle action that
    // Emulator.place also sets.
    Emulator.call(player, "setAction", (byte) 5);
    Emulator.waitUntil("the landing", () -> playerNum("action") == 0);
    // 100 is 5 * 20, the top of row 5, so the fall stops on the tile under x 168 and does not
    // reach the floor at 120.
    assertEquals(100, playerNum("posY"));
  }

  @Test
  public void thePitCostsALifeAndRespawnsAtTheStart() throws Exception
  {
    int lives = Emulator.num("GameState", "lives");
    Emulator.place(240, 120);
    // Twelve ticks of walking right from x 240 take the player into the pit; the lost life puts
    // the player back at level 1's start, (20, 120).
    Emulator.hold(Emulator.KEY_6, 12);
    Emulator.waitUntil("the respawn", () -> Emulator.num("GameState", "lives") == lives - 1);
    assertEquals(20, playerNum("posX"));
    assertEquals(120, playerNum("posY"));
  }
}

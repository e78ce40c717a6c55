/*
 * Plays boss levels, the secret level, the ending and game over in the shared MIDlet. Each test
 * reaches its level with Emulator.enterLevelAfter, which starts a new game, then sets the level
 * number and the message state so the game takes the exit of the level before. Fields such as
 * relics, score, lives and exitsOpen are then written directly instead of being earned. Results
 * are read from the engine's state number, Level's lists, the record store and pixels of a frame
 * painted off screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Boss levels, secret levels, the ending and game over, played in the running MIDlet. */
public class LevelsTest
{
  /**
   * The colour expected at the checked pixel (117, 105) when an open exit is drawn there.
   */
  private static final int EXIT_COLOUR = 0xC8FF78;

  /**
   * Paints one frame of the engine into a fresh 128 by 128 image, the size the emulated device is
   * given, and returns the pixel at (x, y) as RGB with alpha masked off; it runs on the event
   * thread, so no tick runs while the frame is drawn.
   */
  private int pixel(int x, int y) throws Exception
  {
    Object engine = Emulator.engine();
    return Emulator.onGame(() -> {
      Image image = Image.createImage(128, 128);
      engine.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class)
          .invoke(engine, image.getGraphics());
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
    });
  }

  @Test
  public void aBossLevelsExitIsShutAndHiddenUntilItsBossFalls() throws Exception
  {
    Emulator.enterLevelAfter(3, 4);
    Object engine = Emulator.engine();
    Object exit = Emulator.find("triggers", 21);
    // At x 400 the exit is in view but, while the boss lives, not drawn in the exit colour;
    // standing beside it for five ticks leaves level 4 in play, so it is also shut.
    Emulator.place(400, 120);
    Emulator.ticks(2);
    assertNotEquals(EXIT_COLOUR, pixel(117, 105));
    Emulator.place(Emulator.num(exit, "posX") - 6, 120);
    Emulator.ticks(5);
    assertEquals(4, Emulator.num("GameScreen", "level"));
    assertEquals(0, Emulator.state());

    // Kind 8 is a boss; its health is cut to 10, and the bubble fired next is expected to end it.
    Object boss = Emulator.find("enemies", 8);
    Emulator.onGame(() -> {
      Emulator.set(boss, "health", (short) 10);
      return null;
    });
    Emulator.call(boss, "moveTo", 200, 120);
    Emulator.place(120, 120);
    Emulator.key(Emulator.KEY_5);
    Emulator.waitUntil("the boss's end", () -> Emulator.find("enemies", 8) == null);
    // The boss's fall opens the exits and leaves a relic, kind 24, at the end of pickups.
    assertTrue((Boolean) Emulator.get(engine, "exitsOpen"));
    assertEquals(24, Emulator.num(((Vector<?>) Emulator.get("Level", "pickups")).lastElement(), "kind"));
    Emulator.place(400, 120);
    Emulator.ticks(2);
    assertEquals(EXIT_COLOUR, pixel(117, 105));
    // Once open, a kind 21 exit is taken by touch alone, without the key 0 that kind 5 exits need.
    Emulator.place(Emulator.num(exit, "posX") - 6, 120);
    Emulator.waitForLevel(5);
  }

  @Test
  public void nineRelicsOnLevelFourLeadToTheSecretLevelAndOnToFive() throws Exception
  {
    Emulator.enterLevelAfter(3, 4);
    Object engine = Emulator.engine();
    Emulator.onGame(() -> {
      // With nine relics and the exits open, level 4's exit leads to level 14 instead of 5.
      Emulator.set("GameState", "relics", (byte) 9);
      Emulator.set(engine, "exitsOpen", true);
      return null;
    });
    Emulator.place(Emulator.num(Emulator.find("triggers", 21), "posX") - 6, 120);
    Emulator.waitForLevel(14);
    assertTrue(Emulator.num(engine, "messageTimer") > 0);
    // The record's last byte is expected to hold the saved level, which stays 4, the level entered
    // before.
    assertEquals("no autosave on a secret level", 4, (int) Emulator.onGame(() -> {
      RecordStore store = RecordStore.openRecordStore("gamedata", false);
      byte[] save = store.getRecord(1);
      store.closeRecordStore();
      return (int) save[save.length - 1];
    }));
    // Level 14's exit is a kind 5 trigger, taken with key 0, and it leads on to level 5.
    Emulator.place(Emulator.num(Emulator.find("triggers", 5), "posX") - 6, 120);
    Emulator.key(Emulator.KEY_0);
    Emulator.waitForLevel(5);
  }

  @Test
  public void levelTwelvesExitLeadsToTheEndingAndTheTable() throws Exception
  {
    Emulator.enterLevelAfter(11, 12);
    Object engine = Emulator.engine();
    Emulator.onGame(() -> {
      Emulator.set(engine, "exitsOpen", true);
      // With the exits open and a score of 600, level 12's kind 23 exit is expected to start the
      // ending text in state 10 and, after its pages, name entry in state 7.
      Emulator.set("GameState", "score", (short) 600);
      return null;
    });
    Emulator.place(Emulator.num(Emulator.find("triggers", 23), "posX") - 6, 120);
    Emulator.waitUntil("the ending's text", () -> Emulator.state() == 10 && (Boolean) Emulator.get(engine, "messageActive"));
    assertEquals(Emulator.call("GameResources", "getText", (short) 42), Emulator.get(engine, "text"));
    assertEquals(32, Emulator.num(Emulator.player(), "posX"));
    // Key 0 turns to the second page, and key 5 then leaves the text.
    Emulator.key(Emulator.KEY_0);
    assertEquals("the second page", 10, Emulator.state());
    Emulator.key(Emulator.KEY_5);
    Emulator.waitUntil("name entry", () -> Emulator.state() == 7);
  }

  @Test
  public void losingTheLastLifeEndsTheGame() throws Exception
  {
    Emulator.newGame();
    Emulator.onGame(() -> {
      Emulator.set("GameState", "lives", (byte) 1);
      return null;
    });
    // With one life left, three ticks of walking right from x 312 end in game over, state 9, which
    // goes on to the high-score table, state 5, without further keys.
    Emulator.place(312, 120);
    Emulator.hold(Emulator.KEY_6, 3);
    Emulator.waitUntil("game over", () -> Emulator.state() == 9);
    Emulator.waitUntil("the table", () -> Emulator.state() == 5);
  }

  @Test
  public void aBossShotHurtsThePlayer() throws Exception
  {
    Emulator.enterLevelAfter(3, 4);
    Object boss = Emulator.find("enemies", 8);
    // The player stands 110 px left of the boss, so SpriteManager.fire gives the shot direction
    // -1; the shot starts at posX + width / 2 and moves left, so it stays below posX + 32.
    Emulator.call(boss, "moveTo", 440, 120);
    Emulator.place(330, 120);
    // Level.load hides every pooled shot and fire takes the first free slot, so the level's first
    // shot is in slot 0 of this live array.
    Object[] pool = (Object[]) Emulator.get("SpriteManager", "pool");
    Emulator.waitUntil("a shot", () -> pool[0] != null && (Boolean) Emulator.get(pool[0], "shown"));
    assertEquals("towards the player", -1, Emulator.num(pool[0], "direction"));
    assertTrue(Emulator.num(pool[0], "posX") < Emulator.num(boss, "posX") + 32);
    int health = Emulator.num(Emulator.player(), "health");
    Emulator.waitUntil("the hit", () -> !(Boolean) Emulator.get(pool[0], "shown"));
    // fire builds the shot with 10 as its last constructor value, the place where Level.load
    // passes the damage column.
    assertEquals(health - 10, Emulator.num(Emulator.player(), "health"));
    assertFalse((Boolean) Emulator.get(pool[0], "shown"));
  }

  @Test
  public void theFloatOnLevelSixLiftsThePlayerUntilItsChargeRunsOutAndStays() throws Exception
  {
    Emulator.enterLevelAfter(5, 6);
    Object player = Emulator.player();
    Object floatPickup = Emulator.find("pickups", 15);
    Emulator.place(Emulator.num(floatPickup, "posX") - 10, 120);
    Emulator.ticks(2);
    // Touching the float sets action 6, and the pickup stays in the list.
    assertEquals(6, Emulator.num(player, "action"));
    assertTrue(((Vector<?>) Emulator.get("Level", "pickups")).contains(floatPickup));
    Emulator.hold(Emulator.KEY_2, 8);
    int top = Emulator.num(player, "posY");
    assertTrue("up rises", top < 100);
    Emulator.hold(Emulator.KEY_8, 3);
    assertTrue("down sinks", Emulator.num(player, "posY") > top);
    Emulator.hold(Emulator.KEY_4, 5);
    Object engine = Emulator.engine();
    // Key 2 is pressed here with no release, unlike key and hold, so the charge runs out while up
    // is still held.
    Emulator.onGame(() -> engine.getClass().getMethod("keyPressed", int.class).invoke(engine, Emulator.KEY_2));
    Emulator.waitUntil("the charge's end", () -> Emulator.num(player, "action") == 7);
    // After the charge ends, action 7 with holdTime 0 and a clear path makes the fall go straight
    // down to the ground at 120.
    assertEquals(0, Emulator.num(player, "holdTime"));
    assertTrue("the fall straight down after it is never blocked", (Boolean) Emulator.call(player, "isPathClear"));
    Emulator.onGame(() -> engine.getClass().getMethod("keyReleased", int.class).invoke(engine, Emulator.KEY_2));
    Emulator.waitUntil("the landing", () -> Emulator.num(player, "action") == 0);
    assertEquals(120, Emulator.num(player, "posY"));
  }
}

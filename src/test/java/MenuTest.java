/*
 * Checks the menus, the saved game and the high-score table in the shared MIDlet. Emulator.choose
 * opens the menu with * during play, moves the selection with 8 until the item with the wanted
 * text id is selected, and confirms it with 5; state 2 is the menu. Persistence is checked through
 * the gamedata record store and through startAgain, which runs the MIDlet anew in the same host so
 * that its stores remain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, the saved game and the high scores, in the running MIDlet. */
public class MenuTest
{
  @Test
  public void continuePlaysTheSavedGameOrLevelOneWithNothingSaved() throws Exception
  {
    Emulator.newGame();
    // Finishing level 1 by its exit autosaves the game at level 2.
    Emulator.place(580, 120);
    Emulator.key(Emulator.KEY_0);
    Emulator.waitForLevel(2);
    // These change score, lives and level in memory only; Continue, text id 2, must replace them
    // with the saved values.
    Emulator.onGame(() -> {
      Emulator.set("GameState", "score", (short) 999);
      Emulator.set("GameState", "lives", (byte) 1);
      Emulator.set("GameScreen", "level", (byte) 7);
      return null;
    });
    Emulator.choose(2);
    Emulator.waitForLevel(2);
    // 25 points, 3 lives and the start column are what the save made at level 2 holds.
    assertEquals(25, Emulator.num("GameState", "score"));
    assertEquals(3, Emulator.num("GameState", "lives"));
    assertEquals(20, Emulator.num(Emulator.player(), "posX"));

    // Without the record store, Continue starts at level 1.
    Emulator.onGame(() -> {
      RecordStore.deleteRecordStore("gamedata");
      return null;
    });
    Emulator.choose(2);
    Emulator.waitForLevel(1);
  }

  @Test
  public void aRankingScoreEnteredByNameStaysInTheTable() throws Exception
  {
    Emulator.newGame();
    Object engine = Emulator.engine();
    // Lives at 0 end the game, and a score of 300 ranks, so the game asks for a name in state 7.
    Emulator.onGame(() -> {
      Emulator.set("GameState", "score", (short) 300);
      Emulator.set("GameState", "lives", (byte) 0);
      return null;
    });
    Emulator.waitUntil("name entry", () -> Emulator.state() == 7);
    Emulator.onGame(() -> {
      // The name being entered starts from this buffer, so the keys below give the same result on
      // every run.
      Emulator.set("GameScreen", "nameBuffer", new byte[] {1, 0, 0, 0, 0});
      return null;
    });
    // These keys edit the name and confirm it; the table then shows it as "B8", padded to five
    // places.
    int[] keys = {Emulator.KEY_2, Emulator.KEY_2, Emulator.KEY_6, Emulator.KEY_8, Emulator.KEY_8,
                  Emulator.KEY_4, Emulator.KEY_8, Emulator.KEY_5};
    for (int key : keys) {
      Emulator.key(key);
    }
    assertEquals(5, Emulator.state());
    // text and subtitle list names and scores line by line: 300 sits third, between 387 and 274.
    assertEquals("ACE\nMAX\nB8   \nZED\nKAI\n", Emulator.get(engine, "text"));
    assertEquals("500\n387\n300\n274\n161\n", Emulator.get(engine, "subtitle"));
    Emulator.key(Emulator.KEY_5);

    Emulator.startAgain();
    // After a restart, text id 3 shows the same table, so the entry was stored.
    Emulator.choose(3);
    assertEquals(5, Emulator.state());
    assertEquals("ACE\nMAX\nB8   \nZED\nKAI\n", Emulator.get(Emulator.engine(), "text"));
    Emulator.key(Emulator.KEY_5);
  }

  @Test
  public void theTextPagesScrollAndClose() throws Exception
  {
    Object engine = Emulator.engine();
    Emulator.newGame();
    Emulator.choose(4);
    // Text id 4 opens state 6 with texts 24, 27 and 26 joined by line breaks.
    assertEquals(6, Emulator.state());
    String help = Emulator.call("GameResources", "getText", (short) 24) + "\n"
        + Emulator.call("GameResources", "getText", (short) 27) + "\n"
        + Emulator.call("GameResources", "getText", (short) 26);
    assertEquals(help, Emulator.get(engine, "text"));
    // Four presses of 8 on three pages stop at the last one, textScroll 2; key 2 then goes back
    // one page.
    for (int i = 0; i < 4; i++) {
      Emulator.key(Emulator.KEY_8);
    }
    assertEquals("the last of three pages", 2, Emulator.num(engine, "textScroll"));
    Emulator.key(Emulator.KEY_2);
    assertEquals(1, Emulator.num(engine, "textScroll"));
    // Key 5 closes the text and returns to the menu; text id 5 shows text 25 in the same way.
    Emulator.key(Emulator.KEY_5);
    assertEquals(2, Emulator.state());
    Emulator.choose(5);
    assertEquals(Emulator.call("GameResources", "getText", (short) 25), Emulator.get(engine, "text"));
    Emulator.key(Emulator.KEY_5);
    assertEquals(2, Emulator.state());
  }

  @Test
  public void settingsToggleSoundAndMusicAndGoBackToTheirMenu() throws Exception
  {
    Emulator.newGame();
    Object engine = Emulator.engine();
    // Id 23 opens the settings, 14 toggles sound effects and 22 goes back.
    Emulator.choose(23);
    assertArrayEquals((byte[]) Emulator.get(engine, "settingsMenu"), (byte[]) Emulator.get(engine, "currentMenu"));
    Emulator.choose(14);
    assertFalse((Boolean) Emulator.get("GameResources", "sfxEnabled"));
    Emulator.choose(22);
    // Id 1 returns to play, where key 5 fires; with sound effects off, no sound starts.
    Emulator.choose(1);
    Emulator.key(Emulator.KEY_5);
    assertEquals("no shot's sound while sound is off", -1, Emulator.num("GameResources", "currentSound"));
    Emulator.choose(23);
    Emulator.choose(14);
    assertTrue((Boolean) Emulator.get("GameResources", "sfxEnabled"));
    // Id 16 toggles music: turning it off stops the theme, and turning it on starts it again as
    // sound 15.
    Emulator.choose(16);
    assertFalse((Boolean) Emulator.get("GameResources", "musicEnabled"));
    assertEquals("the theme stopped", -1, Emulator.num("GameResources", "currentSound"));
    Emulator.choose(16);
    assertTrue((Boolean) Emulator.get("GameResources", "musicEnabled"));
    assertEquals("the theme started", 15, Emulator.num("GameResources", "currentSound"));
    Emulator.choose(22);
    assertArrayEquals("back to the menu of play", (byte[]) Emulator.get(engine, "fullMenu"),
                      (byte[]) Emulator.get(engine, "currentMenu"));

    // With shortMenu current, as at the start, leaving the settings returns to shortMenu, so the
    // settings go back to the menu they were opened from.
    Emulator.onGame(() -> {
      Emulator.set(engine, "currentMenu", Emulator.get(engine, "shortMenu"));
      return null;
    });
    Emulator.choose(23);
    Emulator.choose(22);
    assertArrayEquals("back to the start's menu", (byte[]) Emulator.get(engine, "shortMenu"),
                      (byte[]) Emulator.get(engine, "currentMenu"));
  }

  @Test
  public void starOpensTheMenuAndResumeReturnsToPlay() throws Exception
  {
    Emulator.newGame();
    Object engine = Emulator.engine();
    Emulator.place(100, 120);
    Emulator.key(Emulator.KEY_STAR);
    assertEquals(2, Emulator.state());
    assertArrayEquals((byte[]) Emulator.get(engine, "fullMenu"), (byte[]) Emulator.get(engine, "currentMenu"));
    // Key 5 at once resumes play, with the player still at x 100.
    Emulator.key(Emulator.KEY_5);
    assertEquals(0, Emulator.state());
    assertEquals(100, Emulator.num(Emulator.player(), "posX"));
  }

  @Test
  public void pausingOrHidingOpensTheMenuAndExitEndsTheMidlet() throws Exception
  {
    Emulator.newGame();
    MIDlet game = Emulator.game();
    // pauseApp and hideNotify both open the menu and stop the sound; startApp leaves the menu
    // open.
    Emulator.call(game, "pauseApp");
    assertEquals(2, Emulator.state());
    assertEquals(-1, Emulator.num("GameResources", "currentSound"));
    Emulator.call(game, "startApp");
    Emulator.ticks(3);
    assertEquals("the menu stays on resuming", 2, Emulator.state());
    Emulator.key(Emulator.KEY_5);
    assertEquals("Resume", 0, Emulator.state());
    Emulator.call(Emulator.engine(), "hideNotify");
    assertEquals(2, Emulator.state());
    assertEquals(-1, Emulator.num("GameResources", "currentSound"));

    Object engine = Emulator.engine();
    byte[] menu = (byte[]) Emulator.get(engine, "currentMenu");
    // Moves the selection to text id 6, which ends the MIDlet.
    while (menu[Emulator.num(engine, "selectedIndex")] != 6) {
      Emulator.key(Emulator.KEY_8);
    }
    // Only the press is sent, because key would go on to wait two ticks and send a release on the
    // event thread of the MIDlet that this press ends.
    Emulator.onGame(() -> engine.getClass().getMethod("keyPressed", int.class).invoke(engine, Emulator.KEY_5));
    assertEquals(-1, Emulator.num("GameResources", "currentSound"));
    // Once the game has ended, it is no longer the current MIDlet.
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    Emulator.startAgain();

    Object next = Emulator.engine();
    Emulator.onGame(() -> {
      // hidden in the splash as startGame begins it, before the menu list is set
      Emulator.set(next, "currentMenu", null);
      Emulator.set(next, "idleTicks", (byte) 0);
      Emulator.set(next, "state", Emulator.get(next, "STATE_SPLASH"));
      return next.getClass().getMethod("hideNotify").invoke(next);
    });
    // The splash is expected to end by itself and land on shortMenu, even though currentMenu was
    // null when the game was hidden.
    Emulator.waitUntil("the menu", () -> Emulator.state() == 2);
    assertArrayEquals("the splash ends in the start's menu", (byte[]) Emulator.get(next, "shortMenu"),
                      (byte[]) Emulator.get(next, "currentMenu"));
  }
}

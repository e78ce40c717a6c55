/*
 * Runs the game on one MIDP canvas as a state machine: the byte state chooses what run() updates,
 * what paint() draws and how keyPressed() reads keys. run() asks for a repaint and then queues
 * itself again with callSerially, so each call is one tick. Ticks, paints and key handlers share
 * the player, the static camera, level and the Level lists. Play goes from splash to menu, then to
 * a new game or a loaded save, to the game, to a message between levels, and finally to game over,
 * name entry or the high-score table. The loading, message and game-over states act only after
 * paint has drawn their screen and set ready.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {
  /**
   * Static, so a second startGame call is ignored; until it is set, run() returns without queueing
   * itself and paint draws nothing.
   */
  private static boolean started = false;

  /**
   * Top y of message text, both in the overlay and, offset by 58, on the ending screen.
   */
  private static int messageY = 5;

  /**
   * Menu entry codes, which are also text ids for getText. Code 0 starts a new game, 2 loads the
   * save, 1 resumes play, 6 exits, 23 opens settings, 22 goes back, 14 and 16 toggle sound effects
   * and music, 5 and 4 show help texts and 3 shows the high scores.
   */
  public final byte[] shortMenu = { 2,0,5,4,3,23,6 };

  /**
   * Like shortMenu, with code 1 (resume) first; starting or loading a game switches to this list.
   */
  public byte[] fullMenu = { 1,2,0,5,4,3,23,6 };

  /**
   * Settings entries: sound effects toggle, music toggle and back.
   */
  public byte[] settingsMenu = { 14,16,22 };

  /**
   * Stays null until the splash ends, and showMenu does nothing while it is null.
   */
  public byte[] currentMenu;

  public byte menuState = 0;

  /**
   * Which list the settings entry 22 returns to: 0 for shortMenu, 1 for fullMenu.
   */
  public byte savedMenuState = 0;

  public short initialOffset = 40;

  public short menuScrollY = 62;

  /**
   * Y of the top of the three visible menu rows; the selected entry always sits on the middle row,
   * at menuBaseY + menuItemSpacing.
   */
  public short menuBaseY = 62;

  public short menuItemSpacing = 14;

  /**
   * In the game it cycles 3, 2, 1, 0 to nudge the exit marker; in the menu it toggles 0 and 1 to
   * move the arrows by a pixel.
   */
  public byte blinkFrame = 0;

  /**
   * Index into nameBuffer of the character being edited; left and right keys wrap it from 0 to 4.
   */
  public static byte selectedSlot = 0;

  /**
   * Indices into GameResources.alphabet, one for each of the five name characters. Being static,
   * the last name entered is kept for the next entry.
   */
  public static byte[] nameBuffer = { 1,0,0,0,0 };

  /**
   * Index into currentMenu of the highlighted entry.
   */
  public byte selectedIndex = 0;

  /**
   * Values for state. paint, run and keyPressed compare state against these.
   */
  public byte STATE_GAME = 0;

  public byte STATE_SPLASH = 1;

  public byte STATE_MENU = 2;

  public byte STATE_MESSAGE = 3;

  public byte STATE_LOADING = 4;

  public byte STATE_HIGHSCORE = 5;

  public byte STATE_TEXT = 6;

  public byte STATE_NAME_ENTRY = 7;

  public byte STATE_LOADING_SAVE = 8;

  public byte STATE_GAME_OVER = 9;

  public byte STATE_ENDING = 10;

  /**
   * Frames left of the blinking text 7 shown after entering level 14 or 15. The text is drawn on
   * even values only, so 40 frames show it 20 times.
   */
  public byte messageTimer = 0;

  /**
   * Set by paint after drawing a loading, message or game-over screen; run waits for it, so that
   * screen is on display before the slow work starts.
   */
  public boolean ready = false;

  /**
   * Splash ticks; at 72 the menu replaces the splash.
   */
  public byte idleTicks = 0;

  /**
   * Current level: 1 to 12, plus the side levels 14 and 15 reached from 4 and 8.
   */
  public static byte level = 1;

  public byte playerAction = 0;

  /**
   * One of the STATE_ values; starts at 0 (STATE_GAME), but run does nothing until startGame sets
   * the splash.
   */
  public byte state = 0;

  /**
   * Taking the exit on a level equal to this goes straight to game over instead of the message
   * between levels.
   */
  public static byte finalLevel = 13;

  public static byte loadFlag = 0;

  /**
   * Top-left corner of the view in world pixels, subtracted from every sprite position when
   * drawing.
   */
  public static int cameraX = 0;

  public static int cameraY = 0;

  /**
   * Right and bottom edges of the 128 by 127 view. updateCamera keeps them in step with cameraX
   * and cameraY, and run widens them by 60 px to decide which sprites update.
   */
  public static int cameraRight = cameraX + 128;

  public static int cameraBottom = cameraY + 127;

  public static int prevCameraX = 0;

  public static int prevCameraY = 0;

  public boolean paused = false;

  /**
   * False on levels 4, 8 and 12 until a sprite of kind 8 to 10 is destroyed. While false, exit
   * triggers cannot be taken and triggers of kind 21 to 23 are not drawn.
   */
  public boolean exitsOpen;

  /**
   * screenWidth is read once from the canvas; viewHeight is fixed at 127 and is the height of
   * every clip and of the camera.
   */
  public static int screenWidth;

  public static int viewHeight;

  private Game game;

  /**
   * Time left over in the 30 ms tick; when positive, run sleeps for it.
   */
  public long frameDelay = 0L;

  public long frameStartTime = 0L;

  /**
   * Font constants for monospace face, plain style and small size; paint sets this font on every
   * call, and the text layout steps lines by its height.
   */
  public static Font font = Font.getFont(32, 0, 8);

  public static int keyHoldTicks;

  /**
   * Static so that the static updateCamera can center on it; it is created once, in the
   * constructor, and reused across games.
   */
  public static GameState player;

  /**
   * A trigger text is on screen. While true, run skips all game updates, and key 0 pages through
   * the text.
   */
  private boolean messageActive = false;

  /**
   * Set when key 0 is pressed over a shown trigger. On the next tick, a text trigger opens its
   * message, or an exit trigger is taken.
   */
  private boolean pendingMessage = false;

  private static Image outroImage;

  /**
   * Page index for drawWrappedText; the draw routines write back the page they actually showed.
   */
  public byte textScroll = 0;

  /**
   * On the high-score screen, text holds the names column and subtitle the scores column.
   */
  public String text = null;

  public String subtitle = null;

  public GameScreen(Game parent) {
    this.game = parent;
    // The game draws the whole 128x128 screen.
    setFullScreenMode(true);
    // Read after full-screen mode is requested, so the width is the one the game draws to.
    screenWidth = getWidth();
    viewHeight = 127;
    player = new GameState((byte)1);
  }

  /**
   * Shows the splash and starts Game.gameThread, once per run of the program.
   */
  public void startGame() {
    // The host calls startApp again when it resumes the MIDlet: the loop is running then, and the
    // menu that pauseApp opened stays.
    if (started)
      return;
    started = true;
    // idleTicks counts splash ticks up to 72, so it is reset here.
    state = STATE_SPLASH;
    idleTicks = 0;
    Game.gameThread.start();
  }

  /**
   * Resets the game to level 1: it loads that level, resets the player, centers the camera and
   * saves, so a later load starts from level 1. A failed save is ignored.
   */
  public void beginNewGame() {
    // Drops the ending image left from a finished game before the level load needs memory.
    if (outroImage != null) {
      outroImage = null;
    }
    level = 1;
    exitsOpen = true;
    Level.load(this, level);
    player.resetGame();
    loadFlag = 0;
    System.gc();
    // The previous camera position is kept before the new one is computed.
    prevCameraX = cameraX;
    prevCameraY = cameraY;
    updateCamera(player.posX, player.posY);
    try {
      GameResources.saveGame(player, level);
    }    catch (Exception var9) {
      }
  }

  /**
   * Moves on after an exit. It picks the next level, or the ending after 12, then loads and saves
   * it. For example, level 4 with 9 relics goes to 14, and 14 then goes to 5. Level 7 simply goes
   * to 8.
   */
  private void updateState() {
    switch (level) {
      case 4:
        // Collecting all 9 relics (the HUD shows "n/9") on level 4 or 8 diverts to level 14 or
        // 15. Those levels lead back to 5 and 9.
        if (player.relics == 9) {
          level = 14;
        }        else {
          level++;
        }
        break;
      case 8:
        if (player.relics == 9) {
          level = 15;
        }        else {
          level++;
        }
        break;
      case 12:
        state = STATE_ENDING;
        break;
      case 14:
        level = 5;
        break;
      case 15:
        level = 9;
        break;
      default:
        level++;
    }
    // The ending frees the level images and lists before loading the outro image. It then places
    // the player at x 0, y 47, facing direction 1, and moves the camera to 0, 0. Any exception
    // here is swallowed.
    if (state == STATE_ENDING) {
      GameResources.clearImages();
      try {
        Level.enemies = null;
        Level.pickups = null;
        System.gc();
        outroImage = Image.createImage("/outro.png");
        player.posX = player.startX = 0;
        player.posY = player.startY = 47;
        player.shown = true;
        player.direction = player.facing = 1;
        player.setAction((byte)0);
        cameraY = cameraX = 0;
        Sprite.setFrame(player, (byte)0, false);
        GameResources.playSound(15);
      }      catch (Exception var4) {
      }
    }    else {
      // If a level fails to load, lives drop to 0, so this same run tick switches to game over,
      // and level 1 is loaded so the game state stays valid.
      if (!Level.load(this, level)) {
        player.lives = 0;
        loadFlag = 1;
        level = 1;
        Level.load(this, level);
      }
      // Side levels show the blinking text for 40 frames and are not saved, so a later load
      // resumes from the save made on the level before.
      if (level == 15 || level == 14) {
        messageTimer = 40;
      }      else
        try {
          GameResources.saveGame(player, level);
        }        catch (Exception var3) {
          }
      // The relics count restarts at the first level of each group of four.
      if (level == 1 || level == 5 || level == 9) {
        player.relics = 0;
      }
      // Levels 4, 8 and 12 start with their exits closed, so the exits and the triggers of kind 21
      // to 23 stay inactive until a sprite of kind 8 to 10 is destroyed.
      if (level % 4 == 0) {
        exitsOpen = false;
      }      else {
        exitsOpen = true;
      }
      // The camera is updated first and prev copied afterwards, so no movement from the old level
      // carries over.
      updateCamera(player.posX, player.posY);
      prevCameraX = cameraX;
      prevCameraY = cameraY;
      // Clears any move held from the previous level; the player stands still until a new key
      // press.
      player.pendingMove = -1;
      state = STATE_GAME;
      GameResources.playSound(14);
    }
    System.gc();
  }

  /**
   * Opens the menu on the current list. The selection goes back to the top, and any open or
   * pending trigger message is closed. Sound 15 plays only when sound is true.
   */
  public void showMenu(boolean sound) {
    // The splash has set no menu list yet; hidden or paused then, it goes on to the start's menu.
    if (currentMenu == null)
      return;
    messageActive = false;
    pendingMessage = false;
    if (sound)
      GameResources.playSound(15);
    state = STATE_MENU;
    selectedIndex = 0;
    menuScrollY = 62;
    menuState = 1;
  }

  /**
   * Handles a key by state. Digit keys arrive as codes 48 to 57 ('0' to '9'). Negative codes are
   * mapped to Canvas game actions: 1 up, 2 left, 5 right, 6 down, 8 fire. Both are handled by the
   * same case labels.
   */
  public void keyPressed(int k) {
    if (state == STATE_GAME) {
      // Star (42) or hash (35) opens the full menu. k keeps its value, so no case in the switch
      // below matches it.
      if (k == 42 || k == 35) {
        currentMenu = fullMenu;
        showMenu(true);
      }      else if (k < 0)
        k = getGameAction(k);
      switch (k) {
        case 1:
        case 50:
          player.pendingMove = 2;
          break;
        case 2:
        case 52:
          player.pendingMove = 1;
          break;
        case 8:
        case 53:
          // A bubble is fired only if none is out, the player is not in action 10 and no message
          // is open.
          if (!player.bubble.shown && player.action != 10 && !messageActive) {
            player.queued = true;
            player.showBubble();
            GameResources.playSound(13);
          }
          break;
        case 5:
        case 54:
          player.pendingMove = 0;
          break;
        case 6:
        case 56:
          player.pendingMove = 3;
          break;
        case 48:
          //key 0 is pressed
          short i = 0;
          while (i < Level.triggers.size()) {
            Sprite object = (Sprite)Level.triggers.elementAt(i);
            if (object.shown && overlaps(player, object)) {
              pendingMessage = true;
              GameResources.playSound(12);
            }
            i++;
          }
          // Pages an open message. With null graphics, drawWrappedText either returns page - 1
          // before drawing, when that page does not exist, or throws on its first draw, which the
          // catch absorbs, leaving newScroll at the new page. A result equal to oldScroll means
          // the text has ended, so the message closes.
          if (messageActive) {
            byte oldScroll = textScroll;
            textScroll++;
            byte newScroll = textScroll;
            try {
              newScroll = drawWrappedText(text, null, getWidth() >> 1, 3, (byte)5, textScroll, 1);
            }            catch (Exception var4) {
              }
            if (newScroll == oldScroll) {
              messageActive = false;
              pendingMessage = false;
              return;
            }
          }
          break;
        case 49:
          player.pendingMove = 5;
          break;
        case 51:
          player.pendingMove = 6;
      }
    }    else if (state == STATE_MENU) {
      // Codes -20 and -21 act as select here and on the screens below.
      if (k == -20 || k == -21)
        k = 8;
      else if (k < 0)
        k = getGameAction(k);
      switch (k) {
        case 1:
        case 50:
          // Up wraps from the first entry to the last. With fullMenu's 8 entries, index 0 goes to
          // 7.
          menuScrollY -= menuItemSpacing;
          selectedIndex--;
          if (selectedIndex < 0) {
            menuScrollY = (short)(62 + (currentMenu.length - 1) * menuItemSpacing);
            selectedIndex = (byte)(currentMenu.length - 1);
          }
          break;
        case 8:
        case 53:
          // Entry 0 (new game) goes through the loading screen. The list switches to fullMenu, so
          // the in-game menu offers resume.
          if (currentMenu[selectedIndex] == 0) {
            GameResources.stopSounds();
            GameResources.playSound(14);
            state = STATE_LOADING;
            currentMenu = fullMenu;
          }          else if (currentMenu[selectedIndex] == 2) {
            GameResources.stopSounds();
            GameResources.playSound(14);
            // ready is cleared so the load waits until the loading screen has been painted again.
            state = STATE_LOADING_SAVE;
            ready = false;
            currentMenu = fullMenu;
          }          else if (currentMenu[selectedIndex] == 1) {
            state = STATE_GAME;
            GameResources.stopSounds();
          }          else if (currentMenu[selectedIndex] == 6) {
            GameResources.stopSounds();
            game.exit();
          }          else if (currentMenu[selectedIndex] == 23) {
            // Records which list was open, so entry 22 can return to it.
            savedMenuState = (byte)(currentMenu == shortMenu ? 0 : 1);
            currentMenu = settingsMenu;
            menuScrollY -= (short)(selectedIndex * menuItemSpacing);
            selectedIndex = 0;
          }          else if (currentMenu[selectedIndex] == 22) {
            if (savedMenuState == 0) {
              currentMenu = shortMenu;
              menuState = 0;
            }            else {
              currentMenu = fullMenu;
              menuState = 1;
            }
            menuScrollY -= (short)(selectedIndex * menuItemSpacing);
            selectedIndex = 0;
          }          else if (currentMenu[selectedIndex] == 14) {
            GameResources.sfxEnabled = !GameResources.sfxEnabled;
          }          else if (currentMenu[selectedIndex] == 16) {
            GameResources.musicEnabled = !GameResources.musicEnabled;
            if (!GameResources.musicEnabled)
              GameResources.stopSounds();
            else
              GameResources.playSound(15);
          }          else if (currentMenu[selectedIndex] == 5) {
            text = GameResources.getText((short)25);
            state = STATE_TEXT;
            textScroll = 0;
          }          else if (currentMenu[selectedIndex] == 4) {
            // Three texts joined by newlines, so drawWrappedText pages through them as one.
            text = GameResources.getText((short)24) + "\n" + GameResources.getText((short)27) + "\n" + GameResources.getText((short)26);
            state = STATE_TEXT;
            textScroll = 0;
          }          else if (currentMenu[selectedIndex] == 3) {
            text = GameResources.formatNames();
            subtitle = GameResources.formatScores();
            state = STATE_HIGHSCORE;
            textScroll = 0;
          }
          break;
        case 6:
        case 56:
          menuScrollY += menuItemSpacing;
          selectedIndex++;
          // Down wraps from the last entry back to the first.
          if (selectedIndex > currentMenu.length - 1) {
            menuScrollY -= (short)(currentMenu.length * menuItemSpacing);
            selectedIndex = 0;
          }
      }
    }    else if (state == STATE_TEXT || state == STATE_HIGHSCORE) {
      if (k == -20 || k == -21)
        k = 8;
      else if (k < 0)
        k = getGameAction(k);
      // Up stops at page 0. Down may go past the end, because paint writes back the last page that
      // exists on the text screen. The high-score screen always draws page 0.
      switch (k) {
        case 1:
        case 50:
          if (textScroll > 0)
            textScroll--;
          break;
        case 8:
        case 53:
          textScroll = 0;
          state = STATE_MENU;
          break;
        case 6:
        case 56:
          textScroll++;
      }
    }    else if (state == STATE_NAME_ENTRY) {
      if (k == -20 || k == -21)
        k = 8;
      else if (k < 0)
        k = getGameAction(k);
      // Up and down change the selected character's alphabet index and wrap at both ends. Left and
      // right move between the five slots and also wrap. Select saves the score.
      switch (k) {
        case 8:
        case 53:
          String name = "";
          byte i = 0;
          while (i < nameBuffer.length) {
            // The '_' character becomes a space in the stored name.
            if (GameResources.alphabet[nameBuffer[i]] == '_')
              name = name + " ";
            else
              name = name + GameResources.alphabet[nameBuffer[i]];
            i++;
          }
          try {
            GameResources.addScore(player.score, name);
          }          catch (Exception var15) {
            }
          text = GameResources.formatNames();
          subtitle = GameResources.formatScores();
          state = STATE_HIGHSCORE;
          // After a score is entered, the menu shows the start list, since no game is running.
          currentMenu = shortMenu;
          textScroll = 0;
          break;
        case 1:
        case 50:
          nameBuffer[selectedSlot]++;
          if (nameBuffer[selectedSlot] > GameResources.alphabet.length - 1)
            nameBuffer[selectedSlot] = 0;
          break;
        case 5:
        case 54:
          selectedSlot++;
          if (selectedSlot > nameBuffer.length - 1)
            selectedSlot = 0;
          break;
        case 6:
        case 56:
          nameBuffer[selectedSlot]--;
          if (nameBuffer[selectedSlot] < 0)
            nameBuffer[selectedSlot] = (byte)(GameResources.alphabet.length - 1);
          break;
        case 2:
        case 52:
          selectedSlot--;
          if (selectedSlot < 0)
            selectedSlot = (byte)(nameBuffer.length - 1);
      }
    }    else if (state == STATE_ENDING) {
      // Keys 0 and 5, or fire, page the ending text the same way as in-game messages. Once it runs
      // out, or when no text is open, the game-over screen follows.
      if (k < 0)
        k = getGameAction(k);
      if (k == 48 || k == 53 || k == 8)
        if (messageActive) {
          byte oldScroll = textScroll;
          textScroll++;
          byte newScroll = textScroll;
          try {
            newScroll = drawWrappedText(text, null, getWidth() >> 1, 58 + messageY, (byte)5, textScroll, 1);
          }          catch (Exception var3) {
            }
          if (newScroll == oldScroll) {
            messageActive = false;
            pendingMessage = false;
            state = STATE_GAME_OVER;
            currentMenu = shortMenu;
          }
        }        else {
          state = STATE_GAME_OVER;
          currentMenu = shortMenu;
        }
    }
  }

  /**
   * Releasing any key during play stops the player's move. Action 10 gets setOffset called with
   * the size minus 6 and 3. Every action except 3, 5, 6, 7 and 8 drops back to 0.
   */
  public void keyReleased(int k) {
    if (state == STATE_GAME) {
      keyHoldTicks = 0;
      player.pendingMove = -1;
      if (player.action == 10)
        player.setOffset(3, 0, (byte)(player.width - 6), (byte)(player.height - 3));
      if (player.action != 3 && player.action != 5 && player.action != 6 && player.action != 7 && player.action != 8)
        player.setAction((byte)0);
    }
  }

  /**
   * Draws the menu background: the image anchored top-left (20), then a band from y 48 to 114, a 2
   * px line and black from y 116 down. Callers set their own colour after this.
   */
  private void drawBackground(Graphics g) {
    g.drawImage(GameResources.backgroundImage, 0, 0, 20);
    g.setColor(5790038);
    g.fillRect(0, 48, screenWidth, 66);
    g.setColor(9750835);
    g.fillRect(0, 114, screenWidth, 2);
    g.setColor(0);
    g.fillRect(0, 116, screenWidth, 12);
    g.setColor(16777215);
  }

  /**
   * Synchronized, so a paint and other synchronized calls on this canvas do not overlap. In the
   * game, things drawn later appear on top: level, pickups, triggers, enemies, HUD, player, pool,
   * bubble, effects, blocks, then the message layers.
   */
  public synchronized void paint(Graphics g) {
    g.setFont(font);
    if (started)
      if (state == STATE_GAME) {
        g.setClip(0, 0, screenWidth, viewHeight);
        Level.draw(g);
        g.setColor(0);
        for (short i = 0; i < Level.pickups.size(); i++) {
          Sprite object = (Sprite)Level.pickups.elementAt(i);
          drawSprite(g, object);
        }
        for (short i = 0; i < Level.triggers.size(); i++) {
          Sprite object = (Sprite)Level.triggers.elementAt(i);
          // Triggers of kind 21 to 23 are hidden until the exits open.
          if (object.kind < 21 || object.kind > 23 || exitsOpen)
            drawSprite(g, object);
          // speed 127 marks an exit trigger; it gets a moving marker: frame 3 (45 px in) of
          // sprites[12], clipped to 15 px, shifted right by blinkFrame.
          if (object.speed == 127 && (object.kind < 21 || object.kind > 23)) {
            g.setClip(cameraX, cameraY, screenWidth, viewHeight);
            int sx = object.posX - cameraX + 1 + blinkFrame;
            // Uses the same 6 px downward shift as drawSprite, then 1 px up.
            int sy = object.posY + 6 - cameraY - 1;
            int dx = sx;
            int dy = sy;
            int iw = 15;
            int ih = 15;
            // Trims the clip where the marker crosses the left or top edge; sx of -4 leaves a
            // width of 11 starting at 0.
            if (sx < 0) {
              iw += sx;
              sx = 0;
            }
            if (sy < 0) {
              ih += sy;
              sy = 0;
            }
            g.setClip(sx, sy - ih, iw, ih);
            g.drawImage(GameResources.sprites[12], dx - 45, dy, 36);
            g.setClip(0, 0, screenWidth, viewHeight);
          }
        }
        // One step each paint: 3, 2, 1, 0, then back to 3.
        if (blinkFrame == 0)
          blinkFrame = 3;
        else
          blinkFrame--;
        for (short i = 0; i < Level.enemies.size(); i++) {
          Sprite object = (Sprite)Level.enemies.elementAt(i);
          drawSprite(g, object);
        }
        drawHud(g);
        drawSprite(g, player);
        for (short i = 0; i < SpriteManager.pool.length; i++) {
          if (SpriteManager.pool[i] != null && SpriteManager.pool[i].shown)
            drawSprite(g, SpriteManager.pool[i]);
        }
        drawSprite(g, player.bubble);
        for (short i = 0; i < Level.effects.size(); i++) {
          Sprite object = (Sprite)Level.effects.elementAt(i);
          drawSprite(g, object);
        }
        for (short i = 0; i < Level.blocks.length; i++) {
          drawSprite(g, Level.blocks[i]);
        }
        if (messageActive) {
          drawOverlay(g);
        }
        if (messageTimer > 0) {
          g.setClip(0, 0, screenWidth, viewHeight);
          g.setColor(41186);
          if (messageTimer % 2 == 0)
            g.drawString(GameResources.getText((short)7), getWidth() >> 1, getHeight() >> 1, 17);
          messageTimer--;
        }
      }      else if (state == STATE_SPLASH)
        g.drawImage(GameResources.backgroundImage, 0, 0, 20);
      else if (state == STATE_MENU) {
        drawBackground(g);
        short itemOffset = 0;
        short selectedWidth = 0;
        // draws the previous, the selected and the next entry
        byte i = (byte)(selectedIndex - 1);
        while (i <= selectedIndex + 1) {
          byte idx = i;
          if (i < 0)
            idx = (byte)(currentMenu.length - 1);
          else if (i > currentMenu.length - 1)
            idx = 0;
          String menuText = GameResources.getText(currentMenu[idx]);
          // The sound effects and music entries add text 17 or 18 to show their on or off setting.
          if (currentMenu[idx] == 14) {
            if (GameResources.sfxEnabled)
              menuText = GameResources.getText(currentMenu[idx]) + GameResources.getText((short)17);
            else
              menuText = GameResources.getText(currentMenu[idx]) + GameResources.getText((short)18);
          }          else if (currentMenu[idx] == 16)
            if (GameResources.musicEnabled)
              menuText = GameResources.getText(currentMenu[idx]) + GameResources.getText((short)17);
            else
              menuText = GameResources.getText(currentMenu[idx]) + GameResources.getText((short)18);
          // Only the selected entry gets a 1 px black shadow, and its width places the arrows.
          if (idx == selectedIndex) {
            selectedWidth = (short)font.stringWidth(menuText);
            g.setColor(0);
            g.drawString(menuText, (screenWidth >> 1) + 1, menuBaseY + itemOffset + 1, 17);
          }
          g.setColor(8553090);
          g.drawString(menuText, screenWidth >> 1, menuBaseY + itemOffset, 17);
          itemOffset += menuItemSpacing;
          i++;
        }
        // '>' sits 8 px left of the centered selected text and '<' 4 px past its right end;
        // blinkFrame moves both 1 px in.
        short leftX = (short)((screenWidth >> 1) - (selectedWidth >> 1) - 8);
        g.setColor(0);
        g.drawChar('>', leftX + blinkFrame, menuBaseY + menuItemSpacing, 20);
        g.drawChar('<', (short)(leftX + (selectedWidth + 12)) - blinkFrame, menuBaseY + menuItemSpacing, 20);
        if (blinkFrame == 0)
          blinkFrame = 1;
        else
          blinkFrame = 0;
      }      else if (state == STATE_LOADING || state == STATE_MESSAGE || state == STATE_LOADING_SAVE || state == STATE_GAME_OVER) {
        // Each of these waiting screens sets ready after drawing, which lets run carry out the
        // load, level change or score step.
        if (state == STATE_MESSAGE) {
          g.setColor(0);
          g.drawString(GameResources.getText((short)20), (getWidth() >> 1) + 1, (getHeight() >> 1) - 10 + 1, 17);
          g.setColor(41186);
          g.drawString(GameResources.getText((short)20), getWidth() >> 1, (getHeight() >> 1) - 10, 17);
          g.setColor(0);
          g.drawString(GameResources.getText((short)13), (getWidth() >> 1) + 1, (getHeight() >> 1) + 10 + 1, 17);
          g.setColor(41186);
          g.drawString(GameResources.getText((short)13), getWidth() >> 1, (getHeight() >> 1) + 10, 17);
        }        else if (state == STATE_GAME_OVER) {
          g.setColor(0);
          g.drawString(GameResources.getText((short)19), (getWidth() >> 1) + 1, (getHeight() >> 1) - 30 + 1, 17);
          g.setColor(41186);
          g.drawString(GameResources.getText((short)19), getWidth() >> 1, (getHeight() >> 1) - 30, 17);
        }        else {
          drawBackground(g);
          g.setColor(0);
          g.drawString(GameResources.getText((short)13), (getWidth() >> 1) + 1, (getHeight() >> 1) + 1, 17);
          if (state == STATE_MESSAGE)
            g.setColor(41186);
          else
            g.setColor(10658466);
          g.drawString(GameResources.getText((short)13), getWidth() >> 1, getHeight() >> 1, 17);
        }        ready = true;
      }      else if (state == STATE_TEXT) {
        drawBackground(g);
        g.setColor(0);
        // The shadow pass uses the same page as the text pass below. The returned page is stored,
        // so scrolling past the end shows the last page again.
        drawWrappedText(text, g, (getWidth() >> 1) + 1, 51, (byte)5, textScroll, 1);
        g.setColor(8684676);
        textScroll = drawWrappedText(text, g, getWidth() >> 1, 50, (byte)5, textScroll, 1);
      }      else if (state == STATE_HIGHSCORE) {
        drawBackground(g);
        g.setColor(0);
        g.drawString(GameResources.getText((short)3), (getWidth() >> 1) + 1, 51, 17);
        // Two left-anchored (4) columns of 10 lines: scores at x 20, names at x 60, each with a 1
        // px shadow.
        drawWrappedText(subtitle, g, 21, 63, (byte)10, (byte)0, 4);
        drawWrappedText(text, g, 61, 63, (byte)10, (byte)0, 4);
        g.setColor(10658466);
        g.drawString(GameResources.getText((short)3), getWidth() >> 1, 50, 17);
        drawWrappedText(subtitle, g, 20, 62, (byte)10, (byte)0, 4);
        drawWrappedText(text, g, 60, 62, (byte)10, (byte)0, 4);
      }      else if (state == STATE_NAME_ENTRY) {
        drawBackground(g);
        g.setColor(0);
        g.drawString(GameResources.getText((short)3), (getWidth() >> 1) + 1, 43, 17);
        g.drawString(GameResources.getText((short)10), (getWidth() >> 1) + 1, 63, 17);
        g.drawString(String.valueOf(player.score), (getWidth() >> 1) + 1, 78, 17);
        g.drawString(GameResources.getText((short)9), (getWidth() >> 1) + 1, 93, 17);
        g.setColor(10658466);
        g.drawString(GameResources.getText((short)3), getWidth() >> 1, 42, 17);
        g.drawString(GameResources.getText((short)10), getWidth() >> 1, 62, 17);
        g.drawString(String.valueOf(player.score), getWidth() >> 1, 77, 17);
        g.drawString(GameResources.getText((short)9), getWidth() >> 1, 92, 17);
        // Five characters spaced 9 px, starting 15 px left of center; the slot being edited is
        // drawn white.
        short xx = (short)((getWidth() >> 1) - 15);
        byte i = 0;
        while (i < nameBuffer.length) {
          g.setColor(0);
          g.drawChar(GameResources.alphabet[nameBuffer[i]], xx + 1, 108, 17);
          if (i == selectedSlot)
            g.setColor(16777215);
          else
            g.setColor(8684676);
          g.drawChar(GameResources.alphabet[nameBuffer[i]], xx, 107, 17);
          xx += 9;
          i++;
        }
      }      else if (state == STATE_ENDING) {
        // The ending covers the view in black, then draws the outro image, the walking player and
        // any open text.
        g.setClip(0, 0, screenWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, viewHeight);
        g.drawImage(outroImage, 0, 0, 20);
        drawSprite(g, player);
        if (messageActive) {
          g.setColor(41186);
          g.setFont(font);
          textScroll = drawWrappedText(text, g, getWidth() >> 1, 58 + messageY, (byte)5, textScroll, 1);
        }
      }
  }

  /**
   * Draws the health clock, extra lives, score and relics along the top. During action 6 it also
   * draws a hold bar on the right edge.
   */
  private void drawHud(Graphics g) {
    byte baseY = 2;
    g.setClip(4, baseY, 12, 13);
    // The image is drawn 11 px up inside a 12 by 13 clip, showing it from row 11 down. The next
    // draw puts its top rows over that box, clipped to the fill height.
    g.drawImage(GameResources.lifeIcon, 4, baseY - 11, 20);
    // Clock fill is 13 * (health / 2) / 25 px. At 50 that is the full 13 px, and at 24 it is 6
    // px.
    short clockHeight = (short)(13 * (player.health >> 1) / 25);
    short clockTop = (short)(15 - clockHeight);
    g.setClip(4, baseY + clockTop - 2, 12, clockHeight);
    g.drawImage(GameResources.lifeIcon, 4, baseY, 20);
    g.setClip(0, 0, screenWidth, viewHeight);
    if (Level.lightHud)
      g.setColor(16777215);
    else
      g.setColor(0);
    // Shows lives minus the current one, and nothing when that is 0.
    if (player.lives - 1 > 0)
      g.drawString(player.lives - 1 + "", 26, 3, 20);
    g.setClip(37, 1, 15, 15);
    // The clip picks the 15 px frame 60 px into sprites[9] for the score icon; the relic icon
    // below uses the frame 75 px in.
    g.drawImage(GameResources.sprites[9], -23, 1, 20);
    g.setClip(0, 0, screenWidth, viewHeight);
    g.drawString(player.score + "", 53, 3, 20);
    g.setClip(84, 1, 15, 15);
    g.drawImage(GameResources.sprites[9], 9, 1, 20);
    g.setClip(0, 0, screenWidth, viewHeight);
    g.drawString(player.relics + "/9", 100, 3, 20);
    if (player.action == 6) {
      g.setColor(41186);
      // Bar height is holdTime * 25 / maxHold; a holdTime of 10 out of 20 gives 12 px, grown
      // upward from y 47.
      short barHeight = (short)(player.holdTime * 25 / player.maxHold);
      g.setClip(0, 0, screenWidth, viewHeight);
      g.fillRect(screenWidth - 6, 47 - barHeight, 4, barHeight);
    }
  }

  /**
   * Draws a black box across the top, five lines plus 10 px high, with the vignette centered just
   * over its bottom edge. It then draws the current page of text and stores the page shown.
   */
  private void drawOverlay(Graphics g) {
    g.setClip(0, 0, screenWidth, viewHeight);
    g.setColor(0);
    g.setFont(font);
    int boxHeight = font.getHeight() * 5 + 10;
    int boxY = 0;
    g.fillRect(0, boxY, 128, boxHeight);
    g.drawImage(GameResources.vignetteImage, (screenWidth >> 1) - (GameResources.vignetteImage.getWidth() >> 1), boxHeight - 2, 20);
    g.setColor(41186);
    int textY = messageY;
    textScroll = drawWrappedText(text, g, getWidth() >> 1, textY, (byte)5, textScroll, 1);
  }

  // returns the page actually shown, or page - 1 when the text has no such page
  private byte drawWrappedText(String sourceText, Graphics g, int x, int y, byte linesPerPage, byte page, int anchor) {
    // Pages are linesPerPage lines split on '\n'. Page 1 of 5-line pages starts after the fifth
    // newline; if the text has only one newline, the call returns 0 without drawing.
    short lineStart = 0;
    byte baseOffset = (byte)(linesPerPage * page);
    byte scrolledLines = 0;
    while (scrolledLines < baseOffset) {
      short newlineIdx = (short)text.indexOf("\n", lineStart);
      if (newlineIdx == -1) {
        return (byte)(page - 1);
      }
      scrolledLines++;
      lineStart = (short)(newlineIdx + 1);
    }
    byte i = 0;
    while (i < linesPerPage) {
      // The search starts at lineStart + 1, so a newline right at lineStart stays in the line
      // instead of ending an empty one.
      short lineEnd = (short)sourceText.indexOf("\n", lineStart + 1);
      if (lineEnd == -1)
        lineEnd = (short)sourceText.length();
      String line = sourceText.substring(lineStart, lineEnd);
      // TOP (16) plus the caller's horizontal anchor: 1 centers the line, 4 left-aligns it.
      g.drawString(line, x, y, 16 | anchor);
      y += font.getHeight();
      lineStart = (short)(lineEnd + 1);
      // Stops early when the text ends; the page is returned as it was asked for even if it has
      // fewer lines.
      if (lineStart >= sourceText.length())
        break;
      i++;
    }
    return page;
  }

  /**
   * posY is the sprite's bottom (anchor 36 is BOTTOM|LEFT), drawn 6 px lower on screen. The clip
   * cuts one frame out of the sheet, offset by tileCol * width and tileRow * height.
   */
  private void drawSprite(Graphics graphics, Sprite sprite) {
    if (sprite.shown) {
      int renderX = sprite.posX - cameraX;
      int renderY = sprite.posY + 6 - cameraY;
      int renderW = sprite.width;
      int renderH = sprite.height;
      int clipX = renderX;
      int clipY = renderY - renderH;
      // Trims the clip at the left or top screen edge. clipX of -5 with width 20 gives a clip 15
      // wide from x 0.
      if (clipX < 0) {
        renderW = renderW + clipX;
        clipX = 0;
      }
      if (clipY < 0) {
        renderH = renderH + clipY;
        clipY = 0;
      }
      // Kinds 8 to 10 are drawn whole from extraSprites. A 3 px health bar sits 10 px above the
      // drawn top, with a full-width background and a fill in a second colour.
      if (sprite.kind >= 8 && sprite.kind <= 10) {
        graphics.setClip(0, 0, screenWidth, viewHeight);
        graphics.drawImage(GameResources.extraSprites[sprite.tile], renderX, renderY, 36);
        graphics.setColor(7965547);
        graphics.fillRect(sprite.posX - cameraX, sprite.posY - sprite.height - cameraY - 6 + 2, sprite.width, 3);
        graphics.setColor(8126233);
        // Health bar width is width * health / maxHealth. For example, width 24, health 5 and
        // maxHealth 10 give 12 px.
        graphics.fillRect(sprite.posX - cameraX, sprite.posY - sprite.height - cameraY - 6 + 2, (sprite.width * sprite.health / Level.maxHealth), 3);
      }      else if (sprite.kind == 7) {
        graphics.setClip(0, 0, screenWidth, viewHeight);
        graphics.drawImage(GameResources.extraFrames[sprite.tile], renderX, renderY, 36);
      }      else {
        graphics.setClip(clipX, clipY, renderW, renderH);
        graphics.drawImage(sprite.image, renderX - (sprite.tileCol * sprite.width), renderY - (sprite.tileRow * sprite.height), 36);
        graphics.setClip(0, 0, screenWidth, viewHeight);
      }
    }
  }

  /**
   * Hit boxes run from screenX to screenX + hitWidth and from screenY - hitHeight up to screenY.
   * The inequalities are strict, so boxes that only touch do not overlap. a at x 10 with width 8
   * and b at x 18 do not hit.
   */
  public boolean overlaps(Sprite a, Sprite b) {
    if (b.screenX + b.hitWidth > a.screenX && b.screenY > a.screenY - a.hitHeight && b.screenX < a.screenX + a.hitWidth && b.screenY - b.hitHeight < a.screenY)
      return true;
    return false;
  }

  /**
   * A sprite counts as in view when posX ≥ left, posX - width ≤ right, posY ≥ top and posY -
   * height ≤ bottom. run passes the camera rectangle widened by 60 px on each side.
   */
  public boolean isInView(Sprite sprite, int left, int top, int right, int bottom) {
    if (sprite.posX >= left && sprite.posX - sprite.width <= right && sprite.posY >= top && sprite.posY - sprite.height <= bottom)
      return true;
    return false;
  }

  /**
   * Centers the view on the static player and clamps it to the level. Player posX 20 with width 16
   * gives -36, clamped to 0 with right edge 128. On a 400 px wide level, posX 380 gives a right
   * edge of 452, clamped to 400, so cameraX is 272.
   */
  private static void updateCamera(int worldX, int worldY) {
    cameraX = player.posX + (player.width >> 1) - 64;
    if (cameraX < 0) {
      cameraX = 0;
      cameraRight = cameraX + 128;
    }    else {
      cameraRight = player.posX + (player.width >> 1) + 64;
      if (cameraRight > Level.levelWidth) {
        cameraRight = Level.levelWidth;
        cameraX = cameraRight - 128;
      }
    }
    // Vertically, the 127 px view puts posY 63 px below its top, with the same clamping to 0 and
    // Level.levelHeight.
    cameraY = player.posY - 63;
    if (cameraY < 0) {
      cameraY = 0;
      cameraBottom = cameraY + 127;
    }    else {
      cameraBottom = player.posY + 63;
      if (cameraBottom > Level.levelHeight) {
        cameraBottom = Level.levelHeight;
        cameraY = cameraBottom - 127;
      }
    }
  }

  /**
   * Called when the canvas leaves the display. Sounds stop and the menu opens, which stops game
   * ticks until resume is chosen.
   */
  public void hideNotify() {
    GameResources.stopSounds();
    showMenu(false);
  }

  /**
   * One tick. It repaints and queues the next call before any state work, so an exception caught
   * at the bottom does not stop the loop.
   */
  public void run() {
    try {
      if (!started) {
        return;
      }
      repaint();
      game.display.callSerially(this);
      if (state == STATE_GAME) {
        frameStartTime = System.currentTimeMillis();
        if (!messageActive) {
          // After a hit, counter ticks down and flips shown each tick through active, so 20 ticks
          // make 10 blinks. It ends with the player shown.
          if (player.counter > 0) {
            player.counter--;
            if (player.active)
              player.shown = false;
            else
              player.shown = true;
            player.active = !player.active;
            if (player.counter == 0)
              player.shown = true;
          }
          player.update();
          if (player.bubble.shown)
            SpriteManager.manage(player.bubble);
          prevCameraX = cameraX;
          prevCameraY = cameraY;
          updateCamera(player.posX, player.posY);
          // Enemies, pickups and triggers within 60 px of the view are shown and updated; the rest
          // are hidden and frozen.
          for (short i = 0; i < Level.enemies.size(); i++) {
            Sprite sprite = (Sprite)Level.enemies.elementAt(i);
            if (isInView(sprite, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
              sprite.shown = true;
              SpriteManager.manage(sprite);
            }            else
              sprite.shown = false;
          }
          for (byte i = 0; i < SpriteManager.pool.length; i++) {
            if (SpriteManager.pool[i] != null && SpriteManager.pool[i].shown)
              SpriteManager.manage(SpriteManager.pool[i]);
          }
          for (short i = 0; i < Level.pickups.size(); i++) {
            Sprite sprite = (Sprite)Level.pickups.elementAt(i);
            if (isInView(sprite, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
              sprite.shown = true;
              SpriteManager.manage(sprite);
            }            else
              sprite.shown = false;
          }
          for (short i = 0; i < Level.triggers.size(); i++) {
            Sprite sprite = (Sprite)Level.triggers.elementAt(i);
            if (isInView(sprite, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
              sprite.shown = true;
              SpriteManager.manage(sprite);
            }            else
              sprite.shown = false;
          }
          // Effects are updated wherever they are and removed once manage hides them. The i--
          // keeps the next element from being skipped.
          for (short i = 0; i < Level.effects.size(); i++) {
            Sprite sprite = (Sprite)Level.effects.elementAt(i);
            SpriteManager.manage(sprite);
            if (!sprite.shown)
              Level.effects.removeElementAt(i--);
          }
          for (short i = 0; i < Level.triggers.size(); i++) {
            Sprite object = (Sprite)Level.triggers.elementAt(i);
            if (object.shown) {
              if (overlaps(player, object)) {
                // A nonzero counter means this trigger already fired while the player stays on it;
                // stepping off resets it to 0.
                if (object.counter != 0) {
                }                else if (object.speed == 127) {
                  // level exit
                  if (exitsOpen && (pendingMessage || level == 4 || level == 8 || level == 12)) {
                    if (level == 4 || level == 8 || level == 12)
                      GameResources.playSound(0);
                    object.counter = -1;
                    player.score += 25;
                    if (level == finalLevel) {
                      state = STATE_GAME_OVER;
                      currentMenu = shortMenu;
                    }                    else {
                      state = STATE_MESSAGE;
                    }
                    pendingMessage = false;
                  }
                }                else {
                  // Other triggers hold a text id in speed. The text is loaded on contact but
                  // opens only after key 0.
                  textScroll = 0;
                  text = GameResources.getText((short)object.speed);
                  if (pendingMessage)
                    messageActive = true;
                }
              }              else
                object.counter = 0;
            }
          }
          for (short i = 0; i < Level.pickups.size(); i++) {
            Sprite sprite = (Sprite)Level.pickups.elementAt(i);
            if (sprite.shown && overlaps(player, sprite)) {
              // Pickup kinds: 12 gives a life, 13 raises bubblePower up to 2, 14 adds 15 health
              // capped at 50 (40 becomes 50), 15 sets action 6, 16 adds a point and 24 adds a
              // relic.
              switch (sprite.kind) {
                case 12:
                  player.lives++;
                  GameResources.playSound(1);
                  break;
                case 13:
                  if (player.bubblePower < 2)
                    player.bubblePower++;
                  GameResources.playSound(3);
                  break;
                case 14:
                  player.health += 15;
                  if (player.health > 50)
                    player.health = 50;
                  GameResources.playSound(2);
                  break;
                case 15:
                  player.setAction((byte)6);
                  GameResources.playSound(4);
                  break;
                case 16:
                  player.score++;
                  GameResources.playSound(5);
                  break;
                case 24:
                  player.relics++;
                  GameResources.playSound(6);
                  break;
              }
              // The pickup of kind 15 on level 6 stays in place after use. Every other pickup is
              // replaced by a short effect at its position.
              if (level != 6 || sprite.kind != 15) {
                Level.pickups.removeElementAt(i--);
                Sprite sparkle = new Sprite((byte)18, (byte)12, sprite.posX, sprite.posY, (byte)15, (byte)15, (byte)100, (byte)0, (short)0, (short)0, (short)0);
                Sprite.setFrame(sparkle, (byte)0, true);
                sparkle.shown = true;
                Level.effects.addElement(sparkle);
              }
            }
          }
          for (short i = 0; i < Level.enemies.size(); i++) {
            Sprite sprite = (Sprite)Level.enemies.elementAt(i);
            if (sprite.shown) {
              // An enemy blinks for its counter after a hit that did not kill it, the same way as
              // the player.
              if (sprite.counter > 0) {
                sprite.counter--;
                if (sprite.active)
                  sprite.shown = false;
                else
                  sprite.shown = true;
                sprite.active = !sprite.active;
                if (sprite.counter == 0)
                  sprite.shown = true;
              }
              // A hit that leaves health above 0 gives 20 blinking ticks, and reaching 0 or less
              // switches to action 8.
              if (player.counter == 0 && overlaps(player, sprite) && player.action != 8) {
                player.health -= sprite.damage;
                if (player.health <= 0) {
                  player.setAction((byte)8);
                  GameResources.playSound(9);
                }                else {
                  player.counter = 20;
                  GameResources.playSound(11);
                }
              }
              // The bubble is spent on its first hit.
              if (player.bubble.shown && overlaps(player.bubble, sprite)) {
                sprite.health -= player.bubble.damage;
                player.bubble.shown = false;
                if (sprite.health <= 0) {
                  player.score += sprite.points;
                  // Destroying kind 8, 9 or 10 opens the exits on levels 4, 8 and 12.
                  if (sprite.kind >= 8 && sprite.kind <= 10) {
                    exitsOpen = true;
                    GameResources.playSound(7);
                  }                  else
                    GameResources.playSound(8);
                  // An enemy whose speed has magnitude 12 to 16, or 24, drops a pickup of that
                  // kind at its position; speed -14 drops health.
                  if (Math.abs(sprite.speed) >= 12 && Math.abs(sprite.speed) <= 16 || Math.abs(sprite.speed) == 24) {
                    Sprite reward = new Sprite((byte)Math.abs(sprite.speed), (byte)9, sprite.posX, sprite.posY, (byte)15, (byte)15, (byte)0, (byte)0, (short)0, (short)0, (short)0);
                    Sprite.setFrame(reward, (byte)0, true);
                    reward.shown = true;
                    Level.pickups.addElement(reward);
                  }
                  Level.enemies.removeElementAt(i--);
                  // A 24 px burst effect replaces the removed enemy.
                  Sprite burst = new Sprite((byte)19, (byte)11, sprite.posX, sprite.posY, (byte)24, (byte)24, (byte)100, (byte)0, (short)0, (short)0, (short)0);
                  Sprite.setFrame(burst, (byte)0, true);
                  burst.shown = true;
                  Level.effects.addElement(burst);
                }                else {
                  sprite.counter = 10;
                  GameResources.playSound(10);
                }
              }
            }
          }
          // A shown pool sprite that touches the player deals its damage once and is hidden. The
          // player then blinks, or switches to action 8 at 0 health.
          for (short i = 0; i < SpriteManager.pool.length; i++) {
            if (SpriteManager.pool[i] != null && SpriteManager.pool[i].shown && player.action != 8 && player.counter == 0 && overlaps(player, SpriteManager.pool[i])) {
              player.health -= SpriteManager.pool[i].damage;
              if (player.health <= 0) {
                player.setAction((byte)8);
                GameResources.playSound(9);
              }              else
                player.counter = 20;
              SpriteManager.pool[i].shown = false;
            }
          }
          // Blocks update every tick, with no view check.
          for (short i = 0; i < Level.blocks.length; i++) {
            SpriteManager.manage(Level.blocks[i]);
          }
        }
        // Checked even while a message is open, so a failed level load ends the game right away.
        if (player.lives <= 0) {
          state = STATE_GAME_OVER;
          currentMenu = shortMenu;
        }
        // keeps each frame at about 30 ms
        frameDelay = 30L - (System.currentTimeMillis() - frameStartTime);
        // A tick that took 12 ms sleeps 18 ms; one that took 30 ms or more does not sleep.
        if (frameDelay > 0L) {
          try {
            Thread.sleep(frameDelay);
          }          catch (InterruptedException var5) {
            }
        }
      }      else if (state == STATE_ENDING) {
        try {
          // The ending ticks every 200 ms. The player walks 4 px a tick for 8 ticks (32 px), then
          // stops and opens text 42 once.
          Thread.sleep(200L);
        }        catch (Exception var4) {
        }
        if (player.posX - player.startX < 32) {
          player.posX += 4;
          Sprite.advanceFrame(player);
        }        else if (!pendingMessage && !messageActive) {
          player.setAction((byte)0);
          Sprite.advanceFrame(player);
          messageActive = true;
          textScroll = 0;
          text = GameResources.getText((short)42);
        }
      }      else if (state == STATE_SPLASH) {
        // The splash has no sleep, so its length depends on how fast callSerially calls come in.
        if (idleTicks == 72) {
          // After 72 ticks the menu image replaces the splash in backgroundImage, and drawBackground
          // reuses it.
          GameResources.backgroundImage = Image.createImage("/menu.png");
          currentMenu = shortMenu;
          menuState = 0;
          state = STATE_MENU;
        }
        idleTicks++;
      }      else if (state == STATE_MENU) {
        try {
          // Slows the loop while the menu is idle; keys are still handled between ticks.
          Thread.sleep(50L);
        }        catch (Exception var3) {
        }
      }      else if (state == STATE_LOADING) {
        if (ready) {
          // Cleared here and in the waits below, so that each wait paints its screen before it acts.
          ready = false;
          try {
            Thread.sleep(100L);
          }          catch (Exception var2) {
            }
          beginNewGame();
          state = STATE_GAME;
        }
      }      else if (state == STATE_MESSAGE) {
        if (ready) {
          ready = false;
          // Advances the level, then pauses 500 ms. updateState has saved the new level, unless
          // it is secret.
          updateState();
          try {
            Thread.sleep(500L);
          }          catch (Exception var1) {
            }
        }
      }      else if (state == STATE_LOADING_SAVE) {
        if (ready) {
          try {
            Thread.sleep(100L);
            // loadGame gives -1 when there is no save, which starts level 1; any exception starts
            // a new game instead.
            level = GameResources.loadGame(player);
            if (level == -1)
              level = 1;
            Level.load(this, level);
            // Levels divisible by 4 start with exits closed, the same rule updateState applies.
            if (level % 4 == 0)
              exitsOpen = false;
            else
              exitsOpen = true;
            System.gc();
          }          catch (Exception var6) {
            beginNewGame();
          }
          loadFlag = 0;
          System.gc();
          updateCamera(player.posX, player.posY);
          prevCameraX = cameraX;
          prevCameraY = cameraY;
          state = STATE_GAME;
        }
      }      else if (state == STATE_GAME_OVER) {
        if (ready) {
          ready = false;
          try {
            // Holds the game-over screen 1.5 s after it has been painted.
            Thread.sleep(1500L);
          }          catch (Exception var7) {
            }
          // A score that ranks leads to name entry with the first slot selected; otherwise the
          // table is shown as it stands.
          if (GameResources.rankOf(player.score) != -1) {
            state = STATE_NAME_ENTRY;
            selectedSlot = 0;
          }          else {
            text = GameResources.formatNames();
            subtitle = GameResources.formatScores();
            state = STATE_HIGHSCORE;
            textScroll = 0;
          }
          currentMenu = shortMenu;
          // Level 1 is set so the next new game or table starts clean.
          level = 1;
          loadFlag = 1;
          GameResources.playSound(15);
        }
      }
    }    catch (Exception var8) {
    }
  }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet once in MicroEmulator's Headless host for all tests. The game's classes
 * come from the host's MIDlet class loader, so they are reached by reflection; every call runs on
 * the host's event thread, between two ticks of the game loop.
 */
public final class Emulator
{
  /**
   * MIDP key codes are the characters' codes: '0' is 48 and '*' is 42.
   */
  public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53,
      KEY_6 = 54, KEY_8 = 56, KEY_STAR = 42;

  private static MIDlet game;

  private Emulator() {}

  /** The running Game, started on first use. */
  public static synchronized MIDlet game() throws Exception
  {
    if (game == null) {
      // A 128 x 128 device, the same size as the images the pixel tests paint.
      Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "128", "128", "Game"});
      game = MIDletBridge.getCurrentMIDlet();
      // State 2 is the menu.
      waitUntil("the menu", () -> state() == 2);
    }
    return game;
  }

  public static Object engine() throws Exception
  {
    return get(game(), "engine");
  }

  public static Class<?> type(String name) throws Exception
  {
    // The name must resolve through the MIDlet's loader. The test's own loader would give a
    // different class with separate static fields.
    return Class.forName(name, true, game().getClass().getClassLoader());
  }

  /** Reads a field of an object, or a static one of the class named by a string. */
  public static Object get(Object target, String name) throws Exception
  {
    Field field = field(target, name);
    // A null target reads the static field.
    return field.get(target instanceof String ? null : target);
  }

  public static void set(Object target, String name, Object value) throws Exception
  {
    Field field = field(target, name);
    field.set(target instanceof String ? null : target, value);
  }

  public static int num(Object target, String name) throws Exception
  {
    return ((Number) get(target, name)).intValue();
  }

  private static Field field(Object target, String name) throws Exception
  {
    // getDeclaredField sees only the class's own fields, so the search walks up the superclasses.
    Class<?> cls = target instanceof String ? type((String) target) : target.getClass();
    for (; cls != null; cls = cls.getSuperclass()) {
      try {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Calls a method by name, on an object or statically on the class named by a string. */
  public static Object call(Object target, String name, Object... args) throws Exception
  {
    Class<?> cls = target instanceof String ? type((String) target) : target.getClass();
    for (; cls != null; cls = cls.getSuperclass()) {
      for (Method method : cls.getDeclaredMethods()) {
        // Methods are matched by name and argument count only, and the first match wins. Boxed
        // arguments are unboxed by Method.invoke, for example Integer to int.
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          return onGame(() -> method.invoke(target instanceof String ? null : target, args));
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Runs the work on the host's event thread, between two ticks of the game loop. */
  public static <T> T onGame(Callable<T> work) throws Exception
  {
    // Slot 0 holds the result and slot 1 holds whatever the work threw. The throwable is rethrown
    // on the test thread.
    Object[] result = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(game()).callSerially(() -> {
      try {
        result[0] = work.call();
      }
      catch (Throwable t) {
        result[1] = t;
      }
      done.countDown();
    });
    // If the event thread is blocked, the test fails after 10 s instead of hanging.
    if (!done.await(10, TimeUnit.SECONDS)) {
      throw new AssertionError("the event thread did not answer");
    }
    if (result[1] != null) {
      throw new AssertionError(result[1]);
    }
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  /** Presses and releases a key, as the phone's keypad does. */
  public static void key(int code) throws Exception
  {
    Object engine = engine();
    onGame(() -> engine.getClass().getMethod("keyPressed", int.class).invoke(engine, code));
    // The key stays down for two round trips before it is released.
    ticks(2);
    onGame(() -> engine.getClass().getMethod("keyReleased", int.class).invoke(engine, code));
  }

  /** Holds a key down for a number of game ticks. */
  public static void hold(int code, int count) throws Exception
  {
    Object engine = engine();
    onGame(() -> engine.getClass().getMethod("keyPressed", int.class).invoke(engine, code));
    ticks(count);
    onGame(() -> engine.getClass().getMethod("keyReleased", int.class).invoke(engine, code));
  }

  public static int state() throws Exception
  {
    return num(engine(), "state");
  }

  /** Lets the game loop run about that many ticks. */
  public static void ticks(int count) throws Exception
  {
    for (int i = 0; i < count; i++) {
      // Each empty task waits for one turn of the event queue, which is why the count is only
      // approximate.
      onGame(() -> null);
    }
  }

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  public static void waitUntil(String what, Condition condition) throws Exception
  {
    // Polls every 10 ms for up to 20 s. The condition reads fields from the test thread, not
    // through onGame.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  public static Object player() throws Exception
  {
    return get("GameScreen", "player");
  }

  /** Chooses New game in the menu, as a player does, and waits for level 1. */
  public static void newGame() throws Exception
  {
    Object engine = engine();
    onGame(() -> {
      // currentMenu is forced to the start's menu, so the keys below pick the same item whether
      // this is called at the start or during play.
      engine.getClass().getMethod("showMenu", boolean.class).invoke(engine, false);
      set(engine, "currentMenu", get(engine, "shortMenu"));
      return null;
    });
    key(KEY_8);
    key(KEY_5);
    waitForLevel(1);
  }

  /** Waits until that level is in play. */
  public static void waitForLevel(int level) throws Exception
  {
    waitUntil("level " + level, () -> state() == 0 && num("GameScreen", "level") == level);
  }

  /** Puts the player at a point of the map, idle and facing right. */
  public static void place(int x, int y) throws Exception
  {
    Object player = player();
    onGame(() -> {
      player.getClass().getMethod("moveTo", int.class, int.class).invoke(player, x, y);
      // Action 0 is idle. counter is reset as well.
      player.getClass().getMethod("setAction", byte.class).invoke(player, (byte) 0);
      set(player, "counter", (byte) 0);
      return null;
    });
  }

  /** Takes the exit of the level before, as the game does after the level-complete screen. */
  public static void enterLevelAfter(int previous, int expected) throws Exception
  {
    newGame();
    Object engine = engine();
    onGame(() -> {
      set("GameScreen", "level", (byte) previous);
      set(engine, "state", get(engine, "STATE_MESSAGE"));
      return null;
    });
    waitForLevel(expected);
  }

  /** The first sprite of a kind in one of Level's lists. */
  public static Object find(String list, int kind) throws Exception
  {
    for (Object sprite : (java.util.Vector<?>) get("Level", list)) {
      if (num(sprite, "kind") == kind) {
        return sprite;
      }
    }
    return null;
  }

  /** Starts the MIDlet again in the same host, which keeps its record stores. */
  public static synchronized void startAgain() throws Exception
  {
    // After a test's exit, the old MIDlet is no longer current and is not exited again.
    if (MIDletBridge.getCurrentMIDlet() == game) {
      call(game, "exit");
    }
    ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    game = MIDletBridge.getCurrentMIDlet();
    waitUntil("the menu", () -> state() == 2);
  }

  /** Opens the menu during play with *, or the start's menu, and chooses the item with that text id. */
  public static void choose(int textId) throws Exception
  {
    Object engine = engine();
    if (state() == 0) {
      key(KEY_STAR);
    }
    // The id must be in the menu that is current before the keys are pressed, because this loop
    // has no other end.
    byte[] menu = (byte[]) get(engine, "currentMenu");
    while (menu[num(engine, "selectedIndex")] != textId) {
      key(KEY_8);
    }
    key(KEY_5);
  }
}

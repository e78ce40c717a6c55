import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

  public GameScreen engine;
  public Display display;
  
  public static Thread gameThread;
  
  public Game() {
    // Any exception skips the remaining loads and is dropped; the display, scores and engine below
    // are set up regardless.
    try { // loading resources
      GameResources.backgroundImage = Image.createImage("/intro.png");
      // load texts
      GameResources.loadTexts();
      // load core images
      GameResources.loadCoreImages();
      // load level-specific images
      GameResources.loadLevelImages();
      // load sounds
      GameResources.loadSounds();
      GameResources.playSound(15);
      // load animations
      Level.loadAnimations();
      // load menu
      Level.loadMenu();

    } catch (Exception ex) {
    }

    // init. display and score
    display = Display.getDisplay(this);
    GameResources.initScores("tsbase", (byte) 5);

    // create main canvas and thread to run it
    engine = new GameScreen(this);
    gameThread = new Thread(engine);
  }

  public void startApp()
  {
    display.setCurrent(engine);
    engine.startGame();
  }

  public void pauseApp()
  {
	GameResources.stopSounds();
	engine.showMenu(false);
  }

  public void destroyApp(boolean unconditional)
  {
	GameResources.stopSounds();
	gameThread = null;
  }

  public void exit()
  {
	// The platform does not call destroyApp after notifyDestroyed, so cleanup has to run here
	// first.
	destroyApp(false);
	notifyDestroyed();
  }

}

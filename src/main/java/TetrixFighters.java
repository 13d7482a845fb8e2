import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * TetrixFighters.java
 */

public class TetrixFighters
    extends MIDlet
{
  public GameCanvas canvas;
  public SoundManager soundManager;
  public GameTimer gameTimer;
  public GameTimer repaintTimer;
  private Display display;


  /**
   * Any exception while building the canvas, sound or timers is printed and swallowed, so fields
   * set after the failing step stay null.
   */
  public TetrixFighters()
  {
    try
    {
      // Create game canvas
      canvas = new GameCanvas(this);

      // Load sound manager
      soundManager = new SoundManager();

      // Initialise timers
      gameTimer = new GameTimer(this, false);
      repaintTimer = new GameTimer(this, true);
      // Repaints every 100 ms at a fixed rate, starting 100 ms after construction, independent of
      // the game timer.
      repaintTimer.schedule(100);

      // Load images
      canvas.loadImages();

      // Reset game state
      canvas.gameState = 0;

    } catch (Exception e)
    {
      System.out.println(e.toString());
    }

  }


  // Initialises and starts the MIDlet

  public final void startApp() throws MIDletStateChangeException
  {
    // Get current display
    display = Display.getDisplay(this);

    // Draw the game canvas to display
    display.setCurrent(canvas);

    // Show title screen
    canvas.showTitle();
  }


  /**
   * Nothing is suspended here, so both timers and any playing sound keep running while paused.
   */
  public final void pauseApp()
  {

  }


  // Exit application, release sound and other resources

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    // Stop playing all sound
    soundManager.stopAll();
    soundManager = null;

    // Clear the current displayable
    display.setCurrent(null);

    // Stop both timers, so neither touches the released canvas
    gameTimer.cancelSchedule();
    repaintTimer.cancelSchedule();

    // Nullify all pointers
    canvas = null;
    gameTimer = null;
    repaintTimer = null;

    // Free memory and tell the platform the MIDlet is destroyed
    System.gc();
    // Tells the platform the MIDlet has finished its cleanup.
    notifyDestroyed();
  }


  // Start game timer

  public final void startGameTimer(int millis)
  {
    gameTimer.schedule(millis);
  }


  // Restart game timer

  public final void restartGameTimer(int millis)
  {
    // A TimerTask cannot be scheduled twice and its Timer is dead after cancel, so a new GameTimer
    // is needed.
    gameTimer.cancelSchedule();
    gameTimer = new GameTimer(this, false);
    gameTimer.schedule(millis);
  }
}

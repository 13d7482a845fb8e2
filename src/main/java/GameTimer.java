import java.util.Timer;
import java.util.TimerTask;

/**
 * GameTimer.java
 */
final class GameTimer
    extends TimerTask
{
  TetrixFighters game;
  Timer timer;
  boolean scheduled;
  boolean renderOnly = false;


  /**
   * Each instance owns its own Timer thread.
   */
  public GameTimer(TetrixFighters app, boolean renderOnly)
  {
    game = app;
    scheduled = false;
    timer = new Timer();
    this.renderOnly = renderOnly;
  }


  // Run game loop

  public final void run()
  {
    // Runs on the timer thread, not the UI thread.
    if (!renderOnly)
    {
      // Tick the game only while its state is 1
      if (game.canvas.gameState == 1)
        game.canvas.tick();
    }
    else
    {
      // Only repaint canvas
      game.canvas.repaint();
    }
  }


  // Schedule the task with specified interval

  public final void schedule(int millis)
  {
    if (!scheduled)
    {
      // First run after one interval, then every interval, e.g. 100 ms gives 100, 200, 300 ms.
      timer.scheduleAtFixedRate(this, millis, millis);

      // Set scheduled flag
      scheduled = true;
    }
  }


  // Cancel the schedule

  public final void cancelSchedule()
  {
    if (scheduled)
    {
      // Cancelling kills the whole Timer, so this object cannot be scheduled again.
      timer.cancel();

      // Clear scheduled flag
      scheduled = false;
    }
  }

}

/*
 * Drives the game from its own background Timer; each instance either advances game logic or
 * requests a repaint once per fixed-rate period.
 */
import java.util.Timer;
import java.util.TimerTask;

final class GameTimerTask extends TimerTask
	{
	TetrixFighters midlet;
	boolean scheduled;
	Timer timer;
	boolean repaint = false;
	
	public GameTimerTask(TetrixFighters midlet, boolean repaint)
	{	
		this.midlet = midlet;
		this.scheduled = false;
		this.timer = new Timer();
		this.repaint = repaint;
	}
	
	public final void run()
	{
		if (!this.repaint)
		{
			// game logic only advances while playing
			if(midlet.canvas.gameState == 1)
			{
				midlet.canvas.tick();
			}
		}
		else
		{
			midlet.canvas.repaint();
		}
	}
	
	public final void start(int time)
	{				
			// The flag stops this task being scheduled twice, which Timer rejects.
			if(!scheduled)
			{
			timer.scheduleAtFixedRate(this, time, time);
			scheduled = true;
			}			
	}
	
	public final void stop()
	{
			if(scheduled)
			{
			// A cancelled Timer cannot be reused, so a stopped instance cannot be started again.
			timer.cancel();
		    scheduled = false;
			}
	}
}

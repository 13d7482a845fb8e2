import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator as the README's start command does, but with the record store
 * in memory and the MIDlet on the system class loader, so that the tests see its very objects.
 * Once per test class: each class runs in a JVM of its own. Keys and commands go to its canvas
 * on the game timer's thread, between two ticks.
 */
public abstract class MidletTest {
    static TetrixFighters midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Main.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TetrixFighters"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TetrixFighters
                && ((TetrixFighters) MIDletBridge.getCurrentMIDlet()).canvas.isShown());
        midlet = (TetrixFighters) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /** Each test begins on the title screen, on the first character, with no high score saved. */
    @Before
    public void backToTitle() throws Exception {
        waitFor(() -> {
            if (canvas.gameState == 1) {
                if (canvas.paused) canvas.keyPressed(Canvas.KEY_NUM0);
                canvas.commandAction(canvas.backCommand, canvas);
            } else if (canvas.gameState == 2) {
                if (canvas.nameEntry) canvas.keyPressed(Canvas.KEY_NUM6);
                else canvas.commandAction(canvas.selectCommand, canvas);
            } else if (canvas.character != 0) {
                canvas.keyPressed(Canvas.KEY_NUM4);
            }
            return canvas.gameState == 0 && canvas.character == 0;
        });
        try {
            RecordStore.deleteRecordStore("TF");
        } catch (Exception noStoreYet) {}
    }

    /** Runs the action on the game timer's thread, so never beside a tick. */
    static <T> T onGame(Callable<T> action) throws Exception {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        result[0] = action.call();
                    } catch (Throwable t) {
                        result[1] = t;
                    }
                    done.countDown();
                }
            };
            try {
                midlet.gameTimer.timer.schedule(task, 0);
            } catch (IllegalStateException timerBeingReplaced) {
                Thread.sleep(10);
                continue;
            }
            // A task queued on a timer that the game has just replaced never runs: queue it again
            if (done.await(1, TimeUnit.SECONDS) || (!task.cancel() && done.await(30, TimeUnit.SECONDS))) {
                if (result[1] instanceof Exception) throw (Exception) result[1];
                if (result[1] != null) throw (Error) result[1];
                return (T) result[0];
            }
        }
        throw new AssertionError("the game timer ran nothing for 30 s");
    }

    /** Waits, with a generous bound, until the condition holds on the game thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!(midlet == null ? condition.call() : onGame(condition))) {
            if (System.currentTimeMillis() > deadline) fail("state not reached in 60 s");
            Thread.sleep(50);
        }
    }

    static void press(int... keys) throws Exception {
        onGame(() -> {
            for (int key : keys) canvas.keyPressed(key);
            return null;
        });
    }

    /** true sends the right soft key's command (Select!, Special, Yes), false the left one's. */
    static void command(boolean select) throws Exception {
        onGame(() -> {
            canvas.commandAction(select ? canvas.selectCommand : canvas.backCommand, canvas);
            return null;
        });
    }

    /** Chooses the character on the title screen and starts a game with Select!. */
    static void startGameAs(int character) throws Exception {
        for (int i = 0; i < character; i++) press(Canvas.KEY_NUM6);
        command(true);
        assertEquals(1, canvas.gameState);
    }

    /** Counts the filled cells from row {@code from} down to the bottom row, the falling piece included. */
    static int filledCells(int from) {
        int count = 0;
        for (int y = from; y < 22; y++)
            for (int x = 0; x < 10; x++)
                if (canvas.getCell(x, y) != 0) count++;
        return count;
    }
}

/*
 * Checks the two answers on the game-over screen: Yes resets the game state and returns to the
 * title, while No shuts the MIDlet down and releases its sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletTest {
    @Test
    public void gameOverYesGoesBackToTheTitleAndNoEndsTheMidlet() throws Exception {
        startGameAs(2);
        // These fields are set on the game thread so that the reset below has non-default values
        // to undo.
        onGame(() -> {
            canvas.pieceY = 10;
            canvas.level = 3;
            canvas.specialsLeft = 1;
            return null;
        });
        // Exit leads to the game-over screen, where the left soft key is No and the right one is
        // Yes.
        command(false);
        command(true);
        assertEquals(0, canvas.gameState);
        assertEquals(0, canvas.character);
        assertEquals(1, canvas.level);
        assertEquals(3, canvas.specialsLeft);
        assertEquals(0, canvas.pieceY);
        // Zero filled cells means the reset also removed the falling piece.
        assertEquals(0, (int) onGame(() -> filledCells(0)));
        assertEquals("Select!", canvas.selectCommand.getLabel());

        // The reference is kept here because the MIDlet drops its own once it ends.
        SoundManager sound = midlet.soundManager;
        startGameAs(0);
        command(false);
        command(false);
        assertNull(sound.musicPlayer);
        assertNull(midlet.soundManager);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * Checks the title screen: the first character and the soft key labels, left and right wrapping
 * through the four characters, and the music. Each screen change must create a new MIDI player and
 * close the previous one. Whether a player is closed is read through reflection from the
 * emulator's Manager, which holds every player it has created until that player is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends MidletTest {
    @Test
    public void startsOnTheFirstCharacterOfTheSelection() {
        // The canvas must be the displayable currently shown.
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, canvas.gameState);
        assertEquals("Phillip", canvas.characterNames[canvas.character]);
        assertEquals("Back", canvas.backCommand.getLabel());
        assertEquals("Select!", canvas.selectCommand.getLabel());
    }

    @Test
    public void leftAndRightStepThroughTheCharactersAndWrap() throws Exception {
        // Left from the first character wraps around to the last one.
        press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals("Maria", canvas.characterNames[canvas.character]);
        // Five steps right go through all four characters and wrap back to the first.
        String[] names = {"Phillip", "Giada", "Einrich", "Maria", "Phillip"};
        for (String name : names) {
            press(Canvas.KEY_NUM6);
            assertEquals(name, canvas.characterNames[canvas.character]);
        }
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals("Einrich", canvas.characterNames[canvas.character]);
    }

    /** The host's players: Manager keeps each one it creates until it is closed. */
    static Vector<?> openPlayers() throws Exception {
        Field open = Manager.class.getDeclaredField("vMedia");
        // setAccessible lets the field be read regardless of its access modifier.
        open.setAccessible(true);
        return (Vector<?>) open.get(null);
    }

    @Test
    public void eachScreenGetsANewMusicPlayerAndClosesTheOldOne() throws Exception {
        // Each screen's player is saved so that it can be checked after the next screen change.
        Player title = midlet.soundManager.musicPlayer;
        startGameAs(0);
        Player game = midlet.soundManager.musicPlayer;
        command(false);
        assertEquals(2, canvas.gameState);
        Player gameOver = midlet.soundManager.musicPlayer;
        assertNotSame(title, game);
        assertNotSame(game, gameOver);
        assertEquals("audio/midi", gameOver.getContentType());
        // The title and game players are no longer held by Manager, so both were closed.
        assertFalse(openPlayers().contains(title));
        assertFalse(openPlayers().contains(game));
        // The game-over player is still open while its screen is shown.
        assertTrue(openPlayers().contains(gameOver));
    }
}

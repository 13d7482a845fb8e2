/*
 * Drives the game-over screen. It gives up a game with Exit, then reads the rank letter's colour
 * from the screen buffer, walks through initials entry, and reads back the record the game saves
 * in the "TF" record store. Most tests reach the screen through exitWithScore, which starts a game
 * as the first character and sets the score on the game thread before exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest extends MidletTest {
    /** Whether the rank line of the game-over screen holds a letter drawn in this colour. */
    static boolean rankDrawnIn(int colour) {
        // x is the right edge of a "Play again?"-wide text centred on offsetX + 60, moved 40
        // pixels left. y is the fourth 16-pixel line below offsetY + 40.
        int textWidth = canvas.font.stringWidth("Play again?");
        int x = canvas.offsetX + 60 - textWidth / 2 - 40 + textWidth;
        int y = canvas.offsetY + 40 + 3 * 16;
        int[] pixels = new int[16 * 16];
        canvas.buffer.getRGB(pixels, 0, 16, x, y, 16, 16);
        for (int pixel : pixels)
            if ((pixel & 0xFFFFFF) == colour) return true;
        return false;
    }

    static void exitWithScore(int score) throws Exception {
        startGameAs(0);
        onGame(() -> canvas.score = score);
        command(false);
        // State 2 is the game-over screen.
        assertEquals(2, canvas.gameState);
    }

    @Test
    public void exitGivesUpToTheGameOverScreen() throws Exception {
        startGameAs(1);
        onGame(() -> {
            canvas.lines = 3;
            canvas.level = 2;
            return null;
        });
        command(false);
        assertEquals(2, canvas.gameState);
        assertEquals(3, canvas.lines);
        assertEquals(2, canvas.level);
        assertEquals(0, canvas.score);
        // A score of 0 falls in the lowest band, the one drawn in this colour.
        assertTrue(rankDrawnIn(0x20FF20));
        assertEquals("No", canvas.backCommand.getLabel());
        assertEquals("Yes", canvas.selectCommand.getLabel());
    }

    @Test
    public void rankBandsFollowTheScore() throws Exception {
        // One exit reaches the screen. Each band is then redrawn with showGameOver instead of
        // playing a new game.
        exitWithScore(0);
        // Each pair holds a score and the colour its rank letter must be drawn in. 4999 and 5000
        // test the edge between the first two bands.
        int[][] bands = {{4999, 0x20FF20}, {5000, 0xFFFF20}, {10000, 0xFCB44E}, {20000, 0xF5F0A7}, {25000, 0x2020FF},
            {30000, 0xFF2020}};
        for (int[] band : bands) {
            assertTrue("rank for " + band[0], onGame(() -> {
                canvas.score = band[0];
                canvas.showGameOver();
                return rankDrawnIn(band[1]);
            }));
        }
    }

    @Test
    public void aNewHighScoreTakesInitialsAndIsShownAsBest() throws Exception {
        exitWithScore(216);
        assertTrue(canvas.nameEntry);
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals(0, canvas.cursor);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        for (int i = 0; i < 30; i++) press(Canvas.KEY_NUM2);
        assertEquals("BAZ", new String(canvas.initials));
        press(Canvas.KEY_NUM6);
        assertFalse(canvas.nameEntry);
        RecordStore store = RecordStore.openRecordStore("TF", false);
        // The newest record has ID getNextRecordID() - 1. It holds the score padded to eight
        // digits, followed by the three initials.
        assertEquals("00000216BAZ", new String(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        assertEquals("Yes", canvas.selectCommand.getLabel());

        command(true);
        // The best score and name survive, even though backToTitle deletes the store only before
        // each test method.
        exitWithScore(215); // lower: no new high score
        assertFalse(canvas.nameEntry);
        assertEquals(216, canvas.best);
        assertEquals("BAZ", canvas.bestName);
    }

    @Test
    public void recordStartsAtZeroAndKeepsAtMostEightDigits() throws Exception {
        exitWithScore(0);
        assertEquals(0, canvas.best);
        // With the store deleted in backToTitle, the default record is 0 and "FIL".
        assertEquals("FIL", canvas.bestName);
        command(true);
        exitWithScore(123456789);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        // A nine-digit score is capped at the largest value that fits in eight digits.
        assertEquals(99999999, canvas.best);
    }
}

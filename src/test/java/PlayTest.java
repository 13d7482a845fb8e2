/*
 * Exercises play on the board, which has 22 rows of 10 columns. The tests cover spawning, locking,
 * moves against walls, rotation, pause, hard drop, line clears with their score and level, each
 * character's special, topping out, and placePiece and clearLines called directly. setUpBoard
 * keeps the falling piece consistent with the board: it lifts the piece, rebuilds the cells, then
 * places the piece again. All of this runs inside one onGame call, so no tick sees a half-built
 * board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends MidletTest {
    /** Takes the falling piece off the board, empties it, then lets the setup fill cells. */
    static void setUpBoard(Runnable setup) throws Exception {
        onGame(() -> {
            // The piece's cells sit on the board, so the piece is erased first. Otherwise
            // placePiece would later find them occupied or leave stale copies.
            canvas.erasePiece();
            for (int y = 0; y < 22; y++)
                for (int x = 0; x < 10; x++) canvas.clearCell(x, y);
            setup.run();
            canvas.placePiece();
            return null;
        });
    }

    static void fillRow(int y, int type) {
        for (int x = 0; x < 10; x++) canvas.setCell(x, y, type);
    }

    @Test
    public void selectStartsAGameWhosePieceFallsOnTheTimer() throws Exception {
        startGameAs(0);
        assertEquals("Exit", canvas.backCommand.getLabel());
        assertEquals("Special", canvas.selectCommand.getLabel());
        // The four filled cells are the newly spawned piece alone.
        assertEquals(4, (int) onGame(() -> filledCells(0)));
        waitFor(() -> canvas.pieceY > 0);
    }

    @Test
    public void aLandedPieceLocksAndTheNextOneIsSpawned() throws Exception {
        startGameAs(0);
        int next = onGame(() -> {
            canvas.erasePiece();
            // The piece is moved to row 17 through erase and place, so the board cells follow the
            // move.
            canvas.pieceY = 17;
            canvas.placePiece();
            return canvas.nextPiece;
        });
        // pieceY dropping below 17 means the piece locked and a fresh one spawned at the top.
        waitFor(() -> canvas.pieceY < 17);
        assertEquals(next, canvas.pieceType);
        assertEquals(4, (int) onGame(() -> filledCells(16)));
        // Eight cells are the four that locked plus the four of the new piece.
        assertEquals(8, (int) onGame(() -> filledCells(0)));
    }

    @Test
    public void movesStopAtWallsRotationRollsBackDropAndPause() throws Exception {
        startGameAs(0);
        setUpBoard(() -> {
            canvas.pieceType = 0; // the bar, upright in mask column 1
            canvas.rotation = 0;
        });
        // The bar sits in mask column 1, so pieceX -1 already puts it in board column 0, and
        // further presses are refused.
        for (int i = 0; i < 12; i++) press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(-1, canvas.pieceX);
        for (int i = 0; i < 12; i++) press(Canvas.KEY_NUM6);
        // At pieceX 8, mask column 1 is board column 9, the last column.
        assertEquals(8, canvas.pieceX);
        press(Canvas.KEY_NUM2); // lying flat it would pass the right wall
        assertEquals(0, canvas.rotation);
        // The refused rotation left the piece's four cells in place, with none duplicated or lost.
        assertEquals(4, (int) onGame(() -> filledCells(0)));
        // Four moves left bring pieceX to 4, where the flat bar fits and rotation succeeds.
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        assertEquals(1, canvas.rotation);

        // Key 0 toggles pause.
        press(Canvas.KEY_NUM0);
        int y = canvas.pieceY;
        waitFor(() -> canvas.spawnDelay <= -3); // each tick while paused counts it down
        press(Canvas.KEY_NUM4);
        assertEquals(4, canvas.pieceX);
        // While paused, the left key is ignored and the piece does not fall.
        assertEquals(y, canvas.pieceY);
        press(Canvas.KEY_NUM0);
        waitFor(() -> canvas.pieceY > y);

        // Key 5 drops the piece at once. pieceY 0 shows that the next piece has already spawned.
        press(Canvas.KEY_NUM5);
        assertEquals(0, canvas.pieceY);
        // Board cells hold the piece type plus one, so the bar (type 0) is stored as 1.
        for (int x = 4; x < 8; x++) assertEquals(1, canvas.getCell(x, 21));
        assertEquals(4, (int) onGame(() -> filledCells(18)));
    }

    @Test
    public void fullRowsClearAndScoreLinesAndLevelFollow() throws Exception {
        startGameAs(0);
        onGame(() -> {
            canvas.lines = 9;
            canvas.specialsLeft = 2;
            return null;
        });
        setUpBoard(() -> {
            fillRow(20, 3);
            fillRow(21, 3);
            canvas.setCell(0, 19, 5);
            canvas.setCell(9, 0, 5); // a block in the top row drops with the rest and leaves it empty
        });
        // Two cleared rows take lines from 9 to 11, crossing 10 and raising the level to 2, which
        // also grants a special.
        waitFor(() -> canvas.lines == 11);
        assertEquals(2, canvas.level);
        assertEquals(3, canvas.specialsLeft);
        // Score is level × rows² × 10, with the new level used: 2 × 2² × 10 = 80.
        assertEquals(2 * 2 * 2 * 10, canvas.score);
        // The block at (0, 19) falls two rows, to the bottom.
        assertEquals(5, canvas.getCell(0, 21));
        assertEquals(0, canvas.getCell(9, 0) + canvas.getCell(9, 1));
        // The top-row block also moves down two rows, to row 2.
        assertEquals(5, canvas.getCell(9, 2));
        // One filled cell from row 10 down: the block at (0, 21).
        assertEquals(1, (int) onGame(() -> filledCells(10)));
    }

    @Test
    public void eachCharactersSpecialDoesItsOwnThing() throws Exception {
        // One starting board per character, indexed by character number.
        Runnable[] boards = {
            () -> {},
            () -> {
                for (int y = 16; y < 22; y++) canvas.setCell(0, y, 5);
            },
            () -> {
                canvas.setCell(0, 19, 5);
                canvas.setCell(5, 21, 5);
            },
            () -> canvas.setCell(0, 21, 5)
        };
        for (int character = 0; character < 4; character++) {
            // @Before runs only once for this method, so each character is reset here.
            backToTitle();
            startGameAs(character);
            setUpBoard(boards[character]);
            command(true);
            // The special is finished once one of the three specials is spent and transitionTimer
            // is back at -1.
            waitFor(() -> canvas.specialsLeft == 2 && canvas.transitionTimer == -1);
            switch (character) {
                case 0: // the level for each of the 220 empty cells
                    // 220 is the whole board of 22 × 10 cells at level 1.
                    assertEquals(220, canvas.score);
                    break;
                case 1: // random blocks in the bottom rows 18 to 21
                    int added = onGame(() -> {
                        int count = 0;
                        for (int y = 18; y < 22; y++)
                            for (int x = 0; x < 10; x++) count += canvas.getCell(x, y) == 2 ? 1 : 0;
                        return count;
                    });
                    assertTrue(added > 0);
                    break;
                case 2: // the block falls into the gaps below it
                    assertEquals(5, canvas.getCell(0, 21));
                    assertEquals(0, canvas.getCell(0, 20) + canvas.getCell(0, 19));
                    break;
                case 3: // the bottom row is filled and cleared
                    assertEquals(1, canvas.lines);
                    assertEquals(0, (int) onGame(() -> filledCells(10)));
            }
        }
        // With no specials left, Special must not start a transition.
        onGame(() -> canvas.specialsLeft = 0);
        command(true);
        assertEquals(-1, canvas.transitionTimer);
    }

    @Test
    public void aStackThatReachesTheTopEndsTheGameAfterADelay() throws Exception {
        startGameAs(0);
        setUpBoard(() -> {
            // Column 9 is left empty so that no row clears and the stack stays up to row 4.
            for (int y = 4; y < 22; y++)
                for (int x = 0; x < 9; x++) canvas.setCell(x, y, 5);
        });
        // The game-over delay begins once spawnDelay turns non-negative, and the game ends after
        // it runs out.
        waitFor(() -> canvas.spawnDelay >= 0);
        waitFor(() -> canvas.gameState == 2);
        assertEquals("Yes", canvas.selectCommand.getLabel());
    }

    @Test
    public void placePieceChecksWallsBottomAndOccupiedCells() throws Exception {
        startGameAs(0);
        onGame(() -> {
            canvas.erasePiece();
            canvas.pieceType = 6; // the square, in mask columns 1 and 2, rows 0 and 1
            canvas.rotation = 0;
            canvas.pieceY = 5;
            // With the square in mask columns 1 and 2, pieceX -2 reaches board column -1 and
            // pieceX 8 reaches column 10. A wall refuses the move but does not count as a
            // collision.
            for (int x : new int[] {-2, 8}) {
                canvas.pieceX = x;
                assertFalse(canvas.placePiece());
                assertFalse(canvas.collided);
            }
            canvas.pieceX = 2;
            canvas.pieceY = 21;
            // At pieceY 21, mask row 1 would be row 22, below the bottom, which does count as a
            // collision.
            assertFalse(canvas.placePiece());
            assertTrue(canvas.collided);
            canvas.setCell(3, 10, 5);
            canvas.pieceY = 9;
            // pieceX 2 covers columns 3 and 4, and pieceY 9 covers rows 9 and 10, which overlap
            // the block at (3, 10).
            assertFalse(canvas.placePiece());
            assertTrue(canvas.collided);
            assertFalse(canvas.topOut);
            canvas.setCell(4, 1, 5);
            canvas.pieceY = 0;
            assertFalse(canvas.placePiece());
            // A collision with the piece at row 0 also sets topOut.
            assertTrue(canvas.topOut);
            // The failed placements wrote nothing, so only the two blocks set above remain.
            assertEquals(2, filledCells(0));
            canvas.pieceX = -1;
            assertTrue(canvas.placePiece());
            // The square is type 6, so both cells it fills hold 7, and 7 & 7 is 7.
            assertEquals(7, canvas.getCell(0, 0) & canvas.getCell(1, 1));
            return null;
        });
    }

    @Test
    public void clearLinesScoresAtTheNewLevelAndSetsTheHeightLevel() throws Exception {
        startGameAs(0);
        setUpBoard(() -> {
            for (int y = 18; y < 22; y++) fillRow(y, 3);
            for (int y = 8; y < 18; y++) canvas.setCell(0, y, 5);
            canvas.lines = 9;
        });
        onGame(() -> {
            canvas.clearLines(); // specials stay at 3, and the level rises once
            assertEquals(13, canvas.lines);
            assertEquals(2, canvas.level);
            assertEquals(3, canvas.specialsLeft);
            // Four rows at the new level 2 give 2 × 4² × 10 = 320.
            assertEquals(2 * 4 * 4 * 10, canvas.score);
            assertEquals(1, canvas.heightLevel); // ten rows left
            // After the clear, the column-0 blocks occupy rows 12 to 21. Adding row 11 raises the
            // stack by one.
            canvas.setCell(0, 11, 5);
            canvas.clearLines();
            assertEquals(2, canvas.heightLevel);
            for (int y = 11; y < 17; y++) canvas.clearCell(0, y);
            canvas.clearLines();
            // Clearing rows 11 to 16 lowers the stack top to row 17, which gives height level 0.
            assertEquals(0, canvas.heightLevel);
            // No full row was cleared, so the score is unchanged.
            assertEquals(320, canvas.score);
            return null;
        });
    }
}

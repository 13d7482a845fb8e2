import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One canvas serves character selection, play and game over. gameState selects how keys, commands
 * and ticks are handled.
 */
final class GameCanvas extends Canvas implements CommandListener {
    private int color = 0xFFFFFF, backgroundColor = 0x000000, characterCount = 4;
    /**
     * The game state -- 0 = character selection, 1 = playing, 2 = game over / highscore.
     */
    public byte gameState = 0;
    /**
     * Flag that is set while a key event or command is being handled.
     */
    public boolean handlingKey;
    /**
     * Set to true when the highscore is successfully written to persistant store.
     */
    private boolean highscoreSaved = false;
    /**
     * drawing is set to true while the GameCanvas redraws the board; paused is set
     * while the game is paused.
     */
    public boolean drawing = false, paused = false;
    public int offsetX, offsetY;
    private Image[] blockImages;
    // One 4x4 bit mask per rotation: each nibble is a column, each bit in it a row
    private int[][] pieceShapes = {
        {0x00f0, 0x1111, 0x00f0, 0x1111},
        {0x0740, 0x0446, 0x0170, 0x0311},
        {0x0470, 0x2260, 0x0710, 0x6440},
        {0x1310, 0x7200, 0x4640, 0x0270},
        {0x1320, 0x0630, 0x1320, 0x0630},
        {0x2310, 0x0360, 0x2310, 0x0360},
        {0x0330, 0x0330, 0x0330, 0x0330}
    };
    /**
     * Indexed [x][y]: 10 columns by 22 rows, with row 0 at the top. 0 is empty; 1 to 7 are a piece
     * type plus one.
     */
    private byte[][] board;
    Command selectCommand, backCommand;
    Image[] characterImages, lifeIcons;
    String[] characterNames;
    Image backSelectImage, backGameImage, backGoImage, specialImage, pauseImage, gameOverImage;
    private TetrixFighters midlet; // the parent MIDlet
    /**
     * pieceType and nextPiece index pieceShapes (0 to 6) and rotation runs 0 to 3. pieceX may go
     * below 0 when the mask's left columns are empty, because only occupied cells are checked
     * against the walls.
     */
    int randomNumber, pieceType, nextPiece, rotation, pieceX, pieceY;
    boolean topOut, collided;
    // top out: the current piece collided while touching the top row of the board
    int lines, level, score, spawnDelay, transitionTimer;
    int heightLevel, character, specialsLeft, lastDelay = 700;
    int canvasWidth, canvasHeight;
    Font font;
    Image buffer;
    Graphics bufferGraphics;
    // Resources for the number display
    Image numbersImage, scoreImage, linesImage;
    // High-score username entry
    boolean nameEntry = false;
    /**
     * cursor is the letter being edited, 0 to 2. Reaching 3 ends entry.
     */
    byte cursor = 0;
    byte[] initials = {65, 65, 65};
    int nameX = 0, nameY = 0;

    String bestName = "";
    int best = 0;
    // One generator for the whole game: generators created in the same millisecond repeat values.
    private final Random random = new Random();

    /**
     * Construct a new GameCanvas object.
     *
     * @param midlet The parent MIDlet that is running. This is necessary to be able to
     * access the app's resources, such as the SoundManager.
     */
    GameCanvas(TetrixFighters midlet) {
        this.midlet = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Set the menu font
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.characterNames = new String[this.characterCount];
        characterNames[0] = "Phillip";
        characterNames[1] = "Giada";
        characterNames[2] = "Einrich";
        characterNames[3] = "Maria";
        // Initialize the board array
        this.board = new byte[10][22];
        // Initialize the buffer image and graphics to handle double-buffering
        try {
            // All drawing goes into this off-screen image, and paint only copies it to the screen.
            buffer = Image.createImage(canvasWidth, canvasHeight);
            bufferGraphics = buffer.getGraphics();
            // Center the 121x136 play area on the screen
            offsetX = (bufferGraphics.getClipWidth() - 121) / 2;
            // For example, a 176x208 canvas gives offsets of 27 and 36. A screen smaller than the
            // play area makes them negative.
            offsetY = (bufferGraphics.getClipHeight() - 136) / 2;
        } catch (Exception e) {}
        // Set the MIDlet up to listen for (MIDlet-generated) commands
        setCommandListener(this);
    }

    /**
     * Load the game images from the .JAR file.
     */
    final void loadImages() {
        try {
            Image tmp;
            // Create the block images from the tiles.png image
            tmp = Image.createImage("/tiles.png");
            // tiles.png is a strip of seven 6x6 tiles, one per piece type. Each tile is cut out by
            // drawing the strip shifted left 6 pixels per tile.
            blockImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                blockImages[i] = Image.createImage(6, 6);
                blockImages[i].getGraphics().drawImage(tmp, -6 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            numbersImage = Image.createImage("/numbers.png");
            scoreImage = Image.createImage("/score.png");
            linesImage = Image.createImage("/lines.png");
            // Each sheet holds three 48x48 frames and must be loaded in characterNames order,
            // since frame f of character c is stored at c * 3 + f.
            characterImages = new Image[this.characterCount * 3];
            tmp = Image.createImage("/filippo.png");
            for (int i = 0; i < 3; i++) {
                characterImages[i] = Image.createImage(48, 48);
                characterImages[i].getGraphics().drawImage(tmp, -48 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            tmp = Image.createImage("/giada.png");
            for (int i = 0; i < 3; i++) {
                characterImages[3 + i] = Image.createImage(48, 48);
                characterImages[3 + i].getGraphics().drawImage(tmp, -48 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            tmp = Image.createImage("/enrico.png");
            for (int i = 0; i < 3; i++) {
                characterImages[6 + i] = Image.createImage(48, 48);
                characterImages[6 + i].getGraphics().drawImage(tmp, -48 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            tmp = Image.createImage("/maria.png");
            for (int i = 0; i < 3; i++) {
                characterImages[9 + i] = Image.createImage(48, 48);
                characterImages[9 + i].getGraphics().drawImage(tmp, -48 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            // characterCount + 1 icons of 11x15: one per character, with the spent-special icon
            // last.
            this.lifeIcons = new Image[this.characterCount + 1];
            tmp = Image.createImage("/specials.png");
            for (int i = 0; i < this.characterCount + 1; i++) {
                lifeIcons[i] = Image.createImage(11, 15);
                lifeIcons[i].getGraphics().drawImage(tmp, -11 * i, 0, Graphics.TOP | Graphics.LEFT);
            }
            specialImage = Image.createImage("/special.png");
            pauseImage = Image.createImage("/pause.png");
            gameOverImage = Image.createImage("/gameover.png");
            backSelectImage = Image.createImage("/back_select.png");
            backGameImage = Image.createImage("/back_game.png");
            backGoImage = Image.createImage("/back_go.png");
            System.gc();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Get the piece type at the specified coordinates.
     *
     * @param x the x coordinate to check
     * @param y the y coordinate to check
     * @return the type value of the piece in the specified cell
     */
    final int getCell(int x, int y) {
        return board[x][y];
    }

    /**
     * Clear the cell at the specified coordinates.
     *
     * @param x the x coordinate to clear
     * @param y the y coordinate to clear
     */
    final void clearCell(int x, int y) {
        board[x][y] = 0;
    }

    /**
     * Set the cell at the specified coordinates to the specified piece type.
     *
     * @param x the x coordinate to set
     * @param y the y coordinate to set
     * @param type the piece type to set the cell to
     */
    final void setCell(int x, int y, int type) {
        board[x][y] = (byte) type;
    }

    /**
     * Bit 4 * x + y of the mask holds column x, row y. For example, 0x00f0 sets all four bits of
     * nibble 1, which fills column 1 in rows 0 to 3 (a vertical bar). 0x1111 sets bit 0 of every
     * nibble, which gives a horizontal bar in row 0.
     */
    final int pieceBit(int piece, int x, int y) {
        return (piece >> (4 * x + y)) & 0x1;
    }

    /**
     * Display the buffer image.
     *
     * @param g Graphics object reference for the MIDlet to draw to.
     */
    public final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handle key presses.
     *
     * @param keyCode The keycode of the key pressed.
     */
    protected final void keyPressed(int keyCode) {
        // Arrow and game keys are rewritten to number-key codes, so each state below only has to
        // handle one set of codes.
        int action = getGameAction(keyCode);
        handlingKey = true;

        // Map game actions onto the number keys
        switch (action) {
            case Canvas.UP:
                keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.KEY_NUM4;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.KEY_NUM6;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.KEY_NUM5;
                break;
            case Canvas.GAME_A:
                // No case below matches -20 or -21, so GAME_A and GAME_B have no effect.
                keyCode = -20;
                break;
            case Canvas.GAME_B:
                keyCode = -21;
                break;
        }
        switch (gameState) {
            case 0: // character selection
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        character--;
                        // Moving left from the first character wraps to the last. The modulo on
                        // the right key wraps the other way, e.g. 3 to 0.
                        if (character < 0) {
                            character = this.characterCount - 1;
                        }

                        // Sound errors are ignored
                        try {
                            midlet.soundManager.playSound(0);
                        } catch (Exception e) {}

                        // Show the changed selection
                        drawCharacter();

                        // finished handling key
                        handlingKey = false;
                        // Every return path clears handlingKey first, since nothing else resets
                        // it.
                        return;
                    case Canvas.KEY_NUM6:
                        character = (character + 1) % this.characterCount;

                        // Sound errors are ignored
                        try {
                            midlet.soundManager.playSound(0);
                        } catch (Exception e) {}

                        // Show the changed selection
                        drawCharacter();

                        // finished handling key
                        handlingKey = false;
                        return;
                }

                // finished handling key (move by default)
                handlingKey = false;
                return;
            case 1: // playing
                if (!topOut) {
                    // Moves are accepted only when no game-over delay is pending (spawnDelay below
                    // 0) and no special is counting down (transitionTimer -1).
                    if ((spawnDelay < 0) && (transitionTimer == -1)) {
                        switch (keyCode) {
                            // Pause toggles even while paused. Pausing overlays the pause banner,
                            // and unpausing redraws the board to remove it.
                            case Canvas.KEY_NUM0: // Toggle pause
                                if (paused) {
                                    paused = false;
                                    drawBoard();
                                } else {
                                    paused = true;
                                    drawBanner((short) 1);
                                }

                                break;
                            case Canvas.KEY_NUM2:
                                if (!paused) { // Rotate a piece
                                    int oldRotation = rotation;

                                    erasePiece();
                                    rotation = (rotation + 1) % 4;

                                    // Restoring the old rotation cannot fail, because erasePiece
                                    // has just freed the cells it occupied. No redraw is needed,
                                    // since the board ends up as it was.
                                    if (!placePiece()) {
                                        // If we can't place the piece, roll back to the old rotation state
                                        rotation = oldRotation;
                                        placePiece();
                                    } else {
                                        drawBoard();
                                    }
                                }

                                break;
                            case Canvas.KEY_NUM5: // Hard drop
                                if (!paused) {
                                    boolean collision;
                                    // Steps the piece down a row at a time until placePiece fails,
                                    // then puts it back on the last free row. That successful
                                    // placement clears any topOut from the failed step, so
                                    // afterwards topOut reflects only the placement of the newly
                                    // spawned piece.
                                    do {
                                        collision = true;
                                        erasePiece();
                                        pieceY += 1;
                                        if (!placePiece()) {
                                            pieceY -= 1;
                                            collision = false;
                                            placePiece();
                                            drawBoard();
                                        }
                                    } while (collision);

                                    clearLines();

                                    try {
                                        midlet.soundManager.playSound(0);
                                    } catch (Exception e) {}

                                    spawnPiece();
                                    placePiece();
                                    drawBoard();
                                }

                                break;
                            case Canvas.KEY_NUM4: // Shift piece left
                                if (!paused) {
                                    erasePiece();
                                    pieceX -= 1;

                                    if (!placePiece()) {
                                        pieceX += 1;
                                        placePiece();
                                    } else {
                                        drawBoard();
                                    }
                                }

                                break;
                            case Canvas.KEY_NUM6: // Shift piece right
                                if (!paused) {
                                    erasePiece();
                                    pieceX += 1;
                                    if (!placePiece()) {
                                        pieceX -= 1;
                                        placePiece();
                                    } else {
                                        drawBoard();
                                    }
                                }

                                break;
                        }
                    }

                    // A move that topped out drops the piece at once and starts the game-over delay
                    if (topOut) {
                        hardDrop();
                        drawBoard();
                        // Three ticks count spawnDelay down to 0, and the tick after that runs the
                        // game-over check. While spawnDelay is 0 or more, keys and commands are
                        // ignored.
                        spawnDelay = 3;
                    }
                }
                break;
            case 2: // game over / highscore entry
                if (nameEntry) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM2:
                            // Initials are ASCII bytes kept within 65 to 90, 'A' to 'Z'. Up and
                            // down stop at the ends rather than wrapping.
                            if (initials[cursor] < 90) {
                                initials[cursor]++;
                            }
                            drawNameEntry();
                            break;
                        case Canvas.KEY_NUM5:
                            if (initials[cursor] > 65) {
                                initials[cursor]--;
                            }
                            drawNameEntry();
                            break;
                        case Canvas.KEY_NUM4:
                            if (cursor > 0) {
                                cursor--;
                                drawNameEntry();
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            // Moving right past the third letter finishes entry. Writing the score
                            // sets highscoreSaved, so the redrawn game-over screen shows the best
                            // score instead of asking for a name again. If the write throws,
                            // highscoreSaved stays false and name entry starts over.
                            cursor++;
                            if (cursor == 3) {
                                nameEntry = false;
                                accessRecords((byte) 0);
                                showGameOver();
                            } else {
                                drawNameEntry();
                            }
                            break;
                    }
                }
                break;
        }
        // finished handling key
        handlingKey = false;
        return;
    }

    /**
     * Respond to MIDlet-generated commands.
     *
     * @param c The Command that was generated.
     * @param d The Displayable that the Command was generated for.
     */
    public final void commandAction(Command c, Displayable d) {
        handlingKey = true;

        switch (gameState) {
            case 0:
                if (c == selectCommand) {
                    gameState = 1;
                    startGame();
                } else {
                    try {
                        midlet.destroyApp(true);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                }

                break;
            case 1:
                // Commands, like keys, are ignored during a top-out, a game-over delay or a
                // special's countdown.
                if (!topOut && (spawnDelay < 0) && (transitionTimer == -1)) {
                    if (c == selectCommand) { // Special
                        // The special does not run here. The piece is erased and transitionTimer
                        // is set to 2; tick counts it down to 1 and then 0, and the third tick
                        // from now calls useSpecial.
                        if (!paused && (transitionTimer == -1) && (specialsLeft > 0)) {
                            erasePiece();
                            transitionTimer = 2;
                            drawBoard();
                        }
                    } else {
                        if (!paused) { // Give up and go to high scores
                            gameState = 2;
                            showGameOver();
                        }
                    }
                }

                break;
            case 2:
                // While a name is being entered no commands are registered, and this check ignores
                // any that still arrive.
                if (!nameEntry) {
                    if (c == selectCommand) { // Back to title screen
                        gameState = 0;
                        showTitle();
                    } else {
                        try {
                            midlet.destroyApp(true);
                        } catch (Exception e) {
                            System.out.println(e.toString());
                        }
                    }
                }

                break;
        }
        // finished handling key
        handlingKey = false;
        return;
    }

    /**
     * Register the game commands in the appropriate slots.
     */
    final void setCommands(String backLabel, String selectLabel) {
        selectCommand = new Command(selectLabel, Command.SCREEN, 1);
        backCommand = new Command(backLabel, Command.SCREEN, 1);
        addCommand(selectCommand);
        addCommand(backCommand);
    }

    final void showTitle() {
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0, 0, bufferGraphics.getClipWidth(), bufferGraphics.getClipHeight());
        // Set the commands up appropriately for the title screen
        removeCommand(selectCommand);
        removeCommand(backCommand);
        setCommands("Back", "Select!");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bufferGraphics.setFont(font);
        // Reset the game state
        resetState();
        // The title screen always starts on the first character.
        character = 0;
        drawCharacter();
        midlet.soundManager.playMusic(0);
    }

    /**
     * Begin a new game.
     */
    final void startGame() {
        // Set the commands up appropriately for the game
        removeCommand(selectCommand);
        removeCommand(backCommand);
        setCommands("Exit", "Special");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        // Set up the first piece
        placePiece();
        // resetState picked the first piece but did not write it into the board; placePiece above
        // does that before the first draw.
        drawBoard();
        // Start the game music and the game timer
        midlet.soundManager.playMusic(2);
        // 700 matches lastDelay's initial value and the level 1 period in tick.
        midlet.startGameTimer(700);
    }

    /**
     * Advance the game by one timer step: run a pending special, or move the piece
     * down one space and resolve collisions, then reschedule the timer.
     */
    final void tick() {
        int delay = 700;

        handlingKey = true;

        // false when the game has ended and the timer must not be rescheduled
        boolean success = true;
        // transitionTimer -1 means no special is pending. Otherwise the special banner stays up
        // while it counts down, and the special is applied when it reaches 0.
        if (transitionTimer == 0) {
            drawBanner((short) 0);
            useSpecial();
            drawLives();
            drawBoard();
            transitionTimer = -1;
        } else if (transitionTimer != -1) {
            drawBanner((short) 0);
            transitionTimer--;
        } else if ((spawnDelay <= 0) && !paused) {
            // Full rows are cleared before the piece moves. A row completed by a piece that locked
            // on the previous tick is therefore removed here.
            clearLines();
            erasePiece();
            pieceY += 1;

            // A downward step that fails with collided set and no top-out means the piece has
            // landed. It is put back one row up, stays locked there, and the next piece is spawned
            // and placed.
            if (!placePiece() && collided && !topOut) {
                try {
                    midlet.soundManager.playSound(0);
                } catch (Exception e) {}
                pieceY -= 1;
                placePiece();
                spawnPiece();
                placePiece();
            }

            // The period shrinks by 100 per level: level 1 gives 700, level 4 gives 400 and level
            // 7 gives 100. Every level above 7 gives 50.
            if (level <= 7) {
                delay = 700 - ((level - 1) * 100);
            } else {
                delay = 50;
            }

            drawBoard();

            // After a top-out, the first pass drops the piece and starts the spawnDelay countdown.
            // The pass where spawnDelay is 0 ends the game.
            if (topOut) {
                delay = 700;
                if (spawnDelay == 0) {
                    // success false stops the timer from being scheduled again once the game is
                    // over.
                    success = false;
                    gameState = 2;
                    showGameOver();
                } else {
                    hardDrop();
                    drawBoard();
                    spawnDelay = 3;
                }
            }
        } else {
            spawnDelay--;
        }
        if (success) {
            // lastDelay remembers the period last given to the timer, so restartGameTimer is
            // called only when the level changes it.
            if (delay != lastDelay) {
                midlet.restartGameTimer(delay);
                lastDelay = delay;
            } else {
                midlet.startGameTimer(delay);
            }
        }
        handlingKey = false;
    }

    final void showGameOver() {
        String rank;
        // Load the highscore from the record store
        accessRecords((byte) 1);

        // best is reloaded first, because both the command choice and the highscore check below
        // compare against it.
        removeCommand(selectCommand);
        removeCommand(backCommand);
        // No commands while a new highscore is entered
        if (score <= best) {
            setCommands("No", "Yes");
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0, 0, bufferGraphics.getClipWidth(), bufferGraphics.getClipHeight());
        bufferGraphics.drawImage(backGoImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0xDDDD00);
        final int gox = this.offsetX + (121 - gameOverImage.getWidth()) / 2;
        final int goy = this.offsetY + 10;
        bufferGraphics.drawImage(gameOverImage, gox, goy, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawRect(gox - 1, goy - 1, gameOverImage.getWidth(), gameOverImage.getHeight());
        bufferGraphics.setColor(this.color);
        final int textWidth = font.stringWidth("Play again?");
        // The labels start 20 pixels left of where "Play again?" would be centred, and the values
        // are drawn textWidth - 20 further right.
        final int showX = this.offsetX + 60 - textWidth / 2 - 20;
        final int valueX = showX + textWidth - 20;
        int showY = this.offsetY + 40;
        bufferGraphics.drawString("Lines", showX, showY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("" + lines, valueX, showY, Graphics.TOP | Graphics.LEFT);
        showY += 16;
        bufferGraphics.drawString("Level", showX, showY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("" + level, valueX, showY, Graphics.TOP | Graphics.LEFT);
        showY += 16;
        bufferGraphics.drawString("Score", showX, showY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawString("" + score, valueX, showY, Graphics.TOP | Graphics.LEFT);
        showY += 16;
        bufferGraphics.drawString("Rank", showX, showY, Graphics.TOP | Graphics.LEFT);
        // Rank bands: below 5000 is F, below 10000 E, below 20000 D, below 25000 C, below 30000 B,
        // and anything higher A.
        if (score < 5000) {
            bufferGraphics.setColor(0x20FF20);
            rank = "F";
        } else if (score < 10000) {
            bufferGraphics.setColor(0xFFFF20);
            rank = "E";
        } else if (score < 20000) {
            bufferGraphics.setColor(0xFCB44E);
            rank = "D";
        } else if (score < 25000) {
            bufferGraphics.setColor(0xF5F0A7);
            rank = "C";
        } else if (score < 30000) {
            bufferGraphics.setColor(0x2020FF);
            rank = "B";
        } else {
            bufferGraphics.setColor(0xFF2020);
            rank = "A";
        }
        bufferGraphics.drawString(rank, valueX, showY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(this.color);
        showY += 16;
        bufferGraphics.drawString("Best", showX, showY, Graphics.TOP | Graphics.LEFT);
        // A new highscore is shown in red only until it is saved. highscoreSaved stops the redraw
        // after entry from starting entry again.
        if ((best < score) && !this.highscoreSaved) {
            bufferGraphics.setColor(0xFF2020);
            bufferGraphics.drawString("" + score, valueX, showY, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawString(best + " " + bestName, valueX, showY, Graphics.TOP | Graphics.LEFT);
        }
        bufferGraphics.setColor(this.color);
        if ((best < score) && !this.highscoreSaved) {
            nameEntry = true;
            cursor = 0;
            initials[0] = 65;
            initials[1] = 65;
            initials[2] = 65;
            bufferGraphics.setColor(0xFF2020);
            bufferGraphics.drawString("Highscore!", showX, showY + 20, Graphics.TOP | Graphics.LEFT);
            // The initials are drawn textWidth + 10 to the right of the label column, on the
            // "Highscore!" line.
            nameX = showX + textWidth + 10;
            nameY = showY + 20;

            drawNameEntry();

        } else {
            showY += 16;
            bufferGraphics.drawString("Play again?", this.offsetX + 60 - textWidth / 2, showY, Graphics.TOP | Graphics.LEFT);
        }

        midlet.soundManager.playMusic(1);
    }

    /**
     * Tries to write the current piece into the board at pieceX, pieceY and returns false, leaving
     * the board unchanged, if that fails. Passing the bottom sets collided. Passing a side wall
     * leaves collided false. Hitting an occupied cell sets collided, and also sets topOut if the
     * piece's top row is at row 0 or above. Both flags are reset on every call, so they describe
     * only the latest attempt.
     */
    final boolean placePiece() {
        int minX, maxX, minY, maxY;
        minX = minY = maxX = maxY = -1;
        int piece = pieceShapes[pieceType][rotation];

        collided = false;
        topOut = false;

        try {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    if ((minX == -1) && (pieceBit(piece, x, y) != 0)) {
                        minX = x;
                        minY = y;
                    }
                    if (pieceBit(piece, x, y) != 0) {
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                    }
                }
            }

            // Found the bottom of the board!
            if ((pieceY + maxY) > 21) {
                collided = true;
                return false;
            }

            // Return false early if the piece is located past the left or right side walls
            if (((pieceX + minX) < 0) || ((pieceX + maxX) > 9)) {
                return false;
            }

            // Check collisions
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    if (((pieceX + x) >= 0) && ((pieceX + x) < 10) &&
                            ((pieceY + y) >= 0) && ((pieceY + y) < 22) &&
                            (getCell(pieceX + x, pieceY + y) != 0) && (pieceBit(piece, x, y) != 0)) {
                        collided = true;
                        // minY is the topmost occupied row of the mask, so pieceY + minY <= 0
                        // means the blocked piece still reaches the top row.
                        if ((pieceY + minY) <= 0) {
                            topOut = true;
                        }
                        return false;
                    }
                }
            }

            // No collisions -- lock the piece into the board array
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    if ((pieceBit(piece, x, y) != 0) &&
                            ((pieceX + x) >= 0) && ((pieceX + x) < 10) &&
                            ((pieceY + y) >= 0) && ((pieceY + y) < 22)) {
                        // Cells store pieceType + 1 so that 0 can mean empty. drawBoard subtracts
                        // 1 again to pick the tile.
                        setCell(pieceX + x, pieceY + y, pieceType + 1);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            System.out.println("EXCEPTION IN placePiece!!!!" + pieceX + "," + pieceY +
                    "[" + minX + minY + maxX + maxY + "]");
        }

        return true;
    }

    /**
     * Both callers use this only after a top-out. It finds the first occupied row from the top
     * within the piece's column span and stacks the mask rows directly above it. The bottom mask
     * row maxY goes to y - 1; e.g. if row 3 is occupied and maxY is 1, mask row 1 lands in row 2
     * and mask row 0 in row 1. Cells are written directly, and pieceX and pieceY are left
     * unchanged.
     */
    final boolean hardDrop() {
        int piece = pieceShapes[pieceType][rotation];
        int y = -1;
        boolean check = false;
        int minX = -1;
        int maxX = -1;
        int maxY = -1;
        for (int x = 0; x < 4; x++) {
            for (int yy = 0; yy < 4; yy++) {
                if ((minX == -1) && (pieceBit(piece, x, yy) != 0)) {
                    minX = x;
                }
                if (pieceBit(piece, x, yy) != 0) {
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (yy > maxY) {
                        maxY = yy;
                    }
                }
            }
        }

        // If the piece is located past the left or right side walls
        if (((pieceX + minX) < 0) || ((pieceX + maxX) > 9)) {
            // Nothing is written when the piece lies past a side wall.
            return false;
        }

        // Find the first row from the top that has a block in the piece's columns
        do {
            y++;
            for (int x = minX; x < (maxX + 1); x++) {
                if (getCell(pieceX + x, y) != 0) {
                    check = true;
                }
            }
        } while (!check);

        // Copy the piece blocks into the board array
        for (int yy = 0; yy < y; yy++) {
            for (int xx = 0; xx < 4; xx++) {
                if (pieceBit(piece, xx, maxY - yy) != 0) {
                    setCell(pieceX + xx, y - yy - 1, pieceType + 1);
                }
            }
        }

        return true;
    }

    /**
     * The falling piece is kept in the board like the locked blocks, so it must be erased before
     * every move or rotation. Otherwise placePiece would find it colliding with its own cells.
     */
    final boolean erasePiece() {
        int piece = pieceShapes[pieceType][rotation];
        int x = 0;
        int y = 0;
        try {
            for (x = 0; x < 4; x++) {
                for (y = 0; y < 4; y++) {
                    if (pieceBit(piece, x, y) != 0) {
                        clearCell(pieceX + x, pieceY + y);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Bounds EXCEPTION!!! ->(" + (pieceX + x) + "," + (pieceY + y) + ")");
        }

        return true;
    }

    final void spawnPiece() {
        pieceType = nextPiece;
        nextPiece = randomInt(7);
        rotation = 0;
        pieceX = 2;
        pieceY = 0;

        drawNextPiece();
    }

    final void clearLines() {
        int filledRows = 0, clearedRows = 0;

        // The falling piece is lifted out first, so it neither completes a row nor counts toward
        // the height. placePiece puts it back afterwards.
        erasePiece();

        // Rows are scanned from top to bottom. After a clear, row y holds the former row y - 1,
        // which was already checked and was not full, so the scan simply moves on.
        for (int y = 0; y < 22; y++) {
            int x;
            for (x = 0; (x < 10) && (getCell(x, y) != 0); x++) {}
            // All cells in this row are full -- clear the row and drop the rows above it
            if (x == 10) {
                clearedRows++;
                // Update the lines total by 1
                lines++;
                for (int xx = 0; xx < 10; xx++) {
                    for (int yy = y; yy > 0; yy--) {
                        if (getCell(xx, yy - 1) != 0) {
                            setCell(xx, yy, getCell(xx, yy - 1));
                        } else {
                            clearCell(xx, yy);
                        }
                    }
                    clearCell(xx, 0);
                }
                // Redraw the whole board to reflect the dropping
                drawBoard();
            }
        }
        // Count the rows that are not empty
        for (int y = 0; y < 22; y++) {
            int x;
            for (x = 0; (x < 10) && (getCell(x, y) == 0); x++) {}
            if (x < 10) {
                filledRows++;
            }
        }

        placePiece();

        // Score grows with the square of the rows cleared at once. At level 2, one row gives 20
        // and four rows give 320.
        if (clearedRows > 0) {
            // Play the line sound
            try {
                midlet.soundManager.playSound(1);
            } catch (Exception e) {}
            // Increment the level to match the number of lines completed
            if (lines > (10 * level)) {
                // The level rises when lines passes 10 times the level: from 1 to 2 at the 11th
                // line, from 2 to 3 at the 21st. It rises at most one level per call, and each
                // rise adds a special, up to 3.
                level++;
                if (specialsLeft < 3) specialsLeft++;
            }
            // Update the score
            score += level * clearedRows * clearedRows * 10;
            // Redraw the stats info panel
            drawStats();
        }

        final int oldHeightLevel = heightLevel;
        // heightLevel picks the portrait frame from the number of rows holding any block: under 6
        // gives 0, 6 to 10 gives 1, and 11 or more gives 2. drawLives runs only when it changes.
        if (filledRows < 6) {
            heightLevel = 0;
        } else if (filledRows < 11) {
            heightLevel = 1;
        } else {
            heightLevel = 2;
        }
        if (heightLevel != oldHeightLevel) {
            drawLives();
        }
    }

    /**
     * Cells are 6 pixels with a 2 pixel inset, so the board spans 2 + 10 * 6 = 62 by 2 + 22 * 6 =
     * 134 pixels of the 121x136 play area.
     */
    final void drawBoard() {
        int y = 2;
        int x = 2;
        drawing = true;
        bufferGraphics.drawImage(backGameImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        for (int iy = 0; iy < 22; iy++) {
            for (int ix = 0; ix < 10; ix++) {
                if (getCell(ix, iy) != 0) bufferGraphics.drawImage(
                        blockImages[getCell(ix, iy) - 1], x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
                x += 6;
            }
            y += 6;
            x = 2;
        }

        drawStats();
        drawLives();
        drawNextPiece();
        drawing = false;
    }

    /**
     * 0 draws the special banner and 1 the pause banner; both then get a two-colour frame. color
     * is saved and restored so later text keeps its colour.
     */
    final void drawBanner(short banner) {
        final int c = color;
        switch (banner) {
            case 0:
                bufferGraphics.drawImage(specialImage, this.offsetX + 5, this.offsetY + 32, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                bufferGraphics.drawImage(pauseImage, this.offsetX + 5, this.offsetY + 32, Graphics.TOP | Graphics.LEFT);
                break;
        }
        this.color = 0x808000;
        bufferGraphics.setColor(this.color);
        bufferGraphics.drawRect(this.offsetX + 3, this.offsetY + 30, 56, 22);
        this.color = 0xFFFF00;
        bufferGraphics.setColor(this.color);
        bufferGraphics.drawRect(this.offsetX + 4, this.offsetY + 31, 54, 20);
        this.color = c;
        bufferGraphics.setColor(this.color);
    }

    final void useSpecial() {
        int filledRows = 0;

        // Each use costs one of at most three specials.
        if (specialsLeft == 0) return;

        specialsLeft--;

        erasePiece();

        // Count the rows that are not empty
        for (int y = 0; y < 22; y++) {
            int x;
            for (x = 0; (x < 10) && (getCell(x, y) == 0); x++) {}
            if (x < 10) filledRows++;
        }

        switch (character) {
            // Adds the level to the score for every empty cell. For example, 150 empty cells at
            // level 3 add 450.
            case 0:
                for (int y = 0; y < 22; y++) {
                    for (int x = 0; x < 10; x++) {
                        if (getCell(x, y) == 0) {
                            score += level;
                        }
                    }
                }
                drawStats();
                break;
            case 1:
                // On a one-in-three chance (randomInt(3) == 1), fills each empty cell in the
                // bottom filledRows / 2 + 1 rows with type 2. For example, 6 filled rows cover
                // rows 18 to 21.
                if (filledRows > 0) {
                    for (int y = 21 - (filledRows / 2); y < 22; y++) {
                        for (int x = 0; x < 10; x++) {
                            if (getCell(x, y) == 0) {
                                randomNumber = randomInt(3);
                                if (randomNumber == 1) {
                                    setCell(x, y, 2);
                                }
                            }
                        }
                    }
                    drawBoard();
                    clearLines();
                }
                break;
            case 2:
                // For each row from 21 - filledRows to 20, a block with an empty cell below drops
                // one row, and the cell above it moves into its old place.
                if (filledRows > 0) {
                    for (int y = 21 - (filledRows); y < 21; y++) {
                        for (int x = 0; x < 10; x++) {
                            if ((getCell(x, y + 1) == 0) && (getCell(x, y) != 0)) {
                                setCell(x, y + 1, getCell(x, y));
                                setCell(x, y, getCell(x, y - 1));
                            }
                        }
                    }
                    drawBoard();
                    clearLines();
                }
                break;
            case 3:
                // Fills one whole row with type 1 so that clearLines removes it. The row is picked
                // at random among the bottom filledRows rows, e.g. rows 17 to 21 when filledRows
                // is 5.
                if (filledRows > 0) {
                    randomNumber = randomInt(filledRows);
                    for (int x = 0; x < 10; x++) {
                        setCell(x, 21 - randomNumber, 1);
                    }
                    drawBoard();
                    clearLines();
                }
                break;
        }
        // clearLines in the cases above puts the current piece back, so it is erased again. The
        // current piece is discarded and the next one takes its place.
        erasePiece();
        spawnPiece();
        placePiece();
    }

    final void resetState() {
        highscoreSaved = false;
        pieceType = randomInt(7);
        nextPiece = randomInt(7);
        rotation = 0;
        pieceX = 2;
        pieceY = 0;
        collided = topOut = false;
        lines = score = 0;
        level = 1;
        // -1 marks both the game-over delay and the special countdown as idle.
        spawnDelay = transitionTimer = -1;

        heightLevel = 0;
        specialsLeft = 3;

        for (int yy = 0; yy < 10; yy++) {
            for (int y = 0; y < 22; y++) {
                board[yy][y] = 0;
            }
        }
    }

    /**
     * Draw the appropriate content in the stats panel on the right hand side of the board.
     */
    final void drawStats() {
        String currentLines = Integer.toString(lines);
        String currentScore = Integer.toString(score);

        String currentLevel = Integer.toString(level);

        // Zero-pad the level to two digits
        if (currentLevel.length() < 2) {
            // For example, level 3 becomes "03".
            currentLevel = "0" + currentLevel;
        }

        // Clear level number display
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(offsetX + 69, offsetY + 118, 15, 14);
        bufferGraphics.setColor(color);
        // Draw graphics data
        bufferGraphics.drawImage(linesImage, offsetX + 88, offsetY + 86, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(scoreImage, offsetX + 88, offsetY + 110, Graphics.TOP | Graphics.LEFT);
        // Draw each digit by clipping a 5 pixel wide window out of the numbers strip
        int currentNumber;
        for (int i = 0; i < currentLines.length(); i++) {
            // Subtracting 48 ('0') turns each digit character into 0 to 9. The strip is shifted
            // left 5 pixels per digit value inside a 5x10 clip, so digit 7 shifts it by -35 and
            // only its eighth glyph shows.
            currentNumber = currentLines.charAt(i) - 48;
            bufferGraphics.setClip(offsetX + 88 + (i * 5), offsetY + 99, 5, 10);
            bufferGraphics.drawImage(numbersImage, offsetX + 88 + (i * 5) + (currentNumber * -5), offsetY + 99, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < currentScore.length(); i++) {
            currentNumber = currentScore.charAt(i) - 48;
            bufferGraphics.setClip(offsetX + 88 + (i * 5), offsetY + 121, 5, 10);
            bufferGraphics.drawImage(numbersImage, offsetX + 88 + (i * 5) + (currentNumber * -5), offsetY + 121, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < currentLevel.length(); i++) {
            currentNumber = currentLevel.charAt(i) - 48;
            bufferGraphics.setClip(offsetX + 72 + (i * 5), offsetY + 120, 5, 10);
            bufferGraphics.drawImage(numbersImage, offsetX + 72 + (i * 5) + (currentNumber * -5), offsetY + 120, Graphics.TOP | Graphics.LEFT);
        }
        // Reset the clip rectangle to it's default dimensions
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        drawNextPiece();
    }

    /**
     * Draw the next piece in it's little box.
     */
    final void drawNextPiece() {
        // Only mask columns 1 and 2 are drawn, as two 6-pixel columns in the 14-pixel box, and
        // each type's rotation keeps its blocks in those columns. Type 0 at rotation 0 (0x00f0)
        // uses only column 1, so it starts at 74 rather than 71 to sit centred.
        int nextX = 0, nextY = 0, rot = 0;
        switch (nextPiece) {
            case 0:
                rot = 0;
                nextX = 74;
                nextY = 88;
                break;
            case 1:
            case 2:
                nextX = 71;
                nextY = 93;
                rot = 0;
                break;
            case 3:
                nextX = 71;
                nextY = 93;
                rot = 3;
                break;
            case 4:
            case 5:
                nextX = 71;
                nextY = 93;
                rot = 1;
                break;
            case 6:
                nextX = 71;
                nextY = 99;
                rot = 1;
                break;
        }
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(offsetX + 69, offsetY + 85, 14, 27);
        bufferGraphics.setColor(color);
        for (int x = 0; x < 4; x++) {
            for (int y = 1; y < 3; y++) {
                // pieceBit gets y as the mask column and x as the row, so each pass of the outer
                // loop draws one row, 6 pixels below the last.
                if (pieceBit(pieceShapes[nextPiece][rot], y, x) != 0) {
                    bufferGraphics.drawImage(blockImages[nextPiece], offsetX + (nextX + ((y - 1) * 6)), offsetY + nextY, Graphics.TOP | Graphics.LEFT);
                }
            }

            nextY += 6;
        }
    }

    /**
     * Draw the selection screen for the currently selected character.
     */
    final void drawCharacter() {
        // Re-draw the background image
        bufferGraphics.drawImage(backSelectImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        // Draw the name of the current character
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(this.color);
        // Centres the name in a 64-pixel field; a 40-pixel name gets an offset of 12.
        int nameOffset = (64 - font.stringWidth(characterNames[character])) / 2;
        bufferGraphics.drawString(characterNames[character], this.offsetX + 29 + nameOffset, this.offsetY + 109, Graphics.TOP | Graphics.LEFT);
        int offset = 57;
        for (int i = 0; i < 3; i++) {
            bufferGraphics.drawImage(lifeIcons[character], this.offsetX + 25, this.offsetY + offset, Graphics.TOP | Graphics.LEFT);
            offset += lifeIcons[character].getWidth() + 6;
        }
        // Shows frame 0 of the character's three-frame sheet.
        bufferGraphics.drawImage(characterImages[character * 3], this.offsetX + 43, this.offsetY + 57, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw the character portrait and the number of specials remaining.
     */
    final void drawLives() {
        try {
            drawing = false;
            // Frame character * 3 + heightLevel, so the portrait changes as the stack grows.
            bufferGraphics.drawImage(characterImages[character * 3 + heightLevel], 68 + this.offsetX, 7 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            int x = 69;

            for (int i = 0; i < 3; i++) {
                if (i < specialsLeft) {
                    bufferGraphics.drawImage(lifeIcons[character], x + this.offsetX, 64 + this.offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Spent specials use the extra icon at index characterCount, after the
                    // per-character icons.
                    bufferGraphics.drawImage(lifeIcons[this.characterCount], x + this.offsetX, 64 + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }
                x += 17;
            }

        } catch (Exception e) {
            System.out.println("*** EXCEPTION!!! >>> " + e.toString());
        }
    }

    /**
     * Show the entered initials and the letter-entry cursor.
     */
    final void drawNameEntry() {
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(nameX, nameY, 30, font.getHeight() + 2);
        for (int i = 0; i < 3; i++) {
            bufferGraphics.setColor(0xFFFF33);
            bufferGraphics.drawString(new String(initials, i, 1), nameX + (i * 9), nameY, Graphics.TOP | Graphics.LEFT);
        }
        bufferGraphics.drawString("_", nameX + (cursor * 9), nameY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Manage the persistent high score store.
     *
     * @param opcode The operation to be performed (0 for write, 1 for read)
     */
    final void accessRecords(byte opcode) {
        // 8 score digits followed by the 3 initials of the highscore holder
        byte[] recordData = {
            '0', '0', '0', '0', '0', '0', '0', '0', 'F', 'I', 'L'
        };
        int recordID = 0;
        try {
            final String recordStore = "TF";
            RecordStore rs;
            // Open up the record store
            rs = RecordStore.openRecordStore(recordStore, true);
            // An empty store gets the default record first, so the read below always finds one.
            if (rs.getNumRecords() == 0) {
                // If there aren't any records, write a default one
                recordID = rs.addRecord(recordData, 0, recordData.length);
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(recordStore, true);
            }
            // Uses the record just before the next ID the store will issue.
            recordID = rs.getNextRecordID() - 1;
            if (opcode == 1) { // Read
                // Load the highscore and highscore-holder from the appropriate record
                byte[] record = rs.getRecord(recordID);
                best = 0;
                for (short cnt = 0; cnt < 8; cnt++) {
                    int multiplier = 1;
                    for (int i = 0; i < (7 - cnt); i++) {
                        multiplier *= 10;
                    }
                    best += (record[cnt] - 48) * multiplier;
                }
                bestName = new String(record, 8, 3);
            } else if (opcode == 0) { // Write
                short digits;
                String tmp;
                // Record the current score
                if ((digits = (short) (tmp = Integer.toString(score)).length()) > 8) {
                    digits = 8;
                    tmp = "99999999";
                }
                for (short cnt = 0; cnt < digits; cnt++) {
                    recordData[(8 - digits) + cnt] = (byte) tmp.charAt(cnt);
                }
                // Record the current username
                for (short cnt = 0; cnt < 3; cnt++) {
                    recordData[8 + cnt] = initials[cnt];
                }

                rs.setRecord(recordID, recordData, 0, recordData.length);
                // Set only after setRecord returns without throwing.
                highscoreSaved = true;
            }
            // Close up the record store after reading from/writing to it
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception in RECORD OPERATIONS (" + recordID + ")!!!\n" + e.toString());
        }
    }

    /**
     * Returns 0 to i - 1 by folding the sign of the remainder. i must be positive; 0 makes % throw
     * ArithmeticException.
     */
    final int randomInt(int i) {
        int ret = random.nextInt() % i;
        return ret < 0 ? -1 * ret : ret;
    }
}

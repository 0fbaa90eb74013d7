import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs the solitaire game: the loading screen, the game board, the
 * background screen shown after a win, the main menu and the help text.
 */
public final class SolitaireScreen
{
    public Random random = new Random();

    /**
     * The current screen.
     */
    public static int state;

    /**
     * The next screen.
     */
    public static int nextState;

    /**
     * The color theme for this game.
     */
    public static int theme;

    /**
     * The game canvas.
     */
    public static GameCanvas view;

    /**
     * The number of cards dealt from the stock at a time.
     */
    public static int drawMode;

    /**
     * This application's screen width.
     */
    public static int screenWidth;

    /**
     * The height of the board area above the soft key bar.
     */
    public static int boardHeight;

    /**
     * The anchor used for the back buffer and the menu text.
     */
    public static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * Layout values for the 13 piles, one row per attribute.
     */
    public static final int layoutTable[][] =
    {
        {
            12, 13, 14, 15, 16, 17, 18, 25, 25, 13, 13, 13, 13
        },
        {
            1, 2, 3, 4, 5, 6, 7, 24, 0, 0, 0, 0, 0,
        },
        {
            0, 1, 2, 3, 4, 5, 6, 24, 0, 0, 0, 0, 0,
        },
        {
            3, 3, 3, 3, 3, 3, 3,  0, 2, 0, 0, 0, 0,
        },
    };

    /**
     * The piles for this game. Piles 0-6 are the tableaus, 7 is the stock,
     * 8 is the waste and 9-12 are the foundations.
     */
    public static Pile[] piles;

    /**
     * The last move: moved (1), source pile, target pile, number of cards,
     * hidden count of the source pile, waste fan count.
     */
    public int lastMove[];

    /**
     * The font used for the menu and help text.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                           Font.SIZE_MEDIUM);

    /**
     * The font height used to draw text.
     */
    public static int fontHeight = font.getHeight();

    /**
     * The game mode: 1 playing, 2 animating a move, 3 finishing automatically.
     */
    public static int mode;

    /**
     * The game mode to resume when returning to the game; 0 starts a new game.
     */
    public static int resumeMode;

    /**
     * The key to process in the next tick, or -100 for none.
     */
    public static int keyCode;

    /**
     * The pile under the cursor.
     */
    public int cursor;

    /**
     * The game pile selected on the game board.
     */
    public int selected;

    /**
     * The target game pile on the game board.
     */
    public int target;

    /**
     * Saved settings: theme, highest unlocked background and draw mode.
     */
    public static byte[] settings;

    /**
     * The current loading step.
     */
    public int loadStep;

    /**
     * Whether only the cursor moved since the last paint.
     */
    public boolean cursorMoved;

    /** Animation step for the background screen. */
    public static int animFrame;

    /**
     * Counts presses of the 7 key on the loading screen. When it is not
     * negative, the * key jumps from the game to the background screen.
     */
    public static int unlockCount = -1;

    /** Optional back buffer for the game board. */
    public static Image backImage = null;

    public static Graphics backGraphics = null;

    /** Whether the background screen shows the help text after a won game. */
    public static boolean showWinHelp = false;

    /** The background shown on the background screen. */
    public static int backgroundIndex;

    /** The highest unlocked background. */
    public static int maxBackground;

    /**
     * The LCDUI commands.
     */
    public static Command[] commands;

    /**
     * The labels of the left and right soft keys.
     */
    public static String[] commandLabels;

    /**
     * The commands whose labels are shown on the soft keys.
     */
    public static Command newGameCommand, menuCommand, continueCommand,
                          backCommand, infoCommand, selectCommand,
                          resumeCommand, winCommand;

    private static Command blankLeftCommand = new Command(" ", Command.BACK, 2);

    private static Command blankRightCommand = new Command(" ", Command.SCREEN, 1);

    /**
     * The font used for the soft key labels.
     */
    public static Font labelFont = font;

    /**
     * The selected menu item; negative while the help text is shown.
     */
    public static int menuIndex;

    /**
     * The main menu items.
     */
    public static String[] menuItems;

    /**
     * The strings loaded by loadStrings.
     */
    private static String[] labels;

    /**
     * The help text for the help screen.
     */
    private String[] helpLines;

    /**
     * The first help line to show, used for scrolling.
     */
    private int scrollOffset;

    /**
     * Constructs the game for the application.
     *
     * @param canvas
     *            the view for this application
     * @param app
     *            the lcdui app
     */
    public SolitaireScreen(GameCanvas canvas, App app)
    {
        view = canvas;

        backgroundIndex = 0;
        // settings must exist before loadSettings, which copies the stored bytes into it.
        settings = new byte[3];
        loadSettings();
        theme = settings[0];

        screenWidth = GameCanvas.screenWidth;
        // The board excludes the soft key bar drawn by paintSoftKeys.
        boardHeight = GameCanvas.screenHeight - GameCanvas.softKeyHeight;
        nextState = 0;
        resumeMode = 0;
        changeState();
    }

    /**
     * Starts the next state in the screen.
     */
    public final void changeState()
    {
        // leaveState runs while state is still the old screen, so the loading images are released
        // only when leaving screen 0.
        leaveState();
        switch (nextState)
        {
        case 0:
            startLoading();
            break;
        case 1:
            enterGame();
            break;
        case 2:
            enterBackgroundScreen();
            break;
        case 3:
            showMainMenu();
            break;
        }
        // state changes only after the enter method has run, so enter methods and showHelp still
        // see the previous screen.
        state = nextState;
    }

    /**
     * Moves the game forward by one frame.
     */
    public final void tick()
    {
        if (nextState != state)
        {
            changeState();
        }
        switch (state)
        {
        case 0:
            advanceLoad();
            break;
        case 1:
            handleInput();
            break;
        case 2:
            runBackgroundScreen();
            break;
        case 3:
            handleMenuInput();
            break;
        }
    }

    /**
     * Draws the game screen to the device graphics.
     *
     * @param graphics
     *            this device's graphics
     */
    public final void paint(Graphics graphics)
    {
        switch (state)
        {
        case 0:
            paintSplash(graphics);
            break;
        case 1:
            paintGame(graphics);
            break;
        case 2:
            paintBackgroundScreen(graphics);
            break;
        case 3:
            paintMenu(graphics);
            break;
        }

        // Soft keys are drawn last, over whatever the screen painted.
        paintSoftKeys(graphics);
    }

    /**
     * Releases the images of the loading screen when leaving it.
     */
    public final void leaveState()
    {
        switch (state)
        {
        case 0:
            GameCanvas.releaseImage(17);
            GameCanvas.releaseImage(0);
            break;
        }
    }

    /**
     * Starts the loading screen.
     */
    public final void startLoading()
    {
        loadStep = 0;
        GameCanvas.ensureImage(17);
        GameCanvas.ensureImage(0);
    }

    /**
     * Loads one group of resources per tick; after 20 ticks the game starts.
     */
    public final void advanceLoad()
    {
        // Steps 0, 1 and 6 to 19 load nothing, so loading lasts 20 ticks. The piles are built
        // before the commands and menu.
        if (loadStep < 20)
        {
            if (loadStep == 2)
            {
                lastMove = new int[6];
                piles = new Pile[13];
                for (int i = 0; i < piles.length; i++)
                {
                    piles[i] = new Pile(i, this);
                }
            }
            else if (loadStep == 3)
            {
                loadCommands();
                loadMenu();
            }
            else if (loadStep == 4)
            {
                for (int i = 3; i < 6; i++)
                {
                    GameCanvas.ensureImage(i);
                }
            }
            else if (loadStep == 5)
            {
                GameCanvas.ensureImage(2);
                GameCanvas.ensureImage(1);
            }
            loadStep++;
            return;
        }
        // resumeMode is still 0, so entering the game deals a new one.
        nextState = 1;
    }

    /**
     * Paints the loading screen.
     *
     * @param graphics
     *            the device context
     */
    public final void paintSplash(Graphics graphics)
    {
        // The splash covers the full screen, including the soft key area.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.tileImage(graphics, 17);
        GameCanvas.drawImage(graphics, 0, 0, 0, true, true);
    }

    /**
     * Starts up a new game or resumes the current one.
     */
    public final void enterGame()
    {
        startNewGame();
        // A resumed game may already be ready to finish itself.
        if (canAutoFinish())
        {
            setSoftKeys(winCommand, selectCommand);
        }
        else
        {
            // The left soft key undoes, so its label is blank when no move is recorded.
            setSoftKeys(lastMove[0] == 0 ? blankLeftCommand : newGameCommand,
                        selectCommand);
        }
    }

    /**
     * Starts a new game unless a game is being resumed.
     */
    private final void startNewGame()
    {
        if (resumeMode == 0)
        {
            // drawMode is read only when a new game starts: settings[2] 0 means 1 card, any other
            // value 3 cards.
            drawMode = settings[2] == 0 ? 1 : 3;
            mode = 1;
            Pile.newGame();
            for (int i = 0; i < piles.length; i++)
            {
                piles[i].reset();
            }
            lastMove[0] = 0;
            // Any key stored earlier is dropped.
            keyCode = -100;
            clearSelection();
        }
        else
        {
            mode = resumeMode;
        }
    }

    /**
     * Reads the user's input and processes the actions necessary to update
     * one frame of the game.
     */
    public final void handleInput()
    {
        cursorMoved = false;
        // Any press of 7 during loading enables this. The star key then ends the game as if it
        // were won, which unlocks the next background.
        if (unlockCount >= 0 && keyCode == Canvas.KEY_STAR && mode == 1)
        {
            nextState = 2;
            resumeMode = 0;
            showWinHelp = true;
            lastMove[0] = 0;
            keyCode = -100;
            return;
        }
        else if (mode == 2 || mode == 3)
        {
            // Only the first animating pile steps each tick. Completion is checked once no pile
            // animates.
            boolean isDone = true;
            for (int i = 0; i < piles.length; i++)
            {
                if (piles[i].animating)
                {
                    piles[i].stepAnim();
                    isDone = false;
                    break;
                }
            }
            if (isDone)
            {
                checkCompletion();
            }
        }
        else if (keyCode != -100 && mode == 1)
        {
            // When the game can finish itself, the left soft key starts automatic finishing
            // instead of undo.
            if (keyCode == -6 && canAutoFinish())
            {
                mode = 3;
            }
            else
            {
                handleCursor();
                tryMove();
            }
        }
        // A key is used only in the tick after onKey stores it. Presses during an animation are
        // dropped.
        keyCode = -100;
    }

    /**
     *  Checks whether the game is done, or the game needs more automation.
     */
    public final void checkCompletion()
    {
        if (isSolved())
        {
            nextState = 2;
            resumeMode = 0;
            showWinHelp = true;
            lastMove[0] = 0;
        }
        else if (mode == 3)
        {
            // In mode 3, each finished animation triggers the next foundation move.
            autoMoveToFoundation();
        }
        else
        {
            // After a normal animation play resumes, and the left soft key offers automatic
            // finishing when it is possible.
            if (canAutoFinish())
            {
                mode = 1;
                setSoftKeys(winCommand, selectCommand);
            }
            else
            {
                mode = 1;
                setSoftKeys(newGameCommand, selectCommand);
            }
        }
    }

    /**
     * Checks whether every foundation has a king on top.
     *
     * @return
     *      <code>true</code> if the game is solved.
     */
    public final boolean isSolved()
    {
        for (int i = 9; i < 13; i++)
        {
            // The code treats -1 from peek() as an empty pile. In Java -1 % 13 is -1, so an empty
            // foundation never counts as solved.
            if (piles[i].peek() % 13 != 12)
            {
                return false;
            }
        }
        return true;
    }

    /**
     *  Checks whether every tableau card is face up, the stock and waste are
     *  empty and every foundation holds a card.
     * @return
     *      <code>true</code> if the game is auto-finishable.
     */
    private final boolean canAutoFinish()
    {
        for (int i = 0; i < 7; i++)
        {
            if (piles[i].hiddenCount > 0)
            {
                return false;
            }
        }
        if (piles[7].count > 0 || piles[8].count > 0)
        {
            return false;
        }
        for (int i = 9; i < 13; i++)
        {
            if (piles[i].count == 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the first tableau card that fits onto a foundation, unless a
     * foundation is still animating.
     */
    private final void autoMoveToFoundation()
    {
        int top;
        for (int i = 9; i < 13; i++)
        {
            // No new move starts while any foundation is still animating.
            if (piles[i].animating)
            {
                return;
            }
        }
        for (int i = 0; i < 7; i++)
        {
            top = piles[i].peek();
            if (top != -1)
            {
                for (int j = 9; j < 13; j++)
                {
                    // A tableau top card fits when it is one above the foundation's top card.
                    if (top == piles[j].peek() + 1)
                    {
                        // Single-card moves pass -1 here, while tableau run moves pass the index
                        // of the first moved card.
                        piles[i].setAnimFrom(-1);
                        moveCard(j, i);
                        startPileAnimation(j, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the game cursor or selects piles according to the key pressed.
     */
    public final void handleCursor()
    {
        if (keyCode == -6)
        {
            // the left soft key undoes the last move
            undoMove();
        }
        else if (keyCode == Canvas.RIGHT)
        {
            cursorMoved = true;
            cursor++;
            // Left and right wrap within a row: tableaus 0 to 6, or piles 7 to 12.
            if (cursor == 7)
            {
                cursor = 0;
            }
            if (cursor > 12)
            {
                cursor = 7;
            }
        }
        else if (keyCode == Canvas.LEFT)
        {
            cursorMoved = true;
            cursor--;
            if (cursor == 6)
            {
                cursor = 12;
            }
            if (cursor < 0)
            {
                cursor = 6;
            }
        }
        else if (keyCode == Canvas.FIRE)
        {
            // The first press selects the pile under the cursor and the next press sets the
            // target; tryMove then acts on the pair.
            if (selected == -1)
            {
                selected = cursor;
            }
            else
            {
                target = cursor;
            }
        }
        else if (keyCode == Canvas.DOWN || keyCode == Canvas.UP)
        {
            // switches between a tableau and the pile in the other row
            cursorMoved = true;
            // Tableaus 0 and 1 pair with the stock (7) and waste (8), and tableaus 2 to 6 with
            // piles 8 to 12. Going back, 7 and 8 go to 0 and 1, and 9 to 12 go to 3 to 6. Example:
            // 2 goes to 8, and 8 comes back to 1.
            if (cursor < 2)
            {
                cursor += 7;
            }
            else if (cursor < 7)
            {
                cursor += 6;
            }
            else if (cursor < 9)
            {
                cursor -= 7;
            }
            else
            {
                cursor -= 6;
            }
        }
        // updates all game pile outlines to show the selected cards
        updateSelection();
    }

    /**
     * Updates the game pile outlines to show the selected cards (if any).
     */
    private final void updateSelection()
    {
        for (int i = 0; i < piles.length; i++)
        {
            if (i == selected)
            {
                piles[i].selected = true;
            }
            else
            {
                piles[i].selected = false;
            }
        }
    }

    /**
     * Unselects any selected pile and the pile's selected cards.
     */
    public final void clearSelection()
    {
        selected = -1;
        target = -1;
    }

    /**
     * Moves selected card/cards to the target pile location, if valid.
     */
    public final void tryMove()
    {
        // This runs after every key, but does nothing until a pile has been selected.
        if (selected == -1 && target == -1)
        {
            return;
        }
        int selectedCard = -1, targetCard = -1;
        if (selected != -1)
        {
            selectedCard = piles[selected].peek();
        }
        if (target != -1)
        {
            targetCard = piles[target].peek();
        }
        boolean moved = false;
        // The stock acts on the first press and needs no target.
        if (selected == 7)
        {
            // Selecting the stock deals cards to the waste, or returns the
            // waste to the stock when the stock is empty.
            if (piles[7].peek() != -1)
            {
                // Recording comes first so lastMove[5] keeps the old fan count. The new fan count
                // is the number dealt: with draw mode 3 and 2 cards left in the stock, 2 are
                // dealt.
                recordMove(7, 8, min(drawMode, piles[7].count));
                Pile.fanCount = lastMove[3];
                for (int i = 0; i < Pile.fanCount; i++)
                {
                    moveCard(8, 7);
                }
                startPileAnimation(8, false);
                moved = true;
            }
            else
            {
                if (piles[8].peek() != -1)
                {
                    int count = piles[8].count;
                    recordMove(8, 7, count);
                    // With fanCount at 0, moveCard does not decrement it while the waste is
                    // emptied.
                    Pile.fanCount = 0;
                    for (int i = 0; i < count; i++)
                    {
                        moveCard(7, 8);
                    }
                    // Every card returned to the stock is face down.
                    piles[7].hiddenCount = piles[7].count;
                    startPileAnimation(7, false);
                }
            }
        }
        else if (target == -1)
        {
            // With only a selection so far, it is kept while the pile has a card; an empty pile's
            // selection is cleared below.
            if (selectedCard != -1)
            {
                moved = true;
            }
        }
        else
        {
            // Selecting the same tableau, or the waste, twice sends its top card to the first
            // foundation that accepts it.
            if (target == selected && target < 9)
            {
                int next = selectedCard - 1;
                if (selectedCard % 13 == 0)
                {
                    // an ace goes to an empty foundation
                    next = -1;
                }
                for (int i = 9; i < 13; i++)
                {
                    if (piles[i].peek() == next)
                    {
                        moved = true;
                        piles[selected].setAnimFrom(-1);
                        recordMove(selected, i, 1);
                        moveCard(i, selected);
                        startPileAnimation(i, true);
                        break;
                    }
                }
            }
            else if (target > 8)
            {
                if (selected > 8)
                {
                    // between foundations only an ace moves, and only to an
                    // empty foundation
                    if (targetCard == -1 && selectedCard % 13 == 0)
                    {
                        moved = true;
                        piles[selected].setAnimFrom(-1);
                        recordMove(selected, target, 1);
                        moveCard(target, selected);
                        startPileAnimation(target, true);
                    }
                }
                else
                {
                    // The target's top must be exactly one below the card. For an ace, -1 stands
                    // for an empty foundation.
                    int next = selectedCard - 1;
                    if (selectedCard % 13 == 0)
                    {
                        // an ace goes to an empty foundation
                        next = -1;
                    }
                    if (targetCard == next)
                    {
                        moved = true;
                        piles[selected].setAnimFrom(-1);
                        recordMove(selected, target, 1);
                        moveCard(target, selected);
                        startPileAnimation(target, true);
                    }
                }
            }
            else if (target < 7)
            {
                if (selected < 7)
                {
                    // finds the deepest face-up card that fits on the target
                    for (int i = piles[selected].count - 1; i >= piles[selected].hiddenCount;
                            i--)
                    {
                        if (canStack(piles[selected].cardAt(i), targetCard))
                        {
                            int count = 0;
                            moved = true;
                            // The target's count is saved before pushing. Cards are copied from i
                            // upward before the source is popped, so the run keeps its order on
                            // the target.
                            piles[target].saveCount();
                            piles[selected].setAnimFrom(i);
                            for (int j = i; j < piles[selected].count; j++)
                            {
                                count++;
                                piles[target].push(piles[selected].cardAt(j));
                            }
                            // This is recorded before popping, so lastMove[4] holds the source's
                            // hidden count from before the move.
                            recordMove(selected, target, count);
                            for (int j = 0; j < count; j++)
                            {
                                piles[selected].pop();
                            }
                            startPileAnimation(target, true);
                            break;
                        }
                    }
                }
                else
                {
                    if (selected > 7)
                    {
                        if (canStack(selectedCard, targetCard))
                        {
                            moved = true;
                            piles[selected].setAnimFrom(-1);
                            piles[target].saveCount();
                            recordMove(selected, target, 1);
                            moveCard(target, selected);
                            startPileAnimation(target, true);
                        }
                    }
                }
            }
        }
        // Targets 7 and 8 fall through every branch above, so dropping on the stock or waste only
        // clears the selection.
        if (!moved)
        {
            clearSelection();
            updateSelection();
        }
    }

    /**
     * Checks whether a card can be placed on another card in a tableau: a
     * king on an empty pile, otherwise one rank lower and of the other color.
     *
     * @param card
     *            top card to put on the pile
     * @param card2
     *            the pile's top card, or -1 for an empty pile
     * @return
     *            <code>true</code> if a card is stackable
     */
    public final boolean canStack(int card, int card2)
    {
        // Cards run 0 to 51, with card / 13 the suit and card % 13 the rank (0 the ace, 12 the
        // king). rankGap is computed before the empty check and means nothing when card2 is -1.
        // For an empty pile only the king test below decides.
        int rankGap = card2 % 13 - card % 13;
        if (card2 == -1)
        {
            if (card % 13 == 12)
            {
                return true;
            }
            return false;
        }
        if (card / 13 == card2 / 13)
        {
            return false;
        }
        // Suits are card / 13, and equal suits were rejected above. A sum of 1 (suits 0 and 1) or
        // 5 (suits 2 and 3) therefore means the same color. Sums 2, 3 and 4 always pair suits of
        // different color. Example: card 24 (suit 1, rank 11) on card 38 (suit 2, rank 12) gives
        // sum 3 and rank gap 1, so it stacks.
        int suitSum = card / 13 + card2 / 13;
        if (suitSum == 1 || suitSum == 5)
        {
            return false;
        }
        if (rankGap == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves the top card from the source pile to the target pile. Taking a
     * card from the waste shrinks the waste fan count.
     *
     * @param target
     *            pile index to move card
     * @param source
     *            pile index to move card from
     */
    public final void moveCard(int target, int source)
    {
        // Arguments are target first, then source. An empty source moves nothing.
        int card = piles[source].peek();
        if (card == -1)
        {
            return;
        }
        // Taking from the waste narrows the fan, but never below one card. Undo restores the exact
        // value from lastMove[5].
        if (source == 8 && Pile.fanCount > 1)
        {
            Pile.fanCount--;
        }
        piles[target].push(card);
        piles[source].pop();
    }

    /**
     * Undoes the last recorded move and restores the hidden count of its
     * source pile and the waste fan count.
     */
    public final void undoMove()
    {
        if (lastMove[0] != 0)
        {
            // Only one move can be undone. The record is cleared first, so a second press does
            // nothing.
            lastMove[0] = 0;
            if (lastMove[3] == 1)
            {
                // moves a single card back
                moveCard(lastMove[1], lastMove[2]);
            }
            else if (lastMove[1] == 7 || lastMove[2] == 7)
            {
                // moves involving the stock go back card by card
                for (int i = 0; i < lastMove[3]; i++)
                {
                    // Each moveCard takes the top card, so moving card by card reverses the order
                    // a second time and restores the stock or waste as it was.
                    moveCard(lastMove[1], lastMove[2]);
                }
            }
            else
            {
                // A multi-card tableau move is copied back in order, so the run keeps its
                // sequence. Only then is it popped from the target.
                int count = piles[lastMove[2]].count;
                for (int i = count - lastMove[3]; i < count; i++)
                {
                    int card = piles[lastMove[2]].cardAt(i);
                    piles[lastMove[1]].push(card);
                }
                for (int i = 0; i < lastMove[3]; i++)
                {
                    piles[lastMove[2]].pop();
                }
            }
            // These are restored after the cards move back, because moveCard from the waste
            // changes the fan count on the way.
            piles[lastMove[1]].hiddenCount = lastMove[4];
            Pile.fanCount = lastMove[5];
            clearSelection();
            // The left soft key goes blank because nothing is left to undo.
            setSoftKeys(blankLeftCommand, selectCommand);
        }
    }

    /**
     * Records the last card move, so that it can be undone.
     *
     * @param source
     *            pile to move from
     * @param target
     *            pile to move to
     * @param size
     *            number of cards to move
     */
    public final void recordMove(int source, int target, int size)
    {
        lastMove[0] = 1;
        lastMove[1] = source;
        lastMove[2] = target;
        // Callers record before the source is popped, so this is the source's hidden count from
        // before the move, which undoMove puts back.
        lastMove[4] = piles[source].hiddenCount;
        lastMove[3] = size;
        // This is the fan count from before the move; tryMove sets the new fan count only after
        // recording.
        lastMove[5] = Pile.fanCount;
    }

    /**
     * Starts the animation of a pile after a move and clears the selection.
     *
     * @param pileIndex
     *            the index of the pile
     */
    private final void startPileAnimation(int pileIndex, boolean animate)
    {
        // Automatic finishing stays in mode 3 through its animations.
        if (mode != 3)
        {
            mode = 2;
        }
        piles[pileIndex].startAnim(animate);
        clearSelection();
        updateSelection();
    }

    /**
     * Paints the game screen for this application.
     *
     * @param graphics
     *            the device's graphics
     */
    public final void paintGame(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, boardHeight);
        if (backImage != null)
        {
            // The back buffer is redrawn only when more than the cursor changed. A cursor-only
            // change reuses it and repaints just the frame.
            if (!cursorMoved)
            {
                GameCanvas.tileImage(backGraphics, 3 + theme);
                paintPiles(backGraphics);
            }
            cursorMoved = false;
            graphics.drawImage(backImage, 0, 0, anchor);
        }
        else
        {
            GameCanvas.tileImage(graphics, 3 + theme);
            paintPiles(graphics);
        }
        paintCursor(graphics);
    }

    /**
     * Draws all piles, with the animating pile (if any) on top.
     *
     * @param graphics
     *          The device canvas.
     */
    private final void paintPiles(Graphics graphics)
    {
        int selectedIndex = -1;
        if (piles != null)
        {
            for (int i = 0; i < piles.length; i++)
            {
                if (!piles[i].animating)
                {
                    piles[i].paint(graphics);
                }
                else
                {
                    selectedIndex = i;
                }
            }
            // The animating pile is painted last so it appears above the others.
            if (selectedIndex >= 0)
            {
                piles[selectedIndex].paint(graphics);
            }
        }
    }

    /**
     * Draws the cursor on the screen.
     *
     * @param graphics
     *          The device canvas.
     */
    private final void paintCursor(Graphics graphics)
    {
        if (piles != null && cursor >= 0 && cursor < piles.length)
        {
            graphics.setColor(0xFFFF00);
            piles[cursor].paintFrame(graphics);
        }
    }

    /**
     * Draws a card on the screen.
     *
     * @param graphics
     *          The device canvas.
     * @param x
     *          The card x coordinate.
     * @param y
     *          The card y coordinate.
     * @param card
     *          The card index, or 101 and 102 for the special frames.
     * @param highlighted
     *          <code>true</code> to use the second set of card frames.
     */
    public final void paintCard(Graphics graphics, int x, int y, int card,
                                boolean highlighted)
    {
        if (card == -1)
        {
            return;
        }
        int cardX = 0, cardY = 0, cardRow;
        // The caller's clip is saved because clipRect only narrows it. Restoring it at the end
        // keeps later drawing from being cut to this card.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, 20, 22);
        if (card == 101)
        {
            GameCanvas.drawImage(graphics, x - 20 * 8, y, 1, false,
                                 false);
        }
        else if (card == 102)
        {
            GameCanvas.drawImage(graphics, x - 20 * 9, y, 1, false,
                                 false);
        }
        else
        {
            if (highlighted)
            {
                // Highlighted frames sit four 20-pixel columns after the normal ones, one column
                // per suit. Columns 8 and 9 hold the frames for 101 and 102.
                cardRow = 4 + card / 13;
            }
            else
            {
                cardRow = card / 13;
            }
            GameCanvas.drawImage(graphics, x - 20 * cardRow, y, 1, false,
                                 false);
            // the rank is cut out of a strip of 7x8 glyphs
            graphics.clipRect(x + 2, y + 2, 7, 8);
            // x steps 7 pixels per rank. Suits 0 and 1 (card / 26 == 0) use the second glyph row,
            // 8 pixels down; suits 2 and 3 use the first. Example: card 40 (suit 3, rank 1) is
            // drawn at x offset 7 in row 0.
            GameCanvas.drawImage(graphics, x + 2 - 7 * (card % 13),
                                 y + 2 - 8 * (1 - card / 26), 2, false, false);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Starts up the menu screen.
     */
    public final void showMainMenu()
    {
        if (menuItems == null)
        {
            loadMenu();
        }
        setSoftKeys(menuCommand, backCommand);
    }

    /**
     * Moves through the main menu, or scrolls the help text.
     */
    public final void handleMenuInput()
    {
        if (keyCode == -100)
        {
            return;
        }
        if (menuItems != null)
        {
            if (keyCode == Canvas.DOWN)
            {
                // A negative menuIndex means help is shown, and up and down then scroll it.
                if (menuIndex >= 0)
                {
                    // going past the last item wraps to the first one
                    if (menuIndex < menuItems.length - 1)
                    {
                        menuIndex++;
                    }
                    else
                    {
                        menuIndex = 0;
                    }
                }
                else
                {
                    scrollHelp(keyCode);
                }
            }
            else if (keyCode == Canvas.UP)
            {
                if (menuIndex >= 0)
                {
                    // going past the first item wraps to the last one
                    if (menuIndex > 0)
                    {
                        menuIndex--;
                    }
                    else
                    {
                        menuIndex = menuItems.length - 1;
                    }
                }
                else
                {
                    scrollHelp(keyCode);
                }
            }
            else if (keyCode == -7 || keyCode == Canvas.FIRE)
            {
                // The right soft key (-7) and FIRE both confirm.
                switch (menuIndex)
                {
                case 0:
                    // Shows the background screen.
                    showWinHelp = false;
                    nextState = 2;
                    break;
                case 1:
                    // Starts a new game.
                    resumeMode = 0;
                    nextState = 1;
                    break;
                // -2 marks the help text. Leaving it negates the value back to 2, so the help item
                // stays selected.
                case 2:
                    // Shows the help text.
                    menuIndex = -2;
                    showHelp();
                    break;
                // A new game starts so the toggled draw mode applies at once.
                case 3:
                    // Toggles the draw mode (1 or 3 cards) and starts a new game.
                    if (drawMode == 1)
                    {
                        settings[2] = 1;
                    }
                    else
                    {
                        settings[2] = 0;
                    }
                    saveSettings();
                    resumeMode = 0;
                    nextState = 1;
                    break;
                // Themes run from 0 to 3 and pick tile image 3 + theme.
                case 4:
                    // Cycles through the color themes.
                    if (theme < 3)
                    {
                        theme++;
                    }
                    else
                    {
                        theme = 0;
                    }
                    settings[0] = (byte)theme;
                    saveSettings();
                    break;
                case 5:
                    // Exits the application.
                    GameCanvas.quit = true;
                    break;
                default:
                    // leaves the help text
                    if (menuIndex < 0)
                    {
                        menuIndex = -menuIndex;
                        setSoftKeys(menuCommand, backCommand);
                    }
                    break;
                }
            }
        }
        keyCode = -100;
    }

    /**
     * Draws the main menu items, or if the user selected the help menu item,
     * shows the help text.
     *
     * @param graphics
     *          The device canvas.
     */
    public final void paintMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, boardHeight);
        GameCanvas.tileImage(graphics, 3 + theme);
        if (menuItems != null)
        {
            // menuIndex is negative while the help text is shown
            if (menuIndex >= 0)
            {
                graphics.setFont(font);
                int height = font.getHeight() + 2;
                // Items are centered vertically. If they don't fit, they start at 1 and share the
                // height equally. Example: font height 16 gives 18 pixels per item, so 6 items on
                // a 200-pixel board start at 46.
                int fontY = (boardHeight - height * menuItems.length) / 2;
                if (fontY < 0)
                {
                    fontY = 1;
                    height = (boardHeight / menuItems.length);
                }
                for (int i = 0; i < menuItems.length; i++)
                {
                    String text = menuItems[i];
                    if (i == 3 && text != null)
                    {
                        // the draw mode item holds both labels separated by '&'
                        int position = text.indexOf('&');
                        // The text must contain '&'. The part before it is shown when drawMode is
                        // not 1, and the part after it when drawMode is 1.
                        if (drawMode != 1)
                        {
                            text = text.substring(0, position);
                        }
                        else
                        {
                            text = text.substring(position + 1, text.length());
                        }
                    }
                    // centers the menu item on the screen
                    int initFontX = (screenWidth - font.stringWidth(text)) / 2;
                    // draws a black shadow, then the text on top
                    graphics.setColor(0);
                    graphics.drawString(text, initFontX + 1,
                                        fontY + 1, anchor);
                    if (i == menuIndex)
                    {
                        graphics.setColor(0xffff00);
                    }
                    else
                    {
                        graphics.setColor(0xffffff);
                    }
                    graphics.drawString(text, initFontX,
                                        fontY, anchor);
                    fontY += height;
                }
            }
            else
            {
                paintHelp(graphics);
            }
        }
    }

    /**
     * Enters the background screen. After a won game the next background is
     * unlocked and the help text is shown, until all are unlocked.
     */
    public final void enterBackgroundScreen()
    {
        backgroundIndex = 0;
        animFrame = 10;
        maxBackground = settings[1];
        // After each win one more background is unlocked, up to 8, and shown behind the help text.
        // Once all 8 are unlocked, a random one from 0 to 8 is shown instead.
        if (showWinHelp)
        {
            if (maxBackground < 8)
            {
                maxBackground++;
                settings[1] = (byte)maxBackground;
                saveSettings();
                showHelp();
                backgroundIndex = maxBackground;
            }
            else
            {
                showWinHelp = false;
                // randomRange excludes its maximum, so this yields 0 to 8.
                backgroundIndex = randomRange(0, 9);
            }
        }
        // The right soft key has a label only when at least one background beyond 0 is unlocked.
        setSoftKeys(continueCommand, maxBackground > 0 ? resumeCommand :
                    blankRightCommand);
    }

    /**
     * Runs the background screen: scrolls the help text or moves to the next
     * background with a shrinking transition.
     */
    public final void runBackgroundScreen()
    {
        if (keyCode != -100)
        {
            if (keyCode == -7)
            {
                // leaves the help text, or shows the next background
                if (showWinHelp)
                {
                    showWinHelp = false;
                }
                else
                {
                    // Backgrounds cycle from 0 to maxBackground. Setting animFrame to 0 starts the
                    // 10-tick transition.
                    if (backgroundIndex < maxBackground)
                    {
                        backgroundIndex++;
                    }
                    else
                    {
                        backgroundIndex = 0;
                    }
                    animFrame = 0;
                }
                keyCode = -100;
                return;
            }
            // Other keys only scroll the help text.
            if (showWinHelp)
            {
                scrollHelp(keyCode);
            }
            keyCode = -100;
        }
        if (animFrame < 10 && !showWinHelp)
        {
            animFrame++;
            if (animFrame == 10)
            {
                // When the transition ends, the previous background (the one that shrank away) is
                // released. Index 0 wraps back to maxBackground.
                releaseBackground(backgroundIndex == 0 ? maxBackground : backgroundIndex - 1);
            }
        }
    }

    /**
     * Image resource index of the tile image for each background.
     *
     * @param index
     *            the background index
     * @return the image index, or -1 to fill with a solid color
     */
    public final int getTileImage(int index)
    {
        switch (index)
        {
        case 1:
            return -1;
        case 2:
            return -1;
        case 3:
            return 18;
        case 4:
            return 16;
        case 5:
            return 19;
        case 6:
            return 18;
        case 7:
            return -1;
        case 8:
            return 20;
        default:
            return -1;
        }
    }

    /**
     * Paints the background screen. During the transition the previous
     * background shrinks towards the center over the current one.
     *
     * @param graphics
     *          The device graphics.
     */
    public final void paintBackgroundScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, boardHeight);
        if (showWinHelp)
        {
            GameCanvas.tileImage(graphics, 3 + theme);
            paintHelp(graphics);
            return;
        }
        paintBackground(graphics, backgroundIndex);
        if (animFrame < 10)
        {
            int animWidth = GameCanvas.screenWidth / 10;
            int animHeight = boardHeight / 10;
            // At frame f, the old background keeps a centered rectangle, inset on each side by f
            // times half a tenth of the width and height. Example: a 240 by 300 board steps 24 by
            // 30 per frame, so at frame 4 the clip is 48, 60, 144 by 180.
            graphics.setClip(animWidth * animFrame / 2,
                             animHeight * animFrame / 2,
                             GameCanvas.screenWidth - animWidth * animFrame,
                             boardHeight - animHeight * animFrame);

            paintBackground(graphics, (backgroundIndex == 0 ? maxBackground : backgroundIndex - 1));
        }
    }

    public final void paintBackground(Graphics graphics, int backgroundIndex)
    {
        // Only backgrounds 0, 1, 2 and 7 set a color. getTileImage maps exactly these to -1, so
        // they fill the board with that color.
        int image = getTileImage(backgroundIndex);
        // base color for backgrounds without a tile image
        if (backgroundIndex == 0)
        {
            graphics.setColor(0xeacf9a);
        }
        else if (backgroundIndex == 1)
        {
            graphics.setColor(0xbfa19d);
        }
        else if (backgroundIndex == 2)
        {
            graphics.setColor(0);
        }
        else if (backgroundIndex == 7)
        {
            graphics.setColor(0x792d26);
        }
        if (image == -1)
        {
            graphics.fillRect(0, 0, GameCanvas.screenWidth, boardHeight);
        }
        else
        {
            GameCanvas.tileImage(graphics, image);
        }
        // draws the background picture
        GameCanvas.drawImage(graphics, 0, 0, 7 + backgroundIndex, true, true);
    }

    /**
     * Releases the images of the given background.
     */
    public final void releaseBackground(int backgroundIndex)
    {
        GameCanvas.releaseImage(backgroundIndex);
        GameCanvas.releaseImage(7 + backgroundIndex);
    }

    public final int min(int a, int b)
    {
        if (a < b)
        {
            return a;
        }
        return b;
    }

    /**
     * Returns a random integer between a minimum and maximum value. The maximum
     * number cannot be returned.
     *
     * @param minimum
     *            minimum possible value
     *
     * @param maximum
     *            maximum possible value
     *
     * @return a random integer between the minimum and maximum value.
     */
    public final int randomRange(int minimum, int maximum)
    {
        // maximum must be greater than minimum, or % divides by zero. The remainder lies between
        // -(range - 1) and range - 1, so abs gives 0 to range - 1.
        return minimum + Math.abs(random.nextInt() % (maximum - minimum));
    }

    /**
     * Receives the key code from the canvas to be used for the next tick only.
     *
     * @param key
     *            code to process in the next frame
     */
    public final void onKey(int key)
    {
        // This is cleared first so a key that only switches screens is not also processed by the
        // next tick.
        keyCode = -100;
        if (state == 1)
        {
            // game mode: the right soft key opens the menu
            if (key == -7)
            {
                menuIndex = 0;
                // The current mode is saved so returning from the menu resumes the game, animation
                // included.
                resumeMode = mode;
                nextState = 3;
            }
            else
            {
                keyCode = key;
            }
        }
        else if (state == 2)
        {
            // background screen: the left soft key opens the menu
            if (key == -6)
            {
                nextState = 3;
            }
            else
            {
                keyCode = key;
            }
        }
        else if (state == 3)
        {
            // main menu: the left soft key returns to the game
            if (key == -6)
            {
                // enterGame resumes the saved mode unless resumeMode is 0.
                nextState = 1;
            }
            else
            {
                keyCode = key;
            }
        }
        else if (state == 0 && key == Canvas.KEY_NUM7)
        {
            // Counting starts at -1, so a single press enables the star key in the game.
            unlockCount++;
        }
    }

    /**
     * Creates the commands from the labels in command_labels.txt.
     */
    public final static void loadCommands()
    {
        loadStrings("command_labels.txt");
        newGameCommand = new Command(getString(0), Command.BACK, 2);
        continueCommand = new Command(getString(1), Command.BACK, 2);
        backCommand = new Command(getString(2), Command.SCREEN, 1);
        infoCommand = new Command(getString(3), Command.SCREEN, 1);
        selectCommand = new Command(getString(4), Command.SCREEN, 1);
        menuCommand = new Command(getString(5), Command.BACK, 2);
        resumeCommand = new Command(getString(6), Command.SCREEN, 1);
        winCommand = new Command(getString(7), Command.BACK, 2);
    }

    /**
     * Sets the labels shown on the soft keys.
     *
     * @param left
     *            command for the left soft key, or null
     *
     * @param right
     *            command for the right soft key, or null
     */
    public final static void setSoftKeys(Command left, Command right)
    {
        if (commands != null)
        {
            // The previous pair is removed before the new one is added, so the canvas holds at
            // most the two commands stored here.
            view.removeCommand(commands[0]);
            view.removeCommand(commands[1]);
        }
        commands = new Command[] { left, right };
        commandLabels = new String[2];
        if (right != null)
        {
            commandLabels[1] = right.getLabel();
            view.addCommand(right);
        }
        else
        {
            commandLabels[1] = null;
        }
        if (left != null)
        {
            commandLabels[0] = left.getLabel();
            view.addCommand(left);
        }
        else
        {
            commandLabels[0] = null;
        }
    }

    /**
     * Draws the soft key labels on the screen.
     *
     * @param graphics
     *            the device's graphics
     */
    private final static void paintSoftKeys(Graphics graphics)
    {
        if (commandLabels != null)
        {
            // Nothing is drawn when both labels are unset. The blank commands have a space as
            // label, so the bar is still drawn for them.
            if (commandLabels[0] == null && commandLabels[1] == null)
            {
                return;
            }
            int y = GameCanvas.screenHeight - GameCanvas.softKeyHeight;
            // Draws the command bar background
            graphics.setColor(0xffffff);
            graphics.setClip(0, y, GameCanvas.screenWidth, GameCanvas.softKeyHeight);
            graphics.fillRect(0, y, GameCanvas.screenWidth, GameCanvas.softKeyHeight);
            graphics.setFont(labelFont);
            graphics.setColor(0);
            if (commandLabels[0] != null)
            {
                graphics.drawString(commandLabels[0], 1, y,
                                    Graphics.TOP | Graphics.LEFT);
            }
            if (commandLabels[1] != null)
            {
                graphics.drawString(commandLabels[1], screenWidth - 1, y,
                                    Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Loads the main menu items from menu.txt.
     */
    public final static void loadMenu()
    {
        loadStrings("menu.txt");
        menuItems = new String[6];
        // getString reads whichever file loadStrings read last, so strings must be taken right
        // after loading.
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = getString(i);
        }
    }

    /**
     * Loads the string list with all strings from the given .txt file.
     *
     * @param fileName the file to load
     */
    public static final void loadStrings(String fileName)
    {
        try
        {
            // Format: a short with the count, then that many strings in the form
            // DataOutputStream.writeUTF produces.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(App.readResource(fileName)));
            String[] found = new String[in.readShort()];
            for (int j = 0; j < found.length; j++)
            {
                found[j] = in.readUTF();
            }
            // labels is replaced only after the whole file is read. On any failure it keeps the
            // strings of the previous file.
            labels = found;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the string at the given index, if any. Strings are loaded using
     * loadStrings method.
     *
     * @param index
     *            string index
     */
    public static final String getString(int index)
    {
        // Returns null for any index outside the last loaded file.
        if (index < 0 || labels == null || index >= labels.length)
        {
            return null;
        }
        return labels[index];
    }

    /**
     * Loads and wraps the help text for the current screen from
     * instructions.txt.
     */
    private final void showHelp()
    {
        loadStrings("instructions.txt");
        // When enterBackgroundScreen calls this during changeState, state still holds the screen
        // being left (the game after a win), so string 1 is used. String 0 belongs to the help
        // item of the main menu.
        if (state == 3)
        {
            wrapText(getString(0));
        }
        else
        {
            wrapText(getString(1));
        }
        scrollOffset = 0;
        setSoftKeys(blankLeftCommand, infoCommand);
    }

    /**
     * Draws the visible help lines, with arrows when more text can be
     * scrolled into view.
     */
    private final void paintHelp(Graphics graphics)
    {
        if (helpLines == null)
        {
            return;
        }
        graphics.setFont(font);
        int index = 0;
        int size = helpLines.length;
        // rows is how many lines fit at fontHeight + 1 each, after reserving 10 pixels. The
        // leftover is spread as gap over rows + 3 slots. Example: board 200 and font 16 give 11
        // rows and a gap of (200 - 176 - 10) / 14 = 1.
        int rows = (boardHeight - 10) / (fontHeight + 1), helpX;
        int gap = (boardHeight - (rows * fontHeight) - 10) / (rows + 3);
        int spacing = fontHeight + gap;
        int fontY = gap;
        graphics.setColor(0xffffff);
        if (scrollOffset > 0)
        {
            drawArrow(graphics, screenWidth / 2, fontY, 5, 0, -1);
        }
        // Lines start below the 5-pixel up arrow whether or not it is drawn.
        fontY += 5 + gap;
        while (index < rows && scrollOffset + index < size)
        {
            helpX = screenWidth / 2;
            graphics.setColor(0);
            graphics.drawString(helpLines[scrollOffset + index], helpX + 1,
                                fontY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.drawString(helpLines[scrollOffset + index], helpX, fontY,
                                Graphics.TOP | Graphics.HCENTER);
            index++;
            fontY += spacing;
        }
        graphics.setColor(0xffffff);
        // This uses the same limit as scrollHelp, so the down arrow shows exactly when another
        // scroll step is allowed.
        if (scrollOffset + rows - 1 < size)
        {
            drawArrow(graphics, screenWidth / 2, fontY, 5, 0, 1);
        }
    }

    /**
     * Draws a small triangular arrow pointing along dx or dy.
     */
    public static final void drawArrow(Graphics graphics, int x, int y, int size,
                                       int dx, int dy)
    {
        int pos;
        for (int j = 0; j < size; j++)
        {
            if (dx == 0)
            {
                // Row j is 2j + 1 pixels wide. dy > 0 puts the one-pixel tip at the bottom,
                // otherwise at the top. Example: size 5 gives widths 1, 3, 5, 7 and 9.
                pos = y + ((dy > 0) ? size - 1 - j : j);
                graphics.fillRect(x - j - 1, pos,
                                  2 * j + 1, 1);
            }
            else
            {
                pos = x + ((dx > 0) ? size - 1 - j : j);
                graphics.fillRect(pos, y - j - 1, 1,
                                  2 * j + 1);
            }
        }
    }

    /**
     * Scrolls the help text up or down by one line.
     */
    private final void scrollHelp(int key)
    {
        if (key == Canvas.UP && scrollOffset > 0)
        {
            scrollOffset--;
        }
        // This must match the rows formula in paintHelp. helpLines must not be null here.
        if (key == Canvas.DOWN && scrollOffset + (boardHeight - 10) / (fontHeight + 1) - 1 < helpLines.length)
        {
            scrollOffset++;
        }
    }

    /**
     * Breaks up string into several lines.
     */
    private final void wrapText(String original)
    {
        int position = 0, lineStart;
        String[] scratch = null;
        int rightLimit = screenWidth - 2;
        String currentLine;
        // original must not be null. Each pass of the outer loop builds one line.
        int originalLength = original.length();
        int left, lastSpacePosition;
        while (position < originalLength)
        {
            lastSpacePosition = -1;
            left = 0;
            currentLine = "";
            lineStart = 1;
            char c;
            // Characters are added while the line still fits, so the loop stops one character past
            // the limit of screenWidth - 2.
            while (position < originalLength &&
                    font.stringWidth(currentLine) <= rightLimit)
            {
                c = original.charAt(position++);
                if (c == '\r')
                {
                    continue;
                }
                else if (c == ' ')
                {
                    // leading spaces are skipped
                    if (lineStart == 0)
                    {
                        currentLine += c;
                        // lastSpacePosition is the line length including this space, and left is
                        // the index just after it, where reading restarts after a cut.
                        lastSpacePosition = currentLine.length();
                        left = position;
                    }
                    continue;
                }
                else if (c == '\n')
                {
                    break;
                }
                else
                {
                    lineStart = 0; // word started
                }
                currentLine += c;
            }
            if (font.stringWidth(currentLine) > rightLimit)
            {
                // only happens when running out of screen space
                if (lastSpacePosition > 0)
                {
                    position = left;
                    // The line is cut before its last space, and reading resumes at the word that
                    // overflowed. Without a space, the overlong word is broken and its last
                    // character is read again.
                    currentLine = currentLine.substring(0, lastSpacePosition - 1);
                }
                else
                {
                    position--;
                    currentLine = currentLine.substring(0,
                                                        currentLine.length() - 1);
                }
                // skips spaces and one line break after the cut
                while (position < originalLength &&
                        (original.charAt(position) == '\r' ||
                         original.charAt(position) == ' '))
                {
                    position++;
                }
                if (position < originalLength && original.charAt(position) == '\n')
                {
                    position++;
                }
            }
            currentLine = currentLine.trim();
            // adds the line to the list of lines
            if (scratch == null)
            {
                // The array grows by one for each line; copying keeps earlier lines in order.
                scratch = new String[1];
            }
            else
            {
                String[] scratchBackUp = scratch;
                scratch = new String[scratch.length + 1];
                for (int i = 0; i < scratchBackUp.length; i++)
                {
                    scratch[i] = scratchBackUp[i];
                }
            }
            scratch[scratch.length - 1] = currentLine;
        }
        helpLines = scratch;
    }

    /**
     * Saves the settings to RMS so they can be used in the next session.
     */
    public final static void saveSettings()
    {
        try
        {
            // On any failure the new settings stay only in memory.
            RecordStore recordStore = RecordStore.openRecordStore("a", true);
            // getNextRecordID() - 1 is the ID of the most recently added record; loadSettings
            // reads the same ID.
            if (recordStore.getNumRecords() > 0)
            {
                // updates the existing settings
                recordStore.setRecord(
                    recordStore.getNextRecordID() - 1, settings, 0, settings.length);
            }
            else
            {
                // adds the settings as the first record
                recordStore.addRecord(settings, 0, settings.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads the settings saved in a previous session.
     */
    private static final void loadSettings()
    {
        try
        {
            // Opening without create fails when nothing was saved. The catch then leaves settings
            // all zero: theme 0, no unlocked background and 1-card draw.
            RecordStore recordStore = RecordStore.openRecordStore("a", false);
            byte[] info = recordStore.getRecord(recordStore.getNextRecordID() -
                                                1);
            recordStore.closeRecordStore();
            // At most settings.length bytes are copied. A shorter record leaves the remaining
            // settings unchanged.
            for (int i = Math.min(settings.length, info.length) - 1; i >= 0;
                    i--)
            {
                settings[i] = info[i];
            }
        }
        catch (Exception e)
        {
        }
    }
}

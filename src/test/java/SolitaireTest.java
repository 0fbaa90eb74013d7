/*
 * Drives a Klondike solitaire MIDlet inside a headless MicroEmulator and checks its rules, menus
 * and saved settings. One emulator starts before any test. The canvas loop is then paused, so each
 * test advances the screen only through tick(). Tests arrange the board by writing pile arrays
 * directly, then act through key presses or commands and assert on the screen's static state. Card
 * numbers follow suit * 13 + rank, with rank 0 the ace and rank 12 the king. Test names are
 * ordered so the deal check sees an untouched board.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet as MicroEmulator runs it: one headless emulator for the whole run, keys fed
 * through the canvas, the game stepped by the tests with the canvas's own loop paused.
 * The start test runs first, while the board is as dealt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest {

	/**
	 * Key codes the canvas reads as the left and right soft keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Lets tests deliver Command objects to the canvas the way the emulator's display does.
	 */
	static DisplayAccess phone;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		// Starts the emulator on the App MIDlet class using the test's own class loader, so the
		// test reads the same static fields the game writes.
		Headless.main(new String[] {"--usesystemclassloader", "App"});
		// Waits at most 500 × 20 ms, about 10 s, for the loading screen to reach the game (state
		// 1).
		for (int i = 0; i < 500 && SolitaireScreen.state != 1; i++) {
			Thread.sleep(20);
		}
		// From here only tick() moves the game, so each press has a fixed number of steps and the
		// results do not depend on timing.
		GameCanvas.paused = true;
		// Gives the canvas thread time to see the pause flag before any test steps the screen
		// itself.
		Thread.sleep(200);
		phone = MIDletBridge.getMIDletAccess(App.instance).getDisplayAccess();
	}

	static SolitaireScreen table() {
		return GameCanvas.table;
	}

	static Pile pile(int i) {
		return SolitaireScreen.piles[i];
	}

	/**
	 * Each call advances the screen one step, the same as one pass of the canvas loop.
	 */
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			table().tick();
		}
	}

	/** Presses a key as the phone does and lets the move it starts play out. */
	static void press(int key) {
		App.canvas.keyPressed(key);
		// Twelve steps let a card's move animation finish before the caller asserts.
		tick(12);
	}

	static void pressOn(int pile, int key) {
		table().cursor = pile;
		press(key);
	}

	/** Moves the top of one pile to another: fire on the first, then fire on the second. */
	static void move(int from, int to) {
		pressOn(from, Canvas.KEY_NUM5);
		pressOn(to, Canvas.KEY_NUM5);
	}

	/** Moves the 9 of hearts and 8 of spades onto the 10 of clubs, uncovering the 2 of hearts. */
	static void moveRunUncoveringACard() {
		lay(0, 1, 27, 34, 7);
		lay(1, 0, 22);
		move(0, 1);
	}

	/**
	 * Replaces a pile's contents. Unused slots are reset to -1, and the first hidden cards, at the
	 * bottom, lie face down. More cards than the pile's array holds makes arraycopy throw.
	 */
	static void lay(int index, int hidden, int... cards) {
		Pile p = pile(index);
		Arrays.fill(p.cards, -1);
		System.arraycopy(cards, 0, p.cards, 0, cards.length);
		p.count = cards.length;
		p.hiddenCount = hidden;
	}

	/**
	 * Returns a copy of only the live cards, bottom first, so arrays can be compared and later
	 * changes do not alter it.
	 */
	static int[] cards(int index) {
		return Arrays.copyOf(pile(index).cards, pile(index).count);
	}

	/** Chooses a menu item, opening the menu from the game or the background screen. */
	static void choose(int item) {
		// State 3 is the menu. From the game (1) the right soft key opens it, and from the
		// background screen (2) the left one does.
		if (SolitaireScreen.state != 3) {
			press(SolitaireScreen.state == 1 ? RIGHT_SOFT : LEFT_SOFT);
		}
		// Sets the highlight directly instead of stepping to it, then fires to select it.
		SolitaireScreen.menuIndex = item;
		press(Canvas.KEY_NUM5);
	}

	static void newGame() {
		// Menu item 1 is "New game", which deals a fresh board.
		choose(1);
	}

	static void assertSoftKeys(String left, String right) {
		assertArrayEquals(new String[] {left, right}, SolitaireScreen.commandLabels);
	}

	static byte[] stored() throws Exception {
		// With false as the flag, openRecordStore throws if the game has not saved yet. In record
		// 1, byte 0 holds the theme, byte 1 the highest unlocked background and byte 2 the draw
		// mode.
		RecordStore store = RecordStore.openRecordStore("a", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Starts the game anew as the canvas does, through the loading screen. */
	static void restart(boolean unlockKey) {
		// Replacing the screen reruns loading, which reads the saved settings again.
		GameCanvas.table = new SolitaireScreen(App.canvas, App.instance);
		if (unlockKey) {
			// Pressing 7 during loading arms the unlock. A later * then opens the next background.
			App.canvas.keyPressed(Canvas.KEY_NUM7);
		}
		// Twenty-two steps carry the loading screen through to the dealt game.
		tick(22);
		assertEquals(1, SolitaireScreen.state);
	}

	@Test
	public void aStartDealsTheBoard() {
		assertEquals(1, SolitaireScreen.state);
		Set<Integer> all = new HashSet<Integer>();
		for (int i = 0; i < 7; i++) {
			// Tableau pile i is dealt i + 1 cards, with all but the top one face down.
			assertEquals(i + 1, pile(i).count);
			assertEquals(i, pile(i).hiddenCount);
		}
		// Pile 7 is the stock, holding 28 + 24 = 52 cards in all. Pile 8 is the waste, and piles 9
		// to 12 are the foundations.
		assertEquals(24, pile(7).count);
		assertEquals(24, pile(7).hiddenCount);
		for (int i = 8; i < 13; i++) {
			assertEquals(0, pile(i).count);
		}
		for (int i = 0; i < 8; i++) {
			for (int card : cards(i)) {
				assertTrue(card >= 0 && card < 52);
				all.add(card);
			}
		}
		assertEquals(52, all.size());
		assertEquals(-1, table().selected);
		// The left soft key is blank while there is nothing to undo.
		assertSoftKeys(" ", "Menu");
	}

	@Test
	public void menuShowsItemsAndSoftKeyLabels() {
		newGame();
		press(RIGHT_SOFT);
		assertEquals(3, SolitaireScreen.state);
		assertArrayEquals(new String[] {"Backgrounds", "New game", "Help",
				"Draw 1 card&Draw 3 cards", "Theme", "Exit"}, SolitaireScreen.menuItems);
		assertSoftKeys("Game", "Select");
		press(LEFT_SOFT);
	}

	@Test
	public void commandsReachTheCanvasThroughApp() {
		newGame();
		// commands[0] is the left soft key, which does nothing while it reads " ". commands[1]
		// opens the menu.
		phone.commandAction(SolitaireScreen.commands[0], App.canvas);
		tick(1);
		assertEquals(1, SolitaireScreen.state);
		assertEquals(" ", SolitaireScreen.commands[0].getLabel());
		phone.commandAction(SolitaireScreen.commands[1], App.canvas);
		tick(1);
		assertEquals(3, SolitaireScreen.state);
		press(LEFT_SOFT);
	}

	@Test
	public void cursorWrapsInRowsAndSwitchesRows() {
		newGame();
		// Left from 0 wraps to 6 in the tableau row, and left from 7 wraps to 12 in the stock row.
		// Down from 3 goes to 9, and up returns to 3.
		pressOn(0, Canvas.KEY_NUM4);
		assertEquals(6, table().cursor);
		press(Canvas.KEY_NUM6);
		assertEquals(0, table().cursor);
		pressOn(7, Canvas.KEY_NUM4);
		assertEquals(12, table().cursor);
		press(App.canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(7, table().cursor);
		pressOn(3, Canvas.KEY_NUM8);
		assertEquals(9, table().cursor);
		press(App.canvas.getKeyCode(Canvas.UP));
		assertEquals(3, table().cursor);
	}

	@Test
	public void stockDealsAndTurnsTheWasteOver() {
		newGame();
		SolitaireScreen.drawMode = 1;
		int top = pile(7).peek();
		// In one-card mode the stock's top goes to the waste, and one waste card is fanned.
		pressOn(7, Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {top}, cards(8));
		assertEquals(23, pile(7).count);
		assertEquals(1, Pile.fanCount);
		SolitaireScreen.drawMode = 3;
		// The cursor is still on the stock. Three more cards go to the waste, leaving 24 − 1 − 3 =
		// 20.
		press(Canvas.KEY_NUM5);
		assertEquals(4, pile(8).count);
		assertEquals(20, pile(7).hiddenCount);
		assertEquals(3, Pile.fanCount);
		lay(7, 0);
		lay(8, 0, 1, 2, 3);
		// An empty stock turns the waste back over in reverse order, all face down.
		press(Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {3, 2, 1}, cards(7));
		assertEquals(3, pile(7).hiddenCount);
		assertEquals(0, pile(8).count);
	}

	@Test
	public void tableauMoves() {
		newGame();
		moveRunUncoveringACard();
		// The 9 of hearts (34) and 8 of spades (7) now sit on the 10 of clubs (22). The 2 of
		// hearts (27) is turned face up.
		assertArrayEquals(new int[] {22, 34, 7}, cards(1));
		assertArrayEquals(new int[] {27}, cards(0));
		assertEquals(0, pile(0).hiddenCount);
		// only a king goes to an empty tableau
		lay(2, 0);
		lay(3, 0, 50);
		lay(4, 0, 38);
		// 50 is a queen, so it cannot go to the empty pile. 38, the king of hearts, can.
		move(3, 2);
		assertEquals(0, pile(2).count);
		move(4, 2);
		assertArrayEquals(new int[] {38}, cards(2));
		// the 9 of spades does not go on the 10 of clubs, and the selection clears
		lay(5, 0, 8);
		lay(6, 0, 22);
		move(5, 6);
		assertArrayEquals(new int[] {22}, cards(6));
		assertEquals(-1, table().selected);
		assertFalse(pile(5).selected);
		// the 8 of hearts from the waste onto the 9 of spades
		lay(8, 0, 33);
		move(8, 5);
		assertArrayEquals(new int[] {8, 33}, cards(5));
		assertEquals(0, pile(8).count);
	}

	@Test
	public void foundationMoves() {
		newGame();
		lay(0, 0, 1, 0);
		// Firing twice on the same pile sends its top card to a foundation: first the ace of
		// spades (0), then the 2 (1).
		pressOn(0, Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {0}, cards(9));
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertArrayEquals(new int[] {0, 1}, cards(9));
		assertEquals(0, pile(0).count);
		// an ace moves between foundations only to an empty one
		lay(10, 0, 13);
		lay(11, 0, 26);
		// The ace of clubs (13) cannot land on the ace of hearts (26), but it can go to the empty
		// foundation 12.
		move(10, 11);
		assertArrayEquals(new int[] {26}, cards(11));
		move(10, 12);
		assertArrayEquals(new int[] {13}, cards(12));
		assertEquals(0, pile(10).count);
	}

	@Test
	public void undoPutsBackTheLastMoveOnce() {
		newGame();
		moveRunUncoveringACard();
		assertSoftKeys("Undo", "Menu");
		press(LEFT_SOFT);
		// Undo also turns the uncovered 27 face down again.
		assertArrayEquals(new int[] {27, 34, 7}, cards(0));
		assertEquals(1, pile(0).hiddenCount);
		assertArrayEquals(new int[] {22}, cards(1));
		assertSoftKeys(" ", "Menu");
		// A second undo changes nothing, because only one move is kept.
		press(LEFT_SOFT);
		assertArrayEquals(new int[] {22}, cards(1));
		// a deal of three onto a waste that shows one card
		SolitaireScreen.drawMode = 3;
		lay(8, 0, 33);
		// The waste shows one card before the deal, so undo must restore both the cards and the
		// fan count.
		Pile.fanCount = 1;
		int[] stock = cards(7);
		pressOn(7, Canvas.KEY_NUM5);
		press(LEFT_SOFT);
		assertArrayEquals(stock, cards(7));
		assertEquals(24, pile(7).hiddenCount);
		assertArrayEquals(new int[] {33}, cards(8));
		assertEquals(1, Pile.fanCount);
	}

	@Test
	public void finishPlaysOutAndWinUnlocksABackground() throws Exception {
		newGame();
		// Two backgrounds are unlocked, so a win should raise the count to 3.
		SolitaireScreen.settings[1] = 2;
		// aces to jacks on the foundations, and the queen of spades
		for (int suit = 0; suit < 4; suit++) {
			// Spades get ace to queen (12 cards) and the other suits ace to jack (11), leaving
			// four kings and three queens in play.
			int[] run = new int[suit == 0 ? 12 : 11];
			for (int rank = 0; rank < run.length; rank++) {
				run[rank] = suit * 13 + rank;
			}
			lay(9 + suit, 0, run);
		}
		lay(0, 0, 12, 37);
		lay(1, 0, 25, 50);
		lay(2, 0, 38);
		for (int i = 3; i < 8; i++) {
			lay(i, 0);
		}
		lay(8, 0, 51, 24);
		Pile.fanCount = 2;
		// The queen of clubs (24) goes onto the king of hearts (38). Undo is still offered because
		// the waste still holds the king 51.
		move(8, 2);
		assertSoftKeys("Undo", "Menu");
		// With the king 51 on an empty tableau, the stock and waste are empty and every card is
		// face up, so Finish replaces Undo.
		move(8, 3);
		assertSoftKeys("Finish", "Menu");
		// Sent without ticks so the loop below can step the auto-finish for as long as it needs,
		// up to 1000 steps.
		App.canvas.keyPressed(LEFT_SOFT);
		for (int i = 0; i < 1000 && SolitaireScreen.state == 1; i++) {
			tick(1);
		}
		// A win shows the background screen (state 2) with the newly unlocked background already
		// selected and saved.
		assertEquals(2, SolitaireScreen.state);
		for (int i = 9; i < 13; i++) {
			assertEquals(13, pile(i).count);
		}
		assertTrue(SolitaireScreen.showWinHelp);
		assertEquals(3, SolitaireScreen.maxBackground);
		assertEquals(3, SolitaireScreen.backgroundIndex);
		assertEquals(3, stored()[1]);
		press(LEFT_SOFT);
	}

	@Test
	public void menuWrapsAndReturnsToTheSameGame() {
		newGame();
		pressOn(7, Canvas.KEY_NUM5);
		int[] waste = cards(8);
		press(RIGHT_SOFT);
		assertEquals(0, SolitaireScreen.menuIndex);
		// Up from item 0 wraps to the last item (5), and down from 5 wraps back to 0.
		press(Canvas.KEY_NUM2);
		assertEquals(5, SolitaireScreen.menuIndex);
		press(Canvas.KEY_NUM8);
		assertEquals(0, SolitaireScreen.menuIndex);
		// "Game" closes the menu without dealing again, so the waste and the Undo label are kept.
		press(LEFT_SOFT);
		assertEquals(1, SolitaireScreen.state);
		assertArrayEquals(waste, cards(8));
		assertSoftKeys("Undo", "Menu");
		choose(1);
		assertEquals(0, pile(8).count);
		assertEquals(24, pile(7).count);
		assertSoftKeys(" ", "Menu");
	}

	@Test
	public void helpShowsWrappedTextThatScrolls() throws Exception {
		newGame();
		choose(2);
		assertEquals(3, SolitaireScreen.state);
		assertSoftKeys(" ", "Back");
		// Help text is kept in private fields, so reflection reads the wrapped lines and the
		// scroll position.
		Field linesField = SolitaireScreen.class.getDeclaredField("helpLines");
		Field offsetField = SolitaireScreen.class.getDeclaredField("scrollOffset");
		linesField.setAccessible(true);
		offsetField.setAccessible(true);
		String[] lines = (String[]) linesField.get(table());
		assertEquals("Klondike solitaire", lines[0]);
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// Each wrapped line must fit within the screen width minus 2 pixels.
			assertTrue(line, SolitaireScreen.font.stringWidth(line) <= GameCanvas.screenWidth - 2);
			text.append(line);
		}
		SolitaireScreen.loadStrings("instructions.txt");
		// Ignoring whitespace, the joined lines must equal the instructions string, so wrapping
		// drops no words.
		assertEquals(SolitaireScreen.getString(0).replaceAll("\\s", ""), text.toString().replaceAll("\\s", ""));
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		assertEquals(2, offsetField.getInt(table()));
		press(Canvas.KEY_NUM2);
		assertEquals(1, offsetField.getInt(table()));
		// Back returns to the menu with Help still highlighted.
		press(RIGHT_SOFT);
		assertEquals(2, SolitaireScreen.menuIndex);
		assertSoftKeys("Game", "Select");
		press(LEFT_SOFT);
	}

	@Test
	public void drawModeSwitchesAndDealsThatMany() throws Exception {
		newGame();
		int mode = SolitaireScreen.drawMode;
		choose(3);
		assertEquals(1, SolitaireScreen.state);
		// The mode flips between 1 and 3. Byte 2 is saved as 1 when the new mode is 3.
		assertEquals(4 - mode, SolitaireScreen.drawMode);
		assertEquals(mode == 1 ? 1 : 0, stored()[2]);
		pressOn(7, Canvas.KEY_NUM5);
		assertEquals(4 - mode, pile(8).count);
		choose(3);
		assertEquals(mode, SolitaireScreen.drawMode);
		// Each switch also deals again, so the stock is full.
		assertEquals(24, pile(7).count);
	}

	@Test
	public void themeCyclesAndIsSaved() throws Exception {
		newGame();
		SolitaireScreen.theme = 2;
		// Selecting Theme cycles 2 to 3 and keeps the menu open. A second select wraps 3 to 0, and
		// each step is saved at once.
		choose(4);
		assertEquals(3, SolitaireScreen.theme);
		press(Canvas.KEY_NUM5);
		assertEquals(0, SolitaireScreen.theme);
		assertEquals(0, stored()[0]);
		press(Canvas.KEY_NUM5);
		assertEquals(1, stored()[0]);
		press(LEFT_SOFT);
	}

	@Test
	public void savedSettingsAreReadBackAtStart() {
		newGame();
		SolitaireScreen.theme = 1;
		choose(4);
		press(LEFT_SOFT);
		choose(3);
		byte[] saved = SolitaireScreen.settings;
		int drawMode = SolitaireScreen.drawMode;
		restart(false);
		// A new array with the same bytes shows the settings were read back from the store, not
		// kept in memory.
		assertNotSame(saved, SolitaireScreen.settings);
		assertArrayEquals(saved, SolitaireScreen.settings);
		// Theme 1 was stepped to 2 before saving.
		assertEquals(2, SolitaireScreen.theme);
		assertEquals(drawMode, SolitaireScreen.drawMode);
	}

	@Test
	public void backgroundScreenStepsThroughUnlockedBackgrounds() {
		newGame();
		SolitaireScreen.settings[1] = 2;
		choose(0);
		assertEquals(2, SolitaireScreen.state);
		assertSoftKeys("Menu", "Next");
		assertEquals(0, SolitaireScreen.backgroundIndex);
		// The key is handled on the next step, which resets the animation frame. Each later step
		// adds one.
		App.canvas.keyPressed(RIGHT_SOFT);
		tick(1);
		assertEquals(1, SolitaireScreen.backgroundIndex);
		assertEquals(0, SolitaireScreen.animFrame);
		tick(10);
		assertEquals(10, SolitaireScreen.animFrame);
		press(RIGHT_SOFT);
		assertEquals(2, SolitaireScreen.backgroundIndex);
		// With two unlocked, the steps go 0, 1, 2 and then wrap to 0.
		press(RIGHT_SOFT);
		assertEquals(0, SolitaireScreen.backgroundIndex);
		press(LEFT_SOFT);
		assertEquals(3, SolitaireScreen.state);
		press(LEFT_SOFT);
	}

	@Test
	public void unlockKeysOpenTheNextBackground() {
		// Saved first, so the restart loads four unlocked backgrounds.
		SolitaireScreen.settings[1] = 4;
		SolitaireScreen.saveSettings();
		restart(true);
		press(Canvas.KEY_STAR);
		assertEquals(2, SolitaireScreen.state);
		assertEquals(5, SolitaireScreen.maxBackground);
		assertEquals(5, SolitaireScreen.backgroundIndex);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMIDlet() throws Exception {
		newGame();
		choose(5);
		assertTrue(GameCanvas.quit);
		// Waits up to about 2 s for the emulator to destroy the MIDlet after the loop ends.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == App.instance; i++) {
			Thread.sleep(20);
		}
		assertNotSame(App.instance, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void canStackRule() {
		SolitaireScreen t = table();
		// Only a king (rank 12) goes on an empty pile (-1). A card goes on one rank higher of the
		// other colour. 37 and 24, both queens, go on kings 12 and 38. Same-colour pairs (11 on
		// 12, 24 on 12, 50 on 38) and the wrong rank (the jack 36 on 12) are refused.
		assertTrue(t.canStack(12, -1));
		assertFalse(t.canStack(11, -1));
		assertTrue(t.canStack(37, 12));
		assertTrue(t.canStack(24, 38));
		assertFalse(t.canStack(11, 12));
		assertFalse(t.canStack(24, 12));
		assertFalse(t.canStack(50, 38));
		assertFalse(t.canStack(36, 12));
	}
}

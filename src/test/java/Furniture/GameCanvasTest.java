/*
 * Runs the Furniture_2 MIDlet headless in MicroEmulator with an in-memory record store, waits
 * until its GameCanvas shows state 2, then drives it only through the emulator's DisplayAccess key
 * and command entry points. Private GameCanvas fields such as state, level, moveCount, selX, selY
 * and board are read through reflection, so each assertion sees the live game state. Every test
 * starts a fresh MIDlet in start, and keys blocks until the host's event thread has caught up, so
 * every read follows the input before it.
 */
package Furniture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Furniture_2 in MicroEmulator as the host does and plays it through the host's own key
 * and command input. Keys are written as letters: U D L R for the arrows, E for Enter, and
 * digits for the number keys.
 */
public class GameCanvasTest {
	/**
	 * Key strings that the tests expect to finish a level, written in the letter scheme of the
	 * class comment; SOLVE_1 and SOLVE_2 start from level 1 and 2, SOLVE_25 from level 25.
	 */
	private static final String SOLVE_1 = "RRDEDDELLUERRRRR";

	private static final String SOLVE_2 = "RRDEDERRRDDEUELLLLDDERRELUUUEDELLUERRRRR";

	private static final String SOLVE_25 = "RRRDDDEDELLLUERELUUUEDERUELERRRRELERRDEUELLLLDDDERRELDEUUUERDDELERRRUUUEDELLUERELLLLERELDEUERRDDDELLERRRDEUELLLDDERRRRELUUEDELLLUERELUUUEDERUELERRRRELERRDEUELLLLDDDERELUUEDDDERUERELUUEDDERUELLERDEDERUELERRRUUUEDELLUERELLLLERELDEUERRDDDELLERRRDEUUERDDELERRUUUEDELLUERELDEUELLLDDERELUUUEDERUELERRRDEUELLDDERRERDDDELERRUUUEDELLUERR";

	private MIDletAccess access;

	private DisplayAccess display;

	@Before
	public void start() throws Exception {
		// The system class loader is used so that GameCanvas here is the same class the MIDlet
		// instantiates, which the instanceof check and the reflection in field depend on.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"Furniture.Furniture_2" });
		this.access = MIDletBridge.getMIDletAccess();
		this.display = this.access.getDisplayAccess();
		// Polls every 20 ms for up to ten seconds; instanceof is tested first so get never
		// reflects on a displayable that is not a GameCanvas.
		long end = System.currentTimeMillis() + 10000;
		while (!(this.display.getCurrent() instanceof GameCanvas)
				|| get("state") != 2) {
			if (System.currentTimeMillis() > end)
				fail("the splash never showed");
			Thread.sleep(20);
		}
	}

	private Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Boolean fields read as 1 or 0 so they compare like the int fields; a field of any other type
	 * throws ClassCastException.
	 */
	private int get(String name) throws Exception {
		Object value = field(name).get(this.display.getCurrent());
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
				: ((Integer) value).intValue();
	}

	private int[][] board() throws Exception {
		int[][] board = (int[][]) field("board").get(this.display.getCurrent());
		// Copies the six columns one by one, so a snapshot taken before a move is not changed by
		// later moves; the board is indexed [column][row].
		int[][] copy = new int[6][];
		for (int col = 0; col < 6; col++)
			copy[col] = board[col].clone();
		return copy;
	}

	/** Presses each key and waits until the host has delivered it. */
	private void keys(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			// Digits are sent as their character codes, so '0' is 48; the letters map to negative
			// codes, U to -1, D to -2, L to -3, R to -4 and E to -5. A letter not in "UDLRE" gives
			// indexOf -1 and so sends code 0.
			this.display.keyPressed(Character.isDigit(c) ? c : -1 - "UDLRE".indexOf(c));
		}
		// The latch drops only when the host's event thread runs this runnable after the keys
		// above; keys("") serves purely as this wait after a direct keyPressed call.
		final CountDownLatch done = new CountDownLatch(1);
		this.display.getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Chooses the command with this label from those the host shows for the current screen. */
	private void command(String label) {
		// Only commands the host currently shows count; the first one with a matching label is
		// fired.
		Vector shown = this.display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < shown.size(); i++) {
			Command c = ((CommandUI) shown.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				this.display.commandAction(c, this.display.getCurrent());
				return;
			}
		}
		fail(label + " is not shown");
	}

	/**
	 * Checks both the count, exactly two, and the order in which the host lists them.
	 */
	private void assertCommands(String first, String second) {
		Vector shown = this.display.getCurrentUI().getCommandsUI();
		assertEquals(2, shown.size());
		assertEquals(first, ((CommandUI) shown.elementAt(0)).getCommand().getLabel());
		assertEquals(second, ((CommandUI) shown.elementAt(1)).getCommand().getLabel());
	}

	/** Begins level 1 and slides the tall piece down once; returns the board after that move. */
	private int[][] playOneMove() throws Exception {
		play();
		keys("RRDED");
		return board();
	}

	/** Asserts that play goes on with the board and the one move of playOneMove. */
	private void assertBoardAsItWas(int[][] board) throws Exception {
		assertEquals(4, get("state"));
		assertEquals(1, get("moveCount"));
		assertArrayEquals(board, board());
	}

	private void play() throws Exception {
		keys("0E");
		assertEquals(4, get("state"));
	}

	@Test
	public void startLoadsImagesAndShowsSplash() throws Exception {
		Object[] images = (Object[]) field("images").get(this.display.getCurrent());
		for (int i = 0; i < 4; i++)
			assertNotNull(images[i]);
		assertNotNull(field("loadingImage").get(this.display.getCurrent()));
		assertCommands("Menu", "Exit");
	}

	@Test
	public void titleMenuMovesHandAndContinueLevel() throws Exception {
		command("Menu");
		assertEquals(3, get("state"));
		assertCommands("Start", "Exit");
		keys("U");
		assertEquals(0, get("menuIndex"));
		keys("8L4");
		assertEquals(1, get("menuIndex"));
		assertEquals(1, get("unlockedLevel"));
		// Twenty-six R presses and a 6 would lift unlockedLevel from 1 to 28, but it reads 25, so
		// the value stops at 25.
		keys("RRRRRRRRRRRRRRRRRRRRRRRRRR6");
		assertEquals(25, get("unlockedLevel"));
		keys("DD2");
		assertEquals(1, get("menuIndex"));
		keys("8D");
		assertEquals(2, get("menuIndex"));
	}

	@Test
	public void newGameBeginsLevelOne() throws Exception {
		keys("05");
		assertEquals(4, get("state"));
		assertEquals(1, get("level"));
		assertEquals(0, get("moveCount"));
		assertEquals(1, board()[0][2]);
		assertCommands("Pause", "Title");

		command("Title");
		command("Yes");
		command("Menu");
		command("Start");
		assertEquals(4, get("state"));
		assertEquals(1, get("level"));
	}

	@Test
	public void continueBeginsChosenLevel() throws Exception {
		// From the title, D and then two R presses take the chosen level from 1 to 3 before E
		// starts it.
		keys("0DRRE");
		assertEquals(4, get("state"));
		assertEquals(3, get("level"));
		assertEquals(5, board()[0][0]);
	}

	@Test
	public void playMovesCursorAndSlidesHeldPiece() throws Exception {
		play();
		// The selection lands at column 2, row 1, which holds the top cell of the tall piece.
		keys("R6D");
		assertEquals(2, get("selX"));
		assertEquals(1, get("selY"));
		keys("E");
		assertEquals(1, get("selected"));
		// The held piece moves down one row: row 1 empties and the piece now covers rows 2 to 4 of
		// column 2, and the cursor follows it to row 2.
		keys("D");
		int[][] board = board();
		assertEquals(0, board[2][1]);
		assertEquals(10, board[2][2]);
		assertEquals(12, board[2][4]);
		assertEquals(2, get("selY"));
		assertEquals(1, get("moveCount"));
		// After 5 and L nothing is held and only the cursor moves, so the board stays as it was.
		keys("5L");
		assertEquals(0, get("selected"));
		assertEquals(1, get("selX"));
		assertArrayEquals(board, board());
	}

	@Test
	public void completingLevelsRaisesContinueAndEndsAtTitle() throws Exception {
		play();
		keys(SOLVE_1);
		assertEquals(8, get("state"));
		// unlockedLevel is still 1 after level 1 and becomes 2 after level 2, so it reads the last
		// completed level here.
		assertEquals(1, get("unlockedLevel"));
		keys("E");
		assertEquals(4, get("state"));
		assertEquals(2, get("level"));
		assertEquals(0, get("moveCount"));
		keys(SOLVE_2);
		assertEquals(8, get("state"));
		assertEquals(2, get("unlockedLevel"));

		// E starts level 3, then three presses of 1 step back 3 to 2, 2 to 1, and 1 wraps to 25.
		keys("E111");
		assertEquals(25, get("level"));
		keys(SOLVE_25);
		assertEquals(8, get("state"));
		assertEquals(25, get("unlockedLevel"));
		keys("E");
		assertEquals(3, get("state"));
	}

	@Test
	public void levelKeysRestartStepBackAndLeave() throws Exception {
		play();
		int[][] start = board();
		keys("RRDED");
		assertEquals(1, get("moveCount"));
		// Raw key code 22 is sent directly; it puts back the level's starting board and sets
		// moveCount to 0.
		this.display.keyPressed(22);
		keys("");
		assertEquals(0, get("moveCount"));
		assertArrayEquals(start, board());
		keys("1");
		assertEquals(25, get("level"));
		keys("1");
		assertEquals(24, get("level"));
		// Raw key code 21 leaves the level for state 3.
		this.display.keyPressed(21);
		keys("");
		assertEquals(3, get("state"));
	}

	@Test
	public void pauseAndResumeKeepTheBoard() throws Exception {
		int[][] board = playOneMove();
		command("Pause");
		assertEquals(5, get("state"));
		assertCommands("Resume", "Exit");
		command("Resume");
		assertBoardAsItWas(board);
	}

	@Test
	public void titleCommandAsksFirst() throws Exception {
		int[][] board = playOneMove();
		command("Title");
		assertEquals(12, get("state"));
		assertCommands("Yes", "No");
		command("No");
		assertBoardAsItWas(board);
		command("Title");
		command("Yes");
		assertEquals(2, get("state"));
		assertCommands("Menu", "Exit");
	}

	@Test
	public void exitAsksAndEndsTheMIDlet() throws Exception {
		command("Exit");
		assertEquals(10, get("state"));
		command("No");
		assertEquals(2, get("state"));
		keys("0DDE");
		assertEquals(10, get("state"));
		command("No");
		assertEquals(3, get("state"));
		command("Exit");
		command("Yes");
		// Once Yes is chosen, the bridge has no context left for the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(this.access.midlet));
	}

	@Test
	public void blockedAndCrossAxisSlidesChangeNothing() throws Exception {
		play();
		int[][] start = board();
		// The table at column 0 of row 2: right runs into the tall piece, left into the edge.
		keys("DDERLUD");
		// The tall piece held by its middle cell: it does not move sideways.
		keys("ERRERL");
		assertEquals(0, get("moveCount"));
		assertArrayEquals(start, board());
	}

	@Test
	public void longPiecesStopAtTheEdges() throws Exception {
		keys("0DRRE");
		int[][] start = board();
		// Level 3: a 3-wide piece at columns 3 to 5 of row 1 and a 3-tall one at rows 3 to 5
		// of column 5.
		keys("RRRDER");
		keys("ERRDDED");
		assertEquals(0, get("moveCount"));
		assertArrayEquals(start, board());
		// The 3-wide piece at columns 1 to 3 of row 5 slides right into the free column 4.
		keys("EDDLLLLER");
		assertEquals(1, get("moveCount"));
		// Columns 2 and 4 of row 5 now hold the slid piece's end cells, so it moved one column
		// right.
		assertEquals(5, board()[2][5]);
		assertEquals(7, board()[4][5]);
	}

	@Test
	public void hostResumeReturnsToPausedGame() throws Exception {
		int[][] board = playOneMove();
		// Calling the host's lifecycle methods directly puts the game in state 5 without any key
		// or command.
		this.access.pauseApp();
		assertEquals(5, get("state"));
		Object paused = this.display.getCurrent();
		// Resuming from the host keeps the same paused screen and state; play goes on only after
		// the Resume command, with the piece still held.
		this.access.startApp();
		keys("");
		assertSame(paused, this.display.getCurrent());
		assertEquals(5, get("state"));
		command("Resume");
		assertBoardAsItWas(board);
		assertEquals(1, get("selected"));
	}
}

/*
 * Runs a sliding-block puzzle on a 6 by 6 grid, with its loading, splash, title, pause,
 * level-completed and dialog screens all drawn on one canvas. showNotify starts a thread whose run
 * loads the images and then repaints the animated screens on a timer. keyPressed and commandAction
 * change the shared state field, mostly through setScreen, which also swaps the two soft commands.
 * During play, selectCell finds the anchor cell of the piece under the cursor, moveBlock slides
 * that piece one cell inside board, and paint draws whichever screen state names. A level ends
 * when the table piece reaches column 5.
 */
package Furniture;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {
	/**
	 * Owning MIDlet, used only to call notifyDestroyed when the quit dialog is confirmed.
	 */
	private Furniture_2 midlet;

	/**
	 * Filled by loadImages: index 0 is the furniture tile sheet and 1 the board background.
	 * Indexes 2 and 3 are the two hand frames, used both as the title pointer and as the board
	 * cursor.
	 */
	private Image[] images;

	private Image loadingImage = null;

	/**
	 * Piece codes indexed [col][row]; 0 is empty and 1 to 12 are the piece cells decoded by
	 * parseLevel.
	 */
	private int[][] board = null;

	/**
	 * Screen code read by paint and keyPressed: 1 loading, 0 loaded but not yet routed, 2 splash,
	 * 3 title, 4 playing, 5 paused, 8 level completed, 10 quit dialog, 12 return-to-title dialog.
	 */
	private int state = 0;

	/**
	 * Screen saved by setScreen when a dialog opens, and restored when setScreen is given 11.
	 */
	private int previousState = 0;

	private int handFrame = 0;

	/**
	 * True while a piece is picked up, so direction keys slide the piece instead of moving the
	 * cursor.
	 */
	private boolean selected;

	/**
	 * Cursor column and row, each kept within 0 to 5 by moveSelection; moveBlock shifts them along
	 * with the piece.
	 */
	private int selX;

	private int selY;

	private int moveCount;

	private int menuIndex;

	/**
	 * Anchor of the held piece: its leftmost cell for horizontal pieces and its top cell for
	 * vertical ones, as set by selectCell.
	 */
	private int targetX;

	private int targetY;

	/**
	 * Highest level offered by CONTINUE, kept between 1 and 25; the title screen's left and right
	 * keys also change it directly.
	 */
	private int unlockedLevel = 1;

	/**
	 * Current level, a 1-based index into levelData.
	 */
	private int level = 0;

	Thread thread = null;

	private Command menuCommand = null;

	private Command exitCommand = null;

	private Command titleCommand = null;

	private Command pauseCommand = null;

	private Command resumeCommand = null;

	private Command yesCommand = null;

	private Command noCommand = null;

	private Command startCommand = null;

	/**
	 * The two soft commands of the current screen, rebuilt on each setScreen call.
	 */
	private Command[] commands;

	/**
	 * Twenty-five layouts of 36 characters each, read row by row, so the cell at column c and row
	 * r is character c + r * 6. Letters a to l become codes 1 to 12 and any other character an
	 * empty cell. For example, level 1 has a and b at indices 12 and 13, which puts the table at
	 * columns 0 and 1 of row 2, and j, k, l at 8, 14, 20, which stack a three-cell piece down
	 * column 2.
	 */
	private String[] levelData = {
			"00000000j000abk00000l000000000000000", "00000000j000abk00000l00000000h0efg0i",
			"efg00000jefgabk00000l00j00000k0efg0l", "efg00000j0j0abk0k000l0l0h0cd00i00000",
			"0hcdhh0i0hiiab0i0hcd0h0i000i00000000", "h00efgicdjcdabhk0hcdil0iefg0h00efgi0",
			"h0j0cdi0k00jabl00k00efgl0000h00efgi0", "00jhcd00ki0jabl0hk0efgilhcdh00icdi00",
			"h0efg0icdh0jabhi0k00i00l00hcd000iefg", "cd0j00j00k00kabl00l0hefg00i00h0efg0i",
			"cdhj00cdik000abl00j0efg0k000cdl0efg0", "cdcd0j0000hkabh0iljhicd0ki0hcdlcdicd",
			"00hcd000i0h00habi00i00cdefg0h00000i0", "efgh0000jicdabk00jh0lcdkihefgl0icdcd",
			"efg00j00hcdk00iabl00hhcd00iicdefg000", "h0hefgi0ijcdhabk00i00lcd0hcd0h0iefgi",
			"cdhj0000ik00jabl00k0efg0l00000efg000", "hh0efgii0h0hab0iji0efgk0h0h0lhi0icdi",
			"h0efgji00cdkabhh0l00iicd00hcd000iefg", "0hjcdj0ik00kabl00lh0cdcdicdhh0efgii0",
			"00efg000hh00abii00cdhcdjhhicdkii0cdl", "cdjcdj00kh0kabli0l0cdcd0h00h00icdi00",
			"cdefg0h00hcdiabi0j00jcdkcdk00l00lefg", "0cdcdjcdh0jkabi0kljefgl0k00hcdlcdicd",
			"jefgcdkh0cdjli0abkefgh0l00hicdcdi000" };

	public GameCanvas(Furniture_2 midlet) {
		this.midlet = midlet;
		this.board = new int[6][6];

		// Starts on the loading screen, so a paint before the thread has loaded anything shows
		// only the plain yellow background.
		this.state = 1;

		this.level = 0;

		this.thread = null;

		this.handFrame = 0;

		this.menuIndex = 0;

		this.previousState = 0;

		// The third argument is the priority, where a lower value is shown more prominently.
		this.menuCommand = new Command("Menu", Command.OK, 1);
		this.exitCommand = new Command("Exit", Command.CANCEL, 11);
		this.titleCommand = new Command("Title", Command.BACK, 10);
		this.pauseCommand = new Command("Pause", Command.OK, 0);
		this.resumeCommand = new Command("Resume", Command.OK, 0);
		this.yesCommand = new Command("Yes", Command.OK, 1);
		this.noCommand = new Command("No", Command.CANCEL, 9);
		this.startCommand = new Command("Start", Command.OK, 0);

		// Holds the pair chosen by setScreen; no command is attached before the first setScreen
		// call.
		this.commands = new Command[2];
	}

	/**
	 * Loads the loading picture first, so each later load repaints a splash that already shows it.
	 * Any exception other than the IOException handled in loadImage ends the program.
	 */
	private void loadImages() {
		try {
			this.loadingImage = loadImage("/img/loading.png");
			this.images = new Image[4];
			this.images[0] = loadImage("/img/furniture.png");
			this.images[1] = loadImage("/img/house.png");
			this.images[2] = loadImage("/img/hand0.png");
			this.images[3] = loadImage("/img/hand1.png");
		} catch (Exception e) {
			System.exit(1);
		}
	}

	/**
	 * Forces a paint of the current screen before loading and runs the garbage collector to free
	 * memory for the new image. It returns null instead of failing when the resource can't be
	 * read.
	 */
	private Image loadImage(String path) {
		repaint();
		serviceRepaints();
		try {
			System.gc();
			return Image.createImage(path);

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Dispatches on state; any code without a case, such as 0, draws nothing here.
	 */
	protected final void paint(Graphics g) {
		switch (this.state) {
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawSplashScreen(g);
			break;
		case 3:
			drawTitle(g);
			break;
		case 4:
			drawGame(g);
			break;
		case 5:
			drawPaused(g);
			break;
		case 8:
			drawLevelCompleted(g);
			break;
		case 10:
			drawQuitConfirm(g);
			break;
		case 12:
			drawMenuConfirm(g);
		}
	}

	/**
	 * Waits until the canvas is visible, so the loading splash can be painted while the images
	 * load.
	 */
	public final void run() {
		while (!isShown())
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}

		this.state = 1;
		loadImages();
		// Code 0 marks loading as done, and the loop below turns it into the splash screen on its
		// next pass.
		this.state = 0;

		while (true) {
			// Only the title and splash screens are repainted on a timer: the title every 100 ms
			// to animate the pointer, and the splash about every 300 ms. The game screen repaints
			// only in reaction to keys and commands.
			if (this.state != 4) {
				if (this.state == 0) {
					setScreen(2);
				} else if (this.state == 3) {
					repaint();
				} else if (this.state == 2) {
					repaint();
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The star key is ignored on every screen.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == KEY_STAR) {
			return;
		}
		switch (this.state) {
		// Any key leaves the splash for the title.
		case 2:
			setScreen(3);

			break;
		case 3:
			// The key first acts on the highlighted entry (PLAY, CONTINUE, EXIT). The up and down
			// keys handled below then move the highlight, clamped to 0 to 2.
			switch (this.menuIndex) {
			case 0:
				switch (keyCode) {
				case -5:
				case KEY_NUM5:
					this.level = 1;
					resetLevel();
					setScreen(4);
				}
				break;
			case 1:
				switch (keyCode) {
				case -5:
				case KEY_NUM5:
					// CONTINUE starts at unlockedLevel. On that entry, the left and right keys
					// change unlockedLevel between 1 and 25.
					this.level = this.unlockedLevel;
					resetLevel();
					setScreen(4);

					break;
				case -3:
				case KEY_NUM4:
					if (this.unlockedLevel > 1)
						this.unlockedLevel -= 1;
					break;
				case -4:
				case KEY_NUM6:
					if (this.unlockedLevel < 25)
						this.unlockedLevel += 1;
		        }
				break;
			case 2:
				switch (keyCode) {
				case -5:
				case KEY_NUM5:
					// EXIT opens the quit dialog, which records the title as the screen to return
					// to on No.
					setScreen(10);
				}
			}
			switch (keyCode) {
			case -1:
			case KEY_NUM2:
				if (this.menuIndex > 0) {
					this.menuIndex -= 1;
				}
				break;
			case -2:
			case KEY_NUM8:
				if (this.menuIndex < 2)
					this.menuIndex += 1;
			}
			break;
		// During play the number keys 2, 8, 4 and 6 are rewritten to -1, -2, -3 and -4, so
		// moveSelection and moveBlock only need the negative codes.
		case 4:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// Picks up the piece under the cursor, or drops it if one is held.
				selectCell();
				break;
			case KEY_NUM8:
				keyCode = -2;

				if (!this.selected)
					moveSelection(keyCode);
				else {
					moveBlock(keyCode);
				}

				break;
			case KEY_NUM2:
				keyCode = -1;

				if (!this.selected)
					moveSelection(keyCode);
				else {
					moveBlock(keyCode);
				}

				break;
			case KEY_NUM4:
				keyCode = -3;

				if (!this.selected)
					moveSelection(keyCode);
				else {
					moveBlock(keyCode);
				}

				break;
			case KEY_NUM6:
				keyCode = -4;

				if (!this.selected)
					moveSelection(keyCode);
				else {
					moveBlock(keyCode);
				}

				break;
			case -4:
			case -3:
			case -2:
			case -1:
				if (!this.selected)
					moveSelection(keyCode);
				else {
					moveBlock(keyCode);
				}

				break;
			// Key code 21 switches to the title by assigning state directly instead of calling
			// setScreen, so the game's soft commands stay attached.
			case 21:
				this.state = 3;

				break;
			// Key code 22 restarts the current level.
			case 22:
				resetLevel();

				break;
			// Key 1 steps back one level, wrapping from 1 to 25.
			case KEY_NUM1:
				if (this.level == 1)
					this.level = 25;
				else {
					this.level -= 1;
				}
				resetLevel();
			}

			break;
		case 8:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// After level 25 the player returns to the title; otherwise the next level is
				// loaded and played.
				if (this.level == 25) {
					setScreen(3);
				} else {
					this.level += 1;
					resetLevel();

					setScreen(4);
				}
			}

			break;
		}

		repaint();
	}

	/**
	 * Most commands map straight to a screen. Yes and No are handled only while dialog 10 or 12 is
	 * shown, and No returns through code 11 to the screen saved when the dialog opened.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == this.menuCommand) {
			setScreen(3);
		} else if (c == this.startCommand) {
			// Start reloads level, which setScreen set to 1 on reaching the title.
			resetLevel();
			setScreen(4);
		} else if (c == this.exitCommand) {
			setScreen(10);
		} else if (c == this.titleCommand) {
			// During play, Title asks for confirmation first; from any other screen it goes
			// straight to the splash.
			if (this.state == 4)
				setScreen(12);
			else
				setScreen(2);
		} else if (c == this.pauseCommand) {
			// Pause applies only while playing.
			if (this.state != 4)
				return;

			setScreen(5);
		} else if (c == this.resumeCommand) {
			setScreen(4);
		} else
			switch (this.state) {
			case 10:
				if (c == this.yesCommand) {
					this.midlet.notifyDestroyed();
				} else if (c == this.noCommand) {
					setScreen(11);
				}
				break;
			case 12:
				if (c == this.yesCommand) {
					setScreen(2);
				} else if (c == this.noCommand)
					setScreen(11);
			}
	}

	/**
	 * Drops any held piece, puts the cursor on the top-left cell and clears the move count before
	 * reloading board, so a restart undoes all moves.
	 */
	private void resetLevel() {
		this.selected = false;
		this.selX = 0;
		this.selY = 0;

		this.moveCount = 0;

		parseLevel(this.level);
	}

	/**
	 * Decodes the level string into board. levelNumber must be 1 to 25, or the array index throws.
	 * Returns true in every case.
	 */
	private boolean parseLevel(int levelNumber) {
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				switch (this.levelData[(levelNumber - 1)].charAt(col + row * 6)) {
				case 'j':
					this.board[col][row] = 10;

					break;
				case 'k':
					this.board[col][row] = 11;

					break;
				case 'l':
					this.board[col][row] = 12;

					break;
				case 'a':
					this.board[col][row] = 1;

					break;
				case 'b':
					this.board[col][row] = 2;

					break;
				case 'c':
					this.board[col][row] = 3;

					break;
				case 'd':
					this.board[col][row] = 4;

					break;
				case 'e':
					this.board[col][row] = 5;

					break;
				case 'f':
					this.board[col][row] = 6;

					break;
				case 'g':
					this.board[col][row] = 7;

					break;
				case 'h':
					this.board[col][row] = 8;

					break;
				case 'i':
					this.board[col][row] = 9;

					break;
				default:
					this.board[col][row] = 0;
				}
			}
		}

		return true;
	}

	/**
	 * Left pixel edge of a 21-pixel cell; for example, column 5 starts at 24 + 5 * 21 = 129.
	 */
	private int cellX(int col) {
		return 24 + col * 21;
	}

	/**
	 * Top pixel edge of a cell; for example, row 2 starts at 6 + 2 * 21 = 48.
	 */
	private int cellY(int row) {
		return 6 + row * 21;
	}

	/**
	 * Toggles the held state. When picking up, it maps the cursor cell to the piece's anchor from
	 * the cell's code: codes 2, 4 and 6 lie one cell right of the anchor, 7 two cells right, 9 and
	 * 11 one cell below, and 12 two below. Codes 1, 3, 5, 8 and 10 are anchors themselves. For
	 * example, a cursor on code 7 at column 4 gives anchor column 2. An empty cell leaves nothing
	 * held.
	 */
	private void selectCell() {
		int block = this.board[this.selX][this.selY];
		if (this.selected)
			this.selected = false;
		else {
			this.selected = true;

			if ((block == 1) || (block == 3) || (block == 5)) {
				this.targetX = this.selX;
				this.targetY = this.selY;
			} else if ((block == 2) || (block == 4) || (block == 6)) {
				this.targetX = (this.selX - 1);
				this.targetY = this.selY;
			} else if (block == 7) {
				this.targetX = (this.selX - 2);
				this.targetY = this.selY;
			} else if ((block == 9) || (block == 11)) {
				this.targetX = this.selX;
				this.targetY = (this.selY - 1);
			} else if (block == 12) {
				this.targetX = this.selX;
				this.targetY = (this.selY - 2);
			} else if ((block == 8) || (block == 10)) {
				this.targetX = this.selX;
				this.targetY = this.selY;
			} else {
				this.selected = false;
			}
		}
	}

	/**
	 * Moves the cursor one cell within 0 to 5. It returns false for any key other than -1 to -4,
	 * though keyPressed ignores the result.
	 */
	private boolean moveSelection(int keyCode) {
		switch (keyCode) {
		case -4:
			if (this.selX < 5)
				this.selX += 1;
			break;
		case -3:
			if (this.selX > 0)
				this.selX -= 1;
			break;
		case -2:
			if (this.selY < 5)
				this.selY += 1;
			break;
		case -1:
			if (this.selY > 0)
				this.selY -= 1;
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Slides the held piece one cell if the cells it moves into lie on the board and are empty.
	 * board is rewritten starting from the far end, so no code is overwritten before it is copied.
	 * Horizontal pieces (anchor codes 1, 3, 5) move only left or right, and vertical ones (8, 10)
	 * move only up or down. Each successful move counts one step and carries the cursor with the
	 * piece.
	 */
	private boolean moveBlock(int keyCode) {
		if (!this.selected) {
			return false;
		}
		int block = this.board[this.targetX][this.targetY];
		switch (keyCode) {
		case -4:
			if ((block == 8) || (block == 10)) {
				return false;
			}

			// The table may move right from column 4 although no column 6 exists; that move puts
			// its anchor in column 5, which is the winning position.
			if ((block == 1) && (this.targetX != 4)
					&& (this.board[(this.targetX + 2)][this.targetY] != 0)) {
				return false;
			}

			if ((block == 3)
					&& ((this.targetX == 4)
							|| (this.board[(this.targetX + 2)][this.targetY] != 0))) {
				return false;
			}

			// A three-cell piece needs column targetX + 3 to be on the board, so it can't move
			// right from column 3.
			if ((block == 5) && ((this.targetX == 3)
					|| (this.board[(this.targetX + 3)][this.targetY] != 0)))
				return false;
			if ((block == 1) && (this.targetX == 4)) {
				this.board[(this.targetX + 1)][this.targetY] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.selY] = 0;
			} else if ((block == 1) || (block == 3)) {
				this.board[(this.targetX + 2)][this.targetY] = this.board[(this.targetX + 1)][this.targetY];

				this.board[(this.targetX + 1)][this.targetY] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.selY] = 0;
			} else if (block == 5) {
				this.board[(this.targetX + 3)][this.targetY] = this.board[(this.targetX + 2)][this.targetY];

				this.board[(this.targetX + 2)][this.targetY] = this.board[(this.targetX + 1)][this.targetY];

				this.board[(this.targetX + 1)][this.targetY] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = 0;
			}

			this.targetX += 1;
			this.selX += 1;

			break;
		case -3:
			// Moving left needs only the single cell left of the anchor to be free.
			if ((this.targetX == 0) || (block == 8) || (block == 10)) {
				return false;
			}

			if (this.board[(this.targetX - 1)][this.targetY] != 0) {
				return false;
			}

			// Each cell is copied one place to the left, and the piece's old last cell is cleared.
			if ((block == 1) || (block == 3)) {
				this.board[(this.targetX - 1)][this.targetY] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = this.board[(this.targetX + 1)][this.targetY];

				this.board[(this.targetX + 1)][this.targetY] = 0;
			} else if (block == 5) {
				this.board[(this.targetX - 1)][this.targetY] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = this.board[(this.targetX + 1)][this.targetY];

				this.board[(this.targetX + 1)][this.targetY] = this.board[(this.targetX + 2)][this.targetY];

				this.board[(this.targetX + 2)][this.targetY] = 0;
			}

			this.selX -= 1;
			this.targetX -= 1;

			break;
		case -2:
			// Down and up moves accept only vertical pieces.
			if ((block != 8) && (block != 10)) {
				return false;
			}

			// A two-cell vertical piece can't move down from row 4, and a three-cell one can't
			// move down from row 3.
			if ((block == 8) && ((this.targetY == 4)
					|| (this.board[this.targetX][(this.targetY + 2)] != 0))) {
				return false;
			}

			if ((block == 10) && ((this.targetY == 3)
					|| (this.board[this.targetX][(this.targetY + 3)] != 0)))
				return false;
			if (block == 8) {
				this.board[this.targetX][(this.targetY + 2)] = this.board[this.targetX][(this.targetY + 1)];

				this.board[this.targetX][(this.targetY + 1)] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = 0;
			} else if (block == 10) {
				this.board[this.targetX][(this.targetY + 3)] = this.board[this.targetX][(this.targetY + 2)];

				this.board[this.targetX][(this.targetY + 2)] = this.board[this.targetX][(this.targetY + 1)];

				this.board[this.targetX][(this.targetY + 1)] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = 0;
			}

			this.targetY += 1;
			this.selY += 1;

			break;
		case -1:
			if ((this.targetY == 0) || ((block != 8) && (block != 10))) {
				return false;
			}

			if (this.board[this.targetX][(this.targetY - 1)] != 0) {
				return false;
			}

			if (block == 8) {
				this.board[this.targetX][(this.targetY - 1)] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = this.board[this.targetX][(this.targetY + 1)];

				this.board[this.targetX][(this.targetY + 1)] = 0;
			} else if (block == 10) {
				this.board[this.targetX][(this.targetY - 1)] = this.board[this.targetX][this.targetY];

				this.board[this.targetX][this.targetY] = this.board[this.targetX][(this.targetY + 1)];

				this.board[this.targetX][(this.targetY + 1)] = this.board[this.targetX][(this.targetY + 2)];

				this.board[this.targetX][(this.targetY + 2)] = 0;
			}

			this.targetY -= 1;
			this.selY -= 1;

			break;
		default:
			return false;
		}

		// Only moves that passed every check reach here, so blocked moves are not counted.
		this.moveCount += 1;

		// The level ends once the table's anchor is in column 5. unlockedLevel is raised to the
		// finished level if it was lower.
		if ((block == 1) && (this.targetX == 5)) {
			if (this.level > this.unlockedLevel) {
				this.unlockedLevel = this.level;
			}
			setScreen(8);
		}

		return true;
	}

	/**
	 * Draws the cw by ch region of img that starts at (cx, cy) at screen point (x, y) by shifting
	 * the image and clipping. It then restores the full 176 by 199 clip.
	 */
	private void drawImageClipped(Graphics g, int x, int y, Image img, int cx,
			int cy, int cw, int ch) {
		g.setClip(x, y, cw, ch);
		g.drawImage(img, x - cx, y - cy, 0);
		g.setClip(0, 0, 176, 199);
	}

	/**
	 * Fills the screen yellow and, once it is loaded, draws the loading picture on top.
	 */
	private void drawSplash(Graphics g) {
		g.setColor(255, 204, 0);
		g.fillRect(0, 0, 176, 199);
		if (this.loadingImage == null) {
			return;
		}
		g.drawImage(this.loadingImage, 14, 50, 0);

		g.setClip(0, 0, 176, 199);
	}

	private void drawSplashScreen(Graphics g) {
		drawSplash(g);
	}

	/**
	 * Each menu label is drawn twice, one pixel apart, to thicken it. The pointer sits 2 pixels
	 * above its label, for example 18 + 1 * 16 = 34 for CONTINUE at 36. It flips between the two
	 * hand frames on every paint.
	 */
	private void drawTitle(Graphics g) {
		g.setColor(255, 204, 0);
		g.fillRect(0, 0, 176, 199);
		g.setColor(0, 0, 0);

		g.drawString("PLAY", 36, 20, 0);
		g.drawString("PLAY", 37, 20, 0);

		g.drawString("CONTINUE(" + this.unlockedLevel + ")", 36, 36, 0);
		g.drawString("CONTINUE(" + this.unlockedLevel + ")", 37, 36, 0);

		g.drawString("EXIT", 36, 52, 0);
		g.drawString("EXIT", 37, 52, 0);

		if (this.handFrame == 0)
			g.drawImage(this.images[2], 14, 18 + this.menuIndex * 16, 0);
		else {
			g.drawImage(this.images[3], 14, 18 + this.menuIndex * 16, 0);
		}
		this.handFrame = ((this.handFrame + 1) % 2);

		g.drawString("Object of this game:", 2, 80, 0);
		g.drawString("Move the blue table out", 2, 105, 0);
		g.drawString("of the house. Simple!", 2, 125, 0);

		g.drawString("Remake of BlockCity", 2, 165, 0);

		g.setClip(0, 0, 176, 199);
	}

	private void drawGame(Graphics g) {
		g.drawImage(this.images[1], 0, 0, 0);

		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				drawCell(g, col, row);
			}
		}

		// When the table's anchor is in column 5, an extra 14 by 14 part of the tile sheet is
		// drawn over the board at (101, 33).
		if ((this.board[this.targetX][this.targetY] == 1) && (this.targetX == 5)) {
			drawImageClipped(g, 101, 33, this.images[0], 14, 0, 14, 14);
		}
		drawSelection(g, this.selX, this.selY, this.selected);

		g.setClip(0, 0, 176, 199);

		// drawBox fills the bar with this orange and leaves the colour black for the text.
		g.setColor(248, 152, 0);
		drawBox(g, 0, 160, 175, 38);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		// The two numbers are right-aligned and end at x 85 and x 170.
		g.drawString("STAGE:", 6, 170, Graphics.TOP | Graphics.LEFT);
		g.drawString("MOVE:", 88, 170, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(this.level), 85, 170, Graphics.TOP | Graphics.RIGHT);
		g.drawString(String.valueOf(this.moveCount), 170, 170, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Each code selects one 21 by 21 tile of the furniture sheet by offsetting the whole sheet and
	 * clipping to the cell. Codes 1 and 2 take row 0, columns 0 and 1; 3 and 4 take row 1; 5 to 7
	 * take row 2; 8 and 9 take column 2; 10 to 12 take column 3. Code 0 draws nothing, so the
	 * background shows, and the clip is left on the last drawn cell.
	 */
	private void drawCell(Graphics g, int col, int row) {
		int block = this.board[col][row];
		int cx = cellX(col);
		int cy = cellY(row);
		switch (block) {
		case 1:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx, cy, 0);

			break;
		case 2:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 21, cy, 0);

			break;
		case 3:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx, cy - 21, 0);

			break;
		case 4:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 21, cy - 21, 0);

			break;
		case 5:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx, cy - 42, 0);

			break;
		case 6:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 21, cy - 42, 0);

			break;
		case 7:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 42, cy - 42, 0);

			break;
		case 11:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 63, cy - 21, 0);

			break;
		case 12:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 63, cy - 42, 0);

			break;
		case 8:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 42, cy, 0);

			break;
		case 9:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 42, cy - 21, 0);

			break;
		case 10:
			g.setClip(cx, cy, 21, 21);
			g.drawImage(this.images[0], cx - 63, cy, 0);
		}
	}

	/**
	 * Draws the top-left 21 by 21 part of a hand frame over the cursor cell, using the second
	 * frame while a piece is held.
	 */
	private void drawSelection(Graphics g, int col, int row, boolean highlight) {
		int cx = cellX(col);
		int cy = cellY(row);
		if (highlight)
			drawImageClipped(g, cx, cy, this.images[3], 0, 0, 21, 21);
		else
			drawImageClipped(g, cx, cy, this.images[2], 0, 0, 21, 21);
	}

	/**
	 * Fills the inside with the current colour, then draws a black border whose sides stop one
	 * pixel short of each corner, which cuts off the corners. The colour is left black for the
	 * caller's text.
	 */
	private void drawBox(Graphics g, int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;

		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(0, 0, 0);

		g.drawLine(x + 1, y, x2 - 1, y);
		g.drawLine(x + 1, y2, x2 - 1, y2);

		g.drawLine(x, y + 1, x, y2 - 1);
		g.drawLine(x2, y + 1, x2, y2 - 1);
	}

	/**
	 * The pause, level-completed and dialog screens redraw the screen beneath them and lay a white
	 * box over it.
	 */
	private void drawPaused(Graphics g) {
		drawGame(g);
		g.setColor(255, 255, 255);
		drawBox(g, 40, 30, 96, 96);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		g.drawString("Paused", 60, 70, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLevelCompleted(Graphics g) {
		drawGame(g);
		g.setColor(255, 255, 255);
		drawBox(g, 40, 30, 96, 96);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		g.drawString("Level", 64, 60, Graphics.TOP | Graphics.LEFT);
		g.drawString("Completed", 46, 80, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The quit dialog is drawn over the title, whichever screen opened it.
	 */
	private void drawQuitConfirm(Graphics g) {
		drawTitle(g);
		g.setColor(255, 255, 255);
		drawBox(g, 40, 30, 96, 96);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		g.drawString("Quit?", 64, 70, Graphics.TOP | Graphics.LEFT);
	}

	private void drawMenuConfirm(Graphics g) {
		drawGame(g);
		g.setColor(255, 255, 255);
		drawBox(g, 40, 30, 96, 96);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		g.drawString("Menu?", 64, 70, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Removes every command, so only the pair chosen by setScreen stays attached; removing a
	 * command that isn't attached has no effect.
	 */
	private void clearCommands() {
		removeCommand(this.menuCommand);
		removeCommand(this.exitCommand);
		removeCommand(this.titleCommand);
		removeCommand(this.pauseCommand);
		removeCommand(this.resumeCommand);
		removeCommand(this.yesCommand);
		removeCommand(this.noCommand);
		removeCommand(this.startCommand);
	}

	/**
	 * Picks the soft commands for the new screen, resets level to 1 for the splash and title, and
	 * records the current screen before a dialog. It then replaces the attached commands and
	 * repaints. Screens without a case, such as 8, end with no commands. Example: Exit while
	 * paused saves 5, and No then calls setScreen(11), which becomes setScreen(5) and brings back
	 * Resume and Exit.
	 */
	public final void setScreen(int screen) {
		this.commands[0] = null;
		this.commands[1] = null;

		// 11 returns to the screen that was shown before a confirmation dialog
		if (screen == 11)
			screen = this.previousState;

		switch (screen) {
		case 2:
			this.level = 1;
			this.commands[0] = this.menuCommand;
			this.commands[1] = this.exitCommand;

			break;
		case 3:
			this.level = 1;
			this.commands[0] = this.startCommand;
			this.commands[1] = this.exitCommand;

			break;
		case 4:
			this.commands[0] = this.pauseCommand;
			this.commands[1] = this.titleCommand;

			break;
		case 5:
			this.commands[0] = this.resumeCommand;
			this.commands[1] = this.exitCommand;

			break;
		case 10:
			this.previousState = this.state;
			this.commands[0] = this.yesCommand;
			this.commands[1] = this.noCommand;

			break;
		case 12:
			this.previousState = this.state;

			this.commands[0] = this.yesCommand;
			this.commands[1] = this.noCommand;

			break;
		}
		clearCommands();
		if (this.commands[0] != null) {
			addCommand(this.commands[0]);
		}
		if (this.commands[1] != null) {
			addCommand(this.commands[1]);
		}

		this.state = screen;
		repaint();
	}

	/**
	 * Called from the MIDlet's pauseApp; only a game in progress moves to the pause screen.
	 */
	public final void pauseGame() {
		if (this.state != 4)
			return;
		setScreen(5);
	}

	/**
	 * The thread is created only on the first show, so showing the canvas again after a pause
	 * doesn't start a second loop.
	 */
	protected final void showNotify() {
		if (this.thread == null) {
			setCommandListener(this);

			this.thread = new Thread(this);
			this.thread.start();
		}
	}
}

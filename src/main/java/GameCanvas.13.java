/*
 * Turns the key press stored in keyCode into menu navigation and screen changes for a MIDP game
 * canvas. The navigate and edit handlers read keyCode, move a cursor, and on confirm call setState
 * with a numeric state code. They often save the current state in previousState first. Both
 * handlers clear keyCode at the end so each press is acted on once. The soft-key handlers only
 * test keyCode and leave it set, while text drawing and the loading accessor are standalone
 * helpers.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	// Internal key codes compared against keyCode next to the numeric keypad codes
	private static int KEY_SOFT_LEFT = 6;
	private static int KEY_SOFT_RIGHT = 7;
	private static int KEY_FIRE = 5;
	private static int KEY_UP = 1;
	private static int KEY_DOWN = 2;
	private static int KEY_LEFT = 3;
	private static int KEY_RIGHT = 4;
	private int counter;
	private static byte speed = 100;
	private byte state;
	private byte previousState;
	private byte subState;
	private boolean paused = false;
	private int menuIndex = 0;
	private int keyCode;
	private Image[] images = new Image[4];
	private Image overlayImage;
	private boolean loading;
	private StateCopy[] statesCopy;
	private AnimSprite[] sprites;
	private int battleResult;
	private int cameraLeft;
	private int startIndex = 0;
	private int cameraTop = -2;
	private int targetIndex = -2;
	private int[] targetList;
	private int[] targetHealth;
	private boolean targetSelected;
	private int[] enemyAttackStats;
	private AnimSprite dizzyEffect;
	private int battleSubState;
	private boolean inputEnabled;
	public int columnCount = 8;
	public int rowCount = 4;
	private AnimSprite[][] menuButtons;
	private int listRow;
	private String info;
	private int selectedIndex;
	private int detailIndex;
	private Image[] bgImage;
	private int sceneId;
	private Image popupImage;
	private int dialogueEntry;
	private static String downloadUrl = "http://downloads.example/go/extra";
	private static boolean exitFlag = false;

	/**
	 * Left/up and right/down share one pair of branches, so the menu is a single list. The index
	 * wraps at both ends: with four actions, pressing up at 0 gives 3. Confirm dispatches on the
	 * action code stored at menuActions[menuIndex], not on the index itself.
	 */
	private void handleNavigateKey() {
		if (this.keyCode == Canvas.KEY_NUM4 || this.keyCode == KEY_LEFT || this.keyCode == Canvas.KEY_NUM2 || this.keyCode == KEY_UP) {
			if (this.menuIndex > 0) {
				--this.menuIndex;
				this.highlightMenu(GameConfig.menuActions[this.menuIndex]);
			} else {
				this.menuIndex = GameConfig.menuActions.length - 1;
				this.highlightMenu(GameConfig.menuActions[this.menuIndex]);
			}
		} else if (this.keyCode == Canvas.KEY_NUM6 || this.keyCode == KEY_RIGHT || this.keyCode == Canvas.KEY_NUM8 || this.keyCode == KEY_DOWN) {
			if (this.menuIndex < GameConfig.menuActions.length - 1) {
				++this.menuIndex;
				this.highlightMenu(GameConfig.menuActions[this.menuIndex]);
			} else {
				this.menuIndex = 0;
				this.highlightMenu(GameConfig.menuActions[this.menuIndex]);
			}
		} else if (this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
			// Action 0 loads the level, builds scene 4, enters state 4 and starts the ready
			// events. All of this runs between startLoading and stopLoading, so the loading flag
			// covers the whole sequence.
			if (GameConfig.menuActions[this.menuIndex] == 0) {
				this.startLoading("\u8bfb\u53d6\u4e2d");
				this.loadLevel();
				this.sceneId = 4;
				this.initScene();
				this.resetMessage();
				this.setState((byte)4);
				this.resetEvents();
				this.activateReadyEvents();
				this.startEvent();
				this.stopLoading();
			} else if (GameConfig.menuActions[this.menuIndex] == 1) {
				// Save data is loaded before listRow is reset and state 10 is entered.
				this.loadSaveData();
				this.listRow = 0;
				this.setState((byte)10);
			} else if (GameConfig.menuActions[this.menuIndex] == 2) {
				previousState = state;
				detailIndex = 0;
				setState((byte)30);
			} else if (GameConfig.menuActions[this.menuIndex] == 3) {
				previousState = state;
				detailIndex = 0;
				setState((byte)28);
			} else if (GameConfig.menuActions[this.menuIndex] == 4) {
				previousState = state;
				setState((byte)23);
			} else if (GameConfig.menuActions[this.menuIndex] == 5) {
				openDownloadPage();
			} else if (GameConfig.menuActions[this.menuIndex] == 6) {
				setState((byte)90);
			}
		} else if (this.keyCode == KEY_SOFT_RIGHT) {
			this.onMenuBack();
		}
		this.keyCode = 0;
	}

	/**
	 * dialogueEntry selects between two modes. In mode 0, selectedIndex moves within 0 to
	 * gridSizes[gridIndex] - 1 without wrapping, and confirm dispatches on it. In mode 1, only the
	 * two soft keys are answered.
	 */
	private void handleEditKey() {
		if (this.dialogueEntry == 0) {
			if (this.keyCode == Canvas.KEY_NUM2 || this.keyCode == KEY_UP) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				}
			} else if (this.keyCode == Canvas.KEY_NUM8 || this.keyCode == KEY_DOWN) {
				if (this.selectedIndex < GameConfig.gridSizes[GameConfig.gridIndex] - 1) {
					++this.selectedIndex;
				}
			} else if (this.keyCode == Canvas.KEY_NUM5 || this.keyCode == KEY_FIRE || this.keyCode == KEY_SOFT_LEFT) {
				switch (this.selectedIndex) {
					case 0: {
						this.setState((byte)4);
						break;
					}
					case 1: {
						this.previousState = this.state;
						this.detailIndex = 0;
						this.setState((byte)30);
						break;
					}
					case 2: {
						// For sceneId 88 to 97 inclusive, item 2 does nothing and the state is
						// left unchanged.
						if (this.sceneId >= 88 && this.sceneId <= 97) {
							break;
						}
						this.loadSaveData();
						this.listRow = 0;
						this.subState = 0;
						this.setState((byte)20);
						// Unlike the other cases, previousState is assigned after setState here.
						this.previousState = this.state;
						break;
					}
					case 3: {
						this.previousState = this.state;
						this.setState((byte)23);
						break;
					}
					case 4: {
						// switch to the confirmation handled by the soft keys below
						this.dialogueEntry = 1;
						break;
					}
					default:
						break;
				}
			} else if (this.keyCode == KEY_SOFT_RIGHT) {
				this.setState((byte)4);
			}
			// Runs after every key in mode 0, giving the selected button animation 0 and all
			// others animation 1, so the highlight always follows selectedIndex.
			for (byte b = 0; b < GameConfig.gridSizes[GameConfig.gridIndex]; ++b) {
				if (this.selectedIndex == b) {
					this.menuButtons[GameConfig.gridIndex][b].setAnimation(0);
				} else {
					this.menuButtons[GameConfig.gridIndex][b].setAnimation(1);
				}
			}
		} else if (this.isKey(KEY_SOFT_LEFT)) {
			this.popupImage = null;
			this.clearScene();
			this.highlightMenu(GameConfig.menuActions[this.menuIndex]);
			if (this.bgImage[1] == null) {
				this.bgImage[1] = this.loadImage(GameConfig.resPath + "/m" + 8);
			}
			this.setState((byte)11);
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			// Declining returns to mode 0 with selectedIndex unchanged.
			this.dialogueEntry = 0;
		}
		this.keyCode = 0;
	}

	private boolean isKey(final int key) {
		return this.keyCode == key;
	}

	private static void openDownloadPage() {
		try {
			((MIDlet) GameMIDlet.instance).platformRequest(GameCanvas.downloadUrl);
		} catch (ConnectionNotFoundException ex) {
		}
	}

	/**
	 * The soft keys move to state 95 or state 11, and keyCode is not cleared here.
	 */
	private void handleSoftKeyPress() {
		if (this.isKey(KEY_SOFT_LEFT)) {
			this.setState((byte)95);
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			this.setState((byte)11);
		}
	}

	private static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color) {
		graphics.setColor(color);
		// MIDP font constants: proportional face, plain style, small size.
		graphics.setFont(Font.getFont(32, 0, 8));
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * The left soft key sets both paused and the static exitFlag, shared by all instances; the
	 * right soft key only pauses.
	 */
	private void handleExitKey() {
		if (this.isKey(KEY_SOFT_LEFT)) {
			this.paused = true;
			GameCanvas.exitFlag = true;
		} else if (this.isKey(KEY_SOFT_RIGHT)) {
			this.paused = true;
		}
	}

	static boolean isLoading(GameCanvas canvas) {
		return canvas.loading;
	}

}

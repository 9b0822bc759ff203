/*
 * Runs battle turns, asset loading, key input and music for a MIDP game canvas, with all methods
 * sharing its instance fields. In battle, each unit's fieldR gauge is raised toward MAX_STAT by
 * the two gauge updates, and selectUnitUnderCursor then takes the first unit whose gauge is full.
 * For a full enemy it rolls that enemy's skill table through tryAction, which sets targetIndex and
 * actionType. Asset loaders fill the shared ScreenEffects image and resource tables by index, and
 * MIDI players are cached per track index together with their volume controls and stale flags.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static DataInputStream dataInput = null;
	
	private static int stateMenu = 6;
	
	private static int stateBattle = 7;
	
	private static int stateShop = 5;
	
	private static int stateTitle = 1;
	
	private static int stateMap = 2;
	
	private static int ACTION_DEFEND = 4;
	
	private int blinkTick;
	
	private Random random = new Random();
	
	private static Font font = Font.getFont(0, 0, 8);
	
	private static int screenWidth = 240;
	
	private static int screenHeight = 320;
	
	/**
	 * Fixed row height in pixels, shared as a static constant by every instance.
	 */
	private static byte cellHeight3 = 18;
	
	/**
	 * Current screen state; setState is the only shown writer and runs state-specific setup before
	 * storing it.
	 */
	private byte state;
	
	/**
	 * Battle sub-phase that the turn methods switch between, such as 1, 4, 5, 13, 14, 15 and 18.
	 */
	private byte subState;
	
	private int mapIndex = 0;
	
	/**
	 * Absolute code of the key now held, or 0 after release; only one key is tracked at a time.
	 */
	private int keyCode;
	
	private Image[] images = new Image[4];
	
	private Image backgroundImage;
	
	private GameConfig loader;
	
	private Sprite[] playerSprites;
	
	private Sprite[] enemySprites;
	
	/**
	 * Party stats. Index 0 is the lead hero and is assumed non-null; the UP_SLOT and BACK_SLOT
	 * entries may be null.
	 */
	private BattleUnit[] heroes;
	
	/**
	 * Enemy stats, parallel to enemySprites; an enemy takes part only when both entries at the
	 * same index are non-null.
	 */
	private BattleUnit[] enemyStats;
	
	private Sprite[] effectSprites;
	
	private Sprite cursor;
	
	private Sprite background;
	
	private String message;
	
	private boolean paused2;
	
	private boolean dialogShown;
	
	private int expGained;
	
	private int selectedIndex = 0;
	
	private int actionState = 0;
	
	/**
	 * Side whose turn is running: 0 to 2 for heroes, 3 and up for enemy index plus 3. It holds -2
	 * until a turn first sets it.
	 */
	private int activeSide = -2;
	
	/**
	 * Chosen target: 0 to 2 are heroes, 3 and up are enemyStats index plus 3, and 6 and 7 are
	 * fixed values set for some skill types.
	 */
	private int targetIndex = -2;
	
	private int actionType = 0;
	
	/**
	 * Screen x and y saved from the acting sprite, or from a point offset from the lead hero, when
	 * an action starts.
	 */
	private int[] coords = new int[2];
	
	public int stepX = 8;
	
	public int gridRows = 4;
	
	private Inventory party;
	
	private int animTick;
	
	private int backSlot;
	
	private boolean cleared;
	
	private int actionCost;
	
	private int actionIndex2;
	
	/**
	 * Sprites per frame set; row b holds FRAME_COUNTS[b] sprites that all use resource slot b plus
	 * FRAME_BASE.
	 */
	private Sprite[][] entryGrid;
	
	private int itemAmount;
	
	private int costTotal;
	
	private Image[] bannerImages;
	
	private Image arrowImage;
	
	private Sprite activeTrigger;
	
	private int currentTrack;
	
	private int enemyTurn;
	
	private int enemyLimit;
	
	/**
	 * Per-track flag that forces playMusic to rebuild the cached player even when one exists.
	 */
	private boolean[] flags2;
	
	/**
	 * Cached MIDI players by track index; playMusic ignores indexes at or above enemyLimit.
	 */
	private static Player[] players;
	
	private VolumeControl[] volumeControls;
	
	public static boolean debugMode;
	
	/**
	 * Volume step; the level sent to VolumeControl is this times 20, so 3 gives 60 on its 0 to 100
	 * scale.
	 */
	private int musicLength;
	
	private Image bgImage;
	
	private int stage;
	
	private static Image bannerImage;
	
	// Chooses a target for the given skill type used from the given slot; false if it can't be used.
	private boolean tryAction(int type, int slot, int skill) {
		// Each case handles one skill type. Slot 0 is the lead hero, slots 1 and 2 the other
		// heroes, and 3 and up an enemy at enemyStats index slot minus 3. A case either sets
		// targetIndex and actionType and returns true, or breaks and returns false.
		switch (type) {
		default:
			break;

		case 4:
		case 5:
		case 6:
			// A hero in slot 1 or 2 aims at the enemy chosen by findStrongestIndex; the result
			// still depends on canUseSkill for that enemy.
			if (slot == 1 || slot == 2) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			// An enemy uses these types on the lead hero only while that hero's status counter for
			// the type, slots[type - 1], is zero, so the same status is not stacked.
			if (slot >= 3 && heroes[0].slots[type - 1] == 0) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 12:
			// Tries the hero in slot 1 first and then slot 2; a slot that is null or already
			// carries status 11 is skipped.
			if (slot >= 3)
				if (heroes[1] != null && heroes[1].slots[11] == 0) {
					targetIndex = 1;
					actionType = type;
					return true;
				} else if (heroes[2] != null && heroes[2].slots[11] == 0) {
					targetIndex = 2;
					actionType = type;
					return true;
				}
			break;

		case 13:
			if (slot >= 3 && heroes[0].slots[12] == 0) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 9:
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 20:
			if (slot == 0) {
				// beginPhase is called before targetIndex is set, so for the lead hero this case
				// overwrites the target that beginPhase chose.
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 21:
			if (slot >= 3) {
				if (heroes[0].slots[20] == 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
				break;
			} else if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			// findIdleIndex result plus 3 is at least 3 only when it returns 0 or more, so a
			// negative result falls through to false even though actionType is already set.
			targetIndex = findIdleIndex(enemyStats, 21) + 3;
			actionType = type;
			if (targetIndex >= 3)
				return true;
			break;

		case 22:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 1:
		case 2:
		case 3:
		case 7:
			if (slot == 1 || slot == 2) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			// Here the enemy checks its own status counter, not the hero's, and then targets the
			// strongest enemy. For example, an enemy in slot 4 reads enemyStats[1].slots[type -
			// 1].
			if (slot >= 3 && enemyStats[slot - 3].slots[type - 1] == 0) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return true;
			} 
			break;

		case 19:
			if (slot >= 3) {
				if (heroes[0].slots[18] == 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
				break;
			} else if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			targetIndex = findIdleIndex(enemyStats, 19) + 3;
			actionType = type;
			if (targetIndex >= 3)
				return true;
			break;

		case 17:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 18:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 23:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				if (canUseSkill(skill, heroes[0])) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			break;

		case 25:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 24:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 16:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3) {
				targetIndex = 6;
				actionType = type;
				return true;
			} 
			break;

		case 15:
			if (slot == 0) {
				beginPhase(1);
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot == 1 || slot == 2) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 14:
			if (slot == 0) {
				beginPhase(0);
				actionType = type;
				return true;
			} 
			// Slot 0 already returned above, so only slots 1 and 2 reach this branch.
			if (slot == 0 || slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			}
			
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 8:
			if (slot == 1 || slot == 2) {
				if (canUseSkill(skill, heroes[0])) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				if (canUseSkill(skill, enemyStats[targetIndex - 3]))
					return true;
			} 
			break;

		case 10:
			if (slot == 1 || slot == 2) {
				// Hero slots 1 and 2 can use type 10 only while the lead hero carries any of
				// statuses 4, 5 or 6, counters slots[3] to slots[5].
				if (heroes[0].slots[3] > 0 || heroes[0].slots[4] > 0 || heroes[0].slots[5] > 0) {
					targetIndex = 0;
					actionType = type;
					return true;
				} 
			} else if (slot >= 3) {
				targetIndex = 7;
				actionType = type;
				return true;
			} 
			break;

		case 11:
			if (slot == 1 || slot == 2) {
				targetIndex = findStrongestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;

		case 26:
			if (slot == 1 || slot == 2) {
				targetIndex = findWeakestIndex(enemyStats) + 3;
				actionType = type;
				return canUseSkill(skill, enemyStats[targetIndex - 3]);
			} 
			if (slot >= 3 && canUseSkill(skill, heroes[0])) {
				targetIndex = 0;
				actionType = type;
				return true;
			} 
			break;
		}
		return false;
	}
	
	/**
	 * Opens the hero command phase and places the selection on the first enemy that has both stats
	 * and a sprite. With no such enemy, selectedIndex keeps its old value.
	 */
	private void resetTurn() {
		subState = 5;
		for (byte b = 0; b < enemyStats.length; b = (byte) (b + 1)) {
			if (enemyStats[b] != null && enemySprites[b] != null) {
				selectedIndex = b;
				break;
			} 
		} 
		actionState = GameConstants.ACTION_IDLE;
		activeSide = 0;
		actionType = 0;
	}
	
	/**
	 * Mode 0 starts target selection on the weakest enemy. Mode 1 saves the lead hero's sprite
	 * position for the action. Both empty the lead hero's gauge so the hero waits for a full
	 * refill.
	 */
	private void beginPhase(int mode) {
		if (mode == 0) {
			subState = 4;
			selectedIndex = findWeakestIndex(enemyStats);
			heroes[0].fieldR = 0;
			actionState = GameConstants.ACTION_SELECT;
			activeSide = 0;
		} else {
			heroes[0].fieldR = 0;
			coords[0] = playerSprites[0].posX;
			coords[1] = playerSprites[0].posY;
			actionState = GameConstants.ACTION_SELECT;
			activeSide = 0;
			subState = 1;
		} 
	}
	
	/**
	 * Priority goes to the lead hero, then UP_SLOT, then BACK_SLOT, then enemies in index order.
	 * Only the first unit with a full gauge acts on each call; the rest wait for later calls.
	 */
	private void selectUnitUnderCursor() {
		if (heroes[0].fieldR == GameConstants.MAX_STAT) {
			activeSide = 0;
			selectedIndex = 0;
			// Clears the held key so a press from before the turn is not read as the hero's first
			// command.
			keyCode = 0;
			if (cleared) {
				// With cleared set, actionCost picks the follow-up: 0 goes to sub-phase 14 and
				// advances actionIndex2, COST_STEP goes to 13 and resets it, and anything else
				// falls back to the normal phase 18.
				if (actionCost == 0) {
					cleared = false;
					subState = 14;
					actionIndex2 = actionIndex2 + 1;
				} else if (actionCost == GameConstants.COST_STEP) {
					cleared = false;
					subState = 13;
					actionIndex2 = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		if (heroes[GameConstants.UP_SLOT] != null && heroes[GameConstants.UP_SLOT].fieldR == GameConstants.MAX_STAT) {
			activeSide = 1;
			selectedIndex = 1;
			if (cleared) {
				if (actionCost == GameConstants.COST_LIMIT) {
					cleared = false;
					subState = 15;
					actionIndex2 = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		if (heroes[GameConstants.BACK_SLOT] != null && heroes[GameConstants.BACK_SLOT].fieldR == GameConstants.MAX_STAT) {
			activeSide = 2;
			selectedIndex = 1;
			if (cleared) {
				if (actionCost == GameConstants.COST_LIMIT) {
					cleared = false;
					subState = 15;
					actionIndex2 = 0;
				} else {
					subState = 18;
				} 
			} else {
				subState = 18;
			} 
			return;
		} 
		// An enemy with a full gauge rolls through its skill table to pick an action.
		for (byte b = 0; b < GameConstants.SLOT_COUNT; b = (byte) (b + 1)) {
			if (enemySprites[b] != null && enemyStats[b] != null && enemyStats[b].fieldR == GameConstants.MAX_STAT) {
				subState = 1;
				enemyStats[b].fieldR = 0;
				activeSide = b + 3;
				BattleUnit hero = enemyStats[activeSide - 3];
				int side = activeSide;
				boolean found = false;
				if (hero.keys != null)
					for (byte i = 0; i < hero.keys.length; i = (byte) (i + 1)) {
						if (hero.keys[0] > 0) {
							// The roll is compared with data[i] as a percent chance, so an entry
							// with data 30 passes only when randomInt(100) returns less than 30.
							// An entry that passes but fails tryAction moves on to the next entry.
							if (randomInt(100) < hero.data[i]) {
								if (tryAction(hero.keys[i], side, hero.extra[i])) {
									found = true;
									break;
								}
								continue;
							} 
							continue;
						} 
						if (side >= 3) {
							targetIndex = 0;
							actionType = 0;
							break;
						} 
					}  
				// When no entry produced an action, the enemy falls back to a plain move at the
				// lead hero. This also clears any actionType that a failed tryAction had already
				// set.
				if (!found && side >= 3) {
					targetIndex = 0;
					actionType = 0;
				} 
				if (actionType > 0) {
					actionState = GameConstants.ACTION_ATTACK;
					coords[0] = enemySprites[b].posX;
					coords[1] = enemySprites[b].posY;
				} else {
					actionState = GameConstants.ACTION_MOVE;
					// The move target is 25 pixels right of and 10 pixels above the lead hero's
					// sprite.
					coords[0] = playerSprites[0].posX + 25;
					coords[1] = playerSprites[0].posY - 10;
				} 
				return;
			} 
		} 
	}
	
	/**
	 * Refreshes enemy idle animations and, only in sub-phase 0, fills enemy gauges and applies
	 * their statuses. Each tick adds (fieldW + fieldZ + 256) / 10, capped at MAX_STAT; with fieldW
	 * 30 and fieldZ 14 that is 30 per tick.
	 */
	private void updatePlayerUnits() {
		for (byte b = 0; b < enemySprites.length; b = (byte) (b + 1)) {
			if (enemySprites[b] != null && enemyStats[b] != null) {
				// A finished animation is reset to 0 only while statuses 19 and 21 (slots 18 and
				// 20) are both clear, so those states keep their own pose.
				if (enemySprites[b].finished && enemySprites[b].animId == 0 && enemyStats[b].slots[18] == 0 && enemyStats[b].slots[20] == 0)
					enemySprites[b].setAnimation(0);  
				if (subState == 0) {
					enemyStats[b].fieldR = Math.min(enemyStats[b].fieldR + (enemyStats[b].fieldW + enemyStats[b].fieldZ + 256) / 10, GameConstants.MAX_STAT);
					applyStatusEffects(enemyStats[b]);
				} 
			} 
		} 
	}
	
	/**
	 * Same gauge and animation refresh as the enemy pass, but for the heroes. It indexes heroes by
	 * sprite index, so every non-null player sprite needs a matching hero.
	 */
	private void updateEnemyUnits() {
		for (byte b = 0; b < playerSprites.length; b = (byte) (b + 1)) {
			if (playerSprites[b] != null) {
				if (playerSprites[b].finished && playerSprites[b].animId == 0 && heroes[b].slots[18] == 0 && heroes[b].slots[20] == 0)
					playerSprites[b].setAnimation(0);  
				if (subState == 0) {
					heroes[b].fieldR = Math.min(heroes[b].fieldR + (heroes[b].fieldW + heroes[b].fieldZ + 256) / 10, GameConstants.MAX_STAT);
					applyStatusEffects(heroes[b]);
				} 
			} 
		} 
	}
	
	/**
	 * Adds the value of each effect 16, 15 and 1 from every item whose width is positive to
	 * fieldZ, fieldX and fieldY. The bonus is added on top of the current stats, so each call
	 * stacks it again.
	 */
	private void applyEffects(int slot) {
		for (byte item = 0; item < party.items.length; item = (byte) (item + 1)) {
			if (party.items[item] != null)
				for (byte j = 0; j < party.items[item].data.length; j = (byte) (j + 1)) {
					if (party.items[item].width > 0) {
						switch (party.items[item].data[j]) {
						case 16:
							heroes[slot].fieldZ += party.items[item].values[j];
							break;
						case 15:
							heroes[slot].fieldX += party.items[item].values[j];
							break;
						case 1:
							heroes[slot].fieldY += party.items[item].values[j];
							break;
						}
					}
				}  
		} 
	}
	
	/**
	 * Reports whether any held item lists the effect code, whatever its width. It returns at the
	 * first match.
	 */
	private boolean hasEffect(int effect) {
		for (byte item = 0; item < party.items.length; item = (byte) (item + 1)) {
			if (party.items[item] != null)
				for (byte j = 0; j < party.items[item].data.length; j = (byte) (j + 1)) {
					if (party.items[item].data[j] == effect)
						return true; 
				}  
		} 
		return false;
	}
	
	/**
	 * Reloads title assets and restarts the track tied to mapIndex before switching to state 2.
	 * The second banner is reloaded only if it was released earlier.
	 */
	private void loadLevel2() {
		bgImage = null;
		loadTitleAssets();
		playTrack(GameConstants.TRACK_IDS[mapIndex]);
		if (bannerImages[1] == null)
			bannerImages[1] = loadImage(GameConstants.BASE_PATH + "/m" + 8); 
		setState((byte) 2);
	}
	
	private void loadTitleAssets() {
		images[1] = loadPng(GameConstants.BASE_PATH + "/title");
		// Images 170 and 171 load only once and stay in the shared table, while the title picture
		// and title.dat resource are loaded again on every call.
		if (ScreenEffects.images[170] == null)
			ScreenEffects.images[170] = loadImage(GameConstants.BASE_PATH + "/" + 170); 
		if (ScreenEffects.images[171] == null)
			ScreenEffects.images[171] = loadImage(GameConstants.BASE_PATH + "/" + 171); 
		ScreenEffects.loadResource(GameConstants.BASE_PATH + "/title.dat", 170);
		if (activeTrigger == null) {
			activeTrigger = new Sprite(170, 170);
			// Created once and centred on screen; with the 240 by 320 size it sits at 120, 160.
			activeTrigger.setTarget(screenWidth >> 1, screenHeight >> 1);
		} 
	}
	
	private void initAssets() {
		int num = 0;
		try {
			backgroundImage = loadImage("/mm_ha");
		} catch (Exception exception) {}
		// ScreenEffects takes the screen size before any of its resources are loaded.
		ScreenEffects.screenWidth = screenWidth;
		ScreenEffects.screenHeight = screenHeight;
		DataManager.loadRoles();
		String str = GameConstants.MAP_PATH + "/LV.dat";
		try {
			if ("a".getClass().getResourceAsStream(str) != null) {
				DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(str));
				// LV.dat starts with a record count, followed by four ints per record; a count of
				// 3 is followed by 12 ints. A missing file leaves intGrid as it was, and a read
				// error is caught and does not stop the later loaders.
				num = in.readInt();
				DataManager.intGrid = null;
				DataManager.intGrid = new int[num][4];
				for (int m = 0; m < num; m++) {
					DataManager.intGrid[m][0] = in.readInt();
					DataManager.intGrid[m][1] = in.readInt();
					DataManager.intGrid[m][2] = in.readInt();
					DataManager.intGrid[m][3] = in.readInt();
				} 
				in.close();
			} 
		} catch (Exception exception) {
			String str1 = "DataManager.initAllLV():" + exception;
		} 
		DataManager.loadEncounters();
		DataManager.loadEvents();
		DataManager.loadNodes();
		DataManager.loadEdges();
		DataManager.loadTiles();
		DataManager.loadTokens();
		// The shared tables are replaced here, before loadGameAssets fills them. Reversing the two
		// steps would drop the frames it just loaded.
		ScreenEffects.images = new Image['´'];
		ScreenEffects.resources = new SpriteData['´'];
		loadGameAssets();
		// The music arrays are all sized by enemyLimit, which playMusic then uses as its upper
		// bound on track indexes.
		flags2 = new boolean[enemyLimit];
		players = new Player[enemyLimit];
		volumeControls = new VolumeControl[enemyLimit];
	}
	
	private void loadGameAssets() {
		// One try covers every step, so an exception stops the rest of the loading and leaves the
		// later fields null.
		try {
			entryGrid = null;
			entryGrid = new Sprite[GameConstants.FRAME_SETS][];
			ScreenEffects.images[0 + GameConstants.FRAME_BASE] = null;
			ScreenEffects.images[0 + GameConstants.FRAME_BASE] = loadImage(GameConstants.FRAME_PATH + "/" + (0 + GameConstants.FRAME_BASE));
			ScreenEffects.images[6 + GameConstants.FRAME_BASE] = null;
			ScreenEffects.images[6 + GameConstants.FRAME_BASE] = loadImage(GameConstants.FRAME_PATH + "/" + (6 + GameConstants.FRAME_BASE));
			for (byte b = 0; b < GameConstants.FRAME_SETS; b = (byte) (b + 1)) {
				// Frame set b reads frame(b + 1).dat into slot b plus FRAME_BASE, so set 0 uses
				// frame1.dat. Each of its sprites starts on animation 0.
				ScreenEffects.loadResource(GameConstants.FRAME_PATH + "/frame" + (b + 1) + ".dat", b + GameConstants.FRAME_BASE);
				entryGrid[b] = new Sprite[GameConstants.FRAME_COUNTS[b]];
				for (byte b1 = 0; b1 < entryGrid[b].length; b1 = (byte) (b1 + 1)) {
					entryGrid[b][b1] = new Sprite(b + GameConstants.FRAME_BASE, b + GameConstants.FRAME_BASE);
					entryGrid[b][b1].setAnimation(0);
				} 
			} 
			bannerImages = null;
			bannerImages = new Image[2];
			bannerImages[0] = loadPng(GameConstants.BASE_PATH + "/m" + 0);
			bannerImages[1] = loadImage(GameConstants.BASE_PATH + "/m" + 8);
			ScreenEffects.images[148] = null;
			ScreenEffects.images[148] = loadImage(GameConstants.FRAME_PATH + "/148");
			ScreenEffects.loadResource(GameConstants.FRAME_PATH + "/152.dat", 152);
			background = null;
			background = new Sprite(152, 152);
			arrowImage = null;
			arrowImage = loadImage(GameConstants.FRAME_PATH + "/arr");
		} catch (Exception exception) {}
	}
	
	/**
	 * Returns null instead of throwing when loading fails, so callers must check the result.
	 */
	public final Image loadImage(String fileName) {
		Image img = null;
		try {
			img = loadPng2(fileName);
		} catch (Exception e) {
			String str = "loadImg pic_" + fileName + " error";
		} 
		return img;
	}
	
	/**
	 * Adds the .png extension to the given path and returns null if the image cannot be created.
	 */
	private static Image loadPng(String fileName) {
		Image img = null;
		try {
			img = Image.createImage(fileName + ".png");
		} catch (Exception e) {
			String str = "loadImg pic_" + fileName + " error";
		} 
		return img;
	}
	
	/**
	 * Any release clears the stored key, even if a different key is still held.
	 */
	protected final void keyReleased(int code) {
		keyCode = 0;
	}
	
	protected final void keyPressed(int code) {
		keyCode = Math.abs(code);
	}
	
	/**
	 * Repeats go through keyPressed, so a held key keeps setting the same code.
	 */
	protected final void keyRepeated(int code) {
		keyPressed(Math.abs(code));
	}
	
	private void setState(byte state) {
		// Only states 18 and 95 need setup. State 18 resets stage, and state 95 loads its banner
		// only once because the image is kept in a static field.
		switch (state) {
		case 18:
			stage = 0;
			break;

		case 95:
			try {
				if (bannerImage == null)
					bannerImage = Image.createImage("/gplus/moregame.png"); 
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		} 
		this.state = state;
	}
	
	// Plays a MIDI track, creating a new player when none is cached or the cached one is stale.
	private void playMusic(int index, int loop) {
		// Does nothing before initAssets has made the arrays, and for tracks beyond enemyLimit.
		if (players == null || index >= enemyLimit)
			return; 
		try {
			if (!debugMode) {
				// Changing tracks closes the old player first, so only one track holds a player at
				// a time.
				if (index != currentTrack)
					stopMusic(); 
				if (players[index] == null || flags2[index]) {
					players[index] = Manager.createPlayer(getClass().getResourceAsStream("music/" + index + ".dot"), "audio/midi");
					players[index].realize();
					players[index].prefetch();
					volumeControls[index] = (VolumeControl)players[index].getControl("VolumeControl");
					// The level is musicLength times 20; a new player also gets this canvas as
					// listener and has its stale flag cleared.
					volumeControls[index].setLevel(musicLength * 20);
					players[index].addPlayerListener(this);
					flags2[index] = false;
				} 
				enemyTurn = -1;
				if (enemyTurn != 0) {
					players[index].prefetch();
					players[index].start();
				} else {
					pauseMusic();
				} 
			} 
			// The track is recorded even in debug mode, so restartMusic and updateVolume later act
			// on it.
			currentTrack = index;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Closes and drops the current player so the next playMusic builds a new one.
	 */
	private void stopMusic() {
		if (players == null || currentTrack < 0)
			return; 
		try {
			if (players[currentTrack] != null) {
				players[currentTrack].stop();
				players[currentTrack].close();
				players[currentTrack] = null;
				System.gc();
			} 
			enemyTurn = 0;
		} catch (Exception exception) {}
	}
	
	/**
	 * Applies the musicLength volume to the current track's control, if one exists.
	 */
	private void updateVolume() {
		if (volumeControls == null || currentTrack < 0)
			return; 
		try {
			if (volumeControls[currentTrack] != null)
				volumeControls[currentTrack].setLevel(musicLength * 20); 
		} catch (Exception exception) {}
	}
	
	private void restartMusic() {
		if (!debugMode)
			playMusic(currentTrack, -1); 
	}
	
	/**
	 * Stops the player without closing it, so the cached player can be started again later.
	 */
	private void pauseMusic() {
		if (players == null || currentTrack < 0)
			return; 
		try {
			if (players[currentTrack] != null)
				players[currentTrack].stop(); 
		} catch (Exception exception) {}
	}
}

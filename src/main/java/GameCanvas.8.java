/*
 * A Canvas that runs both a map scene and a turn-based battle. On the map, initScene and exitScene
 * drive the party through GameState.move, and updateMonsters makes map sprites wander at random.
 * In battle, attackTarget picks the acting unit from activeSide and hands it to applySkill, which
 * writes the result into the target's index field and hp. updateAttackPhase steps an eight-tick
 * shake for the group chosen by targetIndex, and loadCharacterAsset loads the effect sprite.
 * applyStatusEffects counts down the timed slots that applySkill fills. These methods share
 * activeSide, targetIndex, actionType, animStep and activeEffect, so they must change in step with
 * one another.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static DataInputStream dataInput = null;
	private String loadTarget;

	private static int stateBattle = 7;

	private static int stateShop = 5;
	private static int keyDown = 2;
	private int blinkTick;

	// 运行线程
	private Thread gameThread;
	private long lastFrameTime;

	private long frameStartTime;
	private Random random = new Random();

	/**
	 * With screenHeight, this gives the screen size that initScene halves to find the screen
	 * centre; for example 240 >> 1 = 120.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static byte cellHeight3 = 18;
	private static byte baseSpeed = 100;
	private byte state;
	private byte subState;

	private boolean paused = false;
	private int keyCode;
	private Image backgroundImage;
	private static String gameName = "project_moon";
	private boolean loading;
	private int loadProgress;
	private Sprite[] playerSprites;
	private Sprite[] enemySprites;
	private StateCopy[] heroes;
	private StateCopy[] enemyStats;
	private Sprite hitSprite;
	private boolean paused2 = false;
	/**
	 * Animation id that updateMoveAnimation plays on the acting sprite while it travels to coords.
	 */
	private int actionState = 0;
	// 行动者（0、1、2）：我方；（3、4、5）：对方
	private int activeSide = -2;
	// 目标索引
	private int targetIndex = -2;
	// 已选择技能
	private int actionType = 0;
	// 移动目标地点坐标（x,y）
	private int[] coords = new int[2];
	// 动画帧
	private int animStep = 0;
	/**
	 * Null when the skill has no effect image; updateAttackPhase treats null the same as a
	 * finished effect.
	 */
	private Sprite activeEffect;
	private int comboCount;
	// 地图移动方向
	public int direction;
	public int gridRows = 4;
	/**
	 * Per-step offsets that updateMonsters gives to setTarget, while canMoveTo checks a full
	 * cellWidth and cellHeight ahead.
	 */
	private int animSpeed = 2;
	private int enemySpeedY = 1;
	/**
	 * Screen centre in map coordinates, set in initScene and passed again to party.move by
	 * exitScene.
	 */
	private int cameraTargetX;
	private int cameraTargetY;
	private GameState party;
	private int currentIndex;
	/**
	 * Set to 4 on even steps and 0 on odd steps during group skill 20, then forced back to 0 when
	 * the steps end.
	 */
	private int blinkState;
	public static boolean debugMode = false;
	/**
	 * Map sprites stepped by updateMonsters; a null array skips that method.
	 */
	private Sprite[] drawObjects;
	private int cellWidth;
	private int cellHeight;
	private int cameraX;
	private int cameraY;

	/**
	 * Sets up the map: the player faces type 3 in mode 0 (animation 0, facing right), and the
	 * camera target is the screen centre. For example, cameraX 0 gives x 120 and cameraY 0 gives y
	 * 160. The party then moves there with the true flag, the combo count resets, and the enemy at
	 * currentIndex loads.
	 */
	private void initScene() {
		setFacing(3, party.player, 0);
		direction = 3;
		 cameraTargetX = cameraX + (screenWidth >> 1);
		cameraTargetY = cameraY + (screenHeight >> 1);
		party.move(cameraTargetX, cameraTargetY, true, this);
		comboCount = 0;
		loadEnemy(currentIndex);
		StateCopy mapCopy = party.map;
		String label = "阿雷克";
		StateCopy mapAlias = mapCopy;
		mapCopy.label = label;
		// Item slot 0 gets a copy of node 5, and that copy's width is set to 1 without changing
		// DataManager.nodes.
		party.items[0] = DataManager.nodes[5].copy();
		ItemRecord item = party.items[0];
		int itemWidth = 1;
		ItemRecord itemAlias = item;
		item.width = itemWidth;
	}

	/**
	 * Nothing happens when there is no player sprite; otherwise its current animation restarts if
	 * it has finished, and the party moves to the same target with the false flag.
	 */
	private void exitScene() {
		if (party.player != null) {
			if (party.player.finished) {
				party.player.setAnimation(party.player.animId);
			}
			party.move(cameraTargetX, cameraTargetY, false, this);
		}
	}

	/**
	 * Only sprites with posY 1 and posX above 109 wander; every other sprite just loops its
	 * animation whenever it finishes.
	 */
	private void updateMonsters() {
		if (drawObjects != null)
			for (byte index = 0; index < drawObjects.length; index++) {
				if (drawObjects[index].posY == 1) {
					if (drawObjects[index].posX > 109) {
						// A new choice is made only when the current animation has finished and
						// blinkTick is a multiple of 10, which limits how often turns happen.
						if (drawObjects[index].finished && blinkTick % 10 == 0) {
							// Even choices only turn the sprite (facing 0 or 2). Odd choices also
							// step diagonally: x is negative when facing left, and y is positive
							// for facing 1 and negative for facing 3.
							int choice = randomInt(8);
							int facing = 0;
							switch (choice) {
							case 0:
								facing = 0;
								drawObjects[index].facingLeft = false;
								break;
							case 1:
								facing = 1;
								drawObjects[index].facingLeft = false;
								if (canMoveTo(drawObjects[index].targetX
										+ cellWidth, drawObjects[index].targetY
										+ cellHeight, false))
									drawObjects[index]
											.setTarget(
													drawObjects[index].targetX
															+ animSpeed,
													drawObjects[index].targetY
															+ enemySpeedY);
								break;
							case 2:
								facing = 2;
								drawObjects[index].facingLeft = false;
								break;
							case 3:
								facing = 3;
								drawObjects[index].facingLeft = false;
								if (canMoveTo(drawObjects[index].targetX
										+ cellWidth, drawObjects[index].targetY
										- cellHeight, false))
									drawObjects[index]
											.setTarget(
													drawObjects[index].targetX
															+ animSpeed,
													drawObjects[index].targetY
															- enemySpeedY);
								break;
							case 4:
								facing = 0;
								drawObjects[index].facingLeft = true;
								break;
							case 5:
								facing = 1;
								drawObjects[index].facingLeft = true;
								if (canMoveTo(drawObjects[index].targetX
										- cellWidth, drawObjects[index].targetY
										+ cellHeight, false))
									drawObjects[index]
											.setTarget(
													drawObjects[index].targetX
															- animSpeed,
													drawObjects[index].targetY
															+ enemySpeedY);
								break;
							case 6:
								facing = 2;
								drawObjects[index].facingLeft = true;
								break;
							case 7:
								facing = 3;
								drawObjects[index].facingLeft = true;
								if (canMoveTo(drawObjects[index].targetX
										- cellWidth, drawObjects[index].targetY
										- cellHeight, false))
									drawObjects[index]
											.setTarget(
													drawObjects[index].targetX
															- animSpeed,
													drawObjects[index].targetY
															- enemySpeedY);
								break;
							}

							// The chosen facing doubles as the animation id, so animIds 1 and 3
							// mark a walking sprite in the branch below.
							drawObjects[index].setAnimation(facing);
						} else {
							// While a walking animation is still playing, the sprite keeps
							// stepping along the same diagonal, as long as canMoveTo allows the
							// cell ahead.
							switch (drawObjects[index].animId) {
							case 1:
								if (drawObjects[index].facingLeft) {
									if (canMoveTo(drawObjects[index].targetX
											- cellWidth,
											drawObjects[index].targetY
													+ cellHeight, false))
										drawObjects[index]
												.setTarget(
														drawObjects[index].targetX
																- animSpeed,
														drawObjects[index].targetY
																+ enemySpeedY);
								} else {
									if (canMoveTo(drawObjects[index].targetX
											+ cellWidth,
											drawObjects[index].targetY
													+ cellHeight, false))
										drawObjects[index]
												.setTarget(
														drawObjects[index].targetX
																+ animSpeed,
														drawObjects[index].targetY
																+ enemySpeedY);
								}
								break;
							case 3:
								if (drawObjects[index].facingLeft) {
									if (canMoveTo(drawObjects[index].targetX
											- cellWidth,
											drawObjects[index].targetY
													- cellHeight, false))
										drawObjects[index]
												.setTarget(
														drawObjects[index].targetX
																- animSpeed,
														drawObjects[index].targetY
																- enemySpeedY);
								} else {
									if (canMoveTo(drawObjects[index].targetX
											+ cellWidth,
											drawObjects[index].targetY
													- cellHeight, false))
										drawObjects[index]
												.setTarget(
														drawObjects[index].targetX
																+ animSpeed,
														drawObjects[index].targetY
																- enemySpeedY);
								}
								break;
							}
						}
					}
				} else if (drawObjects[index].finished) {
					drawObjects[index]
							.setAnimation(drawObjects[index].animId);
				}
			}
	}

	/** 设置精灵的朝向和对应动画 */
	private static void setFacing(final int type, Sprite sprite,int modeasd) {
		int anim = 0;
		switch (type) {
		case 0:
			if (modeasd == 0)
				anim = 2;
			else
				anim = 3;
			sprite.facingLeft = false;
			break;
		case 1:
			if (modeasd == 0)
				anim = 0;
			else
				anim = 1;
			sprite.facingLeft = true;
			break;
		case 2:
			if (modeasd == 0)
				anim = 2;
			else
				anim = 3;
			sprite.facingLeft = true;
			break;
		case 3:
			if (modeasd == 0)
				anim = 0;
			else
				anim = 1;
			sprite.facingLeft = false;
			break;
		}
		// 设置对应的动画
		if (sprite.animId != anim) {
			sprite.setAnimation(anim);
		}
	}

	/**
	 * 更新所有状态计数，刷新角色属性
	 */
	private static void applyStatusEffects(StateCopy unit) {
		for (byte index = 0; index < unit.slots.length; index++) {
			switch (index + 1) {
			case 1:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					// With baseAttack 100: 100 + (15 + 5) = 120.
					unit.attack = unit.baseAttack + (unit.baseAttack * 15 / 100 + 5);
				} else if (unit.slots[index] == 0 && unit.slots[3] == 0
						&& unit.slots[5] == 0 && unit.slots[6] == 0)
					unit.attack = unit.baseAttack;
				break;
			case 2:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					// With limit 200: 200 + (40 + 50) = 290.
					unit.effectiveLimit = unit.limit + (unit.limit * 20 / 100 +50);
				} else if (unit.slots[index] == 0 && unit.slots[4] == 0
						&& unit.slots[6] == 0)
					unit.effectiveLimit = unit.limit;
				break;
			case 3:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					// With baseDefense 50 and defenseBonus 10: 50 + (6 + 2) = 58.
					unit.defense = unit.baseDefense
							+ ((unit.baseDefense + unit.defenseBonus) * 10 / 100 + 2);
				} else if (unit.slots[index] == 0 && unit.slots[6] == 0)
					unit.defense = unit.baseDefense;
				break;
			case 4:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					unit.attack = unit.baseAttack - (unit.baseAttack * 15 / 100 + 5);
				} else if (unit.slots[index] == 0 && unit.slots[0] == 0
						&& unit.slots[5] == 0 && unit.slots[6] == 0)
					unit.attack = unit.baseAttack;
				break;
			case 5:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					// With limit 200: max(200 - 110, 1) = 90; the floor keeps the value at 1 or
					// more.
					unit.effectiveLimit = Math.max(unit.limit - (unit.limit * 30 / 100 +50), 1);
				} else if (unit.slots[index] == 0 && unit.slots[1] == 0
						&& unit.slots[6] == 0)
					unit.effectiveLimit = unit.limit;
				break;

			case 6:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					// With baseAttack 100, frailMode gives 100 - (12 << 1) = 76; otherwise the
					// result is 88.
					if (unit.mode == BattleData.frailMode) {
						unit.attack = unit.baseAttack - ((unit.baseAttack * 10 / 100 + 2) << 1);
					} else {
						unit.attack = unit.baseAttack - (unit.baseAttack * 10 / 100 + 2);
					}
				} else if (unit.slots[index] == 0 && unit.slots[0] == 0
						&& unit.slots[3] == 0 && unit.slots[6] == 0)
					unit.attack = unit.baseAttack;

				break;
			// Slot 6 raises all three stats, so its restore waits until slots 0 to 5 are all zero.
			case 7:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					unit.attack = unit.baseAttack
							+ (unit.baseAttack * 10 / 100);
					unit.effectiveLimit = unit.limit + (unit.limit * 20 / 100);
					unit.defense = unit.baseDefense
							+ (unit.baseDefense * 10 / 100);
				} else if (unit.slots[index] == 0 && unit.slots[0] == 0
						&& unit.slots[1] == 0 && unit.slots[2] == 0
						&& unit.slots[3] == 0 && unit.slots[4] == 0
						&& unit.slots[5] == 0) {
					unit.attack = unit.baseAttack;
					unit.effectiveLimit = unit.limit;
					unit.defense = unit.baseDefense;
				}
				break;

			// Slots 11 and 20 are never decremented, so a value of -1 from applySkill holds
			// actionGauge at 0 until the slot is cleared.
			case 12:
				if (unit.slots[index] != 0)
					unit.actionGauge = 0;
				break;
			case 13:
				// Slots 12 and 18 hold the gauge at 0 only while their countdown lasts.
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					unit.actionGauge = 0;
				}
				break;
			case 19:
				if (unit.slots[index] > 0) {
					unit.slots[index]--;
					unit.actionGauge = 0;
				}
				break;
			case 21:
				if (unit.slots[index] != 0)
					unit.actionGauge = 0;
				break;
			}
		}
	}

	/**
	 * Positive index is damage, negative index is healing, and -30000 marks a miss. At the end the
	 * result is subtracted from hp, and callers reset index to 0 after the animation.
	 */
	private void applySkill(StateCopy target, StateCopy user) {
		// 对目标结算技能效果
		switch (actionType) {
		case 0:
			StateCopy userCopy = user;
			int userAttack = user.attack;
			StateCopy userCopy2 = user;
			int attackPower = userAttack
					+ user.attackBonus ; 
			StateCopy targetCopy = target;
			int targetDefense = target.defense ;
			StateCopy targetCopy2 = target;
			int defenseValue = targetDefense
					+ target.defenseBonus ;
			int attackValue = attackPower;
			GameCanvas canvas = this;
			// Each added term is 1 only when randomInt returns 10 or more, so the base is 8 to 10.
			int damageBase = 8 + canvas.randomInt(11) * 10 / 100
					+ canvas.randomInt(11) * 10 / 100;
			// The difference times 5, then divided by 10 and rounded up. For example, attack 30
			// against defense 17 gives 65, then 7, then max(7 * 8 / 10, 1) = 5. A negative
			// difference falls to the floor of 1.
			int scaled = (attackValue - defenseValue) * 10 >> 1;
			int rounded = (scaled % 10 > 0 ? scaled + 10 : scaled) / 10;
			target.index = Math.max(rounded * damageBase / 10, 1);
			if (target.slots[2] > 0) {
				StateCopy userAlias = user;
				// Cuts damage to three quarters, and only when the target's slot 2 is active and
				// the user is in guardedMode.
				if (user.mode == BattleData.guardedMode)
					target.index = Math.max(target.index * 3 / 4, 1);
			}
			// The miss chance itself is random: a roll under 100 is compared with a threshold of 0
			// to 19, so a miss becomes more likely when that threshold rolls high.
			int hitRoll = randomInt(20);
			if (randomInt(100) < hitRoll)
				target.index = -30000;
			// Only real damage plays the hit sprite and sets paused2.
			if (target.index > 0) {
				hitSprite.setAnimation(0);
				paused2 = true;
			}
			break;
		case 1:
			// Cases 1 to 7 start the countdown in slot n - 1 that applyStatusEffects consumes.
			target.slots[actionType - 1] = 300;
			break;
		case 2:
			target.slots[actionType - 1] = 300;
			break;
		case 3:
			target.slots[actionType - 1] = 300;
			break;
		case 4:
			target.slots[actionType - 1] = 300;
			break;
		case 5:
			target.slots[actionType - 1] = 300;
			break;
		case 6:
			target.slots[actionType - 1] = 300;
			break;
		case 7:
			target.slots[actionType - 1] = 400;
			break;
		case 8:
			// Heals 20 percent of maxHp (maxHp 150 gives 30). Effect 13 doubles this, but only for
			// heroes[0].
			target.index = -Math.max((target.maxHp << 1) / 10, 1);
			if (target == heroes[0] && hasEffect(13)) {
				target.index <<= 1;
			}
			break;
		case 9:
			// Clears the raising slots 0, 1, 2 and 6, while case 10 clears the lowering slots 3, 4
			// and 5.
			target.slots[0] = 0;
			target.slots[1] = 0;
			target.slots[2] = 0;
			target.slots[6] = 0;
			break;
		case 10:
			target.slots[3] = 0;
			target.slots[4] = 0;
			target.slots[5] = 0;
			break;
		case 11:
			// Damage of hp - 1 leaves the target at exactly 1 hp.
			target.index = target.hp - 1;
			break;
		case 12:
			target.slots[11] = -1;
			break;
		case 13:
			// Sizes 40 and 20 give 10 * (5 + 4) = 90 ticks; effect 9 makes heroes[0] immune.
			target.slots[12] = 10 * (5 + (user.size - target.size) / 5);
			if (target == heroes[0] && hasEffect(9))
				target.slots[12] = 0;
			break;
		case 14:
			target.index = Math.max((user.attack << 2) / 10, 1);
			if (target.slots[2] > 0) {
				target.index >>= 1;
			}
			break;
		case 15:
			target.index = Math.max(user.attack * 3 / 10, 1);
			if (target.slots[2] > 0) {
				target.index >>= 1;
			}
			break;
		case 16:
			target.actionGauge = 0;
			break;
		case 17:
			target.index = Math.max((user.attack << 1) / 10, 1);
			break;
		case 18:
			target.index = Math.max(user.attack * 3 / 10, 1);
			break;
		case 19:
			// Size 40 gives a 12 percent chance and lasts 50 * (3 - 1) = 100 ticks.
			if (randomInt(100) < 10 + 100 / target.size) {
				target.slots[18] = 50 * (3 - target.size / 40);
			}
			break;
		case 20:
			StateCopy targetAlias = target;
			if (target.tag == 0) {
				// Acts only on targets with tag 0: deals 5 percent of attack plus 5, and halves
				// the action gauge.
				target.index = Math.max(user.attack * 5 / 100 + 5, 1);
				target.actionGauge >>= 1;
			}
			break;
		case 21:
			target.slots[20] = -1;
			break;
		case 22:
			target.index = Math.max(user.attack / 10, 1);
			break;
		case 23:
			target.index = -Math.max(target.maxHp * 3 / 10, 1);
			break;
		case 24:
			target.index = Math.max(1, target.hp / 3);
			break;
		case 25:
			target.index = Math.max(1, target.hp >> 1);
			break;
		case 26:
			target.index = Math.max(user.attack * 12 / 10, 1);
			break;
		default:
		}

		// A miss leaves hp alone; otherwise hp is clamped to the range 0 to maxHp, so healing
		// cannot go past maxHp.
		if (target.index != -30000)
			target.hp = Math.min(Math.max(target.hp - target.index, 0),
					target.maxHp);
	}

	/**
	 * Every hero side (0 to 2) uses heroes[0]'s stats as the user, while enemies use their own
	 * entry.
	 */
	private void attackTarget(StateCopy target) {
		switch (activeSide) {
		case 0:
		case 1:
		case 2:
			applySkill(target, heroes[0]);
			break;
		case 3:
		case 4:
		case 5:
			applySkill(target, enemyStats[activeSide - 3]);
			break;
		}
	}

	private void updateAttackPhase() {
		// Each branch applies the skill once at the start, then waits for the animation and the
		// effect before clearing index and calling resolveBattle.
		switch (targetIndex) {
		case 0:
			// Hero 0 reacts with its own animation instead of shaking. animId 0 means the hit has
			// not been applied yet, and the reaction chosen depends on which side attacked.
			if (playerSprites[0].animId == 0) {
				if (activeSide < 3) {
					attackTarget(heroes[0]);
					playerSprites[0].setAnimation(BattleData.byAllyAnim);

				} else {
					attackTarget(heroes[0]);
					playerSprites[0].setAnimation(BattleData.byEnemyAnim);
				}
				loadCharacterAsset(BattleData.heroPositions[0][0], BattleData.heroPositions[0][1]);
				if (activeEffect != null && activeEffect.finished)
					activeEffect.setAnimation(activeEffect.animId);
			} else if (animStep < 8) {
				animStep++;
				return;
			} else if (playerSprites[0].finished && animStep == 8
					&& ((activeEffect != null && activeEffect.finished) || activeEffect == null)) {
				activeEffect = null;
				animStep = 0;
				playerSprites[0].setAnimation(0);
				heroes[0].index = 0;
				resolveBattle();
			}
			break;
		case 1:
		case 2:
			if (animStep < 8) {
				// Alternating x by 2 pixels on every step makes the target shake for eight ticks.
				if (animStep % 2 == 0)
					playerSprites[targetIndex].setTarget(
							BattleData.heroPositions[targetIndex][0],
							BattleData.heroPositions[targetIndex][1]);
				else
					playerSprites[targetIndex].setTarget(
							BattleData.heroPositions[targetIndex][0] + 2,
							BattleData.heroPositions[targetIndex][1]);

				if (animStep == 0) {
					attackTarget(heroes[targetIndex]);
					loadCharacterAsset(BattleData.heroPositions[targetIndex][0],
							BattleData.heroPositions[targetIndex][1]);
				}
				animStep++;
				// An effect that has already finished right after the first step is restarted so
				// it gets played.
				if (activeEffect != null && activeEffect.finished
						&& animStep == 1)
					activeEffect.setAnimation(activeEffect.animId);
			} else if ((activeEffect != null && activeEffect.finished)
					|| activeEffect == null) {
				activeEffect = null;
				playerSprites[targetIndex].setTarget(BattleData.heroPositions[targetIndex][0],
						BattleData.heroPositions[targetIndex][1]);
				animStep = 0;
				heroes[targetIndex].index = 0;
				resolveBattle();
			}
			break;
		case 3:
		case 4:
		case 5:
			if (animStep < 8) {
				if (animStep % 2 == 0)
					enemySprites[targetIndex - 3].setTarget(BattleData.enemyPositions[targetIndex - 3][0],
							BattleData.enemyPositions[targetIndex - 3][1]);
				else
					enemySprites[targetIndex - 3].setTarget(BattleData.enemyPositions[targetIndex - 3][0] + 2,
							BattleData.enemyPositions[targetIndex - 3][1]);

				if (animStep == 0) {
					attackTarget(enemyStats[targetIndex - 3]);
					loadCharacterAsset(BattleData.enemyPositions[targetIndex - 3][0],
							BattleData.enemyPositions[targetIndex - 3][1]);
				}
				animStep++;
				if (activeEffect != null && activeEffect.finished
						&& animStep == 1)
					activeEffect.setAnimation(activeEffect.animId);
			} else if ((activeEffect != null && activeEffect.finished)
					|| activeEffect == null) {
				activeEffect = null;
				enemySprites[targetIndex - 3].setTarget(BattleData.enemyPositions[targetIndex - 3][0],
						BattleData.enemyPositions[targetIndex - 3][1]);
				animStep = 0;
				enemyStats[targetIndex - 3].index = 0;
				resolveBattle();
			}
			break;
		case 6:
			if (animStep < 8) {
				for (byte index = 0; index < playerSprites.length; index++) {
					if (playerSprites[index] != null) {
						if (animStep % 2 == 0)
							playerSprites[index].setTarget(BattleData.heroPositions[index][0],
									BattleData.heroPositions[index][1]);
						else
							playerSprites[index].setTarget(
									BattleData.heroPositions[index][0] + 2,
									BattleData.heroPositions[index][1]);
						if (animStep == 0) {
							attackTarget(heroes[index]);
						}

						// Only heroes[0].index survives until the end of the animation; the other
						// heroes' results are cleared at once.
						if (index != 0)
							heroes[index].index = 0;
					}
				}

				// The shared effect is drawn once, at hero 0's home position.
				if (animStep == 0)
					loadCharacterAsset(BattleData.heroPositions[0][0], BattleData.heroPositions[0][1]);
				if (actionType == 20)
					if (animStep % 2 == 0)
						blinkState = 4;
					else
						blinkState = 0;
				animStep++;
			} else {
				blinkState = 0;
				if ((activeEffect != null && activeEffect.finished)
						|| activeEffect == null) {
					activeEffect = null;
					for (byte index = 0; index < playerSprites.length; index++) {
						if (playerSprites[index] != null) {
							playerSprites[index].setTarget(BattleData.heroPositions[index][0],
									BattleData.heroPositions[index][1]);
							heroes[index].index = 0;
						}
					}
					animStep = 0;
					resolveBattle();
				}
			}
			break;
		case 7:
			if (animStep < 8) {
				for (byte index = 0; index < enemySprites.length; index++) {
					// Enemy slots need both a sprite and stats, so empty slots are skipped
					// throughout.
					if (enemySprites[index] != null && enemyStats[index] != null) {
						if (animStep % 2 == 0)
							enemySprites[index].setTarget(BattleData.enemyPositions[index][0],
									BattleData.enemyPositions[index][1]);
						else
							enemySprites[index].setTarget(BattleData.enemyPositions[index][0] + 2,
									BattleData.enemyPositions[index][1]);

						if (animStep == 0) {
							attackTarget(enemyStats[index]);
						}
					}
				}

				// The shared effect is placed at enemy slot 0's position, even when that slot is
				// empty.
				if (animStep == 0)
					loadCharacterAsset(BattleData.enemyPositions[0][0], BattleData.enemyPositions[0][1]);
				if (actionType == 20)
					if (animStep % 2 == 0)
						blinkState = 4;
					else
						blinkState = 0;
				animStep++;
			} else {
				blinkState = 0;
				if ((activeEffect != null && activeEffect.finished)
						|| activeEffect == null) {
					activeEffect = null;
					for (byte index = 0; index < enemySprites.length; index++) {
						if (enemySprites[index] != null && enemyStats[index] != null) {
							enemySprites[index].setTarget(BattleData.enemyPositions[index][0],
									BattleData.enemyPositions[index][1]);
							enemyStats[index].index = 0;
						}
					}
					animStep = 0;
					resolveBattle();
				}
			}
			break;
		}
	}

	/**
	 * Image slots 46 to 70 are released first, so only the newest effect's images stay loaded. The
	 * plain attack, or a skill mapped to -1, leaves activeEffect null.
	 */
	private void loadCharacterAsset(int targetX, int targetY) {
		activeEffect = null;
		for (byte index = 46; index < 71; index++) {
			ScreenEffects.images[index] = null;
		}

		if (actionType > 0) {
			if (BattleData.skillEffects[actionType - 1] != -1) {

				// Effect 59 builds its sprite with type 14 and plays animation 1 for skill 14;
				// every other effect uses actionType as the type and plays animation 0.
				if (BattleData.skillEffects[actionType - 1] == 59) {
					ScreenEffects.images[BattleData.skillEffects[actionType - 1]] = loadImage(BattleData.effectFolder + "/"
							+ BattleData.skillEffects[actionType - 1]);
					ScreenEffects.loadResource(BattleData.effectFolder + "/"
							+ BattleData.skillEffects[actionType - 1] + ".dat",
							BattleData.skillEffects[actionType - 1]);
					activeEffect = new Sprite(14, BattleData.skillEffects[actionType - 1]);
					activeEffect.setTarget(targetX, targetY);
					if (actionType == 14)
						activeEffect.setAnimation(1);
					else
						activeEffect.setAnimation(0);
				} else {
					ScreenEffects.images[BattleData.skillEffects[actionType - 1]] = loadImage(BattleData.effectFolder + "/"
							+ BattleData.skillEffects[actionType - 1]);
					ScreenEffects.loadResource(BattleData.effectFolder + "/"
							+ BattleData.skillEffects[actionType - 1] + ".dat",
							BattleData.skillEffects[actionType - 1]);
					activeEffect = new Sprite(actionType, BattleData.skillEffects[actionType - 1]);
					activeEffect.setAnimation(0);
					activeEffect.setTarget(targetX, targetY);
				}
			}
		}
	}
 


	/**
	 * Idle means the move has not started, so the sprite is sent to coords. When that animation
	 * finishes, the sprite returns home, goes idle and sets subState to 2.
	 */
	private void updateMoveAnimation() {

		switch (activeSide) {
		case 0:
		case 1:
		case 2:
			if (playerSprites[activeSide].animId == 0) {
				playerSprites[activeSide].setTarget(
						coords[0], coords[1]);
				playerSprites[activeSide].setAnimation(actionState);
			} else if (playerSprites[activeSide].finished) {
				playerSprites[activeSide].setTarget(
						BattleData.heroPositions[activeSide][0],
						BattleData.heroPositions[activeSide][1]);
				playerSprites[activeSide].setAnimation(0);
				subState = 2;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (enemySprites[activeSide - 3].animId == 0) {
				enemySprites[activeSide - 3].setTarget(coords[0],
						coords[1]);
				enemySprites[activeSide - 3].setAnimation(actionState);
			} else if (enemySprites[activeSide - 3].finished) {
				enemySprites[activeSide - 3].setTarget(
						BattleData.enemyPositions[activeSide - 3][0],
						BattleData.enemyPositions[activeSide - 3][1]);
				enemySprites[activeSide - 3].setAnimation(0);
				subState = 2;
			}
			break;
		}
	}

	/**
	 * slot is 1-based, so slot 1 tests slots[0]. Returns the first non-null unit whose slot is
	 * zero, or -1 if there is none.
	 */
	static private int findIdleIndex(StateCopy[] units, int slot) {
		byte found = -1;
		for (byte index = 0; index < units.length; index++) {
			if (units[index] != null && units[index].slots[slot - 1] == 0) {
				found = index;
				break;
			}
		}
		return found;
	}

	/**
	 * Keeps the first unit on a tie. Returns 0 when no unit has hp above 0, even if units[0] is
	 * null.
	 */
	static private int findStrongestIndex(StateCopy[] units) {
		byte best = 0;
		int bestValue = 0;
		for (byte index = 0; index < units.length; index++) {
			StateCopy unit;
			if (units[index] != null && (unit = units[index]).hp > bestValue) {
				StateCopy unitCopy;
				bestValue = (unitCopy = units[index]).hp;
				best = index;
			}
		}
		return best;
	}

	/**
	 * A best value of 0 counts as no pick yet, so a unit at 0 hp is replaced by the next non-null
	 * unit. For example, hp values [0, 50, 30] give index 2.
	 */
	static private int findWeakestIndex(StateCopy[] units) {
		byte best = 0;
		int bestValue = 0;
		for (byte index = 0; index < units.length; index++) {
			StateCopy unit;
			if (units[index] != null
					&& (bestValue == 0 || (unit = units[index]).hp < bestValue)) {
				StateCopy unitCopy;
				bestValue = (unitCopy = units[index]).hp;
				best = index;
			}
		}
		return best;
	}

	/**
	 * Skill 2 needs at least one of slots 0 to 2 to be nonzero. Skill 3 needs hp at or below a
	 * quarter of maxHp (maxHp 200 allows up to 50). Every other skill is always allowed.
	 */
	static private boolean canUseSkill(int skill, StateCopy unit) {
		boolean valid = true;
		switch (skill) {
		case 2:
			if (unit.slots[0] == 0 && unit.slots[1] == 0 && unit.slots[2] == 0)
				valid = false;
			break;
		case 3:
			StateCopy unitCopy = unit;
			int hp = unit.hp;
			StateCopy unitCopy2 = unit;
			if (hp > unit.maxHp >> 2)
				valid = false;
			break;
		}
		return valid;
	}

}

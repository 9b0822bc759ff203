/*
 * Runs the game's frame loop as a state machine on its own thread. Each frame stamps the start
 * time and advances a wrapping blink counter. It then dispatches on the top-level state, and on
 * subState inside battle, shop, storage, save and party screens. Each handler reads the single
 * buffered keyCode and usually clears it, so one key press acts once. Every frame then calls
 * handleStateChange, repaints synchronously and waits out the rest of baseSpeed milliseconds. When
 * paused becomes true the loop ends, music stops and the application quits, first calling
 * openDownloadPage if exitFlag is set.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * As a Runnable, run is the whole frame loop. The Canvas side supplies repaint and
 * serviceRepaints, which the loop calls at the end of every frame to draw the current state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static DataInputStream dataInput = null;
   // mapped key codes
   private static int keySoftLeft = 6;
   /**
    * The mapped codes are tested next to raw keypad codes: 50 is '2', 56 is '8', 52 is '4', 54 is
    * '6', 53 is '5', 35 is '#' and 42 is '*'. So both the digit keys and the mapped direction and
    * soft keys drive every menu.
    */
   private static int keySoftRight = 7;
   private static int keyFire = 5;
   private static int keyUp = 1;
   private static int keyDown = 2;
   private static int keyLeft = 3;
   private static int keyRight = 4;
   /**
    * Incremented once per frame and reset to 0 after reaching 30240. The map state reads it as
    * blinkTick % 200 / 100 to flip a hint animation every 100 frames.
    */
   private int blinkTick;
   private Thread gameThread;
   /**
    * lastFrameTime is taken at the top of each frame, and frameElapsed is measured after the
    * repaint. Together they set how long the loop waits before the next frame.
    */
   private long lastFrameTime;
   private long frameElapsed;
   private Random random = new Random();
   /**
    * Font.getFont(0, 0, 8) asks for the system face, plain style and small size in MIDP terms.
    */
   private static Font font = Font.getFont(0, 0, 8);
   /**
    * Default screen size, used to place dialog and hint animations, for example (screenWidth >> 1)
    * - 7 = 113 for a 240-pixel width.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private static byte tileWidth = 18;
   private static byte tileHeight = 18;
   /**
    * Target frame length in milliseconds. A frame that finishes early waits the remainder, so the
    * loop runs at most about ten frames per second.
    */
   private static byte baseSpeed = 100;
   /**
    * state selects the top-level handler in run. subState selects the step inside a screen.
    * previousState is the return target that states 12, 14, 23, 28 and 30 restore with setState.
    */
   private byte state;
   private byte previousState;
   private byte subState;
   /**
    * The loop condition: once true, run leaves the loop at the next frame boundary and quits the
    * application.
    */
   private boolean paused = false;
   public static Graphics graphics;
   /**
    * Saved before entering pause state 25 from battle or the map, so soft-right in state 25 can
    * return to exactly that state.
    */
   private byte pendingState;
   private int menuCursor = 0;
   /**
    * The one pending key for this frame. Handlers compare it against raw and mapped codes and then
    * set it to 0, so a key cannot trigger two handlers or repeat on the next frame.
    */
   private int keyCode;
   private static String gameName = "project_moon";
   private boolean loading;
   private int loadProgress;
   private String loadTarget;
   private RepaintThread loader;
   private Sprite[] playerSprites;
   private Sprite[] enemySprites;
   private StateCopy[] heroes;
   private StateCopy[] enemyStats;
   private Sprite cursorSprite;
   private Sprite background;
   private String message;
   private boolean popupShown;
   private boolean dialogShown;
   private int expGained;
   private int expGain;
   private int battleReward;
   private int battleItemReward;
   private Image iconImage;
   private int selectedIndex = 0;
   private int actionState = 0;
   /**
    * activeSide indexes heroes and playerSprites for the acting unit. targetIndex is set to 3 +
    * enemy slot when an enemy is picked, so enemy slot 1 becomes 4. Both start at -2 before any
    * battle.
    */
   private int activeSide = -2;
   private int targetIndex = -2;
   private int turnCounter = 0;
   /**
    * Two-element x, y buffer filled from a sprite's target position just before subState 1 starts
    * an action animation.
    */
   private int[] coords = new int[2];
   private int[] enemyIds;
   private int[] enemyLevels;
   private boolean refreshNeeded;
   private int[] skillIds;
   private Sprite activeEffect;
   private int bagIndex;
   private boolean inputLocked;
   private int eventPhase;
   public int direction;
   /**
    * Camera step per frame of a map move, 8 across and 4 down. This 2:1 ratio matches the diagonal
    * moves taken in the map state.
    */
   public int stepX = 8;
   public int stepY = 4;
   private int cameraTargetX;
   private int cameraTargetY;
   private GameState party;
   private int pageCount;
   private int pageIndex;
   private int backSlot;
   private boolean messageActive;
   private byte[] flags;
   private int maxGold;
   private boolean mapReady;
   private boolean actionRunning;
   private boolean inCutscene;
   private boolean aboutOpen;
   private boolean inBattle;
   private int cursorA;
   private int cursorB;
   private boolean bossMode;
   private boolean cleared;
   private int actionCount;
   private int tutorialStep;
   private int stageId;
   private boolean stageEntered;
   private int eventCursor;
   private Sprite[][] entryGrid;
   private int listRow;
   private boolean purchased;
   private int pendingItemId;
   private int pendingItemCount;
   private int shopIndex;
   private int shopTab;
   private int[] shopItems;
   private String shopMessage;
   private int storageIndex;
   private int storageTab;
   private int[] storageItems;
   private String storageMessage;
   private boolean confirmYes;
   private int menuMode;
   private int detailIndex;
   private int escapeResult;
   private String escapeMessage;
   private boolean escapeBlocked;
   private boolean itemInfoShown;
   public static boolean soundEnabled;
   private int optionRow;
   private int volume;
   private int returnStage;
   private int mazeFloor;
   /**
    * Used to probe the neighbouring cell in canMoveTo before a step is accepted. The camera target
    * itself moves by stepX and stepY instead.
    */
   private int cellWidth;
   private int cellHeight;
   /**
    * Checked once after the frame loop ends; when true, openDownloadPage runs before quitApp.
    */
   private static boolean exitFlag = false;

   /**
    * Loops one frame per pass until paused is set. Any exception thrown inside the loop also ends
    * it. In both cases execution continues to the exit calls after the try block.
    */
   public final void run() {
      try {
         while(!paused) {
            lastFrameTime = System.currentTimeMillis();
            // Wraps the counter instead of letting it grow forever. 30240 is divisible by 200, so
            // the 100-frame blink phase still lines up after the reset.
            if(blinkTick < 30240) {
               ++blinkTick;
            } else {
               blinkTick = 0;
            }

            // States without a case, 3, 6, 15, 24 and any other value, fall to the default and do
            // nothing that frame apart from the common repaint and wait.
            switch(state) {
            // Boot state: a loading screen covers loadGameData, then the loop moves to state 22.
            // keyCode is cleared so a key pressed during loading is not read by the next state.
            case 0:
               startLoading("读取中");
               loadGameData();
               setState((byte)22);
               stopLoading();
               keyCode = 0;
               break;
            case 1:
               // Enemy units then player units are updated every battle frame before input is
               // read, so animations advance even while a menu waits for keys.
               updateEnemyUnits();
               updatePlayerUnits();
               // Soft-right opens pause state 25 from battle, except in the listed subStates.
               // Those are the item, message, command, skill, escape, shop and target screens,
               // where soft-right means back or is ignored. stopMusic runs on entry, and
               // pendingState remembers where to return.
               if(keyCode == keySoftRight && subState != 7 && subState != 16 && subState != 17 && subState != 18 && subState != 19 && subState != 21 && subState != 22 && subState != 23 && subState != 4 && subState != 5) {
                  pendingState = state;
                  setState((byte)25);
                  stopMusic();
                  keyCode = 0;
               }

               switch(subState) {
               case 0:
                  selectUnitUnderCursor();
                  break;
               case 1:
                  updateMoveAnimation();
                  break;
               case 2:
                  updateAttackPhase();
                  break;
               case 3:
                  updateTurn();
                  break;
               // Target choice for the acting hero. '2' or up calls moveSelection(0), and '8' or
               // down calls moveSelection(1). Fire, '5' or soft-left accepts only a slot whose
               // stats and sprite both exist. Soft-right goes back to command menu 18 with cursor
               // 0 for side 0 and 1 otherwise.
               case 4:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode != 53 && keyCode != keyFire && keyCode != keySoftLeft) {
                           if(keyCode == keySoftRight) {
                              if(activeSide == 0) {
                                 selectedIndex = 0;
                              } else {
                                 selectedIndex = 1;
                              }

                              subState = 18;
                           }
                        } else if(this.enemyStats[this.selectedIndex] != null && this.enemySprites[this.selectedIndex] != null) {
                           // Enemy targets are numbered from 3, so enemy slot 0 becomes target 3.
                           // actionStep is reset so the action animation in subState 1 starts from
                           // its first step.
                           this.targetIndex = 3 + this.selectedIndex;
                           this.heroes[this.activeSide].actionStep = 0;
                           this.subState = 1;
                        }
                     } else {
                        this.moveSelection(1);
                     }
                  } else {
                     this.moveSelection(0);
                  }
                  break;
               // Same target choice as subState 4, but it also seeds coords 25 pixels left of and
               // 10 below the chosen enemy's target. It always resets heroes[0] rather than the
               // active side.
               case 5:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode != 53 && keyCode != keyFire && keyCode != keySoftLeft) {
                           if(keyCode == keySoftRight) {
                              if(this.activeSide == 0) {
                                 this.selectedIndex = 0;
                              } else {
                                 this.selectedIndex = 1;
                              }

                              this.subState = 18;
                           }
                        } else if(this.enemyStats[this.selectedIndex] != null && this.enemySprites[this.selectedIndex] != null) {
                           this.targetIndex = 3 + this.selectedIndex;
                           this.coords[0] = this.enemySprites[this.selectedIndex].targetX - 25;
                           this.coords[1] = this.enemySprites[this.selectedIndex].targetY + 10;
                           this.heroes[0].actionStep = 0;
                           this.subState = 1;
                        }
                     } else {
                        this.moveSelection(1);
                     }
                  } else {
                     this.moveSelection(0);
                  }
                  break;
               case 6:
                  updateMovement();
                  break;
               // Item bag. Up and down move bagIndex within 0 .. shopItems.length - 1 without
               // wrapping, and clear itemInfoShown so the detail pane hides after a move. Fire
               // uses the item. Soft-right or '#' returns to subState 0.
               case 7:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode != 53 && keyCode != keyFire && keyCode != keySoftLeft) {
                           if(keyCode == keySoftRight || keyCode == 35) {
                              this.subState = 0;
                           }
                        } else {
                           this.useSelectedItem();
                        }
                     } else {
                        // The bound comes from shopItems, so the bag screen relies on the list
                        // filled into that array by fillItemList(2) before entering subState 7.
                        if(this.bagIndex < this.shopItems.length - 1) {
                           ++this.bagIndex;
                        }

                        this.itemInfoShown = false;
                     }
                  } else {
                     if(this.bagIndex > 0) {
                        --this.bagIndex;
                     }

                     this.itemInfoShown = false;
                  }
                  break;
               case 8:
                  updateHeroAnim();
                  break;
               case 10:
                  pushState();
                  break;
               // On the first frame inputLocked is false, and the message is chosen from
               // findEquippedItem. A result of 0 uses messages[0]. Any other result g uses
               // messages[g - 40] with labels[g - 41], so g = 42 picks messages[2] and labels[1].
               // Later frames only page through the text.
               case 11:
                  if(this.inputLocked) {
                     if((keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) && this.messageActive) {
                        // Shared paging rule: each accept key moves to the next page until the
                        // last, pageCount - 1. The next accept closes the message and runs the
                        // follow-up, here nextScene.
                        if(this.pageIndex < this.pageCount - 1) {
                           ++this.pageIndex;
                        } else {
                           this.messageActive = false;
                           this.nextScene();
                        }
                     }
                  } else {
                     this.inputLocked = true;
                     int g;
                     if((g = findEquippedItem()) == 0) {
                        this.setMessage(Main.messages[0], 126);
                     } else {
                        this.setMessage(Main.messages[g - 40], Main.labels[g - 41]);
                     }
                  }

                  this.keyCode = 0;
                  break;
               // Battle message whose dismissal ends the turn with finishTurn and returns to unit
               // selection.
               case 12:
                  if((keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        this.finishTurn();
                        this.subState = 0;
                     }
                  }
                  break;
               // Scripted tutorial driven by tutorialStep. Even steps post a message and step to
               // an odd value. Odd steps have no case and wait until the paging code above closes
               // the message and increments again. So 0 posts, 1 waits, 2 waits for fire on a talk
               // animation, and so on up to 7, which opens the bag.
               case 13:
                  if((keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(Main.msgStart, 122);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     if(!this.dialogShown) {
                        // Centres the talk animation near the top of the screen. Setting
                        // dialogShown makes the target and animation be applied only once, not
                        // re-applied every frame.
                        this.background.setTarget((screenWidth >> 1) - 7, 30);
                        this.background.setAnimation(Main.talkAnimId);
                        this.dialogShown = true;
                     }

                     // Only fire or '5' advances here, not soft-left. The flag is cleared so the
                     // next talk step sets its animation afresh.
                     if(keyCode == 53 || keyCode == keyFire) {
                        this.bagIndex = 0;
                        this.fillItemList(2);
                        ++this.tutorialStep;
                        this.dialogShown = false;
                     }
                     break;
                  case 3:
                     this.setMessage(Main.msgAfter, 122);
                     ++this.tutorialStep;
                     break;
                  case 5:
                     this.setMessage(Main.msgEnd, 126);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     this.bagIndex = 0;
                     this.fillItemList(2);
                     this.subState = 7;
                     this.itemInfoShown = false;
                  }
                  break;
               // Second tutorial script with the same even-posts, odd-waits pattern. Step 4 hands
               // control back to subState 0 and sets cleared. Step 7 waits on a talk prompt. Step
               // 10 calls resetTurn.
               case 14:
                  if((keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(Main.msgIntro1, 114);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     this.setMessage(Main.msgIntro2, 114);
                     ++this.tutorialStep;
                     break;
                  case 4:
                     this.subState = 0;
                     this.cleared = true;
                     break;
                  case 5:
                     this.setMessage(Main.msgIntro3, 114);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     if(!this.dialogShown) {
                        this.background.setTarget((screenWidth >> 1) - 7, 30);
                        this.background.setAnimation(Main.talkAnimId);
                        this.dialogShown = true;
                     }

                     if(keyCode == 53 || keyCode == keyFire) {
                        this.dialogShown = false;
                        this.selectedIndex = 0;
                        ++this.tutorialStep;
                     }
                     break;
                  case 8:
                     this.setMessage(Main.msgIntro4, 114);
                     ++this.tutorialStep;
                     break;
                  case 10:
                     this.resetTurn();
                  }
                  break;
               // Third script. At step 4 an accept calls startBattle and keeps subState at 15, so
               // the script continues with the message at step 5. At step 7 it moves to skill menu
               // 19.
               case 15:
                  if((keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) && this.messageActive) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        ++this.tutorialStep;
                     }

                     this.keyCode = 0;
                  }

                  switch(this.tutorialStep) {
                  case 0:
                     this.setMessage(Main.msgLeave, 122);
                     ++this.tutorialStep;
                     break;
                  case 2:
                     this.setMessage(Main.msgLeave2, 122);
                     ++this.tutorialStep;
                     break;
                  case 4:
                     if(!this.dialogShown) {
                        this.background.setTarget((screenWidth >> 1) - 7, 30);
                        this.background.setAnimation(Main.talkAnimId);
                        this.dialogShown = true;
                     }

                     if(keyCode == 53 || keyCode == keyFire) {
                        this.dialogShown = false;
                        this.selectedIndex = 0;
                        ++this.tutorialStep;
                        this.startBattle();
                        this.subState = 15;
                     }
                     break;
                  case 5:
                     this.setMessage(Main.msgBattle, 122);
                     ++this.tutorialStep;
                     break;
                  case 7:
                     this.subState = 19;
                  }
                  break;
               // Battle command menu with five entries, 0 to 4, that wrap in both directions.
               // Entries 0 and 2 do nothing unless side 0 is acting. Entry 3 opens the in-battle
               // shop list. Entry 4 tries to escape unless escapeBlocked is set.
               case 18:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) {
                           switch(this.selectedIndex) {
                           case 0:
                              if(this.activeSide == 0) {
                                 this.resetTurn();
                              }
                              break;
                           case 1:
                              this.startBattle();
                              break;
                           case 2:
                              if(this.activeSide == 0) {
                                 this.bagIndex = 0;
                                 this.fillItemList(2);
                                 this.subState = 7;
                                 this.itemInfoShown = false;
                              }
                              break;
                           case 3:
                              this.fillItemList(3);
                              this.subState = 21;
                              this.shopIndex = 0;
                              this.shopTab = 0;
                              break;
                           case 4:
                              if(!this.escapeBlocked) {
                                 // Escape chance grows with the map level: the roll must be below
                                 // level - 10. For example, at level 40 a roll of 0 to 29 escapes.
                                 // A level of 10 or less makes the bound zero or negative.
                                 if(this.randomInt(100) < this.party.map.getLevel() - 10) {
                                    this.escapeResult = 1;
                                    this.escapeMessage = "逃跑成功";
                                 } else {
                                    this.escapeResult = 0;
                                    this.escapeMessage = "逃跑失败";
                                 }

                                 // The result text is held in subState 20 until the player
                                 // confirms it.
                                 this.subState = 20;
                              }
                           }
                        }
                     } else if(this.selectedIndex < 4) {
                        ++this.selectedIndex;
                     } else {
                        this.selectedIndex = 0;
                     }
                  } else if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                  } else {
                     this.selectedIndex = 4;
                  }

                  keyCode = 0;
                  break;
               // Skill list over skillIds, wrapping at both ends. Soft-right returns to the
               // command menu. On fire, tryAction is given the highlighted skill, the acting side
               // and 0, and nothing changes if it returns false.
               case 19:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode != 53 && keyCode != keyFire && keyCode != keySoftLeft) {
                           if(keyCode == keySoftRight) {
                              if(this.activeSide == 0) {
                                 this.selectedIndex = 0;
                              } else {
                                 this.selectedIndex = 1;
                              }

                              this.subState = 18;
                           }
                        } else if(this.tryAction(this.skillIds[this.selectedIndex], this.activeSide, 0)) {
                           // On success the action starts from the acting hero's sprite position,
                           // and actionState comes from Main depending on whether side 0 or an
                           // ally acts.
                           this.coords[0] = this.playerSprites[this.activeSide].targetX;
                           this.coords[1] = this.playerSprites[this.activeSide].targetY;
                           this.selectedIndex = 0;
                           if(this.activeSide == 0) {
                              this.actionState = Main.heroActionState;
                           } else {
                              this.actionState = Main.allyActionState;
                              // For an ally, target values 0, 6 and 7 skip enemy selection and go
                              // straight to the action animation with actionStep reset.
                              if(this.targetIndex == 0 || this.targetIndex == 7 || this.targetIndex == 6) {
                                 this.subState = 1;
                                 this.heroes[this.activeSide].actionStep = 0;
                              }
                           }

                           // Any other case needs a target. The cursor is pre-placed on the enemy
                           // chosen by findWeakestIndex and subState 4 takes over.
                           if(this.subState != 1) {
                              this.selectedIndex = this.findWeakestIndex(this.enemyStats);
                              this.subState = 4;
                           }
                        }
                     } else if(this.selectedIndex < this.skillIds.length - 1) {
                        ++this.selectedIndex;
                     } else {
                        this.selectedIndex = 0;
                     }
                  } else if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                  } else {
                     this.selectedIndex = this.skillIds.length - 1;
                  }
                  break;
               // Waits for fire or '5' on the escape result. A failure resets the active hero's
               // actionStep and returns to unit selection. A success zeroes both experience
               // counters and goes to 24, where endBattle runs.
               case 20:
                  if(keyCode == 53 || keyCode == keyFire) {
                     if(this.escapeResult == 0) {
                        this.heroes[this.activeSide].actionStep = 0;
                        this.subState = 0;
                     } else {
                        this.expGained = 0;
                        this.expGain = 0;
                        this.subState = 24;
                     }
                  }
                  break;
               // In-battle shop list, opened by command 3. An accept with an index inside
               // shopItems opens confirmation 22. A null list or an index past the end shows the
               // no-selection message in 23 instead.
               case 21:
                  if(keyCode != 50 && keyCode != keyUp) {
                     if(keyCode != 56 && keyCode != keyDown) {
                        if(keyCode != 53 && keyCode != keyFire) {
                           if(keyCode == keySoftRight) {
                              this.selectedIndex = 0;
                              this.subState = 18;
                           }
                        } else if(this.shopItems != null && this.shopIndex < this.shopItems.length) {
                           this.subState = 22;
                        } else {
                           this.subState = 23;
                           this.shopMessage = "没有选择商品";
                        }
                     } else if(this.shopItems != null && this.shopIndex < this.shopItems.length - 1) {
                        ++this.shopIndex;
                     }
                  } else if(this.shopIndex > 0) {
                     --this.shopIndex;
                  }
                  break;
               // Yes/no confirmation where '4' or left selects yes and '6' or right selects no. An
               // accept with yes calls tryPay(2): a result of 1 means bought, 0 means not enough
               // money, and any other value means the bag is full. An accept with no returns to
               // the list.
               case 22:
                  if(keyCode != 52 && keyCode != keyLeft) {
                     if(keyCode != 54 && keyCode != keyRight) {
                        if(keyCode == 53 || keyCode == keyFire || keyCode == keySoftLeft) {
                           if(this.confirmYes) {
                              this.subState = 23;
                              int r;
                              if((r = this.tryPay(2)) == 1) {
                                 this.shopMessage = "买入成功";
                              } else if(r == 0) {
                                 this.shopMessage = "金钱不够";
                              } else {
                                 this.shopMessage = "道具已满";
                              }
                           } else {
                              this.subState = 21;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 23:
                  if(keyCode == 53 || keyCode == keyFire) {
                     this.subState = 21;
                  }
                  break;
               // endBattle is called every frame while subState stays 24, so it decides when to
               // leave this subState.
               case 24:
                  this.endBattle();
               }

               // Cleared after every battle subState, so keys a subState ignores are dropped
               // instead of being seen by the next subState.
               this.keyCode = 0;
               break;
            // Any key leaves this screen for state 11.
            case 2:
               if(keyCode != 0) {
                  this.setState((byte)11);
               }

               this.keyCode = 0;
               break;
            // Map exploration. startEvent is checked every frame. The rest runs only once the map
            // is ready.
            case 4:
               this.startEvent();
               if(this.mapReady) {
                  // While a dialog is up, its animation restarts each time it finishes, so it
                  // loops. Otherwise a hint alternates between two animations.
                  if(this.dialogShown && this.background.finished) {
                     this.background.setAnimation(this.background.animId);
                  } else if(!this.dialogShown) {
                     // blinkTick % 200 / 100 is 0 for counts 0 to 99 and 1 for 100 to 199. For
                     // example, 150 % 200 / 100 = 1 shows the item hint. The animId checks stop
                     // the animation from restarting every frame while its phase is unchanged.
                     if(this.blinkTick % 200 / 100 > 0) {
                        if(this.background.animId != Main.itemAnimId) {
                           this.background.setAnimation(Main.itemAnimId);
                           this.message = "道具";
                           this.background.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        }
                     } else if(this.background.animId != Main.warnAnimId) {
                        this.background.setAnimation(Main.warnAnimId);
                        this.background.setTarget((screenWidth >> 1) - 15, screenHeight - 5);
                        this.message = "提示";
                     }
                  }

                  // With no key and no step in progress, the player faces the current direction on
                  // frame 0 and party animations reset to idle.
                  if(this.keyCode == 0 && this.eventPhase == 0) {
                     setFacing(this.direction, this.party.player, 0);
                     this.party.resetAnimations();
                  } else if(this.keyCode == keySoftRight) {
                     this.pendingState = this.state;
                     this.setState((byte)25);
                     this.stopMusic();
                     this.keyCode = 0;
                  } else if(this.keyCode == 42) {
                     // pick the first key row whose flags are all set
                     int keyRowIndex = 0;
                     int matched = 0;

                     for(int k = 0; k < Main.keyRows.length; ++k) {
                        int allComplete = 0;

                        for(int j = 0; j < Main.keyRows[k].length; ++j) {
                           // One flag other than 1 rejects the row. An empty row leaves
                           // allComplete at 0 and never matches. If no row matches, keyRowIndex
                           // stays 0 and keyMessages[0] is shown.
                           if(this.flags[Main.keyRows[k][j]] != 1) {
                              allComplete = 0;
                              break;
                           }

                           allComplete = 1;
                        }

                        if(allComplete != 0) {
                           keyRowIndex = k;
                           break;
                        }
                     }

                     this.setMessage(Main.keyMessages[keyRowIndex], 126);
                     this.setState((byte)13);
                     this.keyCode = 0;
                  } else if(this.keyCode == keySoftLeft) {
                     this.setState((byte)18);
                     this.keyCode = 0;
                  } else if(this.eventPhase == 0) {
                     if(this.keyCode != 53 && this.keyCode != keyFire) {
                        if(this.keyCode != 50 && this.keyCode != keyUp) {
                           if(this.keyCode != 56 && this.keyCode != keyDown) {
                              if(this.keyCode != 52 && this.keyCode != keyLeft) {
                                 if(this.keyCode != 54 && this.keyCode != keyRight) {
                                    // '#' opens state 7 with menuMode 3 and subState reset.
                                    if(this.keyCode == 35) {
                                       this.menuMode = 3;
                                       this.subState = 0;
                                       this.setState((byte)7);
                                       if(this.menuMode < 3) {
                                          this.loadHeader();
                                       }

                                       this.keyCode = 0;
                                    }
                                 } else {
                                    // Moves follow screen diagonals. Right (3) is +x +y, left (2)
                                    // is −x −y, down (1) is −x +y and up (0) is +x −y. The target
                                    // cell is tested one cell away in that direction, and the
                                    // camera target then shifts by stepX and stepY in the same
                                    // signs.
                                    if(this.canMoveTo(this.cameraTargetX + this.cellWidth, this.cameraTargetY + this.cellHeight, true)) {
                                       // The party history is pushed and sprites are refreshed
                                       // before the camera scrolls, so following members record
                                       // the leader's previous spot. A blocked move still turns
                                       // the player to face the pressed direction.
                                       this.party.pushHistory(this);
                                       this.party.updateSprites(this);
                                       this.direction = 3;
                                       this.scrollCamera(this.direction, true);
                                       this.cameraTargetX += this.stepX;
                                       this.cameraTargetY += this.stepY;
                                       // A non-zero eventPhase marks a step in progress. From the
                                       // next frame, movePlayer continues the step in this
                                       // direction.
                                       ++this.eventPhase;
                                    } else {
                                       this.direction = 3;
                                    }

                                    // Frame 1 is the walking pose, used whether or not the move
                                    // was allowed.
                                    setFacing(this.direction, this.party.player, 1);
                                 }
                              } else {
                                 if(this.canMoveTo(this.cameraTargetX - this.cellWidth, this.cameraTargetY - this.cellHeight, true)) {
                                    this.party.pushHistory(this);
                                    this.party.updateSprites(this);
                                    this.direction = 2;
                                    this.scrollCamera(this.direction, true);
                                    this.cameraTargetX -= this.stepX;
                                    this.cameraTargetY -= this.stepY;
                                    ++this.eventPhase;
                                 } else {
                                    this.direction = 2;
                                 }

                                 setFacing(this.direction, this.party.player, 1);
                              }
                           } else {
                              if(this.canMoveTo(this.cameraTargetX - this.cellWidth, this.cameraTargetY + this.cellHeight, true)) {
                                 this.party.pushHistory(this);
                                 this.party.updateSprites(this);
                                 this.direction = 1;
                                 this.scrollCamera(this.direction, true);
                                 this.cameraTargetX -= this.stepX;
                                 this.cameraTargetY += this.stepY;
                                 ++this.eventPhase;
                              } else {
                                 this.direction = 1;
                              }

                              setFacing(this.direction, this.party.player, 1);
                           }
                        } else {
                           if(this.canMoveTo(this.cameraTargetX + this.cellWidth, this.cameraTargetY - this.cellHeight, true)) {
                              this.party.pushHistory(this);
                              this.party.updateSprites(this);
                              this.direction = 0;
                              this.scrollCamera(this.direction, true);
                              this.cameraTargetX += this.stepX;
                              this.cameraTargetY -= this.stepY;
                              ++this.eventPhase;
                           } else {
                              this.direction = 0;
                           }

                           setFacing(this.direction, this.party.player, 1);
                        }
                     } else {
                        // Fire or '5' hands the interaction to handleKey.
                        this.handleKey();
                        this.keyCode = 0;
                     }
                  } else {
                     this.movePlayer(this.direction);
                     this.party.updateSprites(this);
                  }

                  // Monsters, enemies and the camera update every frame on a ready map, whether or
                  // not a key was pressed.
                  this.updateMonsters();
                  this.updateEnemies();
                  this.updateCamera();
                  break;
               }

               this.keyCode = 0;
               break;
            case 5:
               this.exitScene();
               this.keyCode = 0;
               break;
            case 6:
            default:
               break;
            case 7:
               this.exitGame();
               this.keyCode = 0;
               break;
            // Stage load. Ids 88 to 97 are maze stages titled with the current mazeFloor. Any
            // other id looks up Main.stageNames[stageId - 1], so stage 1 uses entry 0.
            case 8:
               String msg;
               if(this.stageId >= 88 && this.stageId <= 97) {
                  msg = new StringBuffer().append("无限迷宫 ").append(this.mazeFloor).append("层").toString();
               } else {
                  msg = Main.stageNames[this.stageId - 1];
               }

               this.startLoading(msg);
               // The map loads before initViewport and before entering state 4. Ready events run
               // only if mapReady was set, and leftover message, slot and dialog state is cleared
               // before the loading screen closes.
               this.loadMap(this.stageId, false);
               this.initViewport(this.stageId);
               this.stageEntered = false;
               this.setState((byte)4);
               this.eventPhase = 0;
               if(this.mapReady) {
                  this.activateReadyEvents();
                  this.startEvent();
               }

               this.messageActive = false;
               this.backSlot = -1;
               this.dialogShown = false;
               this.stopLoading();
               this.keyCode = 0;
               break;
            // Event or cutscene playback. An accept key advances the talk, while the script step,
            // sprites and event camera advance every frame regardless of input.
            case 9:
               if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                  this.advanceTalk();
               }

               this.runEventStep();
               this.updateSprites();
               this.updateEventCamera();
               this.keyCode = 0;
               break;
            // Load-slot list. listRow moves between 0 and Main.maxRows[0] - 1 without wrapping. An
            // accept loads that slot behind a loading screen and resumes on the map. Soft-right
            // goes to state 11.
            case 10:
               if(this.keyCode != 50 && this.keyCode != keyUp) {
                  if(this.keyCode != 56 && this.keyCode != keyDown) {
                     if(this.keyCode != 53 && this.keyCode != keyFire && this.keyCode != keySoftLeft) {
                        if(this.keyCode == keySoftRight) {
                           this.setState((byte)11);
                        }
                     } else {
                        this.startLoading("读取中");
                        this.loadState(this.listRow);
                        this.setState((byte)4);
                        this.activateReadyEvents();
                        this.startEvent();
                        this.stopLoading();
                     }
                  } else if(this.listRow < Main.maxRows[0] - 1) {
                     ++this.listRow;
                  }
               } else if(this.listRow > 0) {
                  --this.listRow;
               }

               this.updateSelection();
               this.keyCode = 0;
               break;
            // States 11, 18, 90 and 95 hand the frame to their own key methods, and run does not
            // clear keyCode for them.
            case 11:
               this.handleNavigateKey();
               break;
            // A one-frame state that marks the purchase done and immediately returns to
            // previousState. The purchase store sets previousState before entering it.
            case 12:
               this.purchased = true;
               this.setState(this.previousState);
               this.keyCode = 0;
               break;
            case 13:
               if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                  this.nextPage();
               }

               this.keyCode = 0;
               break;
            // Prompt to store a pending item. Soft-left stores pendingItemCount of pendingItemId
            // and sets purchased, soft-right declines and clears purchased, and both return to
            // previousState.
            case 14:
               if(this.keyCode == keySoftLeft) {
                  this.purchased = true;
                  this.storeItem(this.pendingItemId, this.pendingItemCount);
                  this.setState(this.previousState);
               } else if(this.keyCode == keySoftRight) {
                  this.purchased = false;
                  this.setState(this.previousState);
               }

               this.keyCode = 0;
               break;
            // Map shop with two tabs, where tab 0 buys and tab 1 sells. Left and right switch
            // tabs, reset the cursor and refill shopItems. Up and down move within the list
            // without wrapping. An index past the end shows the no-selection message instead of
            // opening confirmation.
            case 16:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != 50 && this.keyCode != keyUp) {
                     if(this.keyCode != 56 && this.keyCode != keyDown) {
                        if(this.keyCode != 52 && this.keyCode != keyLeft) {
                           if(this.keyCode != 54 && this.keyCode != keyRight) {
                              if(this.keyCode != 53 && this.keyCode != keyFire && this.keyCode != keySoftLeft) {
                                 if(this.keyCode == keySoftRight) {
                                    this.setState((byte)4);
                                 }
                              } else if(this.shopItems != null && this.shopIndex < this.shopItems.length) {
                                 this.subState = 1;
                              } else {
                                 this.subState = 2;
                                 this.shopMessage = "没有选择商品";
                              }
                           } else if(this.shopTab == 0) {
                              this.shopTab = 1;
                              this.shopIndex = 0;
                              this.fillItemList(this.shopTab);
                           }
                        } else if(this.shopTab == 1) {
                           this.shopTab = 0;
                           this.shopIndex = 0;
                           this.fillItemList(this.shopTab);
                        }
                     } else if(this.shopItems != null && this.shopIndex < this.shopItems.length - 1) {
                        ++this.shopIndex;
                     }
                  } else if(this.shopIndex > 0) {
                     --this.shopIndex;
                  }
                  break;
               case 1:
                  if(this.keyCode != 52 && this.keyCode != keyLeft) {
                     if(this.keyCode != 54 && this.keyCode != keyRight) {
                        if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                           if(this.confirmYes) {
                              // Buying calls tryPay(1) with the same three outcomes as the battle
                              // shop. Selling calls consumeItem and refills the list only on
                              // success, so the displayed stock matches the bag.
                              if(this.shopTab == 0) {
                                 this.subState = 2;
                                 int payResult;
                                 if((payResult = this.tryPay(1)) == 1) {
                                    this.shopMessage = "买入成功";
                                 } else if(payResult == 0) {
                                    this.shopMessage = "金钱不够";
                                 } else {
                                    this.shopMessage = "道具已满";
                                 }
                              } else {
                                 this.subState = 2;
                                 if(this.consumeItem()) {
                                    this.shopMessage = "卖出成功";
                                    this.fillItemList(this.shopTab);
                                 } else {
                                    this.shopMessage = "不能卖出";
                                 }
                              }
                           } else {
                              this.subState = 0;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 2:
                  if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Waits until loadProgress reaches 10, then starts event playback in state 9.
            case 17:
               if(this.loadProgress == 10) {
                  this.setState((byte)9);
               }

               this.keyCode = 0;
               break;
            case 18:
               this.handleEditKey();
               break;
            // Storage screen with two tabs, where tab 0 takes items out via unstackItem and tab 1
            // stores them via stackItem. It uses the same tab, list and yes/no pattern as the map
            // shop.
            case 19:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != 50 && this.keyCode != keyUp) {
                     if(this.keyCode != 56 && this.keyCode != keyDown) {
                        if(this.keyCode != 52 && this.keyCode != keyLeft) {
                           if(this.keyCode != 54 && this.keyCode != keyRight) {
                              if(this.keyCode != 53 && this.keyCode != keyFire) {
                                 if(this.keyCode == keySoftRight) {
                                    this.setState((byte)4);
                                 }
                              } else if(this.storageItems != null && this.storageIndex < this.storageItems.length) {
                                 this.subState = 1;
                              } else {
                                 this.subState = 2;
                                 this.storageMessage = "没有选择物品";
                              }
                           } else if(this.storageTab == 0) {
                              this.storageTab = 1;
                              this.storageIndex = 0;
                              this.buildItemList(this.storageTab);
                           }
                        } else if(this.storageTab == 1) {
                           this.storageTab = 0;
                           this.storageIndex = 0;
                           this.buildItemList(this.storageTab);
                        }
                     } else if(this.storageItems != null && this.storageIndex < this.storageItems.length - 1) {
                        ++this.storageIndex;
                     }
                  } else if(this.storageIndex > 0) {
                     --this.storageIndex;
                  }
                  break;
               case 1:
                  if(this.keyCode != 52 && this.keyCode != keyLeft) {
                     if(this.keyCode != 54 && this.keyCode != keyRight) {
                        if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                           if(this.confirmYes) {
                              if(this.storageTab == 0) {
                                 this.subState = 2;
                                 // On success the cursor returns to 0 and the list is rebuilt,
                                 // because the moved item may have left the list.
                                 if(this.unstackItem()) {
                                    this.storageMessage = "成功取出";
                                    this.storageIndex = 0;
                                    this.buildItemList(this.storageTab);
                                 } else {
                                    this.storageMessage = "不能取出";
                                 }
                              } else {
                                 this.subState = 2;
                                 if(this.stackItem()) {
                                    this.storageMessage = "成功存入";
                                    this.storageIndex = 0;
                                    this.buildItemList(this.storageTab);
                                 } else {
                                    this.storageMessage = "不能存入";
                                 }
                              }
                           } else {
                              this.subState = 0;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 2:
                  if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Save screen. Up and down pick a row within 0 .. Main.maxRows[0] - 1, and an accept
            // asks for confirmation in subState 1.
            case 20:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != 50 && this.keyCode != keyUp) {
                     if(this.keyCode != 56 && this.keyCode != keyDown) {
                        if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                           this.subState = 1;
                        } else if(this.keyCode == keySoftRight) {
                           this.setState((byte)4);
                        }
                     } else if(this.listRow < Main.maxRows[0] - 1) {
                        ++this.listRow;
                     }
                  } else if(this.listRow > 0) {
                     --this.listRow;
                  }

                  this.updateSelection();
                  break;
               case 1:
                  if(this.keyCode != 53 && this.keyCode != keyFire && this.keyCode != keySoftLeft) {
                     if(this.keyCode == keySoftRight) {
                        this.subState = 0;
                     }
                  } else {
                     // Save slots are numbered from 1, so row 0 writes slot 1. promptSave follows
                     // the write.
                     this.saveGame(this.listRow + 1);
                     this.promptSave();
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Purchase store. Item ids 8 and 46 to 50 can always be bought, and other ids fall
            // through with canBuy still true. A permitted pick sets previousState to this state
            // and passes through state 12 with subState 1, so the result is reported when state 12
            // returns here.
            case 21:
               switch(this.subState) {
               case 0:
                  if(this.keyCode != 50 && this.keyCode != keyUp) {
                     if(this.keyCode != 56 && this.keyCode != keyDown) {
                        if(this.keyCode != 53 && this.keyCode != keyFire && this.keyCode != keySoftLeft) {
                           if(this.keyCode == keySoftRight) {
                              this.setState((byte)18);
                           }
                        } else if(this.shopItems != null && this.shopIndex < this.shopItems.length) {
                           boolean canBuy = true;
                           switch(this.shopItems[this.shopIndex]) {
                           case 8:
                           case 46:
                           case 47:
                           case 48:
                           case 49:
                           case 50:
                              canBuy = true;
                              break;
                           case 51:
                              // Id 51 is allowed only while the map level is at most 18, which
                              // also satisfies the two larger bounds.
                              canBuy = this.party.map.getLevel() <= 18 && this.party.map.getLevel() <= 38 && this.party.map.getLevel() <= 125;
                              break;
                           default:
                              break;
                           }

                           if(canBuy) {
                              this.previousState = this.state;
                              this.setState((byte)12);
                              this.subState = 1;
                           } else {
                              this.shopMessage = "不能再次购买";
                              this.subState = 2;
                           }
                        } else {
                           this.subState = 2;
                           this.shopMessage = "没有选择商品";
                        }
                     } else if(this.shopItems != null && this.shopIndex < this.shopItems.length - 1) {
                        ++this.shopIndex;
                     }
                  } else if(this.shopIndex > 0) {
                     --this.shopIndex;
                  }
                  break;
               case 1:
                  // Reached on return from state 12 or 14. purchased decides whether to report the
                  // item as sent to storage or not bought, and subState 2 waits for an accept.
                  if(this.purchased) {
                     this.shopMessage = "送入仓库";
                  } else {
                     this.shopMessage = "没有购买";
                  }

                  this.subState = 2;
                  break;
               case 2:
                  if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                     this.subState = 0;
                  }
               }

               this.keyCode = 0;
               break;
            // Follows the boot load: it sets the default volume of 2 before nextScene.
            case 22:
               this.volume = 2;
               this.nextScene();
               this.keyCode = 0;
               break;
            // Options screen with two rows. Up selects row 0 and down selects row 1. On row 0,
            // right turns sound on and resumes music, and left turns it off. On row 1, right and
            // left step volume within 0 to 5, each step followed by updateVolume. Soft-right
            // returns to previousState.
            case 23:
               if(this.keyCode != 50 && this.keyCode != keyUp) {
                  if(this.keyCode != 56 && this.keyCode != keyDown) {
                     if(this.keyCode != 52 && this.keyCode != keyLeft) {
                        if(this.keyCode != 54 && this.keyCode != keyRight) {
                           if(this.keyCode == keySoftRight) {
                              this.setState(this.previousState);
                           }
                        } else if(this.optionRow == 0) {
                           soundEnabled = true;
                           resumeMusic();
                        } else if(this.volume < 5) {
                           ++this.volume;
                           updateVolume();
                        }
                     } else if(this.optionRow == 0) {
                        soundEnabled = false;
                        pauseMusicOff();
                     } else if(this.volume > 0) {
                        --this.volume;
                        updateVolume();
                     }
                  } else if(this.optionRow == 0) {
                     this.optionRow = 1;
                  }
               } else if(this.optionRow == 1) {
                  this.optionRow = 0;
               }

               this.keyCode = 0;
               break;
            // Pause screen. Only soft-right leaves it, returning to the state saved in
            // pendingState and calling pauseMusicOff.
            case 25:
               if(this.keyCode == keySoftRight) {
                  this.setState(this.pendingState);
                  pauseMusicOff();
               }

               this.keyCode = 0;
               break;
            // Trade list. An accept calls transferItem on the highlighted entry, and confirmTrade
            // runs every frame after the input.
            case 26:
               if(this.keyCode != 50 && this.keyCode != keyUp) {
                  if(this.keyCode != 56 && this.keyCode != keyDown) {
                     if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                        this.transferItem();
                     }
                  } else if(this.shopItems != null && this.shopIndex < this.shopItems.length - 1) {
                     ++this.shopIndex;
                  }
               } else if(this.shopIndex > 0) {
                  --this.shopIndex;
               }

               this.confirmTrade();
               this.keyCode = 0;
               break;
            // An accept key moves on with nextScene.
            case 27:
               if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                  this.nextScene();
               }

               this.keyCode = 0;
               break;
            case 28:
               if(this.keyCode == keySoftRight) {
                  this.setState(this.previousState);
               }

               this.keyCode = 0;
               break;
            // Party change flow. SubState 0 pages a message and then asks yes/no in 2. Yes calls
            // addMember with backSlot. No goes to 3, which reloads the returnStage map and places
            // the party back at the player's target before returning to the map state.
            case 29:
               switch(this.subState) {
               case 0:
                  if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                     if(this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                     } else {
                        this.messageActive = false;
                        this.subState = 2;
                     }
                  }
                  break;
               // Member list: an accept calls removeMember on the highlighted row, and checkParty
               // runs every frame after the input.
               case 1:
                  if(this.keyCode != 50 && this.keyCode != keyUp) {
                     if(this.keyCode != 56 && this.keyCode != keyDown) {
                        if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                           this.removeMember();
                        }
                     } else if(this.shopItems != null && this.shopIndex < this.shopItems.length - 1) {
                        ++this.shopIndex;
                     }
                  } else if(this.shopIndex > 0) {
                     --this.shopIndex;
                  }

                  this.checkParty();
                  break;
               case 2:
                  if(this.keyCode != 52 && this.keyCode != keyLeft) {
                     if(this.keyCode != 54 && this.keyCode != keyRight) {
                        if(this.keyCode == 53 || this.keyCode == keyFire || this.keyCode == keySoftLeft) {
                           if(this.confirmYes) {
                              this.addMember(this.backSlot);
                           } else {
                              this.subState = 3;
                           }
                        }
                     } else {
                        this.confirmYes = false;
                     }
                  } else {
                     this.confirmYes = true;
                  }
                  break;
               case 3:
                  this.startLoading("读取中");
                  this.loadMap(this.returnStage, true);
                  this.setState((byte)4);
                  // The party is moved to the player's own target position on the reloaded map, so
                  // followers regroup on the leader.
                  this.party.move(this.party.player.targetX, this.party.player.targetY, true, this);
                  this.eventPhase = 0;
                  this.dialogShown = false;
                  this.stopLoading();
               }

               this.keyCode = 0;
               break;
            // Detail pages over Main.detailCount, wrapping at both ends: left on page 0 jumps to
            // the last page. Soft-right returns to previousState.
            case 30:
               if(this.keyCode != 52 && this.keyCode != keyLeft) {
                  if(this.keyCode != 54 && this.keyCode != keyRight) {
                     if(this.keyCode == keySoftRight) {
                        this.setState(this.previousState);
                     }
                  } else if(this.detailIndex < Main.detailCount.length - 1) {
                     ++this.detailIndex;
                  } else {
                     this.detailIndex = 0;
                  }
               } else if(this.detailIndex > 0) {
                  --this.detailIndex;
               } else {
                  this.detailIndex = Main.detailCount.length - 1;
               }

               this.keyCode = 0;
               break;
            case 90:
               this.handleSoftKeyPress();
               break;
            case 95:
               this.handleExitKey();
            }

            // Runs after the dispatch and before the repaint, so the frame draws the state as it
            // stands after any pending change.
            this.handleStateChange();
            ((Canvas)this).repaint();
            ((Canvas)this).serviceRepaints();
            // The frame waits only for what is left of baseSpeed. A 30 ms frame waits 70 ms, and a
            // frame of 100 ms or more does not wait. wait needs the monitor of this, hence the
            // synchronized block, and a notify on this object ends the wait early.
            this.frameElapsed = System.currentTimeMillis() - this.lastFrameTime;
            synchronized(this) {
               if(this.frameElapsed < (long)baseSpeed) {
                  this.wait((long)baseSpeed - this.frameElapsed);
               }
            }
         }

         // Reached only when the loop ends because paused was set. An exception skips this call
         // and goes straight to the exit steps below.
         this.stopMusic();
      } catch (Exception e) {
         new StringBuffer().append("GameCanvas - run() error: ").append(e).toString();
      }

      // Runs after the loop ends for either reason. The download page opens first when exitFlag is
      // set, and quitApp is called last in every case.
      if(exitFlag) {
         this.openDownloadPage();
      }

      this.quitApp();
   }
}

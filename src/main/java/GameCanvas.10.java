/*
 * Runs a MIDP game canvas that picks background music for the current state, restarts tracks when
 * a Player reports end of media, saves and reads progress in a RecordStore, loads map files into
 * tile, attribute and sprite arrays, and draws the map through a wrap-around off-screen buffer.
 * The fields are shared across these steps: animFrame3 holds the current map number and feeds
 * music choice, saving and loading, while party and flags drive which objects appear and what is
 * saved. loadMap must run before drawing, because it creates bgImage, tileImage and mapTiles and
 * sets needsRedraw so the first drawMap fills the buffer. After that, drawMap draws only the tile
 * rows and columns that scrolling newly exposes, tracked in the cached bounds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Implements PlayerListener so an attached Player calls playerUpdate, which can replay a finished
 * track.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * Shared static stream used in turn by loadMap and loadSaveData; each sets it to null after
    * closing it.
    */
   private static DataInputStream dataInput = null;
   private static int stateMenu = 6;
   private static int stateBattle = 7;
   private static int stateShop = 5;
   private static int keyUp = 1;
   private static int keyDown = 2;
   private Thread gameThread;
   private long lastFrameTime;
   private long frameStartTime;
   private static Font font = Font.getFont(0, 0, 8);
   /**
    * Screen size in pixels, used to centre the camera and as the size of every blit from the
    * background buffer.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private static byte cellHeight3 = 18;
   private byte state;
   private byte subState;
   public static Graphics graphics;
   private Image[] images = new Image[4];
   /**
    * RecordStore name; saveGame and loadSaveData both open the store by this name, creating it if
    * needed.
    */
   private static String gameName = "project_moon";
   private boolean loading;
   private int loadProgress;
   private String loadTarget;
   private RepaintThread loader;
   private String message;
   private boolean dialogShown;
   private int attackPhase;
   private int expGain;
   private int battleResult;
   private Image panelImage;
   private int activeSide = -2;
   private int comboCount;
   public int direction;
   public int stepX = 8;
   public int stepY = 4;
   private int cameraTargetX;
   private int cameraTargetY;
   private GameState party;
   private Image headerImage;
   private int animFrame;
   private int animTick;
   private int backSlot;
   private boolean dirty;
   private byte[] flags;
   private int actionIndex;
   private Vector entities;
   private int actionCost;
   private int eventId;
   private int battleStep;
   private int damageTaken;
   private int comboCount2;
   private byte[][] savedData;
   private int blinkState;
   private Image[] bannerImages;
   private Sprite[] enemies;
   private Sprite spareSprite;
   /**
    * Replay counter read by playerUpdate: a positive value is the number of extra plays left, a
    * negative value loops for good, and zero lets the track end.
    */
   private int enemyTurn;
   public static boolean debugMode;
   private byte[] mapTiles;
   private byte[] collisionMap;
   /**
    * Current map number, counted from 1; map files, music choice and the save record all use it.
    */
   private int animFrame3;
   /**
    * Map number that was current before the last reload in loadMap.
    */
   private int mapId;
   private int mapWidth;
   private int mapHeight;
   private int attrWidth;
   private int attrHeight;
   private Image tileImage;
   private Sprite[] mobSprites;
   private Sprite[] drawObjects;
   private int[] npcXs;
   private int[] npcYs;
   private int[] npcFrames;
   private int bumpCount;
   private int[] eventData;
   private Image bgImage;
   /**
    * When true, the next drawMap redraws the whole visible tile range into bgImage instead of only
    * the strips exposed by scrolling.
    */
   private boolean needsRedraw;
   /**
    * Tile column and row range last drawn into bgImage; drawMap compares it with the new view to
    * find the strips that need drawing.
    */
   private int cachedLeft;
   private int cachedRight;
   private int cachedTop;
   private int cachedBottom;
   /**
    * Pixel size of bgImage, the wrap-around buffer; every blit offset is taken modulo these
    * values.
    */
   private int bufferWidth;
   private int bufferHeight;
   private int cellWidth;
   private int cellHeight;
   private int cellWidth2;
   private int cellHeight2;
   private int cameraX;
   private int cameraY;

   // Picks the background music for the current state.
   private void advanceState() {
      switch (this.state) {
         case 1:
            switch (this.subState) {
               case 6:
                  // In subState 6, music changes only when expGain is zero; otherwise it returns
                  // and whatever is playing keeps playing.
                  if (this.expGain == 0) {
                     this.playMusic(3, -1);
                  }
                  return;
               default:
                  this.playMusic(2, -1);
                  return;
            }
         case 2:
         case 11:
         case 27:
            this.playMusic(0, -1);
            break;
         case 4:
            // A map inside the current Config.mapRanges window gets track 5 before the encounter
            // table is checked at all.
            if (this.animFrame3 >= Config.mapRanges[Config.rangeIndex][0] && this.animFrame3 <= Config.mapRanges[Config.rangeIndex][1]) {
               this.playMusic(5, -1);
            } else if (MapTable.encounters[this.findFreeMapSlot()][this.animFrame3 - 1] > 0) {
               this.playMusic(4, -1);
            } else if (MapTable.encounters[this.findFreeMapSlot()][this.animFrame3 - 1] == -2) {
               this.playMusic(1, -1);
            } else {
               this.playMusic(4, -1);
            }
            return;
         case 9:
            boolean special = false;

            for (int i = 0; i < Config.specialEvents.length; i++) {
               // specialEvents entries are one-based, so an entry of 5 matches eventId 4.
               if (Config.specialEvents[i] - 1 == this.eventId) {
                  special = true;
                  break;
               }
            }

            if (special) {
               this.playMusic(2, -1);
            } else if (this.eventId == 0) {
               this.playMusic(1, -1);
            } else if (MapTable.encounters[this.findFreeMapSlot()][this.animFrame3 - 1] > 0) {
               if (this.animFrame3 >= Config.mapRanges[Config.rangeIndex][0] && this.animFrame3 <= Config.mapRanges[Config.rangeIndex][1]) {
                  this.playMusic(5, -1);
               } else {
                  this.playMusic(4, -1);
               }
            } else if (MapTable.encounters[this.findFreeMapSlot()][this.animFrame3 - 1] == -2) {
               this.playMusic(1, -1);
            } else {
               this.playMusic(4, -1);
            }
            return;
         case 25:
            this.stopMusic();
            return;
         default:
            break;
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      try {
         // Replay happens only on endOfMedia, and never while loading or in state 25, which is the
         // state in which advanceState stops the music.
         if (!this.loading && this.state != 25 && event.equals("endOfMedia")) {
            // With enemyTurn at 2, the track plays two more times and then ends once the counter
            // reaches zero.
            if (this.enemyTurn > 0) {
               player.setMediaTime(0L);
               player.prefetch();
               player.start();
               this.enemyTurn--;
            } else if (this.enemyTurn < 0) {
               player.setMediaTime(0L);
               player.prefetch();
               player.start();
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Writes one fixed-size record of Config.saveSize bytes: flags, map number, tile position, map
    * values split into base-100 byte groups, party slots, buffer, items, tiles, counters and
    * map.start.
    */
   private void saveGame(int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore(gameName, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         byte[] data = new byte[Config.saveSize];

         for (int i = 0; i < this.flags.length; i++) {
            data[i] = this.flags[i];
         }

         int offset = this.flags.length;
         data[offset] = (byte)this.animFrame3;
         // The saved position is the tile under the player's target pixel, not the current pixel
         // position.
         data[offset + 1] = (byte)this.pixelToTileX(this.party.player.targetX, this.party.player.targetY);
         data[offset + 2] = (byte)this.pixelToTileY(this.party.player.targetX, this.party.player.targetY);
         // The compound assignment in the index advances offset by 3 before the write, so map.size
         // lands just after the three position bytes.
         data[offset += 3] = (byte)this.party.map.size;
         // Points are split into two base-100 digits so each fits a byte; for example, 1234 is
         // saved as 12 and 34.
         data[offset + 1] = (byte)(this.party.map.points / 100);
         data[offset + 2] = (byte)(this.party.map.points % 100);
         // Score is split into four base-100 groups; for example, 12345678 is saved as 12, 34, 56
         // and 78.
         data[offset + 3] = (byte)(this.party.map.score / 1000000);
         data[offset + 4] = (byte)(this.party.map.score % 1000000 / 10000);
         data[offset + 5] = (byte)(this.party.map.score % 10000 / 100);
         data[offset + 6] = (byte)(this.party.map.score % 100);
         // offset again advances inside the index, here by 7 past the map-value bytes.
         data[offset += 7] = this.party.slots[1];
         data[offset + 1] = this.party.slots[2];
         offset += 2;

         for (int i = 0; i < this.party.buffer.length; i++) {
            data[offset + i] = this.party.buffer[i];
         }

         offset += this.party.buffer.length;

         // Each item takes two bytes, type then width; a null item leaves both bytes at zero from
         // the new array.
         for (int i = 0; i < this.party.items.length; i++) {
            if (this.party.items[i] != null) {
               data[offset + (i << 1)] = (byte)this.party.items[i].type;
               data[offset + (i << 1) + 1] = (byte)this.party.items[i].width;
            }
         }

         offset += 2 * this.party.items.length;

         // Each tile entry takes one byte holding its type; a null entry leaves a zero.
         for (int i = 0; i < this.party.tiles.length; i++) {
            if (this.party.tiles[i] != null) {
               data[offset + i] = (byte)this.party.tiles[i].type;
            }
         }

         offset += this.party.tiles.length;

         for (int i = 0; i < this.party.counters.length; i++) {
            data[offset + i] = (byte)this.party.counters[i];
         }

         // map.start uses the same four-group base-100 split as score, written after the counters.
         data[offset += this.party.counters.length] = (byte)(this.party.map.start / 1000000);
         data[offset + 1] = (byte)(this.party.map.start % 1000000 / 10000);
         data[offset + 2] = (byte)(this.party.map.start % 10000 / 100);
         data[offset + 3] = (byte)(this.party.map.start % 100);

         // Pad the store with empty records up to the requested slot.
         while (store.getNumRecords() < recordId) {
            byte[] empty = new byte[0];
            store.addRecord(empty, 0, empty.length);
         }

         store.setRecord(recordId, data, 0, data.length);
         store.closeRecordStore();
         output.close();
         stream.close();
      } catch (Exception ex) {
      }
   }

   /**
    * Fills the savedData field, one row per slot, reading record slot + 1 for slot index slot;
    * slots with no record or an empty one stay all zero.
    */
   private byte[][] loadSaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore(gameName, true);
         this.savedData = null;
         // Allocates a new zeroed array on every call, so slots from an earlier read never
         // survive.
         this.savedData = new byte[Config.saveSlots][Config.saveSize];

         for (int slot = 0; slot < Config.saveSlots; slot++) {
            if (slot < store.getNumRecords()) {
               new StringBuffer().append(slot).append("").toString();
               if (store.getRecord(slot + 1) != null) {
                  ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(slot + 1));
                  if (stream.available() > 0) {
                     dataInput = null;
                     dataInput = new DataInputStream(stream);

                     // Reads exactly Config.saveSize bytes, the fixed length saveGame writes.
                     for (int i = 0; i < Config.saveSize; i++) {
                        this.savedData[slot][i] = dataInput.readByte();
                     }

                     dataInput.close();
                     dataInput = null;
                  }

                  stream.close();
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }
      return null;
   }

   private void startLoading(String target) {
      // Setting loading stops playerUpdate from replaying music until stopLoading clears it.
      this.loading = true;
      this.loadProgress = 0;
      this.loadTarget = target;
      this.loader = null;
      // The RepaintThread is given this canvas, and its thread is started at once.
      this.loader = new RepaintThread(this);
      this.loader.thread.start();
   }

   private void stopLoading() {
      this.loading = false;
      // Only the flag and the reference are cleared here; nothing in this method touches the
      // thread itself.
      this.loader = null;
   }

   private void loadMap(int newMap, boolean force) {
      // Lazily create the scrolling background buffer, freeing other images first.
      if (this.bgImage == null) {
         this.bannerImages[0] = null;
         this.bannerImages[1] = null;
         for (byte i = 0; i < 3; i++) {
            this.images[i] = null;
         }
         Resources.images[170] = null;
         Resources.images[171] = null;
         this.spareSprite = null;
         this.bgImage = Image.createImage(this.bufferWidth, this.bufferHeight);
      }

      try {
         boolean animating = false;
         // The enemies array is rebuilt only in states 8, 9 and 10; in other states it is left as
         // it is.
         if (this.state == 8 || this.state == 10 || this.state == 9) {
            animating = true;
         }

         // Reloads when the map changes or force is set, and always for maps 88 to 97, even if the
         // same one is requested again.
         if (this.animFrame3 != newMap || force || this.animFrame3 >= 88 && this.animFrame3 <= 97) {
            this.headerImage = null;
            // Numbers above Config.mapCount are read from bat files and keep the current
            // tileImage; if mapCount were 50, map 52 would read bat2.dat.
            if (newMap <= Config.mapCount) {
               this.tileImage = null;
               this.tileImage = this.loadImage(Config.mapDir + "/tile" + Config.tileSets[newMap - 1][0]);
            }

            if (this.drawObjects != null) {
               for (byte i = 0; i < this.drawObjects.length; i++) {
                  this.drawObjects[i] = null;
               }
            }

            this.drawObjects = null;
            if (this.mobSprites != null) {
               for (byte i = 0; i < this.mobSprites.length; i++) {
                  this.mobSprites[i] = null;
               }
            }

            this.mobSprites = null;
            if (animating && this.enemies != null) {
               for (byte i = 0; i < this.enemies.length; i++) {
                  this.enemies[i] = null;
               }
            }

            // Only image and resource slots 0 to 124 are released; slots at 125 and above, such as
            // types 136 and 137, stay loaded across maps.
            for (byte i = 0; i < 125; i++) {
               Resources.images[i] = null;
            }

            for (byte i = 0; i < 125; i++) {
               Resources.resources[i] = null;
            }

            dataInput = null;
            System.gc();
            // The old map number is kept in mapId before animFrame3 takes the new one.
            this.mapId = this.animFrame3;
            this.animFrame3 = newMap;
            if (newMap < Config.mapCount + 1) {
               dataInput = new DataInputStream(
                  "a".getClass()
                     .getResourceAsStream(Config.mapDir + "/map" + newMap + ".dat")
               );
            } else {
               dataInput = new DataInputStream(
                  "a".getClass()
                     .getResourceAsStream(Config.mapDir + "/bat" + (newMap - Config.mapCount) + ".dat")
               );
            }

            // File layout: four shorts for the tile and attribute grid sizes, the tile bytes row
            // by row, the attribute bytes, an object count followed by int, int and short per
            // object, then an event count followed by one int each.
            this.mapWidth = dataInput.readShort();
            this.mapHeight = dataInput.readShort();
            this.attrWidth = dataInput.readShort();
            this.attrHeight = dataInput.readShort();
            int tileCount = this.mapWidth * this.mapHeight;
            this.mapTiles = null;
            this.mapTiles = new byte[tileCount];

            for (int i = 0; i < tileCount; i++) {
               this.mapTiles[i] = dataInput.readByte();
            }

            int attrCount = this.attrWidth * this.attrHeight;
            this.collisionMap = null;
            this.collisionMap = new byte[attrCount];

            for (int i = 0; i < attrCount; i++) {
               this.collisionMap[i] = dataInput.readByte();
            }

            short objectCount = dataInput.readShort();
            this.npcXs = null;
            this.npcXs = new int[objectCount];
            this.npcYs = null;
            this.npcYs = new int[objectCount];
            this.npcFrames = null;
            this.npcFrames = new int[objectCount];
            if (objectCount > 0) {
               for (int i = 0; i < objectCount; i++) {
                  this.npcXs[i] = dataInput.readInt();
                  this.npcYs[i] = dataInput.readInt();
                  this.npcFrames[i] = dataInput.readShort();
               }
            }

            short eventCount = dataInput.readShort();
            this.bumpCount = eventCount;
            this.eventData = new int[eventCount];

            for (int i = 0; i < eventCount; i++) {
               this.eventData[i] = dataInput.readInt();
            }

            dataInput.close();
            dataInput = null;
            System.gc();
            // The new map invalidates bgImage, so the next drawMap redraws the full visible range.
            this.needsRedraw = true;
            Vector mapObjects = new Vector();
            Vector topObjects = new Vector();
            Vector battleObjects = new Vector();
            boolean swapped = false;

            for (int i = 0; i < this.npcXs.length; i++) {
               // Bits 14 and 15 of npcXs select a group and the low six bits an index; for
               // example, group 1 with index 3 gives type 72 + 3 + 32 = 107.
               int group = (this.npcXs[i] & 49152) >> 14;
               int index = this.npcXs[i] & 63;
               int type;
               if (group < 2) {
                  type = index + 72 + (group << 5);
               } else if (group == 2 && index == 0) {
                  type = 136;
               } else if (group == 3 && index == 0) {
                  type = 137;
               } else {
                  // Groups 2 and 3 with a nonzero index map to index and index + 32.
                  type = index + (group % 2 << 5);
               }

               new StringBuffer().append("i=").append(i).append(",type=").append(type).toString();
               // The four bytes of npcYs are two pairs of flag indices; an object shows when the
               // first flag of either pair is 1 and its second flag is 0.
               int flagA = this.npcYs[i] & 0xFF;
               int clearA = this.npcYs[i] >> 8 & 0xFF;
               int flagB = this.npcYs[i] >> 16 & 0xFF;
               int clearB = this.npcYs[i] >>> 24;
               boolean visible = false;
               // A first byte of zero means the object is always shown.
               if (flagA == 0) {
                  visible = true;
               } else if (flagA == 101) {
                  byte pickupIndex = -1;

                  for (byte j = 0; j < Config.pickupTypes.length; j++) {
                     if (type == Config.pickupTypes[j]) {
                        pickupIndex = j;
                        break;
                     }
                  }

                  if (pickupIndex != -1 && this.party.buffer[pickupIndex] == 1) {
                     visible = true;
                  }
               } else if (type == 133) {
                  if (this.flags[78] == 0) {
                     for (byte j = 1; j < this.party.slots.length; j++) {
                        if (this.party.slots[j] == 45) {
                           visible = true;
                           break;
                        }
                     }
                  }
               } else if (type == 135) {
                  for (byte j = 0; j < this.party.tiles.length; j++) {
                     if (this.party.tiles[j] != null && this.party.tiles[j].type == 10) {
                        visible = true;
                     }
                  }
               } else if (this.flags[flagA] == 1 && this.flags[clearA] == 0 || this.flags[flagB] == 1 && this.flags[clearB] == 0) {
                  visible = true;
                  if (type == 137 && this.flags[6] == 1 && this.flags[8] == 1 && this.flags[9] == 0) {
                     visible = false;
                  }
               }

               // Type 79 is never shown, whatever the rules above decided.
               if (type == 79) {
                  visible = false;
               }

               // Visible type 137 objects are built only in the states in which animating is true,
               // and they go into the enemies list with pixel offsets scaled by cellWidth2 and
               // cellHeight2.
               if (type == 137 && animating && visible) {
                  Resources.loadResource(Config.mapDir + "/" + type + ".dat", type);
                  if (Resources.images[type] == null) {
                     Resources.images[type] = this.loadImage(Config.mapDir + "/" + type);
                  }

                  Sprite object = new Sprite(type, type);
                  // Bits 6 to 10 give the animation, bits 11 to 13 equal to 1 mirror the sprite,
                  // bits 16 to 23 give the column, and bits 24 and up give the row.
                  object.setAnimation((this.npcXs[i] & 1984) >> 6);
                  int column = this.npcXs[i] >> 16 & 0xFF;
                  int row = this.npcXs[i] >> 24;
                  object.posY = this.npcFrames[i] & 0xFF;
                  object.setTarget(this.cellIndex(column, row), this.rowCenterY(row));
                  if ((this.npcXs[i] & 14336) >> 11 == 1) {
                     object.facingLeft = true;
                  }

                  object.posY = this.npcFrames[i] & 0xFF;
                  object.width = this.cellIndex(column, row);
                  object.height = this.rowCenterY(row);
                  object.offsetX = (this.npcFrames[i] >> 8 & 0xFF) * this.cellWidth2;
                  object.offsetY = (this.npcFrames[i] >> 8 & 0xFF) * this.cellHeight2;
                  battleObjects.addElement(object);
               } else if (type != 137 && visible) {
                  boolean onTop;
                  // Types below 72 and from 110 to 127 load from the common directory and go to
                  // the top layer; the others load from the map directory, and only the listed few
                  // of them go on top.
                  if (type > 109 && type < 128 || type < 72) {
                     onTop = true;
                     Resources.loadResource(Config.commonDir + "/" + type + ".dat", type);
                     if (Resources.images[type] == null) {
                        Resources.images[type] = this.loadImage(Config.commonDir + "/" + type);
                     }
                  } else {
                     onTop = false;
                     if (type == 100
                        || type == 102
                        || type == 133
                        || type == 93
                        || type == 79
                        || type == 135
                        || type == 137) {
                        onTop = true;
                     }

                     Resources.loadResource(Config.mapDir + "/" + type + ".dat", type);
                     if (Resources.images[type] == null) {
                        Resources.images[type] = this.loadImage(Config.mapDir + "/" + type);
                     }
                  }

                  Sprite object = new Sprite(type, type);
                  object.setAnimation((this.npcXs[i] & 1984) >> 6);
                  int column = this.npcXs[i] >> 16 & 0xFF;
                  int row = this.npcXs[i] >> 24;
                  object.posY = this.npcFrames[i] & 0xFF;
                  if (type == 137) {
                     object.width = column;
                     object.height = row;
                     object.offsetX = this.npcFrames[i] >> 8 & 0xFF;
                     object.offsetY = this.npcFrames[i] >> 8 & 0xFF;
                  }

                  object.setTarget(this.cellIndex(column, row), this.rowCenterY(row));
                  if ((this.npcXs[i] & 14336) >> 11 == 1) {
                     object.facingLeft = true;
                  }

                  if (!onTop) {
                     // On map 3, with flag 15 set and flag 38 clear, the first layer object whose
                     // posX is 81 switches to animation 2 and loads image 40; swapped stops any
                     // later match.
                     if (this.animFrame3 == 3
                        && !swapped
                        && object.posX == 81
                        && this.flags[15] == 1
                        && this.flags[38] == 0) {
                        if (Resources.images[40] == null) {
                           Resources.images[40] = this.loadImage(Config.commonDir + "/" + 40);
                        }

                        object.setAnimation(2);
                        swapped = true;
                     }

                     mapObjects.addElement(object);
                  } else {
                     topObjects.addElement(object);
                  }
               }
            }

            // Only in states 8 to 10 are the enemies replaced by this load's objects.
            if (animating) {
               if (this.enemies != null) {
                  for (byte i = 0; i < this.enemies.length; i++) {
                     this.enemies[i] = null;
                  }
               }

               this.enemies = new Sprite[battleObjects.size()];

               for (byte i = 0; i < battleObjects.size(); i++) {
                  this.enemies[i] = (Sprite)battleObjects.elementAt(i);
               }
            }

            this.mobSprites = new Sprite[mapObjects.size()];
            this.drawObjects = new Sprite[topObjects.size()];

            for (byte i = 0; i < mapObjects.size(); i++) {
               this.mobSprites[i] = (Sprite)mapObjects.elementAt(i);
            }

            for (byte i = 0; i < topObjects.size(); i++) {
               this.drawObjects[i] = (Sprite)topObjects.elementAt(i);
            }

            // The animation counters are reset so the new map's sprites start from frame zero.
            this.backSlot = -1;
            this.animFrame = 0;
            this.animTick = 0;
            this.dirty = false;
            mapObjects.removeAllElements();
            topObjects.removeAllElements();
            battleObjects.removeAllElements();
         }

         // Party sprites use posX as their image and resource index; they are reloaded after the
         // clearing above, which may have released them.
         if (this.party.sprites[0] != null) {
            if (Resources.images[this.party.sprites[0].posX] == null) {
               Resources.images[this.party.sprites[0].posX] = this.loadImage(
                  Config.commonDir + "/" + this.party.sprites[0].posX
               );
            }

            Resources.loadResource(
               Config.commonDir + "/" + this.party.sprites[0].posX + ".dat",
               this.party.sprites[0].posX
            );
         }

         if (this.party.sprites[1] != null) {
            if (Resources.images[this.party.sprites[1].posX] == null) {
               Resources.images[this.party.sprites[1].posX] = this.loadImage(
                  Config.commonDir + "/" + this.party.sprites[1].posX
               );
            }

            Resources.loadResource(
               Config.commonDir + "/" + this.party.sprites[1].posX + ".dat",
               this.party.sprites[1].posX
            );
         }

         System.gc();
      } catch (Exception ex) {
         new StringBuffer().append("loadmap err ").append(ex.toString()).toString();
      }
   }

   /**
    * Treats damageTaken and comboCount2 as a tile column and row and centres the camera on that
    * cell; this runs only for regular maps, not for bat maps.
    */
   private void initViewport(int map) {
      if (map < Config.mapCount + 1) {
         // If the cell centre is at (400, 300), the camera starts at (280, 140), and the target
         // returns to (400, 300).
         this.cameraX = this.cellIndex(this.damageTaken, this.comboCount2) - (screenWidth >> 1);
         this.cameraY = this.rowCenterY(this.comboCount2) - (screenHeight >> 1);
         this.cameraTargetX = this.cameraX + (screenWidth >> 1);
         this.cameraTargetY = this.cameraY + (screenHeight >> 1);
         this.party.move(this.cameraTargetX, this.cameraTargetY, true, this);
         this.comboCount = 0;
         this.scrollCamera(this.direction, false);
      }
   }

   private void drawScene(Graphics graphics) {
      // Clears the screen to black first, so any area not covered by tiles stays black.
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.drawMap(graphics, this.cameraX, this.cameraY, false);
   }

   // Draws the map through a wrap-around tile buffer, redrawing only newly exposed rows and columns.
   private void drawMap(Graphics graphics, int srcX, int srcY, boolean flag) {
      // px and py are the first visible tile column and row; right and archHeight add one more, so
      // partly visible edge tiles are included. For example, with cellWidth 16 and srcX 100, px is
      // 6 and right is 22.
      int px = srcX / this.cellWidth;
      int right = px + screenWidth / this.cellWidth + 1;
      int py = srcY / this.cellHeight;
      int archHeight = py + screenHeight / this.cellHeight + 1;
      Graphics buf = this.bgImage.getGraphics();
      // This branch redraws the visible tiles at most once and blits the screen shifted down by
      // blinkState, reading the buffer from (16, 8).
      if (flag) {
         if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTiles(buf, px, py, px + screenWidth / this.cellWidth, py + screenHeight / this.cellHeight);
         }

         this.drawImageRegion(graphics, 0, this.blinkState, screenWidth, screenHeight, 16, 8);
      } else {
         if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTiles(buf, px, py, right, archHeight);
            this.cachedLeft = px;
            this.cachedRight = right;
            this.cachedTop = py;
            this.cachedBottom = archHeight;
         }

         // On a horizontal scroll, only the newly exposed columns are drawn; for example, moving
         // from cachedLeft 5 to px 6 with cachedRight 21 and right 22 draws column 22 alone.
         if (this.cachedLeft != px) {
            int minX;
            int maxX;
            if (this.cachedLeft < px) {
               minX = this.cachedRight + 1;
               maxX = right;
            } else {
               minX = px;
               maxX = this.cachedLeft - 1;
            }

            // The strip spans the new row range, and the vertical check below uses the new column
            // range, so no corner cell is missed.
            this.drawTiles(buf, minX, py, maxX, archHeight);
            this.cachedLeft = px;
            this.cachedRight = right;
         }

         if (this.cachedTop != py) {
            int minY;
            int maxY;
            if (this.cachedTop < py) {
               minY = this.cachedBottom + 1;
               maxY = archHeight;
            } else {
               minY = py;
               maxY = this.cachedTop - 1;
            }

            this.drawTiles(buf, px, minY, right, maxY);
            this.cachedTop = py;
            this.cachedBottom = archHeight;
         }

         // Buffer coordinates wrap, so the visible window can cross the buffer's right or bottom
         // edge and must then be blitted in two or four pieces.
         int x1 = srcX % this.bufferWidth;
         int y1 = srcY % this.bufferHeight;
         int x2 = (srcX + screenWidth) % this.bufferWidth;
         int y2 = (srcY + screenHeight) % this.bufferHeight;
         // x2 greater than x1 means the window does not wrap horizontally; this relies on the
         // buffer being wider than the screen.
         if (x2 > x1) {
            if (y2 > y1) {
               this.drawImageRegion(graphics, 0, 0, screenWidth, screenHeight, x1, y1);
            } else {
               this.drawImageRegion(graphics, 0, 0, screenWidth, screenHeight - y2, x1, y1);
               this.drawImageRegion(
                  graphics, 0, screenHeight - y2, screenWidth, y2, x1, 0
               );
            }
         } else if (y2 > y1) {
            // For example, with bufferWidth 256 and srcX 100, x1 is 100 and x2 is 84, so 156
            // columns come from buffer x 100 and the last 84 from buffer x 0.
            this.drawImageRegion(graphics, 0, 0, screenWidth - x2, screenHeight, x1, y1);
            this.drawImageRegion(
               graphics, screenWidth - x2, 0, x2, screenHeight, 0, y1
            );
         } else {
            this.drawImageRegion(
               graphics, 0, 0, screenWidth - x2, screenHeight - y2, x1, y1
            );
            this.drawImageRegion(
               graphics,
               0,
               screenHeight - y2,
               screenWidth - x2,
               y2,
               x1,
               0
            );
            this.drawImageRegion(
               graphics,
               screenWidth - x2,
               0,
               x2,
               screenHeight - y2,
               0,
               y1
            );
            this.drawImageRegion(
               graphics,
               screenWidth - x2,
               screenHeight - y2,
               x2,
               y2,
               0,
               0
            );
         }
      }
   }

   /**
    * Draws tile columns startX to endX and rows startY to endY, both ends inclusive, into the
    * wrap-around buffer at the same positions modulo the buffer size.
    */
   private void drawTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
      int py = startY * this.cellHeight % this.bufferHeight;

      for (int y = startY; y <= endY; y++) {
         // The start position is taken modulo the buffer size once, then stepped and wrapped by
         // subtraction for each cell.
         int px = startX * this.cellWidth % this.bufferWidth;

         for (int x = startX; x <= endX; x++) {
            if (x < this.mapWidth && y < this.mapHeight && x > -1 && y > -1) {
               int index = this.mapTiles[y * this.mapWidth + x] & 255;
               // Tile index 0 draws nothing, so that buffer cell keeps whatever it held before.
               if (index > 0) {
                  // The clip limits the blit to one cell, and the tile sheet is shifted so the
                  // wanted tile falls inside it; with a sheet 128 wide and cellWidth 16, index 11
                  // sits at sheet column 2 and row 1.
                  graphics.setClip(px, py, this.cellWidth, this.cellHeight);
                  this.drawSprite(
                     graphics,
                     this.tileImage,
                     px - (index - 1) % (this.tileImage.getWidth() / this.cellWidth) * this.cellWidth,
                     py - (index - 1) / (this.tileImage.getWidth() / this.cellWidth) * this.cellHeight,
                     20,
                     20
                  );
               }
            } else if (x > -1 && y > -1) {
               graphics.setClip(px, py, this.cellWidth, this.cellHeight);
               graphics.setColor(0);
               graphics.fillRect(px, py, this.cellWidth, this.cellHeight);
            }

            px += this.cellWidth;
            if (px >= this.bufferWidth) {
               px -= this.bufferWidth;
            }
         }

         py += this.cellHeight;
         if (py >= this.bufferHeight) {
            py -= this.bufferHeight;
         }
      }
   }

   /**
    * Clips to the screen window and draws bgImage shifted so that buffer point (srcX, srcY) lands
    * at the window's top-left corner; the anchor 20 is TOP plus LEFT.
    */
   private void drawImageRegion(
      Graphics graphics, int windowX, int windowY, int windowW, int windowH, int srcX, int srcY
   ) {
      // The clip is left set after the call, so later drawing on this Graphics stays limited to
      // the window.
      graphics.setClip(windowX, windowY, windowW, windowH);
      graphics.drawImage(this.bgImage, windowX - srcX, windowY - srcY, 20);
   }
}

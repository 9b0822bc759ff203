/*
 * Runs the startup screens as a state machine on its own thread, ticking at most every 40 ms.
 * State 0 loads the logo and the first image, and state 2 shows them and waits for a yes-or-no
 * music answer. State 4 plays a scripted three-column animation, and state 7 shows a loading
 * message and then installs a new GameCanvas. run does each tick's work and then repaints, while
 * the synchronized paint draws whatever the current state shows. keyPressed runs on the UI thread
 * and only records the music answer that state 2 waits for.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TitleCanvas extends FullCanvas implements Runnable {
   private static String noLabel = "\u5426";
   private static String yesLabel = "\u662f";
   private static String titleText = "\u624b\u673a\u6e38\u620f";
   private static Font font;
   /**
    * Static initializers run in text order, so font is assigned here before fontHeight reads it.
    * The font is monospace, plain, small. labelWidth is one glyph wide and is
    * used to right-align the one-character noLabel.
    */
   private static int labelWidth = (font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)).stringWidth("\u805a");
   private static int fontHeight = font.getHeight();
   private static String musicPrompt = "\u662f\u5426\u6253\u5f00\u97f3\u4e50\uff1f";
   private static String loadingText = "\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026";
   /**
    * Milliseconds between ticks of run; 40 gives at most 25 ticks a second.
    */
   private long frameDelay;
   private long lastFrameTime;
   private long now;
   private boolean running;
   /**
    * 0 loads, 2 asks about music, 4 plays the script, and 7 shows the loading text and hands over;
    * 1 does nothing, and 3, 5 and 6 are timed screens.
    */
   private int state;
   private int counter;
   /**
    * spriteBoxes holds four (x, y, width, height) groups within image 5, and spriteOffsets holds
    * four (x, y) offsets from a point 10 px above the centre; state 6 draws with them.
    */
   private int[] spriteBoxes;
   private int[] spriteOffsets;
   private int width;
   private int height;
   private Image logo;
   private Image[] images;
   private int[] columnX;
   private int[][] script;
   private int scriptIndex;
   private boolean answered;
   private Player player;
   private static boolean soundOn;

   public TitleCanvas() {
      // The screen is taken as a fixed 240 by 320. Every field is set before start, which orders
      // these writes before anything the new thread reads.
      this.width = 240;
      this.height = 320;
      initLayout();
      this.frameDelay = 40L;
      this.state = 0;
      this.running = true;
      (new Thread(this)).start();
   }

   private static void initLayout() {
      // Zeroes the 14 shared entries, then sets 240 and 320 and their halves and thirds: 120, 80
      // and 160 from the width, and 160, 106 and 213 from the height.
      for(int i = 0; i < 14; ++i) {
         ScreenEffects.layout[i] = 0;
      }

      ScreenEffects.layout[4] = 240;
      ScreenEffects.layout[5] = 320;
      ScreenEffects.layout[8] = ScreenEffects.layout[4] / 2;
      ScreenEffects.layout[9] = ScreenEffects.layout[4] / 3;
      ScreenEffects.layout[10] = (ScreenEffects.layout[4] << 1) / 3;
      ScreenEffects.layout[11] = ScreenEffects.layout[5] / 2;
      ScreenEffects.layout[12] = ScreenEffects.layout[5] / 3;
      ScreenEffects.layout[13] = (ScreenEffects.layout[5] << 1) / 3;
   }

   protected final synchronized void paint(Graphics g) {
      switch(this.state) {
      case 0:
      case 1:
         break;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, this.width, this.height);
         g.drawImage(this.logo, this.width / 2, this.height / 2 - this.logo.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(this.images[3], this.width / 2, this.height / 2 + this.logo.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         // The prompt appears from tick 20, the same threshold keyPressed checks, so no answer is
         // taken before it is shown.
         if (this.counter >= 20) {
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(musicPrompt, (this.width - font.stringWidth(musicPrompt)) / 2, this.height - fontHeight * 3, 0);
            // Yes sits 2 px from the left edge and no 2 px from the right, both one and a half
            // lines above the bottom.
            g.drawString(yesLabel, 2, this.height - (fontHeight + fontHeight / 2), 0);
            g.drawString(noLabel, this.width - (labelWidth + 2), this.height - (fontHeight + fontHeight / 2), 0);
         }
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, this.width, this.height);
         g.drawImage(this.images[0], this.width / 2, this.height / 3, Graphics.HCENTER | Graphics.VCENTER);
         g.setColor(16777215);
         g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(titleText, (this.width - font.stringWidth(titleText)) / 2, this.height / 10 * 7, 0);
         break;
      case 4:
         g.setColor(1776411);
         g.fillRect(0, 0, this.width, this.height);
         g.drawImage(this.images[0], this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);

         for(int i = 0; i < 3; ++i) {
            // A -1 image leaves that column empty; the y offset is added to the vertical centre,
            // and columns 1 and 2 shift 1 px left for images 7 and 8.
            if (this.script[this.scriptIndex][i << 1] > -1) {
               g.drawImage(this.images[this.script[this.scriptIndex][i << 1]], this.columnX[i] + (i > 0 && (this.script[this.scriptIndex][i << 1] == 7 || this.script[this.scriptIndex][i << 1] == 8) ? -1 : 0), this.height / 2 + this.script[this.scriptIndex][(i << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
            }
         }
         break;
      case 5:
         g.setColor(16777215);
         g.fillRect(0, 0, this.width, this.height);
         g.drawImage(this.images[4], this.width / 2, this.height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(this.images[3], this.width / 2, this.height / 2 - 60, Graphics.HCENTER | Graphics.TOP);

         for(int i = 0; i < 11; ++i) {
            // Stripe height falls and then rises: counter 0 gives 8, counter 8 through 16 give 0,
            // and counter 24 gives 8 again. At height 8 the 11 white stripes, spaced 8 px apart,
            // join into one 88 px band.
            g.fillRect(0, this.height / 2 - 60 + i * 8, this.width, 24 - this.counter > 16 ? 24 - this.counter - 16 : (24 - this.counter > 8 ? 0 : 8 - (24 - this.counter)));
         }
         break;
      case 6:
         g.setColor(16777215);
         g.fillRect(0, 0, this.width, this.height);
         g.setClip(this.width / 2 + this.spriteOffsets[0], this.height / 2 - 10 + this.spriteOffsets[1], this.spriteBoxes[2], this.spriteBoxes[3]);
         g.drawImage(this.images[5], this.width / 2 + this.spriteOffsets[0], this.height / 2 - 10 + this.spriteOffsets[1], Graphics.TOP | Graphics.LEFT);
         // The piece count cycles every 8 ticks: counter 0-1 draws 1 piece, 2-3 draws 2, 4-5 draws
         // 3 and 6-7 draws 4.
         int pieceCount = (this.counter / 2 & 3) + 1;

         for(int i = 1; i < pieceCount; ++i) {
            g.setClip(this.width / 2 + this.spriteOffsets[i << 1], this.height / 2 - 10 + this.spriteOffsets[(i << 1) + 1], this.spriteBoxes[(i << 2) + 3], this.spriteBoxes[(i << 2) + 3]);
            // The image is shifted back by the piece's source x and y, so only that region lands
            // inside the clip.
            g.drawImage(this.images[5], this.width / 2 + this.spriteOffsets[i << 1] - this.spriteBoxes[i << 2], this.height / 2 - 10 + this.spriteOffsets[(i << 1) + 1] - this.spriteBoxes[(i << 2) + 1], 0);
         }
         break;
      case 7:
         g.setColor(0);
         g.fillRect(0, 0, this.width, this.height);
         g.setColor(16777215);
         g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(loadingText, (this.width - font.stringWidth(loadingText)) / 2, this.height - (fontHeight << 1), 0);
      }

   }

   public final void run() {
      while(this.running) {
         this.now = System.currentTimeMillis();
         // A tick runs once 40 ms have passed, or at once if the clock went backwards; with
         // lastFrameTime 1000, a now of 1039 waits and a now of 1040 ticks.
         if (this.now >= this.lastFrameTime + this.frameDelay || this.now < this.lastFrameTime) {
            this.lastFrameTime = System.currentTimeMillis();

            try {
               switch(this.state) {
               case 0:
                  this.spriteBoxes = new int[]{0, 0, 177, 63, 177, 14, 7, 10, 177, 26, 5, 8, 177, 26, 5, 8};
                  this.spriteOffsets = new int[]{-91, -63, -33, -59, -37, -58, -41, -58};
                  this.images = new Image[9];
                  this.logo = loadImage("gameLogo");
                  // images must exist before loadSprite; only image 3 is needed for state 2's
                  // first paint, beside the logo.
                  this.loadSprite(3);
                  // Column centres sit on a 176 px band centred on the screen: with width 240 they
                  // are 67, 120 and 172.
                  this.columnX = new int[]{(this.width - 176) / 2 + 35, (this.width - 176) / 2 + 88, (this.width - 176) / 2 + 140};
                  // each row: three (image, y offset) pairs, then the number of frames to hold the row
                  this.script = new int[][]{{3, 0, 1, 0, 2, 0, 12}, {3, 2, 1, 2, 2, 2, 1}, {3, 8, 1, 8, 2, 8, 1}, {3, 14, 1, 14, 2, 14, 1}, {-1, -1, -1, -1, -1, -1, 1}, {-1, -1, 6, 0, -1, -1, 1}, {-1, -1, 7, 0, -1, -1, 1}, {-1, -1, 8, -1, -1, -1, 1}, {-1, -1, -1, -1, -1, -1, 1}, {-1, -1, 6, 0, -1, -1, 1}, {-1, -1, 7, 0, 6, 0, 1}, {-1, -1, 8, -1, 7, 0, 1}, {6, 0, -1, -1, 8, -1, 1}, {7, 0, 6, 0, -1, -1, 1}, {8, -1, 7, 0, 6, 0, 1}, {-1, -1, 8, -1, 7, 0, 1}, {6, 0, -1, -1, 8, -1, 1}, {7, 0, 6, 0, -1, -1, 1}, {8, -1, 3, 14, 6, 0, 1}, {-1, -1, 3, 12, 7, 0, 1}, {6, 0, 3, 2, 8, -1, 1}, {7, 0, 3, -1, -1, -1, 1}, {8, -1, 3, -5, 6, 0, 1}, {-1, -1, 3, -4, 7, 0, 1}, {4, 14, 3, 0, 8, -1, 1}, {4, 12, 3, 0, -1, -1, 1}, {4, 2, 3, 0, 6, 0, 1}, {4, -1, 3, 0, 7, 0, 1}, {4, -5, 3, 0, 8, -1, 1}, {4, -4, 3, 0, -1, -1, 1}, {4, 14, 3, 0, 5, 0, 1}, {4, 12, 3, 0, 5, 0, 1}, {4, 4, 3, 0, 5, 0, 1}, {4, 0, 3, 0, 5, 0, 24}};
                  this.scriptIndex = 0;
                  this.counter = 0;
                  this.state = 2;
                  break;
               case 1:
               default:
                  break;
               case 2:
                  if (this.counter == 0) {
                     // Loads images 0 to 8 in this one tick, before its repaint; image 3 is
                     // already loaded and is skipped.
                     for(int sprite = 0; sprite <= 8; ++sprite) {
                        this.loadSprite(sprite);
                     }
                  }

                  if (this.answered) {
                     if (soundOn) {

                        // Any failure here, including getControl returning null for VolumeControl,
                        // is swallowed and the intro goes on without sound; 60 is on
                        // VolumeControl's 0 to 100 scale.
                        try {
                           this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/gplus/sp_sound.mp3"), "audio/mpeg");
                           this.player.realize();
                           this.player.prefetch();
                           this.player.start();
                           ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(60);
                        } catch (Exception ignored) {
                        }
                     }

                     // Resetting counter gives the first script row its full hold.
                     this.counter = 0;
                     this.state = 4;
                  } else {
                     ++this.counter;
                  }
                  break;
               case 3:
                  if (this.counter == 24) {
                     this.counter = 0;
                     this.state = 4;
                  } else {
                     ++this.counter;
                  }
                  break;
               case 4:
                  // A row is left when counter reaches its hold value, so hold 12 shows the row
                  // for 13 ticks (counter 0 to 12) and hold 1 shows it for 2 ticks.
                  if (this.counter == this.script[this.scriptIndex][6]) {
                     // paint holds the same lock, so it never draws a row past the script or the
                     // nulled fields while this tick ends the script.
                     synchronized (this) {
                        this.counter = 0;
                        ++this.scriptIndex;
                        if (this.scriptIndex >= this.script.length) {
                           this.columnX = null;
                           this.script = null;
                           this.logo = null;
                           int imageCount = this.images.length;

                           for(int index = 0; index < imageCount; ++index) {
                              this.images[index] = null;
                           }

                           if (this.player != null) {
                              try {
                                 this.player.stop();
                                 this.player.deallocate();
                                 this.player.close();
                                 this.player = null;
                              } catch (MediaException mediaError) {
                                 mediaError.printStackTrace();
                              }
                           }

                           // counter is already 0 from above, which state 7 needs for its one
                           // painting tick.
                           this.state = 7;
                        }
                     }
                  } else {
                     ++this.counter;
                  }
                  break;
               case 5:
                  // States 3, 5 and 6 each last 25 ticks, counter 0 to 24; state 5 then swaps
                  // images 3 and 4 for image 5, which state 6 draws.
                  if (this.counter == 24) {
                     this.images[3] = null;
                     this.images[4] = null;
                     this.loadSprite(5);
                     this.counter = 0;
                     this.state = 6;
                  } else {
                     ++this.counter;
                  }
                  break;
               case 6:
                  if (this.counter == 24) {
                     this.images[5] = null;
                     this.counter = 0;
                     this.state = 7;
                  } else {
                     ++this.counter;
                  }
                  break;
               case 7:
                  // The first state-7 tick only counts and repaints, so the loading text is on
                  // screen while the next tick builds GameCanvas; clearing running ends the loop
                  // after that tick's repaint.
                  if (this.counter > 0) {
                     GameMIDlet.instance.setCanvas(new GameCanvas());
                     this.running = false;
                  }

                  ++this.counter;
               }

               this.repaint();
               this.serviceRepaints();
            } catch (Exception ignored) {
            }
         }

         // Yields between polls, since the loop spins until the next tick is due.
         Thread.yield();
      }

   }

   private final void loadSprite(int index) {
      // A null result from loadImage leaves the slot empty, so a later call tries again.
      if (this.images[index] == null) {
         this.images[index] = loadImage("sp" + index);
      }
   }

   /**
    * Returns null when the image can't be read, and callers store that as is. The stream is opened
    * through this class: the first images load in the constructor's thread before the MIDlet is
    * current, when MicroEmulator cannot resolve a name given to createImage(String).
    */
   private static Image loadImage(String name) {
      try {
         return Image.createImage(TitleCanvas.class.getResourceAsStream("/gplus/" + name + ".png"));
      } catch (IOException ioError) {
         ioError.printStackTrace();
         return null;
      }
   }

   protected final void keyPressed(int keyCode) {
      // Math.abs lets a negative key code such as -6 match the same test as 6.
      keyCode = Math.abs(keyCode);
      // Keys count only in state 2 and only once the prompt is on screen; the run thread acts on
      // answered at its next tick.
      if (this.counter >= 20 && this.state == 2) {
         // Key 6 turns sound on and clears GameCanvas.musicOff. Key 7 turns sound off and sets
         // it. Other keys are ignored.
         if (keyCode == 6) {
            soundOn = true;
            this.answered = true;
            GameCanvas.musicOff = false;
         } else if (keyCode == 7) {
            soundOn = false;
            this.answered = true;
            GameCanvas.musicOff = true;
         }
      }

   }
}

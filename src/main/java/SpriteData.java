/*
 * Reads a sprite resource from a DataInputStream as big-endian shorts in one fixed order: boxes,
 * then for each frame its parts, anchors, hit boxes and hurt boxes, then the animation sequences.
 * getFrame then answers step-to-frame lookups for Sprite. load must finish before getFrame or any
 * array is used, and a stream that ends early makes readShort throw EOFException.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
   private int boxCount;
   private int frameCount;
   private int sequenceCount;
   short[] boxes;
   short[][] parts;
   short[][] sequences;
   short[][] anchors;
   short[][] hitBoxes;
   short[][] hurtBoxes;
   private short anchorCount;
   private short hitBoxCount;
   private short hurtBoxCount;

   final void load(DataInputStream stream) throws IOException {
      this.boxCount = stream.readShort();
      // Boxes are stored flat, five shorts each; box 3 occupies indices 15 to 19.
      this.boxes = new short[this.boxCount * 5];

      for(int box = 0; box < this.boxCount; ++box) {
         this.boxes[box * 5] = stream.readShort();
         this.boxes[box * 5 + 1] = stream.readShort();
         this.boxes[box * 5 + 2] = stream.readShort();
         this.boxes[box * 5 + 3] = stream.readShort();
         this.boxes[box * 5 + 4] = stream.readShort();
      }

      this.frameCount = stream.readShort();
      // These four arrays run in parallel, one entry per frame number.
      this.parts = new short[this.frameCount][];
      this.anchors = new short[this.frameCount][];
      this.hitBoxes = new short[this.frameCount][];
      this.hurtBoxes = new short[this.frameCount][];

      for(int frame = 0; frame < this.frameCount; ++frame) {
         // Counts are signed shorts; a count that reads negative makes its array allocation throw
         // NegativeArraySizeException.
         short partCount = stream.readShort();
         // Four shorts per part; a frame with 3 parts gets a 12-short array with part p starting
         // at p << 2.
         this.parts[frame] = new short[partCount << 2];

         for(int part = 0; part < partCount; ++part) {
            this.parts[frame][part << 2] = stream.readShort();
            this.parts[frame][(part << 2) + 1] = stream.readShort();
            this.parts[frame][(part << 2) + 2] = stream.readShort();
            this.parts[frame][(part << 2) + 3] = stream.readShort();
         }

         this.anchorCount = stream.readShort();
         // An empty list still gets a one-element array, so no per-frame array is ever
         // zero-length.
         this.anchors[frame] = this.anchorCount == 0 ? new short[1] : new short[this.anchorCount << 2];

         for(int entry = 0; entry < this.anchorCount; ++entry) {
            for(int value = 0; value < 4; ++value) {
               this.anchors[frame][(entry << 2) + value] = stream.readShort();
            }
         }

         this.hitBoxCount = stream.readShort();
         this.hitBoxes[frame] = this.hitBoxCount == 0 ? new short[1] : new short[this.hitBoxCount << 2];

         for(int entry = 0; entry < this.hitBoxCount; ++entry) {
            for(int value = 0; value < 4; ++value) {
               this.hitBoxes[frame][(entry << 2) + value] = stream.readShort();
            }
         }

         this.hurtBoxCount = stream.readShort();
         this.hurtBoxes[frame] = this.hurtBoxCount == 0 ? new short[1] : new short[this.hurtBoxCount << 2];

         for(int entry = 0; entry < this.hurtBoxCount; ++entry) {
            for(int value = 0; value < 4; ++value) {
               this.hurtBoxes[frame][(entry << 2) + value] = stream.readShort();
            }
         }
      }

      this.sequenceCount = stream.readShort();
      this.sequences = new short[this.sequenceCount][];
      // This boolean is read and discarded; leaving it unread would misalign every sequence short
      // after it.
      stream.readBoolean();

      for(int sequence = 0; sequence < this.sequenceCount; ++sequence) {
         short length = stream.readShort();
         this.sequences[sequence] = new short[length];

         for(int step = 0; step < length; ++step) {
            this.sequences[sequence][step] = stream.readShort();
         }
      }

   }

   /**
    * Returns the frame stored at that step, or -1 when the sequence or step is out of range; a
    * length-2 sequence gives -1 for step 2. Sprite treats -1 as no frame.
    */
   public final int getFrame(int sequence, int step) {
      if (sequence >= 0 && sequence < this.sequenceCount) {
         return step >= 0 && step < this.sequences[sequence].length ? this.sequences[sequence][step] : -1;
      } else {
         return -1;
      }
   }
}

/**
 * Plays animations from a shared SpriteData: setAnimation chooses a sequence and loads its first
 * frame, and drawFrame draws the current frame's parts at the target position less the camera,
 * then advances one step. Anchor, hit and hurt arrays for the current frame are cached each time
 * the frame changes. Only the two-argument constructor sets data, which every frame lookup reads.
 */
public final class Sprite {
   private SpriteData data = null;
   private int frame;
   int animId;
   private int frameIndex;
   private int frameCount;
   boolean finished;
   int imageId;
   int wanderMode;
   int targetX;
   int targetY;
   int sceneKey;
   int speedY;
   int homeX;
   int homeY;
   int offsetX;
   int offsetY;
   boolean visible = true;
   byte wanderDirection;
   int alpha;
   boolean facingLeft = false;
   private short[] frameAnchors;
   private short[] frameHitBoxes;
   private short[] frameHurtBoxes;

   public Sprite() {
   }

   /**
    * imageId holds the image index here. GameState reads it back as the index of this sprite's image
    * and resource.
    */
   public Sprite(int imageIndex, int resourceIndex) {
      this();
      this.imageId = imageIndex;
      this.data = ScreenEffects.resources[resourceIndex];
   }

   final void setAnimation(int animation) {
      this.finished = false;
      // animation must be below data's sequence count; a negative id clears the sprite so nothing
      // is drawn.
      if (animation >= 0) {
         this.animId = animation;
         this.frameCount = this.data.sequences[this.animId].length;
         this.frameIndex = 0;
         this.frame = this.data.getFrame(this.animId, this.frameIndex);
         this.loadFrameData(this.frame);
      } else {
         this.animId = -1;
         this.frameCount = 0;
         this.frameIndex = -1;
         this.frame = -1;
      }

   }

   final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   private void loadFrameData(int frame) {
      // A -1 frame keeps the previous frame's anchor, hit and hurt arrays.
      if (frame >= 0) {
         this.frameAnchors = this.data.anchors[frame];
         this.frameHitBoxes = this.data.hitBoxes[frame];
         this.frameHurtBoxes = this.data.hurtBoxes[frame];
      }
   }

   public final void drawFrame(int cameraX, int cameraY) {
      SpriteData spriteData = this.data;
      // With no frame (a negative animation or an empty sequence) nothing is drawn.
      int partCount = this.frame < 0 ? 0 : spriteData.parts[this.frame].length;

      for(int part = 0; part < partCount; part += 4) {
         // Each part is four shorts: box index (unsigned), x, y and flags. Box b's five shorts
         // start at b*5, so box 2 reads boxes[10] to boxes[14].
         int box = spriteData.parts[this.frame][part] & 0xFFFF;
         int x = spriteData.parts[this.frame][part + 1];
         int y = spriteData.parts[this.frame][part + 2];
         int flags = spriteData.parts[this.frame][part + 3];
         ScreenEffects.drawTile(this.targetX - cameraX, this.targetY - cameraY, x, y, spriteData.boxes[box * 5 + 1] & 0xFFFF, spriteData.boxes[box * 5 + 2] & 0xFFFF, spriteData.boxes[box * 5 + 3] & 0xFFFF, spriteData.boxes[box * 5 + 4] & 0xFFFF, flags, spriteData.boxes[box * 5] & 0xFFFF, this.facingLeft);
      }

      // advance to the next frame of the sequence, holding on the last one
      if (this.frameIndex >= 0 && this.frame >= 0) {
         // With a three-step sequence, draws show steps 0, 1 and 2; the third draw moves
         // frameIndex to 3, which is pulled back to 2 and sets finished, so later draws repeat
         // step 2.
         ++this.frameIndex;
         if (this.frameIndex >= this.frameCount) {
            --this.frameIndex;
            this.finished = true;
         }

         this.frame = this.data.getFrame(this.animId, this.frameIndex);
         this.loadFrameData(this.frame);
      } else {
         // finished is set here too, so callers that restart on finished call setAnimation again.
         this.frameCount = 0;
         this.frameIndex = -1;
         this.frame = -1;
         this.finished = true;
      }
   }
}

public final class GameState {
   StateCopy map;
   ItemRecord[] items;
   ItemRecord[] tiles;
   int[] counters;
   byte[] slots;
   byte[] buffer;
   Sprite player;
   Sprite[] sprites;
   private int[][] history;

   public GameState() {
      this.init();
   }

   private void init() {
      this.map = null;
      this.map = new StateCopy();
      this.items = null;
      this.items = new ItemRecord[GameConfig.ITEM_COUNT];
      this.tiles = null;
      this.tiles = new ItemRecord[GameConfig.TILE_COUNT];
      this.counters = null;
      this.counters = new int[GameConfig.COUNTER_COUNT];
      this.slots = null;
      this.slots = new byte[GameConfig.SLOT_COUNT];

      // -1 marks an empty slot. Slot 0 starts out holding member 0.
      for(byte slot = 0; slot < this.slots.length; ++slot) {
         this.slots[slot] = -1;
      }

      this.slots[0] = 0;
      this.buffer = null;
      this.buffer = new byte[GameConfig.BUFFER_SIZE];
      this.sprites = new Sprite[2];
      this.history = new int[3][3];
   }

   /**
    * Slots 1 and 2 map to sprites[0] and sprites[1]. memberId -1 empties the slot. Otherwise ids
    * from 41 up index COMPANION_RESOURCES.
    */
   public final void setSlot(int slot, int memberId, GameCanvas canvas) {
      if (memberId == -1) {
         this.sprites[slot - 1] = null;
      } else {
         this.sprites[slot - 1] = null;
         byte resource = GameConfig.COMPANION_RESOURCES[memberId - GameConfig.heroIdBase];
         // The image is loaded only once and kept in the shared table.
         if (ScreenEffects.images[resource] == null) {
            ScreenEffects.images[resource] = canvas.loadImage(GameConfig.commonDir + "/" + resource);
         }

         ScreenEffects.loadResource(GameConfig.commonDir + "/" + resource + ".dat", resource);
         this.sprites[slot - 1] = new Sprite(resource, resource);
      }

      this.slots[slot] = (byte)memberId;
   }

   /**
    * With resetFollowers, every history entry is set to the new spot, so followers appear there
    * instead of walking from the old place.
    */
   public final void move(int x, int y, boolean resetFollowers, GameCanvas canvas) {
      if (resetFollowers) {
         for(byte entry = 0; entry < this.history.length; ++entry) {
            this.history[entry][0] = x;
            this.history[entry][1] = y;
            this.history[entry][2] = canvas.direction;
         }

         this.player.setTarget(x, y);
         if (this.sprites[0] != null) {
            if (ScreenEffects.images[this.sprites[0].posX] == null) {
               ScreenEffects.images[this.sprites[0].posX] = canvas.loadImage(GameConfig.commonDir + "/" + this.sprites[0].posX);
            }

            ScreenEffects.loadResource(GameConfig.commonDir + "/" + this.sprites[0].posX + ".dat", this.sprites[0].posX);
            this.sprites[0].setTarget(x, y);
         }

         if (this.sprites[1] != null) {
            if (ScreenEffects.images[this.sprites[1].posX] == null) {
               ScreenEffects.images[this.sprites[1].posX] = canvas.loadImage(GameConfig.commonDir + "/" + this.sprites[1].posX);
            }

            ScreenEffects.loadResource(GameConfig.commonDir + "/" + this.sprites[1].posX + ".dat", this.sprites[1].posX);
            this.sprites[1].setTarget(x, y);
            return;
         }
      } else {
         this.player.setTarget(x, y);
      }

   }

   /**
    * Shifts the trail oldest first, so no entry is overwritten before it is copied. Entry 0
    * becomes the player's current target and direction.
    */
   public final void pushHistory(GameCanvas canvas) {
      this.history[2][0] = this.history[1][0];
      this.history[2][1] = this.history[1][1];
      this.history[2][2] = this.history[1][2];
      this.history[1][0] = this.history[0][0];
      this.history[1][1] = this.history[0][1];
      this.history[1][2] = this.history[0][2];
      this.history[0][0] = this.player.targetX;
      this.history[0][1] = this.player.targetY;
      this.history[0][2] = canvas.direction;
   }

   public final void updateSprites(GameCanvas canvas) {
      int spriteCount = this.sprites.length;

      for(int index = 0; index < spriteCount; ++index) {
         if (this.sprites[index] != null) {
            Sprite sprite = this.sprites[index];
            // Follower n walks towards history entry n.
            int goalX = this.history[index][0];
            int goalY = this.history[index][1];
            int goalDirection = this.history[index][2];
            // Moves only when both x and y differ, one diagonal grid step per call.
            if (sprite.targetX != goalX && sprite.targetY != goalY) {
               byte animation = 0;
               // Animation 3 is used when y decreases and 1 when it increases. facingLeft is set
               // when x decreases.
               if (sprite.targetX < goalX && sprite.targetY > goalY) {
                  sprite.targetX += canvas.stepX;
                  sprite.targetY -= canvas.gridRows;
                  sprite.facingLeft = false;
                  animation = 3;
               } else if (sprite.targetX > goalX && sprite.targetY < goalY) {
                  sprite.targetX -= canvas.stepX;
                  sprite.targetY += canvas.gridRows;
                  sprite.facingLeft = true;
                  animation = 1;
               } else if (sprite.targetX > goalX && sprite.targetY > goalY) {
                  sprite.targetX -= canvas.stepX;
                  sprite.targetY -= canvas.gridRows;
                  sprite.facingLeft = true;
                  animation = 3;
               } else {
                  sprite.targetX += canvas.stepX;
                  sprite.targetY += canvas.gridRows;
                  sprite.facingLeft = false;
                  animation = 1;
               }

               if (sprite.animId != animation) {
                  sprite.setAnimation(animation);
               }

               // Restarts the walk cycle once it has reached its last frame.
               if (sprite.finished) {
                  sprite.setAnimation(sprite.animId);
               }
            }
         }
      }

   }

   /**
    * An animId of -1 becomes -2 here, which clears the animation.
    */
   public final void resetAnimations() {
      int spriteCount = this.sprites.length;

      for(int index = 0; index < spriteCount; ++index) {
         if (this.sprites[index] != null) {
            boolean facingLeft = this.sprites[index].facingLeft;
            // drop to the even (standing) animation of the same direction
            this.sprites[index].setAnimation(this.sprites[index].animId >> 1 << 1);
            this.sprites[index].facingLeft = facingLeft;
         }
      }

   }
}

/**
 * Keeps the party, items, counters and two follower sprites that trail the player through a short
 * position history. setMember fills or empties a follower slot and records the member id. move
 * places the player alone, or the player and both followers together. pushHistory shifts the
 * player's current target into the history, and updateFollowers steps each follower toward its own
 * history row. The player sprite is never created here, so it must be assigned before move or
 * pushHistory runs.
 */
public final class GameState {
   StateCopy hero;
   ItemRecord[] items;
   ItemRecord[] keyItems;
   int[] storage;
   byte[] members;
   byte[] companionStates;
   Sprite player;
   /**
    * followers[i] chases history[i], so followers[0] aims at the newest pushed position and
    * followers[1] at the one before it.
    */
   Sprite[] followers;
   private int[][] history;

   public GameState() {
      this.init();
   }

   private void init() {
      this.hero = null;
      this.hero = new StateCopy();
      this.items = null;
      this.items = new ItemRecord[GameConfig.ITEM_COUNT];
      this.keyItems = null;
      this.keyItems = new ItemRecord[GameConfig.TILE_COUNT];
      this.storage = null;
      this.storage = new int[GameConfig.COUNTER_COUNT];
      this.members = null;
      this.members = new byte[GameConfig.SLOT_COUNT];

      // -1 marks an empty slot. Slot 0 starts out holding member 0.
      for(byte slot = 0; slot < this.members.length; ++slot) {
         this.members[slot] = -1;
      }

      this.members[0] = 0;
      this.companionStates = null;
      this.companionStates = new byte[GameConfig.BUFFER_SIZE];
      this.followers = new Sprite[2];
      this.history = new int[3][3];
   }

   /**
    * Slots 1 and 2 map to followers[0] and followers[1]. memberId -1 empties the slot. Otherwise ids
    * from 41 up index COMPANION_RESOURCES.
    */
   public final void setMember(int slot, int memberId, GameCanvas canvas) {
      if (memberId == -1) {
         this.followers[slot - 1] = null;
      } else {
         this.followers[slot - 1] = null;
         // memberId must be at least heroIdBase; with heroIdBase 41, member 43 reads
         // COMPANION_RESOURCES[2].
         byte resource = GameConfig.COMPANION_RESOURCES[memberId - GameConfig.heroIdBase];
         // The image is loaded once per resource and kept in the shared cache, but the .dat
         // resource is reloaded on every call; the Sprite constructor reads
         // ScreenEffects.resources, so loadResource must run before it.
         if (ScreenEffects.images[resource] == null) {
            ScreenEffects.images[resource] = canvas.loadImage(GameConfig.commonDir + "/" + resource);
         }

         ScreenEffects.loadResource(GameConfig.commonDir + "/" + resource + ".dat", resource);
         this.followers[slot - 1] = new Sprite(resource, resource);
      }

      // The id is stored as a byte, so ids above 127 wrap negative; 130 is kept as -126.
      this.members[slot] = (byte)memberId;
   }

   public final void move(int x, int y, boolean resetFollowers, GameCanvas canvas) {
      // Resetting fills all three history rows with the new point and the canvas direction, so
      // followers stop chasing old positions, and puts each present follower on the point after
      // making sure its image and data are loaded.
      if (resetFollowers) {
         for(byte entry = 0; entry < this.history.length; ++entry) {
            this.history[entry][0] = x;
            this.history[entry][1] = y;
            this.history[entry][2] = canvas.direction;
         }

         this.player.setTarget(x, y);
         if (this.followers[0] != null) {
            if (ScreenEffects.images[this.followers[0].imageId] == null) {
               ScreenEffects.images[this.followers[0].imageId] = canvas.loadImage(GameConfig.commonDir + "/" + this.followers[0].imageId);
            }

            ScreenEffects.loadResource(GameConfig.commonDir + "/" + this.followers[0].imageId + ".dat", this.followers[0].imageId);
            this.followers[0].setTarget(x, y);
         }

         if (this.followers[1] != null) {
            if (ScreenEffects.images[this.followers[1].imageId] == null) {
               ScreenEffects.images[this.followers[1].imageId] = canvas.loadImage(GameConfig.commonDir + "/" + this.followers[1].imageId);
            }

            ScreenEffects.loadResource(GameConfig.commonDir + "/" + this.followers[1].imageId + ".dat", this.followers[1].imageId);
            this.followers[1].setTarget(x, y);
            return;
         }
      } else {
         // Only the player's target moves here; followers catch up through pushHistory and
         // updateFollowers.
         this.player.setTarget(x, y);
      }

   }

   public final void pushHistory(GameCanvas canvas) {
      // Rows shift oldest first, row 1 into 2 before row 0 into 1, so no row is overwritten before
      // it is copied.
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

   public final void updateFollowers(GameCanvas canvas) {
      int spriteCount = this.followers.length;

      for(int index = 0; index < spriteCount; ++index) {
         if (this.followers[index] != null) {
            Sprite sprite = this.followers[index];
            int goalX = this.history[index][0];
            int goalY = this.history[index][1];
            int goalDirection = this.history[index][2];
            // A follower moves only while both its x and its y differ from the goal, and each call
            // moves it one stepX and one stepY.
            if (sprite.targetX != goalX && sprite.targetY != goalY) {
               byte animation = 0;
               // Example: at (10, 50) with goal (30, 40), x is below and y above, so x grows, y
               // shrinks and animation 3 is used. Moves that shrink y use 3, moves that grow y use
               // 1, and facingLeft follows the x direction.
               if (sprite.targetX < goalX && sprite.targetY > goalY) {
                  sprite.targetX += canvas.stepX;
                  sprite.targetY -= canvas.stepY;
                  sprite.facingLeft = false;
                  animation = 3;
               } else if (sprite.targetX > goalX && sprite.targetY < goalY) {
                  sprite.targetX -= canvas.stepX;
                  sprite.targetY += canvas.stepY;
                  sprite.facingLeft = true;
                  animation = 1;
               } else if (sprite.targetX > goalX && sprite.targetY > goalY) {
                  sprite.targetX -= canvas.stepX;
                  sprite.targetY -= canvas.stepY;
                  sprite.facingLeft = true;
                  animation = 3;
               } else {
                  sprite.targetX += canvas.stepX;
                  sprite.targetY += canvas.stepY;
                  sprite.facingLeft = false;
                  animation = 1;
               }

               // Only a change of direction restarts the animation, so a follower walking the same
               // way keeps its running frames.
               if (sprite.animId != animation) {
                  sprite.setAnimation(animation);
               }

               // A finished sequence restarts from its first step, which makes the walk loop.
               if (sprite.finished) {
                  sprite.setAnimation(sprite.animId);
               }
            }
         }
      }

   }

   public final void resetAnimations() {
      int spriteCount = this.followers.length;

      for(int index = 0; index < spriteCount; ++index) {
         if (this.followers[index] != null) {
            boolean facingLeft = this.followers[index].facingLeft;
            // drop to the even (standing) animation of the same direction
            this.followers[index].setAnimation(this.followers[index].animId >> 1 << 1);
            this.followers[index].facingLeft = facingLeft;
         }
      }

   }
}

/*
 * Holds the game's shared runtime state and static game clock, and manages where sprites live.
 * Each of sixteen PhysicsWorld layers offers 500 sprite slots and 100 effect slots. addSprite and
 * addSpriteFromEnd put a sprite in a free slot, store that slot in its lastLayer and cellIndex,
 * and list it in sprites for touch lookup; removeSprite uses the same indices to empty the slot.
 * beforeFrame adds paused time to pausedTotal, which getTime subtracts. The constructor must run
 * before getInstance.
 */
package app.game.sprite;

import app.runtime.Graphics;
import app.basic.args.Sprite;
import app.game.sprite.background.Background;

import com.velritix.basiccore.Run;

public class GameEngine {
   public static int touchIndex;
   public static int sceneHeight;
   public static int sceneWidth;
   public static BitmapFont defaultFont;
   public static int touchCount;
   public static long lastEventTime;
   public static int screenWidth;
   public static long clockBase;
   public static GameEngine instance;
   public static int screenHeight;
   /** The sprites that a touch can reach: addSprite records each sprite it places here. */
   public GameSprite[] sprites = new GameSprite[500];
   public boolean ready = false;
   public float offsetX = 0.0F;
   public float offsetY = 0.0F;
   public float rotation = 0.0F;
   public float zoom = 1.0F;
   public boolean fullscreen = false;
   public boolean debugEnabled = false;
   public boolean isPlaying = false;
   public boolean isMuted = false;
   public boolean isDirty = false;
   public boolean isBusy = false;
   public QuadBuffer firstBar;
   public QuadBuffer secondBar;
   public SceneView currentScene;
   public Background updateHandler;
   public Sprite inputRouter;
   public String title;
   public boolean isLoaded = false;
   /**
    * Total milliseconds spent not playing, added to by beforeFrame.
    */
   public static long pausedTotal;
   /**
    * System time when the current pause began, or 0 while playing.
    */
   public static long pauseStart;
   public Graphics resources;
   public Run runtime;
   public CameraView cameraView;
   public static long startTime;
   public PhysicsWorld[] layers;
   public float originX;
   public float originY;

   /**
    * Set lazily when 0 or less; the constructor also sets it from getTime.
    */
   public static long getStartTime() {
      if(startTime <= 0L) {
         startTime = currentTimeMillis();
      }

      return startTime;
   }

   public int layerIndex;
   public int spriteCount;
   public int stackDepth;
   public int pendingCount;
   public int spawnCount;
   public int probeIndex;
   public long frameStart;
   public int lastSlot;
   public long updateTime;
   public long lastFrameTime;
   public long frameTime;
   public float accumulator;
   public boolean updating = false;
   public boolean paused = false;
   public boolean timeFrozen = false;
   public boolean tracing = false;
   public boolean letterbox = false;
   public float clearRed = 0.0F;
   public float clearGreen = 0.0F;
   public float clearBlue = 0.0F;
   public float clearAlpha = 1.0F;
   public long frameDelta;
   public float frameDeltaSeconds;
   public long lastTick;
   public static long previousFrameTime;
   public int framesPerSecond;
   public int framesThisSecond;
   public long nextFpsTime;
   public TouchListener touchListener;
   public LayerListener layerListener;

   /**
    * lastLayer holds the layer and cellIndex the slot. The slot is cleared only if it still holds
    * this sprite. The sprite is killed either way, but its indices are not reset.
    */
   public void removeSprite(GameSprite sprite) {
      if (sprite == null) {
         return;
      }

      int layerIdx = sprite.lastLayer;
      // A lastLayer outside 0 to 15, as after a failed placement, skips the slot clearing and only
      // kills the sprite.
      if (layerIdx >= 0 && layerIdx < 16) {
         PhysicsWorld world = this.layers[layerIdx];
         if (layerIdx >= 0 && layerIdx <= 16) {
            int slot = sprite.cellIndex;
            if (slot >= 0 && slot < 500) {
               GameSprite[] bodies = world.bodies;
               if (bodies[slot] == sprite) {
                  bodies[slot] = null;
               }
            }
         }
         sprite.kill();
      }
      sprite.kill();
   }

   public static boolean isLandscape() {
      return screenWidth > screenHeight;
   }

   public static float floatMod(float a, float b) {
      // A floor-based remainder that takes the sign of b, so floatMod(-30, 360) is 330 where %
      // gives -30; a zero divisor gives 0.
      return b == 0.0F ? 0.0F : a - b * (float)Math.floor(a / b);
   }

   public static long currentTimeMillis() {
      return System.currentTimeMillis() - clockBase;
   }

   public boolean addSprite(GameSprite sprite, int layerIdx) {
      if(sprite == null) {
         return false;
      } else if(layerIdx >= 0 && layerIdx < 16) {
         // Remove from any existing layer first
         this.removeSprite(sprite);
         PhysicsWorld world = this.layers[layerIdx];
         // The scan restarts at slot 0 and leaves scanIndex at the slot taken, so the lowest free
         // slot wins: with slots 0 to 2 filled, the sprite goes into slot 3.
         world.scanIndex = 0;
         int slot;
         while(true) {
            slot = world.scanIndex;
            if(slot >= 500) {
               slot = -1;
               break;
            }

            GameSprite[] bodies = world.bodies;
            if(bodies[slot] == null) {
               // Resets dead so the sprite is live in its new slot after the kill call made by
               // removeSprite above.
               sprite.dead = false;
               bodies[slot] = sprite;
               break;
            }

            ++slot;
            world.scanIndex = slot;
         }

         if(slot >= 0 && slot < 500) {
            sprite.lastLayer = layerIdx;
            sprite.cellIndex = slot;
            this.trackTouch(sprite);
            return true;
         } else {
            // On a full layer, the sprite is left unplaced with both indices -1, already removed
            // from its old layer.
            sprite.cellIndex = -1;
            sprite.lastLayer = -1;
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean addSpriteFromEnd(GameSprite sprite, int layerIdx) {
      if(sprite == null) {
         return false;
      } else if(layerIdx >= 0 && layerIdx < 16) {
         // Remove from any existing layer first
         this.removeSprite(sprite);
         PhysicsWorld world = this.layers[layerIdx];
         // Scans down from 499, so the highest free slot wins; scanIndex and lastSlot end at that
         // slot, or at -1 when the layer is full.
         int slot = 499;
         while(true) {
            world.scanIndex = slot;
            if(slot < 0) {
               slot = -1;
               break;
            }

            GameSprite[] bodies = world.bodies;
            if(bodies[slot] == null) {
               sprite.dead = false;
               bodies[slot] = sprite;
               break;
            }

            --slot;
         }

         this.lastSlot = slot;
         if(slot >= 0 && slot < 500) {
            sprite.lastLayer = layerIdx;
            sprite.cellIndex = slot;
            this.trackTouch(sprite);
            return true;
         } else {
            sprite.cellIndex = -1;
            sprite.lastLayer = -1;
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Expects layerIdx from 0 to 15, since the array access throws otherwise. Returns false when
    * all 100 effect slots are taken.
    */
   public boolean addEffect(TextLabel effect, int layerIdx) {
      PhysicsWorld world = this.layers[layerIdx];
      boolean added = false;

      for(int i = 0; i < 100; ++i) {
         if(world.effects[i] == null) {
            world.effects[i] = effect;
            effect.ready = false;
            added = true;
            break;
         }
      }

      return added;
   }

   /**
    * Returns the direction from the first point to the second in radians, from 0 up to 2π. A
    * negative atan2 result gains a full turn, so (0,0) to (1,-1) gives 7π/4. A zero dx gives 3π/2
    * when dy is negative and π/2 otherwise, including for coinciding points.
    */
   public static double angleBetween(float x1, float y1, float x2, float y2) {
      double dx = x2 - x1;
      double dy = y2 - y1;
      double angle = 0.0D;
      if(Math.abs(dx) > 0.0D) {
         angle = Math.atan2(dy, dx);
      } else if(dy < 0.0D) {
         angle = 4.71238898038469D;
      } else {
         angle = 1.5707963267948966D;
      }

      if(angle < 0.0D) {
         angle += 6.283185307179586D;
      }

      return angle;
   }

   public void runUpdate() {
      if(this.updateHandler != null) {
         this.updateHandler.update();
      }
   }

   public static boolean isPowerOfTwo(int i) {
      // Subtracting 1 flips the lowest set bit and all bits below it, so the AND is zero only when
      // a single bit is set: 8 & 7 is 0, but 6 & 5 is 4.
      return i != 0 && (i & i - 1) == 0;
   }

   public static float distance(float x1, float y1, float x2, float y2) {
      double a = Math.pow(x1 - x2, 2.0D);
      double b = Math.pow(y1 - y2, 2.0D);
      return (float)Math.sqrt(a + b);
   }

   public static float angleDegrees(float x1, float y1, float x2, float y2) {
      return (float)Math.toDegrees(angleBetween(x1, y1, x2, y2));
   }

   public static float angleDiff(float current, float target) {
      // Gives the shortest signed turn from current to target, within -180 to 180: from 350 to 10,
      // the raw -340 becomes 20.
      float diff = floatMod(target, 360.0F) - floatMod(current, 360.0F);
      if(diff > 180.0F) {
         diff -= 360.0F;
      } else if(diff < -180.0F) {
         diff += 360.0F;
      }

      return diff;
   }

   public GameEngine(Run run) {
      this.runtime = run;
      this.layers = new PhysicsWorld[16];

      for(int i = 0; i < 16; ++i) {
         this.layers[i] = new PhysicsWorld();
      }

      this.layerIndex = 0;
      this.spriteCount = 0;
      this.frameStart = 0L;
      // Each construction resets TilesetAtlasManager's static queues to ten empty entries and
      // clears its pending flags.
      TilesetAtlasManager.loadQueue = new TilesetAtlas[10];
      TilesetAtlasManager.unloadQueue = new TilesetAtlas[10];
      TilesetAtlasManager.deleteQueue = new TilesetAtlas[10];
      TilesetAtlasManager.atlases = new TilesetAtlas[10];
      TilesetAtlasManager.needsReload = false;
      TilesetAtlasManager.needsUnload = false;
      TilesetAtlasManager.needsDelete = false;
      startTime = getTime();
      instance = this;
   }

   /**
    * The game clock: currentTimeMillis less the time spent paused. Each timed frame stamps it into
    * startTime, which is the "now" that every sprite, label and animation timer compares with.
    */
   public static long getTime() {
      return currentTimeMillis() - pausedTotal;
   }

   /**
    * Keeps a placed sprite where SceneView's touch scan finds it: nothing changes when it is held
    * already, else it takes the first slot that is empty or whose sprite is dead.
    */
   public void trackTouch(GameSprite sprite) {
      int free = -1;
      for(int i = 0; i < 500; ++i) {
         GameSprite held = this.sprites[i];
         if(held == sprite) {
            return;
         }
         // The loop goes on after finding a free slot, so the same sprite held further along still
         // triggers the early return and is never listed twice.
         if(free < 0 && (held == null || held.dead)) {
            free = i;
         }
      }
      if(free >= 0) {
         this.sprites[free] = sprite;
      }
   }

   public static GameEngine getInstance() {
      if(instance == null) {
         // Calling this before any GameEngine is constructed ends the process.
         System.exit(0);
      }

      return instance;
   }

   public final void beforeFrame() {
      long now = this.updateTime = System.currentTimeMillis();
      long start = pauseStart;
      // While not playing, each call adds the time since the previous call and restarts pauseStart
      // at now: paused calls at 1000 and 1016 add 16. Once playing, pauseStart goes to 0 and
      // nothing more is added.
      if (start > 0L)
         pausedTotal = now - start + pausedTotal;

      if (this.isPlaying)
         pauseStart = 0L;
      else
         pauseStart = this.updateTime;
   }
}

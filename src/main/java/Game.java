/*
 * Runs a vertical shooter on a fixed 176×208 screen: it loads level data and sprite sheets, builds
 * the play field and HUD, advances enemies, shots, enemy bullets and pickups each frame, and
 * paints them. A host drives it through loadStage steps, then calls tickFrame and render once per
 * frame. Those two share a large set of static fields: the player sprite, three Vectors of live
 * sprites, one 80-sprite pool that every transient sprite comes from, and a reusable spawnData
 * record. Device supplies the mode, clock, score and health. Input supplies keys, touch, lives and
 * screen changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;
	/**
	 * Bit 1 is set by loadStage step 9. The other bits are not touched here.
	 */
	public static int flags = 0;
	/**
	 * Flips between 0 and 1 once per updateActors call, so enemies alternate between update and
	 * advanceFrame on successive frames.
	 */
	public static int frameToggle = 0;
	/**
	 * Time of the last player shot, in Device.now units. A new shot fires only when more than 4
	 * units have passed.
	 */
	public static long lastShotTime = 0L;
	public static boolean doubleBuffered = false;
	public static Image backBuffer;
	public static Graphics backGraphics;
	/**
	 * Rectangles here are {left, top, right, bottom}; render derives a width as [2] minus [0].
	 */
	public static int[] dirtyRect = {0, 0, 0, 0};
	/**
	 * Ten reusable event slots that Device.readEvents fills each play frame. The array is created
	 * in loadStage step 0 and cleared by enterMode.
	 */
	private static PendingSpawn[] pendingSpawns;
	public static boolean needsRedraw = false;
	/**
	 * Counts down once per updateGame call. While it is above zero, isShielded is true and player
	 * damage is skipped.
	 */
	private static int shieldTimer = 0;
	/**
	 * Holds the 80 preallocated sprites. acquire returns null when none are free, and every spawn
	 * site then skips the spawn instead of allocating.
	 */
	private static SpritePool spritePool = null;
	/**
	 * Step counter for the state machine in updateEndSequence. The mode-3 branch of updateGame also
	 * resets it to 0.
	 */
	private static int sequenceStep;
	/**
	 * Set when the player's target reaches or nears a side edge. Both flags are cleared at the
	 * start of every updateGame call, then read by updatePlayerAnim to pick the tilt animation.
	 */
	private static boolean hitLeft;
	private static boolean hitRight;
	/**
	 * Scratch spawn record shared by every spawn. Each site fills the leading fields and calls
	 * load straight away, before the next spawn overwrites them.
	 */
	private static short[] spawnData;
	public static Sprite[] backdrops = new Sprite[1];
	/**
	 * Background star sprites. They are updated and painted in index order, and null slots are
	 * skipped.
	 */
	public static Sprite[] stars = new Sprite[200];
	/**
	 * Area where the player and enemies are active, as {left, top, right, bottom}. setupPlayField
	 * sets it to the screen minus the HUD bar.
	 */
	public static int[] playArea = {0, 0, 0, 0};
	public static byte[] layoutData;
	public static byte[] attributeData;
	public static byte[] tileData;
	public static int tileWidth = 0;
	public static int tileHeight = 0;
	public static Animation backgroundSheet;
	public static int areaWidth;
	public static int areaHeight;
	/**
	 * Indexed by Device.getLevel(). Entries 10 to 14 reuse the paths of entries 0 to 4.
	 */
	public static String[] levelPacks = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/5", "/6", "/7",
			"/8", "/9"};
	public static int[] tileSheetChunks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static Vector activeSprites;
	public static Vector enemyBullets;
	public static Vector pickups;
	public static long startTime = 0L;
	public static int lastDropTime = 0;
	public static short spawnVariant = 0;
	public static Sprite[] hudElements;
	private static int barWidth;
	private static int barHeight;
	public static Sprite player;
	public static Sprite bossSprite;
	public static int playerWidth = 0;
	public static int playerHeight = 0;
	/**
	 * Shots that hit something this frame. They are collected here and removed from
	 * player.children only after the enemy loop, so that list is not changed while it is being
	 * iterated.
	 */
	public static Vector hitShots = null;
	public static Vector pendingRemovals = null;
	/**
	 * Current shot type. Pickup 32 advances it along 7, 20, 21, 22, and updateActors deals more
	 * damage for the higher types.
	 */
	public static int weaponType = 7;
   private static RandomTable dropTable;
   public static Animation[] animations;

   /**
    * Returns the scene flags and the sequence step to their initial values. It also starts a
    * fresh, empty dirty rectangle and resets Device, but frees nothing.
    */
   public static final void reset() {
      doubleBuffered = false;
      needsRedraw = false;
      flags = 0;
      dirtyRect = new int[]{0, 0, 0, 0};
      Device.reset();
      sequenceStep = 0;
      shieldTimer = 0;
   }

   /**
    * Frees every level and game resource before switching Device mode. needsRedraw is set so the
    * next render does a full repaint. Because pendingSpawns is cleared, loadStage(0) must run again
    * before the next play frame.
    */
   public static final void enterMode(int newMode) {
      releaseResources();
      Device.setMode(newMode);
      doubleBuffered = false;
      needsRedraw = true;
      pendingSpawns = null;
      shieldTimer = 0;
   }

   /**
    * The host calls this once per loading step. Step 0 allocates the back buffer and event slots,
    * 1 loads sheets, 3 loads level data, 7 builds the game, and 9 starts play. Steps 2 and 4 do
    * nothing. Step 1 must come before step 7, because buildHud and the player sprite read sheets.
    * Any exception is swallowed, so a failed step leaves its fields as they were.
    */
   public static final void loadStage(int step) {
      try {
         if(step == 0) {
            // The off-screen buffer is created only when doubleBuffered is already true, and only
            // once.
            if(doubleBuffered && backBuffer == null) {
               backBuffer = Image.createImage(screenWidth, screenHeight);
            }

            pendingSpawns = new PendingSpawn[10];

            // Fills the slots with placeholders, so Device.readEvents can overwrite them in place
            // without allocating.
            for(int index = 0; index < pendingSpawns.length; ++index) {
               pendingSpawns[index] = new PendingSpawn(0, 0, 0, 0, 0, -1L, -1);
            }
         } else if(step != 2) {
            if(step == 3) {
               loadAssets();
            } else if(step != 4) {
               if(step == 5) {
                  onResume();
               } else if(step == 1) {
                  loadAnimations();
               } else if(step == 6) {
                  onHide();
               } else if(step == 7) {
                  startNewGame();
                  // These Vectors are created after startNewGame, but updateActors needs them on
                  // the first frame, so nothing may tick before step 7 finishes.
                  hitShots = new Vector();
                  pendingRemovals = new Vector();
                  Sprite.initTemplates();
                  Device.init();
               } else if(step == 8) {
                  onDestroy();
               } else if(step == 9) {
                  Device.reset();
                  Device.setMode(1);
                  flags |= 1;
                  sequenceStep = 0;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   public static void render(Graphics graphics) {
      // When doubleBuffered is set and TextRenderer.isEmptyRect holds for both rectangles, the
      // background is redrawn into the back buffer and then copied to the screen. The copy is the
      // whole buffer if needsRedraw is set, otherwise only the overlap that intersects reports. In
      // any other case the background is painted directly to the screen.
      if(doubleBuffered && TextRenderer.isEmptyRect(playArea) && TextRenderer.isEmptyRect(dirtyRect)) {
         if(backBuffer != null) {
            backGraphics = backBuffer.getGraphics();
            paintBackground(backGraphics);
            backdrops[0] = null;
         }

         // A null result means no overlap, so nothing is copied. A non-null result is used as
         // {left, top, right, bottom} for the copy.
         int[] changed = TextRenderer.intersects(playArea, dirtyRect);
         if(needsRedraw) {
            TextRenderer.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
            graphics.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, 0, 0, 0, 0);
            needsRedraw = false;
         } else if(changed != null) {
            graphics.drawRegion(backBuffer, changed[0], changed[1], changed[2] - changed[0], changed[3] - changed[1], 0, changed[0], changed[1], 0);
         }
      } else {
         paintBackground(graphics);
      }

      // The foreground is always painted after the background. dirtyRect is then reset so the next
      // frame accumulates damage from scratch.
      Input.clearTouch();
      paint(graphics);
      resetDirtyRect();
   }

   /**
    * Runs one frame in a fixed order: poll the device, refresh the HUD, advance the game, then run
    * the end-of-life or end-of-level sequence. Mode 3 runs the life-loss branch of
    * updateEndSequence and mode 2 runs the level-exit branch. The mode is returned so the caller
    * can react to changes made during the frame.
    */
   public static int tickFrame() {
      Device.poll();
      updateHud();
      updateGame();
      int currentMode = Device.getMode();
      if(currentMode == 3 || currentMode == 2) {
         updateEndSequence();
      }

      return currentMode;
   }

   /**
    * A touch inside the play area retargets the player to the touch point at speed 8. A target
    * within two player widths of the right edge sets hitRight, and the target is clamped so the
    * sprite's right edge stays on screen. A target within one width of the left edge sets hitLeft,
    * and it is clamped at the left edge. When the touch is released, the target snaps to the
    * current position, so the player stops.
    */
   public static void handleTouch() {
      int centerX = playArea[0] + areaWidth / 2;
      int centerY = playArea[1] + areaHeight / 2;
      if(Input.isTouchInside(playArea[0], playArea[1], playArea[2], playArea[3])) {
         player.setTarget(Input.touchX, Input.touchY);
         player.speed = 8;
         // Example with playerWidth 24 and right edge 176: a touch at x 130 sets hitRight because
         // 130 + 48 ≥ 176. A touch at x 160 is also clamped to 152.
         if(player.anchorX + 2 * playerWidth >= playArea[2]) {
            hitRight = true;
            if(player.anchorX + playerWidth >= playArea[2]) {
               player.anchorX = playArea[2] - playerWidth;
            }
         } else if(player.anchorX - playerWidth <= playArea[0]) {
            hitLeft = true;
            if(player.anchorX <= playArea[0]) {
               player.anchorX = playArea[0];
            }
         }
      } else if(Input.isTouchReleased(playArea[0], playArea[1], playArea[2], playArea[3])) {
         Input.clearTouchState();
         player.setTarget(player.currentX, player.currentY);
      }

   }

   /**
    * In play mode (1) this applies queued spawns, touch and key movement, background nudging and
    * auto-fire. It then updates the player animation, or finishes a respawn in mode 3. Finally it
    * advances stars and actors and ticks the shield down.
    */
   public static void updateGame() {
      long now = Device.now();
      hitLeft = false;
      hitRight = false;
      if(Device.getMode() == 1) {
         // Only the first eventCount slots are valid. The loop is also bounded by the array length
         // in case more events are reported than there are slots.
         int eventCount = Device.readEvents(pendingSpawns);

         for(int index = 0; index < pendingSpawns.length && index < eventCount; ++index) {
            PendingSpawn spawn = pendingSpawns[index];
            spawnSprite(spawn.type, spawn.x, spawn.y, spawn.side, spawn.path);
         }

         handleTouch();
         // Only one key is honoured per frame, checked in the order left, right, up, down. Left
         // and right step anchorY by 8, up and down step anchorX by 8, and each result is clamped
         // to playArea.
         if(Input.left()) {
            player.anchorY -= 8;
            if(player.anchorY <= playArea[1]) {
               player.anchorY = playArea[1];
            }
         } else if(Input.right()) {
            player.anchorY += 8;
            if(player.anchorY + playerHeight >= playArea[3]) {
               player.anchorY = playArea[3] - playerHeight;
            }
         } else if(Input.up()) {
            player.anchorX -= 8;
            if(player.anchorX <= playArea[0]) {
               player.anchorX = playArea[0];
               hitLeft = true;
            }
         } else if(Input.down()) {
            player.anchorX += 8;
            if(player.anchorX + playerWidth >= playArea[2]) {
               player.anchorX = playArea[2] - playerWidth;
               hitRight = true;
            }
         }

         // Touching a side edge shifts background layer 0 one pixel sideways in the same
         // direction, giving a slight parallax.
         if(hitLeft) {
            SpriteBase.setOffset(0, SpriteBase.getOffsetX(0) - 1, SpriteBase.getOffsetY(0));
         } else if(hitRight) {
            SpriteBase.setOffset(0, SpriteBase.getOffsetX(0) + 1, SpriteBase.getOffsetY(0));
         }

         // At most one shot per call, taken from the pool. If the pool is empty the shot is
         // skipped, and lastShotTime stays unchanged, so firing is retried on the next frame.
         if(now - lastShotTime > 4L) {
            Sprite shot = spritePool.acquire();
            if(shot != null) {
               int frame = 0;
               switch(weaponType) {
               case 7:
                  frame = 27;
                  break;
               case 20:
                  frame = 29;
                  break;
               case 21:
                  frame = 31;
                  break;
               case 22:
                  frame = 33;
                  break;
               default:
                  break;
               }

               // Centres the shot on the player. Example: a player frame 24 wide and a shot frame
               // 6 wide give an offset of (24 − 6) / 2 = 9.
               int offset = (player.animation.getFrameWidth(0) - player.animation.getFrameWidth(frame)) / 2;
               spawnData[0] = (short)weaponType;
               spawnData[1] = (short)(player.currentX + offset);
               spawnData[2] = (short)player.currentY;
               shot.load(spawnData);
               player.children.addElement(shot);
               lastShotTime = now;
            }
         }
      }

      if(Device.getMode() != 3) {
         updatePlayerAnim();
      } else if(sequenceStep > 2 && player.isArrived()) {
         Device.setMode(1);
         sequenceStep = 0;
      }

      updateBackground();
      updateActors();
      if(shieldTimer > 0) {
         --shieldTimer;
      }

   }

   /**
    * Drops the back buffer, level data, all game objects and templates, and releases Device. After
    * this, render and tickFrame need loadStage to rebuild everything first.
    */
   public static void releaseResources() {
      backBuffer = null;
      backGraphics = null;
      releaseLevel();
      clearGameState();
      hitShots = null;
      pendingRemovals = null;
      Sprite.releaseTemplates();
      Device.release();
   }

   /**
    * A step-per-call state machine driven by sequenceStep. In mode 3 (life lost) it plays death
    * animation 8 once and waits for it to end. It then takes a life and either switches to the
    * game-over screen or respawns with a 40-frame shield. In other modes (level end) it moves the
    * player to the lower centre, flies it off the top, and then records the level totals.
    */
   public static void updateEndSequence() {
      if(Device.getMode() == 3) {
         if(sequenceStep == 0) {
            player.setAnimationLoop(8, 1);
            ++sequenceStep;
         } else if(sequenceStep == 1 && player.isDone()) {
            ++sequenceStep;
         } else if(sequenceStep == 2) {
            --Input.lives;
            // Lives below zero means the last life is gone. The menu fields are set before
            // setScreen(15), so the screen can read them.
            if(Input.lives < 0) {
               Input.mode = 0;
               Input.nextMenu = -1;
               Input.menuId = 41;
               Input.menuArg = 1;
               Input.setScreen(15);
            } else {
               player.setAnimationIndex(0);
               // Respawn starts just below the screen (y 208), horizontally centred, and the
               // target is two player heights above the play-area bottom, so the ship flies in.
               // Example: playerWidth 24 gives x = (176 − 24) / 2 = 76.
               player.teleport((screenWidth - playerWidth) / 2, screenHeight);
               player.setTarget(player.anchorX, playArea[3] - 2 * playerHeight);
               Device.setHealth(1000);
               shieldTimer = 40;
               weaponType = 7;
               clearEnemies();
            }

            ++sequenceStep;
         }
      } else if(sequenceStep == 0) {
         // Centres the player horizontally and places it at three quarters of the play area's
         // height, clearing non-boss enemies for the exit.
         player.anchorX = playArea[0] + (areaWidth - playerWidth) / 2;
         player.anchorY = playArea[1] + areaHeight * 3 / 4;
         clearEnemies();
         ++sequenceStep;
      } else if(sequenceStep == 1 && player.isArrived()) {
         // Targets two player heights above the top edge, so the ship leaves the screen before the
         // score is recorded.
         player.anchorY = playArea[1] - 2 * playerHeight;
         ++sequenceStep;
      } else if(sequenceStep == 2 && player.isArrived()) {
         ++sequenceStep;
      } else if(sequenceStep > 2) {
         // The level-end rewards are an extra life, the level score added to the running total,
         // and a copy of the level score and time for screen 16.
         ++Input.levelsCompleted;
         ++Input.lives;
         Input.setScreen(16);
         Input.score += Device.getScore();
         Input.levelScore = Device.getScore();
         Input.levelTime = Device.getTime();
         Device.setClockRunning(0);
         Input.finishLevel(true);
      }

   }

   /**
    * Reads the three level chunks for the current level: 0 is layout, 2 is attributes and 1
    * is tiles. loadTileSheet must run afterwards, because SpriteBase.initLayer consumes them.
    */
   public static void loadLevelData() {
      Resources.open(levelPacks[Device.getLevel()]);
      layoutData = Resources.readBytes(0);
      attributeData = Resources.readBytes(2);
      tileData = Resources.readBytes(1);
      Resources.close();
   }

   /**
    * Loads the background tile sheet and sets the SpriteBase tile size from its first tile. It then
    * binds layer 0 to the level data and places the layer at offset (30, 100).
    */
   public static void loadTileSheet() {
      backgroundSheet = new Animation();
      Resources.open("/15");
      backgroundSheet.load(Resources.readBytes(tileSheetChunks[Device.getLevel()]), 0);
      backgroundSheet.setRegion(0, 0, -1, 0);
      Resources.close();
      tileWidth = backgroundSheet.getTileWidth(0);
      tileHeight = backgroundSheet.getTileHeight(0);
      SpriteBase.setView(screenWidth, screenHeight, tileWidth, tileHeight);
      SpriteBase.initLayer(0, tileData, layoutData, attributeData, backgroundSheet, -1, 16, 1, 1);
      SpriteBase.setOffset(0, 30, 100);
   }

   /**
    * The order matters. Level data is needed by loadTileSheet, and initBackground expects the
    * background layer to be in place.
    */
   public static void loadAssets() {
      loadLevelData();
      loadTileSheet();
      initBackground();
   }

   /**
    * Builds the backdrop and background stars. The backdrop is image 3 of pack "/2" for level
    * 0 to 4, 4 for 5 to 9, and 5 for 10 and above. Stars get a random x within the 176-pixel width,
    * y = 10 × row, and a random colour index.
    */
   public static void initBackground() {
      if(backdrops == null) {
         backdrops = new Sprite[1];
      }

      int backdrop = 3;
      if(Device.getLevel() >= 10) {
         backdrop = 5;
      } else if(Device.getLevel() >= 5) {
         backdrop = 4;
      }

      short[] backdropData = new short[]{9, 0, 0, (short)backdrop};
      backdrops[0] = new Sprite(backdropData);

      for(int row = 0; row < 20; ++row) {
         for(int column = 0; column < 10; ++column) {
            short[] starData = new short[]{16, (short)TextRenderer.randomInt(screenWidth), (short)(10 * row), (short)TextRenderer.randomInt(Sprite.colors.length - 1)};
            stars[row * 10 + column] = new Sprite(starData);
         }
      }

      // Marks the whole screen dirty, so the new scene is painted completely.
      invalidate(new int[]{0, 0, screenWidth, screenHeight});
   }

   /**
    * Advances every star, then moves layer 0 up by one in Y offset each frame. This constant
    * decrement is what scrolls the background.
    */
   public static void updateBackground() {
      for(int index = 0; index < stars.length; ++index) {
         Sprite star = stars[index];
         if(star != null) {
            star.update();
         }
      }

      if(backdrops[0] != null) {
         backdrops[0].setFlag(256);
      }

      SpriteBase.setOffset(0, SpriteBase.getOffsetX(0), SpriteBase.getOffsetY(0) - 1);
   }

   /**
    * Paint order is backdrop, then background layer, then stars, so stars appear over the tiles.
    */
   public static void drawBackground(Graphics graphics) {
      if(backdrops[0] != null) {
         backdrops[0].paint(graphics, 0, 0);
      }

      SpriteBase.drawLayer(graphics, 0);

      for(int index = 0; index < stars.length; ++index) {
         Sprite star = stars[index];
         if(star != null) {
            star.paint(graphics, 0, 0);
         }
      }

   }

   /**
    * The whole screen is marked dirty before drawing, because the background changes every frame.
    */
   private static void paintBackground(Graphics graphics) {
      invalidate(new int[]{0, 0, screenWidth, screenHeight});
      drawBackground(graphics);
   }

   /**
    * Setting backdrops to null means initBackground must run again before updateBackground or
    * drawBackground, which read backdrops[0].
    */
   private static void releaseLevel() {
      clearBackdrop();
      SpriteBase.clearLayer(0);
      layoutData = null;
      attributeData = null;
      tileData = null;
      backgroundSheet = null;
   }

   private static void clearBackdrop() {
      backdrops = null;
   }

   public static void startNewGame() {
      setupPlayField();
   }

   /**
    * Builds one game. First it creates the sprite pool of 80 placeholders and the HUD. The play
    * area then ends at the top of the HUD bar; for example, barHeight 20 gives {0, 0, 176, 188}.
    * Next come the player at bottom centre, empty actor lists and reset timers, and the boss on
    * level 14. The last step creates the spawn record and drop table.
    */
   public static void setupPlayField() {
      spritePool = new SpritePool(80);
      short[] emptyData = new short[]{-1, 0, 0};

      // All 80 sprites share the same placeholder record (type −1), and each is reloaded with real
      // data when acquired.
      for(int index = 0; index < 80; ++index) {
         Sprite sprite = new Sprite(emptyData);
         spritePool.release(sprite);
      }

      buildHud();
      // buildHud has to run first, because the bottom of the play area depends on barHeight.
      playArea = new int[]{0, 0, screenWidth, screenHeight - barHeight};
      areaWidth = playArea[2] - playArea[0];
      areaHeight = playArea[3] - playArea[1];
      short[] playerData = new short[]{6, (short)(areaWidth / 2), 0};
      player = new Sprite(playerData);
      player.setAnimationLoop(0, -1);
      playerWidth = player.animation.getFrameWidth(0);
      playerHeight = player.animation.getFrameHeight(0);
      player.teleport((screenWidth - playerWidth) / 2, playArea[3] - playerHeight);
      // The player's sheet shows look 0, the frame data of chunk 18, on levels 5 to 9 and its own
      // look (−1) on all others.
      if(Device.getLevel() >= 5 && Device.getLevel() < 10) {
         player.animation.setLook(0);
      } else {
         player.animation.setLook(-1);
      }

      activeSprites = new Vector(20);
      enemyBullets = new Vector(20);
      pickups = new Vector(20);
      startTime = Device.now();
      lastShotTime = 0L;
      weaponType = 7;
      lastDropTime = 0;
      // Level 14 starts with boss type 28 centred horizontally, using its frame width.
      // Example: a boss rect 80 wide gives x = (176 − 80) / 2 = 48. It becomes bossSprite, so
      // contact with the player does not destroy it.
      if(Device.getLevel() == 14) {
         Sprite boss = spritePool.acquire();
         if(boss != null) {
            boss.load(new short[]{28, 0, 0, spawnVariant, 0});
            int[] bossRect = boss.getCurrentRect();
            boss.teleport((areaWidth - bossRect[2] + bossRect[0]) / 2, boss.anchorY);
            activeSprites.addElement(boss);
            bossSprite = boss;
         }
      }

      spawnData = new short[10];
      initDropTable();
   }

   /**
    * Builds five HUD sprites from bar sheet 3. They are: 0, the health gauge centred in the bar;
    * 1, a lives icon three icon widths from the right edge; 2, the score text at (2, 2); 3, the
    * lives count placed 1.5 icon widths right of the icon and centred on the font height; 4, an
    * element at x 8 showing bar frame 1. If sheet 3 is missing, nothing is built and barHeight
    * keeps its old value.
    */
   private static void buildHud() {
      Animation bar = animations[3];
      if(bar != null) {
         hudElements = new Sprite[5];
         barWidth = bar.getFrameWidth(0);
         barHeight = bar.getFrameHeight(0);
         short[] healthData = new short[]{3, 0, 0};
         hudElements[0] = new Sprite(healthData);
         int healthX = (screenWidth - bar.getFrameWidth(2)) / 2;
         int healthY = screenHeight - (bar.getFrameHeight(0) + bar.getFrameHeight(2)) / 2;
         hudElements[0].anchorX = healthX;
         hudElements[0].anchorY = healthY;
         hudElements[0].currentX = healthX;
         hudElements[0].currentY = healthY;
         hudElements[0].setFrame(-1);
         short[] livesIconData = new short[]{15, 0, 0};
         hudElements[1] = new Sprite(livesIconData);
         int[] iconRect = hudElements[1].getCurrentRect();
         int iconWidth = iconRect[2] - iconRect[0];
         int iconHeight = iconRect[3] - iconRect[1];
         hudElements[1].teleport(screenWidth - 3 * iconWidth, screenHeight - (barHeight + iconHeight) / 2);
         short[] scoreData = new short[]{14, 2, 2, -1, 0};
         hudElements[2] = new Sprite(scoreData);
         int fontHeight = Font.getDefaultFont().getHeight();
         short[] livesData = new short[]{14, (short)(hudElements[1].anchorX + iconWidth * 3 / 2), (short)(screenHeight - (barHeight + fontHeight) / 2), -1, 0};
         hudElements[3] = new Sprite(livesData);
         short[] barData = new short[]{18, 8, (short)(screenHeight - (barHeight + bar.getFrameHeight(1)) / 2), -1, 0};
         hudElements[4] = new Sprite(barData);
         hudElements[4].setAnimation(bar);
         hudElements[4].setFrame(1);
      }

   }

   /**
    * Fills the table that nextDrop draws enemy drops from. It holds the same seven pickup types
    * that updateActors handles: 34 clears enemies, 32 upgrades the weapon, 41 shields, 42 to 44
    * add score, and 33 restores health. Each has its own second argument and Integer.MAX_VALUE as
    * the third.
    */
   private static void initDropTable() {
      dropTable = new RandomTable(7);
      dropTable.seed(0L);
      dropTable.add(34, 5, Integer.MAX_VALUE);
      dropTable.add(32, 5, Integer.MAX_VALUE);
      dropTable.add(41, 3, Integer.MAX_VALUE);
      dropTable.add(42, 1, Integer.MAX_VALUE);
      dropTable.add(43, 7, Integer.MAX_VALUE);
      dropTable.add(44, 9, Integer.MAX_VALUE);
      dropTable.add(33, 3, Integer.MAX_VALUE);
   }

   /**
    * Runs all per-frame interaction in a fixed order. Enemies move, fire and are hit by shots or
    * collide with the player. Hit shots are purged, then the remaining shots and the player move.
    * Enemy bullets then hit the player, and finally pickups are collected. A sprite's hitPoints
    * field holds what it has left: shots subtract from it, and zero or below means destroyed.
    */
   private static final void updateActors() {
      long now = Device.now();
      boolean dropAllowed = false;
      // Enemy drops are limited to one per more than 5 units of Device.getTime.
      if(lastDropTime + 5L < Device.getTime()) {
         dropAllowed = true;
      }

      // Taken once, before anything moves, so every collision test this frame uses the player's
      // position at the start of the frame.
      int[] playerRect = player.getCurrentRect();

      for(int index = 0; index < activeSprites.size(); ++index) {
         Sprite enemy = (Sprite)activeSprites.elementAt(index);
         if(enemy != null) {
            int[] enemyRect = enemy.getCurrentRect();
            int width = enemyRect[2] - enemyRect[0];
            int height = enemyRect[3] - enemyRect[1];
            // A sprite is removed when its destruction animation (flag 512) has finished, or when
            // it has left the play area. The boss is never removed for being off screen. The index
            // is decremented so the element that shifted into this slot is not skipped.
            if(enemy.hasFlag(512) && enemy.isDone() || isOffscreen(enemy) && enemy.type != 28) {
               activeSprites.removeElement(enemy);
               spritePool.release(enemy);
               --index;
               if(enemy.hasFlag(512)) {
                  // Points awarded per destroyed type; unlisted types give 30.
                  int points;
                  switch(enemy.type) {
                  case 11:
                     points = 50;
                     break;
                  case 23:
                     points = 80;
                     break;
                  case 24:
                     points = 100;
                     break;
                  case 28:
                     points = 2000;
                     break;
                  case 35:
                     points = 150;
                     break;
                  case 36:
                  case 37:
                     points = 200;
                     break;
                  case 38:
                     points = 1000;
                     break;
                  case 39:
                     points = 1500;
                     break;
                  default:
                     points = 30;
                     break;
                  }

                  Device.addScore(points);
                  if(dropAllowed) {
                     Sprite drop = spritePool.acquire();
                     if(drop != null) {
                        spawnData[0] = (short)nextDrop();
                        spawnData[1] = (short)(enemy.currentX + width / 2);
                        spawnData[2] = (short)enemy.currentY;
                        drop.load(spawnData);
                        pickups.addElement(drop);
                        lastDropTime = Device.getTime();
                        dropAllowed = false;
                     }
                  }
               }
            } else {
               // Enemies call update on frames where frameToggle is 0 and advanceFrame on the
               // others, so frameToggle alternates them between the two.
               if(frameToggle <= 0) {
                  enemy.update();
               } else {
                  enemy.advanceFrame();
               }

               // Only live enemies fire. Regular enemies fire on ticks divisible by 50 (or 40),
               // and only while their rect overlaps the play area.
               if(enemy.hitPoints > 0) {
                  switch(enemy.type) {
                  case 11:
                  case 23:
                  case 24:
                     if(now % 50L == 0L && TextRenderer.intersects(playArea, enemyRect) != null) {
                        spawnProjectile(25, enemy.currentX + width / 3, enemy.currentY);
                     }
                     break;
                  // The boss cycles through animation states. State 4 charges, and when it
                  // finishes, state 5 fires a beam. State 1 drops bullet pairs. When an animation
                  // finishes outside states 1 and 4 it returns to state 1. A new charge starts on
                  // ticks divisible by 300, unless hasFinishedDying holds.
                  case 28: {
                     boolean done = enemy.isDone();
                     int state = enemy.getAnimationIndex();
                     boolean firing = state == 1;
                     boolean charging = state == 4;
                     boolean lockedOn = hasFinishedDying(enemy);
                     if(charging && done) {
                        enemy.setAnimationLoop(5, 1);
                     } else if(!lockedOn && now % 300L == 0L) {
                        enemy.setAnimationLoop(4, 1);
                     } else if(state == 5 && !done) {
                        if(!isPlayerHit() && !isShielded()) {
                           // the beam covers the middle quarter of the boss
                           int beamWidth = width / 4;
                           // Example: a boss 80 wide at rect left 40 gives beamWidth 20 and a beam
                           // from x 70 to 90. The player loses 333 health on every frame it
                           // overlaps that span.
                           int beamLeft = enemyRect[0] + (width - beamWidth) / 2;
                           int beamRight = beamLeft + beamWidth;
                           int playerLeft = playerRect[0];
                           int playerRight = playerRect[2];
                           if(playerLeft <= beamRight && playerRight >= beamLeft) {
                              Device.addHealth(-333);
                           }
                        }
                     } else if(firing && now % 50L == 0L) {
                        int leftChoice = TextRenderer.randomInt(2);
                        Sprite leftBullet = spritePool.acquire();
                        if(leftBullet == null) {
                           // This break leaves the whole boss case, so when the pool is empty the
                           // supply drop below is also skipped for that frame.
                           break;
                        }

                        switch(leftChoice) {
                        case 0:
                           spawnData[0] = 29;
                           spawnData[1] = (short)(enemy.currentX + width / 5);
                           spawnData[2] = (short)(enemy.currentY + height);
                           leftBullet.load(spawnData);
                           enemyBullets.addElement(leftBullet);
                           break;
                        case 1:
                           spawnData[0] = 30;
                           spawnData[1] = (short)(enemy.currentX + width / 3);
                           spawnData[2] = (short)(enemy.currentY + height);
                           leftBullet.load(spawnData);
                           enemyBullets.addElement(leftBullet);
                           break;
                        case 2:
                           spawnData[0] = 31;
                           spawnData[1] = (short)(enemy.currentX + width / 4);
                           spawnData[2] = (short)(enemy.currentY + height);
                           leftBullet.load(spawnData);
                           enemyBullets.addElement(leftBullet);
                           break;
                        default:
                           break;
                        }

                        int rightChoice = TextRenderer.randomInt(2);
                        Sprite rightBullet = spritePool.acquire();
                        if(rightBullet == null) {
                           break;
                        }

                        switch(rightChoice) {
                        case 0:
                           spawnData[0] = 29;
                           spawnData[1] = (short)(enemy.currentX + width * 2 / 3);
                           spawnData[2] = (short)(enemy.currentY + height);
                           rightBullet.load(spawnData);
                           enemyBullets.addElement(rightBullet);
                           break;
                        case 1:
                           spawnData[0] = 30;
                           spawnData[1] = (short)(enemy.currentX + width * 4 / 5);
                           spawnData[2] = (short)(enemy.currentY + height);
                           rightBullet.load(spawnData);
                           enemyBullets.addElement(rightBullet);
                           break;
                        case 2:
                           spawnData[0] = 31;
                           spawnData[1] = (short)(enemy.currentX + width * 3 / 4);
                           spawnData[2] = (short)(enemy.currentY + height);
                           rightBullet.load(spawnData);
                           enemyBullets.addElement(rightBullet);
                           break;
                        default:
                           break;
                        }
                     } else if(!firing && !charging && done && !lockedOn) {
                        enemy.setAnimationIndex(1);
                     }

                     // Every 80 ticks the boss drops a health pickup (type 33) from its bottom
                     // centre.
                     if(now % 80L == 0L) {
                        Sprite supply = spritePool.acquire();
                        if(supply != null) {
                           spawnData[0] = 33;
                           spawnData[1] = (short)(enemy.currentX + width / 2);
                           spawnData[2] = (short)(enemy.currentY + height);
                           supply.load(spawnData);
                           pickups.addElement(supply);
                        }
                     }
                     break;
                  }
                  case 35:
                     if(now % 50L == 0L && TextRenderer.intersects(playArea, enemyRect) != null) {
                        spawnProjectile(26, enemy.currentX + width / 4, enemy.currentY);
                     }
                     break;
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                     if(now % 40L == 0L && TextRenderer.intersects(playArea, enemyRect) != null) {
                        spawnProjectile(26, enemy.currentX + width / 4, enemyRect[3]);
                        spawnProjectile(26, enemy.currentX + width * 3 / 4, enemyRect[3]);
                     }
                     break;
                  default:
                     break;
                  }
               }

               // Stops scanning shots as soon as the enemy is marked destroyed, so one kill does
               // not consume extra shots.
               for(int shotIndex = 0; shotIndex < player.children.size() && !enemy.hasFlag(512); ++shotIndex) {
                  Sprite shot = (Sprite)player.children.elementAt(shotIndex);
                  if(shot != null && TextRenderer.rectsOverlap(shot.getCurrentRect(), enemyRect)) {
                     if(enemy.type == 28) {
                        // the boss only takes hits in its middle third
                        if(shot.currentX < enemy.currentX + width / 3 || shot.currentX > enemy.currentX + width * 2 / 3) {
                           continue;
                        }

                        if(enemy.getAnimationIndex() == 1) {
                           enemy.setAnimationLoop(2, 1);
                        }
                     }

                     // Damage depends on shot type: 7 removes 1, 20 removes 2, 21 removes 3 and 22
                     // removes 4.
                     switch(shot.type) {
                     case 20:
                        enemy.hitPoints -= 2;
                        break;
                     case 21:
                        enemy.hitPoints -= 3;
                        break;
                     case 22:
                        enemy.hitPoints -= 4;
                        break;
                     default:
                        --enemy.hitPoints;
                        break;
                     }

                     hitShots.addElement(shot);
                     if(enemy.hitPoints <= 0) {
                        destroySprite(enemy);
                     } else {
                        switch(enemy.type) {
                        case 28:
                           // Once the boss's remaining hitPoints drop below half of
                           // hitPointsForType, lookIndex is set to 0, and only the first time,
                           // while it is still −1. Example: a base of 100 switches at 49.
                           if(enemy.lookIndex == -1 && enemy.hitPoints < enemy.hitPointsForType() / 2) {
                              enemy.lookIndex = 0;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }

               // Contact with a live enemy destroys the enemy unless it is bossSprite. The player
               // loses 200 health unless shielded, and then plays hit animation 3 or 7 twice.
               // While that animation plays, isPlayerHit is true, which blocks further hits.
               if(TextRenderer.rectsOverlap(enemyRect, playerRect) && enemy.hitPoints > 0) {
                  if(enemy != bossSprite) {
                     destroySprite(enemy);
                  }

                  if(!isPlayerHit() && Device.getMode() == 1) {
                     if(!isShielded()) {
                        Device.addHealth(-200);
                        // Health below 200 after the hit sets Device state 0.
                        if(Device.getHealth() < 200) {
                           Device.setHealth(0);
                        }
                     }

                     player.setFlag(256);
                     player.anchorX = player.currentX;
                     player.setAnimationLoop(hitAnimation(), 2);
                  }
               }
            }
         }
      }

      // Removes hit shots only now, after every enemy has been checked against the unchanged shot
      // list. A shot that hit two enemies is listed twice, but goes back to the pool once.
      while(!hitShots.isEmpty()) {
         Sprite shot = (Sprite)hitShots.elementAt(0);
         hitShots.removeElement(shot);
         if(player.children.removeElement(shot)) {
            spritePool.release(shot);
         }
      }

      for(int index = 0; index < player.children.size(); ++index) {
         Sprite shot = (Sprite)player.children.elementAt(index);
         if(shot != null) {
            shot.update();
         }

         // A shot that reaches its target leaves the list and returns to the pool.
         if(shot.isArrived()) {
            player.children.removeElement(shot);
            spritePool.release(shot);
            --index;
         }
      }

      if(player != null) {
         player.update();
         // Flag 256 is set on the player after it arrives, unless a hit animation is still
         // playing.
         if(player.isArrived() && (!isPlayerHit() || player.isDone())) {
            player.setFlag(256);
         }
      }

      if(frameToggle <= 0) {
         frameToggle = 1;
      } else {
         --frameToggle;
      }

      hudElements[2].text = String.valueOf(Device.getScore());

      for(int index = 0; index < enemyBullets.size(); ++index) {
         Sprite bullet = (Sprite)enemyBullets.elementAt(index);
         if(bullet != null) {
            int[] bulletRect = bullet.getCurrentRect();
            // A bullet leaves when its destruction animation ends, when it arrives at its target,
            // or once it is off screen after moving. The overlap test uses the rect from before
            // this frame's update.
            if(bullet.hasFlag(512) && bullet.isDone() || bullet.isArrived()) {
               enemyBullets.removeElement(bullet);
               spritePool.release(bullet);
               --index;
            } else {
               bullet.update();
               if(isOffscreen(bullet)) {
                  enemyBullets.removeElementAt(index);
                  spritePool.release(bullet);
                  --index;
               } else if(TextRenderer.rectsOverlap(bulletRect, playerRect) && !isPlayerHit() && Device.getMode() == 1) {
                  // Damage depends on bullet type: 25 removes 50, 26 removes 83, 27 removes 125,
                  // and the boss's 29 to 31 remove 200. Health below 166 afterwards sets Device
                  // state 0. A bullet that hits a shielded player is still consumed and still
                  // triggers the hit animation.
                  if(!isShielded()) {
                     switch(bullet.type) {
                     case 25:
                        Device.addHealth(-50);
                        break;
                     case 26:
                        Device.addHealth(-83);
                        break;
                     case 27:
                        Device.addHealth(-125);
                        break;
                     case 29:
                     case 30:
                     case 31:
                        Device.addHealth(-200);
                        break;
                     default:
                        break;
                     }

                     if(Device.getHealth() < 166) {
                        Device.setHealth(0);
                     }
                  }

                  enemyBullets.removeElementAt(index);
                  spritePool.release(bullet);
                  --index;
                  player.setAnimationLoop(hitAnimation(), 2);
                  player.setFlag(256);
                  player.anchorX = player.currentX;
               }
            }
         }
      }

      for(int index = 0; index < pickups.size(); ++index) {
         Sprite pickup = (Sprite)pickups.elementAt(index);
         if(pickup != null) {
            int[] pickupRect = pickup.getCurrentRect();
            // Pickups expire when they arrive at their target. Like bullets, they are tested
            // against the rect they had before this frame's update.
            if(pickup.hasFlag(512) && pickup.isDone() || pickup.isArrived()) {
               pickups.removeElement(pickup);
               spritePool.release(pickup);
               --index;
            } else {
               pickup.update();
               if(TextRenderer.rectsOverlap(pickupRect, playerRect)) {
                  switch(pickup.type) {
                  case 32:
                     // The weapon upgrade climbs 7 → 20 → 21 → 22, and a further upgrade at 22 has
                     // no effect.
                     switch(weaponType) {
                     case 7:
                        weaponType = 20;
                        break;
                     case 20:
                        weaponType = 21;
                        break;
                     case 21:
                        weaponType = 22;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 33:
                     Device.addHealth(166);
                     break;
                  case 34:
                     clearEnemies();
                     break;
                  case 41:
                     // Shield pickups set 200 frames of invulnerability, which replaces any time
                     // still left rather than adding to it.
                     shieldTimer = 200;
                     break;
                  case 42:
                     Device.addScore(50);
                     break;
                  case 43:
                     Device.addScore(150);
                     break;
                  case 44:
                     Device.addScore(200);
                     break;
                  default:
                     break;
                  }

                  pickups.removeElementAt(index);
                  spritePool.release(pickup);
                  --index;
               }
            }
         }
      }

   }

   /**
    * The gauge frame is set from health before the updates, so the HUD shows this frame's health.
    */
   private static void updateHud() {
      updateHealthBar();
      hudElements[1].setFlag(256);
      hudElements[4].setFlag(256);

      for(int index = 0; index < hudElements.length; ++index) {
         if(hudElements[index] != null) {
            hudElements[index].update();
         }
      }

   }

   public static void paint(Graphics graphics) {
      drawFrame(graphics);
   }

   /**
    * Paint order, from bottom to top: enemy bullets, enemies, player shots, player, pickups, then
    * the HUD. The clip is reset to the full screen before the sprites and again before the HUD.
    */
   public static void drawFrame(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      for(int index = 0; index < enemyBullets.size(); ++index) {
         Sprite sprite = (Sprite)enemyBullets.elementAt(index);
         if(sprite != null) {
            sprite.paint(graphics, 0, 0);
         }
      }

      for(int index = 0; index < activeSprites.size(); ++index) {
         Sprite sprite = (Sprite)activeSprites.elementAt(index);
         if(sprite != null) {
            sprite.setFlag(256);
            sprite.paint(graphics, 0, 0);
         }
      }

      if(player != null) {
         for(int index = 0; index < player.children.size(); ++index) {
            Sprite sprite = (Sprite)player.children.elementAt(index);
            if(sprite != null) {
               sprite.setFlag(256);
               sprite.paint(graphics, 0, 0);
            }
         }

         player.setFlag(256);
         player.paint(graphics, 0, 0);
      }

      for(int index = 0; index < pickups.size(); ++index) {
         Sprite sprite = (Sprite)pickups.elementAt(index);
         if(sprite != null) {
            sprite.paint(graphics, 0, 0);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      paintHud(graphics);
   }

   private static void paintHud(Graphics graphics) {
      if(hudElements[2] != null) {
         // Rebuilds the score label from text entry 47 and the lives count on every paint, so the
         // HUD text matches Device and Input when drawn.
         hudElements[2].text = TextRenderer.getString(47) + ": " + Device.getScore();
      }

      if(hudElements[3] != null) {
         hudElements[3].text = String.valueOf(Input.lives);
      }

      // The bar from sheet 3 spans the full width, drawn at the bottom of the screen, before the
      // HUD sprites that sit on it.
      SpriteBase.drawFrame(graphics, animations[3], 0, screenHeight - barHeight, screenWidth, 0, 0, 0, false);

      for(int index = 0; index < hudElements.length; ++index) {
         if(hudElements[index] != null) {
            hudElements[index].paint(graphics, 0, 0);
         }
      }

   }

   private static void clearGameState() {
      nullObjects();
   }

   /**
    * Drops every game object and releases each sheet loadAnimations may have loaded. releaseSheetAt
    * ignores empty slots, so sheets that this level never loaded are skipped.
    */
   private static void nullObjects() {
      hudElements = null;
      player = null;
      activeSprites = null;
      enemyBullets = null;
      pickups = null;
      bossSprite = null;
      spritePool = null;
      spawnData = null;
      dropTable = null;
      releaseSheetAt(3);
      releaseSheetAt(14);
      releaseSheetAt(4);
      releaseSheetAt(5);
      releaseSheetAt(6);
      releaseSheetAt(7);
      releaseSheetAt(8);
      releaseSheetAt(9);
      releaseSheetAt(10);
      releaseSheetAt(11);
      releaseSheetAt(12);
      releaseSheetAt(13);
      releaseSheetAt(16);
      releaseSheetAt(17);
   }

   public static void onResume() {
   }

   /**
    * Loads the shared sprite sheets, plus sheet 12, 13 or 17 for levels 4, 9 and 14. Sheets
    * 4 and 17 then get extra frame data from chunks 18 and 19. An exception stops the sequence and
    * is swallowed, so later sheets stay null.
    */
   public static void loadAnimations() {
      try {
         loadAnimation(3);
         loadAnimation(4);
         loadAnimation(16);
         loadAnimation(5);
         loadAnimation(6);
         loadAnimation(7);
         loadAnimation(8);
         loadAnimation(9);
         loadAnimation(10);
         loadAnimation(11);
         Resources.open("/1");
         animations[4].loadFrameData(0, Resources.readBytes(18));
         Resources.close();
         int level = Device.getLevel();
         if(level == 4) {
            loadAnimation(12);
         } else if(level == 9) {
            loadAnimation(13);
         } else if(level == 14) {
            loadAnimation(17);
            Resources.open("/1");
            animations[17].loadFrameData(0, Resources.readBytes(19));
            Resources.close();
         }

         Animation.flushCache();
      } catch (Exception e) {
      }
   }

   public static void onHide() {
   }

   /**
    * Loads sheet index from chunk index of "/1", and only if that slot is empty, so repeated calls
    * cost nothing. Indexes must be below 20.
    */
   public static void loadAnimation(int index) {
      if(animations == null) {
         animations = new Animation[20];
      }

      if(animations[index] == null) {
         Resources.open("/1");
         animations[index] = new Animation();
         animations[index].load(Resources.readBytes(index), 0);
         Resources.close();
      }

   }

   /**
    * Calls release on the sheet before clearing the slot.
    */
   public static void releaseSheetAt(int index) {
      if(animations != null && animations[index] != null) {
         animations[index].release();
         animations[index] = null;
      }
   }

   public static void onDestroy() {
   }

   /**
    * Grows dirtyRect in place to cover rect as well.
    */
   public static void invalidate(int[] rect) {
      TextRenderer.unionRect(dirtyRect, rect, dirtyRect);
   }

   public static void resetDirtyRect() {
      // Sets an inverted rectangle: left and top at the far edges, right and bottom at zero.
      dirtyRect = new int[]{screenWidth, screenHeight, 0, 0};
   }

   /**
    * Flags every HUD element with 256 and restarts damage tracking. A true argument makes the next
    * render fill the background and copy the full buffer.
    */
   public static void refresh(boolean redraw) {
      for(int index = 0; index < hudElements.length; ++index) {
         if(hudElements[index] != null) {
            hudElements[index].setFlag(256);
         }
      }

      resetDirtyRect();
      needsRedraw = redraw;
   }

   protected static void updateHealthBar() {
      // Maps health to gauge frames 2 and up. For example, 1000 gives 1000 × 26 / 1000 + 2 = 28,
      // 500 gives 15, and 0 gives 2.
      int frame = Device.getHealth() * 26 / 1000 + 2;
      hudElements[0].setFrame(frame);
      hudElements[0].setFlag(256);
   }

   /**
    * Spawns a pooled enemy of type at an edge chosen by side. Sides 0 and 1 enter from the top and
    * travel to one height below the bottom. Side 2 enters from the right and moves left, and side
    * 3 enters from the left and moves right. Any other side keeps start and end at (0, 0). The
    * real position is set only after load, because it depends on the sprite's measured size.
    */
   public static void spawnSprite(int type, int offsetX, int offsetY, int side, int path) {
      int startX = 0;
      int startY = 0;
      int endX = 0;
      int endY = 0;
      Sprite sprite = spritePool.acquire();
      if(sprite == null) {
         return;
      }

      spawnData[0] = (short)type;
      spawnData[1] = (short)startX;
      spawnData[2] = (short)startY;
      spawnData[4] = spawnVariant;
      spawnData[5] = 0;
      sprite.load(spawnData);
      // Picks a random starting animation for the new sprite.
      sprite.setAnimationIndex(TextRenderer.randomInt(sprite.animation.getCount() - 1));
      int[] rect = sprite.getCurrentRect();
      int width = rect[2] - rect[0];
      int height = rect[3] - rect[1];
      switch(side) {
      case 0:
      case 1:
         startX = offsetX;
         // Starts mostly above the top edge. Example: height 20, playArea top 0 and offsetY 0 give
         // startY 0 − 15 + 0 = −15. startX is clamped so the sprite's right edge stays inside the
         // play area.
         startY = playArea[1] - height * 3 / 4 + offsetY;
         if(startX + width > playArea[2]) {
            startX = playArea[2] - width;
         }

         endX = startX;
         endY = playArea[3] + height;
         break;
      case 2:
         // Example: width 20 and offsetX 0 start at 176 − 5 = 171, with a quarter of the sprite
         // already inside. The target is 20 pixels past the left edge.
         startX = playArea[2] - width / 4 + offsetX;
         startY = offsetY;
         endX = playArea[0] - width;
         endY = startY;
         break;
      case 3:
         startX = playArea[0] - width * 3 / 4 + offsetX;
         startY = offsetY;
         endX = playArea[2] + width;
         endY = startY;
         break;
      default:
         break;
      }

      sprite.currentX = startX;
      sprite.currentY = startY;
      sprite.anchorX = endX;
      sprite.anchorY = endY;
      sprite.startPath(path);
      activeSprites.addElement(sprite);
      // Types 38, 39 and 28 become bossSprite, which spares them from contact destruction.
      if(sprite.type == 38 || sprite.type == 39 || sprite.type == 28) {
         bossSprite = sprite;
      }
   }

   /**
    * Fires a pooled bullet at the player's current position. The target is extended far past the
    * player, along the same direction, so the bullet keeps going. If the player is level with the
    * bullet on either axis, the bullet goes back to the pool without firing.
    */
   public static void spawnProjectile(int type, int x, int y) {
      Sprite bullet = spritePool.acquire();
      if(bullet == null) {
         return;
      }

      spawnData[0] = (short)type;
      spawnData[1] = (short)x;
      spawnData[2] = (short)y;
      bullet.load(spawnData);
      int range = Math.max(screenWidth, screenHeight);
      int deltaX = player.currentX - bullet.currentX;
      int deltaY = player.currentY - bullet.currentY;
      int smaller = Math.min(Math.abs(deltaX), Math.abs(deltaY));
      if(smaller != 0) {
         // aim past the player so the bullet leaves the screen
         int scale = range / smaller + 1;
         bullet.anchorX = bullet.currentX + deltaX * scale;
         bullet.anchorY = bullet.currentY + deltaY * scale;
         enemyBullets.addElement(bullet);
      } else {
         spritePool.release(bullet);
      }
   }

   public static boolean isOffscreen(Sprite sprite) {
      // True only when the sprite's rect misses the play area and it is past the edge it is moving
      // towards. A sprite spawned outside and still heading in is not off screen.
      return TextRenderer.intersects(playArea, sprite.getCurrentRect()) == null && (sprite.currentY > sprite.anchorY && sprite.currentY <= playArea[1] || sprite.currentY < sprite.anchorY && sprite.currentY >= playArea[3] || sprite.currentX > sprite.anchorX && sprite.currentX <= playArea[0] || sprite.currentX < sprite.anchorX && sprite.currentX >= playArea[2]);
   }

   private static boolean isShielded() {
      return shieldTimer > 0;
   }

   /**
    * The animation is chosen only when the player is not in a hit animation and not playing death
    * animation 8, or once that animation has ended. Target to the left or hitLeft gives 1, target
    * to the right or hitRight gives 2, and no movement gives 0. Each becomes 5, 6 or 4 while
    * shielded. setAnimationLoop is called only on a change, so a running loop is not restarted.
    */
   private static void updatePlayerAnim() {
      boolean shielded = isShielded();
      if(!isPlayerHit() && player.getAnimationIndex() != 8 || player.isDone()) {
         int anim;
         if(player.currentX <= player.anchorX && !hitLeft) {
            if(player.currentX >= player.anchorX && !hitRight) {
               if(shielded) {
                  anim = 4;
               } else {
                  anim = 0;
               }
            } else if(shielded) {
               anim = 6;
            } else {
               anim = 2;
            }
         } else if(shielded) {
            anim = 5;
         } else {
            anim = 1;
         }

         if(player.getAnimationIndex() != anim) {
            player.setAnimationLoop(anim, -1);
         }
      }
   }

   private static int nextDrop() {
      return dropTable.next();
   }

   /**
    * Destroys every enemy except types 28, 38 and 39. They stay in activeSprites until
    * updateActors sees their destruction animation finish.
    */
   private static void clearEnemies() {
      for(int index = 0; index < activeSprites.size(); ++index) {
         Sprite sprite = (Sprite)activeSprites.elementAt(index);
         if(sprite.type != 28 && sprite.type != 38 && sprite.type != 39) {
            destroySprite(sprite);
         }
      }

   }

   /**
    * Gives the destruction animation index used by destroySprite: 3 for type 28, 1 for types 35,
    * 36, 38 and 39, and 0 otherwise.
    */
   private static int destructionAnimation(int type) {
      int category = 0;
      switch(type) {
      case 28:
         category = 3;
         break;
      case 35:
      case 36:
      case 38:
      case 39:
         category = 1;
         break;
      default:
         break;
      }

      return category;
   }

   /**
    * Starts the one-shot destruction animation: on sheet 5 for all types except 28, which uses its
    * own sheet. Flag 512 and hitPoints 0 mark the sprite as dying, so collision checks that need
    * hitPoints above 0 skip it and removal waits for isDone.
    */
   private static void destroySprite(Sprite sprite) {
      if(sprite.type != 28) {
         sprite.setAnimation(animations[5]);
      }

      sprite.setAnimationLoop(destructionAnimation(sprite.type), 1);
      sprite.setFlag(512);
      sprite.hitPoints = 0;
   }

   /**
    * True when the sprite is showing the animation index destroySprite would give it and that
    * animation has finished.
    */
   public static boolean hasFinishedDying(Sprite sprite) {
      return sprite.getAnimationIndex() == destructionAnimation(sprite.type) && sprite.isDone();
   }

   /**
    * States 3 and 7 are the hit animations from hitAnimation. While either plays, the player
    * ignores contact and bullet hits.
    */
   private static boolean isPlayerHit() {
      int state = player.getAnimationIndex();
      return state == 3 || state == 7;
   }

   private static int hitAnimation() {
      // Picks the shielded (7) or unshielded (3) hit animation.
      return isShielded() ? 7 : 3;
   }
}

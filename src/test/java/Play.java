import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Plays the game the way GameMidlet does, into an off-screen image, one level at a time. */
public class Play {
   static Image screen;
   static Graphics graphics;

   /** Frees whatever was loaded, then starts level with 3 lives, nothing pressed and no totals. */
   static void level(int level) throws Exception {
      Emulator.start();
      if(screen == null) {
         screen = Image.createImage(176, 208);
         graphics = screen.getGraphics();
      }

      Game.enterMode(0);
      Device.level = level;
      Input.lives = 3;
      Input.keys = 0;
      Input.clearTouchState();
      Input.score = 0;
      Input.levelsCompleted = 0;
      Game.reset();
      GameMidlet.loadLevel();
   }

   static void frames(int count) {
      for(int index = 0; index < count; ++index) {
         GameMidlet.playFrame(graphics);
      }
   }

   /** Plays frames until the clock reads tick. */
   static void until(long tick) {
      while(Device.now() < tick) {
         frames(1);
      }
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /**
    * Lets the level's schedule run out unspawned, so that only a test's own enemies play. An enemy
    * kept far off the screen stops the empty field from ending the level.
    */
   static void quiet() {
      still(11, -100, -100);
      PendingSpawn[] slots = {new PendingSpawn(0, 0, 0, 0, 0, -1L, -1)};
      while(Device.readEvents(slots) > 0 || Device.now() < 1000) {
         Device.poll();
      }
   }

   /** An enemy of type that stays where it is put, at (x, y). */
   static Sprite still(int type, int x, int y) {
      Game.spawnSprite(type, 0, 0, 0, 99);
      Sprite enemy = (Sprite)Game.activeSprites.lastElement();
      enemy.teleport(x, y);
      return enemy;
   }

   /** A pickup of type put on the player. */
   static void pickUp(int type) {
      Game.pickups.addElement(new Sprite(new short[]{(short)type, (short)Game.player.currentX, (short)Game.player.currentY}));
      frames(1);
   }
}

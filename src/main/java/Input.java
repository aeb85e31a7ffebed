/*
 * Keys, touch, lives and totals, and which screen comes next. The MIDlet's canvas feeds in its key
 * and pointer events; Game reads them each frame and sets the rest.
 */
import javax.microedition.lcdui.Canvas;

public class Input {
   /**
    * The keys held, a bit for each game action: 1 << Canvas.LEFT and so on.
    */
   public static int keys = 0;
   public static int touchX = 0;
   public static int touchY = 0;
   /**
    * touching: the pointer is down. released: it has come up, and the release is not handled yet.
    */
   public static boolean touching = false;
   public static boolean released = false;
   public static int lives = 3;
   public static int mode = 0;
   public static int nextMenu = 0;
   public static int menuId = 0;
   public static int menuArg = 0;
   /**
    * The screen to show next: 15 game over, 16 level complete, 0 none.
    */
   public static int screen = 0;
   /**
    * Levels completed, the total score, and the last level's score and time.
    */
   public static int levelsCompleted = 0;
   public static int score = 0;
   public static int levelScore = 0;
   public static int levelTime = 0;

   public static boolean left() {
      return (keys & 1 << Canvas.LEFT) != 0;
   }

   public static boolean right() {
      return (keys & 1 << Canvas.RIGHT) != 0;
   }

   public static boolean up() {
      return (keys & 1 << Canvas.UP) != 0;
   }

   public static boolean down() {
      return (keys & 1 << Canvas.DOWN) != 0;
   }

   /**
    * True while the pointer is down inside {left, top, right, bottom}.
    */
   public static boolean isTouchInside(int left, int top, int right, int bottom) {
      return touching && isInside(left, top, right, bottom);
   }

   /**
    * True when the pointer has come up inside {left, top, right, bottom}.
    */
   public static boolean isTouchReleased(int left, int top, int right, int bottom) {
      return released && isInside(left, top, right, bottom);
   }

   private static boolean isInside(int left, int top, int right, int bottom) {
      return touchX >= left && touchX < right && touchY >= top && touchY < bottom;
   }

   /**
    * Forgets the touch altogether.
    */
   public static void clearTouchState() {
      touching = false;
      released = false;
   }

   /**
    * Called once a frame: a release not handled in that frame is dropped.
    */
   public static void clearTouch() {
      released = false;
   }

   public static void setScreen(int id) {
      screen = id;
   }

   /**
    * Ends the level; a level that was passed moves play on to the next one.
    */
   public static void finishLevel(boolean passed) {
      if(passed) {
         ++Device.level;
      }
   }
}

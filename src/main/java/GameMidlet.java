/*
 * Starts the game: a full-screen canvas showing the current level, loaded through the steps of
 * Game.loadStage. A frame loop repaints the canvas, and each paint runs one Game.tickFrame and
 * draws it with Game.render, so that the game and the canvas's key and pointer events take turns.
 * A completed level is freed and the next one loaded; the game over screen, or the end of the
 * last level, ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
   private GameScreen screen;

   protected void startApp() {
      if(screen == null) {
         Game.reset();
         loadLevel();
         screen = new GameScreen();
         Display.getDisplay(this).setCurrent(screen);
         new Thread(this).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void run() {
      while(isPlaying()) {
         screen.repaint();
         screen.serviceRepaints();
         try {
            Thread.sleep(1000 / Device.TICKS_PER_SECOND);
         } catch (InterruptedException e) {
         }
      }

      notifyDestroyed();
   }

   /**
    * Loads the current level through every step, from the screen it leaves to play.
    */
   static void loadLevel() {
      Input.setScreen(0);

      for(int step = 0; step <= 9; ++step) {
         Game.loadStage(step);
      }
   }

   /**
    * False once the game is over or the last level is done.
    */
   static boolean isPlaying() {
      return Input.screen != 15 && Device.getLevel() < Game.levelPacks.length;
   }

   /**
    * One frame: frees a completed level and loads the next, then ticks and draws the game.
    */
   static void playFrame(Graphics g) {
      if(isPlaying()) {
         if(Input.screen == 16) {
            Game.enterMode(0);
            loadLevel();
         }

         Game.tickFrame();
         Game.render(g);
      }
   }
}

class GameScreen extends Canvas {
   GameScreen() {
      setFullScreenMode(true);
   }

   protected void paint(Graphics g) {
      GameMidlet.playFrame(g);
   }

   protected void showNotify() {
      Game.refresh(true);
   }

   protected void keyPressed(int keyCode) {
      Input.keys |= 1 << getGameAction(keyCode);
   }

   protected void keyReleased(int keyCode) {
      Input.keys &= ~(1 << getGameAction(keyCode));
   }

   protected void pointerPressed(int x, int y) {
      Input.touching = true;
      pointerDragged(x, y);
   }

   protected void pointerDragged(int x, int y) {
      Input.touchX = x;
      Input.touchY = y;
   }

   protected void pointerReleased(int x, int y) {
      Input.touching = false;
      Input.released = true;
      pointerDragged(x, y);
   }
}

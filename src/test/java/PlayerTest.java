/*
 * Checks the ship under play through Play: keys step its target by eight within the screen edges
 * and tilt it, a touch sends it to the touch point and its release stops it, shots go out every
 * five ticks with the chosen weapon, and losing health takes a life, respawns shielded or, with no
 * lives left, ends the game. Input is set straight on Input's fields before frames are played.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Steering, firing and losing lives. */
public class PlayerTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @Test
   public void keysStepTheTargetByEight() throws Exception {
      Play.level(0);
      Sprite player = Game.player;
      int x = player.anchorX;
      int y = player.anchorY;
      // The keys act turned: LEFT moves the target up, UP moves it left, DOWN right and RIGHT
      // down.
      Input.keys = 1 << Canvas.LEFT;
      Play.frames(1);
      assertEquals(y - 8, player.anchorY);
      Input.keys = 1 << Canvas.UP;
      Play.frames(1);
      assertEquals(x - 8, player.anchorX);
      // After two frames the ship stands where the first key put its target.
      assertEquals(y - 8, player.currentY);
   }

   @Test
   public void keysStopAtTheEdgesAndTiltTheShip() throws Exception {
      Play.level(0);
      int layerX = SpriteBase.getOffsetX(0);
      Input.keys = 1 << Canvas.DOWN;
      Play.frames(15);
      // DOWN held for 15 frames stops the target at the right edge, 176 minus the ship width, with
      // tilt animation 2, and moves layer 0 across.
      assertEquals(176 - Game.playerWidth, Game.player.anchorX);
      assertEquals(2, Game.player.getAnimationIndex());
      assertTrue(SpriteBase.getOffsetX(0) > layerX);
      Input.keys = 1 << Canvas.RIGHT;
      Play.frames(5);
      // RIGHT stops the target on the bottom of the play area.
      assertEquals(Game.playArea[3] - Game.playerHeight, Game.player.anchorY);
      Input.keys = 1 << Canvas.UP;
      Play.frames(30);
      assertEquals(0, Game.player.anchorX);
      // UP held for 30 frames reaches the left edge, with tilt animation 1.
      assertEquals(1, Game.player.getAnimationIndex());
   }

   @Test
   public void aTouchSendsTheShipAndItsReleaseStopsIt() throws Exception {
      Play.level(0);
      Input.touching = true;
      Input.touchX = 40;
      Input.touchY = 60;
      Play.frames(2);
      assertEquals(40, Game.player.anchorX);
      assertEquals(60, Game.player.anchorY);
      // A touch makes the touch point the target and sets speed 8.
      assertEquals(8, Game.player.speed);
      Input.touching = false;
      Input.released = true;
      Play.frames(1);
      assertEquals(Game.player.currentX, Game.player.anchorX);
      assertEquals(Game.player.currentY, Game.player.anchorY);
      // On release the target becomes the ship's own place; y above 60 shows it had not yet
      // arrived.
      assertTrue(Game.player.currentY > 60);
   }

   @Test
   public void aTouchReleasedOutsideThePlayAreaLeavesTheTarget() throws Exception {
      Play.level(0);
      Input.touching = true;
      Input.touchX = 160;
      Input.touchY = 60;
      Play.frames(1);
      // Touching at x 160 stops the target at the right edge.
      assertEquals(176 - Game.playerWidth, Game.player.anchorX);
      Input.touching = false;
      Input.released = true;
      Input.touchY = 200;
      Play.frames(1);
      // A release below the play area, at y 200, leaves the target at 60 and still clears the
      // released flag.
      assertEquals(60, Game.player.anchorY);
      assertFalse(Input.released);
   }

   @Test
   public void shotsFireEveryFiveTicksAndLeaveOnArrival() throws Exception {
      Play.level(0);
      Play.until(20);
      // By tick 20 four shots are out, one each five ticks.
      assertEquals(4, Game.player.children.size());
      Sprite first = (Sprite)Game.player.children.elementAt(0);
      assertEquals(7, first.type);
      // The first shot is type 7, centred on the ship for a 4-pixel width: x + (width - 4) / 2.
      assertEquals(Game.player.currentX + (Game.playerWidth - 4) / 2, first.currentX);
      Game.weaponType = 22;
      Play.until(25);
      assertEquals(22, ((Sprite)Game.player.children.lastElement()).type);
      Play.frames(40);
      // Within 40 frames the first shot reaches its target and is removed.
      assertFalse(Game.player.children.contains(first));
   }

   @Test
   public void losingALifeRespawnsTheShipShielded() throws Exception {
      Play.level(0);
      Device.setHealth(0);
      Play.frames(1);
      assertEquals(3, Device.getMode());
      // No health gives mode 3 and the ship's animation 8, then one life fewer.
      assertEquals(8, Game.player.getAnimationIndex());
      while(Input.lives == 3) {
         Play.frames(1);
      }
      assertEquals(2, Input.lives);
      assertEquals(1000, Device.getHealth());
      assertEquals((176 - Game.playerWidth) / 2, Game.player.currentX);
      // The ship comes back with full health, centred, with its target two ship heights above the
      // bottom.
      assertEquals(Game.playArea[3] - 2 * Game.playerHeight, Game.player.anchorY);
      Play.still(11, Game.player.currentX, Game.player.currentY);
      Play.frames(1);
      // A still enemy on the ship costs nothing while the shield lasts.
      assertEquals(1000, Device.getHealth());
      Play.frames(30);
      assertEquals(1, Device.getMode());
      assertEquals("2", Game.hudElements[3].text);
   }

   @Test
   public void losingTheLastLifeEndsTheGame() throws Exception {
      Play.level(0);
      Input.lives = 0;
      Device.setHealth(0);
      Play.frames(60);
      // With no lives left the count goes to -1 and menu screen 15 opens with menu 41, argument 1
      // and no next menu.
      assertEquals(-1, Input.lives);
      assertEquals(15, Input.screen);
      assertEquals(41, Input.menuId);
      assertEquals(1, Input.menuArg);
      assertEquals(-1, Input.nextMenu);
      assertFalse(GameMidlet.isPlaying());
      long tick = Device.now();
      Play.frames(1);
      // After the game ends a frame no longer advances the clock.
      assertEquals(tick, Device.now());
   }
}

/*
 * Plays level 14 through Play and checks its boss: where it starts, the drop and bullets of its
 * first attack, the health it takes while its second animation plays over the player, the change
 * in its look when a shot lands, and the score it pays on death. The checks run in one order on
 * one running level, so each stage relies on the clock and state the stage before it left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The boss of level 14. */
public class BossTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @Test
   public void theBossFightsAndIsHitOnlyInItsMiddleThird() throws Exception {
      Play.level(14);
      Sprite boss = Game.bossSprite;
      assertEquals(28, boss.type);
      // The boss starts centred on the 176-pixel screen: (176 - 80) / 2 = 48.
      assertEquals((176 - 80) / 2, boss.currentX);
      assertEquals(0, boss.currentY);
      Play.quiet();
      Game.player.teleport(110, Game.player.currentY);
      Play.until(1040);
      assertEquals(33, ((Sprite)Game.pickups.lastElement()).type);
      Play.until(1050);
      assertEquals(400, boss.hitPoints);
      assertEquals(2, Game.enemyBullets.size());
      for(int index = 0; index < 2; ++index) {
         int type = ((Sprite)Game.enemyBullets.elementAt(index)).type;
         assertTrue(type >= 29 && type <= 31);
      }

      Play.until(1200);
      assertEquals(4, boss.getAnimationIndex());
      Game.player.teleport(80, Game.player.currentY);
      while(boss.getAnimationIndex() == 4) {
         Play.frames(1);
      }
      assertEquals(5, boss.getAnimationIndex());
      Game.enemyBullets.removeAllElements();
      Device.setHealth(1000);
      Play.frames(1);
      // One frame under the boss's animation 5 costs 333 health, 1000 becoming 667.
      assertEquals(667, Device.getHealth());

      Device.setHealth(1000);
      Game.player.teleport(76, Game.player.currentY);
      Image before = Image.createImage(80, 40);
      // The boss's current frame, drawn alone, is compared at its centre with the same frame after
      // a hit.
      boss.getAnimation().drawFrame(before.getGraphics(), 0, 0, 0, 0, 0, 0, false);
      boss.hitPoints = 200;
      // The loop runs until a shot lowers the hit points from the marked value of 200.
      while(boss.hitPoints == 200) {
         Play.frames(1);
      }
      assertEquals(0, boss.lookIndex);
      Play.frames(1);
      Image after = Image.createImage(80, 40);
      boss.getAnimation().drawFrame(after.getGraphics(), 0, 0, 0, 0, 0, 0, false);
      assertTrue(Play.pixel(before, 40, 20) != Play.pixel(after, 40, 20));

      boss.hitPoints = 1;
      int score = Device.getScore();
      while(Game.activeSprites.contains(boss)) {
         Play.frames(1);
         // Health is refilled every frame so the player outlives the boss.
         Device.setHealth(1000);
      }
      assertEquals(2000, Device.getScore() - score);
   }
}

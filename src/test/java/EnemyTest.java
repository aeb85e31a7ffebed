/*
 * Checks enemies by playing level 0 through Play: when the schedule sends waves, how paths turn
 * from each side, leaving the screen, the size of the sprite pool, aimed fire, damage and points,
 * pickups and their drop limit, health loss, mode changes and the move to the next level. Each
 * test begins with Play.level, which frees what was loaded and reloads, so tests do not lean on
 * each other's state. Play.quiet spends the schedule and Play.still places enemies that stay put,
 * so a test sees only its own enemies.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Waves, enemy fire, combat, drops and the end of a level. */
public class EnemyTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @Test
   public void theScheduleSendsItsFirstWaveOnTime() throws Exception {
      Play.level(0);
      // The first wave is due at tick 40: none is out at tick 39, one is out a frame later.
      Play.until(39);
      assertEquals(0, Game.activeSprites.size());
      Play.frames(1);
      assertEquals(1, Game.activeSprites.size());
      Sprite enemy = (Sprite)Game.activeSprites.elementAt(0);
      assertEquals(11, enemy.type);
      // The enemy starts above the play area's top and then moves down into it.
      assertTrue(enemy.currentY < Game.playArea[1]);
      int y = enemy.currentY;
      Play.frames(10);
      assertTrue(enemy.currentY > y);
   }

   @Test
   public void pathsSwingTheRightWayFromEverySide() throws Exception {
      Play.level(0);
      // Each row is x, y and entry side; side 0 appears twice, once on each half of the screen.
      int[][] spawns = {{20, 0, 0}, {140, 0, 0}, {0, 50, 2}, {0, 50, 3}};
      // The expected anchor change per side; from the top, x 20 turns 6 right and x 140 turns 6
      // left, each 26 down.
      int[][] steps = {{6, 26}, {-6, 26}, {-26, 6}, {26, 6}};
      for(int index = 0; index < spawns.length; ++index) {
         Game.spawnSprite(23, spawns[index][0], spawns[index][1], spawns[index][2], -1);
         Sprite enemy = (Sprite)Game.activeSprites.lastElement();
         // The first update loads a target; the anchor is then compared with the one loaded by the
         // update after arrival.
         enemy.update();
         int x = enemy.anchorX;
         int y = enemy.anchorY;
         while(!enemy.isIdle(false)) {
            enemy.update();
         }
         enemy.update();
         assertEquals("side " + spawns[index][2], steps[index][0], enemy.anchorX - x);
         assertEquals("side " + spawns[index][2], steps[index][1], enemy.anchorY - y);
      }
      // Type 11's path ends and stays arrived; type 35's path repeats, so after 400 updates it is
      // still moving.
      Game.spawnSprite(11, 20, 0, 0, -1);
      Sprite once = (Sprite)Game.activeSprites.lastElement();
      Game.spawnSprite(35, 20, 0, 0, -1);
      Sprite repeating = (Sprite)Game.activeSprites.lastElement();
      for(int step = 0; step < 400; ++step) {
         once.update();
         repeating.update();
      }
      assertTrue(once.isArrived());
      assertFalse(repeating.isIdle(false));
      // A record of type, x and y; with the target above, path 0's first step goes up: 150 - 26 =
      // 124.
      Sprite rising = new Sprite(new short[]{23, 80, 150});
      rising.setTarget(80, 20);
      rising.startPath(0);
      rising.update();
      assertEquals(150 - 26, rising.anchorY);
   }

   @Test
   public void anEnemyOffScreenLeavesTheField() throws Exception {
      Play.level(0);
      Game.spawnSprite(11, 0, 40, 2, -1);
      Sprite enemy = (Sprite)Game.activeSprites.lastElement();
      // Enough hit points that the player's shots cannot remove it before it leaves.
      enemy.hitPoints = 1000;
      int x = enemy.currentX;
      // x keeps the position from before the last frame, so after removal it holds the last place
      // seen.
      for(int frame = 0; frame < 300 && Game.activeSprites.contains(enemy); ++frame) {
         x = enemy.currentX;
         Play.frames(1);
      }
      assertFalse(Game.activeSprites.contains(enemy));
      // The last seen x is negative: the enemy was dropped only once it was past the left edge.
      assertTrue(x < 0);
   }

   @Test
   public void anEmptyPoolSkipsTheSpawn() throws Exception {
      Play.level(0);
      // 81 spawns leave 80 enemies: the pool holds 80 and the spawn after that is skipped.
      for(int index = 0; index < 81; ++index) {
         Game.spawnSprite(11, 20, 0, 0, -1);
      }
      assertEquals(80, Game.activeSprites.size());
      // With the pool spent on enemies, an enemy bullet is skipped too.
      Game.spawnProjectile(25, 20, 20);
      assertEquals(0, Game.enemyBullets.size());
   }

   @Test
   public void enemiesInThePlayAreaFireAimedBullets() throws Exception {
      Play.level(0);
      Sprite enemy = Play.still(11, 100, 40);
      Play.quiet();
      // Play.quiet runs the clock to tick 1000; the still enemy's first shot comes at tick 1050,
      // not 1049.
      Play.until(1049);
      assertEquals(0, Game.enemyBullets.size());
      Play.frames(1);
      assertEquals(1, Game.enemyBullets.size());
      Sprite bullet = (Sprite)Game.enemyBullets.lastElement();
      assertEquals(25, bullet.type);
      // The bullet's anchor is its aim point: left of the player, seen from an enemy at x 100, and
      // below the screen bottom, past the player.
      assertTrue(bullet.anchorX < Game.player.currentX && bullet.anchorY > 208);
      enemy.teleport(100, -40);
      Play.until(1099);
      int count = Game.enemyBullets.size();
      Play.frames(1);
      // Off the screen above, the enemy adds no bullet on its next shot at tick 1100.
      assertTrue(Game.enemyBullets.size() <= count);
   }

   @Test
   public void shotsDestroyEnemiesForTheirTypesPoints() throws Exception {
      Play.level(0);
      // Type 24 starts with 5 hit points; one shot takes one.
      Sprite enemy = Play.still(24, Game.player.currentX + 4, 60);
      Play.quiet();
      while(enemy.hitPoints == 5) {
         Play.frames(1);
      }
      assertEquals(4, enemy.hitPoints);
      // Flag 512 marks a dying enemy, which then shows animation 0 of sheet 5 until removed.
      while(!enemy.hasFlag(512)) {
         Play.frames(1);
      }
      assertEquals(0, enemy.getAnimationIndex());
      assertEquals(Game.animations[5], enemy.getAnimation());
      while(Game.activeSprites.contains(enemy)) {
         Play.frames(1);
      }
      // Killing type 24 pays 100, and HUD element 2 shows it.
      assertEquals(100, Device.getScore());
      assertEquals("Score: 100", Game.hudElements[2].text);
   }

   @Test
   public void strongerWeaponsHurtMore() throws Exception {
      // Weapon types 7, 20, 21 and 22 do 1 to 4 damage against type 38's 150 hit points.
      int[] weapons = {7, 20, 21, 22};
      for(int damage = 1; damage <= 4; ++damage) {
         Play.level(0);
         Game.weaponType = weapons[damage - 1];
         Sprite enemy = Play.still(38, Game.player.currentX - 12, 60);
         while(enemy.hitPoints == 150) {
            Play.frames(1);
         }
         assertEquals("weapon " + weapons[damage - 1], 150 - damage, enemy.hitPoints);
      }
   }

   @Test
   public void aShotThatHitsTwoEnemiesGoesBackToThePoolOnce() throws Exception {
      Play.level(0);
      Sprite first = Play.still(11, Game.player.currentX + 4, 60);
      // Both enemies share one spot, so one shot can hit both.
      Sprite second = Play.still(11, Game.player.currentX + 4, 60);
      first.hitPoints = 10;
      second.hitPoints = 10;
      while(first.hitPoints == 10) {
         Play.frames(1);
      }
      // The shot that hurt the first enemy also hurt the second.
      assertEquals(9, second.hitPoints);
      // Two new spawns must get distinct sprites; a shot put back into the pool twice would be
      // handed out twice.
      Game.spawnSprite(11, 20, 0, 0, -1);
      Game.spawnSprite(11, 20, 0, 0, -1);
      int size = Game.activeSprites.size();
      assertNotSame(Game.activeSprites.elementAt(size - 1), Game.activeSprites.elementAt(size - 2));
   }

   @Test
   public void contactAndBulletsCostHealthUnlessShielded() throws Exception {
      Play.level(0);
      Sprite enemy = Play.still(23, Game.player.currentX, Game.player.currentY);
      Play.frames(1);
      // Touching type 23 costs 200 health, kills it and sets the player's animation 3.
      assertEquals(800, Device.getHealth());
      assertTrue(enemy.hasFlag(512));
      assertEquals(3, Game.player.getAnimationIndex());
      Play.frames(20);
      // Type 26 bullet placed on the player costs 83 health, 800 becoming 717, and is then
      // removed.
      Game.spawnProjectile(26, Game.player.currentX + 40, Game.player.currentY - 40);
      Sprite bullet = (Sprite)Game.enemyBullets.lastElement();
      bullet.currentX = Game.player.currentX + 4;
      bullet.currentY = Game.player.currentY + 4;
      Play.frames(1);
      assertEquals(717, Device.getHealth());
      assertFalse(Game.enemyBullets.contains(bullet));
      Play.frames(20);
      // Pickup 41 shields the player, so the next touch costs nothing.
      Play.pickUp(41);
      Play.still(23, Game.player.currentX, Game.player.currentY);
      Play.frames(1);
      assertEquals(717, Device.getHealth());
   }

   @Test
   public void theGaugeFollowsHealth() throws Exception {
      Play.level(0);
      Play.frames(1);
      // Gauge pixel at (106, 197) is read at full health and again at 500.
      int full = Play.pixel(Play.screen, 61 + 45, 197);
      Device.setHealth(500);
      Play.frames(1);
      assertTrue(full != Play.pixel(Play.screen, 61 + 45, 197));
   }

   @Test
   public void killsDropAPickupAtMostOnceInFiveSeconds() throws Exception {
      Play.level(0);
      Sprite early = Play.still(11, Game.player.currentX + 4, 60);
      early.hitPoints = 1;
      while(Game.activeSprites.contains(early)) {
         Play.frames(1);
      }
      // A kill this early drops nothing.
      assertEquals(0, Game.pickups.size());
      Play.quiet();
      Play.still(11, Game.player.currentX + 4, 60).hitPoints = 1;
      Play.still(11, Game.player.currentX + 4, 60).hitPoints = 1;
      Play.frames(30);
      // Two kills at once after the schedule is spent leave a single pickup of a type from 32 to
      // 34 or 41 to 44.
      assertEquals(1, Game.pickups.size());
      int type = ((Sprite)Game.pickups.elementAt(0)).type;
      assertTrue(type >= 32 && type <= 34 || type >= 41 && type <= 44);
      int dropTime = Game.lastDropTime;
      Sprite third = Play.still(11, Game.player.currentX + 4, 60);
      third.hitPoints = 1;
      while(Game.activeSprites.contains(third)) {
         Play.frames(1);
      }
      // A third kill soon after leaves the drop time and the pickup count unchanged.
      assertEquals(dropTime, Game.lastDropTime);
      assertEquals(1, Game.pickups.size());
   }

   @Test
   public void pickupsTakeEffect() throws Exception {
      Play.level(0);
      // Pickup 32 raises the weapon from 7 through 20 and 21 to 22, then stays at 22.
      int[] weapons = {20, 21, 22, 22};
      for(int index = 0; index < weapons.length; ++index) {
         Play.pickUp(32);
         assertEquals(weapons[index], Game.weaponType);
      }
      Device.setHealth(500);
      Play.pickUp(33);
      // Pickup 33 lifts 500 health to 666.
      assertEquals(666, Device.getHealth());
      Sprite enemy = Play.still(11, 20, 40);
      Play.pickUp(34);
      // Pickup 34 kills the enemy on the screen.
      assertTrue(enemy.hasFlag(512));
      // Pairs of pickup type and the points it adds: 42 gives 50, 43 gives 150, 44 gives 200.
      int[] points = {42, 50, 43, 150, 44, 200};
      for(int index = 0; index < points.length; index += 2) {
         int score = Device.getScore();
         Play.pickUp(points[index]);
         assertEquals(points[index + 1], Device.getScore() - score);
      }
      // Every pickup is consumed on touch.
      assertEquals(0, Game.pickups.size());
   }

   @Test
   public void modeTurnsOnHealthAndOnASpentSchedule() throws Exception {
      Play.level(0);
      PendingSpawn[] slots = {new PendingSpawn(0, 0, 0, 0, 0, -1L, -1), new PendingSpawn(0, 0, 0, 0, 0, -1L, -1)};
      Device.poll();
      // readEvents fills the slots with due spawns and returns how many; none is due at the start.
      assertEquals(0, Device.readEvents(slots));
      while(Device.now() < 40 + 12) {
         Device.poll();
      }
      // By tick 52 two are due, both type 11, at ticks 40 and 52.
      assertEquals(2, Device.readEvents(slots));
      assertEquals(11, slots[0].type);
      assertEquals(40, slots[0].time);
      assertEquals(52, slots[1].time);
      // An enemy kept on the field holds mode 1 after the schedule is spent; clearing the field
      // gives mode 2.
      Play.still(11, 20, 40);
      while(Device.readEvents(slots) > 0 || Device.now() < 2000) {
         Device.poll();
      }
      Device.poll();
      assertEquals(1, Device.getMode());
      Game.activeSprites.removeAllElements();
      Device.poll();
      assertEquals(2, Device.getMode());
      Device.setMode(1);
      // Adding -2000 stops health at 0, and the next poll gives mode 3.
      Device.addHealth(-2000);
      assertEquals(0, Device.getHealth());
      Device.poll();
      assertEquals(3, Device.getMode());
   }

   @Test
   public void aFinishedLevelAddsItsScoreAndTheNextOneLoads() throws Exception {
      Play.level(0);
      Play.frames(1);
      Device.addScore(300);
      PendingSpawn[] slots = {new PendingSpawn(0, 0, 0, 0, 0, -1L, -1)};
      // Draining the slots spends the schedule without spawning, so the empty field ends the
      // level.
      while(Device.getMode() == 1) {
         Device.poll();
         Device.readEvents(slots);
      }
      assertEquals(2, Device.getMode());
      while(Input.screen != 16) {
         Play.frames(1);
         // The end of the level must be reached within 400 ticks after tick 2000.
         assertTrue(Device.now() < 2000 + 400);
      }
      // The ship has flown off the top of the screen.
      assertTrue(Game.player.currentY < 0);
      assertEquals(300, Input.score);
      assertEquals(300, Input.levelScore);
      // Finishing a level adds a life to the three set by Play.level, and its 300 points go to
      // both totals.
      assertEquals(4, Input.lives);
      assertEquals(1, Input.levelsCompleted);
      assertEquals(1, Device.getLevel());
      Play.frames(1);
      // A frame later level 1 is playing from mode 1 with its own score back at 0.
      assertEquals(0, Input.screen);
      assertEquals(1, Device.getMode());
      assertEquals(0, Device.getScore());
      assertEquals("Score: 0", Game.hudElements[2].text);
   }
}

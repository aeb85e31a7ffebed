/*
 * Checks what Play.level loads and how a frame is drawn: the canvas height, stars, backdrop and
 * layout, the player's place, the scrolling and wrapping tile layer, the sheets, templates, looks
 * and boss that differ by level, and freeing everything on mode 0 before loading again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Loading a level, drawing its frames, what differs between levels, and mode changes. */
public class LevelTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   @Test
   public void startLoadsTheLevelOnAFullScreenCanvas() throws Exception {
      Play.level(0);
      // The canvas is 220 high, more than the 208-high image frames are drawn into.
      assertEquals(220, new GameScreen().getHeight());
      assertEquals(0, Device.getLevel());
      assertEquals(1, Device.getMode());
      for(int index = 0; index < Game.stars.length; ++index) {
         assertNotNull("star " + index, Game.stars[index]);
      }
      assertNotNull(Game.backdrops[0].image);
      assertNotNull(Game.layoutData);
      // The ship starts centred across the screen, resting on the bottom of the play area.
      assertEquals((176 - Game.playerWidth) / 2, Game.player.currentX);
      assertEquals(Game.playArea[3] - Game.playerHeight, Game.player.currentY);
      Play.frames(1);
      assertEquals("Score: 0", Game.hudElements[2].text);
      assertEquals("3", Game.hudElements[3].text);
   }

   @Test
   public void aFrameShowsThePlayerOverAScrollingLayer() throws Exception {
      Play.level(0);
      Play.frames(1);
      int offset = SpriteBase.getOffsetY(0);
      Play.frames(1);
      // Layer 0's vertical offset drops by one each frame.
      assertEquals(offset - 1, SpriteBase.getOffsetY(0));
      Sprite player = Game.player;
      Animation sheet = player.getAnimation();
      Image alone = Image.createImage(24, 24);
      // The ship's current frame drawn alone must match the screen at its centre, so the ship is
      // drawn over the layer.
      sheet.drawFrame(alone.getGraphics(), sheet.frameAt(player.getAnimationIndex(), player.getFrame()), 0, 0, 0, 0, 0, false);
      assertEquals(Play.pixel(alone, 12, 12), Play.pixel(Play.screen, player.currentX + 12, player.currentY + 12));
   }

   @Test
   public void theTileLayerMovesAPixelAndWraps() throws Exception {
      Play.level(0);
      // Layer height in pixels is the row count in byte 1 of the layout data times the tile
      // height.
      int height = (Game.layoutData[1] & 0xFF) * Game.tileHeight;
      Image[] layers = new Image[3];
      // Offset -1 shifts the layer one pixel down; offset -height wraps it to where offset 0 puts
      // it.
      int[] offsets = {0, -1, -height};
      for(int index = 0; index < layers.length; ++index) {
         layers[index] = Image.createImage(176, 208);
         SpriteBase.setOffset(0, 30, offsets[index]);
         SpriteBase.drawLayer(layers[index].getGraphics(), 0);
      }
      boolean tiles = false;
      for(int y = 0; y < 207; ++y) {
         for(int x = 0; x < 176; ++x) {
            assertEquals(Play.pixel(layers[0], x, y), Play.pixel(layers[1], x, y + 1));
            assertEquals(Play.pixel(layers[0], x, y), Play.pixel(layers[2], x, y));
            // Set when a pixel differs from the corner, so a blank layer cannot pass the
            // comparisons.
            tiles |= Play.pixel(layers[0], x, y) != Play.pixel(layers[0], 0, 0);
         }
      }
      assertTrue(tiles);
   }

   @Test
   public void levelsBringTheirOwnSheetsLooksAndPaths() throws Exception {
      Play.level(0);
      Play.frames(1);
      int plain = Play.pixel(Play.screen, Game.player.currentX + 12, Game.player.currentY + 12);
      // Level 4 loads sheet 12 but not 13, with 8 templates; level 9 adds sheet 13 and a ninth
      // template, and a different ship look.
      Play.level(4);
      assertNotNull(Game.animations[12]);
      assertNull(Game.animations[13]);
      assertEquals(8, Sprite.templates.size());
      Play.level(9);
      assertNotNull(Game.animations[13]);
      assertEquals(9, Sprite.templates.size());
      Play.frames(1);
      assertTrue(plain != Play.pixel(Play.screen, Game.player.currentX + 12, Game.player.currentY + 12));
      Play.level(10);
      Play.frames(1);
      // Level 10 returns to level 0's ship look and has no boss; level 14 has the type 28 boss.
      assertEquals(plain, Play.pixel(Play.screen, Game.player.currentX + 12, Game.player.currentY + 12));
      assertNull(Game.bossSprite);
      Play.level(14);
      assertEquals(28, Game.bossSprite.type);
   }

   @Test
   public void enterModeFreesEverythingAndTheLevelLoadsAgain() throws Exception {
      Play.level(0);
      Play.frames(3);
      // Mode 0 frees the player, sheet 4 and the backdrops and marks a redraw; reset clears the
      // mark and loading sets it again.
      Game.enterMode(0);
      assertEquals(0, Device.getMode());
      assertNull(Game.player);
      assertNull(Game.animations[4]);
      assertNull(Game.backdrops);
      assertTrue(Game.needsRedraw);
      Game.reset();
      assertFalse(Game.needsRedraw);
      GameMidlet.loadLevel();
      Game.refresh(true);
      assertTrue(Game.needsRedraw);
      Play.frames(1);
      assertEquals(1, Device.getMode());
      assertEquals("Score: 0", Game.hudElements[2].text);
   }
}

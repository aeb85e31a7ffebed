/*
 * Checks sprites built straight from short records, whose first value is the type: which sheet
 * each framed type loads, moving and painting them, text with and without wrapping, images,
 * points, boxes, animation loops, then the rectangle and random helpers in TextRenderer and
 * RandomTable. Sprites are painted over a grey fill and layer 0 so a change in one pixel shows the
 * sprite was drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Sprite records of every type, and the helpers they and the game rest on. */
public class SpriteTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   /** The sprite painted over the background layer, or the layer alone when sprite is null. */
   private static Image paint(Sprite sprite) {
      // The grey fill keeps uncovered pixels from matching white sprite pixels.
      Image image = Image.createImage(176, 208);
      Graphics g = image.getGraphics();
      g.setColor(0x808080);
      g.fillRect(0, 0, 176, 208);
      SpriteBase.drawLayer(g, 0);
      if(sprite != null) {
         sprite.paint(g, 0, 0);
      }
      return image;
   }

   /**
    * Counts pixels in [left, right) by [top, bottom) that are not white.
    */
   private static int inked(Image image, int left, int top, int right, int bottom) {
      int count = 0;
      for(int y = top; y < bottom; ++y) {
         for(int x = left; x < right; ++x) {
            count += Play.pixel(image, x, y) != 0xFFFFFF ? 1 : 0;
         }
      }
      return count;
   }

   @Test
   public void framedSpritesLoadTheirSheetsMoveAndPaint() throws Exception {
      Play.level(0);
      // Each record is type, x, y and for type 5 an extra value; sheets gives the sheet index each
      // type must load.
      int[][] records = {{1, 20, 30}, {2, 20, 30}, {3, 20, 30}, {4, 20, 30}, {5, 20, 30, 2}, {12, 20, 30}, {15, 20, 30}, {19, 20, 30}};
      int[] sheets = {1, 3, 3, 0, 2, 15, 3, 14};
      for(int index = 0; index < records.length; ++index) {
         short[] data = new short[records[index].length];
         for(int field = 0; field < data.length; ++field) {
            data[field] = (short)records[index][field];
         }
         Sprite sprite = new Sprite(data);
         assertSame(Game.animations[sheets[index]], sprite.getAnimation());
         // A sprite with no animation and an empty rect gets animation 0 looping forever so it has
         // a frame to draw.
         if(sprite.getAnimationIndex() < 0 && sprite.getCurrentRect()[2] == 0) {
            sprite.setAnimationLoop(0, -1);
         }
         sprite.setTarget(40, 30);
         sprite.update();
         // With the target to the right, one update moves x past 20.
         assertTrue("type " + data[0], sprite.currentX > 20);
         int x = sprite.currentX + 1;
         assertTrue("type " + data[0], Play.pixel(paint(sprite), x, 31) != Play.pixel(paint(null), x, 31));
      }
   }

   @Test
   public void textSpritesDrawTheirText() throws Exception {
      Play.level(0);
      Sprite label = new Sprite(new short[]{8, 10, 20, 150, 40, 47});
      Image box = Image.createImage(176, 208);
      label.paint(box.getGraphics(), 0, 0);
      assertTrue(inked(box, 10, 20, 160, 60) > 0);
      // Type 13 takes a width of 60: the text wraps onto a third line and leaves everything right
      // of x 80 blank.
      Sprite wrapped = new Sprite(new short[]{13, 10, 20, Graphics.TOP | Graphics.LEFT, 0, -1, 60});
      wrapped.text = "one two three four five six";
      Image lines = Image.createImage(176, 208);
      wrapped.paint(lines.getGraphics(), 0, 0);
      int height = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
      assertTrue(inked(lines, 0, 20 + 2 * height, 176, 20 + 3 * height) > 0);
      assertEquals(0, inked(lines, 80, 0, 176, 208));
      // Type 14 draws its string at (10, 20).
      Sprite string = new Sprite(new short[]{14, 10, 20, -1, 0});
      string.text = "123";
      Image text = Image.createImage(176, 208);
      string.paint(text.getGraphics(), 0, 0);
      assertTrue(inked(text, 10, 20, 60, 20 + height) > 0);
   }

   @Test
   public void imagePointAndBoxSpritesPaint() throws Exception {
      Play.level(0);
      Sprite shared = new Sprite(new short[]{9, 0, 0, 3});
      Sprite own = new Sprite(new short[]{10, 0, 0, 4});
      assertNotNull(shared.image);
      // Types 9 and 10 draw different images at (5, 5); type 9 lacks flag 256.
      assertTrue(Play.pixel(paint(shared), 5, 5) != Play.pixel(paint(own), 5, 5));
      assertFalse(shared.hasFlag(256));
      Sprite point = new Sprite(new short[]{16, 30, 205, 0});
      point.update();
      // Type 16 moves down from 205 to 208, then wraps to 0.
      assertEquals(208, point.currentY);
      point.update();
      assertEquals(0, point.currentY);
      Image star = Image.createImage(176, 208);
      star.getGraphics().setColor(0);
      star.getGraphics().fillRect(0, 0, 176, 208);
      point.paint(star.getGraphics(), 0, 0);
      // A point paints one white pixel at its place, as does one with a third value of 2 at (40,
      // 0).
      assertEquals(0xFFFFFF, Play.pixel(star, 30, 0));
      new Sprite(new short[]{16, 40, 0, 2}).paint(star.getGraphics(), 0, 0);
      assertEquals(0xFFFFFF, Play.pixel(star, 40, 0));
      Sprite box = new Sprite(new short[]{17, 20, 20, 30, 10});
      Image boxed = paint(null);
      box.paint(boxed.getGraphics(), 0, 0);
      // Type 17 at (20, 20), 30 by 10, is black inside, white at x 50, and leaves x 60 untouched.
      assertEquals(0, Play.pixel(boxed, 25, 25));
      assertEquals(0xFFFFFF, Play.pixel(boxed, 50, 25));
      assertEquals(Play.pixel(paint(null), 60, 25), Play.pixel(boxed, 60, 25));
   }

   @Test
   public void animationsPlayTheirLoopsThenEnd() throws Exception {
      Play.level(0);
      Sprite sprite = new Sprite(new short[]{4, 0, 0});
      int length = Game.animations[0].sequences[0].length;
      // Loop count 2: nothing ends through 2 * length - 1 steps, the next step ends on the last
      // frame.
      sprite.setAnimationLoop(0, 2);
      for(int step = 1; step < 2 * length; ++step) {
         sprite.nextFrame();
         assertFalse(sprite.isDone());
      }
      sprite.nextFrame();
      assertTrue(sprite.isAnimationEnded());
      assertEquals(length - 1, sprite.getFrame());
      // A count of -1 loops with no end.
      sprite.setAnimationLoop(0, -1);
      for(int step = 0; step < 5 * length; ++step) {
         sprite.nextFrame();
      }
      assertFalse(sprite.isAnimationEnded());
   }

   @Test
   public void rectangleHelpersTreatEmptyAndInvertedRectsAsNothing() {
      // Rects are {left, top, right, bottom}; right at or before left, or bottom at or before top,
      // is empty.
      int[] inverted = {176, 208, 0, 0};
      int[] area = {0, 0, 176, 188};
      assertTrue(TextRenderer.isEmptyRect(inverted));
      assertTrue(TextRenderer.isEmptyRect(new int[]{5, 5, 5, 9}));
      assertFalse(TextRenderer.isEmptyRect(area));
      int[] out = {176, 208, 0, 0};
      // An inverted or all-zero rect adds nothing to a union, so it can serve as the starting
      // value.
      TextRenderer.unionRect(out, new int[]{10, 20, 30, 40}, out);
      assertArrayEquals(new int[]{10, 20, 30, 40}, out);
      TextRenderer.unionRect(new int[4], out, out);
      assertArrayEquals(new int[]{10, 20, 30, 40}, out);
      TextRenderer.unionRect(out, inverted, out);
      assertArrayEquals(new int[]{10, 20, 30, 40}, out);
      TextRenderer.unionRect(out, new int[]{0, 30, 15, 50}, out);
      assertArrayEquals(new int[]{0, 20, 30, 50}, out);
      assertArrayEquals(new int[]{10, 20, 30, 40}, TextRenderer.intersects(area, new int[]{10, 20, 30, 40}));
      // Rects that only share an edge, such as bottom 188 and top 188, have no intersection and do
      // not overlap.
      assertNull(TextRenderer.intersects(area, new int[]{0, 188, 20, 200}));
      assertNull(TextRenderer.intersects(area, inverted));
      assertFalse(TextRenderer.rectsOverlap(new int[]{0, 0, 10, 10}, new int[]{10, 0, 20, 10}));
      assertTrue(TextRenderer.rectsOverlap(new int[]{0, 0, 10, 10}, new int[]{9, 9, 20, 20}));
      // randomInt(0) gives 0.
      assertEquals(0, TextRenderer.randomInt(0));
   }

   @Test
   public void theWeightedTableKeepsToWeightsAndLimits() {
      // With the seed fixed, entries are value, weight and limit: value 1 has weight 0 and is
      // never drawn; 2 and 3 come out 2 and 3 times, then -1 when every limit is spent.
      RandomTable table = new RandomTable(3);
      table.seed(0L);
      table.add(1, 0, 100);
      table.add(2, 5, 2);
      table.add(3, 5, 3);
      int[] drawn = new int[4];
      for(int index = 0; index < 5; ++index) {
         ++drawn[table.next()];
      }
      assertArrayEquals(new int[]{0, 0, 2, 3}, drawn);
      assertEquals(-1, table.next());
   }
}

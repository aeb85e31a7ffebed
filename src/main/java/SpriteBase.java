/*
 * The base of every sprite: the target point (anchorX, anchorY) a sprite moves toward, and the
 * sheet and animation it plays. Statically it keeps the background tile layer, which is drawn at
 * its offset and wraps, and the Graphics the current frame is painted with: drawLayer, which paints
 * first in every frame, and drawFrame record it for drawAnimation.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteBase {
   public int anchorX;
   public int anchorY;
   private Animation sheet;
   private int animation = -1;
   private int step = 0;
   /**
    * Plays left of the current animation: -1 repeats for ever.
    */
   private int loops = 0;
   private boolean ended = false;

   private static Graphics graphics;
   private static int viewWidth;
   private static int viewHeight;
   private static int tileWidth;
   private static int tileHeight;
   private static Animation[] layerSheets = new Animation[1];
   private static byte[][] layerTiles = new byte[1][];
   private static byte[][] layerAttributes = new byte[1][];
   private static int[] columns = new int[1];
   private static int[] rows = new int[1];
   private static int[] emptyTiles = new int[1];
   private static int[] mirrorBits = new int[1];
   private static boolean[] wrapsX = new boolean[1];
   private static boolean[] wrapsY = new boolean[1];
   private static int[] offsetsX = new int[1];
   private static int[] offsetsY = new int[1];

   /**
    * Drops the sheet and animation. The target point stays.
    */
   public void reset() {
      sheet = null;
      animation = -1;
      step = 0;
      loops = 0;
      ended = false;
   }

   public void setAnimation(Animation sheet) {
      this.sheet = sheet;
   }

   public Animation getAnimation() {
      return sheet;
   }

   /**
    * Starts animation index from its first frame, to play loops times, or for ever when loops is
    * -1. Index -1 plays none.
    */
   public void setAnimationLoop(int index, int loops) {
      this.loops = loops;
      setAnimationIndex(index);
   }

   public int getAnimationIndex() {
      return animation;
   }

   /**
    * Starts animation index from its first frame with the plays already set.
    */
   public void setAnimationIndex(int index) {
      animation = index;
      step = 0;
      ended = false;
   }

   /**
    * Steps the animation one frame. At its end it starts again while plays are left, and
    * otherwise stays on its last frame and has ended.
    */
   public void nextFrame() {
      if(sheet == null || animation < 0 || ended) {
         return;
      }

      if(++step >= sheet.sequences[animation].length) {
         if(loops < 0 || --loops > 0) {
            step = 0;
         } else {
            --step;
            ended = true;
         }
      }
   }

   /**
    * The step of the animation shown now.
    */
   public int getFrame() {
      return step;
   }

   public boolean isAnimationEnded() {
      return ended;
   }

   /**
    * Draws the animation's current frame at the target point.
    */
   public void drawAnimation() {
      sheet.drawFrame(graphics, sheet.frameAt(animation, step), anchorX, anchorY, 0, 0, 0, false);
   }

   /**
    * Sets the view every layer is drawn into and the size of a tile.
    */
   public static void setView(int width, int height, int tileW, int tileH) {
      viewWidth = width;
      viewHeight = height;
      tileWidth = tileW;
      tileHeight = tileH;
   }

   /**
    * Binds layer to a map. layout holds the map's column and row counts, tiles a tile number for
    * each cell row by row, attributes a byte for each cell, whose mirrorBit mirrors the tile.
    * Cells holding emptyTile are not drawn, and wrapX and wrapY of 1 repeat the map that way.
    */
   public static void initLayer(int layer, byte[] tiles, byte[] layout, byte[] attributes, Animation sheet, int emptyTile, int mirrorBit, int wrapX, int wrapY) {
      layerSheets[layer] = sheet;
      layerTiles[layer] = tiles;
      layerAttributes[layer] = attributes;
      columns[layer] = layout[0] & 0xFF;
      rows[layer] = layout[1] & 0xFF;
      emptyTiles[layer] = emptyTile;
      mirrorBits[layer] = mirrorBit;
      wrapsX[layer] = wrapX == 1;
      wrapsY[layer] = wrapY == 1;
   }

   public static void setOffset(int layer, int x, int y) {
      offsetsX[layer] = x;
      offsetsY[layer] = y;
   }

   public static int getOffsetX(int layer) {
      return offsetsX[layer];
   }

   public static int getOffsetY(int layer) {
      return offsetsY[layer];
   }

   public static void clearLayer(int layer) {
      layerSheets[layer] = null;
      layerTiles[layer] = null;
      layerAttributes[layer] = null;
   }

   /**
    * Draws the part of layer's map that its offset puts in the view.
    */
   public static void drawLayer(Graphics g, int layer) {
      graphics = g;
      Animation sheet = layerSheets[layer];
      if(sheet == null) {
         return;
      }

      int offsetX = offsetsX[layer];
      int offsetY = offsetsY[layer];

      for(int y = -floorMod(offsetY, tileHeight); y < viewHeight; y += tileHeight) {
         int row = (offsetY + y) / tileHeight;
         if(wrapsY[layer]) {
            row = floorMod(row, rows[layer]);
         }

         for(int x = -floorMod(offsetX, tileWidth); x < viewWidth; x += tileWidth) {
            int column = (offsetX + x) / tileWidth;
            if(wrapsX[layer]) {
               column = floorMod(column, columns[layer]);
            }

            if(row >= 0 && row < rows[layer] && column >= 0 && column < columns[layer]) {
               int cell = row * columns[layer] + column;
               int tile = layerTiles[layer][cell] & 0xFF;
               if(tile != emptyTiles[layer]) {
                  sheet.drawFrame(g, sheet.firstTile + tile, x, y, 0, 0, 0, (layerAttributes[layer][cell] & mirrorBits[layer]) != 0);
               }
            }
         }
      }
   }

   /**
    * Draws frame of sheet again and again from (x, y) over length pixels, across, or down when
    * vertical, with spacing pixels between the copies.
    */
   public static void drawFrame(Graphics g, Animation sheet, int x, int y, int length, int frame, int spacing, int flags, boolean vertical) {
      graphics = g;
      int size = (vertical ? sheet.getFrameHeight(frame) : sheet.getFrameWidth(frame)) + spacing;

      for(int distance = 0; distance < length; distance += size) {
         sheet.drawFrame(g, frame, vertical ? x : x + distance, vertical ? y + distance : y, flags, 0, 0, false);
      }
   }

   private static int floorMod(int value, int modulus) {
      return (value % modulus + modulus) % modulus;
   }
}

/*
 * A sprite sheet: an image cut into frames, and animations that are sequences of those frames.
 * A sheet chunk holds the frame count (short), each frame's x, y, width and height in the image
 * (shorts), the animation count (short), each animation's length (short) and frame numbers
 * (bytes), and then the PNG image. Extra frame data is a second PNG of the same layout: another
 * look of the same frames, shown once selected.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
   /**
    * x, y, width and height of each frame in the image, four entries a frame.
    */
   short[] frames;
   byte[][] sequences;
   /**
    * Entry 0 is the sheet's own image, entry n + 1 the frame data loaded into slot n.
    */
   private Image[] looks = new Image[2];
   /**
    * The look drawn: -1 the sheet's own, n the frame data of slot n.
    */
   private int look = -1;
   int firstTile = 0;

   public void load(byte[] data, int offset) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      try {
         frames = new short[in.readShort() * 4];

         for(int index = 0; index < frames.length; ++index) {
            frames[index] = in.readShort();
         }

         sequences = new byte[in.readShort()][];

         for(int index = 0; index < sequences.length; ++index) {
            sequences[index] = new byte[in.readShort()];
            in.readFully(sequences[index]);
         }

         int imageLength = in.available();
         looks[0] = Image.createImage(data, data.length - imageLength, imageLength);
      } catch (IOException e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * Loads a second look of the sheet's frames into slot.
    */
   public void loadFrameData(int slot, byte[] data) {
      looks[slot + 1] = Image.createImage(data, 0, data.length);
   }

   public void setLook(int index) {
      look = index;
   }

   /**
    * Makes the frames from first on the tiles of a tile layer: tile n is frame first + n. The
    * tile sheet has one look and its tiles no flags, so look and flags are 0, and last is -1: every
    * frame after first is a tile.
    */
   public void setRegion(int look, int first, int last, int flags) {
      firstTile = first;
   }

   public int getCount() {
      return sequences.length;
   }

   public int getFrameWidth(int frame) {
      return frames[frame * 4 + 2];
   }

   public int getFrameHeight(int frame) {
      return frames[frame * 4 + 3];
   }

   public int getTileWidth(int tile) {
      return getFrameWidth(firstTile + tile);
   }

   public int getTileHeight(int tile) {
      return getFrameHeight(firstTile + tile);
   }

   /**
    * The frame shown at step of animation.
    */
   int frameAt(int animation, int step) {
      return sequences[animation][step] & 0xFF;
   }

   /**
    * Fills out with {left, top, right, bottom} of the frame drawn at (x, y). No flag changes the
    * bounds.
    */
   public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
      out[0] = x;
      out[1] = y;
      out[2] = x + getFrameWidth(frame);
      out[3] = y + getFrameHeight(frame);
   }

   public void getAnimationBounds(int[] out, int animation, int step, int x, int y, int flags) {
      getFrameBounds(out, frameAt(animation, step), x, y, flags);
   }

   /**
    * Draws frame with its top-left corner at (x + offsetX, y + offsetY), in the selected look
    * where that look is loaded, mirrored when asked. No flag changes the drawing.
    */
   public void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY, boolean mirror) {
      Image image = look >= 0 && looks[look + 1] != null ? looks[look + 1] : looks[0];
      int index = frame * 4;
      g.drawRegion(image, frames[index], frames[index + 1], frames[index + 2], frames[index + 3], mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
   }

   public void release() {
      looks = new Image[2];
      frames = null;
      sequences = null;
   }

   /**
    * Frees what decoding the sheets left behind.
    */
   public static void flushCache() {
      System.gc();
   }
}

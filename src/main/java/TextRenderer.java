/*
 * Text, rectangles and small helpers. The text table is chunk 0 of pack "/3": UTF-8 text, one
 * entry a line, entry n on line n (from 0). Rectangles are {left, top, right, bottom}; one whose
 * right is not past its left, or whose bottom is not below its top, is empty.
 */
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
   private static final Random random = new Random();
   private static Vector texts;
   private static Font font;
   /**
    * The box type-8 text is laid out in, as {x, y, width, height}.
    */
   private static int[] textBox;

   public static boolean isEmptyRect(int[] rect) {
      return rect[2] <= rect[0] || rect[3] <= rect[1];
   }

   /**
    * The overlap of a and b, or null when they do not overlap.
    */
   public static int[] intersects(int[] a, int[] b) {
      int[] overlap = {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
      return isEmptyRect(overlap) ? null : overlap;
   }

   /**
    * Whether a and b overlap, as intersects tells, without making the overlap: this runs for every
    * shot and enemy each frame.
    */
   public static boolean rectsOverlap(int[] a, int[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   /**
    * Puts the smallest rectangle holding a and b into out, which may be a or b. An empty rectangle
    * adds nothing.
    */
   public static void unionRect(int[] a, int[] b, int[] out) {
      if(isEmptyRect(b)) {
         b = a;
      } else if(isEmptyRect(a)) {
         a = b;
      }

      out[0] = Math.min(a[0], b[0]);
      out[1] = Math.min(a[1], b[1]);
      out[2] = Math.max(a[2], b[2]);
      out[3] = Math.max(a[3], b[3]);
   }

   public static void fillBackground(Graphics g, int x, int y, int width, int height) {
      g.setColor(0);
      g.fillRect(x, y, width, height);
   }

   /**
    * A random number from 0 to n, both included.
    */
   public static int randomInt(int n) {
      return random.nextInt(n + 1);
   }

   public static String getString(int id) {
      if(texts == null) {
         texts = new Vector();
         Resources.open("/3");
         byte[] data = Resources.readBytes(0);
         Resources.close();
         String table;
         try {
            table = new String(data, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            table = new String(data);
         }

         for(int start = 0, end = table.indexOf('\n'); end >= 0; start = end + 1, end = table.indexOf('\n', start)) {
            texts.addElement(table.substring(start, end));
         }
      }

      return (String)texts.elementAt(id);
   }

   /**
    * Sets the box that drawText lays text out in: width by height at (x, y). The text itself is
    * wrapped when it is drawn.
    */
   public static void setTextBox(String text, int width, int height, int x, int y) {
      textBox = new int[]{x, y, width, height};
   }

   public static boolean isReady() {
      return textBox != null;
   }

   /**
    * Draws text wrapped inside box {x, y, width, height}, or inside the prepared box when box is
    * null, in font fontId.
    */
   public static void drawText(String text, Graphics g, int[] box, int fontId) {
      if(box == null) {
         box = textBox;
      }

      setFont(fontId);
      g.setClip(box[0], box[1], box[2], box[3]);
      drawWrapped(text, g, box[2], box[0], box[1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Font 0 is the plain system font, any other the bold one.
    */
   public static void setFont(int id) {
      font = Font.getFont(Font.FACE_SYSTEM, id == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }

   /**
    * Draws text in the font set last, in lines no wider than width, breaking between words: the
    * first at (x, y) and each next one a font height lower, placed by anchor.
    */
   public static void drawWrapped(String text, Graphics g, int width, int x, int y, int anchor) {
      g.setFont(font);
      String line = "";

      for(int start = 0; start <= text.length(); ) {
         int end = text.indexOf(' ', start);
         if(end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         String joined = line.length() == 0 ? word : line + " " + word;
         if(line.length() > 0 && font.stringWidth(joined) > width) {
            g.drawString(line, x, y, anchor);
            y += font.getHeight();
            line = word;
         } else {
            line = joined;
         }

         start = end + 1;
      }

      if(line.length() > 0) {
         g.drawString(line, x, y, anchor);
      }
   }

   /**
    * Outlines the box one pixel outside (x, y, width, height), in white.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(0xFFFFFF);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
   }

   /**
    * The image in chunk index of pack.
    */
   public static Image loadImage(String pack, int index) {
      Resources.open(pack);
      byte[] data = Resources.readBytes(index);
      Resources.close();
      return Image.createImage(data, 0, data.length);
   }
}

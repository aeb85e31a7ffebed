/*
 * Sprites made once and handed out again and again, so that play allocates none.
 */
import java.util.Vector;

public class SpritePool {
   private final Vector free;

   public SpritePool(int size) {
      free = new Vector(size);
   }

   /**
    * Returns a free sprite, or null when none is left.
    */
   public Sprite acquire() {
      if(free.isEmpty()) {
         return null;
      }

      Sprite sprite = (Sprite)free.lastElement();
      free.removeElementAt(free.size() - 1);
      return sprite;
   }

   public void release(Sprite sprite) {
      free.addElement(sprite);
   }
}

/*
 * One entry of a level's spawn schedule, or a slot that Device.readEvents copies a due entry into:
 * the enemy type, its offset, the side it comes in from (side) and its path (path), and the
 * tick it is due at.
 */
public class PendingSpawn {
   public int type;
   public int x;
   public int y;
   public int side;
   public int path;
   public long time;
   /**
    * The entry's place in its schedule, -1 for an empty slot.
    */
   public int index;

   public PendingSpawn(int type, int x, int y, int side, int path, long time, int index) {
      this.type = type;
      this.x = x;
      this.y = y;
      this.side = side;
      this.path = path;
      this.time = time;
      this.index = index;
   }
}

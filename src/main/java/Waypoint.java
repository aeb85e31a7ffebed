/*
 * One point of a path. Kind 0 is the screen position (a, b) and kind 3 the screen column a; any
 * other kind is a step from where the sprite stands, a across its way in and b along it.
 */
public class Waypoint {
   public final int a;
   public final int b;
   public final int kind;

   public Waypoint(int a, int b, int kind) {
      this.a = a;
      this.b = b;
      this.kind = kind;
   }
}

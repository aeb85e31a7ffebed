/*
 * A path a sprite follows: its waypoints, taken one at a time, once (mode 1) or over and over
 * (mode -1). Sprite keeps the templates and gives each sprite a copy, which holds its own place.
 */
public class Trajectory {
   private Waypoint[] points;
   private int mode;
   private int next;

   public Trajectory(Waypoint[] points, int mode) {
      this.points = points;
      this.mode = mode;
   }

   public Trajectory(Trajectory template) {
      copyFrom(template);
   }

   /**
    * Starts this path over as a copy of template.
    */
   public void copyFrom(Trajectory template) {
      points = template.points;
      mode = template.mode;
      next = 0;
   }

   /**
    * Once the sprite has reached its target, sets the next waypoint's target. flags tell the way
    * the sprite came in: 0 down, 2 up, 4 right, 6 left; bit 1 mirrors the steps across that way,
    * so that a sprite from the far half of the screen swings back toward the middle.
    */
   public void advance(Sprite sprite, int flags) {
      if(sprite.anchorX != sprite.currentX || sprite.anchorY != sprite.currentY) {
         return;
      }

      if(next == points.length) {
         if(mode >= 0) {
            return;
         }

         next = 0;
      }

      Waypoint point = points[next++];
      if(point.kind == 0 || point.kind == 3) {
         sprite.anchorX = point.a;
         if(point.kind == 0) {
            sprite.anchorY = point.b;
         }

         return;
      }

      int across = (flags & 1) != 0 ? -point.a : point.a;
      switch(flags & 6) {
      case 0:
         sprite.anchorX += across;
         sprite.anchorY += point.b;
         break;
      case 2:
         sprite.anchorX += across;
         sprite.anchorY -= point.b;
         break;
      case 4:
         sprite.anchorX += point.b;
         sprite.anchorY += across;
         break;
      default:
         sprite.anchorX -= point.b;
         sprite.anchorY += across;
         break;
      }
   }

   /**
    * True once a path that runs once has handed out its last waypoint.
    */
   public boolean isFinished() {
      return next == points.length && mode >= 0;
   }
}

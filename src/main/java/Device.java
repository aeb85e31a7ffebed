/*
 * The game's mode, clock, level, score and health. The clock ticks once a frame, on poll. A level's
 * spawn schedule is chunk 3 of its level pack, or chunk 4 for levels 10 to 14, whose packs are
 * those of levels 0 to 4: an entry count (short), then for each entry the tick it is due (short),
 * the enemy type (byte), x and y (shorts), the side it comes in from (byte: 0 or 1 top, 2 right,
 * 3 left) and its path (byte, -1 for the type's own).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Device {
   /**
    * Ticks of the clock in one unit of getTime.
    */
   public static final int TICKS_PER_SECOND = 20;
   /**
    * The level being played, 0 to 14. Input.finishLevel moves it on.
    */
   static int level = 0;
   /**
    * This handset's model. Model 4 measures path 8 from sheet 12.
    */
   static int model = 0;
   private static int mode = 0;
   private static long tick = 0L;
   private static long playTicks = 0L;
   private static int clockRunning = 1;
   private static int score = 0;
   private static int health = 1000;
   private static PendingSpawn[] schedule;
   private static int nextEvent = 0;

   /**
    * Starts the level afresh: clock, score and health, and the schedule from its first entry. The
    * level and its schedule stay.
    */
   public static void reset() {
      mode = 0;
      tick = 0L;
      playTicks = 0L;
      clockRunning = 1;
      score = 0;
      health = 1000;
      nextEvent = 0;
   }

   /**
    * Reads the current level's spawn schedule.
    */
   public static void init() {
      Resources.open(Game.levelPacks[level]);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readBytes(3 + level / 10)));
      Resources.close();
      try {
         schedule = new PendingSpawn[in.readShort()];

         for(int index = 0; index < schedule.length; ++index) {
            long time = in.readShort();
            int type = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int side = in.readByte();
            schedule[index] = new PendingSpawn(type, x, y, side, in.readByte(), time, index);
         }
      } catch (IOException e) {
         throw new RuntimeException(e.getMessage());
      }

      nextEvent = 0;
   }

   public static void release() {
      schedule = null;
   }

   /**
    * Ticks the clock. In play, health at 0 turns mode 3 (life lost), and a spent schedule with no
    * enemy left turns mode 2 (level end).
    */
   public static void poll() {
      ++tick;
      if(clockRunning != 0) {
         ++playTicks;
      }

      if(mode == 1) {
         if(health <= 0) {
            mode = 3;
         } else if(nextEvent >= schedule.length && Game.activeSprites.isEmpty()) {
            mode = 2;
         }
      }
   }

   public static long now() {
      return tick;
   }

   /**
    * Play time in seconds. It stands still while clockRunning is 0.
    */
   public static int getTime() {
      return (int)(playTicks / TICKS_PER_SECOND);
   }

   public static void setClockRunning(int value) {
      clockRunning = value;
   }

   public static int getMode() {
      return mode;
   }

   /**
    * Mode 1 starts or resumes play.
    */
   public static void setMode(int value) {
      mode = value;
   }

   public static int getLevel() {
      return level;
   }

   public static int getModel() {
      return model;
   }

   public static void addScore(int points) {
      score += points;
   }

   public static int getScore() {
      return score;
   }

   /**
    * Changes health by amount, within 0 and 1000.
    */
   public static void addHealth(int amount) {
      setHealth(health + amount);
   }

   public static int getHealth() {
      return health;
   }

   public static void setHealth(int value) {
      health = Math.max(0, Math.min(1000, value));
   }

   /**
    * Copies the schedule entries due by now into slots, in order, and returns how many it copied.
    */
   public static int readEvents(PendingSpawn[] slots) {
      int count = 0;

      while(count < slots.length && nextEvent < schedule.length && schedule[nextEvent].time <= tick) {
         PendingSpawn entry = schedule[nextEvent++];
         PendingSpawn slot = slots[count++];
         slot.type = entry.type;
         slot.x = entry.x;
         slot.y = entry.y;
         slot.side = entry.side;
         slot.path = entry.path;
         slot.time = entry.time;
         slot.index = entry.index;
      }

      return count;
   }
}

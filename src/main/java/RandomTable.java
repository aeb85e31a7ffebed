/*
 * A seeded, weighted random pick among values: each value is drawn in proportion to its weight,
 * as long as it has been drawn fewer times than its limit.
 */
import java.util.Random;

public class RandomTable {
   private final int[] values;
   private final int[] weights;
   private final int[] limits;
   private final int[] drawn;
   private int size = 0;
   private final Random random = new Random();

   public RandomTable(int capacity) {
      values = new int[capacity];
      weights = new int[capacity];
      limits = new int[capacity];
      drawn = new int[capacity];
   }

   public void seed(long seed) {
      random.setSeed(seed);
   }

   public void add(int value, int weight, int limit) {
      values[size] = value;
      weights[size] = weight;
      limits[size] = limit;
      drawn[size] = 0;
      ++size;
   }

   /**
    * Draws a value, or returns -1 when every value has reached its limit.
    */
   public int next() {
      int total = 0;

      for(int index = 0; index < size; ++index) {
         if(drawn[index] < limits[index]) {
            total += weights[index];
         }
      }

      if(total <= 0) {
         return -1;
      }

      int pick = random.nextInt(total);

      for(int index = 0; index < size; ++index) {
         if(drawn[index] < limits[index]) {
            pick -= weights[index];
            if(pick < 0) {
               ++drawn[index];
               return values[index];
            }
         }
      }

      return -1;
   }
}

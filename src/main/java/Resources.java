/*
 * Reads the game's resource packs. A pack is a folder of the resources, such as "/1", and chunk n
 * of it is the resource named n inside that folder: "/1/4" is chunk 4 of pack "/1".
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Resources {
   private static String pack;

   public static void open(String path) {
      pack = path;
   }

   /**
    * Returns the whole of chunk index of the open pack.
    */
   public static byte[] readBytes(int index) {
      String name = pack + "/" + index;
      InputStream in = Resources.class.getResourceAsStream(name);
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException(name + ": " + e.getMessage());
      }
   }

   public static void close() {
      pack = null;
   }
}

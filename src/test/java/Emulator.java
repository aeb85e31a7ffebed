/*
 * Starts MicroEmulator's default device at most once per JVM, with a synchronized static flag, by
 * reaching the Common object inside a new Headless through reflection and initialising it with an
 * in-memory record store.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Brings MicroEmulator's default device up headless, so that Image and Font work in tests. */
public class Emulator {
   private static boolean started;

   public static synchronized void start() throws Exception {
      if(!started) {
         // The emulator field is private, so reflection reads it and setAccessible lifts the
         // access check.
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         Common common = (Common)field.get(new Headless());
         common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         // The flag is set only after initialisation returns, so a start that throws is tried
         // again on the next call.
         started = true;
      }
   }
}

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the MicroEmulator device (its headless display gives Image and Graphics), and the
 * game created directly, behind the splash and its licence check.
 */
final class Emulator {
    private static boolean started;

    static void start() throws Exception {
        if (!started) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            Common common = (Common) emulator.get(new Headless());
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            started = true;
        }
    }

    /** A new game after init(); init stops at the first licence check it reaches (see GameTest). */
    static GameScreen game() throws Exception {
        start();
        GameScreen game = new GameScreen(null, null);
        try {
            game.init();
        } catch (NullPointerException e) {
            LicenceCheck.assertStopped(e);
        }
        return game;
    }

    static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }
}

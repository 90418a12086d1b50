/*
 * Checks that painting a city and binding a layout animation end up in GameBase's layout elements.
 * The game state is built once for the class by Emulator.game() and shared by both tests. The
 * first test sets up a city template, paints it into an image, and then reads two things back: the
 * label from GameBase's private text cache, and the element fields of layout 20 that loadElement
 * exposes. The second test binds an animation to layout 18, advances it, and checks the pixel that
 * drawLayout leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Unit, Tile and GameBase joined to the members they call under other names. */
public class JoinsTest {
    /**
     * Runs once for the class, so both tests work on the same static game state.
     */
    @BeforeClass
    public static void load() throws Exception {
        Emulator.game();
    }

    @Test
    public void aCitysLabelEditsAndDrawsTheElementsOfLayout20() throws Exception {
        // Returns the same object on each call (OrdersTest asserts this), so the stats set below
        // stay on the shared template.
        Unit city = GameScreen.findTemplate(0, 4, 0, true);
        city.mapX = 2;
        city.mapY = 2;
        city.screenX = GameScreen.cellPixelX(2, 2);
        city.screenY = GameScreen.rowPixelY(2);
        // Stat 7 set to 0 gives the label the text at index 0, which GameTest reads as "City 0";
        // setCapital(true) adds the leading star.
        city.setStat(7, 0);
        city.setCapital(true);
        // 5 of 20 is a quarter, so the remaining three quarters of the 30 pixel bar give 30 * 3 /
        // 4 = 22 in integer arithmetic.
        city.setStat(24, 5);
        city.setStat(25, 20);
        city.setProduction(GameScreen.findTemplate(1, 4, 1, false));
        // Half the cost left gives a half circle. In MIDP a negative arc angle runs clockwise, so
        // the test expects 90 and -180.
        city.production.productionLeft = city.production.getProductionCost() / 2;
        Image image = Image.createImage(240, 320);
        city.paint(image.getGraphics(), true);

        assertEquals("* City 0", text(20, 2));
        // the growth bar: a quarter grown, so three quarters of the 30 pixel bar
        GameBase.loadElement(20, 5);
        assertTrue(GameBase.visible);
        assertEquals(22, GameBase.width);
        // the production pie: half done, drawn clockwise from the top
        GameBase.loadElement(20, 13);
        assertTrue(GameBase.visible);
        assertEquals(90, GameBase.arcStart);
        assertEquals(-180, GameBase.arcAngle);
        GameBase.loadElement(20, 15);
        assertEquals(11, GameBase.resourceIndex);
        assertEquals(1, GameBase.frame);
        // The city's screen position is mapped to image coordinates so that pixels around it can
        // be sampled.
        int x = GameScreen.toLocalX(city.screenX);
        int y = GameScreen.toLocalY(city.screenY);
        assertEquals(0x00FF00, Emulator.pixel(image, x + 6, y));
        assertNotEquals(0x00FF00, Emulator.pixel(image, x - 6, y));
    }

    /**
     * textCache is a private static String[][] indexed by layout, then by element. Reflection
     * reads the label text directly.
     */
    private static String text(int layout, int index) throws Exception {
        Field cache = GameBase.class.getDeclaredField("textCache");
        cache.setAccessible(true);
        return ((String[][]) cache.get(null))[layout][index];
    }

    @Test
    public void aLayoutAnimationBoundByGameBasePlaysItsFrames() {
        GameBase.setLayoutOrigin(18, 0, 0);
        // Element 1 of layout 18 is the one bound to the indicator animation; it has to be visible
        // to draw.
        GameBase.setVisible(18, 1, true);
        GameBase.setIndicatorAnimation(0);
        // animation 0 of the interface sprite sheet: a yellow box for 5 ticks, then nothing for 5
        assertEquals(0xFFFF00, drawn());
        // Each step is followed by a zero-time advance, the same pair that PartsTest's play helper
        // uses.
        GameBase.advanceAnimations(200);
        GameBase.advanceAnimations(0);
        assertEquals(0x000000, drawn());
        // After the speed change, 100 ms is enough to bring the yellow frames back.
        GameBase.setAnimationSpeed(18, 20);
        GameBase.advanceAnimations(100);
        GameBase.advanceAnimations(0);
        assertEquals(0xFFFF00, drawn());
    }

    /**
     * Fills the image black first, so the blank half of the animation reads 0x000000 rather than
     * MIDP's white.
     */
    private static int drawn() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        // Bound animations draw on GameUtil.currentLayer, not on the Graphics passed to
        // drawLayout.
        GameUtil.currentLayer = g;
        GameBase.drawLayout(g, 18, 0, 0);
        return Emulator.pixel(image, 12, 12);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameBase on layouts and sequences of the tests' own in the layout pack. A record is a type byte,
 * an id short and x, y shorts (little-endian), then the type's payload.
 */
public class LayoutsTest {
    // type 7, visible, child -1: no child layout
    private static final String NO_CHILD = "07 0000 0000 0000 0100 ffff";
    // type 10 clip box at 10, 10, 20 x 20; type 7, visible, child layout 3
    private static final String CLIP_THEN_CHILD = "0a 0000 0a00 0a00 1400 1400 00" + "07 0100 0000 0000 0100 0300";
    // an animated sprite (type 0: sprite 1, frame 0, visible, palette -1, animation 0) of the given id
    private static String animated(int id) {
        return String.format("00 %02x00 0000 0000 01 0000 01 ff 00", id);
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.game();
    }

    @After
    public void loadTheShippedPack() throws Exception {
        GameBase.releaseAnimations(5);
        GameBase.releaseAnimations(8);
        LayoutPack.load();
    }

    @Test
    public void loadingPassesAMissingChildAndALaterOneAndASecondLoadKeepsTheTables() throws Exception {
        LayoutPack.load(1, NO_CHILD, 2, CLIP_THEN_CHILD);
        GameBase.loadElement(2, 1);
        assertEquals(7, GameBase.elementType);
        GameBase.loadLayouts();
        GameBase.loadElement(21, 4);
        assertEquals(5, GameBase.elementType);
    }

    @Test
    public void aChildLayoutLeavesItsParentsClipAndSpritesBeyondTheSlotsDrawTheirFrame() throws Exception {
        StringBuilder thirteen = new StringBuilder();
        for (int id = 0; id < 13; id++) {
            thirteen.append(animated(id));
        }
        LayoutPack.load(1, NO_CHILD, 2, CLIP_THEN_CHILD, 8, thirteen.toString());
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // bound animations draw on the current layer
        GameUtil.currentLayer = g;
        GameBase.drawLayout(g, 1, 0, 0);
        GameBase.drawLayout(g, 2, 0, 0);
        assertEquals(100, g.getClipWidth());
        // twelve slots at most; the rest draw their fixed frame
        GameBase.drawLayout(g, 8, 50, 50);
        assertNotEquals(-1, Arrays.stream(Emulator.pixels(image)).min().getAsInt());
    }

    @Test
    public void aLayoutDrawsWithoutACacheImageAndATranslucentBoxBeforeTheCachePointGoesIntoIt() throws Exception {
        // type 5: visible, 10 x 10, colour 0x80FF0000, square; type 11: the cache point
        LayoutPack.load(9, "05 0000 0000 0000 01 0a00 0a00 80ff0000 00" + "0b 0100 0000 0000 01");
        Image image = Image.createImage(100, 100);
        GameBase.setCacheImage(null);
        GameBase.drawLayout(image.getGraphics(), 9, 0, 0);
        GameBase.setCacheImage(Image.createImage(240, 24));
        image = Image.createImage(100, 100);
        GameBase.drawLayout(image.getGraphics(), 9, 0, 0);
        int pixel = Emulator.pixel(image, 5, 5);
        assertEquals(0xFF, pixel >> 16);
        assertNotEquals(0xFF, pixel & 0xFF);
    }

    @Test
    public void tracksFindTheirFirstKeyInterpolateEveryCommandAndReachTheirTargetById() throws Exception {
        // layout 6: a track of type 1 with one key at time 5 and no commands
        // layout 7: a box (type 1, 10 x 10); a type-2 interpolating track on it with keys at
        // time 2 (x 10, width 10, height 10) and 4 (x 20, width 20, height 40)
        // layout 5: an animated sprite of id 7; a track on id 7 sets animation 1 at time 0
        // layout 4: a type-12 element linked to the sprite of id 200
        LayoutPack.load(64 + 6, "01 0000 01" + "01 0100 0500 00",
            7, "01 0000 0000 0000 0a00 0a00",
            64 + 7, "01 0000 01" + "02 01 0000 0200" + "0200 03 15 0a000000 65 0a00 66 0a00" + "0400 03 15 14000000 65 1400 66 2800",
            5, animated(7),
            64 + 5, "01 0000 01" + "02 00 0700 0100" + "0000 01 16 01",
            4, "0c 0000 0000 0000 01 0000 01 ff ff 00 ff c800 ffff ffff 00 00" + animated(200));
        GameBase.startSequence(6, 0, false);
        for (int time = 1; time <= 5; time++) {
            assertFalse(GameBase.updateSequence(6));
        }
        assertEquals(true, GameBase.updateSequence(6));

        GameBase.startSequence(7, 0, false);
        GameBase.updateSequence(7);
        GameBase.updateSequence(7);
        GameBase.updateSequence(7);
        GameBase.loadElement(7, 0);
        assertEquals(15, GameBase.elementX);
        assertEquals(15, GameBase.width);
        assertEquals(25, GameBase.height);

        GameUtil.currentLayer = Image.createImage(50, 50).getGraphics();
        GameBase.drawLayout(GameUtil.currentLayer, 5, 20, 20);
        GameBase.startSequence(5, 0, false);
        GameBase.loadElement(5, 0);
        assertEquals(1, GameBase.animation);

        GameBase.loadLinked(4, 0);
        assertEquals(0, GameBase.elementType);
    }
}

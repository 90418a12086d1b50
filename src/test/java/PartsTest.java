/*
 * Tests each engine part against the shipped data, after one game load: MenuItem sprites and
 * fonts, GameBase layouts, sequences and the layout cache, TileMapView as both an animation player
 * and the scrolling background, Tile's draw list and unit list, and SoundPlayer. Most tests draw
 * into a mutable MIDP Image and sample pixels with Emulator.pixel, so the expected colours come
 * from the shipped sheets. Tests that change shared static values, such as the palette, an
 * element's width or visibility, a layout height or the sound flag, set them back so that later
 * tests see the shipped values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing, text, layout, animation, background, map-cell and sound parts on the shipped data. */
public class PartsTest {
    /**
     * Sprite sheet 22 of the map sprites. The sprite and animation-player tests share it.
     */
    private static MenuItem unitSheet;

    @BeforeClass
    public static void load() throws Exception {
        Emulator.game();
        unitSheet = GameScreen.mapSprites[22];
    }

    @Test
    public void aSpriteMeasuresAndDrawsAFrameInEachPaletteAndFlipped() {
        assertEquals(12, unitSheet.getFrameWidth(0));
        assertEquals(16, unitSheet.getFrameHeight(0));
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        // Palette 0 draws the yellow box and palette 1 the red one. The last argument of drawFrame
        // flips the frame horizontally.
        unitSheet.setPalette(0);
        unitSheet.drawFrame(g, 0, 20, 30, 0);
        unitSheet.setPalette(1);
        unitSheet.drawFrame(g, 0, 60, 30, 0);
        unitSheet.drawFrame(g, 0, 100, 30, 1);
        // Resets the palette, because the sheet is the same object the game draws its map with.
        unitSheet.setPalette(0);
        // the box spans x -4..8 of the frame, y -16..0
        assertEquals(0xC8C83C, Emulator.pixel(image, 17, 20));
        assertEquals(0xC83C3C, Emulator.pixel(image, 57, 20));
        // flipped it spans -8..4
        assertEquals(0xC83C3C, Emulator.pixel(image, 93, 20));
        assertEquals(0xFFFFFF, Emulator.pixel(image, 106, 20));
    }

    @Test
    public void anArcPieceFlippedHorizontallyIsDrawnAsItsMirrorImage() {
        // sheet 3 with its first piece made a filled arc (type 252) from 0 to 45 degrees
        GameUtil.openResource("/0");
        byte[] sheet = GameUtil.loadResource(3);
        GameUtil.endLoad();
        // The first 15 bytes are kept, four bytes are opened after them, and the rest shifts by
        // four. Byte 8 becomes the piece type 252, and byte 17, inside the new gap, the 45 degree
        // angle.
        byte[] arc = new byte[sheet.length + 4];
        System.arraycopy(sheet, 0, arc, 0, 15);
        System.arraycopy(sheet, 15, arc, 19, sheet.length - 15);
        arc[8] = (byte) 252;
        arc[17] = 45;
        MenuItem sprite = new MenuItem();
        sprite.loadFrames(arc, 0);
        Image image = Image.createImage(40, 40);
        Image flipped = Image.createImage(40, 40);
        sprite.drawFrame(image.getGraphics(), 0, 20, 20, 0);
        sprite.drawFrame(flipped.getGraphics(), 0, 20, 20, 1);
        // Pixel 26 spans x 26 to 27, six to the right of the anchor at 20. Mirrored about x 20
        // that is 13 to 14, which is pixel 39 - 26 = 13.
        assertNotEquals(0xFFFFFF, Emulator.pixel(image, 26, 18));
        assertEquals(Emulator.pixel(image, 26, 18), Emulator.pixel(flipped, 39 - 26, 18));
    }

    @Test
    public void textWrapsAtTheWidthAndDrawsTheGlyphStrokesInTheEscapeColour() {
        MenuItem font = GameBase.fonts[0];
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        // In Java source "\\1" is a backslash followed by 1, the colour escape; A and B are then
        // drawn in that colour.
        font.drawText(g, "\\1AB", 10, 2, 0);
        // glyph A's box: its top stroke is one pixel below the glyph top, pen y - 8
        assertEquals(0xFF4B0B, Emulator.pixel(image, 10, 3));
        assertEquals(0xFF4B0B, Emulator.pixel(image, 18, 3));
        // Without the escape, text draws white, so the escape colour from the previous call does
        // not carry over.
        font.drawText(g, "1", 40, 2, 0);
        assertEquals(0xFFFFFF, Emulator.pixel(image, 40, 3));
        // words of two 5-pixel digits and 4-pixel spaces, in 16 pixels: one word a line
        short[] lines = font.wrapText("11 11 11", 16, false);
        assertEquals(3, lines[0]);
        assertEquals(3, lines[1]);
        assertEquals(10, lines[2]);
        assertEquals(8, lines[5]);
    }

    @Test
    public void layoutSettersChangeAnElementThatDrawLayoutDraws() {
        assertEquals(18, GameBase.getElementCount(20));
        assertEquals(0, GameBase.getElementCount(0));
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // layout 21 at (50, 100): a black frame 20 wide and the green bar over it, at y 80
        GameBase.setWidth(21, 4, 10);
        GameBase.drawLayout(g, 21, 50, 100);
        assertEquals(0x000000, Emulator.pixel(image, 55, 80));
        GameBase.setWidth(21, 4, 20);
        GameBase.drawLayout(g, 21, 50, 100);
        assertEquals(0x00FF00, Emulator.pixel(image, 55, 80));
        GameBase.setVisible(21, 4, false);
        GameBase.loadElement(21, 4);
        assertFalse(GameBase.visible);
        // Restores visibility so later tests draw element 4 as shipped.
        GameBase.setVisible(21, 4, true);
    }

    @Test
    public void aSequenceMovesTheLayoutOverFramesThenFinishes() {
        GameBase.startSequence(18, 0, false);
        GameBase.loadElement(18, 0);
        // Sequence 0 starts the element 24 above its resting y of 6. It rises 12 every 4 updates,
        // so it arrives after 8.
        assertEquals(6 - 24, GameBase.elementY);
        for (int i = 0; i < 4; i++) {
            GameBase.updateSequence(18);
        }
        GameBase.loadElement(18, 0);
        assertEquals(6 - 12, GameBase.elementY);
        for (int i = 0; i < 4; i++) {
            GameBase.updateSequence(18);
        }
        GameBase.loadElement(18, 0);
        assertEquals(6, GameBase.elementY);
        // Reaching the last key does not finish the sequence; the next update returns true and
        // marks it finished.
        assertFalse(GameBase.isFinished(18));
        assertTrue(GameBase.updateSequence(18));
        assertTrue(GameBase.isFinished(18));
    }

    @Test
    public void theCachedPrefixIsDrawnOnceAndReusedUntilInvalidated() {
        Image image = Image.createImage(240, 30);
        Graphics g = image.getGraphics();
        GameBase.setHeight(19, 0, 24);
        GameBase.invalidateCache(19);
        GameBase.drawLayout(g, 19, 0, 0);
        int band = Emulator.pixel(image, 100, 11);
        // At height 24, pixel (100, 11) is not 0x101820.
        assertNotEquals(0x101820, band);
        // the gradient is only 12 high now, but the cached image is drawn again
        GameBase.setHeight(19, 0, 12);
        GameBase.drawLayout(g, 19, 0, 0);
        assertEquals(band, Emulator.pixel(image, 100, 11));
        GameBase.invalidateCache(19);
        GameBase.drawLayout(g, 19, 0, 0);
        assertEquals(0x101820, Emulator.pixel(image, 100, 11));
        // Restores the shipped height and drops the cached image for the other tests.
        GameBase.setHeight(19, 0, 24);
        GameBase.invalidateCache(19);
    }

    @Test
    public void anAnimationPlayerAdvancesByFrameDurationsLoopsAndStops() {
        // Used here only as an animation player over the unit sheet.
        TileMapView player = new TileMapView(unitSheet, 0, 0);
        // animation 12: frames 0 and 1, three ticks of 40 ms each, played twice
        player.play(12, 2);
        play(player, 100);
        assertEquals(0, player.getFrame());
        play(player, 20);
        assertEquals(1, player.getFrame());
        assertEquals(1, player.getSpriteFrame());
        play(player, 120);
        assertEquals(0, player.getFrame());
        play(player, 120);
        play(player, 120);
        play(player, 120);
        assertEquals(1, player.getFrame());
        // whether it is done is the licence check's to say
        LicenceCheck.assertStops(player::isDone);
        player.setSpeed(20);
        player.restartAt(12, 1);
        play(player, 60);
        assertEquals(1, player.getFrame());
    }

    /**
     * A timed advance followed by a zero-time one, the pair every step here uses.
     */
    private static void play(TileMapView player, int time) {
        player.advance(time);
        player.advance(0);
    }

    @Test
    public void theBackgroundLayerRedrawsOnlyTheStripThatScrollsIntoView() throws Exception {
        TileMapView.init();
        TileMapView.createLayer(0, 0);
        Image image = Image.createImage(240, 320);
        TileMapView.render(image.getGraphics());
        TileMapView.setScroll(30, 0);
        TileMapView.refreshBuffers();
        int[] bounds = new int[4];
        TileMapView.getDirtyBounds(0, bounds);
        // With the bounds read as x 270 to 300 and y 0 to 350, scrolling 30 to the right marks a
        // 30 pixel wide strip as dirty.
        assertEquals(270, bounds[0]);
        assertEquals(300, bounds[2]);
        assertEquals(0, bounds[1]);
        assertEquals(350, bounds[3]);
        // scrolled down, the buffer wraps at world x 270 and y 350; each area redraw across both
        // wraps is four rectangles, and all of them are kept beside the strip's two
        TileMapView.setScroll(30, 60);
        TileMapView.refreshBuffers();
        // The same area is redrawn twice. The bounds then cover x 30 to 300 and y 330 to 410, not
        // only the strip.
        TileMapView.redrawArea(0, 250, 330, 40, 40);
        TileMapView.redrawArea(0, 250, 330, 40, 40);
        TileMapView.getDirtyBounds(0, bounds);
        assertEquals(30, bounds[0]);
        assertEquals(300, bounds[2]);
        assertEquals(330, bounds[1]);
        assertEquals(410, bounds[3]);
        // Rebuilds the game, since this test re-created the background layer that the game draws
        // with.
        Emulator.game();
    }

    @Test
    public void aCellsDrawListHasItsBaseItsEdgesItsRoadLinksAndItsOverlay() {
        Tile cell = new Tile();
        // Only the fields that buildEntries reads are set on the new cell. A neighbour's distance
        // of 2 against the cell's 1 makes it the higher one.
        cell.target = -1;
        cell.overlaySprite = -1;
        cell.distance = 1;
        cell.road = 0;
        Tile[] neighbors = new Tile[6];
        for (int d = 0; d < 6; d++) {
            neighbors[d] = new Tile();
            neighbors[d].distance = d == 0 ? 2 : 1;
        }
        // Neighbours 1 and 2 share the cell's road 0, so the cell links to them.
        neighbors[1].road = 0;
        neighbors[2].road = 0;
        cell.buildEntries(neighbors);
        assertEquals(cell.animOffset, cell.getEntryFrame(0));
        // the higher west neighbour draws its edge (frame 9 + direction), roads 1 and 2 are linked
        assertEquals(9, cell.getEntryFrame(1));
        // Road links 1 and 2 give 1 * 6 + 2 - 1 = 7.
        assertEquals(1 * 6 + 2 - 1, cell.getEntryFrame(2));
        cell.mirrored = true;
        cell.hidden = true;
        cell.buildEntries(neighbors);
        // Mirrored and hidden, the edge takes frame 3 and the road link entry is gone; entry 2 is
        // the base frame again.
        assertEquals(3, cell.getEntryFrame(1));
        assertEquals(cell.animOffset, cell.getEntryFrame(2));
    }

    @Test
    public void unitsOnACellSortCitiesUnderUnitsAndAddingOneIsTheLicenceChecksToDecide() {
        // Works on a copy, so the shared map cell keeps its units.
        Tile cell = GameScreen.getTile(2, 2).copy();
        Unit unit = new Unit(22, 2, 2, 1);
        Unit city = new Unit(25, 2, 2, 0);
        // addUnit stops at the licence check, so the two units are put into the list directly
        // below.
        LicenceCheck.assertStops(() -> cell.addUnit(unit));
        cell.units.add(unit);
        cell.units.add(city);
        // Sorting puts the city first even though it was added second.
        cell.sortUnits();
        assertSame(city, cell.firstUnit());
        assertSame(unit, cell.nextUnit());
        // Setting stat 34 to 2 is what findUnitByPosture(2) matches on.
        unit.setStat(34, 2);
        assertSame(unit, cell.findUnitByPosture(2));
    }

    @Test
    public void soundsLoadPlayByIndexIgnoreEmptyDataAndFollowTheSoundFlag() {
        GameUtil.openResource("/2");
        byte[] wav = GameUtil.loadResource(29);
        GameUtil.endLoad();
        SoundPlayer.initPlayers(0);
        // Entry 58 of the table, 2 * 29, is sound 29's format.
        SoundPlayer.loadSound(wav, SoundTable.table[58], 29);
        // A sound loaded from empty data is ignored when played: currentIndex stays 29.
        SoundPlayer.loadSound(new byte[0], 0, 30);
        SoundPlayer.loadSound(wav, 0, 34);
        SoundPlayer.playSound(0, 29, false);
        assertEquals(29, SoundPlayer.currentIndex);
        SoundPlayer.playSound(0, 30, false);
        assertEquals(29, SoundPlayer.currentIndex);
        SoundPlayer.playSound(0, 34, true);
        assertEquals(34, SoundPlayer.currentIndex);
        // GameScreen.playSound plays nothing while the flag is off. The flag is set back on
        // afterwards for the other tests.
        SoundFlags.sfxEnabled = false;
        GameScreen.playSound(29);
        assertEquals(34, SoundPlayer.currentIndex);
        SoundFlags.sfxEnabled = true;
        GameScreen.playSound(29);
        assertEquals(29, SoundPlayer.currentIndex);
    }
}

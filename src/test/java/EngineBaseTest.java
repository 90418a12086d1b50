import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameUtil's resource pack, text table and fixed-point math, as the game uses them. */
public class EngineBaseTest {
    @Test
    public void thePackReaderGivesEachEntrysBytesBackUntilTheLoadEnds() throws Exception {
        Emulator.start();
        GameUtil.openResource("/5");
        assertEquals(0, GameUtil.loadResource(0).length);
        // the sequence table of layout 18 holds two sequences; other layouts have none
        assertEquals(2, GameUtil.loadResource(64 + 18)[0]);
        assertEquals(0, GameUtil.loadResource(64 + 20)[0]);
        // layout 46: three sprite records of 7 + 6 bytes and a text record of 7 + 10
        assertEquals(3 * 13 + 17, GameUtil.loadResource(46).length);
        GameUtil.endLoad();
        assertThrows(NullPointerException.class, () -> GameUtil.loadResource(0));
        assertEquals("Player 1", GameUtil.getText(65));
        assertEquals("Unit 1", GameUtil.getText(844 + 1));
        assertEquals(-2, GameUtil.readShort(new byte[] {(byte) 0xFE, (byte) 0xFF}, 0));
    }

    @Test
    public void aStrikeStartsOnThe25DegreeLineThroughItsTargetCell() throws Exception {
        Emulator.game();
        Unit warrior = (Unit) GameScreen.units.elements[0];
        warrior.enterTile(GameScreen.getTile(3, 6));
        warrior.update(0);
        int endX = GameScreen.cellPixelX(3, 6);
        int endY = GameScreen.rowPixelY(3);
        // the cell lies on the right half of the view: of the two starts on the line, the one
        // 160 pixels left of the view is nearer than the one 560 pixels below its top
        assertEquals(-160 + GameScreen.viewX, warrior.startX);
        assertEquals(endY - (endX - warrior.startX) * Math.tan(Math.toRadians(25)), warrior.startY, 1.0);
        assertEquals(warrior.startX, warrior.screenX);
        int distance = (int) Math.sqrt((double) ((warrior.startX - endX) * (warrior.startX - endX) + (warrior.startY - endY) * (warrior.startY - endY)));
        assertEquals(distance * 3, warrior.travelDist);
        assertEquals(51, SoundPlayer.currentIndex);
        // the next stage plays the status bar's sequence 1, whose keys keep its sprite shown
        warrior.update(0);
        GameBase.loadElement(18, 1);
        assertTrue(GameBase.visible);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** GameScreen's rules as Unit and Tile use them: paths, hex directions, combat and defence. */
public class RulesTest {
    private Unit warrior;

    @Before
    public void load() throws Exception {
        Emulator.game();
        warrior = (Unit) GameScreen.units.elements[0];
    }

    @Test
    public void aUnitFindsAPathAroundABlockedCellAndItsTurnCountShows() throws Exception {
        GameScreen.getTile(3, 4).moveCost = -1;
        assertTrue(GameScreen.findPath(warrior.path, 3, 3, 3, 5, 0, 0, true, 0, true));
        assertEquals(3, warrior.path.size);
        assertSame(GameScreen.getTile(3, 5), warrior.path.elements[2]);
        for (int i = 0; i < warrior.path.size; i++) {
            assertFalse(warrior.path.elements[i] == GameScreen.getTile(3, 4));
        }
        // 10 move points a turn, 10 a grass cell: two more turns after this one
        warrior.paint(Image.createImage(240, 320).getGraphics(), true);
        GameBase.loadElement(46, 1);
        assertTrue(GameBase.visible);
        Field cache = GameBase.class.getDeclaredField("textCache");
        cache.setAccessible(true);
        assertEquals("2", ((String[][]) cache.get(null))[46][1]);
        GameBase.loadElement(46, 0);
        assertEquals(52, GameBase.frame);
        // no way into the water, nor past the cost limit
        assertFalse(GameScreen.findPath(warrior.path, 3, 3, 2, 7, 0, 0, true, 0, true));
        assertFalse(GameScreen.findPath(warrior.path, 3, 3, 3, 5, 0, 20, true, 0, true));
    }

    @Test
    public void hexDirectionsAndNeighboursAgreeWithTheCellsDrawList() {
        int width = GameScreen.mapSprites[0].getFrameWidth(0);
        int rise = GameScreen.mapSprites[0].getFrameHeight(0) * 3 / 4;
        // Tile.paintEntries draws direction d's neighbour piece (frame 3 + d) at these offsets
        int[][] offsets = {{-width, 0}, {-width / 2, -rise}, {width / 2, -rise}, {width, 0}, {width / 2, rise}, {-width / 2, rise}};
        for (int x = 3; x <= 4; x++) {
            for (int d = 0; d < 6; d++) {
                Tile n = GameScreen.getCellAtOffset(x, 3, d);
                assertEquals(offsets[d][0], GameScreen.cellPixelX(n.col, n.row) - GameScreen.cellPixelX(x, 3));
                assertEquals(offsets[d][1], GameScreen.rowPixelY(n.col) - GameScreen.rowPixelY(x));
                assertEquals(d, GameScreen.getDirection(x, 3, n.col, n.row));
            }
        }
        // (2, 6) has hills west and south-east of it: their edges are frames 9 + 0 and 9 + 4
        Tile cell = GameScreen.getTile(2, 6);
        assertEquals(9, cell.getEntryFrame(1));
        assertEquals(13, cell.getEntryFrame(2));
    }

    @Test
    public void aCityBombardsAnEnemyCityAndAUnitsAttackIsTheLicenceChecksToDecide() {
        Unit city = city(0, 2, 2);
        Unit enemy = city(1, 3, 3);
        city.partner = enemy;
        city.engaged = true;
        city.startAction(7);
        city.update(0);
        city.update(0);
        assertEquals(4, city.actionStage);
        for (int i = 0; i < 3; i++) {
            city.update(60);
        }
        city.update(900);
        // three shots, then the hit: attack 3 against defence 3 takes 5 to 7 hit points
        assertTrue(enemy.stats[8] <= 15 && enemy.stats[8] >= 13);
        assertEquals(0, city.nextAction);
        Unit foe = GameScreen.findTemplate(1, 4, 1, true);
        foe.setStat(0, 1);
        LicenceCheck.assertStops(() -> warrior.attack(foe));
    }

    @Test
    public void aCitysDefenceTakesItsVeteranLevelItsCellAndTheEraIncome() {
        Unit city = city(0, 2, 5);
        city.setStat(1, 4);
        assertEquals(3 + 1 + 3 * 50 / 100, city.getDefense(true));
        city.setStat(38, 10);
        GameScreen.era = 2;
        // level 3 (from 10 experience) adds 75 %, era 2 adds 20 for the player's cities
        assertEquals(3 + 1 + 20 + 3 * (50 + 75) / 100, city.getDefense(true));
        GameScreen.era = 0;
    }

    private static Unit city(int owner, int x, int y) {
        Unit city = GameScreen.findTemplate(0, 4, 0, true);
        city.setStat(0, owner);
        city.mapX = x;
        city.mapY = y;
        return city;
    }
}

/*
 * Checks the order keys on a fresh game for each test, with the first unit selected and the cursor
 * on its cell. Each key goes through keyPressed followed by a zero-time updateFrame. The tests
 * then read gold, moves, action, production or the turn. Orders that reach the licence check are
 * asserted to end there with its NullPointerException. The last two tests call GameScreen's
 * rounding, interpolation and naming helpers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The order keys on the selected unit or city, and the rules they rest on. */
public class OrdersTest {
    private GameScreen game;
    private Unit warrior;

    @Before
    public void load() throws Exception {
        game = Emulator.game();
        warrior = (Unit) GameScreen.units.elements[0];
        GameScreen.selectedUnit = warrior;
        // cursorRow takes mapX and cursorCol takes mapY.
        GameScreen.cursorRow = warrior.mapX;
        GameScreen.cursorCol = warrior.mapY;
    }

    @Test
    public void lootingWaitingAndWanderingAreGivenWithoutTheCheck() {
        int gold = GameScreen.gold;
        // Looting adds 30 gold, uses up all of the unit's moves and marks its cell (3, 3) as
        // looted.
        key(Canvas.KEY_NUM5);
        assertEquals(gold + 30, GameScreen.gold);
        assertEquals(0, warrior.movesLeft);
        assertTrue(GameScreen.getTile(3, 3).looted);
        key(Canvas.KEY_NUM2);
        assertEquals(3, warrior.action);
        key(Canvas.KEY_NUM7);
        assertEquals(17, warrior.action);
    }

    @Test
    public void workingAttackingAndFoundingACityAreTheLicenceChecksToDecide() {
        // Both keys get past key handling and stop inside MenuItem.checkLicense or checkExpiry.
        LicenceCheck.assertStops(() -> key(Canvas.KEY_NUM3));
        LicenceCheck.assertStops(() -> key(Canvas.KEY_POUND));
    }

    @Test
    public void aCityProducesTheUnitOfTheOrdersTableAndBuyingItIsTheChecksToDecide() {
        Unit city = GameScreen.findTemplate(0, 4, 0, true);
        GameScreen.selectedUnit = city;
        // The city's production becomes a unit whose stat 4 is 1, with 30 production still to go.
        key(Canvas.KEY_NUM1);
        assertNotNull(city.production);
        assertEquals(1, city.production.stats[4]);
        assertEquals(30, city.production.getProductionLeft());
        LicenceCheck.assertStops(() -> key(Canvas.KEY_NUM2));
    }

    @Test
    public void theEndTurnKeyHandsTheTurnToTheOtherPlayer() {
        // -6 is passed as a raw key code rather than through getKeyCode.
        LicenceCheck.assertStops(() -> key(-6));
        // the other player has no orders to give: its turn ended in the same frame
        assertEquals(0, GameScreen.turnPlayerId);
        assertSame(null, GameScreen.selectedUnit);
    }

    @Test
    public void roundingTurnsUpHoldsForNegativeGrowthToo() {
        // Results round toward positive infinity for either sign: 5 / 2 = 2.5 gives 3, and 5 / -2
        // = -5 / 2 = -2.5 gives -2.
        assertEquals(2, GameScreen.ceilDiv(4, 2));
        assertEquals(3, GameScreen.ceilDiv(5, 2));
        assertEquals(-2, GameScreen.ceilDiv(5, -2));
        assertEquals(-2, GameScreen.ceilDiv(-5, 2));
        // 0 + (10 - 0) * 2 / 5 = 4; a zero duration yields the end value 10 instead of failing.
        assertEquals(4, GameScreen.lerp(0, 10, 2, 5));
        assertEquals(10, GameScreen.lerp(0, 10, 0, 0));
    }

    @Test
    public void newCitiesTakeTheFirstFreeNameOfTheirOwner() {
        // Owner 1 starts with name 8 free. Once a city of that owner holds stat 7 = 8, the next
        // free name is 9.
        assertEquals(8, GameScreen.nextFreeCityName(1));
        Unit city = GameScreen.findTemplate(0, 4, 0, true);
        city.setStat(7, 8);
        GameScreen.units.add(city);
        assertEquals(9, GameScreen.nextFreeCityName(1));
        assertEquals(0, GameScreen.nextFreeCityName(0));
        assertSame(GameScreen.findTemplate(3, 4, 0, false), GameScreen.findTemplate(3, 4, 0, false));
    }

    /**
     * A zero-time frame handles the pressed key without advancing any animation.
     */
    private void key(int code) {
        game.keyPressed(code);
        game.updateFrame(0);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game started behind the splash: loading, a frame, the keys on the map and the turn. */
public class GameTest {
    @Test
    public void initLoadsEveryDataFileBuildsTheMapAndStopsAtTheLicenceCheckWithTheFirstUnit() throws Exception {
        Emulator.start();
        GameScreen game = new GameScreen(null, null);
        LicenceCheck.assertStops(game::init);

        assertEquals(8, GameScreen.mapRows);
        assertEquals(10, GameScreen.columns);
        assertEquals(3, GameScreen.getTile(2, 5).resource == 0 ? 3 : -1);
        assertEquals(18, GameBase.getElementCount(20));
        assertEquals(2, GameScreen.mapSprites[22].getFrameCount());
        assertEquals(60, GameScreen.uiSprites[21].getFrameCount());
        assertNotNull(GameBase.fonts[0]);
        assertEquals("City 0", GameUtil.getText(0));
        // the first starting unit is made and registered; the cell's addUnit is where the check stops it
        assertEquals(1, GameScreen.units.size);
        Unit warrior = (Unit) GameScreen.units.elements[0];
        assertEquals(3, warrior.mapX);
        assertEquals(10, warrior.movesLeft);
        assertNull(GameScreen.getTile(3, 3).firstUnit());
    }

    @Test
    public void aFrameUpdatesAndPaintsTheMapAndTheStatusBar() throws Exception {
        GameScreen game = Emulator.game();
        Image screen = Image.createImage(240, 320);
        game.updateFrame(40);
        game.paint(screen.getGraphics());
        // a grass cell below the status bar, and the status bar's cached gradient
        assertEquals(0x287828, Emulator.pixel(screen, 40, 60));
        assertEquals(0x203040, Emulator.pixel(screen, 100, 1));
    }

    @Test
    public void theMoveKeysPutTheSelectedUnitsPathToTheCursorCell() throws Exception {
        GameScreen game = Emulator.game();
        Unit warrior = (Unit) GameScreen.units.elements[0];
        press(game, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        assertSame(warrior, GameScreen.selectedUnit);
        press(game, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        assertEquals(2, warrior.path.size);
        assertSame(GameScreen.getTile(3, 5), warrior.path.elements[1]);
        // the unit started its move in that frame; its first step onto the next cell reaches the check
        LicenceCheck.assertStops(() -> game.updateFrame(40));
    }

    @Test
    public void endTurnHandsTheTurnOnAndStartsTheNextPlayersTurn() throws Exception {
        Emulator.game();
        Unit warrior = (Unit) GameScreen.units.elements[0];
        warrior.movesLeft = 0;
        GameScreen.endTurn();
        assertEquals(1, GameScreen.turnPlayerId);
        assertEquals(0, warrior.movesLeft);
        // back to the player: its units get their moves, then choosing the next unit reaches the check
        LicenceCheck.assertStops(GameScreen::endTurn);
        assertEquals(0, GameScreen.turnPlayerId);
        assertEquals(10, warrior.movesLeft);
    }

    @Test
    public void destroyingTheMidletStopsTheGame() throws Exception {
        GloftCIVI.engine = Emulator.game();
        new GloftCIVI().destroyApp(true);
        assertNull(GloftCIVI.engine);
        assertTrue(GameUtil.paused);
    }

    private static void press(GameScreen game, int... actions) {
        for (int action : actions) {
            game.keyPressed(game.getKeyCode(action));
            game.updateFrame(40);
        }
    }
}

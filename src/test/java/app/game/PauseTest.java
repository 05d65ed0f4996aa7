/*
 * Job 9: the pause menu, its keys, help from it, hiding and showing the canvas, and its Exit.
 */
package app.game;

import static app.game.GameDriver.DOWN;
import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.RIGHT_SOFT;
import static app.game.GameDriver.UP;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.keyDown;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One long test runs the whole sequence, because its last step, Exit, ends the MIDlet that every
 * test shares.
 */
public class PauseTest {
    @Test
    public void pauseMenuChoosesWithinItsRowsAndRunsThem() {
        BattleCanvas game = GameDriver.start();
        press(FIRE);
        assertEquals(1, screen());
        press(RIGHT_SOFT);
        assertTrue(BattleCanvas.paused);
        // Five presses down over four rows stop at 3; two presses up then reach row 1.
        press(DOWN, 5);
        assertEquals("four rows, the last is 3", 3, intValue(game, "menuIndex"));
        press(UP, 2);
        press(FIRE);
        assertEquals("row 1 is Help", 2, screen());
        press(RIGHT_SOFT);
        assertEquals("help goes back to the paused game", 1, screen());
        assertTrue(BattleCanvas.paused);
        press(RIGHT_SOFT);
        assertFalse("the right soft key resumes", BattleCanvas.paused);

        // Making another Displayable current hides the canvas, and the game pauses itself; putting
        // the canvas back resumes it.
        Display display = Display.getDisplay(ellaMIDlet.instance);
        display.setCurrent(new Form("hidden"));
        until(() -> BattleCanvas.paused, 10);
        display.setCurrent(game);
        until(() -> !BattleCanvas.paused, 10);

        press(RIGHT_SOFT);
        press(FIRE);
        assertFalse("row 0 continues", BattleCanvas.paused);
        assertEquals(1, screen());

        // The score is set directly, so the saved value can be checked after Exit.
        game.score = 1234;
        press(RIGHT_SOFT);
        // Three presses down reach row 3, Exit; keyDown is used because press would wait for ticks
        // that the stopped loop never runs.
        press(DOWN, 3);
        keyDown(FIRE);
        until(() -> MIDletBridge.getMIDletContext(ellaMIDlet.instance) == null, 10);
        // topScore reads the first record of the highmark store, after the MIDlet is gone.
        assertEquals("Exit saves the score", 1234, GameDriver.topScore());
    }
}

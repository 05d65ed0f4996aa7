/*
 * Job 15: Exit on the title ends the game loop and the MIDlet is destroyed.
 */
package app.game;

import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.RIGHT;
import static app.game.GameDriver.keyDown;
import static app.game.GameDriver.press;
import static app.game.GameDriver.until;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs the title's Exit on the one game that start() launches for the whole test JVM.
 */
public class ExitTest {
    @Test
    public void exitOnTheTitleEndsTheGameLoopAndTheMIDlet() throws InterruptedException {
        GameDriver.start();
        // From entry 0, five presses right reach entry 5, the last one, since the title menu stops
        // at its ends.
        press(RIGHT, 5);
        // Uses keyDown, not press: press then waits for three more ticks, which never come once
        // the loop has stopped, so it would fail.
        keyDown(FIRE);
        until(() -> MIDletBridge.getMIDletContext(ellaMIDlet.instance) == null, 10);
        // The counter must still hold this value after 300 ms with no game thread to advance it.
        int ticks = BattleCanvas.tickCounter;
        Thread.sleep(300);
        assertEquals("the game loop has stopped", ticks, BattleCanvas.tickCounter);
    }
}

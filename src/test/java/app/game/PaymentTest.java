/*
 * Jobs 7, 6 and 8 unpaid, as any player meets them: the billing stand-in refuses every payment.
 * The tests run in name order, since the second ends the game.
 */
package app.game;

import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.LEFT_SOFT;
import static app.game.GameDriver.RIGHT_SOFT;
import static app.game.GameDriver.get;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.keyDown;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs "death…" before "stage…"; the second test ends the MIDlet, so it must run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    private BattleCanvas game;

    @Before
    public void startAtTitle() {
        game = GameDriver.start();
        assertEquals(0, screen());
    }

    /**
     * Reads a private Boolean field of the canvas through reflection.
     */
    private boolean flag(String name) {
        return (Boolean) get(game, name);
    }

    @Test
    public void deathOpensTheRevivePaymentWhoseFailurePageRestartsOrReturns() {
        press(FIRE);
        GameDriver.killHero();
        // paymentCanceled is false for the revive offer and true for the stage-end offer, as the
        // second test checks.
        assertFalse("revive mode", game.paymentCanceled);
        // The left soft key tries to pay; the payment is refused, so the screen stays at 99 with
        // both pending and failed set.
        press(LEFT_SOFT);
        assertEquals("the payment failed and the game goes on", 99, screen());
        assertTrue(flag("paymentPending"));
        assertTrue(flag("paymentFailed"));
        // From the failure page, the left soft key restarts stage 1 with 200 health and the
        // countdown at 99.
        press(LEFT_SOFT);
        assertEquals("stage 1 again", 1, screen());
        assertEquals(1, intValue(game, "stage"));
        assertEquals("at full health", 200, game.player.speedLimit);
        assertEquals(99, intValue(game, "continues"));

        GameDriver.killHero();
        // The right soft key declines and sets paymentPending; a second right soft leads back to
        // the title through the loading screen.
        press(RIGHT_SOFT);
        assertTrue("declined", flag("paymentPending"));
        press(RIGHT_SOFT);
        until(() -> screen() == 0, 40);
        assertEquals("back to the title through the loading screen", 26, intValue(game, "loadIndex"));
    }

    @Test
    public void stageEndWithoutThePurchaseOpensTheNextStagePayment() {
        press(FIRE);
        // A known score, so the save made on the way back to the title can be checked.
        game.score = 4321;
        GameDriver.reachStageEnd();
        until(() -> screen() == 99, 5);
        assertTrue("next-stage mode", game.paymentCanceled);
        press(LEFT_SOFT);
        assertTrue(flag("paymentFailed"));
        press(LEFT_SOFT);
        assertEquals("the failure page returns to the title", 0, screen());
        assertEquals("and saves the score", 4321, GameDriver.topScore());

        // A second stage end, this time declined: pending without failed; the right soft key then
        // ends the MIDlet, hence keyDown.
        press(FIRE);
        GameDriver.reachStageEnd();
        until(() -> screen() == 99, 5);
        press(RIGHT_SOFT);
        assertTrue("declined", flag("paymentPending"));
        assertFalse(flag("paymentFailed"));
        keyDown(RIGHT_SOFT);
        until(() -> MIDletBridge.getMIDletContext(ellaMIDlet.instance) == null, 10);
    }
}

/*
 * Job 8 paid, which only a test may bring about: an SMS connection that delivers, made here and
 * registered with MicroEmulator for sms:// in place of the billing stand-in, which refuses.
 */
package app.game;

import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.LEFT_SOFT;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.set;
import static app.game.GameDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class PaidPaymentTest {
    /**
     * The first text the game sends, in the "address payload" form that send records.
     */
    private static final String SENT_TO_PHONE = "sms://+8613000000000 YXG100W1";

    /** Delivers every text it is given and keeps "address payload" of each. */
    static class DeliveringSms extends ConnectorAdapter implements MessageConnection {
        /**
         * Texts in the order sent; the stage test reads the first and then the second.
         */
        final List<String> sent = new ArrayList<String>();
        /**
         * Messages are built by MicroEmulator's own SMS connection, opened on the same name, so
         * this class only changes what sending does.
         */
        private final org.microemu.cldc.sms.Connection messages = new org.microemu.cldc.sms.Connection();

        /**
         * Opens the inner connection on the name it is given and returns this object, so the
         * game's send calls reach send below.
         */
        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            messages.open(name);
            return this;
        }

        public Message newMessage(String type) {
            return messages.newMessage(type);
        }

        public Message newMessage(String type, String address) {
            return messages.newMessage(type, address);
        }

        /**
         * Every text is reported as a single segment.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("nothing to receive");
        }

        /**
         * Records address and payload; a message that is not a TextMessage would throw
         * ClassCastException here.
         */
        public void send(Message message) {
            sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    private final DeliveringSms sms = new DeliveringSms();
    private BattleCanvas game;

    @Before
    public void payWithADeliveringConnection() {
        game = GameDriver.start();
        // Registered after start() and before play begins, so it is in place before any payment
        // screen sends.
        ImplFactory.registerGCF("sms", sms);
        // Another class may leave the game in play on screen 1; only from the title does FIRE
        // start stage 1.
        if (screen() == 0) {
            press(FIRE);
        }
        assertEquals(1, screen());
    }

    @After
    public void refuseAgain() {
        // Takes the connection off again, so later tests meet the refusing payment once more.
        ImplFactory.unregistedGCF("sms", sms);
    }

    @Test
    public void paidReviveAddsThirtyToTheCountdownAndFullHealth() {
        // killHero leaves the game on the payment screen, 99.
        GameDriver.killHero();
        // The countdown stands still on the payment screen; it falls a step every 19 ticks of play.
        set(game, "continues", 50);
        set(game, "countdownTimer", 0);
        // Paying with the left soft key goes back to play, adds 30 to the countdown (50 + 30 = 80)
        // and puts the hero at 200.
        press(LEFT_SOFT);
        assertEquals(1, screen());
        assertEquals(80, intValue(game, "continues"));
        assertEquals(200, game.player.speedLimit);
        assertEquals(SENT_TO_PHONE, sms.sent.get(0));
    }

    @Test
    public void paidNextStageStoresTheStageAndPlaysOn() {
        // Needs an RMS with no purchase in it; the game runs on MicroEmulator's in-memory RMS, so
        // nothing stored carries over from outside this JVM.
        assertFalse("no purchase stored yet", BattleCanvas.payment.hasRecords());
        GameDriver.reachStageEnd();
        // With no enemies, the countdown at 0 and the hero at x 15 or less, the stage end opens
        // the payment screen within five ticks.
        until(() -> screen() == 99, 5);
        // Paying here moves play on to stage 2 and stores the stage that was paid for, 1.
        press(LEFT_SOFT);
        GameDriver.untilStage(2);
        assertEquals(1, screen());
        assertEquals("stage 1 is paid for", 1, BattleCanvas.payment.readStoredValue());
        assertTrue(BattleCanvas.payment.hasRecords());
        assertEquals(SENT_TO_PHONE, sms.sent.get(0));

        // The second send goes to sms.sent index 1 with the same payload and a different address.
        assertEquals(SmsPayment.STATUS_OK, BattleCanvas.payment.sendToShortCode());
        assertEquals("the same text goes to the short code", "sms://5550100 YXG100W1", sms.sent.get(1));
    }
}

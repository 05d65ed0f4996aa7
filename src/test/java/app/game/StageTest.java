/*
 * Jobs 6 (paid), 4 (stage 3's flyers), 5 and 14: stage ends with the next-stage purchase stored,
 * the flyers, the boss and the result, and each stage started anew with its own boss. The purchase
 * is stored by the test alone.
 */
package app.game;

import static app.game.GameDriver.DOWN;
import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.KEY_5;
import static app.game.GameDriver.LEFT_SOFT;
import static app.game.GameDriver.RIGHT;
import static app.game.GameDriver.UP;
import static app.game.GameDriver.get;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.keyDown;
import static app.game.GameDriver.keyUp;
import static app.game.GameDriver.onEventThread;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.set;
import static app.game.GameDriver.ticks;
import static app.game.GameDriver.until;
import static app.game.GameDriver.waitFor;
import static app.game.GameDriver.whilePaused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a fresh canvas from GameDriver.start, and the helpers below first bring the game
 * from whatever screen it shows back to play at a known stage.
 */
public class StageTest {
    private BattleCanvas game;

    /**
     * Reads the canvas field named stage, which the helpers use to tell when a stage end has moved
     * play on.
     */
    private int stage() {
        return intValue(game, "stage");
    }

    @Before
    public void start() {
        game = GameDriver.start();
    }

    /** Plays from stage 1 up to the given stage with the purchase of stages 1 to 3 stored. */
    private void reachStage(int stage) {
        // The stored purchase must be in place before any stage end, since endStage only waits for
        // the next stage and does not handle any prompt.
        BattleCanvas.payment.saveValue(3);
        // Screen 4 is the result; pressing '1' there leads to the title, screen 0, as the last
        // test shows.
        if (screen() == 4) {
            press('1');
        }
        // Play cannot go back a stage, so a game already past the target returns to the main menu
        // and starts over from the title.
        if (screen() == 1 && stage() > stage) {
            GameDriver.mainMenu();
        }
        if (screen() == 0) {
            press(FIRE);
        }
        // Each endStage advances one stage, so reachStage(4) from stage 1 runs it three times.
        while (stage() < stage) {
            endStage();
        }
        assertEquals(1, screen());
    }

    /** Ends the stage and waits for the next one to be in play. */
    private void endStage() {
        // Taken before the stage ends, because stage() changes once the next stage begins.
        int next = stage() + 1;
        GameDriver.reachStageEnd();
        GameDriver.untilStage(next);
    }

    @Test
    public void stageEndWithThePurchaseStoredGoesOnToTheNextStage() throws Exception {
        reachStage(1);
        endStage();
        assertEquals(1, screen());
        assertEquals("the countdown starts again", 99, intValue(game, "continues"));
        // 100 * 8 - 50 = 750, the same width-times-eight-minus-50 formula assertStage1sBoss checks
        // with mapWidth.
        assertEquals("the hero starts at the new map's right end", 100 * 8 - 50, game.player.posX);
        Object sound = get(game, "sound");
        // assertSame checks identity: the Sound stub keeps the exact array handed to init, so this
        // proves the clip at index 3 was the last one loaded.
        assertSame("a stage's end plays clip 3", ((byte[][]) get(game, "soundData"))[3], get(sound, "clip"));
        // Opened with createIfNecessary false, so the test fails with an exception if no stage end
        // ever wrote this store.
        RecordStore missions = RecordStore.openRecordStore("mission_mark", false);
        assertTrue("stage 2 is unlocked", missions.getRecord(1)[0] >= 2);
        missions.closeRecordStore();
    }

    @Test
    public void levelSelectStartsAnUnlockedStageWithNoScore() {
        reachStage(3);
        // A nonzero score before the menu lets the last assertion show that level select resets
        // it.
        game.score = 900;
        GameDriver.mainMenu();
        press(RIGHT);
        press(FIRE);
        assertEquals(6, screen());
        int unlocked = intValue(game, "maxLevel");
        assertTrue("stages 1 to 3 are unlocked", unlocked >= 3);
        // The test expects the selection to rest at maxLevel after five DOWN presses.
        press(DOWN, 5);
        assertEquals(unlocked, intValue(game, "selectedLevel"));
        press(UP);
        press(FIRE);
        assertEquals(1, screen());
        // UP moved the selection one below maxLevel, and the stage started carries that same
        // number.
        assertEquals(unlocked - 1, stage());
        assertEquals(0, game.score);
    }

    @Test
    public void stage3sFlyersDriftDownHurtOnTouchAndDieForFifty() {
        reachStage(3);
        Vector flyers = (Vector) get(game, "flyerList");
        until(() -> flyers.size() == 5, 20);
        Sprite flyer = waitFor(flyers, any -> true);
        int y = flyer.posY;
        // The count is checked after every one of 20 ticks, not only at the end.
        for (int t = 0; t < 20; t++) {
            ticks(1);
            assertTrue("at most five", flyers.size() <= 5);
        }
        // posY grows downward; a flyer already removed also passes.
        assertTrue("drifts down", flyer.posY > y || !flyers.contains(flyer));

        // Paused so all four changes land between ticks: one flyer at a time, an empty list, the
        // hero at x 250 with 200 health.
        whilePaused(() -> {
            set(null, "MAX_ENEMIES_TWO", 1);
            flyers.removeAllElements();
            game.player.posX = 250;
            game.player.speedLimit = 200;
        });
        // The hero's active flag turns true once a touch lands, so waiting for it to clear lets
        // the next touch count.
        until(() -> !game.player.active, 40);
        Sprite toucher = waitFor(flyers, any -> true);
        onEventThread(() -> toucher.setPosition(game.player.posX, 90));
        until(() -> game.player.active, 5);
        // speedLimit holds the hero's health: 200 - 20 = 180.
        assertEquals("a touch costs 20", 180, game.player.speedLimit);
        assertFalse(flyers.contains(toucher));

        until(() -> !game.player.active, 60);
        Sprite low = waitFor(flyers, any -> true);
        onEventThread(() -> low.setPosition(game.player.posX, 100));
        until(() -> game.player.active, 5);
        ticks(2);
        // 180 - 20 = 160; the two extra ticks show the removed flyer does not hurt him a second
        // time.
        assertEquals("a touch past y 96 removes that flyer once, and play goes on", 160, game.player.speedLimit);

        until(() -> !game.player.active, 60);
        onEventThread(() -> set(null, "MAX_ENEMIES_TWO", 2));
        Sprite target = waitFor(flyers, any -> true);
        Sprite second = waitFor(flyers, any -> any != target);
        // With bit 0 clear, side is -1 and both flyers go 28 pixels left of the hero; with it set
        // they go right.
        int side = (game.player.flipFlags & 1) == 0 ? -1 : 1;
        int score = game.score;
        onEventThread(() -> {
            game.player.posX = 250;
            target.setPosition(250 + side * 28, 85);
            second.setPosition(250 + side * 28, 85);
        });
        press(KEY_5);
        // Two flyers at 50 each add 100.
        assertEquals("a strike kills each flyer in reach for 50", score + 100, game.score);
        assertFalse(flyers.contains(target));
        assertFalse(flyers.contains(second));
        assertFalse("with an explosion", ((Vector) get(game, "effectList")).isEmpty());

        // Upward shots pass y 40 above the hero; two flyers held there are hit by the same shot.
        Sprite first = waitFor(flyers, any -> true);
        // A second, different flyer is needed to show one shot kills more than one.
        Sprite other = waitFor(flyers, any -> any != first);
        keyDown(UP);
        keyDown(KEY_5);
        // The flyers drift, so both are put back each tick until the first dies or 30 ticks pass.
        for (int t = 0; t < 30 && flyers.contains(first); t++) {
            onEventThread(() -> {
                first.setPosition(game.player.posX, 40);
                other.setPosition(game.player.posX, 40);
            });
            ticks(1);
        }
        ticks(1);
        keyUp(KEY_5);
        keyUp(UP);
        ticks(2);
        assertFalse(flyers.contains(first));
        assertFalse("a shot kills each flyer it touches", flyers.contains(other));
    }

    /**
     * Puts the hero, at full health, beside the boss on its ground phase and facing it, and strikes
     * until it is hit.
     */
    private void strikeBoss() {
        Sprite boss = BattleCanvas.boss;
        // The boss's speedLimit is its health; the loop ends once a strike lowers it, or after ten
        // tries.
        int health = boss.speedLimit;
        for (int attempt = 0; attempt < 10 && boss.speedLimit == health; attempt++) {
            until(() -> boss.currentRow == 3 && !boss.active && !game.player.active, 200);
            onEventThread(() -> {
                // On the side of the boss that lies inside the one-screen arena.
                int side = boss.posX > 88 ? -1 : 1;
                game.player.speedLimit = 200;
                game.player.posX = (short) (boss.posX + side * 30);
                // Bit 0 is set when the hero stands left of the boss and cleared when he stands
                // right, matching the facing rule used with the flyers.
                game.player.flipFlags = (short) (side < 0 ? game.player.flipFlags | 1 : game.player.flipFlags & ~1);
            });
            ticks(2);
            press(KEY_5);
        }
    }

    /**
     * Places the hero, with the given health, on the boss in its ground phase, where he is hurt on
     * the next tick; a landing of the boss's own on him first makes another attempt, unless it
     * killed him.
     */
    private void touchBoss(final int health) {
        Sprite boss = BattleCanvas.boss;
        // An array so the lambda run by whilePaused can write the flag.
        boolean[] placed = {false};
        for (int attempt = 0; attempt < 10 && !(placed[0] && game.player.active); attempt++) {
            // Screen 99 is the revive failure page; reaching it means the hero died and ends the
            // retries.
            until(() -> boss.currentRow == 3 && !game.player.active || screen() == 99, 100);
            if (screen() == 99) {
                break;
            }
            whilePaused(() -> {
                // Checked again while paused, since the boss may have left row 3 after the wait
                // ended.
                placed[0] = boss.currentRow == 3 && !game.player.active;
                if (placed[0]) {
                    game.player.speedLimit = (short) health;
                    game.player.posX = boss.posX;
                }
            });
        }
        assertTrue(placed[0] && game.player.active);
    }

    /** Asserts that stage 1 is in play with its own boss, idling at the map's end. */
    private void assertStage1sBoss() {
        assertEquals(1, stage());
        until(() -> BattleCanvas.boss != null, 5);
        assertEquals("idling", 0, BattleCanvas.boss.currentRow);
        assertEquals("at the map's end", intValue(null, "mapWidth") * 8 - 50, BattleCanvas.boss.posX);
    }

    @Test
    public void theReviveFailurePageAfterADeathInStage4RestartsStage1WithItsBoss() {
        reachStage(4);
        // Health 30 against a contact cost of 30 leaves him dead, so the revive failure page
        // follows.
        touchBoss(30);
        assertEquals(99, screen());
        // Two LEFT_SOFT presses lead from that page back into play.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(1, screen());
        assertStage1sBoss();
    }

    @Test
    public void stage4sBossLeapsHurtsOnContactAndDiesIntoTheResult() {
        reachStage(4);
        Sprite boss = BattleCanvas.boss;
        int x = boss.posX;
        until(() -> boss.currentRow == 2 || boss.currentRow == 4, 30);
        // Together with the wait for row 2 or 4, a change of posX shows the boss moves away from
        // where it started.
        until(() -> boss.posX != x, 10);

        touchBoss(200);
        // 200 - 30 = 170.
        assertEquals("contact costs 30", 170, game.player.speedLimit);

        int score = game.score;
        strikeBoss();
        // 200 - 5 = 195, while the hit adds 100 to the score.
        assertEquals("a hit costs the boss 5", 195, boss.speedLimit);
        assertEquals(score + 100, game.score);

        // Health 5 means the next hit of 5 reaches 0.
        boss.speedLimit = 5;
        strikeBoss();
        assertEquals(0, boss.speedLimit);
        // Two hits at 100 each plus the 10000 bonus.
        assertEquals("the last hit scores 10000 more", score + 200 + 10000, game.score);
        assertEquals("it plays its death row", 7, boss.currentRow);
        until(() -> screen() == 4, 40);
        assertTrue("won", game.bossDefeated);
    }

    @Test
    public void theResultReturnsToTheTitleOnAnyKeyWhereStartMeetsStage1sBoss() {
        // Reaches the result screen itself unless a game already stands on it, using a boss one
        // hit from death.
        if (screen() != 4) {
            reachStage(4);
            BattleCanvas.boss.speedLimit = 5;
            strikeBoss();
            until(() -> screen() == 4, 40);
        }
        ticks(2);
        // '1' serves as the any key.
        press('1');
        assertEquals(0, screen());
        assertFalse(game.bossDefeated);

        press(FIRE);
        assertEquals(1, screen());
        assertStage1sBoss();
    }
}

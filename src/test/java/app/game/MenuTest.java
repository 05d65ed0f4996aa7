/*
 * Jobs 1, 2 and 10 to 13: the start, the title menu and the screens it opens, driven by keys.
 */
package app.game;

import static app.game.GameDriver.DOWN;
import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.LEFT;
import static app.game.GameDriver.RIGHT;
import static app.game.GameDriver.RIGHT_SOFT;
import static app.game.GameDriver.UP;
import static app.game.GameDriver.get;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.set;
import static app.game.GameDriver.ticks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Every test here opens a screen from the title and backs out again, because all test classes
 * share one running game and each expects to find it on screen 0.
 */
public class MenuTest {
    private BattleCanvas game;

    @Before
    public void startAtTitle() {
        game = GameDriver.start();
        assertEquals("each test starts and ends on the title", 0, screen());
    }

    /** Presses right to the entry and selects it; the title starts at its first entry. */
    private void open(int entry) {
        // Counting presses from 0 only works if the cursor is on the first entry; closing a screen
        // puts it back there, as the title-menu test checks.
        assertEquals(0, intValue(game, "mainMenuIndex"));
        press(RIGHT, entry);
        press(FIRE);
    }

    @Test
    public void startGoesFromSplashThroughLoadingToTitle() {
        // Only the first start() records screens, so this list holds exactly the sequence seen
        // while the JVM's game came up: 8, then 7, then 0.
        assertEquals(Arrays.asList(8, 7, 0), GameDriver.screensSeen);
        // Slots 0 to 5: each sprite table and its image must already be loaded once the title
        // shows.
        for (int slot = 0; slot < 6; slot++) {
            assertNotNull("sprite table " + slot, Sprite.frameTables[slot]);
            assertNotNull("/anim_" + slot + ".png", BattleCanvas.animImages[slot]);
        }
    }

    @Test
    public void titleMenuStopsAtBothEndsAndOpensTheEntryShown() {
        // Seven presses are more than the six entries allow, so the index stops at 5 instead of
        // wrapping; seven presses left likewise stop at 0.
        press(RIGHT, 7);
        assertEquals("six entries, the last is 5", 5, intValue(game, "mainMenuIndex"));
        press(LEFT, 7);
        assertEquals(0, intValue(game, "mainMenuIndex"));
        press(RIGHT, 3);
        press(FIRE);
        assertEquals("entry 3 is About", 3, screen());
        press(RIGHT_SOFT);
        assertEquals(0, screen());
        assertEquals("the title starts again at Start", 0, intValue(game, "mainMenuIndex"));
    }

    @Test
    public void helpScrollsWithinItsLinesAndReturns() {
        open(2);
        assertEquals(2, screen());
        // Lets the help screen run two ticks before its static line data is read.
        ticks(2);
        int lines = ((Vector) get(null, "helpLines")).size();
        int shown = intValue(null, "helpLineCount");
        assertTrue("the help text is longer than the screen", lines > shown);
        // One press per line is more than enough: the scroll stops at lines - shown, so 30 lines
        // with 10 shown stop at 20, and one press up gives 19.
        press(DOWN, lines);
        assertEquals(lines - shown, intValue(null, "helpScroll"));
        press(UP);
        assertEquals(lines - shown - 1, intValue(null, "helpScroll"));
        // Pressing up as many times stops at 0, never below.
        press(UP, lines);
        assertEquals(0, intValue(null, "helpScroll"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void aboutScrollsAPixelAFrameAndReturns() {
        open(3);
        int before = intValue(null, "scrollOffset");
        ticks(10);
        int scrolled = intValue(null, "scrollOffset") - before;
        // At a pixel a tick, ten ticks give 10; the range allows one tick either way, as the reads
        // need not fall right on a tick.
        assertTrue("scrolled " + scrolled, scrolled >= 9 && scrolled <= 11);
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void hallOfFameListsSavedScoresHighestFirst() {
        // Three games each end through the pause menu's Main menu, which saves the score; saving
        // 300, 700, 500 out of order checks that the table sorts.
        for (int score : new int[] {300, 700, 500}) {
            open(0);
            assertEquals(1, screen());
            set(game, "score", score);
            GameDriver.mainMenu();
            assertEquals(0, screen());
        }
        open(4);
        assertEquals(5, screen());
        // Eight slots, highest first, with 0 in the ones no score filled.
        assertArrayEquals(new int[] {700, 500, 300, 0, 0, 0, 0, 0}, (int[]) get(game, "highScores"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void levelSelectOffersOnlyStage1BeforeAnyIsUnlocked() {
        open(1);
        assertEquals(6, screen());
        // With only stage 1 unlocked, pressing down cannot move the selection past 1.
        assertEquals(1, intValue(game, "maxLevel"));
        press(DOWN);
        assertEquals(1, intValue(game, "selectedLevel"));
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }
}

/*
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and drives it as a player
 * does: key codes go in through the canvas's key callbacks, the game's own ticks are waited for with
 * bounded polls, and its state is read back, through reflection where it is private.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_5 = 53;
    static final int STAR = 42;

    /** The screens the game went through from its start to the title, in order. */
    static final List<Integer> screensSeen = new ArrayList<Integer>();

    private GameDriver() {
    }

    /**
     * Starts the game, or finds it started, and waits for the title menu after the splash, the
     * loading bar and the title's intro.
     */
    static BattleCanvas start() {
        if (BattleCanvas.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.game.ellaMIDlet"});
            until(() -> {
                if (BattleCanvas.instance == null) {
                    return false;
                }
                int screen = screen();
                if (screensSeen.isEmpty() || screensSeen.get(screensSeen.size() - 1) != screen) {
                    screensSeen.add(screen);
                }
                return screen == 0 && intValue(null, "introX") >= 404;
            }, 400);
        }
        return BattleCanvas.instance;
    }

    static int screen() {
        return intValue(BattleCanvas.instance, "screen");
    }

    /** Waits for the game thread to run n more ticks. */
    static void ticks(int n) {
        int target = BattleCanvas.tickCounter + n;
        until(() -> BattleCanvas.tickCounter >= target, n);
    }

    /** Polls the condition until it holds, failing once about maxTicks game ticks have passed. */
    static void until(BooleanSupplier condition, int maxTicks) {
        long deadline = System.currentTimeMillis() + 2000 + maxTicks * 150L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game did not get there within " + maxTicks + " ticks");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the change on the host's event thread, between paints, where the host delivers keys;
     * changes queued together take effect before the same tick.
     */
    static void onEventThread(Runnable change) {
        Display.getDisplay(ellaMIDlet.instance).callSerially(change);
    }

    static void keyDown(final int keyCode) {
        final BattleCanvas game = BattleCanvas.instance;
        onEventThread(() -> game.keyPressed(keyCode));
    }

    static void keyUp(final int keyCode) {
        final BattleCanvas game = BattleCanvas.instance;
        onEventThread(() -> game.keyReleased(keyCode));
    }

    /** Runs the change on the event thread as onEventThread does, and waits until it has run. */
    private static void delivered(final Runnable change) {
        final AtomicBoolean done = new AtomicBoolean();
        onEventThread(() -> {
            change.run();
            done.set(true);
        });
        until(done::get, 3);
    }

    /**
     * A tap: down and up again before the next paint, which the game still sees as pressed for
     * exactly one tick; returns once that tick and two more have run, counted from when the event
     * thread delivered the tap, as a player's next key comes only after the game has shown this one.
     */
    static void press(final int keyCode) {
        final BattleCanvas game = BattleCanvas.instance;
        delivered(() -> {
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
        });
        ticks(3);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Holds the keys down together for the given number of ticks, counted from when the event
     * thread delivered them, then lets them go.
     */
    static void hold(final int ticks, final int... keyCodes) {
        final BattleCanvas game = BattleCanvas.instance;
        delivered(() -> {
            for (int keyCode : keyCodes) {
                game.keyPressed(keyCode);
            }
        });
        ticks(ticks);
        for (int keyCode : keyCodes) {
            keyUp(keyCode);
        }
        ticks(2);
    }

    /** Pauses play with the right soft key, changes the game's state and resumes. */
    static void whilePaused(Runnable change) {
        press(RIGHT_SOFT);
        if (!BattleCanvas.paused) {
            throw new AssertionError("the game did not pause");
        }
        change.run();
        press(RIGHT_SOFT);
    }

    /** Leaves play for the title through the pause menu's Main menu, which saves the score. */
    static void mainMenu() {
        press(RIGHT_SOFT);
        press(DOWN, 2);
        press(FIRE);
    }

    /** The highest score saved in the record store highmark. */
    static int topScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("highmark", false);
            int score = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            store.closeRecordStore();
            return score;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Brings play to a stage's end as a player does, with no enemies about: the countdown at 0 and
     * the hero back at x 15 or less.
     */
    static void reachStageEnd() {
        final BattleCanvas game = BattleCanvas.instance;
        whilePaused(() -> {
            set(null, "MAX_ENEMIES_ONE", 0);
            ((Vector) get(game, "enemyList")).removeAllElements();
            set(game, "continues", 0);
            game.player.posX = 15;
        });
    }

    /** Waits for the stage to be in play; its map loads between a fade out and a fade in. */
    static void untilStage(int stage) {
        final BattleCanvas game = BattleCanvas.instance;
        until(() -> intValue(game, "stage") == stage && !(Boolean) get(game, "flashing"), 60);
        ticks(1);
    }

    /** Lets one enemy walk into the hero, who has 20 health left, so that its attack kills him. */
    static void killHero() {
        final BattleCanvas game = BattleCanvas.instance;
        final Vector enemies = (Vector) get(game, "enemyList");
        whilePaused(() -> {
            set(null, "MAX_ENEMIES_ONE", 1);
            enemies.removeAllElements();
            game.player.speedLimit = 20;
        });
        until(() -> !game.player.active, 40);
        final Sprite walker = waitFor(enemies, enemy -> enemy.currentRow == 1);
        onEventThread(() -> walker.setPosition(game.player.posX, game.player.posY));
        until(() -> screen() == 99, 10);
    }

    /** Waits for a sprite in the game's list that passes the test, and returns it. */
    static Sprite waitFor(final Vector sprites, final Predicate<Sprite> test) {
        final Sprite[] found = new Sprite[1];
        until(() -> {
            synchronized (sprites) {
                for (int i = 0; i < sprites.size(); i++) {
                    if (test.test((Sprite) sprites.elementAt(i))) {
                        found[0] = (Sprite) sprites.elementAt(i);
                        return true;
                    }
                }
            }
            return false;
        }, 200);
        return found[0];
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int intValue(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class type = target == null ? BattleCanvas.class : target.getClass();
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}

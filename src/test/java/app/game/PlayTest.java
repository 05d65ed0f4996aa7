/*
 * Jobs 3, 4 and 16 in stage 1: walking, the camera, steps and edges; strikes, shots and weapons;
 * enemies entering, attacking and dying; the hit sound.
 */
package app.game;

import static app.game.GameDriver.FIRE;
import static app.game.GameDriver.KEY_5;
import static app.game.GameDriver.LEFT;
import static app.game.GameDriver.RIGHT;
import static app.game.GameDriver.STAR;
import static app.game.GameDriver.UP;
import static app.game.GameDriver.get;
import static app.game.GameDriver.hold;
import static app.game.GameDriver.intValue;
import static app.game.GameDriver.keyDown;
import static app.game.GameDriver.keyUp;
import static app.game.GameDriver.press;
import static app.game.GameDriver.screen;
import static app.game.GameDriver.set;
import static app.game.GameDriver.ticks;
import static app.game.GameDriver.until;
import static app.game.GameDriver.waitFor;
import static app.game.GameDriver.whilePaused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Each test calls play itself, so every test begins a fresh stage 1 with its own enemy cap.
 */
public class PlayTest {
    /**
     * The hero's y when standing on stage 1's ground.
     */
    private static final int GROUND = 112;
    private BattleCanvas game;
    private Vector enemies;

    /**
     * Starts stage 1 afresh from the title, with at most the given enemies, once the hero is on his
     * feet again if one came first.
     */
    private void play(final int maxEnemies) {
        game = GameDriver.start();
        // Another test may leave the game in play; the pause menu's Main menu brings it back to
        // the title first.
        if (screen() == 1) {
            GameDriver.mainMenu();
        }
        press(FIRE);
        assertEquals(1, screen());
        enemies = (Vector) get(game, "enemyList");
        // Sets the cap and clears the list while paused, so no enemy spawns between those two
        // steps.
        whilePaused(() -> {
            set(null, "MAX_ENEMIES_ONE", maxEnemies);
            enemies.removeAllElements();
        });
        // Goes on only once player.active is false.
        until(() -> !game.player.active, 40);
    }

    @Test
    public void heroWalksClimbsStepsAndStopsAtTheMapsEdges() {
        play(0);
        // mapWidth counts 8-pixel tiles, so mapEnd is in pixels; the view spans 176 pixels from
        // cameraX, as the enemy check below also uses.
        int mapEnd = intValue(null, "mapWidth") * 8;
        assertEquals("the camera starts at the map's right end", mapEnd - 176, intValue(null, "cameraX"));
        assertEquals(GROUND, game.player.posY);
        int x = game.player.posX;
        // Ten ticks of walking must cover at least 36 pixels.
        hold(10, LEFT);
        assertTrue("walked left", game.player.posX <= x - 36);
        assertTrue("the camera follows", intValue(null, "cameraX") < mapEnd - 176);

        // x 552 stands right of the step at 543; four ticks left climb it by one 8-pixel tile,
        // then from 488 four ticks take him down past 480.
        whilePaused(() -> game.player.posX = 552);
        hold(4, LEFT);
        assertEquals("up the one-tile step at x 543", GROUND - 8, game.player.posY);
        whilePaused(() -> game.player.posX = 488);
        hold(4, LEFT);
        assertEquals("down again left of x 480", GROUND, game.player.posY);

        whilePaused(() -> game.player.posX = 30);
        hold(10, LEFT);
        // Walking into the left edge leaves the hero at x 9 to 15, never further left.
        assertTrue("stops at the left edge: " + game.player.posX, game.player.posX <= 15 && game.player.posX > 8);
        // posX is a short, so the int sum needs a cast.
        whilePaused(() -> game.player.posX = (short) (mapEnd - 30));
        hold(10, RIGHT);
        assertTrue("stops at the right edge", game.player.posX >= mapEnd - 15 && game.player.posX < mapEnd - 8);
    }

    @Test
    public void strikesShotsAndWeaponsAnswerTheirKeys() {
        play(0);
        Vector shots = (Vector) get(game, "bulletList");
        // The stage-1 boss stands at the map's end, right behind the hero's start.
        whilePaused(() -> game.player.posX = (short) (BattleCanvas.boss.posX - 4));
        press(RIGHT);
        int score = game.score;
        press(KEY_5);
        // One strike leaves the boss at 195 and scores 100.
        assertEquals("the strike hit the boss", 195, BattleCanvas.boss.speedLimit);
        assertEquals(score + 100, game.score);

        // Holding the key shoots again and again: standing, the shot has row 0 and the hero row 3;
        // with UP held, a shot of row 3 or more and the hero in row 6.
        keyDown(KEY_5);
        waitFor(shots, shot -> shot.currentRow == 0);
        assertEquals("held, it shoots standing", 3, game.player.currentRow);
        keyDown(UP);
        waitFor(shots, shot -> shot.currentRow >= 3);
        assertEquals("with up, it shoots upward", 6, game.player.currentRow);
        keyUp(UP);
        int x = game.player.posX;
        keyDown(LEFT);
        // Shooting while walking left shows row 2 and still moves the hero.
        until(() -> game.player.currentRow == 2 && game.player.posX < x, 15);
        keyUp(LEFT);
        keyUp(KEY_5);
        // Two ticks after both keys are let go before the weapon presses begin.
        ticks(2);

        // The star key cycles the weapon 0, 1, 2 and back to 0.
        press(STAR);
        assertEquals(1, game.player.weapon);
        press(STAR);
        assertEquals(2, game.player.weapon);
        press(STAR);
        assertEquals("the weapons cycle", 0, game.player.weapon);
    }

    @Test
    public void enemiesEnterFromOffScreenAttackAndDieForFifty() {
        play(5);
        Vector seen = new Vector();
        int most = 0;
        // For 80 ticks each enemy is checked once, on the tick it is first seen: it must stand
        // outside the view, left of cameraX or right of cameraX + 176.
        for (int t = 0; t < 80; t++) {
            ticks(1);
            // Locks the list while reading it, as waitFor does.
            synchronized (enemies) {
                int cameraX = intValue(null, "cameraX");
                for (int i = 0; i < enemies.size(); i++) {
                    Sprite enemy = (Sprite) enemies.elementAt(i);
                    if (!seen.contains(enemy)) {
                        seen.addElement(enemy);
                        assertTrue("enters from off screen", enemy.posX < cameraX || enemy.posX > cameraX + 176);
                    }
                }
                most = Math.max(most, enemies.size());
            }
        }
        assertTrue("enemies came: " + seen.size(), seen.size() >= 3);
        assertTrue("at most five at once", most <= 5);
        // As spawnEnemy makes a walker that comes from the left: facing right, its box mirrored.
        Sprite fromLeft = new Sprite();
        // Bit 0 of flipFlags mirrors the sprite; the box's left -8 still comes before its right 8.
        fromLeft.flipFlags |= 1;
        fromLeft.setState(((int[][]) get(game, "enemyFrames"))[1]);
        assertArrayEquals("the mirrored box keeps left before right", new byte[] {-8, -28, 8, 0}, fromLeft.collisionBox);
        FrameTable walk = Sprite.frameTables[fromLeft.tableIndex];
        fromLeft.setStep(1);
        // The & 255 reads the stored byte as unsigned before it is compared.
        assertEquals("a step loads its own frame of the row", walk.rowFrames[1][2] & 255, fromLeft.cursor.loadedFrame);
        // A table whose frame count is positive, with a row that has no steps.
        FrameTable noSteps = new FrameTable();
        noSteps.rowCount = 1;
        noSteps.frameCount = walk.frameCount;
        noSteps.rowDurations = new byte[][] {walk.rowDurations[1]};
        noSteps.rowFrames = new byte[][] {{0}};
        noSteps.frameData = walk.frameData;
        // Slot 27 holds the made-up table only during select and is emptied right after.
        Sprite.frameTables[27] = noSteps;
        AnimCursor cursor = new AnimCursor();
        cursor.select(27, 0);
        Sprite.frameTables[27] = null;
        assertEquals("a row without steps loads no frame", -1, cursor.loadedFrame);

        // One enemy and the hero at 200, so a contact shows as 200 - 20 = 180.
        whilePaused(() -> {
            set(null, "MAX_ENEMIES_ONE", 1);
            enemies.removeAllElements();
            game.player.speedLimit = 200;
        });
        until(() -> !game.player.active, 40);
        Sprite walker = waitFor(enemies, enemy -> enemy.currentRow == 1);
        // Placing the walker on the hero makes player.active true while he is knocked back, in row
        // 5.
        whilePaused(() -> walker.setPosition(game.player.posX, game.player.posY));
        until(() -> game.player.active, 10);
        assertEquals("contact costs 20", 180, game.player.speedLimit);
        assertEquals("knocked back", 5, game.player.currentRow);
        until(() -> !game.player.active, 40);

        // An idling enemy, its idle restarted, stands still in reach until the strike, away from
        // the boss at the map's end.
        Sprite target = waitFor(enemies, enemy -> enemy.currentRow == 0);
        // With bit 0 clear, side is -1 and the target goes to x 376; with it set, to 424, both 24
        // pixels from the hero at 400.
        int side = (game.player.flipFlags & 1) == 0 ? -1 : 1;
        whilePaused(() -> {
            game.player.posX = 400;
            target.tick = 0;
            target.setPosition(400 + side * 24, game.player.posY);
        });
        int score = game.score;
        press(KEY_5);
        assertEquals("a strike kills for 50", score + 50, game.score);
        assertEquals("it dies", 5, target.currentRow);
        Vector effects = (Vector) get(game, "effectList");
        // The dead enemy leaves the list within ten ticks, and an explosion is left in effectList.
        until(() -> !enemies.contains(target), 10);
        assertFalse("with an explosion", effects.isEmpty());
    }

    @Test
    public void aShotThatHitsPlaysTheHitClip() {
        play(1);
        Sprite target = waitFor(enemies, enemy -> enemy.currentRow == 1);
        whilePaused(() -> {
            // Hero with bit 0 cleared, target with it set, moveDirection 1, and the target 90
            // pixels left of the hero.
            game.player.flipFlags &= ~1;
            target.flipFlags |= 1;
            target.moveDirection = 1;
            target.setPosition(game.player.posX - 90, game.player.posY);
        });
        int score = game.score;
        keyDown(KEY_5);
        // The held key shoots until the target's active flag turns true, which is how this test
        // sees the hit land.
        until(() -> target.active, 20);
        keyUp(KEY_5);
        assertEquals("a shot kills for 50", score + 50, game.score);
        Object sound = get(game, "sound");
        byte[][] clips = (byte[][]) get(game, "soundData");
        // Clip 2 of soundData must be the one the sound object holds, and it must still be
        // playing.
        assertSame(clips[2], get(sound, "clip"));
        assertTrue((Boolean) get(sound, "playing"));
    }
}

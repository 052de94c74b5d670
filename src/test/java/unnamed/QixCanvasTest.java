/*
 * Plays the game canvas through Phone and checks its states, grid, screen buffer and score by
 * reading and writing its private fields. The tests control the game by setting conditions
 * directly: enemyCount 0 removes walkers, placeCube moves the cube away from the trail or onto it,
 * and skipWait ends a timed phase. Positions are cursor cells. The moves used assume the cursor
 * starts at (33, 65) on the border, the same place it returns to after a lost life.
 */
package unnamed;

import static unnamed.QixCanvas.CELL_CLAIMED;
import static unnamed.QixCanvas.CELL_EMPTY;
import static unnamed.QixCanvas.CELL_TRAIL;
import static chix.Phone.cell;
import static chix.Phone.count;
import static chix.Phone.get;
import static chix.Phone.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import chix.Phone;

/**
 * The game screen: its start, moves and claims, lives, pause and levels.
 */
public class QixCanvasTest {

    /**
     * The phone of the running test, stopped after each test so no game thread is left running.
     */
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        phone.stop();
    }

    /**
     * Starts on an empty store and returns the canvas once the start phase is skipped and its
     * state is PLAYING.
     */
    private Object startPlaying() throws Exception {
        phone = Phone.start(false);
        Object game = phone.newGame();
        Phone.play(game);
        return game;
    }

    /**
     * The fields have different number types, such as byte level and int score, so each is read as
     * an int before comparing.
     */
    private static int number(Object game, String field) throws Exception {
        return ((Number) get(game, field)).intValue();
    }

    @Test
    public void newGameShowsTheLoadingFormThenTheGameAtTheChosenLevel() throws Exception {
        phone = Phone.start(false);
        phone.menu(0);
        // New Game shows a Loading form before the canvas, and with an empty store the game starts
        // at level 0 with 3 lives and one walker.
        assertTrue(Phone.text(phone.waitForForm("ChristmasChix")).contains("Loading"));
        Object game = phone.waitFor("QixCanvas");
        assertEquals(0, number(game, "level"));
        assertEquals(3, number(game, "lives"));
        assertEquals(1, number(game, "enemyCount"));
        Phone.assertState(game, Phone.START);
    }

    @Test
    public void aLineFromTheBorderAndBackClaimsTheSideWithoutTheCube() throws Exception {
        Object game = startPlaying();
        set(game, "enemyCount", Byte.valueOf((byte) 0));
        // The cube is placed far from the line, so the claimed side is the small rectangle between
        // columns 29 and 33 and rows 61 and 65.
        Phone.placeCube(game, 55, 10);
        short[] screen = (short[]) get(game, "screenPixels");
        // The test reads this buffer as 96 shorts a row and takes this pixel, 4 columns right and
        // 1 row up, as the one showing cell (31, 63); it records the colour before the claim.
        short background = screen[31 + 4 + (63 - 1) * 96];

        // The line goes up from the border, left 4 cells and back down to the border, which closes
        // the rectangle.
        phone.moveTo(game, Phone.KEY_UP, 33, 61);
        phone.moveTo(game, Phone.KEY_LEFT, 29, 61);
        phone.moveTo(game, Phone.KEY_DOWN, 29, 65);

        // The small claim counts as 1 percent and scores 10; the inside cell is claimed, the
        // cube's side stays empty and no trail remains.
        assertEquals(1, number(game, "percentClaimed"));
        assertEquals(10, number(game, "score"));
        assertEquals(CELL_CLAIMED, cell(game, 31, 63));
        assertEquals(CELL_EMPTY, cell(game, 20, 40));
        assertEquals(0, count(game, CELL_TRAIL));
        assertNotEquals(background, screen[31 + 4 + (63 - 1) * 96]);
        // The stub's Sound.play line is awaited, for up to 8 s, and not just checked once.
        Phone.until("sound", () -> Phone.printedLine("Sound.play"));
    }

    @Test
    public void aLongWalkAlongTheBorderKeepsMoving() throws Exception {
        Object game = startPlaying();
        set(game, "enemyCount", Byte.valueOf((byte) 0));
        // a walk along the border so long that the buffer of 2000 saved pixels is nearly full
        set(game, "savedCount", Integer.valueOf(1996));
        phone.moveTo(game, Phone.KEY_LEFT, 21, 65);
        // The walk of 12 steps to (21, 65) would take the count past 2000; reaching the cell with
        // savedCount at 2 shows the walk went on.
        assertEquals(2, number(game, "savedCount"));
    }

    @Test
    public void theCubeOnTheTrailOrAWalkerOnTheCursorTakesALifeAndTheLastEndsTheGame()
            throws Exception {
        Object game = startPlaying();
        set(game, "enemyCount", Byte.valueOf((byte) 0));
        Object cursor = get(game, "cursor");
        // the second trail starts right after a lost life, with savedCount at 0
        for (int lives = 2; lives >= 1; lives--) {
            // Each round draws a trail up to row 59, holds the cube at (35, 61) beside it until a
            // life is lost, then skips the pause; lives fall from 3 to 2 and then to 1.
            Phone.placeCube(game, 55, 10);
            phone.moveTo(game, Phone.KEY_UP, 33, 59);
            Phone.skipWait(game, 3100);
            Phone.cubeAt(game, 35, 61, Phone.LIFE_LOST);
            Phone.skipWait(game, 3100);
            Phone.waitState(game, Phone.PLAYING);
            assertEquals(lives, number(game, "lives"));
            assertEquals(0, count(game, CELL_TRAIL));
            // After a lost life the trail is cleared and the cursor is back at its start cell.
            assertEquals(33, get(cursor, "posX"));
            assertEquals(65, get(cursor, "posY"));
        }
        assertTrue(Phone.printedLine("DeviceControl.startVibra"));

        // With one life left, a walker hit takes the last life, and skipping its pause leads to
        // Game Over.
        Phone.skipWait(game, 3100);
        Phone.walkerMeets(game);
        Phone.skipWait(game, 3100);
        assertTrue(Phone.text(phone.waitForForm("ChristmasChix")).contains("Game Over"));
    }

    @Test
    public void theLeftSoftKeyPausesAndResumesAndHidingTheGamePausesIt() throws Exception {
        Object game = startPlaying();
        // The left soft key toggles between PAUSED and PLAYING.
        phone.key(Phone.SOFT_LEFT);
        Phone.waitState(game, Phone.PAUSED);
        phone.key(Phone.SOFT_LEFT);
        Phone.waitState(game, Phone.PLAYING);

        Display display = Display.getDisplay(phone.midlet);
        // Showing another screen, as a call would, pauses the game, and it stays paused when shown
        // again until the left soft key is pressed.
        display.setCurrent(new Form("Call"));
        Phone.waitState(game, Phone.PAUSED);
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        phone.waitFor("QixCanvas");
        Phone.assertState(game, Phone.PAUSED);
        phone.key(Phone.SOFT_LEFT);
        Phone.waitState(game, Phone.PLAYING);

        // hidden after an abort, the game still ends
        phone.key(Phone.SOFT_RIGHT);
        // A game hidden while ABORTED keeps that state and still reaches Game Over once its wait
        // is skipped.
        Phone.waitState(game, Phone.ABORTED);
        display.setCurrent(new Form("Call"));
        phone.waitForForm("Call");
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        phone.waitFor("QixCanvas");
        Phone.assertState(game, Phone.ABORTED);
        Phone.skipWait(game, 3100);
        assertTrue(Phone.text(phone.waitForForm("ChristmasChix")).contains("Game Over"));
    }

    /** Claims enough of the field for the level's target with one short line. */
    private void winLevel(Object game) throws Exception {
        set(game, "enemyCount", Byte.valueOf((byte) 0));
        byte[] grid = (byte[]) get(game, "grid");
        // Claims columns 2 to 63 of rows 2 to 56 directly in the grid, 62 × 55 = 3410 cells, so
        // one short line reaches the target.
        for (int y = 2; y <= 56; y++) {
            for (int x = 2; x <= 63; x++) {
                grid[x + y * QixCanvas.GRID_WIDTH] = CELL_CLAIMED;
            }
        }
        // The cube at (58, 60) lies outside the filled block, clear of the line.
        Phone.placeCube(game, 58, 60);
        phone.moveTo(game, Phone.KEY_UP, 33, 63);
        phone.moveTo(game, Phone.KEY_LEFT, 31, 63);
        // Down is held until LEVEL_WON, not to a cell, because the state is what shows the line
        // closed on the border.
        phone.access.keyPressed(Phone.KEY_DOWN);
        Phone.waitState(game, Phone.LEVEL_WON);
        phone.access.keyReleased(Phone.KEY_DOWN);
        phone.sync();
    }

    @Test
    public void aWonLevelWaitsForAKeyThenLoadsTheNextAndTheLastEndsInYouWon() throws Exception {
        Object game = startPlaying();
        set(game, "level", Byte.valueOf((byte) 38));
        set(game, "levelsCleared", Byte.valueOf((byte) 3));
        winLevel(game);
        // With these settings the win raises lives from 3 to 4.
        assertEquals(4, number(game, "lives"));

        // A key pressed right after the win is ignored; once the wait is moved back 1600 ms, a key
        // loads level 39 in START.
        phone.key(Phone.KEY_UP);
        Phone.assertState(game, Phone.LEVEL_WON);
        Phone.skipWait(game, 1600);
        phone.key(Phone.KEY_UP);
        Phone.waitState(game, Phone.START);
        assertEquals(39, number(game, "level"));

        Phone.play(game);
        // Winning level 39 and pressing a key shows the "You Won!" form and not the next level.
        winLevel(game);
        Phone.skipWait(game, 1600);
        phone.key(Phone.KEY_UP);
        phone.waitForForm("You Won!");
    }
}

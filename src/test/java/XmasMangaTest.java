/*
 * Drives the game canvas one frame at a time from the test thread and asserts its scene, menu,
 * sequence and timing rules from its fields and the pixels of its back buffer. Each test begins
 * with the MIDlet launched headlessly and paused, so the game thread has ended and nothing draws
 * unless drawScene is called here. The press helper wraps one frame between a key press and its
 * release, so the game sees a key while it is down. The round and level helpers chain these
 * presses to reach later scenes, and a few tests restart the real loop through startApp.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each job of the game through XmasManga as MicroEmulator's headless launcher creates it. The frame
 * loop is paused after the start, so frames are stepped here by drawScene().
 */
public class XmasMangaTest {

    /**
     * Exact ARGB values read back from the buffer: the title, level 1 and level 2 backgrounds, and
     * a lit tile.
     */
    static final int TITLE = 0xFF204080, LEVEL1 = 0xFF207030, LEVEL2 = 0xFF703020, TILE = 0xFFFFFF00;
    /** Keys for the tile codes 0 left, 1 right, 2 up, 3 down. */
    static final int[] TILE_KEYS = {KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8};
    /** Left and top of each tile's image, by tile code. */
    static final int[][] TILE_AT = {{19, 68}, {118, 68}, {68, 19}, {68, 118}};

    XmasManga midlet;
    /**
     * The canvas the game draws to; the same object is asserted as the display's current screen.
     */
    DS_Effects effects;
    DisplayAccess display;

    @Before
    public void startPaused() throws Exception {
        // The system class loader loads the MIDlet, so the cast on the next line sees the same
        // XmasManga class as this test.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "XmasManga"});
        midlet = (XmasManga) MIDletBridge.getCurrentMIDlet();
        effects = midlet.effects;
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Pausing stops the frame loop, and the join waits up to two seconds for its thread to
        // end, so no frames are drawn concurrently with those stepped here.
        MIDletBridge.getMIDletAccess().pauseApp();
        effects.gameThread.join(2000);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            effects.drawScene();
        }
    }

    /**
     * The key is down for exactly one frame, so the scene handles it once before it is released.
     */
    void press(int keyCode) {
        effects.keyPressed(keyCode);
        frames(1);
        effects.keyReleased(keyCode);
    }

    int key(int gameAction) {
        return effects.getKeyCode(gameAction);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        // getRGB fills a one-element array with the ARGB value of the single pixel at x, y.
        effects.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    int count(int color, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        // The scan length equals the width, so the rectangle is read row by row into one packed
        // array.
        effects.buffer.getRGB(rgb, 0, width, x, y, width, height);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == color) {
                n++;
            }
        }
        return n;
    }

    boolean lit(int tile) {
        // A tile counts as lit when more than 1000 of its 1600 sampled pixels have the lit color.
        return count(TILE, TILE_AT[tile][0], TILE_AT[tile][1], 40, 40) > 1000;
    }

    /** Steps frames until the sequence has been shown and the player's turn begins. */
    void awaitInput() {
        // Phase 0 is the stretch where the sequence is being shown; any other value means the game
        // waits for guesses.
        while (effects.phase == 0) {
            frames(1);
        }
    }

    /** Waits until the sequence has been shown, then repeats it, the last tile wrong if asked. */
    void playRound(boolean lastWrong) {
        awaitInput();
        int length = effects.sequenceLength;
        for (int i = 0; i < length; i++) {
            int tile = effects.sequence[i];
            // A wrong guess uses the next tile code, wrapping 3 to 0, so it always differs from
            // the correct tile.
            press(TILE_KEYS[lastWrong && i == length - 1 ? (tile + 1) % 4 : tile]);
            // Twenty frames cover the echo of the guessed tile, which stays lit for at least 19
            // frames after the press.
            frames(20);
        }
    }

    /** From the menu, plays level 1 to the end of its intro. */
    void startGame() {
        press(KEY_NUM5);
        // The press draws one frame and 30 more reach the intro scene 1; the 31st switches to the
        // level scene 2.
        frames(31);
    }

    void playLevel() {
        // Each completed round adds one tile, so five rounds go from the starting length to the
        // target, e.g. 3 to 7 at low difficulty.
        for (int round = 0; round < 5; round++) {
            playRound(false);
        }
    }

    /** The "Fine" command, once the emulator has shown the canvas, which it does asynchronously. */
    Command fine() throws InterruptedException {
        // Polls for up to five seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrentUI() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return ((CommandUI) display.getCurrentUI().getCommandsUI().firstElement()).getCommand();
    }

    @Test
    public void startShowsBlinkingMenuOverTitleWithFine() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        // Gives the restarted loop and the emulator time to show the canvas.
        Thread.sleep(300);
        assertSame(effects, display.getCurrent());
        assertEquals("Fine", fine().getLabel());
        assertEquals(0, effects.sceneId);
        assertEquals(TITLE, pixel(0, 0));
        // Tracks the fewest and most white pixels over ten frames; if they differ, the blinking
        // entry was drawn and hidden in different frames.
        int least = Integer.MAX_VALUE, most = 0;
        for (int i = 0; i < 10; i++) {
            frames(1);
            int white = count(0xFFFFFFFF, 0, 0, 176, 176);
            least = Math.min(least, white);
            most = Math.max(most, white);
        }
        assertTrue("the selected entry blinks", least < most);
    }

    @Test
    public void menuSelectionStaysWithinEntriesAndFireOpensIt() {
        press(key(UP));
        assertEquals(1, effects.menuSelection);
        press(key(DOWN));
        // The two extra KEY_NUM8 presses exceed the entries below, so the selection stops at 3
        // instead of rising further.
        press(KEY_NUM8);
        press(KEY_NUM8);
        assertEquals(3, effects.menuSelection);
        press(KEY_NUM2);
        press(key(FIRE));
        assertEquals(5, effects.sceneId);
    }

    @Test
    public void difficultyLowShortensTheNextGamesSequences() {
        press(KEY_NUM8);
        press(KEY_NUM5);
        assertEquals(2, effects.difficultySelection);
        press(KEY_NUM2);
        press(KEY_NUM5);
        assertEquals(0, effects.sceneId);
        assertEquals(0, effects.difficulty);
        // Moves the selection back before startGame presses KEY_NUM5, so that press starts a game.
        press(KEY_NUM2);
        startGame();
        assertEquals(3, effects.sequenceLength);
        assertEquals(7, effects.targetLength);
    }

    @Test
    public void infoOpensAndFireReturnsToMenu() {
        press(KEY_NUM8);
        press(KEY_NUM8);
        press(KEY_NUM5);
        assertEquals(6, effects.sceneId);
        frames(5);
        assertTrue(count(0xFFFFFF00, 0, 0, 176, 176) > 0);
        press(KEY_NUM5);
        assertEquals(0, effects.sceneId);
    }

    @Test
    public void levelShowsSequenceEchoesGuessesAndLengthensRounds() {
        press(KEY_NUM5);
        frames(30);
        assertEquals(1, effects.sceneId);
        frames(1);
        assertEquals(2, effects.sceneId);
        // The clone keeps the flake positions as they were, whatever the next frames do to the
        // array.
        int[] snowY = (int[]) effects.snowY.clone();
        frames(11);
        // More than half of the top-left 10 by 10 corner shows the level 1 background.
        assertTrue(count(LEVEL1, 0, 0, 10, 10) > 50);
        int first = effects.sequence[0];
        for (int tile = 0; tile < 4; tile++) {
            assertEquals(tile == first, lit(tile));
        }
        assertFalse(java.util.Arrays.equals(snowY, effects.snowY));
        int length = effects.sequenceLength;
        awaitInput();
        press(TILE_KEYS[effects.sequence[0]]);
        // Together with the press's own frame, the guessed tile is still lit 20 frames after the
        // key went down.
        frames(19);
        assertTrue(lit(effects.sequence[0]));
        frames(1);
        for (int i = 1; i < length; i++) {
            press(TILE_KEYS[effects.sequence[i]]);
            frames(20);
        }
        // After the last correct guess the level goes on with one more tile, and phase 0 starts
        // showing it.
        assertEquals(2, effects.sceneId);
        assertEquals(length + 1, effects.sequenceLength);
        assertEquals(0, effects.phase);
    }

    @Test
    public void wrongFirstGuessEndsGameAndFireReturnsToTitle() {
        startGame();
        awaitInput();
        press(TILE_KEYS[(effects.sequence[0] + 1) % 4]);
        frames(20);
        assertEquals(4, effects.sceneId);
        press(KEY_NUM5);
        frames(1);
        assertEquals(0, effects.sceneId);
        assertEquals(TITLE, pixel(0, 0));
    }

    @Test
    public void wrongLastGuessOfLastRoundEndsGameNotLevel() {
        startGame();
        for (int round = 0; round < 4; round++) {
            playRound(false);
        }
        playRound(true);
        assertEquals(4, effects.sceneId);
        // The game-over scene lasts exactly 300 frames; the 301st returns to the menu, never to
        // the level-complete scene 8.
        frames(300);
        assertEquals(4, effects.sceneId);
        frames(1);
        assertEquals(0, effects.sceneId);
    }

    @Test
    public void completedLevelSnowsThenIntroducesNextLevel() {
        startGame();
        playLevel();
        assertEquals(8, effects.sceneId);
        frames(300);
        assertEquals(8, effects.sceneId);
        frames(1);
        assertEquals(1, effects.sceneId);
        assertEquals(2, effects.level);
        frames(32);
        assertTrue(count(LEVEL2, 0, 0, 10, 10) > 50);
        assertEquals(5, effects.sequenceLength);
        assertEquals(9, effects.targetLength);
    }

    @Test
    public void fifthLevelCompletedWinsThenReturnsToMenu() {
        startGame();
        for (int level = 1; level <= 5; level++) {
            playLevel();
            // 301 frames end the snowfall scene, and 31 more finish the next level's intro, which
            // is skipped after the fifth level.
            frames(301);
            if (level < 5) {
                frames(31);
            }
        }
        assertEquals(7, effects.sceneId);
        frames(1);
        // The first frame of the win scene paints its own background at the corner.
        assertEquals(0xFF007FFF, pixel(0, 0));
        frames(299);
        assertEquals(7, effects.sceneId);
        frames(1);
        assertEquals(0, effects.sceneId);
        frames(1);
        assertEquals(TITLE, pixel(0, 0));
    }

    @Test
    public void fineDestroysMidletAndEndsLoop() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        display.commandAction(fine(), effects);
        // Destroying cancels the emulator's event dispatcher, so a paint queued just before never
        // wakes serviceRepaints; the interrupt does, and the loop itself ignores it.
        effects.gameThread.interrupt();
        effects.gameThread.join(2000);
        assertFalse(effects.gameThread.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void resumeAfterPauseRunsTheLoopAgain() throws Exception {
        assertFalse(effects.gameThread.isAlive());
        // KEY_NUM5 is handled while paused, so the game starts without the loop; introTimer can
        // then only advance if startApp runs the loop again.
        press(KEY_NUM5);
        MIDletBridge.getMIDletAccess().startApp();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the loop to reach five intro frames on its own.
        while (effects.introTimer < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(effects, display.getCurrent());
        assertTrue(effects.introTimer >= 5);
    }

    @Test
    public void heldKeyActsOnceAndItsRepeatsDoNot() {
        effects.keyPressed(key(DOWN));
        frames(3);
        // Repeats of both the game-action key and KEY_NUM8 while the key is held must leave the
        // selection where the one press put it.
        effects.keyRepeated(key(DOWN));
        frames(3);
        effects.keyRepeated(KEY_NUM8);
        frames(3);
        effects.keyReleased(key(DOWN));
        assertEquals(2, effects.menuSelection);
    }
}

/*
 * Drives the main menu carousel and the screens behind it through the emulated phone. Help scrolls
 * line by line, about shows the version from the app properties, and statistics show the saved
 * totals. Options switch the sound, edit the contestant and reset the data after a confirmation.
 * Each test starts a fresh phone with the version property set, and open moves the carousel cell
 * by cell before pressing fire.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 3: the menus: the main carousel, help and about, statistics, options. */
public class MenuTest {
    private static Phone menu() {
        return new Phone("MIDlet-Version", "1.2.3").toMainMenu(0);
    }

    /** Moves the carousel to a cell of the main menu and opens it. */
    static void open(Phone p, int cell) {
        for (int i = 0; i < cell; i++) {
            // Each move waits 600 ms of frames so the carousel settles before the next press; the
            // cell reached must equal the one asked for.
            p.press(Phone.RIGHT).waitMs(600);
        }
        assertEquals(cell, GameScreen2.currentNode);
        // Two frames after fire let the opened screen fill its lines before the test reads them.
        p.press(Phone.FIRE).step(2);
    }

    @Test
    public void carouselMovesBothWays() {
        Phone p = menu();
        p.press(Phone.RIGHT).waitMs(600);
        assertEquals(1, GameScreen2.currentNode);
        // Moving changes currentNode only; menuState stays 0.
        assertEquals(0, GameScreen2.menuState);
        p.press(Phone.LEFT).waitMs(600);
        assertEquals(0, GameScreen2.currentNode);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        Phone p = menu();
        open(p, 1);
        assertEquals(4, GameScreen2.nodeIndex);
        assertEquals("THE GAME", GameScreen2.textLines[0]);
        assertTrue(GameScreen2.lineCount > 20);
        p.press(Phone.DOWN, 3);
        assertEquals(3, GameScreen2.lineScroll);
        p.press(Phone.UP);
        assertEquals(2, GameScreen2.lineScroll);
        p.press(Phone.RSK);
        assertEquals(0, GameScreen2.nodeIndex);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone p = menu();
        open(p, 4);
        assertEquals(8, GameScreen2.nodeIndex);
        assertTrue(Arrays.asList(GameScreen2.textLines).contains("Version 1.2.3"));
    }

    @Test
    public void statisticsShowTheSavedTotals() {
        Phone p = menu();
        open(p, 3);
        assertEquals(10, GameScreen2.nodeIndex);
        assertEquals("Winnings", GameScreen2.textLines[0]);
        // A fresh store gives $0 winnings and 0/0 on the second line.
        assertEquals("$0", GameScreen2.valueLines[0]);
        assertEquals("0/0", GameScreen2.valueLines[1]);
        p.press(Phone.RSK);
        assertEquals(0, GameScreen2.nodeIndex);
    }

    @Test
    public void optionsTurnTheSoundOnAndOff() {
        Phone p = menu();
        open(p, 2);
        assertEquals(3, GameScreen2.nodeIndex);
        // Options open on entry 11, the sound switch; since the prompt was answered No, the first
        // fire turns sound on and starts track 8, and the second turns it off.
        assertEquals(11, GameScreen2.currentNode);
        p.press(Phone.FIRE);
        assertTrue(GameScreen2.audioPlayer.isSoundOn());
        assertEquals(8, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        p.press(Phone.FIRE);
        assertFalse(GameScreen2.audioPlayer.isSoundOn());
    }

    @Test
    public void editedContestantIsSavedAndKeptAfterARestart() {
        Phone p = menu();
        open(p, 2);
        p.press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(6, GameScreen2.nodeIndex);
        // In the editor, right on the first line flips field 2 between 0 and 1, and right on the
        // second line steps field 3 modulo 3, so 2 becomes 0.
        int gender = GameScreen2.players[0][2];
        int look = GameScreen2.players[0][3];
        p.press(Phone.RIGHT);
        p.press(Phone.DOWN).press(Phone.RIGHT);
        assertEquals(1 - gender, GameScreen2.players[0][2]);
        assertEquals((look + 1) % 3, GameScreen2.players[0][3]);
        // The left soft key saves and returns to options (node 3); toMainMenu then restarts the
        // MIDlet on the same record store, so the changed values come back from the save.
        p.press(Phone.LSK);
        assertEquals(3, GameScreen2.nodeIndex);

        p.toMainMenu(0);
        assertEquals(1 - gender, GameScreen2.players[0][2]);
        assertEquals((look + 1) % 3, GameScreen2.players[0][3]);
    }

    @Test
    public void resetAsksFirstAndThenErasesTheData() {
        Phone p = menu();
        // A finished game of type 2 leaves a contestant and a nonzero money total at header offset
        // 18.
        p.newGame(2).playToEnd(true).press(Phone.RSK);
        open(p, 2);
        p.press(Phone.DOWN, 2).press(Phone.FIRE);
        assertEquals(11, GameScreen2.nodeIndex);
        // Reset first opens a confirmation at node 11; the right soft key backs out and keeps the
        // data.
        p.press(Phone.RSK);
        assertEquals(3, GameScreen2.nodeIndex);
        assertFalse(GameScreen2.noContestant);
        assertNotEquals(0, p.game.readIntBE(p.game.saveHeader, 18));

        // Confirming with the left soft key clears the contestant and the money at offset 18.
        p.press(Phone.DOWN, 2).press(Phone.FIRE).press(Phone.LSK);
        assertEquals(3, GameScreen2.nodeIndex);
        assertTrue(GameScreen2.noContestant);
        assertEquals(0, p.game.readIntBE(p.game.saveHeader, 18));
    }
}

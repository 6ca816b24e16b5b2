/*
 * Simulates an interruption during a clue by calling pauseApp, then shows the screen again. It
 * checks that the game stays paused with its timer frozen until the right soft key resumes it. It
 * also checks that hiding the menus stops the music and showing them starts it again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: phone interruptions: pauseApp and hiding the screen pause the game, showing it resumes. */
public class InterruptTest {
    /** What the game thread does once the screen has been visible again for 750 ms. */
    static void shown(Phone p) {
        p.midlet.startApp();
        p.game.handleAppState(2);
        p.game.handleAppState(5);
    }

    @Test
    public void interruptionPausesTheGameUntilTheContestantResumes() {
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        p.press(Phone.FIRE).until("the clue", 2000, () -> Phone.state() == 5);
        p.midlet.pauseApp();
        assertTrue(GameScreen2.gamePaused);
        assertEquals(5, GameScreen2.nodeIndex);
        int timer = GameScreen2.stateTimer;
        shown(p);
        // Ten seconds of frames leave state 5 and stateTimer unchanged, so showing the screen
        // again does not resume play by itself.
        p.waitMs(10000);
        assertEquals(5, Phone.state());
        assertEquals(timer, GameScreen2.stateTimer);

        p.press(Phone.RSK);
        assertFalse(GameScreen2.gamePaused);
        // Once resumed, 400 ms of frames move stateTimer past its frozen value.
        p.waitMs(400);
        assertTrue(GameScreen2.stateTimer > timer);
    }

    @Test
    public void hidingTheMenusStopsTheMusicAndShowingThemStartsIt() {
        Phone p = new Phone().toMainMenu(0, true);
        // With sound chosen, track 8 plays on the menus; hideNotify drops it to -1, and showing
        // the screen restores it.
        assertEquals(8, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        p.game.hideNotify();
        assertEquals(-1, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        shown(p);
        assertEquals(8, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
    }
}

/*
 * Checks that destroyApp, called at the main menu, tells the phone the MIDlet ended and sets the
 * sound player's stopped flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: leaving the game. */
public class ExitTest {
    @Test
    public void destroyAppStopsTheSoundAndEndsTheMidlet() throws Exception {
        Phone p = new Phone().toMainMenu(0);
        p.midlet.destroyApp(true);
        assertTrue(p.destroyed);
        assertTrue((Boolean) Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "stopped"));
    }
}

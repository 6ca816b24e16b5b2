/*
 * Walks a fresh start from the language list through loading, the sound prompt and both splash
 * screens to the main menu. At each step it checks the screen state, menu node, sound setting and
 * music track. A second test checks that answering No turns sound off and leaves no track playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start-up: the language list, loading, the sound prompt, the two splashes, the main menu. */
public class StartTest {
    @Test
    public void startsAtTheLanguageListThenLoadsAsksForSoundAndShowsTheMenu() {
        Phone p = new Phone().start();
        // A loadingProgress above 4 is awaited before the language names in historyEntries are
        // compared.
        p.until("language list", 2000, () -> GameScreen2.screenState == GameScreen2.P_INTRO && GameScreen2.loadingProgress > 4);
        assertArrayEquals(new String[] {"English", "Deutsch", "Español", "Italiano", "Français"}, GameScreen2.historyEntries);

        // LSK accepts the language, and loading (P_INIT) begins.
        p.press(Phone.LSK);
        assertEquals(GameScreen2.P_INIT, GameScreen2.screenState);
        p.until("sound prompt", 5000, () -> GameScreen2.screenState == GameScreen2.P_MENU);
        assertEquals(16, GameScreen2.nodeIndex);
        // One step lets prompt node 16 fill in its text lines.
        p.step(1);
        assertEquals("Turn on sound?", GameScreen2.textLines[0]);

        // Yes turns sound on and shows the first splash with track 9, then after 3 s the second
        // splash with no track, then after another 3 s the main menu with track 8.
        p.press(Phone.LSK);
        assertTrue(GameScreen2.audioPlayer.isSoundOn());
        assertEquals(GameScreen2.P_SPLASH1, GameScreen2.screenState);
        assertEquals("the jingle", 9, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        p.waitMs(3000);
        assertEquals(GameScreen2.P_SPLASH2, GameScreen2.screenState);
        assertEquals(-1, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        p.waitMs(3000);
        assertEquals(GameScreen2.P_MENU, GameScreen2.screenState);
        assertEquals(0, GameScreen2.nodeIndex);
        assertEquals("no saved game on a first start", 0, p.game.saveHeader[8]);
        assertEquals(8, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
        assertNotEquals("the menu is painted", 0, p.pixel(64, 100));
    }

    @Test
    public void answeringNoTurnsTheSoundOff() {
        Phone p = new Phone().toSoundPrompt(0);
        // Sound is switched on first, so answering No must really turn it off.
        GameScreen2.audioPlayer.setEnabled(true);
        p.press(Phone.RSK);
        assertFalse(GameScreen2.audioPlayer.isSoundOn());
        p.until("main menu", 8000, () -> GameScreen2.nodeIndex == 0);
        // With sound off, no track is playing once the main menu is reached.
        assertEquals(-1, Phone.get(SoundPlayer.class, GameScreen2.audioPlayer, "currentTrack"));
    }
}

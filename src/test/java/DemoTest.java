/*
 * Starts the demo setup from app properties (a 200 ms duration, a purchase URL and the demo flag).
 * It checks that play stops once the time is used and that nothing is saved. It also checks that
 * the buy entry hands the URL to the platform and ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the demo version (JAD Glu-Wap-Type 2 with the demo properties) keeps its limits. */
public class DemoTest {
    private static Phone demo() {
        return new Phone("Glu-Wap-Type", "2", "Glu-Demo-Enabled", "true", "Glu-Demo-URL", "http://localhost/buy",
            "ms-demoDuration", "200").toMainMenu(0);
    }

    @Test
    public void demoShowsItsTimeLimitStopsPlayWhenItRunsOutAndSavesNothing() throws Exception {
        Phone p = demo();
        // The demo menu starts on an extra entry at -1; one move right reaches cell 0.
        p.press(Phone.RIGHT).waitMs(600);
        assertEquals(0, GameScreen2.currentNode);
        p.press(Phone.FIRE);
        assertTrue(GameScreen2.demoNoticeOpen);
        assertEquals("0 seconds of play in the demo.", GameCanvas.demoLimitText);
        p.press(Phone.FIRE).press(Phone.LSK).press(Phone.FIRE);
        p.until("the game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME).step(5);
        assertFalse(GameScreen2.gamePaused);

        // A real 300 ms pause comes before stepping, longer than the 200 ms demo duration set for
        // this phone.
        Thread.sleep(300);
        p.step(2);
        assertTrue((Boolean) Phone.get(GameScreen2.class, null, "demoOver"));
        assertTrue(GameScreen2.gamePaused);
        p.press(Phone.RSK).until("the menu", 8000, () -> GameScreen2.screenState == GameScreen2.P_MENU);
        // Header byte 8 and byte 354 + 8 of record 0 stay zero, so the demo game left no saved
        // game.
        assertEquals(0, p.game.saveHeader[8]);
        assertEquals(0, p.game.readRecord(0)[354 + 8]);
    }

    @Test
    public void buyEntryOpensTheDemoUrlAndEndsTheMidlet() {
        Phone p = demo();
        assertEquals(-1, GameScreen2.currentNode);
        p.press(Phone.FIRE);
        assertEquals("http://localhost/buy", p.requestedUrl);
        assertTrue(p.destroyed);
    }
}

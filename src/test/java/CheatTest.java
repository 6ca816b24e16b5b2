/*
 * Checks the three cheat keys through the emulated phone: pound forces the next answer to count as
 * right, star forces it to count as wrong, and zero turns on the cheat money, each only when the
 * cheat property is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the cheat keys, when the JAD sets Glu-Cheats-Enable: true. */
public class CheatTest {
    @Test
    public void poundMakesEveryAnswerRightAndStarEveryAnswerWrong() {
        Phone p = GameTest.toBoard(new Phone("Glu-Cheats-Enable", "true").toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        int value = GameTest.selectedValue();
        p.press(Phone.POUND);
        // The wrong response still ends in state 7, the right-answer state, because pound was
        // pressed first.
        GameTest.buzzIn(p).answer(false).until("counted right", 1000, () -> Phone.state() == 7);
        assertEquals(value, Phone.money(0));

        GameTest.toBoard(p);
        GameTest.noDailyDouble();
        int second = GameTest.selectedValue();
        p.press(Phone.STAR);
        GameTest.buzzIn(p).answer(true).until("counted wrong", 1000, () -> Phone.state() == 8);
        // The first clue was won and the forced-wrong second lost, so a 200 clue and then a 400
        // clue leave -200.
        assertEquals(value - second, Phone.money(0));
    }

    @Test
    public void zeroShowsTheCheatStatistics() {
        Phone p = new Phone("Glu-Cheats-Enable", "true").toMainMenu(0);
        p.press('0');
        assertTrue(GameScreen2.cheatMoney);
        MenuTest.open(p, 3);
        // With cheat money on, the statistics screen shows -$999,999 on its first value line.
        assertEquals("-$999,999", GameScreen2.valueLines[0]);
    }

    @Test
    public void cheatKeysDoNothingWithoutTheProperty() {
        new Phone().toMainMenu(0).press(Phone.POUND).press(Phone.STAR).press('0');
        assertFalse(GameScreen2.cheatAlwaysRight || GameScreen2.cheatAlwaysWrong || GameScreen2.cheatMoney);
    }
}

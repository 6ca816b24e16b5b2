/*
 * Plays whole or partial games with computer contestants through the emulated phone, using
 * reflection to set selection and Daily Double fields and to read states, money and saved totals.
 * The static helpers drive the board: toBoard presses fire until it is the player's pick,
 * noDailyDouble or selectedIsDailyDouble fix the Daily Double, and buzzIn picks the clue and
 * buzzes in. The tests then answer and check money and the save header. Every helper works on
 * static fields, so it acts on whichever game the latest Phone started.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a game against the two computer contestants, from the game type to the statistics. */
public class GameTest {
    /**
     * Both goal fields at -1 keep the Daily Double off every cell, so the next clue is an ordinary
     * one whose value selectedValue predicts.
     */
    static void noDailyDouble() {
        Phone.set(GameScreen.class, null, "goalCol", -1);
        Phone.set(GameScreen.class, null, "goalRow", -1);
    }

    /** Makes the selected clue the Daily Double. */
    static void selectedIsDailyDouble() {
        // The cell index is column plus three times row, stored in goalCol alone; column 2, row 1
        // gives 5.
        int cell = (Integer) Phone.get(GameScreen.class, null, "selCol") + 3 * (Integer) Phone.get(GameScreen.class, null, "selRow");
        Phone.set(GameScreen.class, null, "goalCol", cell);
    }

    /** Makes the selected clue the Daily Double and picks it. */
    static Phone dailyDouble(Phone p) {
        selectedIsDailyDouble();
        // Fire picks the clue, and the Daily Double step is state 9, reached within 2 s of frames.
        return p.press(Phone.FIRE).until("daily double", 2000, () -> Phone.state() == 9);
    }

    static int selectedValue() {
        // Each row adds 200: row 0 gives 200, row 2 gives 600.
        return ((Integer) Phone.get(GameScreen.class, null, "selRow") + 1) * 200;
    }

    /** Round intro, board and categories are skipped with fire up to the board, where you pick. */
    static Phone toBoard(Phone p) {
        // Any frame that is not the player's own pick in state 3 gets a fire press, which skips
        // intros and also passes the opponents' turns; after 20 s of frames it fails.
        return p.until("your pick", 20000, () -> {
            if (Phone.state() == 3 && !GameScreen2.opponentTurn) {
                return true;
            }
            p.press(Phone.FIRE);
            return false;
        });
    }

    /** Picks the selected clue and buzzes in. */
    static Phone buzzIn(Phone p) {
        // The first fire picks the clue and waits for state 5; the second buzzes in, and state 6
        // is the four responses that answer() works on.
        p.press(Phone.FIRE).until("the clue", 2000, () -> Phone.state() == 5);
        p.press(Phone.FIRE);
        return p.until("the responses", 1000, () -> Phone.state() == 6);
    }

    @Test
    public void rightAnswerWinsTheValueAndWrongAnswerLosesIt() {
        Phone p = toBoard(new Phone().toMainMenu(0).newGame(0));
        assertEquals(3, GameScreen2.playerCount);
        noDailyDouble();
        int value = selectedValue();
        buzzIn(p).answer(true).until("right", 1000, () -> Phone.state() == 7);
        assertEquals(value, Phone.money(0));

        toBoard(p);
        noDailyDouble();
        int second = selectedValue();
        buzzIn(p).answer(false).until("wrong", 1000, () -> Phone.state() == 8);
        assertEquals(value - second, Phone.money(0));
    }

    @Test
    public void computerContestantBuzzesInWhenYouWaitAndWinsOrLoses() {
        Phone p = toBoard(new Phone().toMainMenu(0).newGame(0));
        noDailyDouble();
        GameScreen2.players[1][10] = 100;
        int value = selectedValue();
        p.press(Phone.FIRE).until("a computer contestant's answer", 8000, () -> Phone.state() == 7 || Phone.state() == 8);
        int acting = (Integer) Phone.get(GameScreen.class, null, "actingPlayer");
        assertTrue(acting > 0);
        // The computer contestant that answered gains the value on state 7 or loses it on state 8,
        // while the player, who never buzzed, stays at zero.
        assertEquals(Phone.state() == 7 ? value : -value, Phone.money(acting));
        assertEquals(0, Phone.money(0));
    }

    @Test
    public void dailyDoubleWagerIsRaisedUpToTheRoundsLimit() {
        Phone p = dailyDouble(toBoard(new Phone().toMainMenu(0).newGame(0)));
        p.press(Phone.FIRE);
        assertEquals(12, Phone.state());
        // The wager starts at 5, and the first right press raises it to 100; twenty more presses
        // stop at 1000, this round's limit, which is then won in full.
        assertEquals(5, GameScreen2.players[0][15]);
        p.press(Phone.RIGHT);
        assertEquals(100, GameScreen2.players[0][15]);
        p.press(Phone.RIGHT, 20);
        assertEquals(1000, GameScreen2.players[0][15]);
        p.press(Phone.FIRE).press(Phone.FIRE).until("the responses", 1000, () -> Phone.state() == 6);
        p.answer(true).until("right", 1000, () -> Phone.state() == 7);
        assertEquals(1000, Phone.money(0));
    }

    @Test
    public void gameGoesThroughBothRoundsAndTheFinalToTheSummaryAndStatistics() {
        Phone p = new Phone().toMainMenu(0).newGame(0).playToEnd(true);
        int total = Phone.money(0);
        assertTrue(GameScreen2.players[0][23] > GameScreen2.players[0][22]);
        assertEquals(18, GameScreen2.nodeIndex);
        p.step(2);
        // Two more frames fill the summary, whose first value line is the final money formatted by
        // formatMoney.
        assertEquals(p.game.formatMoney(total), GameScreen2.valueLines[0]);
        assertEquals(6, GameScreen2.lineCount);
        byte[] header = p.game.saveHeader;
        // The header holds big-endian ints: offset 18 the total money, 22 and 26 counters that are
        // 1 after one game, 42 and 38 the player's fields 17 and 18, and 58 a count that is 1
        // here.
        assertEquals(total, p.game.readIntBE(header, 18));
        assertEquals(1, p.game.readIntBE(header, 22));
        assertEquals(1, p.game.readIntBE(header, 26));
        assertEquals(GameScreen2.players[0][17], p.game.readIntBE(header, 42));
        assertEquals(GameScreen2.players[0][18], p.game.readIntBE(header, 38));
        assertEquals(1, p.game.readIntBE(header, 58));
        assertEquals(4, p.game.gamesLeft);
        int answered = GameScreen2.players[0][17];

        p.press(Phone.LSK).until("the next game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        // Play again resets field 17 for the new game, while offset 42 keeps adding both games'
        // values and offset 26 reaches 2.
        assertEquals(0, GameScreen2.players[0][17]);
        p.playToEnd(true);
        assertEquals(2, p.game.readIntBE(p.game.saveHeader, 26));
        assertEquals(answered + GameScreen2.players[0][17], p.game.readIntBE(p.game.saveHeader, 42));
    }

    @Test
    public void lowestScorerPicksFirstInDoubleJeopardyAndTheFinalIsNoDailyDouble() {
        // Play stops when one shot is left, and contestant 2 gets 100000 money, so that contestant
        // cannot be the lowest scorer when stage 1 begins.
        Phone p = new Phone().toMainMenu(0).newGame(0)
                .playUntil(true, () -> (Integer) Phone.get(GameScreen.class, null, "shotsLeft") == 1);
        GameScreen2.players[2][12] = 100000;
        p.playUntil(true, () -> (Integer) Phone.get(GameScreen.class, null, "stage") == 1);
        for (int i = 0; i < 3; i++) {
            // The contestant who picks first in stage 1 has no more money than any of the three.
            assertTrue(Phone.money(GameScreen2.activePlayer) <= Phone.money(i));
        }

        // Play stops at the final's response step (state 20, outside a round), and the selected
        // clue is marked as Daily Double to show that a right final answer leaves field 20
        // unchanged.
        p.playUntil(true, () -> Phone.state() == 20 && !(Boolean) Phone.get(GameScreen.class, null, "inRound"));
        int dailyDoublesRight = GameScreen2.players[0][20];
        selectedIsDailyDouble();
        p.answer(true).until("right", 1000, () -> Phone.state() == 21);
        assertEquals(dailyDoublesRight, GameScreen2.players[0][20]);
    }

    @Test
    public void finalTimeRunningOutAfterAWrongLastClueIsNoResponse() {
        // Play stops at the player's own pick on the last clue of stage 1; that clue is then
        // answered wrong, so the final follows a wrong last clue.
        Phone p = new Phone().toMainMenu(0).newGame(0).playUntil(true, () -> Phone.state() == 3 && !GameScreen2.opponentTurn
                && (Integer) Phone.get(GameScreen.class, null, "stage") == 1 && (Integer) Phone.get(GameScreen.class, null, "shotsLeft") == 1);
        noDailyDouble();
        GameScreen2.players[1][10] = 100;
        buzzIn(p).answer(false).until("wrong", 1000, () -> Phone.state() == 8);
        // No final answer is given; up to 9 s of frames pass until state 21, and the player's
        // field 13 then reads 4.
        p.playUntil(true, () -> Phone.state() == 20).until("the results", 9000, () -> Phone.state() == 21);
        assertEquals(4, GameScreen2.players[0][13]);
    }

    @Test
    public void soloGameHasNoOpponents() {
        Phone p = new Phone().toMainMenu(0).newGame(1);
        // Game type 1 has a single contestant: its summary has 4 lines, offset 26 stays 0 and
        // offset 34 records its money.
        assertEquals(1, GameScreen2.playerCount);
        p.playToEnd(true).step(2);
        assertEquals(4, GameScreen2.lineCount);
        assertEquals(0, p.game.readIntBE(p.game.saveHeader, 26));
        assertEquals(Phone.money(0), p.game.readIntBE(p.game.saveHeader, 34));
    }

    /** Plays the season's five games, each to its summary, with Play again after the first four. */
    static Phone playSeason(Phone p) {
        // Games 1 to 4 end with Play again on the left soft key; the fifth is left at its summary.
        for (int game = 1; game < 5; game++) {
            p.playToEnd(true).press(Phone.LSK).until("the next game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        }
        return p.playToEnd(true);
    }

    @Test
    public void seasonOfFiveGamesEndsInTheGameOverDialog() {
        Phone p = playSeason(new Phone().toMainMenu(0).newGame(2));
        // After five games, gamesLeft and offset 58 are 0; the left soft key opens the season-over
        // dialog, and pressing it again starts a new season of 5 with offset 18 cleared.
        assertEquals(0, p.game.gamesLeft);
        assertEquals(0, p.game.readIntBE(p.game.saveHeader, 58));
        p.press(Phone.LSK);
        assertTrue((Boolean) Phone.get(GameScreen2.class, null, "seasonOver"));
        assertEquals(GameScreen2.P_MENU, GameScreen2.screenState);

        p.press(Phone.LSK);
        assertFalse((Boolean) Phone.get(GameScreen2.class, null, "seasonOver"));
        assertEquals(5, p.game.gamesLeft);
        assertEquals(2, GameScreen2.nodeIndex);
        assertEquals(0, p.game.readIntBE(p.game.saveHeader, 18));
    }
}

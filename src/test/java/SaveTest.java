/*
 * Quits a game through the in-game menu, restarts, continues it and checks what comes back: money,
 * state, player count, the first category, shots left, a daily double, a final result saved twice,
 * and a computer's wager. It also checks that choosing a new game over a saved one asks first, and
 * that a new season is stored for the next start. GameScreen2.nodeIndex names the menu node on
 * screen, so key presses are checked node by node. quitGame and continueGame are the shared steps
 * most tests chain as continueGame(quitGame(p)).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: pausing and quitting inside a game, the saved game, and continuing it after a restart. */
public class SaveTest {
    @Test
    public void quitGameIsSavedAndContinuedAfterARestart() {
        // One right answer moves the game off its start, so the save has money and a used clue to
        // bring back.
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        GameTest.buzzIn(p).answer(true).until("right", 1000, () -> Phone.state() == 7);
        GameTest.toBoard(p);
        int money = Phone.money(0);
        String category = (String) ((Object[]) Phone.get(GameScreen.class, null, "stageNames"))[0];

        // RSK pauses the game at menu node 5, two DOWNs and FIRE reach the quit confirmation at
        // node 30, and LSK confirms it.
        p.press(Phone.RSK);
        assertTrue(GameScreen2.gamePaused);
        assertEquals(5, GameScreen2.nodeIndex);
        p.press(Phone.DOWN, 2).press(Phone.FIRE);
        assertEquals(30, GameScreen2.nodeIndex);
        p.press(Phone.LSK).until("the menu", 8000, () -> GameScreen2.screenState == GameScreen2.P_MENU && GameScreen2.nodeIndex == 0);
        // Byte 8 of the save header marks a saved game: 1 after quitting, 0 on a first start.
        assertEquals(1, p.game.saveHeader[8]);

        // After the restart, FIRE on Play opens node 7, and the next FIRE continues.
        p.toMainMenu(0).press(Phone.FIRE);
        assertEquals(7, GameScreen2.nodeIndex);
        p.press(Phone.FIRE).until("the saved game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        assertEquals(money, Phone.money(0));
        // State 3 is the board, and 14 shots are left after one clue, where a new game has 15.
        assertEquals(3, Phone.state());
        assertEquals(3, GameScreen2.playerCount);
        assertEquals(category, ((Object[]) Phone.get(GameScreen.class, null, "stageNames"))[0]);
        assertEquals(14, Phone.get(GameScreen.class, null, "shotsLeft"));

        // Quitting and continuing at a daily double must return to state 9, and RSK must still
        // pause there.
        continueGame(quitGame(GameTest.dailyDouble(p)));
        assertEquals(9, Phone.state());
        p.press(Phone.RSK);
        assertTrue(GameScreen2.gamePaused);
        assertEquals(5, GameScreen2.nodeIndex);

        // RSK closes the pause menu, the game is played out, and LSK starts the next game.
        p.press(Phone.RSK).playToEnd(true).press(Phone.LSK);
        p.until("the next game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        assertTrue(GameScreen2.players[1][9] >= 45);
    }

    @Test
    public void newGameOverASavedOneAsksFirst() {
        Phone p = quitGame(GameTest.toBoard(new Phone().toMainMenu(0).newGame(0)));
        // FIRE opens Play, and DOWN then FIRE asks for a new game, which over a save shows node
        // 26, while RSK backs out to node 7.
        p.press(Phone.FIRE).press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(26, GameScreen2.nodeIndex);
        p.press(Phone.RSK);
        assertEquals(7, GameScreen2.nodeIndex);
        // Choosing a new game and confirming with LSK reaches node 2, and FIRE there starts a
        // fresh game in state 0 with all 15 shots.
        p.press(Phone.DOWN).press(Phone.FIRE).press(Phone.LSK);
        assertEquals(2, GameScreen2.nodeIndex);
        p.press(Phone.FIRE).until("the new game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        assertEquals(0, Phone.state());
        assertEquals(15, Phone.get(GameScreen.class, null, "shotsLeft"));
    }

    @Test
    public void finalResultSavedTwiceTakesYourWagerOffOnlyOnce() {
        // RIGHT sets the final wager to 100, and play runs until the results show player 0.
        Phone p = new Phone().toMainMenu(0).newGame(0).playUntil(true, () -> Phone.state() == 18).press(Phone.RIGHT);
        p.playUntil(true, () -> Phone.state() == 21 && (Integer) Phone.get(GameScreen.class, null, "actingPlayer") == 0);
        // Saving twice must leave player 0's saved money at the pre-final amount less the 100
        // wager, taken off once.
        int beforeFinal = Phone.money(0) - 100;
        p.game.autosave();
        p.game.autosave();
        assertEquals(beforeFinal, p.game.readIntBE(p.game.readRecord(0), 54 + 12 * 4));
    }

    @Test
    public void finalResultsContinuedShowEachContestantOnce() {
        Phone p = new Phone().toMainMenu(0).newGame(0).playUntil(true, () -> Phone.state() == 20);
        // Money is seeded at 3000, 2000 and 1500, only the third player wagers (1500), and a
        // Random whose nextInt returns 0 fixes the outcome.
        int[] money = {3000, 2000, 1500};
        for (int i = 0; i < 3; i++) {
            GameScreen2.players[i][12] = money[i];
            GameScreen2.players[i][15] = i == 2 ? 1500 : 0;
        }
        Phone.set(GameScreen2.class, null, "random", new java.util.Random() { public int nextInt() { return 0; } });
        p.answer(true).until("the results", 2000, () -> Phone.state() == 21);
        continueGame(quitGame(p));
        java.util.Set<Object> shown = new java.util.HashSet<>();
        // State 21 shows one contestant's result per FIRE. After continuing, three distinct
        // players must be shown, and player 2's won 1500 wager brings them to 3000.
        while (Phone.state() == 21) {
            shown.add(Phone.get(GameScreen.class, null, "actingPlayer"));
            p.press(Phone.FIRE);
        }
        assertEquals(3, shown.size());
        assertEquals(3000, Phone.money(2));
    }

    @Test
    public void computersDailyDoubleWagerIsKeptWhenContinued() {
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        GameTest.buzzIn(p).answer(true).until("right", 1000, () -> Phone.state() == 7);
        // Giving player 2 (index 1) 3000 and the turn makes the computer pick next, and the
        // selection is then forced to a daily double.
        GameScreen2.players[1][12] = 3000;
        GameScreen2.activePlayer = 1;
        p.press(Phone.FIRE).until("Player 2 picks", 2000, () -> Phone.state() == 3 && GameScreen2.opponentTurn);
        GameTest.selectedIsDailyDouble();
        p.press(Phone.FIRE).until("the wager is announced", 8000, () -> Phone.state() == 12);
        // The announced wager in column 15 must survive quit and continue: the computer's money
        // after responding differs from 3000 by exactly that wager, up or down.
        int wager = GameScreen2.players[1][15];
        continueGame(quitGame(p));
        p.press(Phone.FIRE).until("Player 2 responds", 12000, () -> Phone.state() == 7 || Phone.state() == 8);
        assertEquals(wager, Math.abs(Phone.money(1) - 3000));
    }

    @Test
    public void newSeasonStartedInEditContestantIsStoredForTheNextStart() {
        // After a full season, RSK and the second main menu entry open edit contestant, and DOWN
        // then FIRE start a new season at node 6 with 5 games left.
        Phone p = GameTest.playSeason(new Phone().toMainMenu(0).newGame(0)).press(Phone.RSK);
        MenuTest.open(p, 2);
        p.press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(6, GameScreen2.nodeIndex);
        assertEquals(5, p.game.gamesLeft);

        // The next game must begin with player 0's money back at 0.
        GameTest.toBoard(p.toMainMenu(0).newGame(0));
        assertEquals(0, GameScreen2.players[0][12]);
    }

    /** In a game: Menu, Quit Game, Yes, until the main menu. */
    static Phone quitGame(Phone p) {
        p.press(Phone.RSK).press(Phone.DOWN, 2).press(Phone.FIRE).press(Phone.LSK);
        return p.until("the menu", 8000, () -> GameScreen2.screenState == GameScreen2.P_MENU && GameScreen2.nodeIndex == 0);
    }

    /** A new start: Play, Continue, until the saved game. */
    static Phone continueGame(Phone p) {
        // toMainMenu restarts the phone, the first FIRE opens Play, and the second picks Continue.
        p.toMainMenu(0).press(Phone.FIRE).press(Phone.FIRE);
        return p.until("the saved game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
    }
}

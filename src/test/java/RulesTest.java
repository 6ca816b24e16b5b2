/*
 * Drives the game through the Phone harness and checks its rules by reading static fields of
 * GameScreen2 and private members reached through Phone.get. The rules covered are clue-file byte
 * offsets per game, the final wager's bounds, a clue nobody buzzes on, a computer's wrong
 * response, the sine and cosine tables, text wrapping and clipping, and the save record's byte
 * layout. Each test builds a fresh Phone and reaches a known state by key presses and waits, then
 * asserts on state codes from Phone.state(). Because GameScreen2's fields are static, some tests
 * seed players' columns directly before acting.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The rules the jobs rest on: clue-text offsets, wagers, the computer contestants, the save record. */
public class RulesTest {
    /** Bytes of the first n games of a clue file: 38 lines each. */
    private static int gameBytes(int games) throws Exception {
        List<String> lines = LanguageTest.data("clues_en.txt");
        int bytes = 0;
        for (int i = 0; i < 38 * games; i++) {
            bytes += lines.get(i).getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return bytes;
    }

    @Test
    public void eachNewGameReadsTheNextGameOfTheClueTextButAQuickGameDoesNotMoveOn() throws Exception {
        Phone p = new Phone().toMainMenu(0).newGame(2);
        // A first game starts reading at offset 0 and has no next offset set yet.
        assertEquals(0, p.game.clueOffset);
        assertEquals(0, p.game.nextClueOffset);
        // Restarting through these keys leaves clueOffset at 0, while nextClueOffset now points
        // just past the first 38-line game.
        p.playToEnd(true).press(Phone.RSK).press(Phone.FIRE).press(Phone.FIRE);
        p.until("the game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        assertEquals(0, p.game.clueOffset);
        assertEquals(gameBytes(1), p.game.nextClueOffset);
        // Moving on with LSK reads from the second game's start, and the next offset advances by
        // one more game.
        p.playToEnd(true).press(Phone.LSK).until("the game", 8000, () -> GameScreen2.screenState == GameScreen2.P_GAME);
        assertEquals(gameBytes(1), p.game.clueOffset);
        assertEquals(gameBytes(2), p.game.nextClueOffset);
        // The save header keeps both offsets as big-endian ints at bytes 10 and 14.
        assertEquals(gameBytes(1), p.game.readIntBE(p.game.saveHeader, 10));
        assertEquals(gameBytes(2), p.game.readIntBE(p.game.saveHeader, 14));
        assertEquals(LanguageTest.data("clues_en.txt").get(38), ((Object[]) Phone.get(GameScreen.class, null, "stageNames"))[0]);
    }

    @Test
    public void finalWagerIsBoundedByYourMoneyAndAllInBetsItAll() {
        // State 18 is the final wager, and column 15 of a player's row holds the wager.
        Phone p = new Phone().toMainMenu(0).newGame(0).playUntil(true, () -> Phone.state() == 18);
        int money = Phone.money(0);
        assertEquals(0, GameScreen2.players[0][15]);
        // LEFT at zero leaves the wager at zero, while RIGHT raises it by 100.
        p.press(Phone.LEFT);
        assertEquals(0, GameScreen2.players[0][15]);
        p.press(Phone.RIGHT);
        assertEquals(100, GameScreen2.players[0][15]);
        // DOWN then FIRE sets the wager to all of player 0's money and moves on to state 19.
        p.press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(money, GameScreen2.players[0][15]);
        assertEquals(19, Phone.state());
    }

    @Test
    public void whenNobodyBuzzesTheCorrectResponseIsShownAndNoMoneyChanges() {
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        // Column 10 set to -1 for both computers, with no press from player 0, lets the clue run
        // out to state 14.
        GameScreen2.players[1][10] = -1;
        GameScreen2.players[2][10] = -1;
        p.press(Phone.FIRE).until("time's up", 9000, () -> Phone.state() == 14);
        // All three start with 0, so a zero sum shows nobody gained or lost money.
        assertEquals(0, Phone.money(0) + Phone.money(1) + Phone.money(2));
        // The clue index is 5 times the column plus the row, so column 2, row 3 gives 13, and
        // entry 0 of that detail row is the correct response.
        int clue = 5 * (Integer) Phone.get(GameScreen.class, null, "selCol") + (Integer) Phone.get(GameScreen.class, null, "selRow");
        String correct = ((String[][]) Phone.get(GameScreen.class, null, "detailTable"))[clue][0];
        assertTrue(GameScreen2.defaultText.endsWith("... " + correct));
    }

    @Test
    public void computerThatAnswersWrongNeverRepeatsAWrongResponse() {
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        // The computers' columns 9 and 10 are seeded so that, after player 0 answers wrong, a
        // computer buzzes in and also answers wrong.
        for (int i = 1; i < 3; i++) {
            GameScreen2.players[i][9] = -100;
            GameScreen2.players[i][10] = 100;
        }
        GameTest.buzzIn(p).answer(false).until("wrong", 1000, () -> Phone.state() == 8);
        p.press(Phone.FIRE).until("a computer's wrong answer", 9000,
            () -> Phone.state() == 8 && (Integer) Phone.get(GameScreen.class, null, "actingPlayer") > 0);
        int computer = (Integer) Phone.get(GameScreen.class, null, "actingPlayer");
        // Column 13 records the response each gave: the computer's must be set and must differ
        // from the human's.
        assertTrue(GameScreen2.players[computer][13] > 0);
        assertNotEquals(GameScreen2.players[0][13], GameScreen2.players[computer][13]);
    }

    @Test
    public void cosineLeadsTheSineByAQuarterTurn() {
        // Each pair checks that cos(x) equals sin(x + 90), including 330 + 90 wrapping round to
        // 60.
        assertEquals(GameScreen2.sinDegrees(90), GameScreen2.cosDegrees(0));
        assertEquals(GameScreen2.sinDegrees(270), GameScreen2.cosDegrees(180));
        assertEquals(GameScreen2.sinDegrees(60), GameScreen2.cosDegrees(330));
    }

    @Test
    public void emptyStringInATextRangeWrapsAndFontTextKeepsTheClip() {
        Phone p = new Phone().toMainMenu(0);
        p.game.wrapText(62, 62, 16); // in the menus, every other call only shows "Please Wait..."
        String[] about = p.game.wrapText(62, 62, 16);
        // The range 61 to 62 starts with an empty string, and it must wrap to the same lines as 62
        // alone, again compared on the matching call of each pair.
        p.game.wrapText(61, 62, 16);
        assertArrayEquals(about, p.game.wrapText(61, 62, 16));

        Graphics g = p.screen.getGraphics();
        g.setClip(10, 20, 30, 40);
        // Drawing text must hand back the clip set before it, so its width stays 30 and its height
        // 40.
        new BitmapFont("font_normal").drawText(g, "Jeopardy".toCharArray(), 0, 8, 12, 22, -1, -1, -1, -1, 0);
        assertEquals(30, g.getClipWidth());
        assertEquals(40, g.getClipHeight());
    }

    @Test
    public void saveRecordHoldsTheGameAndTheHeaderAtTheirOffsets() {
        Phone p = GameTest.toBoard(new Phone().toMainMenu(0).newGame(0));
        GameTest.noDailyDouble();
        GameTest.buzzIn(p).answer(true).until("right", 1000, () -> Phone.state() == 7);
        // Menu, Quit Game, Yes writes the save record.
        p.press(Phone.RSK).press(Phone.DOWN, 2).press(Phone.FIRE).press(Phone.LSK);
        byte[] record = p.game.readRecord(0);
        // Layout traced by these asserts: player rows of 25 big-endian ints (100 bytes) start at
        // byte 54, so player 0's money in column 12 sits at 54 + 48 = 102 and player 1's column 9
        // at 154 + 36 = 190, while single-byte fields follow from byte 354.
        assertEquals(416, record.length);
        assertEquals(0, record[3]);
        assertEquals(3, record[4]);
        assertEquals(Phone.money(0), p.game.readIntBE(record, 54 + 12 * 4));
        assertEquals(GameScreen2.players[1][9], p.game.readIntBE(record, 54 + 100 + 9 * 4));
        // Bytes 362 and 363 hold 1 and 4, and byte 355 keeps player 0's column 3 as one byte.
        assertEquals(1, record[354 + 8]);
        assertEquals(4, record[354 + 9]);
        assertEquals(GameScreen2.players[0][3], record[354 + 1]);
    }
}

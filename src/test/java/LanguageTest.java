/*
 * Goes through each of the five languages on the list and compares the game's strings and first
 * category with the source data files. It also checks that a language keeps its game in its own
 * record and that money is formatted per language.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: the language chosen on the list gives its strings, its clues and its own saved game. */
public class LanguageTest {
    /**
     * Reads a data file from the source tree as UTF-8 lines, the data the game's text is compared
     * against.
     */
    static List<String> data(String file) throws IOException {
        return Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8);
    }

    /**
     * Returns the text after the first tab on the line that begins with the id and a tab, or null
     * when no line has that id; a line of 16, a tab and a text gives that text.
     */
    static String string(String language, int id) throws IOException {
        for (String line : data("strings_" + language + ".txt")) {
            if (line.startsWith(id + "\t")) {
                return line.substring(line.indexOf('\t') + 1);
            }
        }
        return null;
    }

    @Test
    public void eachLanguageShowsItsOwnStringsAndClues() throws IOException {
        String[] codes = {"en", "de", "es", "it", "fr"};
        for (int language = 0; language < codes.length; language++) {
            Phone p = new Phone().toMainMenu(language);
            // Each language's index equals its position on the list, reached with that many down
            // presses.
            assertEquals(language, GameScreen2.languageIndex);
            assertEquals(string(codes[language], 16), GameCanvas.readString(16));
            p.newGame(0);
            Object[] categories = (Object[]) Phone.get(GameScreen.class, null, "stageNames");
            // The first category name must equal the first line of that language's clues file.
            assertEquals(data("clues_" + codes[language] + ".txt").get(0), categories[0]);
        }
    }

    @Test
    public void eachLanguageKeepsItsGameInItsOwnRecord() throws Exception {
        new Phone().toMainMenu(2).newGame(0);
        // After a new game in language 2, record 3 has its saved-game byte at 354 + 8 set, while
        // record 1 keeps 0.
        RecordStore store = RecordStore.openRecordStore("jeopardy_0", false);
        assertEquals(1, store.getRecord(3)[354 + 8]);
        assertEquals(0, store.getRecord(1)[354 + 8]);
        store.closeRecordStore();
    }

    @Test
    public void frenchPutsTheAmountBeforeTheDollarSign() {
        // Language 4 puts the amount first, then a space and the dollar sign; language 0 puts the
        // minus, then the dollar sign, then the amount.
        assertEquals("1,200 $", new Phone().toMainMenu(4).game.formatMoney(1200));
        assertEquals("-$1,200", new Phone().toMainMenu(0).game.formatMoney(-1200));
    }
}

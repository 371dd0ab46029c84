/*
 * Works the main menu's options, name entry, records, help, credits and exit question on the
 * running MIDlet. It checks the GameCanvas and Menu statics and the save record. The tests share
 * one MIDlet set up once for the class, so each test returns to the main menu, screen 7. Some also
 * check that the menu cursor is left on the entry just used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's jobs, each started from the main menu and ending back on it.
 */
public class MenuJobsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Reads the name as ten two-byte chars, 20 bytes in all, and trims the padding. A "bG" saved
     * in the ten-char field therefore reads back as "bG".
     */
    private static String savedName(DataInputStream record) throws Exception {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            name.append(record.readChar());
        }
        return name.toString().trim();
    }

    @Test
    public void optionsToggleSoundAndCycleTheLanguageWhichIsSaved() throws Exception {
        // Options is screen 8 with menu type 3, and FIRE on its first row toggles the sound.
        Phone.choose(1);
        Phone.waitForScreen(8);
        assertEquals(3, Menu.menuType);
        boolean muted = SoundPlayer.muted;
        Phone.press(Phone.FIRE);
        assertEquals(!muted, SoundPlayer.muted);
        byte language = GameCanvas.language;
        Phone.choose(1);
        // Languages cycle through five, so language 4 wraps to 0.
        byte next = (byte) ((language + 1) % 5);
        assertEquals(next, GameCanvas.language);
        assertEquals(next, Menu.language);
        assertEquals(Menu.texts[next][0][next], Menu.texts[Menu.language][0][GameCanvas.language]);
        DataInputStream record = Phone.savedRecord();
        // The language is the byte at offset 2 of the save record.
        record.skipBytes(2);
        assertEquals(next, record.readByte());
        // Row 3 leaves options, and the main menu cursor comes back on Options, row 1.
        Phone.choose(3);
        Phone.waitForScreen(7);
        assertEquals(1, Menu.selected);
    }

    @Test
    public void nameEntryTypesByMultiTapDeletesAndSavesOnlyANonEmptyName() throws Exception {
        Phone.choose(1);
        Phone.waitForScreen(8);
        // Options row 2 opens name entry, screen 17.
        Phone.choose(2);
        Phone.waitForScreen(17);
        // "2" twice is "b", "#" switches to capitals, "3" is "D", "*" deletes it, "4" is "G".
        Phone.pressAll(new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM3,
            Canvas.KEY_STAR, Canvas.KEY_NUM4});
        assertEquals("bG", GameCanvas.panel.text);
        // "#" again switches to digits, where a repeated key adds the digit again.
        Phone.pressAll(new int[]{Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM5});
        assertEquals("bG55", GameCanvas.panel.text);
        Phone.pressAll(new int[]{Canvas.KEY_STAR, Canvas.KEY_STAR});
        assertEquals("bG", GameCanvas.panel.text);
        // The left soft key stores the name, goes back to options and writes the name from offset
        // 11 of the record.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(8);
        assertEquals("bG", GameCanvas.playerName);
        DataInputStream record = Phone.savedRecord();
        record.skipBytes(11);
        assertEquals("bG", savedName(record));

        // The options cursor is still on row 2, so FIRE reopens name entry with the saved two
        // chars in the box.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
        Phone.pressAll(new int[]{Canvas.KEY_STAR, Canvas.KEY_STAR});
        assertEquals("", GameCanvas.panel.text);
        // An empty name is refused: the left soft key keeps screen 17.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(17, GameCanvas.screenState);
        // The right soft key leaves without saving, so the typed "5" is dropped and "bG" stays.
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8);
        assertEquals("bG", GameCanvas.playerName);
        Phone.choose(3);
        Phone.waitForScreen(7);
    }

    @Test
    public void recordsShowTheSixListsAndReturnToTheMenu() throws Exception {
        // Records is screen 10; its right soft key goes back with the cursor still on row 2.
        Phone.choose(2);
        Phone.waitForScreen(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        assertEquals(2, Menu.selected);
    }

    @Test
    public void helpStepsThroughEightPagesAndLeavesPastEitherEnd() throws Exception {
        Phone.choose(3);
        Phone.waitForScreen(11);
        // Only the first five chars are compared, because the dialog holds the page text split
        // into lines.
        assertEquals(GameCanvas.helpPages[0].substring(0, 5), GameCanvas.dialog.lines[0].substring(0, 5));
        for (int page = 1; page < 8; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, GameCanvas.helpPage);
        }
        assertEquals(GameCanvas.helpPages[7].substring(0, 5), GameCanvas.dialog.lines[0].substring(0, 5));
        // RIGHT past page 7 leaves help; further down, LEFT on page 0 does the same.
        Phone.press(Phone.RIGHT);
        Phone.waitForScreen(7);
        assertEquals(3, Menu.selected);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        Phone.press(Phone.LEFT);
        Phone.waitForScreen(7);
    }

    @Test
    public void creditsScrollUpByThemselvesAndTheRightSoftKeyReturns() throws Exception {
        // Credits, row 5, is screen 13. Its text scrolls by itself, which shows as originY going
        // below 221 and then lower again.
        Phone.choose(5);
        Phone.waitForScreen(13);
        Phone.waitFor("the text to move up", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.dialog.originY < 221;
            }
        });
        final short before = GameCanvas.dialog.originY;
        assertTrue(before < 221);
        Phone.waitFor("the text to move further up", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.dialog.originY < before;
            }
        });
        assertTrue(GameCanvas.dialog.originY < before);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
    }

    @Test
    public void exitQuestionGoesBackToTheMenuOnTheRightSoftKey() throws Exception {
        // From the main menu the right soft key asks the exit question, screen 19, and its own
        // right soft key answers no.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(19);
        assertEquals(GameCanvas.notices[0].substring(0, 3), GameCanvas.dialog.lines[0].substring(0, 3));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        assertTrue(!GameCanvas.exitRequested);
    }
}

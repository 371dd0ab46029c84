/*
 * Follows a first run from the first logo through the language and sound choices and loading to
 * the main menu. The menu has seven rows, with New Game selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunGoesThroughLogosLanguageSoundAndLoadingToTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(1, GameCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        // DOWN moves the language choice to 1 before FIRE confirms it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
        assertEquals(1, GameCanvas.language);
        // The left soft key on the sound question turns sound on.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(6);
        Phone.waitFor("the end of loading", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.subState == -1;
            }
        });
        assertEquals(false, SoundPlayer.muted);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
        assertEquals(7, Menu.texts[Menu.language][Menu.menuType].length);
        assertEquals("New Game", Menu.texts[Menu.language][Menu.menuType][Menu.selected]);
    }
}

/*
 * Checks on the emulated phone that the exit question's left soft key ends the MIDlet and sets the
 * exit flag.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void leftSoftKeyOnTheExitQuestionEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.choose(6);
        Phone.waitForScreen(19);
        Phone.press(Phone.SOFT_LEFT);
        // Ending shows as the emulator no longer reporting this game's MIDlet as the current one.
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GameMIDlet.midlet;
            }
        });
        assertTrue(GameCanvas.exitRequested);
    }
}

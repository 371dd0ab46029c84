/*
 * Checks the main menu's SMS box, where the number is typed as digits and the left soft key sends
 * only with nine of them. A sent message shows up on standard output, so the test captures it and
 * restores the console at the end.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SmsTest {

    @Test
    public void leftSoftKeySendsTheTextToANineDigitNumberOnly() throws Exception {
        Phone.startToMenu();
        PrintStream console = System.out;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true));
        try {
            Phone.choose(4);
            Phone.waitForScreen(18);
            // With only eight digits typed, the send below must print nothing.
            Phone.pressAll(new int[]{Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7});
            Phone.press(Phone.SOFT_LEFT);
            Thread.sleep(1000);
            assertEquals("", sent.toString());
            Phone.pressAll(new int[]{Canvas.KEY_NUM8, Phone.SOFT_LEFT});
            Phone.waitFor("the message", new Phone.Condition() {
                public boolean holds() {
                    return sent.toString().endsWith("\n");
                }
            });
            assertEquals("sms://612345678 " + GameCanvas.smsTexts[1] + System.getProperty("line.separator"),
                    sent.toString());
            assertEquals(-1, sent.toString().indexOf('/', "sms://".length()));
            // A tenth digit does not fit; the box opened again still takes digits.
            Phone.press(Canvas.KEY_NUM9);
            assertEquals("612345678", GameCanvas.panel.text);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(7);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(18);
            // With the cursor still on row 4, FIRE reopens the box, which starts empty.
            Phone.press(Canvas.KEY_NUM5);
            assertEquals("5", GameCanvas.panel.text);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(7);
        } finally {
            System.setOut(console);
        }
    }
}

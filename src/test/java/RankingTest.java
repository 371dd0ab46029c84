/*
 * Starts ScoreServer on a free loopback port and routes the game's HTTP requests there through the
 * JVM proxy properties. It then drives the online ranking from the records screen. One test
 * registers a player, uploads scores and browses the lists. The other points the proxy at a closed
 * port to reach the error dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online ranking from the records screen, through ScoreCanvas and the stand-in score server
 * reached as the HTTP proxy.
 */
public class RankingTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Binding port 0 lets the system pick a free port. Closing the socket leaves that number for
     * the server, or in the second test for nothing at all.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Ranking is screen 16, where sub-state 6 shows a list and sub-state 20 the error dialog.
     */
    private static void waitForSubState(final int subState) throws Exception {
        Phone.waitFor("sub-state " + subState, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 16 && GameCanvas.subState == subState;
            }
        });
    }

    @Test
    public void rankingRegistersUploadsFlaggedScoresAndShowsEachList() throws Exception {
        int port = freePort();
        ScoreServer.main(new String[]{String.valueOf(port)});
        useProxy(port);
        GameCanvas.playerName = "ana";
        // Player number 0 means not yet registered, so the upload starts with alta.php; the flags
        // mark games 0 and 3 for upload.
        GameCanvas.playerId = 0;
        GameCanvas.scores[0] = 7;
        GameCanvas.scoreFlags[0] = 1;
        GameCanvas.scores[3] = 4;
        GameCanvas.scoreFlags[3] = 1;
        Phone.choose(2);
        Phone.waitForScreen(10);
        Phone.press(Phone.SOFT_LEFT);
        waitForSubState(6);
        // The first name the server registers gets number 1.
        assertEquals(1, GameCanvas.playerId);
        assertArrayEquals(new byte[6], GameCanvas.scoreFlags);
        assertEquals(0, GameCanvas.rankingList);
        assertEquals(1, GameCanvas.rankings.length);
        // Each row holds rank, player number, name and score, as view.php answers them.
        assertArrayEquals(new String[]{"1", "1", "ana", "7"}, GameCanvas.rankings[0]);
        // LEFT steps back through the lists and wraps from 0 to 5, so three presses reach list 3.
        Phone.press(Phone.LEFT);
        waitForSubState(6);
        assertEquals(5, GameCanvas.rankingList);
        assertEquals(0, GameCanvas.rankings.length);
        Phone.press(Phone.LEFT);
        waitForSubState(6);
        Phone.press(Phone.LEFT);
        waitForSubState(6);
        assertEquals(3, GameCanvas.rankingList);
        assertArrayEquals(new String[]{"1", "1", "ana", "4"}, GameCanvas.rankings[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
    }

    @Test
    public void unreachableServerShowsTheErrorDialogAndTheGameGoesOn() throws Exception {
        useProxy(freePort());
        GameCanvas.playerId = 0;
        Phone.choose(2);
        Phone.waitForScreen(10);
        Phone.press(Phone.SOFT_LEFT);
        waitForSubState(20);
        // A failed connection leaves the player unregistered.
        assertEquals(0, GameCanvas.playerId);
        assertEquals(GameCanvas.errorText.substring(0, 10), GameCanvas.dialog.lines[0].substring(0, 10));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);
        Phone.choose(2);
        Phone.waitForScreen(10);
    }
}

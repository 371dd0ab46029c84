/*
 * Plays through the Phone helpers against the live GameCanvas statics. One test pauses River
 * mid-play and works the pause menu, and the other lets a seeded REMIX run on with nobody playing.
 * Both start on the main menu, which the class sets up once, and both end back on it, because the
 * game state carries over from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, in GameCanvas: pausing and game over.
 */
public class GameRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void pauseFreezesTheClockAndItsMenuTogglesSoundShowsHelpAndResumes() throws Exception {
        // Row 2 of the game list is River, started on Easy.
        Phone.startGame(2, false);
        Phone.waitFor("a second of play", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.elapsedMs >= 1000;
            }
        });
        // The right soft key pauses play; sub-state 2 is the pause and 1 is play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 2;
            }
        });
        final long frozen = GameCanvas.elapsedMs;
        assertTrue(frozen >= 1000);
        boolean muted = SoundPlayer.muted;
        Phone.choose(1);
        assertEquals(!muted, SoundPlayer.muted);
        // Help opens over the pause. LEFT on its first page leaves help and returns to screen 0
        // with play still paused.
        Phone.choose(2);
        Phone.waitForScreen(11);
        Phone.press(Phone.LEFT);
        Phone.waitForScreen(0);
        assertEquals(2, GameCanvas.subState);
        // The pause lasts over a second, so counting it would break the bound checked below.
        Thread.sleep(1000);
        assertEquals(frozen, GameCanvas.elapsedMs);
        // Item 0 of the pause menu resumes play.
        Phone.choose(0);
        assertEquals(1, GameCanvas.subState);
        Phone.waitFor("the clock to run again", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.elapsedMs != frozen;
            }
        });
        assertTrue(GameCanvas.elapsedMs >= frozen);
        // The clock picks up from the frozen value, so it stays within a second of it instead of
        // jumping past the paused time.
        assertTrue(GameCanvas.elapsedMs < frozen + 1000);
        Phone.pauseAndExit();
    }

    @Test
    public void gameOverKeepsAHigherBestScoreUnflaggedInTheRemixList() throws Exception {
        // With this seed REMIX's first draw is Hospital, which soon misses while nobody plays.
        GameCanvas.random = new Random(5);
        // A best of 1000 is preset on the REMIX list. The run ends below it, so the stored best
        // and its zero flag stay, and Hospital's list 1 is left untouched as well.
        GameCanvas.scores[5] = 1000;
        Phone.startGame(5, false);
        assertTrue(Phone.scene() instanceof FireScene);
        // Game over returns to the main menu, screen 7.
        Phone.waitForScreen(7);
        assertEquals(1000, GameCanvas.scores[5]);
        assertEquals(0, GameCanvas.scoreFlags[5]);
        assertEquals(0, GameCanvas.scores[1]);
        assertEquals(0, GameCanvas.scoreFlags[1]);
    }
}

/*
 * Starts each of the six game list rows through Phone and checks how each scene reacts to keys,
 * reading its private fields by reflection. All tests share one MIDlet that the class sets up
 * once. Every test except Circus leaves by pauseAndExit, back on the main menu. Circus ends at
 * game over, which also brings back the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each game started from the main menu through the game list and Easy/Hard, played by its keys.
 */
public class GamesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void circusPlaysUntilNoLivesAreLeftAndRecordsTheScore() throws Exception {
        // Row 0 is Circus on Easy.
        Phone.startGame(0, false);
        assertTrue(Phone.scene() instanceof BallPuzzle);
        // The cursor starts on the middle of three places, 1, and stops at 0 and at 2 however many
        // presses go past them.
        assertEquals(1, Phone.number("cursor"));
        Phone.pressAll(new int[]{Phone.LEFT, Phone.LEFT});
        assertEquals(0, Phone.number("cursor"));
        Phone.pressAll(new int[]{Phone.RIGHT, Phone.RIGHT, Phone.RIGHT});
        assertEquals(2, Phone.number("cursor"));
        // After this press the test stops playing and only waits for game over to bring back the
        // main menu.
        Phone.press(Phone.LEFT);
        Phone.waitForScreen(7);
        int best = GameCanvas.scores[0];
        assertTrue(best > 0);
        // Flag 1 marks a new score; RankingTest shows that flags are cleared once the scores are
        // uploaded.
        assertEquals(1, GameCanvas.scoreFlags[0]);
        // The score is saved at game over, and a new start reads it back with its flag.
        java.io.DataInputStream record = Phone.savedRecord();
        // The record holds a ten-char name from offset 11, and each char takes two bytes. So 11 +
        // 20 = 31 is where game 0's score int starts.
        record.skipBytes(31);
        assertEquals(best, record.readInt());
        // The statics are cleared first, which proves that the values come back from the record
        // and not from memory.
        GameCanvas.scores[0] = 0;
        GameCanvas.scoreFlags[0] = 0;
        // readSave is private and static, so it is made accessible and then invoked with a null
        // target.
        java.lang.reflect.Method readSave = GameCanvas.class.getDeclaredMethod("readSave");
        readSave.setAccessible(true);
        readSave.invoke(null);
        assertEquals(best, GameCanvas.scores[0]);
        assertEquals(1, GameCanvas.scoreFlags[0]);
    }

    @Test
    public void hospitalMovesAcrossThreePlacesAndAMissCostsALife() throws Exception {
        // Row 1 is Hospital; selectedPiece -1 means no piece is held at the start.
        Phone.startGame(1, false);
        GameScreen scene = Phone.scene();
        assertTrue(scene instanceof FireScene);
        assertEquals(-1, Phone.number("selectedPiece"));
        // Three RIGHT presses leave the lane at 2, and LEFT steps it back by one.
        Phone.pressAll(new int[]{Phone.RIGHT, Phone.RIGHT, Phone.RIGHT});
        assertEquals(2, Phone.number("lane"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.number("lane"));
        Phone.waitForMissAndRestart();
        assertEquals(2, Phone.lives());
        // The restart keeps the same scene object instead of building a new one.
        assertSame(scene, Phone.scene());
        Phone.pauseAndExit();
    }

    @Test
    public void riverWalksToTheFarBankAndScores() throws Exception {
        // Row 2 is River, this time on Hard, which plays on three lanes.
        Phone.startGame(2, true);
        assertTrue(Phone.scene() instanceof TurtleScreen);
        assertTrue(Phone.scene().isThreeLanes());
        Phone.waitFor("a bonus at the far bank", new Phone.Condition() {
            public boolean holds() {
                try {
                    // The condition presses RIGHT on even steps only, which walks across while it
                    // polls. A score of 5 marks the far bank, and reflection errors are wrapped
                    // because holds cannot throw checked exceptions.
                    if (Phone.number("step") % 2 == 0) {
                        Phone.press(Phone.RIGHT);
                    }
                    return Phone.scene().getScore() == 5;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.pauseAndExit();
    }

    @Test
    public void factoryWorkersClimbAndDropAndABrokenPackageCostsALife() throws Exception {
        // Row 3 is Factory.
        Phone.startGame(3, false);
        assertTrue(Phone.scene() instanceof FactoryScreen);
        Phone.pressAll(new int[]{Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT});
        // Three LEFT presses put the left worker on level 2, and one RIGHT press puts the right
        // worker on level 1.
        assertEquals(2, Phone.number("leftLevel"));
        assertEquals(1, Phone.number("rightLevel"));
        // The chars '7' and '9' have the same values as the KEY_NUM7 and KEY_NUM9 codes. Together
        // with UP they bring both workers down to level 0.
        Phone.pressAll(new int[]{Phone.UP, '7', '9'});
        assertEquals(0, Phone.number("leftLevel"));
        assertEquals(0, Phone.number("rightLevel"));
        Phone.waitForMissAndRestart();
        assertEquals(2, Phone.lives());
        Phone.pauseAndExit();
    }

    @Test
    public void jungleClimbsAndWalks() throws Exception {
        // Row 4 is Jungle: UP and DOWN move stepIndex by one, and RIGHT moves it from 0 to 2.
        Phone.startGame(4, false);
        assertTrue(Phone.scene() instanceof JungleGame);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.number("stepIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.number("stepIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.number("stepIndex"));
        // The piece that hit is taken out at the restart, and each lane count still matches.
        Phone.waitForMissAndRestart();
        // Pausing stops scene updates, so the lanes array and the lane counts are read from one
        // settled state.
        Phone.pause();
        Counter[][] lanes = (Counter[][]) Phone.field(Phone.scene(), "lanes");
        assertEquals(lanes[0].length, Phone.number("countLane0"));
        assertEquals(lanes[1].length, Phone.number("countLane1"));
        Phone.pauseAndExit();
    }

    @Test
    public void remixSwitchesToAnotherGameAfterTwentySeconds() throws Exception {
        // With this seed REMIX's first draw is River, which costs no life while nobody plays.
        GameCanvas.random = new Random(4);
        // Row 5 is REMIX, which runs in auto mode and switches to another scene after about twenty
        // seconds.
        Phone.startGame(5, false);
        final GameScreen first = Phone.scene();
        assertTrue(first instanceof TurtleScreen);
        assertTrue(GameCanvas.autoMode);
        long start = System.currentTimeMillis();
        Phone.waitFor("the next game", new Phone.Condition() {
            public boolean holds() {
                try {
                    GameScreen scene = Phone.scene();
                    // The next game counts only once a different scene is set and playing in
                    // sub-state 1.
                    return scene != null && scene != first && GameCanvas.subState == 1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Checking for 19000 ms rather than 20000 leaves room for timing slack around the switch.
        assertTrue(System.currentTimeMillis() - start >= 19000);
        assertTrue(!(Phone.scene() instanceof TurtleScreen));
        // The game switched to starts with a time limit of 980.
        assertEquals(980, Phone.scene().getTimeLimit());
        assertNotSame(first, Phone.scene());
        Phone.pauseAndExit();
    }
}

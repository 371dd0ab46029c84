/*
 * Runs a five-lane timing game: the owner calls start, then update and paint repeatedly, with
 * keyPressed steering. The player's position step runs 0 to 11: 0 is home, each even stop 2 to 10
 * faces one lane, and odd values are moves in progress. Each lane holds up to four Step items that
 * climb one step per lane update; an item passing step 4 marks its lane occupied until the next
 * update removes it. Stopping at an occupied lane sets state to 1, while reaching the far end
 * during a break and then returning home scores 5 each time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TurtleScreen extends GameScreen {

    /**
     * Per player step 0 to 11, added to PATH_OFFSETS to place the FORMATS[1] sprite that paint
     * draws while running is set.
     */
    private static final int[][] FRONT_OFFSETS = new int[][]{
        {-18, 2}, {-2, -8}, {-8, -5}, {0, -13},
        {-5, -12}, {-3, -13}, {-2, -12}, {-7, -14},
        {-3, -13}, {-6, -10}, {10, 1}, {15, 1},
    };

    /**
     * Per lane, added to WAIT_OFFSETS for the FORMATS[1] sprite and for paintShells queue 1 while
     * state is 1.
     */
    private static final int[][] SHELL_OFFSETS = new int[][]{
        {-1, -21}, {-6, -22}, {-9, -23}, {-12, -22},
        {-7, -21},};

    /**
     * Every drawn position is this base plus a table offset, and yShift is also added to every y.
     */
    public static final int xBase = GameCanvas.panelX, yBase = GameCanvas.screenBottom * 5 / 8;

    /**
     * Actor position per player step, indexed 0 to 11 like FRAMES and FRONT_OFFSETS. The per-lane
     * tables below have five rows: WAIT_OFFSETS places the actor at currentLane while state is 1,
     * and paintLanes uses ACTIVE_OFFSETS for free lanes and IDLE_OFFSETS for occupied ones.
     */
    private static final int[][] PATH_OFFSETS = new int[][]{
        {-81, -61}, {-72, -72}, {-68, -53},
        {-42, -69}, {-39, -57}, {-14, -70},
        {-10, -58}, {20, -68}, {21, -55},
        {44, -68}, {47, -51}, {54, -65}
    },
    WAIT_OFFSETS = new int[][]{
        {-76, 25}, {-42, 38}, {-11, 38}, {21, 38}, {54, 35}
    },
    IDLE_OFFSETS = new int[][]{
        {-69, -12}, {-42, -12}, {-8, -12}, {24, -12}, {56, -12}
    },
    ACTIVE_OFFSETS = new int[][]{
        {-69, -20}, {-38, -20}, {-8, -20}, {24, -20}, {54, -20}
    };

    /**
     * Single x, y pairs: FINAL_OFFSETS for the sprite drawn while showHelper is set, HEAD_OFFSETS
     * for the sprite drawn while onBreak is set.
     */
    private static final int[] FINAL_OFFSETS = new int[]{
        -101, -60
    },
    HEAD_OFFSETS = new int[]{
        74, -60
    };

    /** Per lane, the position of an item at each of its steps. */
    private static final int[][][] FRAME_OFFSETS = new int[][][]{
        {{-83, 62}, {-81, 50}, {-77, 34}, {-74, 21}, {-71, 5}, {-71, 6}},
        {{-48, 62}, {-47, 49}, {-43, 34}, {-43, 22}, {-40, 5}, {-40, 7}},
        {{2, 63}, {1, 49}, {2, 34}, {1, 21}, {2, 5}, {2, 7}},
        {{35, 63}, {33, 49}, {33, 35}, {33, 21}, {34, 5}, {34, 7}},
        {{65, 63}, {65, 49}, {63, 34}, {62, 21}, {64, 5}, {64, 7}}
    };

    /**
     * Indexed [paintQueue][lane][i]: the two points where paintShells draws the FORMATS[4] sprite,
     * relative to WAIT_OFFSETS and, for queue 1, also SHELL_OFFSETS.
     */
    private static final int[][][][] SHELL_FRAMES = new int[][][][]{
        {
            {{-1, -5}, {15, -7}},
            {{-2, -4}, {10, -9}},
            {{-2, -4}, {10, -9}},
            {{-1, -5}, {15, -7}},
            {{-1, -5}, {15, -7}}
        },
        {
            {{-3, -8}, {3, -15}},
            {{1, -11}, {8, -18}},
            {{1, -11}, {8, -18}},
            {{-3, -8}, {3, -15}},
            {{-3, -8}, {3, -15}}
        }
    };

    /**
     * Per player step, {row, column} into IMAGE_SECTIONS with a 1-based column; paint subtracts
     * one, so step 4's {1, 7} selects IMAGE_SECTIONS[1][6].
     */
    public static final byte[][] FRAMES = new byte[][]{
        {0, 1}, {0, 3}, {0, 6}, {0, 4}, {1, 7}, {0, 5}, {0, 7}, {1, 5}, {1, 5}, {1, 3}, {1, 6}, {1, 1}
    };

    /**
     * Top-left corners of the 30 by 42 actor cells in actorImage: column c of row r sits at (35c,
     * 42r).
     */
    public static final int[][][] IMAGE_SECTIONS = new int[][][]{
        {{0, 0}, {35, 0}, {70, 0}, {105, 0}, {140, 0}, {175, 0}, {210, 0}, {245, 0}},
        {{0, 42}, {35, 42}, {70, 42}, {105, 42}, {140, 42}, {175, 42}, {210, 42}, {245, 42}}
    };

    /**
     * Source rectangles {x, y, width, height} in objectImage, grouped by sprite: [0] the per-lane
     * sprite of paintLanes, [1] two frames of the running sprite, [2] four item frames, [4] the
     * shell sprite. The paint methods cast these values to byte.
     */
    public static final byte[][][] FORMATS = new byte[][][]{
        {{0, 0, 19, 31}},
        {{88, 0, 30, 19}, {58, 0, 30, 19}},
        {{19, 13, 20, 12}, {39, 13, 19, 12}, {39, 0, 18, 13}, {19, 0, 20, 13}},
        {{84, 17, 12, 9}, {96, 17, 12, 9}, {84, 26, 12, 11}, {96, 26, 12, 11}},
        {{118, 0, 9, 22}}
    };

    /**
     * Static, so one vertical shift applies to every instance's drawing.
     */
    public static int yShift = 0;

    /**
     * Shared by all instances; the constructor loads each only while it is null, and release
     * clears them.
     */
    public static Image backgroundImage, actorImage, objectImage;

    /**
     * 1 after start with triple set, else 0; isThreeLanes reads it.
     */
    private byte mode;
    private int currentLane;
    /**
     * running is cleared by the bonus at step 11 and set again when the player, moving back,
     * reaches home. laneFree[i] is false from when an item of lane i passes step 4 until the next
     * update of that lane removes it.
     */
    private boolean running, laneFree[] = new boolean[]{
        true, true, true, true, true
    };

    /**
     * New items enter at index 0 and removeItem drops the last index, so the highest index holds
     * the oldest item of a lane.
     */
    private Step lanes[][];
    /**
     * The beat, 0 to 4 within each five-beat round, at which each lane gets its update.
     */
    private byte[] laneTargets;
    /**
     * Indexes the 12-row step tables, so it must stay within 0 to 11.
     */
    private int step;
    /**
     * Direction set by keyPressed, 2 forward and 0 back; it persists, so advance keeps moving that
     * way.
     */
    private byte input;
    /**
     * Millisecond values: lastMoveTime paces lane beats, timeLimit sets the overall pace, and
     * waitLimit is the length of each break phase.
     */
    private long lastMoveTime, timeLimit, waitLimit, breakStart, breakTime;
    private boolean onBreak;
    private int score;

    /**
     * cycles counts beats; cycleIndex is the current beat 0 to 4 of a round.
     */
    private int cycles;
    private int cycleIndex;

    /**
     * Time each lane last became occupied.
     */
    private long laneTimes[];

    /**
     * scratchLane is working storage for sortLanes; moveInterval is how long each odd transit step
     * lasts, half of timeLimit.
     */
    private Step[] scratchLane;
    private long moveInterval, lastStepTime;

    /**
     * Drops the shared images, so a later constructor reloads them, and this instance's lanes, so
     * it must not be updated or painted afterwards.
     */
    public final void release() {
        backgroundImage = null;
        actorImage = null;
        objectImage = null;
        lanes = null;
        System.gc();
    }

    /**
     * Must be followed by start before update, because start creates laneTimes and waitStarts,
     * which update uses.
     */
    public TurtleScreen() throws Exception {
        currentLane = 0;

        lanes = new Step[5][0];
        laneTargets = new byte[5];
        // All false after construction, so no lane updates during the first five-beat round;
        // update sets them all true when cycleIndex wraps.
        pendingSpawn = new boolean[5];

        spawnCredits = new int[5];

        randomizeTargets();
        queued = 0;
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/tortugas/tortugas_fondo.png");
            }
            if (actorImage == null) {
                actorImage = Image.createImage("/tortugas/tortugas_personajes.png");
            }
            if (objectImage == null) {
                objectImage = Image.createImage("/tortugas/tortugas_objetos.png");
            }
        } catch (Exception e) {
            // Any load failure is rethrown as a plain Exception without the original cause.
            throw new Exception();
        }
    }

    /**
     * A zero minScore keeps the current score and sets the goal to 25; any other value sets both
     * goal and score to it. triple selects mode 1 with difficulty 1, else mode 0 with difficulty
     * 3, which widens the score gap between spawn credits in addScore.
     */
    public final void start(boolean triple, long limit, int minScore) throws Exception {
        if (minScore == 0) {
            scoreGoal = 25;
        } else {
            scoreGoal = minScore;
            score = scoreGoal;
        }

        cycleIndex = 0;
        cycles = 0;
        laneTimes = new long[5];
        waitStarts = new long[5];

        timeLimit = limit;
        if (triple) {
            mode = 1;
            difficulty = 1;
        } else {
            mode = 0;
            difficulty = 3;
        }
        for (int i = 0; i < 5; i++) {
            waitStarts[i] = System.currentTimeMillis();
        }
        lastMoveTime = System.currentTimeMillis();
        step = 0;
        idleStart = System.currentTimeMillis();
        onBreak = false;
        breakTime = System.currentTimeMillis();
        // Each break phase lasts twice timeLimit plus a random extra; timeLimit 1000 with an extra
        // of 2000 gives 4000 ms off, then 4000 ms on.
        waitLimit = timeLimit * 2 + GameCanvas.randomInt(5000);
        state = 0;

        // A transit step takes half the time limit, and update's lane beat a fifth of it.
        moveInterval = timeLimit / 2;
        lastStepTime = System.currentTimeMillis();
        lastSpawnTime = System.currentTimeMillis();

        running = true;
        showHelper = true;
    }

    /**
     * Gives each lane a random beat and clears its spawn credits.
     */
    private void randomizeTargets() {
        for (int i = 0; i < 5; i++) {
            laneTargets[i] = (byte) GameCanvas.randomInt(5);
            spawnCredits[i] = 0;
        }
    }

    private boolean pendingSpawn[];

    /**
     * Credits one random lane; updateLane spends the credit on a new item when fewer than five are
     * queued across all lanes.
     */
    private void addSpawnCredit() {
        byte lane;
        lane = (byte) GameCanvas.randomInt(5);
        spawnCredits[lane]++;
    }

    /**
     * Inserts the item at the front of the lane and counts it in queued. A lane already holding 4
     * items is left unchanged.
     */
    private void addItem(byte lane, Step item) {
        Step tempItems[];

        if (lanes[lane].length < 4) {
            tempItems = new Step[lanes[lane].length + 1];

            // Copying to offset 1 leaves index 0 free for the new item.
            System.arraycopy(lanes[lane], 0, tempItems, 1, lanes[lane].length);

            tempItems[0] = item;

            lanes[lane] = new Step[tempItems.length];

            System.arraycopy(tempItems, 0, lanes[lane], 0, tempItems.length);
            queued++;
        }
    }

    /**
     * Drops the last index, the oldest item. A one-element lane becomes empty and queued falls by
     * one either way, so it is to be called only on a non-empty lane.
     */
    private void removeItem(int lane) {
        Step tempItems[];

        if (lanes[lane].length > 1) {
            tempItems = new Step[lanes[lane].length - 1];

            System.arraycopy(lanes[lane], 0, tempItems, 0, lanes[lane].length - 1);
            lanes[lane] = new Step[tempItems.length];
            System.arraycopy(tempItems, 0, lanes[lane], 0, tempItems.length);
            queued--;
        } else {
            lanes[lane] = new Step[0];
            queued--;
        }
    }

    /**
     * Returns a new array without the last element, leaving the argument unchanged; length 0 or 1
     * yields an empty array.
     */
    private static Step[] withoutLast(Step[] items) {
        Step[] shortened;

        if (items.length > 1) {
            shortened = new Step[items.length - 1];
            System.arraycopy(items, 0, shortened, 0, items.length - 1);
            Step[] out = new Step[shortened.length];

            System.arraycopy(shortened, 0, out, 0, shortened.length);
            return out;
        } else {
            return new Step[0];
        }
    }
    private int queued;
    private long lastSpawnTime;
    private boolean showHelper;
    private long idleStart;
    private boolean[] waiting = new boolean[]{
        false, false, false, false, false
    };
    private int[] spawnCredits;
    private boolean bonusActive;
    private long bonusStart;
    private boolean[] served = new boolean[]{
        false, false, false, false, false
    };
    private int difficulty;

    /**
     * Does nothing unless state is 0. Each call moves the player, toggles the break and handles
     * waits, while lane updates come in beats of timeLimit / 5 ms. After the first round, each
     * round of five beats updates each lane once, at its laneTargets beat; with timeLimit 1000,
     * beats are 200 ms apart and a lane with target 3 updates on the fourth beat of every round.
     */
    public final void update() {
        if (state == 0) {
            updateBreak();
            advance();
            updateWaits();

            long elapsed;
            int interval = (int) (timeLimit / 5);
            if ((elapsed = System.currentTimeMillis() - lastMoveTime) >= interval) {
                cycles++;
                for (int i = 0; i < 5; i++) {
                    if (cycleIndex == laneTargets[i] && pendingSpawn[i]) {
                        updateLane(i);
                        pendingSpawn[i] = false;
                    }
                }

                cycleIndex++;
                if (cycleIndex >= 5) {
                    cycleIndex = 0;
                    for (int i = 0; i < 5; i++) {
                        pendingSpawn[i] = true;
                    }
                }

                // Timed from now rather than from the previous beat, so a late call pushes back
                // all later beats.
                lastMoveTime = System.currentTimeMillis();
            }
        }
    }

    private int scoreGoal;

    /**
     * First ends waits older than 500 ms, marking their lanes served. Then an even stop 2 to 10
     * maps to lane step / 2 - 1, so step 6 gives lane 2. An occupied lane ends play by setting
     * state 1 with currentLane there; a free lane starts one wait per visit, since served blocks a
     * second one until advance clears it on the next move.
     */
    private void updateWaits() {
        long elapsed;
        int laneIndex;

        for (int i = 0; i < waiting.length; i++) {
            elapsed = System.currentTimeMillis() - waitStarts[i];
            if (waiting[i] && elapsed >= 500) {
                waiting[i] = false;
                served[i] = true;
            }
        }

        if (step != 0 && step % 2 == 0) {
            laneIndex = step / 2 - 1;
            if (!laneFree[laneIndex]) {
                currentLane = laneIndex;
                state = 1;
            } else if (waiting[laneIndex] == true || served[laneIndex] == true) {
            } else {
                waitStarts[laneIndex] = System.currentTimeMillis();
                waiting[laneIndex] = true;
            }
        }
    }

    private long[] waitStarts;

    /**
     * Walks items from the oldest. An item at step 5 or above in an occupied lane is removed and
     * frees the lane; an item at step 4 moves to 5 and occupies the lane; lower items advance by
     * one. So an item needs six lane updates from step 0 to leave, and its lane stays occupied for
     * one round.
     */
    private void updateLane(int lane) {
        if (lanes[lane].length > 0) {
            for (int i = lanes[lane].length - 1; i >= 0; i--) {
                if (laneFree[lane] == false && lanes[lane][i].step >= 5) {
                    laneFree[lane] = true;
                    removeItem(lane);
                    // Freed lanes add at most one spawn credit per 3000 ms.
                    if (System.currentTimeMillis() - lastSpawnTime > 3000) {
                        addSpawnCredit();
                        lastSpawnTime = System.currentTimeMillis();
                    }
                } else if (lanes[lane][i].step == 4) {
                    lanes[lane][i].advance();
                    laneFree[lane] = false;
                    laneTimes[lane] = System.currentTimeMillis();
                } else if (lanes[lane][i].step < 4) {
                    lanes[lane][i].advance();
                }
            }
        }

        // queued counts items across all lanes, capping the total at five; if addItem refuses a
        // fifth item in one lane, the credit is still spent.
        if (spawnCredits[lane] > 0 && queued < 5) {
            addItem((byte) lane, new Step());
            spawnCredits[lane]--;
        }
    }

    /**
     * Alternates onBreak between off and on, each phase lasting waitLimit ms from the stamp taken
     * when it began.
     */
    private void updateBreak() {
        long elapsed;

        if (onBreak) {
            if ((elapsed = System.currentTimeMillis() - breakStart) >= waitLimit) {
                onBreak = false;
                breakTime = System.currentTimeMillis();
            }
        } else {
            elapsed = System.currentTimeMillis() - breakTime;
            if (elapsed >= waitLimit) {
                onBreak = true;
                breakStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Key 1 leaves a stop forward; key 2 turns back from a stop or, at home, restarts the idle
     * timer.
     */
    public final void keyPressed(int key) {
        if (key == 1) {
            resume();
            input = 2;
        } else if (key == 2) {
            pause();
            input = 0;
        }
    }

    /**
     * A bonus ends after 500 ms, also ending the break and restarting its timer. Only odd steps
     * move, once moveInterval has passed since lastStepTime, and every move lands on an even stop
     * that waits for resume or pause.
     */
    private void advance() {
        if (bonusActive && (System.currentTimeMillis() - bonusStart) > 500) {
            bonusActive = false;
            onBreak = false;
            breakTime = System.currentTimeMillis();
        }

        if (step % 2 != 0 && System.currentTimeMillis() - lastStepTime >= moveInterval) {
            for (int i = 0; i < 5; i++) {
                served[i] = false;
            }

            // Forward from 1 to 9 lands on the next stop. Step 11 is the far end: it turns back to
            // 10, and if running during a break it scores 5, starts the bonus and clears running.
            if (input == 2) {
                if (step != 11) {
                    step++;
                } else {
                    if (running && onBreak) {
                        bonusActive = true;
                        bonusStart = System.currentTimeMillis();
                        running = false;
                        step--;
                        addScore(5);
                    } else {
                        step--;
                    }
                }
            } else if (input == 0 && step != 0) {
                // Backward moves drop one step, except at step 1: with running set it turns
                // forward to stop 2, otherwise it reaches home, scores 5, and resets running, the
                // helper and the idle timer.
                if (step == 1) {
                    if (running) {
                        step++;
                    } else {
                        step--;
                        running = true;
                        showHelper = true;
                        addScore(5);
                        idleStart = System.currentTimeMillis();
                    }
                } else {
                    step--;
                }
            }
        }

        // Ten seconds at home without moving starts the player forward automatically.
        if (step == 0 && (System.currentTimeMillis() - idleStart) >= 10000) {
            resume();
        }

        if (step == 1) {
            showHelper = false;
        }
    }

    /**
     * At an even stop other than home, steps back into transit and restarts the move timer; at
     * home it only restarts the idle timer. Odd steps are left alone.
     */
    private void pause() {
        if (step % 2 == 0) {
            if (step != 0) {
                step--;
                lastStepTime = System.currentTimeMillis();
            } else {
                idleStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Leaves a stop forward into transit; during transit it does nothing.
     */
    private void resume() {
        if (step % 2 == 0) {
            step++;
            lastStepTime = System.currentTimeMillis();
        }
    }

    public final long getTimeLimit() {
        return timeLimit;
    }

    public final byte getState() {
        return state;
    }

    /**
     * Allows one time-limit increase per hundred points; see addScore.
     */
    private boolean bonusArmed = true;

    public final boolean isThreeLanes() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    /**
     * While timeLimit exceeds 100, each 5-point gain outside auto mode shortens timeLimit by 5,
     * speeding up beats and moves.
     */
    private void addScore(int amount) {
        score += amount;
        if (timeLimit > 100) {
            if (amount == 5 && !GameCanvas.autoMode) {
                timeLimit -= 5;
            }

            // Passing the goal by a tenth of it per difficulty level grants a spawn credit and
            // raises the goal to the score. With goal 25 and difficulty 3 the threshold is 25 + 75
            // / 10 = 32, so 35 triggers it, and the next threshold is 35 + 10 = 45.
            if (score >= scoreGoal + (scoreGoal * difficulty / 10)) {
                scoreGoal = score;
                addSpawnCredit();
            }

            // Just past each hundred, where score % 100 is below 10, timeLimit gains 80 once;
            // bonusArmed re-arms once score % 100 reaches 10, so 100 adds 80 and 110 re-arms.
            if (score > 10 && score % 100 < 10 && bonusArmed && !GameCanvas.autoMode) {
                timeLimit += 80;
                bonusArmed = false;
            }

            if (score % 100 >= 10 && !GameCanvas.autoMode) {
                bonusArmed = true;
            }
            // Recomputed so transit time follows the changed limit; waitLimit keeps its value from
            // start.
            moveInterval = timeLimit / 2;
        }

        // Scores of exactly 5 and 10 each add a spawn credit whatever timeLimit is.
        if (score == 5 || score == 10) {
            addSpawnCredit();
        }
    }

    /**
     * Draws in layers: background, running sprite, actor, break sprite, helper, lane items, then
     * lane sprites. Each sprite is drawn by clipping to the target rectangle and offsetting the
     * whole sheet so the wanted source rectangle lands inside the clip.
     */
    public final void paint(Graphics dst) {
        int xOffset, yOffset;
        int width, height;
        int indexXOffset, indexYOffset;
        final int ACTOR_FRAME_WIDTH = 30;

        dst.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (running) {
            if (state == 0) {
                // The running sprite uses FORMATS[1] frame 0 below step 7 and frame 1 from there
                // on; in state 1, lanes 0 to 2 use frame 0.
                if (step < 7) {
                    xOffset = FORMATS[1][0][0];
                    yOffset = FORMATS[1][0][1];
                    width = FORMATS[1][0][2];
                    height = FORMATS[1][0][3];
                } else {
                    xOffset = FORMATS[1][1][0];
                    yOffset = FORMATS[1][1][1];
                    width = FORMATS[1][1][2];
                    height = FORMATS[1][1][3];
                }

                indexXOffset = xBase + PATH_OFFSETS[step][0] + FRONT_OFFSETS[step][0];
                indexYOffset = yBase + PATH_OFFSETS[step][1] + FRONT_OFFSETS[step][1] + yShift;
                // A stop whose lane is waiting lowers the sprite by 4 pixels.
                if (step % 2 == 0 && step != 0 && waiting[(step / 2) - 1]) {
                    indexYOffset += 4;
                }

                dst.setClip(indexXOffset, indexYOffset, width, height);
                dst.drawImage(objectImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                if (currentLane < 3) {
                    xOffset = FORMATS[1][0][0];
                    yOffset = FORMATS[1][0][1];
                    width = FORMATS[1][0][2];
                    height = FORMATS[1][0][3];
                } else {
                    xOffset = FORMATS[1][1][0];
                    yOffset = FORMATS[1][1][1];
                    width = FORMATS[1][1][2];
                    height = FORMATS[1][1][3];
                }

                indexXOffset = xBase + WAIT_OFFSETS[currentLane][0] + SHELL_OFFSETS[currentLane][0];
                indexYOffset = yBase + WAIT_OFFSETS[currentLane][1] + SHELL_OFFSETS[currentLane][1] + yShift;

                dst.setClip(indexXOffset, indexYOffset, width, height);
                dst.drawImage(objectImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
                paintShells(dst, currentLane, (byte) 1);
            }
        }

        if (state == 0) {
            indexXOffset = xBase + PATH_OFFSETS[step][0];
            indexYOffset = yBase + PATH_OFFSETS[step][1] + yShift;
            if (step % 2 == 0 && step != 0 && waiting[(step / 2) - 1]) {
                indexYOffset += 4;
            }
            // FRAMES columns are 1-based, so step 0's {0, 1} picks IMAGE_SECTIONS[0][0], the cell
            // at (0, 0).
            int sectionRow = FRAMES[step][0];
            int sectionCol = FRAMES[step][1] - 1;

            xOffset = IMAGE_SECTIONS[sectionRow][sectionCol][0];
            yOffset = IMAGE_SECTIONS[sectionRow][sectionCol][1];

            dst.setClip(indexXOffset, indexYOffset, 30, 42);
            dst.drawImage(actorImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            indexXOffset = xBase + WAIT_OFFSETS[currentLane][0];
            indexYOffset = yBase + WAIT_OFFSETS[currentLane][1] + yShift;

            int sectionRow;

            // In state 1 the actor uses column 7, in row 0 for lanes 0, 2 and 4 and row 1 for
            // lanes 1 and 3.
            if (currentLane % 2 == 0) {
                sectionRow = 0;
            } else {
                sectionRow = 1;
            }

            xOffset = IMAGE_SECTIONS[sectionRow][7][0];

            yOffset = IMAGE_SECTIONS[sectionRow][7][1];

            dst.setClip(indexXOffset, indexYOffset, ACTOR_FRAME_WIDTH, 42);
            dst.drawImage(actorImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);

            paintShells(dst, currentLane, (byte) 0);
        }

        // During a bonus the break sprite switches to row 1 of the same column.
        if (onBreak) {
            if (bonusActive) {
                xOffset = IMAGE_SECTIONS[1][1][0];
                yOffset = IMAGE_SECTIONS[1][1][1];
            } else {
                xOffset = IMAGE_SECTIONS[0][1][0];
                yOffset = IMAGE_SECTIONS[0][1][1];
            }
            indexYOffset = yBase + HEAD_OFFSETS[1] + yShift;
            indexXOffset = xBase + HEAD_OFFSETS[0];

            dst.setClip(indexXOffset, indexYOffset, 30, 42);
            dst.drawImage(actorImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.clipScreen();

        if (showHelper) {
            xOffset = IMAGE_SECTIONS[1][1][0];
            yOffset = IMAGE_SECTIONS[1][1][1];

            indexYOffset = yBase + FINAL_OFFSETS[1] + yShift;
            indexXOffset = xBase + FINAL_OFFSETS[0];

            dst.setClip(indexXOffset, indexYOffset, ACTOR_FRAME_WIDTH, 42);
            dst.drawImage(actorImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
        }

        paintTurtles(dst);

        paintLanes(dst);
    }

    /**
     * Draws each item at FRAME_OFFSETS for its lane and step. Lanes 0 and 1 use FORMATS[2] frames
     * 0 and 1, the others frames 2 and 3, chosen by step parity so items alternate frames as they
     * climb; step 5 keeps the even frame.
     */
    private void paintTurtles(Graphics dst) {
        byte xOffset;
        byte yOffset;
        int indexXOffset;
        int indexYOffset;
        int queueIndex;
        byte width;
        byte height;

        for (int i = 0; i < 5; i++) {
            if (lanes[i].length > 0) {
                for (int j = 0; j < lanes[i].length; j++) {
                    if (i < 2) {
                        if (lanes[i][j].step % 2 == 0) {
                            queueIndex = 0;
                        } else {
                            queueIndex = 1;
                        }

                        if (lanes[i][j].step == 5) {
                            queueIndex = 0;
                        }
                    } else {
                        if (lanes[i][j].step % 2 == 0) {
                            queueIndex = 2;
                        } else {
                            queueIndex = 3;
                        }

                        if (lanes[i][j].step == 5) {
                            queueIndex = 2;
                        }
                    }

                    indexXOffset = xBase + FRAME_OFFSETS[i][lanes[i][j].step][0];
                    indexYOffset = yBase + FRAME_OFFSETS[i][lanes[i][j].step][1] + yShift;

                    xOffset = (byte) FORMATS[2][queueIndex][0];
                    yOffset = (byte) FORMATS[2][queueIndex][1];

                    width = (byte) FORMATS[2][queueIndex][2];
                    height = (byte) FORMATS[2][queueIndex][3];

                    dst.setClip(indexXOffset, indexYOffset, width, height);
                    dst.drawImage(objectImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the FORMATS[0] sprite once per lane: free lanes at ACTIVE_OFFSETS, lowered 4 pixels
     * while waiting, occupied lanes at IDLE_OFFSETS.
     */
    private void paintLanes(Graphics dst) {
        byte xOffset;
        byte yOffset;
        byte width;
        byte height;

        int indexXOffset;
        int indexYOffset;

        for (int i = 0; i < 5; i++) {
            if (laneFree[i]) {
                indexXOffset = xBase + ACTIVE_OFFSETS[i][0];
                indexYOffset = yBase + ACTIVE_OFFSETS[i][1] + yShift;
                if (waiting[i]) {
                    indexYOffset += 4;
                }
            } else {
                indexXOffset = xBase + IDLE_OFFSETS[i][0];
                indexYOffset = yBase + IDLE_OFFSETS[i][1] + yShift;
            }

            xOffset = (byte) FORMATS[0][0][0];
            yOffset = (byte) FORMATS[0][0][1];
            width = (byte) FORMATS[0][0][2];
            height = (byte) FORMATS[0][0][3];

            dst.setClip(indexXOffset, indexYOffset, width, height);
            dst.drawImage(objectImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the FORMATS[4] sprite at both SHELL_FRAMES points for the lane; paintQueue 1 also adds
     * SHELL_OFFSETS, matching where paint puts the running sprite in state 1.
     */
    private void paintShells(Graphics dst, int lane, byte paintQueue) {
        byte xOffset = 0;
        byte yOffset = 0;
        byte width = 0;
        byte height = 0;
        int indexXOffset;
        int indexYOffset;

        for (int i = 0; i < 2; i++) {
            if (paintQueue == 1) {
                indexXOffset = xBase + WAIT_OFFSETS[lane][0] + SHELL_OFFSETS[lane][0] + SHELL_FRAMES[paintQueue][lane][i][0];
                indexYOffset = yBase + WAIT_OFFSETS[lane][1] + SHELL_OFFSETS[lane][1] + SHELL_FRAMES[paintQueue][lane][i][1] + yShift;
            } else {
                indexXOffset = xBase + WAIT_OFFSETS[lane][0] + SHELL_FRAMES[paintQueue][lane][i][0];
                indexYOffset = yBase + WAIT_OFFSETS[lane][1] + SHELL_FRAMES[paintQueue][lane][i][1] + yShift;
            }

            xOffset = (byte) FORMATS[4][0][0];
            yOffset = (byte) FORMATS[4][0][1];
            width = (byte) FORMATS[4][0][2];
            height = (byte) FORMATS[4][0][3];

            dst.setClip(indexXOffset, indexYOffset, width, height);

            dst.drawImage(objectImage, indexXOffset - xOffset, indexYOffset - yOffset, Graphics.TOP | Graphics.LEFT);

        }
    }

    public final int getScore() {
        return score;
    }

    /**
     * Seeds rounds / 4 random items, at most four, since a quotient of five or more is cut to 16 /
     * 4: rounds 13 gives 3 items, rounds 40 gives 4. Each starts at a step from
     * GameCanvas.randomInt(3).
     */
    public final void shuffleLanes(int rounds) {
        byte lane;

        if ((rounds / 4) >= 5) {
            rounds = 16;
        }

        for (int i = 0; i < (rounds / 4); i++) {
            lane = (byte) GameCanvas.randomInt(5);
            byte shape = (byte) GameCanvas.randomInt(FRAME_OFFSETS[lane].length - 3);
            addItem(lane, new Step(shape));
        }

        // After sorting, each lane is ascending by step from index 0.
        sortLanes();

        // Walks each lane from the back: an item equal to its neighbour advances one step if its
        // step is below the lane's length minus one, otherwise the lane's last item is dropped.
        // For example [0, 0, 2] drops the 2, then turns [0, 0] into [0, 1].
        for (int i = 0; i < 5; i++) {
            if (lanes[i].length > 0) {
                for (int j = lanes[i].length - 1; j > 0; j--) {
                    if (lanes[i][j].step == lanes[i][j - 1].step && lanes[i][j].step < lanes[i].length - 1) {
                        lanes[i][j].advance();
                    } else {
                        removeItem(i);
                    }
                }
            }
        }

        // Clears all spawn credits, including any from earlier play, and draws a new beat for each
        // lane.
        spawnCredits = new int[5];

        randomizeTargets();
    }

    /**
     * Rebuilds each lane and recounts queued from 0 through addItem. Each pass inserts the highest
     * remaining step at the front, then drops that item from scratchLane, whose last element takes
     * its place.
     */
    private void sortLanes() {
        queued = 0;
        for (int i = 0; i < 5; i++) {
            scratchLane = lanes[i];
            lanes[i] = new Step[0];
            int lowestStep;
            byte previousLowest, currentStep;

            for (int j = scratchLane.length - 1; j >= 0; j--) {
                previousLowest = -1;
                lowestStep = -1;

                // Scanning from the end with a strict comparison, ties go to the highest index.
                // For steps [2, 0, 1] the passes pick 2, then 1, then 0, leaving the lane [0, 1,
                // 2].
                for (int k = scratchLane.length - 1; k >= 0; k--) {
                    currentStep = scratchLane[k].step;
                    if (currentStep > previousLowest) {
                        lowestStep = k;
                        previousLowest = currentStep;
                    }
                }
                if (lowestStep != -1) {
                    // New Step objects replace the old ones, and addItem's limit keeps at most
                    // four per lane.
                    addItem((byte) i, new Step(previousLowest));
                    scratchLane[lowestStep] = scratchLane[scratchLane.length - 1];
                    scratchLane = withoutLast(scratchLane);
                }
            }
        }
    }
}

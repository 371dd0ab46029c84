/*
 * Runs a timing game in which each lane's ball moves point by point along an arc in pathPoints,
 * and a player-moved cursor must sit at the matching slot when a ball reaches either end. update
 * steps one lane per tick. stepLane checks for a catch using the sideFlags that markCursor sets,
 * and registerCatch raises the score and retunes the tick length. paint draws the sprites for the
 * cursor position, then each ball or the crush picture. start must run before update or paint
 * because it builds the lanes, and release drops the shared images so the next instance reloads
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallPuzzle extends GameScreen {

    /**
     * Per cursor position (0 to 2), the screen offsets of two member sprites from originX and
     * baseline 220; each entry pairs by index with memberRects.
     */
    private int[][][] memberOffsets = {new int[][]{new int[]{-85, -112}, new int[]{16, -114}}, new int[][]{new int[]{-71, -114}, new int[]{25, -114}}, new int[][]{new int[]{-53, -114}, new int[]{27, -109}}};

    /**
     * Same layout as memberOffsets, for the two sprites cut by trunkRects.
     */
    private int[][][] trunkOffsets = {new int[][]{new int[]{-51, -46}, new int[]{2, -60}}, new int[][]{new int[]{-51, -46}, new int[]{0, -46}}, new int[][]{new int[]{-60, -60}, new int[]{0, -46}}};

    /**
     * One arc of x,y offsets per lane, with lane 0's the widest; a lane's position indexes its
     * arc, with 0 at the left end and the last index at the right end.
     */
    private int[][][] pathPoints = {new int[][]{new int[]{-83, -120}, new int[]{-79, -141}, new int[]{-72, -162}, new int[]{-59, -178}, new int[]{-41, -190}, new int[]{-20, -196}, new int[]{2, -196}, new int[]{23, -190}, new int[]{41, -178}, new int[]{54, -162}, new int[]{61, -141}, new int[]{65, -120}}, new int[][]{new int[]{-62, -120}, new int[]{-59, -139}, new int[]{-52, -157}, new int[]{-38, -171}, new int[]{-18, -177}, new int[]{0, -177}, new int[]{20, -171}, new int[]{34, -157}, new int[]{41, -139}, new int[]{44, -120}}, new int[][]{new int[]{-41, -120}, new int[]{-38, -136}, new int[]{-31, -150}, new int[]{-19, -159}, new int[]{-1, -159}, new int[]{13, -150}, new int[]{20, -136}, new int[]{23, -120}}};

    /**
     * Top-left offset of trunkImage from originX and baseline 220.
     */
    private int[] origin = {-43, -144};

    /**
     * Vertical shift added to every drawn y, shared by all instances.
     */
    public static int offsetY = 0;

    /**
     * Source rectangles {x, y, width, height} in crushImage for the two pieces of the crush
     * picture.
     */
    public static final int[][] crushRects = {new int[]{0, 0, 89, 60}, new int[]{0, 60, 58, 51}};

    /**
     * Source rectangles in membersImage, indexed [cursor][piece], with the same shape as
     * memberOffsets.
     */
    public static final int[][][] memberRects = {new int[][]{new int[]{0, 0, 63, 44}, new int[]{108, 44, 39, 45}}, new int[][]{new int[]{63, 0, 45, 44}, new int[]{63, 44, 45, 44}}, new int[][]{new int[]{108, 0, 39, 36}, new int[]{0, 44, 63, 45}}};

    /**
     * Source rectangles indexed [cursor][piece], paired with trunkOffsets.
     */
    public static final int[][][] trunkRects = {new int[][]{new int[]{147, 0, 51, 42}, new int[]{199, 44, 59, 37}}, new int[][]{new int[]{147, 0, 51, 42}, new int[]{147, 44, 52, 42}}, new int[][]{new int[]{199, 0, 58, 36}, new int[]{147, 44, 52, 42}}};

    private Lane[] lanes;

    private int laneCount;

    /**
     * Number of cursor slots; stepLane mirrors lane k to right-side slot mirrorSize - k - 1.
     */
    private int mirrorSize = 3;

    /**
     * Milliseconds per full round of lane steps; update spaces single-lane steps timeLimit /
     * laneCount apart, so each lane moves about once per timeLimit, and registerCatch adjusts it.
     */
    private long timeLimit;

    private int score;

    public static Image ballImage;

    public static Image crushImage;

    public static Image membersImage;

    public static Image backImage;

    public static Image trunkImage;

    private int scoreThreshold;

    private int currentLane;

    public static final int originX = GameCanvas.centerX;

    /**
     * Time of the last lane step, or of start.
     */
    private long lastTick;

    /**
     * Whether each lane still has to step in the current round; update clears one entry per step
     * and refills all of them when the round wraps.
     */
    private boolean[] lanePending;

    /**
     * Slot 0 to 2 the player holds; keyPressed moves it, markCursor records it and paint picks
     * sprites by it.
     */
    private byte cursor;

    public int leftSide = 0;

    public int rightSide = 1;

    /**
     * Flags indexed [side][slot], set when the cursor sat at that slot since the owning lane last
     * stepped; left slot k belongs to lane k and right slot k to lane 2 - k.
     */
    public boolean[][] sideFlags = {new boolean[]{false, false, false}, new boolean[]{false, false, false}};

    private byte threeLanes;

    /**
     * Lane whose ball was missed; paint draws it as the crush picture once state is 1.
     */
    private int failedLane;

    /**
     * The images are static, so they load only on the first construction or after release; any
     * load failure is rethrown as a bare Exception without its cause.
     */
    public BallPuzzle() throws Exception {
        try {
            if (ballImage == null) {
                ballImage = Image.createImage("/bolas/bola.png");
            }
            if (membersImage == null) {
                membersImage = Image.createImage("/bolas/bolas_miembros.png");
            }
            if (crushImage == null) {
                crushImage = Image.createImage("/bolas/crush.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/bolas/bolas_fondo.png");
            }
            if (trunkImage == null) {
                trunkImage = Image.createImage("/bolas/bolas_tronco.png");
            }
        } catch (Exception e) {
            throw new Exception();
        }
    }

    /**
     * Resets the round; with threeLanes false, only lanes 0 and 1 exist.
     */
    public final void start(boolean threeLanes, long timeLimit, int startScore) throws Exception {
        if (threeLanes) {
            this.laneCount = 3;
            this.threeLanes = 1;
        } else {
            this.laneCount = 2;
            this.threeLanes = 0;
        }
        this.currentLane = 0;
        // With startScore 0 the threshold becomes 25 and score keeps its previous value; otherwise
        // score restarts at startScore.
        if (startScore == 0) {
            this.scoreThreshold = 25;
        } else {
            this.scoreThreshold = startScore;
            this.score = this.scoreThreshold;
        }
        this.timeLimit = timeLimit;
        this.lanes = new Lane[this.laneCount];
        this.lanePending = new boolean[this.laneCount];
        int i = 0;
        while (i < this.laneCount) {
            try {
                // Odd lanes start at the right end moving back and even lanes at the left end
                // moving forward, so neighbouring balls travel in opposite directions.
                if (i % 2 == 1) {
                    this.lanes[i] = new Lane(false, this.pathPoints[i].length - 1);
                } else {
                    this.lanes[i] = new Lane(true, 0);
                }
                this.lanePending[i] = true;
                i++;
            } catch (Exception e) {
                throw new Exception();
            }
        }
        this.lastTick = System.currentTimeMillis();
        // The cursor starts on the middle slot, and state 0 means running.
        this.cursor = 1;
        this.state = 0;
    }

    /**
     * Moves each ball to an index chosen by GameCanvas.randomInt from its arc's last index,
     * keeping its direction.
     */
    public final void shuffleLanes(int level) {
        for (int i = 0; i < this.laneCount; i++) {
            this.lanes[i].position = GameCanvas.randomInt(this.pathPoints[i].length - 1);
        }
    }

    /**
     * Does nothing unless state is 0; while running it records the cursor on every call, so even a
     * brief visit to a slot counts at the next step.
     */
    public final void update() {
        if (this.state == 0) {
            for (int i = 0; i < this.laneCount; i++) {
                markCursor();
            }
            // The (int) cast applies to timeLimit before the division. Example: timeLimit 900 with
            // three lanes steps one lane every 300 ms, so each lane moves once per 900 ms.
            if ((int) this.timeLimit / this.laneCount <= System.currentTimeMillis() - this.lastTick) {
                if (this.lanePending[this.currentLane]) {
                    stepLane(this.currentLane);
                    this.lanePending[this.currentLane] = false;
                }
                this.currentLane++;
                // After the last lane, the round wraps to lane 0 and every lane becomes pending
                // again.
                if (this.currentLane >= this.laneCount) {
                    this.currentLane = 0;
                    for (int i = 0; i < this.laneCount; i++) {
                        this.lanePending[i] = true;
                    }
                }
                this.lastTick = System.currentTimeMillis();
            }
        }
    }

    /**
     * Moves one ball a point along its arc; at an end it needs the cursor flag for that end,
     * otherwise state becomes 1 and the lane is recorded as failed. Example: lane 0's left end
     * needs left slot 0, and its right end needs right slot 2, which means cursor 2; lane 1 needs
     * slot 1 at both ends.
     */
    private void stepLane(int lane) {
        int mirrorSlot = (this.mirrorSize - lane) - 1;
        if (this.lanes[lane].forward) {
            if (this.lanes[lane].position == this.pathPoints[lane].length - 1) {
                if (this.sideFlags[this.rightSide][mirrorSlot]) {
                    registerCatch();
                    // A caught ball bounces: it moves one point back and reverses, so its position
                    // stays within the arc.
                    this.lanes[lane].stepBack();
                    this.lanes[lane].forward = false;
                } else {
                    this.state = 1;
                    this.failedLane = lane;
                }
            } else {
                this.lanes[lane].stepForward();
            }
            // Both of this lane's flags are cleared after every step, so the next catch needs a
            // fresh cursor visit.
            this.sideFlags[this.leftSide][lane] = false;
            this.sideFlags[this.rightSide][mirrorSlot] = false;
            return;
        }
        if (this.lanes[lane].position == 0) {
            if (this.sideFlags[this.leftSide][lane]) {
                registerCatch();
                this.lanes[lane].stepForward();
                this.lanes[lane].forward = true;
            } else {
                this.state = 1;
                this.failedLane = lane;
            }
        } else {
            this.lanes[lane].stepBack();
        }
        this.sideFlags[this.leftSide][lane] = false;
        this.sideFlags[this.rightSide][mirrorSlot] = false;
    }

    /**
     * Sets the cursor slot's flag on both sides; stepLane reads the left one for lane cursor and
     * the right one for lane 2 - cursor.
     */
    private void markCursor() {
        this.sideFlags[this.leftSide][this.cursor] = true;
        this.sideFlags[this.rightSide][this.cursor] = true;
    }

    // Every tenth catch shortens the step interval; every hundredth lengthens it unless in auto mode
    private void registerCatch() {
        // score is the running total, so a nonzero startScore shifts which catches land on
        // multiples of 10 and 100.
        this.score++;
        // Example: at score 100 outside auto mode, 80 ms is added, while in auto mode 10 is
        // subtracted as at score 90. Changes stop once timeLimit is 100 or less, so the last
        // decrease can leave it anywhere from 91 to 100.
        if (this.timeLimit > 100) {
            if (this.score % 100 != 0 || GameCanvas.autoMode) {
                if (this.score % 10 == 0) {
                    this.timeLimit -= 10;
                }
            } else {
                this.timeLimit += 80;
            }
        }
    }

    /**
     * Key 1 moves the cursor one slot up the index range and key 2 one slot down, stopping at 0
     * and 2; other keys are ignored. Slot 2 stays reachable with two lanes, where lane 0's right
     * end needs it.
     */
    public final void keyPressed(int key) {
        if (key == 1) {
            if (this.cursor == 0) {
                this.cursor = 1;
            } else if (this.cursor == 1) {
                this.cursor = 2;
            }
        } else if (key == 2) {
            if (this.cursor == 2) {
                this.cursor = 1;
            } else if (this.cursor == 1) {
                this.cursor = 0;
            }
        }
    }

    /**
     * Each sprite is cut from a sheet by clipping to its target rectangle and drawing the sheet
     * offset by the source corner.
     */
    public final void paint(Graphics graphics) {
        // Every sprite x is measured from originX and every y from baseline 220 plus offsetY.
        graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(originX + this.origin[0], 220 + this.origin[1] + offsetY, trunkImage.getWidth(), trunkImage.getHeight());
        graphics.drawImage(trunkImage, originX + this.origin[0], 220 + this.origin[1] + offsetY, Graphics.TOP | Graphics.LEFT);

        // Example: cursor 1 clips 45x44 at (originX - 71, 106 + offsetY) and draws the sheet 63 px
        // left of that, so the cell at source x 63 shows.
        int clipWidth = memberRects[this.cursor][0][2];
        int clipHeight = memberRects[this.cursor][0][3];
        int x = originX + this.memberOffsets[this.cursor][0][0];
        int y = 220 + this.memberOffsets[this.cursor][0][1] + offsetY;
        int srcX = memberRects[this.cursor][0][0];
        int srcY = memberRects[this.cursor][0][1];
        graphics.setClip(x, y, clipWidth, clipHeight);
        graphics.drawImage(membersImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

        clipWidth = memberRects[this.cursor][1][2];
        clipHeight = memberRects[this.cursor][1][3];
        x = originX + this.memberOffsets[this.cursor][1][0];
        y = 220 + this.memberOffsets[this.cursor][1][1] + offsetY;
        srcX = memberRects[this.cursor][1][0];
        srcY = memberRects[this.cursor][1][1];
        graphics.setClip(x, y, clipWidth, clipHeight);
        graphics.drawImage(membersImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

        clipWidth = trunkRects[this.cursor][0][2];
        clipHeight = trunkRects[this.cursor][0][3];
        x = originX + this.trunkOffsets[this.cursor][0][0];
        y = 220 + this.trunkOffsets[this.cursor][0][1] + offsetY;
        srcX = trunkRects[this.cursor][0][0];
        srcY = trunkRects[this.cursor][0][1];
        System.out.println(220);
        System.out.println(y);
        graphics.setClip(x, y, clipWidth, clipHeight);
        graphics.drawImage(membersImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

        clipWidth = trunkRects[this.cursor][1][2];
        clipHeight = trunkRects[this.cursor][1][3];
        x = originX + this.trunkOffsets[this.cursor][1][0];
        y = 220 + this.trunkOffsets[this.cursor][1][1] + offsetY;
        srcX = trunkRects[this.cursor][1][0];
        srcY = trunkRects[this.cursor][1][1];
        graphics.setClip(x, y, clipWidth, clipHeight);
        graphics.drawImage(membersImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

        // Each ball's clip uses the ball image's own size.
        int width = ballImage.getWidth();
        int height = ballImage.getHeight();
        for (int lane = 0; lane < this.laneCount; lane++) {
            if (this.state == 1 && lane == this.failedLane) {
                // A ball that failed while moving forward fell at the right end, so the crush
                // picture goes at x 90; one moving back goes at x 10, with the two pieces placed
                // at y 100 and 155.
                int crushX = this.lanes[this.failedLane].forward ? 90 : 10;
                graphics.setClip(crushX, 100, crushRects[0][2], crushRects[0][3]);
                graphics.drawImage(crushImage, crushX - crushRects[0][0], 100 - crushRects[0][1], Graphics.TOP | Graphics.LEFT);
                graphics.setClip(crushX, 155, crushRects[1][2], crushRects[1][3]);
                graphics.drawImage(crushImage, crushX - crushRects[1][0], 155 - crushRects[1][1], Graphics.TOP | Graphics.LEFT);
            } else {
                // The ball's top-left corner is its arc point, offset from originX and baseline
                // 220.
                int ballY = 220 + this.pathPoints[lane][this.lanes[lane].position][1] + offsetY;
                int ballX = originX + this.pathPoints[lane][this.lanes[lane].position][0];
                graphics.setClip(ballX, ballY, width, height);
                graphics.drawImage(ballImage, ballX, ballY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final byte getState() {
        return this.state;
    }

    public final long getTimeLimit() {
        return this.timeLimit;
    }

    public final boolean isThreeLanes() {
        if (this.threeLanes == 1) {
            return true;
        }
        return false;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Clears the shared images, so the next constructor reloads them, and drops the lanes; start
     * must run again before update or paint.
     */
    public final void release() {
        ballImage = null;
        crushImage = null;
        membersImage = null;
        backImage = null;
        trunkImage = null;
        this.lanes = null;
        System.gc();
    }
}

/*
 * Runs a timed sorting game in which pieces move along seven lanes, two workers catch them at lane
 * ends, and deliveries fill a truck. The caller builds the screen, calls start, and then
 * alternates update and paint. update advances pieces every half step, and each piece moves only
 * on the half step that matches its phase. When a piece reaches a lane end, checkCatch either
 * passes it to the next lane, if the matching worker is at the right level, or breaks it. The
 * inherited state field selects play (0), a broken-piece pause (2), an idle end (1), or the truck
 * unloading sequence (unloadState). In every state except 1, update changes these fields and paint
 * draws them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FactoryScreen extends GameScreen
{
    /**
     * Offsets for a broken piece, relative to centerX and to 220 plus offsetY: entry 0 is used for
     * odd lanes and entry 1 for even lanes.
     */
    private int brokenPositions[][] = {
        { -77, -31 }, { 47, -24 }
    }; 
	/**
	 * Copied into the first three slots of lane 0 by buildSlotPositions.
	 */
	private int firstRowPositions[][] = {
                { -64, -33 }, { -45, -28 }, { -25, -28 }
    }; 
    /**
     * The four slots of lane 6, which is the only lane built with fewer than seven slots.
     */
    private int lastRowPositions[][] = {
        { -66, -161 }, { -51, -171 }, { -36, -180 }, { -19, -190 }
    }; 
    /**
     * Base x values for buildSlotPositions: [0][0] starts lane 0's tail and the second half of
     * even lanes, [0][1] ends the first half of even lanes, and [1][0] and [1][1] anchor the odd
     * lanes.
     */
    private int rowEdges[][] = {
        { 4, -26 }, { -3, -30 }
    }; 
    /**
     * Added to the truck's top-left corner to place the driver.
     */
    private int driverOffset[] = {48, 12};
    /**
     * First index 0 is the right worker and 1 the left worker; the second index is that worker's
     * level, 0 to 2.
     */
    private int workerPositions[][][] = {
        { 
            { 50, -49 }, { 50, -91 }, { 50, -134 }
        }, {
            { -88, -73 }, { -88, -111 }, { -88, -156 }
        }
    }; 
    /**
     * One entry per unit of truckLoad; loadTruck caps the load at 8, so every box index in
     * paintTruck stays within these eight entries.
     */
    private int truckLoadPositions[][] = {
        {20, 18}, {2, 18}, {20, 9}, {2, 9},
        {20, 0}, {2, 0}, {20, -10}, {2, -10}
    }; 
    /**
     * Indexed by truckPosition 0 or 1; a truckPosition of -1 hides the truck.
     */
    private int truckPositions[][] = {
        {0, -198}, {25, -198}
    }; 
    private int sweatOffsets[][] = {
        {7, 13}, {17, 13}
    }; 
    /**
     * Row y offset for lanes 0 to 5; lane 6 takes its y values from lastRowPositions instead.
     */
    public static final int rowY[] = {-28, -50, -72, -95, -117, -139};
    /**
     * Parallel to smokeFrames, one offset per puff.
     */
    private int smokeOffsets[][] = {
        {-19, 30}, {-17, 36}, {-10, 41}
    }; 
    /**
     * Added to every y coordinate when painting, so the whole scene shifts vertically together.
     */
    public static int offsetY = 0;
    /**
     * Source rectangles {x, y, w, h} on charactersImage. Row 0 is the right worker, row 1 the left
     * worker, and row 2 is read by the driver through driverRow. Frame 1 follows a catch, and
     * frame 2 is shown while the truck unloads.
     */
    public static int characterFrames[][][] = (new int[][][] {
        { { 37, 49, 37, 49 }, { 37, 0, 37, 49 }, { 37, 98, 37, 49 }
        }, 
        { { 0, 49, 37, 49 }, { 0, 0, 37, 49 }, { 0, 98, 37, 49 }
        }, 
        { { 4, 147, 37, 49 }, { 40, 147, 29, 49 }, { 4, 197, 33, 20 }
        }
    }); 
    public static int truckFrame[] = {0, 0, 90, 56};
    public static int sweatFrame[] = {37, 196, 8, 8};
    /**
     * Drawn from truckImage, not objectsImage.
     */
    public static int smokeFrames[][] = {
        { 90, 0, 20, 22 }, { 113, 7, 17, 15 }, { 140, 12, 10, 10 }
    }; 
    /**
     * Source rectangles on objectsImage. Group 0 holds moving pieces (entry 5 also draws truck
     * boxes), group 1 holds even-lane and lane-0 end pieces, group 2 holds odd-lane end pieces,
     * group 3 holds lane 6, and group 4 holds a broken piece.
     */
    public static int packageFrames[][][] = {
        { { 0, 0, 27, 18 }, { 27, 0, 27, 18 }, { 54, 0, 27, 18 },
          { 81, 0, 27, 18 }, { 108, 0, 27, 18 }, { 135, 0, 27, 18 }
        }, 
        { { 0, 18, 27, 22 }, { 54, 18, 27, 22 }, { 108, 18, 27, 22 }
        }, 
        { { 27, 18, 27, 22 }, { 81, 18, 27, 22 }, { 135, 18, 27, 22 }
        }, 
        { { 135, 18, 27, 22 } }, { { 162, 20, 30, 20 } }
    }; 
    /**
     * Length of one full move step in milliseconds; addScore shortens and lengthens it.
     */
    private long stepTime;
    private int score;
    private byte mode;
    /**
     * Alternates between 0 and 1 on each half step and is compared against each piece's phase.
     */
    private int tick;
    /**
     * Reallocated on every add or remove so that its length always equals pieceCount; new pieces
     * go to index 0.
     */
    private BlinkTimer pieces[];
    private int pieceCount;
    /**
     * Indexed as [lane][position] to give an {x, y} offset: lane 0 has 7 slots, lanes 1 to 5 have
     * 8, and lane 6 has 4.
     */
    private int slotPositions[][][];
    private int truckPosition = 0;
    public static byte driverRow;
    public int smokeX;
    public int smokeY;
    public static Image brickImage;
    public static Image structureImage;
    public static Image columnImage;
    public static Image truckImage;
    public static Image objectsImage;
    public static Image charactersImage;
    private BlinkTimer sortBuffer[];
    /**
     * Set on delivery; update then removes the piece at deliveredIndex after its move loop.
     */
    private boolean truckLoaded;
    /**
     * Number of pieces still to be spawned at lane 0.
     */
    private int pendingPieces;
    /**
     * Full steps to wait before the next spawn; addPiece sets it to 2 and it drops by one each
     * time tick wraps.
     */
    private int spawnDelay;
    private byte leftLevel;
    private byte rightLevel;
    public byte leftFrame;
    public byte rightFrame;
    public long leftActionTime;
    public long rightActionTime;
    private long lastStepTime;
    private int deliveredIndex;
    private int brokenIndex;
    private int truckLoad;
    /**
     * The state value used for the truck leaving, unloading and returning.
     */
    private byte unloadState = 3;
    public static final int centerX;
    private int smokeSrcX;
    private int smokeSrcY;
    private int smokeWidth;
    private int smokeHeight;
    private int smokeFrame;
    private int driverFrame;
    private long truckTime;
    private boolean sweating;
    private long blinkTime;
    private long brokenTime;
    /**
     * Score that must be beaten by bonusPercent tenths to earn an extra pending piece.
     */
    private int nextBonusScore;
    private int bonusPercent;
    /**
     * Allows only one +50 ms slowdown per hundred points.
     */
    private boolean slowdownReady = true;
    
    public final void release()
    {
        // The images are static and shared by all instances, so clearing them makes the next
        // constructor load every sheet again.
        brickImage = structureImage = columnImage = truckImage = objectsImage = charactersImage = null;
        pieces = null;
        System.gc();
    }
    
	/**
	 * Each sheet is loaded only if it is still null, so later instances reuse the images already
	 * loaded. Any load failure is rethrown as a bare Exception with no message or cause.
	 */
	public FactoryScreen()
            throws Exception
    {
        super();
        brokenIndex = -1;
        pieces = (new BlinkTimer[] {
            
        });
        pieceCount = 0;
        truckLoad = 0;
        leftLevel = 0;
        rightLevel = 0;
        // Lanes 0 and 6 are replaced with shorter arrays by buildSlotPositions.
        slotPositions = (int[][][])new int[7][8][2];
        buildSlotPositions();
        try
        {
            if (brickImage == null)
            {
                brickImage = Image.createImage("/fabrica/fabrica_fondoLadrillo.png");
            }
            if (structureImage == null)
            {
                structureImage = Image.createImage("/fabrica/fabrica_fondoEstructura.png");
            }
            if (columnImage == null)
            {
                columnImage = Image.createImage("/fabrica/fabrica_fondoColumna.png");
            }
            if (charactersImage == null)
            {
                charactersImage = Image.createImage("/fabrica/fabrica_personajes.png");
            }
            if (objectsImage == null)
            {
                objectsImage = Image.createImage("/fabrica/fabrica_objetos.png");
            }
            if (truckImage == null)
            {
                truckImage = Image.createImage("/fabrica/fabrica_camion.png");
            }
        }
        catch (Exception e)
        {
            throw new Exception();
        }
        spawnDelay = 0;
    }
    
    /**
     * Starts a round with step length time. startScore 0 sets the first bonus threshold to 25 and
     * leaves score as it is. Otherwise both score and threshold start at startScore. threeLanes
     * true gives mode 1, which isThreeLanes reports, and a 5 bonusPercent; false gives 7.
     */
    public final void start(boolean threeLanes, long time, int startScore)
            throws Exception
    {
        if (startScore == 0)
        {
            nextBonusScore = 25;
        }
        else
        {
            nextBonusScore = startScore;
            score = nextBonusScore;
        }
        driverFrame = 2;
        stepTime = time;
        deliveredIndex = -1;
        sweating = false;
        if (threeLanes)
        {
            mode = 1;
            bonusPercent = 5;
        }
        else
        {
            mode = 0;
            bonusPercent = 7;
        }
        tick = 0;
        pendingPieces = 1;
        truckLoaded = false;
        // Restarting the clock here makes the first half step count from the start of the round.
        lastStepTime = System.currentTimeMillis();
        state = 0;
        // The broken piece left from the last round is dropped. Pieces waiting at a lane end are
        // moved to the start of their next lane, so checkCatch does not test them against their
        // old arrival times.
        if (brokenIndex != -1)
        {
            removePiece(brokenIndex);
            for (int i = pieceCount - 1; i >= 0; i--)
            {
                if ((pieces[i].position == 7 || pieces[i].position == 6 && pieces[i].lane == 0))
                {
                    pieces[i].position = 0;
                    pieces[i].nextLane();
                }
            }
        }
        brokenIndex = -1;
        leftFrame = 0;
        rightFrame = 0;
        truckPosition = 0;
        smokeFrame = 0;
    }

    /**
     * Worked values. In lane 0, slots 3 to 6 get x = 4 + 14 * (i - 3), which gives 4, 18, 32 and
     * 46, and slot 6 sits 3 pixels lower. In odd lanes x falls from 36 through -3 and then from
     * -30 to -69. In even lanes x rises from -53 through -26 and then from 4 to 43.
     */
    private void buildSlotPositions()
    {
        for (int row = 0; row < 7; row++)
        {
            if (row == 0)
            {
                slotPositions[0] = new int[7][2];
                for (int i = 0; i < 7; i++)
                {
                    if (i < 3)
                    {
                        slotPositions[0][i][0] = firstRowPositions[i][0];
                        slotPositions[0][i][1] = firstRowPositions[i][1];
                        continue;
                    }                    
                    slotPositions[0][i][0] = rowEdges[0][0] + 13 * (i - 3) + (i - 3);
                    if (i == 6)
                    {
                        slotPositions[0][i][1] = rowY[row] + 3;
                    } else {
                    	slotPositions[0][i][1] = rowY[row];
                    }
                }
            } else if (row == 6) {
                slotPositions[6] = new int[4][2];
                for (int i = 0; i < 4; i++)
                {
                    slotPositions[row][i][0] = lastRowPositions[i][0];
                    slotPositions[row][i][1] = lastRowPositions[i][1];
                }
            } else {
            	slotPositions[row] = new int[8][2];
                if (row % 2 == 1) {
                    //fila impar: de derecha a izquierda
                    for (int i = 0; i < 8; i++) {
                        if (i < 4) {
                            slotPositions[row][i][0] = rowEdges[1][0] + 13 * (3 - i);
                            slotPositions[row][i][1] = rowY[row];
                            continue;
                        }                            
                        slotPositions[row][i][0] = rowEdges[1][1] - 13 * (i - 4);
                        slotPositions[row][i][1] = rowY[row];						
                    }
                } else {
                    //fila par: de izquierda a derecha
                    for (int i = 0; i < 8; i++) {
                        if (i < 4) {
                             slotPositions[row][i][0] = rowEdges[0][1] + 9 * (i - 3);
                             slotPositions[row][i][1] = rowY[row];
                             continue;
                        }                            
                    	slotPositions[row][i][0] = rowEdges[0][0] + 13 * (i - 4);
                    	slotPositions[row][i][1] = rowY[row];
                    }
                }
            }
        }
    }
    
    /**
     * Prepends the piece, so the newest piece sits at index 0. It also takes one from
     * pendingPieces and sets spawnDelay, even when sortPieces or shuffleLanes calls it to rebuild
     * the list.
     */
    private void addPiece(BlinkTimer piece)
    {
        BlinkTimer expanded[] = new BlinkTimer[pieces.length + 1];
        System.arraycopy(pieces, 0, expanded, 1, pieces.length);
        expanded[0] = piece;
        pieces = new BlinkTimer[expanded.length];
        System.arraycopy(expanded, 0, pieces, 0, expanded.length);
        pieceCount++;
        pendingPieces--;
        spawnDelay = 2;
    }

    /**
     * Returns a new array holding all but the last element; source must not be empty.
     */
    private static BlinkTimer[] removeLast(BlinkTimer source[])
    {
        BlinkTimer result[];
        BlinkTimer shortened[] = new BlinkTimer[source.length - 1];
        System.arraycopy(source, 0, shortened, 0, source.length - 1);
        result = new BlinkTimer[shortened.length];
        System.arraycopy(shortened, 0, result, 0, shortened.length);
        return result;
    }

    /**
     * Later pieces shift down one index. Any pending delivery is also cleared, whichever piece is
     * removed, so update will not remove deliveredIndex a second time.
     */
    private void removePiece(int i)
    {        
    		// Sección del arreglo anterior a la posición 'i'
            BlinkTimer head[] = new BlinkTimer[i - 0]; 
            BlinkTimer tail[] = new BlinkTimer[pieces.length - 1 - i];
            System.arraycopy(pieces, 0, head, 0, i);
            System.arraycopy(pieces, i + 1, tail, 0, pieces.length - 1 - i);
            pieces = new BlinkTimer[head.length + tail.length];
            System.arraycopy(head, 0, pieces, 0, head.length);
            System.arraycopy(tail, 0, pieces, i, tail.length);
        
        pieceCount--;
        truckLoaded = false;
        if (deliveredIndex != -1)
        {
            deliveredIndex = -1;
        }
    }

    /**
     * Builds a new array without index i and leaves pieces untouched. For example, with length 4
     * and i = 0, the result holds source[1..3].
     */
    private BlinkTimer[] removeAt(int i, BlinkTimer source[])
    {
        int last;
        if ((last = source.length - 1) == i)
        {
            return removeLast(source);
        }
        BlinkTimer result[];
        //Elemento 0
        if (i == 0)
        {
            BlinkTimer tail[] = new BlinkTimer[last - i];
            System.arraycopy(source, i + 1, tail, 0, source.length - 1 - i);
            result = new BlinkTimer[tail.length];
            System.arraycopy(tail, 0, result, i, tail.length);
        } else
        {
        	//Otros elementos
        	BlinkTimer head[] = new BlinkTimer[i];
            BlinkTimer tail[] = new BlinkTimer[source.length - 1 - i];
            System.arraycopy(source, 0, head, 0, i);
            System.arraycopy(source, i + 1, tail, 0, source.length - 1 - i);
            result = new BlinkTimer[head.length + tail.length];
            System.arraycopy(head, 0, result, 0, head.length);
            System.arraycopy(tail, 0, result, i, tail.length);
        }
        return result;
    }

    public final void update()
    {
        if (state == 0)
        {
        	//1. Actualiza la animación de los personajes
            resetFrames();
            
            //2. Comprueba las piezas que llegaron al final de su fila
            for (int i = pieceCount - 1; i >= 0; i--)
            {
                // Reads each piece's slot to find those parked on a lane's last slot, which is 7,
                // or 6 in lane 0.
                int position = pieces[i].position;
                int lane = pieces[i].lane;
                if (position == 7 || position == 6 && lane == 0) {
                	checkCatch(i);
                }
            }
            
            //3. Procesar movimientos cada medio paso
            int halfStep = (int)(stepTime / 2L);
            long elapsed;
            // Moves run every half step, and tick alternates 0 and 1, so a piece moves only on the
            // half step matching its phase, once per stepTime. With stepTime 800 this block runs
            // every 400 ms. A piece broken in step 2 stops it for this update.
            if (state == 0 && (elapsed = System.currentTimeMillis() - lastStepTime) >= halfStep)
            {
                // The loop runs downward, so when movePiece removes piece k only indices that were
                // already visited shift down.
                for (int k = pieceCount - 1; k >= 0; k--)
                {
                	//Mueve los objetos de la fase actual
                    if (tick == pieces[k].phase)
                    {
                        movePiece(k);
                    }
                }

                // Removal waits until after the loop so that indices stay stable while pieces
                // move.
                if (truckLoaded)
                {
                    removePiece(deliveredIndex);
                }
                // Spawns only while pieces are pending, the list holds at most 25, and the delay
                // from the last spawn has run out.
                if (pendingPieces > 0 && pieces.length <= 25 && spawnDelay == 0)
                {
                    addPiece(new BlinkTimer(0));
                }
                tick++;
                // smokeFrame cycles 0, 1, 2, 3 once per half step while the truck holds five or
                // more boxes; paintTruck draws smokeFrame puffs.
                if (truckLoad >= 5)
                {
                    if (smokeFrame == 3)
                    {
                        smokeFrame = 0;
                    } else
                    {
                        smokeFrame++;
                    }
                }
                // tick wraps after two half steps, so spawnDelay counts full steps.
                if (tick >= 2)
                {
                    tick = 0;
                    if (spawnDelay > 0)
                    {
                        spawnDelay--;
                    }
                }
                lastStepTime = System.currentTimeMillis();
            }
            return;
        }
        if (state == 1)
        {
            return;
        }
        // The driver toggles between frames 0 and 1 every half step, and after two full steps
        // update goes idle. With stepTime 800 it toggles every 400 ms and stops at 1600 ms.
        if (state == 2)
        {
            if (System.currentTimeMillis() - blinkTime >= stepTime / 2L)
            {
                if (driverFrame == 0)
                {
                    driverFrame = 1;
                } else
                {
                    driverFrame = 0;
                }
                blinkTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - brokenTime >= stepTime * 2L)
            {
                state = 1;
                return;
            }
        } else if (state == unloadState)
        {
            if (truckPosition == -1)
            {
                leftFrame = 2;
                rightFrame = 2;
                if (System.currentTimeMillis() - blinkTime >= stepTime / 2L)
                {
                    if (sweating)
                    {
                        sweating = false;
                    } else
                    {
                        sweating = true;
                    }
                    blinkTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - truckTime < stepTime * 3L)
                {
                    return;
                }
                sweating = false;
                truckPosition = 1;
                truckLoad = 0;
            } else
            {
                if (truckPosition == 1 && truckLoad == 0)
                {
                    if (System.currentTimeMillis() - truckTime >= stepTime)
                    {
                        leftFrame = 0;
                        rightFrame = 0;
                        for (int i = pieceCount - 1; i >= 0; i--)
                        {
                            // Pieces parked at lane ends get startWaiting again, the same call
                            // movePiece makes when a piece arrives there, just before play
                            // resumes.
                            if (pieces[i].position == 7 || pieces[i].position == 6 && pieces[i].lane == 0)
                            {
                                pieces[i].startWaiting();
                            }
                        }
                        truckPosition = 0;
                        state = 0;
                        return;
                    }
                    return;
                }
                if (System.currentTimeMillis() - truckTime < stepTime)
                {
                    return;
                }
                if (truckPosition == 0)
                {
                    truckPosition++;
                } else if (truckPosition == 1)
                {
                    truckPosition = -1;
                    blinkTime = System.currentTimeMillis();
                }
            }
            truckTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Bonus example: with nextBonusScore 25 and bonusPercent 7, the threshold is 25 + 175 / 10 =
     * 42. Once score reaches 42, the threshold base becomes the score and one more piece is
     * pending.
     */
    private void addScore(int points)
    {
        score += points;
        if (score >= nextBonusScore + nextBonusScore * bonusPercent / 10)
        {
            nextBonusScore = score;
            pendingPieces++;
        }
        // Each delivery (10 points) cuts stepTime by 10 ms while it is above 100 and auto mode is
        // off. When the score enters a new hundred, for example 95 + 10 = 105, stepTime gains 50
        // ms once, and the gain is re-armed after score % 100 reaches 10.
        if (stepTime > 100L)
        {
            if (points == 10 && !GameCanvas.autoMode)
            {
                stepTime -= 10L;
            }
            if (score > 10 && score % 100 < 10 && slowdownReady && !GameCanvas.autoMode)
            {
                stepTime += 50L;
                slowdownReady = false;
            }
            if (score % 100 >= 10)
            {
                slowdownReady = true;
            }
        }
        // Reaching exactly 1 or 5 points adds an extra piece.
        if (score == 1 || score == 5)
        {   
            pendingPieces++;
        }
    }

    /**
     * Only works during play. Keys 2 and 3 (or KEY_NUM7) raise and lower the left worker, and keys
     * 1 and 0 (or KEY_NUM9) do the same for the right worker, with levels clamped to 0 to 2.
     * Setting the frame to 0 cancels a catch pose.
     */
    public final void keyPressed(int key)
    {
        if (state == 0)
        {
            if (key == 2 && leftLevel < 2)
            {
                leftLevel++;
                leftFrame = 0;
            } else
            if ((key == 3 || key == Canvas.KEY_NUM7) && leftLevel > 0)
            {
                leftLevel--;
                leftFrame = 0;
            }
            if (key == 1 && rightLevel < 2)
            {
                rightLevel++;
                rightFrame = 0;
            } else
            if ((key == 0 || key == Canvas.KEY_NUM9) && rightLevel > 0)
            {
                rightLevel--;
                rightFrame = 0;
            }
        }
    }

    public final byte getState()
    {
    	return state;
    }

    public final boolean isThreeLanes()
    {
        if (mode == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the current step length, which changes as the score changes.
     */
    public final long getTimeLimit()
    {
        return stepTime;
    }

    private void movePiece(int i)
    {
        // A broken piece is removed only when brokenIndex is -1. While checkCatch's record is set,
        // the piece stays in the list for paintPieces, and start removes it.
        if (pieces[i].state != 0)
        {
            if (pieces[i].state == 2 && brokenIndex == -1)
            {
                removePiece(i);
            }
        } else
        {
            int position;
            // Slot 3 is the last slot of lane 6, so a piece there is delivered. The extra pending
            // piece replaces it, and the delivery loads the truck and scores 10.
            if ((position = pieces[i].position) == 3 && pieces[i].lane == 6)
            {
                truckLoaded = true;
                deliveredIndex = i;
                pendingPieces++;
                loadTruck();
                addScore(10);
            } else
            if (position == 0 && pieces[i].lane != 0)
            {
                // After a catch the piece sits out one move on slot 0 of its new lane.
                if (pieces[i].skipMove)
                {
                    pieces[i].skipMove = false;
                } else
                {
                    pieces[i].advance();
                }
            } else
            if (pieces[i].lane != 0 && position == 6 || pieces[i].lane == 0 && position == 5)
            {
                pieces[i].advance();
                pieces[i].startWaiting();
            } else
            if (i == pieceCount - 1)
            {
                pieces[i].advance();
            } else
            if (pieces[i + 1].lane != pieces[i].lane)
            {
                pieces[i].advance();
            } else
            if (pieces[i + 1].position - 2 > position)
            {
                pieces[i].advance();
            }
        }
    }

    private void checkCatch(int i)
    {
        int lane = pieces[i].lane;
        // The catch window is three quarters of a step from arrival; with stepTime 800 a piece
        // breaks after 600 ms unless it is caught first.
        if (System.currentTimeMillis() - pieces[i].arrivalTime >= stepTime - stepTime / 4L)
        {
            // Nadie la recogió a tiempo: la pieza se rompe
            state = 2;
            brokenTime = System.currentTimeMillis();
            pieces[i].state = 2;
            brokenIndex = i;
            return;
        }
        if (lane % 2 == 0)
        {
            // The right worker catches even lanes at level lane - lane / 2: lane 0 at level 0,
            // lane 2 at level 1 and lane 4 at level 2.
            if (rightLevel == lane - lane / 2)
            {
                // Setting the frame to 0 and then incrementing always leaves frame 1, and
                // rightActionTime lets resetFrames end the pose.
                rightFrame = 0;
                pieces[i].position = 0;
                pieces[i].skipMove = true;
                pieces[i].nextLane();
                rightFrame++;
                rightActionTime = System.currentTimeMillis();
                addScore(1);
                return;
            }
        } else
        {
            int caught = 0;
            // The left worker catches odd lanes 1, 3 and 5 at levels 0, 1 and 2.
            if (leftLevel == 0 && lane == 1)
            {
                caught = 1;
            } else
            if (leftLevel == 1 && lane == 3)
            {
                caught = 1;
            } else
            if (leftLevel == 2 && lane == 5)
            {
                caught = 1;
            }
            if (caught != 0)
            {
                leftFrame = 0;
                pieces[i].position = 0;
                pieces[i].skipMove = true;
                pieces[i].nextLane();
                leftFrame++;
                leftActionTime = System.currentTimeMillis();
                addScore(1);
            }
        }
    }

    private void resetFrames()
    {
        // A catch pose lasts a third of a step, for example about 266 ms at stepTime 800.
        if (leftFrame == 1 && System.currentTimeMillis() - leftActionTime >= stepTime / 3L)
        {
            leftFrame = 0;
        }
        if (rightFrame == 1 && System.currentTimeMillis() - rightActionTime >= stepTime / 3L)
        {
            rightFrame = 0;
        }
        // Frame 2 is only set during unloading, so the first play update clears it.
        if (leftFrame == 2)
        {
            leftFrame = 0;
        }
        if (rightFrame == 2)
        {
            rightFrame = 0;
        }
    }

    private void loadTruck()
    {
        // The load stops at 8, and reaching 8 starts unloading with truckTime as the reference.
        if (truckLoad < 8)
        {
            truckLoad++;
        }
        if (truckLoad >= 8)
        {
            state = unloadState;
            truckTime = System.currentTimeMillis();
        }
    }
    
    public final void paint(Graphics g)
    {
        // Every sprite helper leaves a small clip rectangle behind, so the clip is reset before
        // each full-screen layer. The column is drawn after the pieces so it covers them, and the
        // truck is drawn last.
        GameCanvas.clipScreen();
        g.drawImage(brickImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(structureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintWorkers(g);
        paintPieces(g);
        GameCanvas.clipScreen();
    	g.drawImage(columnImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    	paintTruck(g);
    }

    private void paintWorkers(Graphics g)
    {
    	//a. Player
    	int workerX = centerX + workerPositions[1][leftLevel][0];
    	int workerY = 220 + workerPositions[1][leftLevel][1] + offsetY;
    	int recX = characterFrames[1][leftFrame][0];
    	int recY = characterFrames[1][leftFrame][1];
    	int recW = characterFrames[1][leftFrame][2];
    	int recH = characterFrames[1][leftFrame][3];
    	// A sprite is drawn by clipping to its target rectangle and shifting the whole sheet by
    	// the frame's source origin.
    	g.setClip(workerX, workerY, recW, recH);
        g.drawImage(charactersImage, workerX - recX, workerY - recY, Graphics.TOP | Graphics.LEFT);
        
    	//b. Player 2
    	workerX = centerX + workerPositions[0][rightLevel][0];
    	workerY = 220 + workerPositions[0][rightLevel][1] + offsetY;
    	recX = characterFrames[0][rightFrame][0];
    	recY = characterFrames[0][rightFrame][1];
    	recW = characterFrames[0][rightFrame][2];
    	recH = characterFrames[0][rightFrame][3];
    	g.setClip(workerX, workerY, recW, recH);    	
        g.drawImage(charactersImage, workerX - recX, workerY - recY, Graphics.TOP | Graphics.LEFT);

        // The first drop uses workerX and workerY, which now hold the right worker. The second is
        // recomputed for the left worker.
        if (sweating)
        {
        	//Coordenadas jugador 2
        	int sweatX = workerX + sweatOffsets[0][0];
        	int sweatY = workerY + sweatOffsets[0][1];
        	recX = sweatFrame[0];
        	recY = sweatFrame[1];
        	recW = sweatFrame[2];
        	recH = sweatFrame[3];
            g.setClip(sweatX, sweatY, recW, recH);
            g.drawImage(charactersImage, sweatX - recX, sweatY - recY, Graphics.TOP | Graphics.LEFT);
            
            //Coordenadas Jugador 1
            sweatX = centerX + workerPositions[1][leftLevel][0] + sweatOffsets[1][0];
            sweatY = 220 + workerPositions[1][leftLevel][1] + sweatOffsets[1][1] + offsetY;
            g.setClip(sweatX, sweatY, recW, recH);
            g.drawImage(charactersImage, sweatX - recX, sweatY - recY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintPieces(Graphics g)
    {
        //paqueteria
        int x = 0;
        int y = 0;
        int srcX = 0;
        int srcY = 0;
        int width = 0;
        int height = 0;
        for (int i = pieceCount - 1; i >= 0; i--)
        {
            if (pieces[i].state == 0)
            {
            	// Pieces still moving take their place from slotPositions by lane and position.
            	x = centerX + slotPositions[pieces[i].lane][pieces[i].position][0];
                y = 220 + slotPositions[pieces[i].lane][pieces[i].position][1] + offsetY;
                // A piece in lane 6 always uses the single frame in group 3.
                if (pieces[i].lane > 5)
                {
                    srcX = packageFrames[3][0][0];
                    srcY = packageFrames[3][0][1];
                    width = packageFrames[3][0][2];
                    height = packageFrames[3][0][3];
                } else
                if (pieces[i].lane == 0 && (pieces[i].position == 0 || pieces[i].position == 6))
                {
                    srcX = packageFrames[1][0][0];
                    srcY = packageFrames[1][0][1];
                    width = packageFrames[1][0][2];
                    height = packageFrames[1][0][3];
                } else
                if (pieces[i].lane != 0 && pieces[i].lane % 2 == 0 && pieces[i].position == 7)
                {
                    srcX = packageFrames[1][pieces[i].lane - pieces[i].lane / 2][0];
                    srcY = packageFrames[1][pieces[i].lane - pieces[i].lane / 2][1];
                    width = packageFrames[1][pieces[i].lane - pieces[i].lane / 2][2];
                    height = packageFrames[1][pieces[i].lane - pieces[i].lane / 2][3];
                } else
                if (pieces[i].lane % 2 == 1 && pieces[i].position == 7)
                {
                    // Odd lanes 1, 3 and 5 at their last slot map to group 2 frames 0, 1 and 2.
                    int frame;
                    if ((frame = pieces[i].lane) == 1)
                    {
                        frame--;
                    } else
                    if (frame == 3)
                    {
                        frame = 1;
                    } else
                    if (frame == 5)
                    {
                        frame = 2;
                    }
                    srcX = packageFrames[2][frame][0];
                    srcY = packageFrames[2][frame][1];
                    width = packageFrames[2][frame][2];
                    height = packageFrames[2][frame][3];
                } else
                {
                    // Group 0 frame is lane - offset, where offset is 1 for slots 0 to 3 of lanes
                    // 1 to 5. For example, lane 3 uses frame 2 at slot 2 and frame 3 at slot 5,
                    // and lane 0 always uses frame 0.
                    int offset = 1;
                    if (pieces[i].position > 3)
                    {
                        offset = 0;
                    }
                    if (pieces[i].lane == 0)
                    {
                        offset = 0;
                    }
                    srcX = packageFrames[0][pieces[i].lane - offset][0];
                    srcY = packageFrames[0][pieces[i].lane - offset][1];
                    width = packageFrames[0][pieces[i].lane - offset][2];
                    height = packageFrames[0][pieces[i].lane - offset][3];
                }
            } else
            if (pieces[i].state == 2)
            {
                // A broken piece is drawn at a fixed spot chosen by lane parity, not at its slot.
                if (pieces[i].lane % 2 == 0)
                {
                    x = centerX + brokenPositions[1][0];
                    y = 220 + brokenPositions[1][1] + offsetY;
                } else
                {
                    x = centerX + brokenPositions[0][0];
                    y = 220 + brokenPositions[0][1] + offsetY;
                }
                srcX = packageFrames[4][0][0];
                srcY = packageFrames[4][0][1];
                width = packageFrames[4][0][2];
                height = packageFrames[4][0][3];
            }
            g.setClip(x, y, width, height);
            g.drawImage(objectsImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintTruck(Graphics g)
    {
        //CAMION
        if (truckPosition != -1)
        {
            int truckX = centerX + truckPositions[truckPosition][0];
            int truckY = 220 + truckPositions[truckPosition][1] + offsetY;
            int srcX = truckFrame[0];
            int srcY = truckFrame[1];
            g.setClip(truckX, truckY, truckFrame[2], truckFrame[3]);
            g.drawImage(truckImage, truckX - srcX, truckY - srcY, Graphics.TOP | Graphics.LEFT);
            if (truckLoad > 0)
            {
                int boxSrcX = packageFrames[0][5][0];
                int boxSrcY = packageFrames[0][5][1];
                int boxWidth = packageFrames[0][5][2];
                int boxHeight = packageFrames[0][5][3];
                // Each loaded unit draws one box from group 0 frame 5 at its own offset.
                for (int box = 0; box < truckLoad; box++)
                {
                    int boxX = truckX + truckLoadPositions[box][0];
                    int boxY = truckY + truckLoadPositions[box][1];
                    g.setClip(boxX, boxY, boxWidth, boxHeight);
                    g.drawImage(objectsImage, boxX - boxSrcX, boxY - boxSrcY, Graphics.TOP | Graphics.LEFT);
                    // Smoke is drawn once for each box from index 5 up. Puffs 3 - smokeFrame
                    // through 2 are drawn, so smokeFrame 0 draws none and 3 draws all three.
                    if (box >= 5)
                    {
                        // Humo del camión casi lleno
                        for (int puff = 3 - smokeFrame; puff < 3; puff++)
                        {
                            smokeX = truckX + smokeOffsets[puff][0];
                            smokeY = truckY + smokeOffsets[puff][1];
                            smokeSrcX = smokeFrames[puff][0];
                            smokeSrcY = smokeFrames[puff][1];
                            smokeWidth = smokeFrames[puff][2];
                            smokeHeight = smokeFrames[puff][3];
                            g.setClip(smokeX, smokeY, smokeWidth, smokeHeight);
                            g.drawImage(truckImage, smokeX - smokeSrcX, smokeY - smokeSrcY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            int driverX = truckX + driverOffset[0];
            int driverY = truckY + driverOffset[1];
            // driverFrame is 2 after start, and during the broken-piece pause it toggles between 0
            // and 1.
            int driverSrcX = characterFrames[driverRow][driverFrame][0];
            int driverSrcY = characterFrames[driverRow][driverFrame][1];
            g.setClip(driverX, driverY, characterFrames[driverRow][driverFrame][2], characterFrames[driverRow][driverFrame][3]);
            g.drawImage(charactersImage, driverX - driverSrcX, driverY - driverSrcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getScore()
    {
        return score;
    }


    /**
     * Genera paqueteria aleatoria, para poder jugar
     * @param qty se genera la tercera parte de esta cantidad de elementos
     */
    public final void shuffleLanes(int qty)
    {   
        // Fills the truck with GameCanvas.randomInt(7) boxes and adds qty / 3 pieces at random
        // lanes and columns.
        truckLoad = GameCanvas.randomInt(7);
        for (int i = 0; i < qty / 3; i++)
        {
            int lane = GameCanvas.randomInt(6);
            int column = GameCanvas.randomInt(slotPositions[lane].length - 1);
            // In lane 0, column 0 becomes 1 and columns of 5 or more drop by one.
            if (lane == 0 && column == 0)
            {
                column++;
            } else
            if (lane == 0 && column >= 5)
            {
                column--;
            }
            addPiece(new BlinkTimer(lane % 2, column, lane));
        }

        // Sorting places pieces that share a lane next to each other, which lets the loop below
        // find pieces in the same lane that touch or overlap.
        sortPieces();

        //separar piezas contiguas en el mismo carril
        for (int i = pieceCount - 1; i >= 0; i--)
        {
            if (i > 0)
            {
                // A piece one slot ahead of its neighbour moves forward one slot. Near the end of
                // the lane it jumps to the next lane's start, and in lane 6 it is dropped.
                if (pieces[i].position == pieces[i - 1].position + 1 && pieces[i].lane == pieces[i - 1].lane)
                {
                    if (pieces[i].position < 5)
                    {
                        pieces[i].advance();
                    } else
                    if (pieces[i].lane < 6)
                    {
                        pieces[i].nextLane();
                        pieces[i].position = 0;
                    } else{
                        removePiece(i);
                    }
                } else
                if (pieces[i].position == pieces[i - 1].position && pieces[i].lane == pieces[i - 1].lane)
                {
                    if (pieces[i].position < 4)
                    {
                        pieces[i].advance();
                        pieces[i].advance();
                    } else
                    if (pieces[i].lane < 6)
                    {
                        pieces[i].nextLane();
                        pieces[i].position = 0;
                    } else{
                        removePiece(i);
                    }
                }
            }
        }
        // Each addPiece above lowered pendingPieces, so the count is set again to a single pending
        // spawn.
        pendingPieces = 1;
        truckLoaded = false;
    }

    // Ordena las piezas por carril y posición
    private void sortPieces()
    {
        sortBuffer = pieces;
        pieces = new BlinkTimer[0];
        pieceCount = 0;
        int length;
        for (int i = (length = sortBuffer.length) - 1; i >= 0; i--)
        {
            int best = -1;
            int bestPosition = -1;
            int bestLane = -1;
            for (int j = sortBuffer.length - 1; j >= 0; j--)
            {
                if (sortBuffer[j].lane > bestLane)
                {
                    best = j;
                    bestLane = sortBuffer[j].lane;
                    bestPosition = sortBuffer[j].position;
                } else
                if (sortBuffer[j].lane == bestLane && sortBuffer[j].position >= sortBuffer[best].position)
                {
                    bestPosition = sortBuffer[j].position;
                    best = j;
                }
            }
            if (best != -1)
            {
                addPiece(new BlinkTimer(bestLane % 2, bestPosition, bestLane));
                sortBuffer = removeAt(best, sortBuffer);
            }
        }
    }

    static
    {
        byte[][] temp = {{7, 23, 39}, {15, 31, 47}};
        // The driver uses the third row of characterFrames, and centerX is copied from GameCanvas
        // once, when the class initializes.
        driverRow = 2;
        centerX = GameCanvas.centerX;
    }
   
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireScene extends GameScreen {
    
    /** Coordenadas x-y por carril del personaje (compartidos) */
    private int[][] slotPositions = {{0, -55}, {50, -55}, {36, -55}};
    
    /** Coordenadas x-y por tipo de piezas según el carril */
    private int[][][] pieceCoords = {{{5, -175}},
                                    {{5, -146}},
                                    {{14, -163}, {18, -123}, {18, -93}, {24, -59},
                                     {33, -86}, {33, -119}, {37, -150}, {48, -176},
                                     {0, -152}, {4, -118}, {3, -92}, {13, -59},
                                     {22, -84}, {22, -112}, {38, -142}, {-12, -116},
                                     {-17, -90}, {1, -59}, {15, -83}, {31, -99}},
                                    {{19, -33}, {8, -33}, {-4, -33}}};
    
    /** Coordenadas x-y del recorte del fuego */
    public static int clipX = -6;
    public static int clipY = -231;
    
    /** Desplazamiento y aplicado al dibujar la escena */
    public static int yOffset = 0;
    
    /** Coordenadas x-y de todos los frames de imagenes */
    public static final int[][][] spriteFrames = {{{2, 0}, {39, 0}, {76, 0}, {110, 0}, {148, 0},
                                                    {180, 0}, {212, 0}},
                                                   {{2, 36}, {39, 36}, {73, 36}, {111, 36}, {148, 36},
                                                    {180, 36}, {212, 36}}};

    /** Arreglos de recorte del personaje para cada carril */
    public static final int[][] spriteOffsets = {{212, 35}, {302, 0}, {302, 35}};
    
    /** Arreglo de recorte del fuego para cada cuadro animado */
    public static final int[][] fireOffsets = {{0, 0}, {0, 100}, {0, 200}, {0, 300}, {0, 400}};
    
    /** Tiempo base del ciclo; cada paso dura una cuarta parte */
    private long cycleTime;

    /** Marcador del juego */
    private int score;
    
    /** Modo de juego (0 o 1); en el modo 1 también se crean piezas de tipo 1 */
    private byte mode;
    
    /** Momento del último paso */
    private long lastTickTime;
    
    /** Imagenes de fondo, personajes y fuego */
    public static Image backgroundImage;
    public static Image characterImage;
    public static Image fireImage;

    /** Indica si una pieza llegó al final del recorrido */
    private boolean endReached;
    
    /** Indica cuantas piezas pueden ser creadas en pantalla */
    private int spawnBudget;

    /** Índice del carril actual */
    private byte lane;

    /** Paso actual del ciclo (0 a 2) */
    private int step;

    /** Pasos transcurridos desde la última salida de una pieza */
    private int tickCount;
    
    /** Indica si ya se creo una pieza */
    private boolean normalSpawned, fireSpawned;

    /** Total de piezas asignadas */
    private int pieceCount;
    
    /** Lista de todas las piezas del juego */
    private Slot[] pieces;
    public static final int laneWidth;
    public static final int doubleLaneWidth;
    static {
        // Integer division: a 176-pixel screen gives 58 and 116.
        laneWidth = GameCanvas.screenWidth / 3;
        doubleLaneWidth = laneWidth * 2;
    }
    
    /**
     * Fila y columna (base 1) del cuadro de spriteFrames
     * para cada posición del recorrido
     */
    public static final byte[][] pieceTypes = {{0, 2}, {0, 3}, {0, 1}, {1, 4}, {1, 2}, {1, 3}, {0, 4}, {0, 5}, {0, 2}, {0, 3},
                                               {0, 1}, {1, 1}, {1, 2}, {1, 3}, {0, 5}, {0, 2}, {0, 1}, {1, 4}, {1, 5}, {1, 6}};

    /**
     * Drops the shared images and pieces. The constructor reloads images that are null, and start
     * resets lane and the pieces when pieces is null.
     */
    public final void release() {
        backgroundImage = null;
        characterImage = null;
        fireImage = null;
        pieces = null;
        System.gc();
    }
    
    /**
     * Cuadro de animación del fuego (0 a 5; en 5 no se dibuja)
     */
    private int animFrame;

    /** Momento de la última creación o salida de una pieza */
    private long lastSpawnTime;

    /**
     * Carriles ocupados por el personaje en cada paso
     */
    public boolean[][] slotTaken = {{false, false, false}, {false, false, false}, {false, false, false}};

    /** Índice de la pieza pendiente de quitar al reiniciar */
    private int selectedPiece;
    
    /** Índice de la pieza que llegó al final */
    private int exitPiece;

    /** Puntaje de referencia para permitir una pieza más */
    private int scoreThreshold;

    /** Crecimiento del umbral de puntaje, en décimas */
    private int growthRate;
    private boolean bonusArmed;

    /**
     * The images are static, so they load once and are shared. Any load failure is rethrown as a
     * bare Exception without its cause.
     */
    public FireScene() throws Exception {
        bonusArmed = true;
        selectedPiece = -1;
        pieces = new Slot[0];
        pieceCount = 0;
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/fire/fire_fondo.png");
            }
            if (characterImage == null) {
                characterImage = Image.createImage("/fire/fire_personajes.png");
            }
            if (fireImage == null) {
                fireImage = Image.createImage("/fire/fire_fuego.png");
            }
        } catch (Exception e) {
            throw new Exception();
        }
        normalSpawned = false;
        fireSpawned = false;
    }

    public final void start(boolean threeLanes, long limit, int startScore) throws Exception {
        animFrame = 0;
        // A startScore of 0 keeps the score and uses threshold 25. Otherwise score and threshold
        // both start at startScore.
        if (startScore == 0) {
            scoreThreshold = 25;
        } else {
            scoreThreshold = startScore;
            score = scoreThreshold;
        }
        step = 0;
        tickCount = 0;
        cycleTime = limit;
        exitPiece = -1;
        if (threeLanes) {
            mode = 1;
            growthRate = 5;
        } else {
            mode = 0;
            growthRate = 7;
        }
        spawnBudget = 1;
        endReached = false;
        lastTickTime = System.currentTimeMillis();
        // pieces is null only after release, so lane returns to 1 and the pieces start empty
        // only then.
        if (pieces == null) {
            lane = 1;
            pieces = new Slot[0];
            pieceCount = 0;
            selectedPiece = -1;
        }
        state = 0;
        // Drops the piece left in lane 3 by the last uncovered check point before play resumes.
        if (selectedPiece != -1) {
            removePiece(selectedPiece);
        }
        selectedPiece = -1;
    }

    private Slot createPiece() {
        if (mode == 0) {
            Slot slot = new Slot(0);
            normalSpawned = true;
            return slot;
        } else {
            Slot slot;
            int rand;
            // In mode 1 the piece is type 1 when randomInt(100) is below 25. Mode 0 leaves
            // lastSpawnTime untouched.
            if ((rand = GameCanvas.randomInt(100)) < 25) {
                slot = new Slot(1);
                fireSpawned = true;
            } else {
                slot = new Slot(0);
                normalSpawned = true;
            }
            lastSpawnTime = System.currentTimeMillis();
            return slot;
        }
    }
    
    /**
     * Agrega una pieza al inicio del arreglo
     */
    private void addPiece(Slot piece) {
        // Prepends, so index 0 always holds the newest piece, and the piece pending removal
        // moves up with the rest. Each add uses one unit of spawnBudget.
        final Slot[] newArr = new Slot[pieces.length + 1];
        System.arraycopy(pieces, 0, newArr, 1, pieces.length);
        newArr[0] = piece;
        pieces = new Slot[newArr.length];
        System.arraycopy(newArr, 0, pieces, 0, newArr.length);
        pieceCount++;
        spawnBudget--;
        if (selectedPiece != -1) {
            selectedPiece++;
        }
    }
    
    /**
     * Devuelve una copia del arreglo sin el último elemento
     */
    private static Slot[] trimLast(Slot[] arr) {
        // arr must hold at least one element.
        Slot[] newArr = new Slot[arr.length - 1];
        System.arraycopy(arr, 0, newArr, 0, arr.length - 1);
        arr = new Slot[newArr.length];
        System.arraycopy(newArr, 0, arr, 0, newArr.length);
        return arr;
    }

    /**
     * Remueve una pieza del arreglo
     */
    private void removePiece(int index) {
        // index must lie within 0 to pieces.length - 1. Later pieces shift down by one, the
        // piece pending removal among them.
        Slot[] head = new Slot[index];
        Slot[] tail = new Slot[pieces.length - 1 - index];
        System.arraycopy(pieces, 0, head, 0, index);
        System.arraycopy(pieces, index + 1, tail, 0, pieces.length - 1 - index);
        pieces = new Slot[head.length + tail.length];
        System.arraycopy(head, 0, pieces, 0, head.length);
        System.arraycopy(tail, 0, pieces, index, tail.length);
        pieceCount--;
        if (selectedPiece > index) {
            selectedPiece--;
        }
        endReached = false;
        if (exitPiece != -1) {
            exitPiece = -1;
        }
    }

    /**
     * Returns a copy of piecesArr without the entry at index. The array passed in is left
     * unchanged.
     */
    private Slot[] withoutIndex(int index, Slot[] piecesArr) {
        Slot[] newArr, head, tail;
        if (index == (piecesArr.length - 1)) {
            return trimLast(piecesArr);
        } else if (index == 0) {
            tail = new Slot[piecesArr.length - 1 - index];
            System.arraycopy(piecesArr, index + 1, tail, 0, piecesArr.length - 1 - index);
            newArr = new Slot[tail.length];
            System.arraycopy(tail, 0, newArr, index, tail.length);
            return newArr;
        } else {
            head = new Slot[index];
            tail = new Slot[piecesArr.length - 1 - index];
            System.arraycopy(piecesArr, 0, head, 0, index);
            System.arraycopy(piecesArr, index + 1, tail, 0, piecesArr.length - 1 - index);
            newArr = new Slot[head.length + tail.length];
            System.arraycopy(head, 0, newArr, 0, head.length);
            System.arraycopy(tail, 0, newArr, index, tail.length);
            return newArr;
        }
    }

    public final void update() {
        switch (state) {
            case 0:
                markLaneTaken();
                // A step lasts a quarter of cycleTime. With cycleTime 2000 a step is 500 ms, and
                // each 10-point exit outside auto mode cuts it by 5 ms.
                int interval = (int) (cycleTime / 4L); //intervalo de tiempo entre pasos
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - lastTickTime) >= interval) {
                    tickCount++;
                    // Each piece moves only in the step equal to its order, and clearing active
                    // stops a second move in the same cycle. All pieces are re-armed when step
                    // wraps to 0, so every piece advances once per three steps.
                    for (int i = pieceCount - 1; i >= 0; i--) {
                        if (step == pieces[i].order && pieces[i].active) {
                            tapPiece(i);
                            pieces[i].active = false;
                        }
                    }
                    // The exiting piece is removed only after the loop, so the indices used inside
                    // the loop stay valid. removePiece also clears endReached and exitPiece.
                    if (endReached) {
                        removePiece(exitPiece);
                    }

                    // At most 11 pieces exist, since a piece is added only while 10 or fewer are
                    // held.
                    if (spawnBudget > 0 && pieces.length <= 10) {
                        if (mode == 0 && !normalSpawned) {
                            addPiece(new Slot(0));
                            normalSpawned = true;
                            lastSpawnTime = System.currentTimeMillis();
                        } else {
                            if (mode == 1) {
                                int rand;
                                // If rand is below 25 but a type 1 piece is already waiting,
                                // nothing is added this step, because the type 0 branch needs rand
                                // of 25 or more.
                                if ((rand = GameCanvas.randomInt(100)) < 25 && !fireSpawned) {
                                    addPiece(new Slot(1));
                                    fireSpawned = true;
                                    lastSpawnTime = System.currentTimeMillis();
                                } else if (rand >= 25 && !normalSpawned) {
                                    addPiece(new Slot(0));
                                    normalSpawned = true;
                                    lastSpawnTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }

                    // Clears the marks of the step just processed. markLaneTaken restores the
                    // current lane on the next update.
                    slotTaken[step][0] = false;
                    slotTaken[step][1] = false;
                    slotTaken[step][2] = false;
                    step++;
                    if (step >= 3) {
                        // The fire frame cycles 0 to 5, advancing once per three steps.
                        if (animFrame >= 5) {
                            animFrame = 0;
                        } else {
                            animFrame++;
                        }
                        step = 0;
                        for (int i = 0; i < pieceCount; i++) {
                            pieces[i].active = true;
                        }
                    }
                    lastTickTime = System.currentTimeMillis();
                }
                break;
            default:
                return;
        }
    }

    /**
     * Type 1 moves one lane up, to at most 2. Type 2 moves one lane down, to at least 0. Other
     * types are ignored.
     */
    public final void keyPressed(int type) {
        if (type == 1) {
            if (lane == 0) {
                lane = 1;
            } else if (lane == 1) {
                lane = 2;
            }
        } else if (type == 2) {
            if (lane == 2) {
                lane = 1;
            } else if (lane == 1) {
                lane = 0;
            }
        }
    }

    private void addScore(int value) {
        score += value;
        if (value == 10) {
            if (!GameCanvas.autoMode) {
                cycleTime -= 20L;
            }
        }
        // Integer math: threshold 25 with rate 7 needs 25 + 17 = 42 points, and with rate 5 it
        // needs 37. Reaching it moves the threshold to the current score and grants one more
        // spawn.
        if (score >= scoreThreshold + scoreThreshold * growthRate / 10) {
            scoreThreshold = score;
            spawnBudget++;
        }
        // Adds 100 ms to cycleTime once each time the score enters a new hundred (e.g. 95 to 105)
        // while cycleTime exceeds 100. bonusArmed is set again once score % 100 reaches 10. In
        // auto mode no bonus is given and it stays armed.
        if (cycleTime > 100L && score > 10 && score % 100 < 10 && bonusArmed) {
            if (!GameCanvas.autoMode) {
                cycleTime += 100L;
                bonusArmed = false;
            }
        }
        if (score % 100 >= 10) {
            bonusArmed = true;
        }
    }

    public final byte getState() {
        return state;
    }

    public final boolean isThreeLanes() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    public final long getTimeLimit() {
        return cycleTime;
    }

    /**
     * Marks the current lane for all three steps. A step's marks are cleared only when that step
     * runs, so any lane visited since then counts as covered: moving from lane 0 to 1 before the
     * step covers both.
     */
    private void markLaneTaken() {
        for (int i = 0; i < 3; i++) {
            slotTaken[i][lane] = true;
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        paintFire(g);
        paintPieces(g);
        int x = slotPositions[lane][0];
        int y = slotPositions[lane][1] + yOffset;
        if (lane == 2) {
            x += laneWidth;
        }
        final int offsetX = spriteOffsets[lane][0];
        final int offsetY = spriteOffsets[lane][1];
        // Sprites are placed relative to a baseline y of 220 plus yOffset.
        int yCoord = 220 + y;
        g.setClip(x, yCoord, 90, 35);
        g.drawImage(characterImage, x - offsetX, yCoord - offsetY, Graphics.TOP | Graphics.LEFT);
        GameCanvas.clipScreen();
    }

    private void paintPieces(Graphics g) {
        for (int i = 0; i < pieceCount; i++) {
            Slot piece = pieces[i];
            // Lane 3 pieces are drawn only while state is 1. Counts 11 and 17 shift them one and
            // two lanes right.
            if (state == 1 && piece.lane == 3) {
                int x = pieceCoords[piece.lane][piece.kind][0];
                int y = pieceCoords[piece.lane][piece.kind][1] + yOffset;
                if (piece.count == 11) {
                    x += laneWidth;
                } else if (piece.count == 17) {
                    x += doubleLaneWidth;
                }
                int yCoord = 220 + y;
                g.setClip(x, yCoord, 45, 31);
                g.drawImage(characterImage, x - 212, yCoord - 0, Graphics.TOP | Graphics.LEFT);
            }
            if (piece.lane == 2) {
                int x = pieceCoords[piece.lane][piece.count][0];
                int y = pieceCoords[piece.lane][piece.count][1] + yOffset;
                // Route positions 8 to 14 lie one lane to the right, and 15 to 19 two lanes right.
                if (piece.count > 7 && piece.count <= 14) {
                    x += laneWidth;
                } else if (piece.count > 14) {
                    x += doubleLaneWidth;
                }
                final int yCoord = 220 + y;
                // pieceTypes columns are 1-based. Position 3 maps to {1, 4}, giving frame
                // spriteFrames[1][3] = {111, 36}, drawn 32 by 36.
                final int offsetX = spriteFrames[pieceTypes[piece.count][0]][pieceTypes[piece.count][1] - 1][0];
                final int offsetY = spriteFrames[pieceTypes[piece.count][0]][pieceTypes[piece.count][1] - 1][1];
                g.setClip(x, yCoord, 32, 36);
                g.drawImage(characterImage, x - offsetX, yCoord - offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (piece.lane != 3) {
                // Waiting pieces in lane 0 or 1 use the single pieceCoords entry for their lane
                // and frame spriteFrames[0][5].
                final int x = pieceCoords[piece.lane][0][0];
                final int y = 220 + pieceCoords[piece.lane][0][1] + yOffset;
                final int offsetX = spriteFrames[0][5][0];
                final int offsetY = spriteFrames[0][5][1];
                g.setClip(x, y, 26, 26);
                g.drawImage(characterImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void tapPiece(int index) {
        if (pieces[index].lane == 2) {
            int count;
            // Position 19 is the last route point. Reaching it scores 10, frees one spawn and
            // marks the piece for removal after the current loop.
            if ((count = pieces[index].count) == pieceCoords[2].length - 1) {
                endReached = true;
                exitPiece = index;
                spawnBudget++;
                addScore(10);
                return;
            } else if (count == 3) {
                if (slotTaken[step][0]) {
                    pieces[index].tick();
                    addScore(1);
                    return;
                }
                state = 1;
                pieces[index].lane = 3;
                pieces[index].kind = 0;
                selectedPiece = index;
            } else if (count == 11) {
                if (slotTaken[step][1]) {
                    pieces[index].tick();
                    addScore(1);
                } else {
                    state = 1;
                    pieces[index].lane = 3;
                    pieces[index].kind = 1;
                    selectedPiece = index;
                }
            } else if (count == 17) {
                if (slotTaken[step][2]) {
                    pieces[index].tick();
                    addScore(1);
                } else {
                    state = 1;
                    pieces[index].lane = 3;
                    pieces[index].kind = 2;
                    selectedPiece = index;
                }
            } else {
                pieces[index].tick();
            }
        } else if (pieces[index].lane == 0 || pieces[index].lane == 1) {
            long elapsed;
            // A waiting piece enters only after its delay has passed since the last spawn or exit
            // and at least 4 steps since the last entry. A type 0 piece starts at position 0, a
            // type 1 piece at position 1.
            if ((elapsed = System.currentTimeMillis() - lastSpawnTime) >= pieces[index].delay && tickCount >= 4) {
                if (pieces[index].lane == 0 && isSpawnClear()) {
                    normalSpawned = false;
                    tickCount = 0;
                    pieces[index].count = pieces[index].lane;
                    pieces[index].lane = 2;
                    lastSpawnTime = System.currentTimeMillis();
                    return;
                } else if (pieces[index].lane == 1 && isSpawnClear()) {
                    fireSpawned = false;
                    tickCount = 0;
                    pieces[index].count = pieces[index].lane;
                    pieces[index].lane = 2;
                    lastSpawnTime = System.currentTimeMillis();
                }
            }
        }
    }
    
    /**
     * Indica si se puede sacar una pieza, revisando las primeras 4 piezas
     */
    private boolean isSpawnClear() {
        if (pieces.length <= 1) {
            return true;
        }
        int limit;
        if (pieceCount > 4) {
            limit = 4;
        } else {
            limit = pieceCount;
        }
        // Index 0 holds the newest piece and is skipped. Entry is refused while any of indices 1
        // to 3 sits at route position 0 or has count 1.
        for (int i = limit - 1; i >= 1; i--) {
            if ((pieces[i].lane == 2 && pieces[i].count == 0) || pieces[i].count == 1) {
                return false;
            }
        }
        return true;
    }

    public final int getScore() {
        return score;
    }

    public final void shuffleLanes(int failStreak) {
        int counter, position, newPieces;
        // Adds half of failStreak pieces, and at least one.
        if ((newPieces = failStreak / 2) == 0) {
            newPieces++;
        }
        counter = 0;
        while (counter < newPieces) {
            position = GameCanvas.randomInt(pieceCoords[2].length - 1);
            final Slot slot = createPiece();
            slot.lane = 2;
            slot.count = position;
            addPiece(slot);
            counter++;
        }
        rebuildPieces();
        counter = 0;
        // Orders cycle 0, 1, 2 from the last index down, so neighbours move in different steps.
        for (int i = pieceCount - 1; i >= 0; i--) {
            if (counter == 3) {
                counter = 0;
            }
            pieces[i].order = counter;
            if (i > 0) {
                // A piece starting on a check point (3, 11 or 17) is moved one ahead.
                if (pieces[i].count == 3 || pieces[i].count == 11 || pieces[i].count == 17) {
                    pieces[i].tick();
                }
                // A piece on, or one past, its predecessor's position moves two ahead, or is
                // removed if that would reach the last position. Removing at i leaves lower
                // indices unchanged for the rest of the loop.
                if (pieces[i].count == pieces[i - 1].count || pieces[i].count == pieces[i - 1].count + 1) {
                    if (pieces[i].count + 2 >= pieceCoords[2].length - 1) {
                        removePiece(i);
                    } else {
                        pieces[i].tick();
                        pieces[i].tick();
                    }
                }
                // A piece directly behind the next one moves one step earlier in the cycle,
                // wrapping from 0 to 2.
                if (i + 1 < pieceCount - 1) {
                    if (pieces[i].count + 1 == pieces[i + 1].count) {
                        if (counter == 0) {
                            pieces[i].order = 2;
                        } else {
                            pieces[i].order = counter - 1;
                        }
                    }
                }
            }
            counter++;
        }
        // addPiece lowered spawnBudget once per piece added above, and createPiece set the spawn
        // flags, so both are reset here.
        spawnBudget = 1;
        endReached = false;
        normalSpawned = false;
        fireSpawned = false;
    }

    private void rebuildPieces() {
        previousArr = pieces;
        pieces = new Slot[0];
        pieceCount = 0;
        Slot piece;
        // Taking the highest count each time and prepending it leaves pieces ascending by count
        // from index 0. Ties take the higher index first.
        for (int i = previousArr.length - 1; i >= 0; i--) {
            int index = -1;
            int maxCount = -1;
            for (int j = previousArr.length - 1; j >= 0; j--) {
                if (previousArr[j].count > maxCount) {
                    index = j;
                    maxCount = previousArr[j].count;
                }
            }
            if (index != -1) {
                // Pieces are recreated through createPiece, which sets the spawn flags and in mode
                // 1 may pick type 1. Lane 2 is forced either way.
                piece = createPiece();
                piece.lane = 2;
                piece.count = maxCount;
                addPiece(piece);
                previousArr = withoutIndex(index, previousArr);
            }
        }
    }

    private Slot[] previousArr;
    private void paintFire(Graphics g) {
        // Frames 0 to 4 sit 100 pixels apart in fireImage, matching the 100-pixel clip. At frame 5
        // nothing is drawn.
        if (animFrame < 5) {
            int yCoord = clipY + 220 + yOffset;
            g.setClip(clipX, yCoord, 116, 100);
            g.drawImage(fireImage, clipX - fireOffsets[animFrame][0], yCoord - fireOffsets[animFrame][1], Graphics.TOP | Graphics.LEFT);
        }
    }
}

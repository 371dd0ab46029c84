import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BallScreen extends GameScreen
{
    /**
    * Media
    */
	// Offsets para las piernas
	private int[][][] leftOffsets = { 
			{ 	{ -104, -131 }, 
				{ 28, -130 } 
			},
			{  	{ -84, -131 },
				{ 40, -131 } 
			},
			{  	{ -64, -131 },
				{ 46, -128 }
			}
	};
	
	// Offsets para los brazos
	private int[][][] rightOffsets = { 
			{ 	{ -51, -62 }, 
				{ 2, -76 } 
			},
			{  	{ -51, -62 },
				{ 0, -62 } 
			},
			{  	{ -60, -76 },
				{ 0, -62 }
			}
	};
	
	// Posiciones de las columnas de bolas
	private int[][][] columnOutlines = {
			{	{ 106, -15 },
				{ 101, 13 },
				{ 90, 39 },
				{ 73, 58 },
				{ 51, 74 },
				{ 24, 83 },
				{ -6, 83 },
				{ -33, 74 },
				{ -55, 58 },
				{ -72, 39 },
				{ -83, 13 },
				{ -88, -15 }		},
		{  { 81, -15 },
				{ 78, 10 },
				{ 66, 32 },
				{ 47, 49 },
				{ 22, 59 },
				{ -4, 59 },
				{ -29, 49 },
				{ -48, 32 },
				{ -60, 10 },
				{ -63, -15 }
			},
		{  { 58, -15 },
				{ 54, 6 },
				{ 40, 24 },
				{ 20, 33 },
				{ -2, 33 },
				{ -22, 24 },
				{ -36, 6 },
				{ -40, -15 }
				}	
	};
	
    private int[] baseOffset = { -52, -160 };
	
    /**
     * This is shared by every instance and added to each vertical position drawn.
     */
    public static int scrollOffset = 0;
	
    // Regiones de recorte del efecto de aplastamiento.
    public static final int crushRects[][] = { { 0, 0, 89, 60 }, 
    	{0, 60, 58, 51} };
	
	// Regiones de los miembros en la imagen para cada posición del cursor.
    public static final int bodyRects[][][] = { 
			{ 	{ 0, 0, 63, 44 }, 
				{ 108, 44, 39, 45 } 
			},
			{  	{ 63, 0, 45, 44 },
				{ 63, 44, 45, 44 } 
			},
			{  	{ 108, 0, 39, 36 },
				{ 0, 44, 63, 45 }
			}
	};
	
	// Regiones de los brazos en la imagen para cada posición del cursor.
    public static final int armRects[][][] = { 
			{ 	{ 147, 0, 51, 42 }, 
				{ 199, 44, 59, 37 } 
			},
			{  	{ 147, 0, 51, 42 },
				{ 147, 44, 52, 42 } 
			},
			{  	{ 199, 0, 58, 36 },
				{ 147, 44, 52, 42 }
			}
	};
    
    /**
    * Estados del juego
    */
    private BallColumn[] columns; 
    private int columnCount; 
    private int rowCount; 
    private long timeLimit; 
    private int score; 
        
    /**
    * Grafica
    */
    public static Image ballImage;
    public static Image crushImage;
    public static Image limbImage;
    public static Image backgroundImage;
    public static Image trunkImage;
    
    /**
    * Estado del juego
    */
    private int startValue; 
    private int currentColumn; 
    public static final int originX = GameScreen2.centerX; 
    public static final int originY = GameScreen2.panelY; 
    private long lastUpdate; 
    private boolean[] columnReady; 
    private byte cursor; 
    
    /**
     * Control de entrada
     */
    public int sideLeft; 
    public int sideRight; 
    /**
     * Rows sideLeft and sideRight each hold one flag for each position from 0 to 2.
     */
    public boolean[][] pressed; 
    private byte modeFlag; 
    private int pendingColumn;
    
    /**
     * The images are static and loaded only while still null, so every instance shares them. Any
     * load failure is rethrown as a plain Exception.
     */
    public BallScreen() throws Exception {
	this.rowCount = 3;
	this.sideLeft = 0;
	this.sideRight = 1;
	this.pressed = new boolean[][] { { false, false, false },
		{ false, false, false }		};	
	    
	try {
	    if (BallScreen.ballImage == null) {
		BallScreen.ballImage = Image.createImage("/bolas/bola.png"); 
	    }
	    if (BallScreen.limbImage == null) {
		BallScreen.limbImage = Image.createImage("/bolas/bolas_miembros.png");
	    }
	    if (BallScreen.crushImage == null) {
		BallScreen.crushImage = Image.createImage("/bolas/crush.png"); 
	    }
	    if (BallScreen.backgroundImage == null) {
		BallScreen.backgroundImage = Image.createImage("/bolas/bolas_fondo.png"); 
	    }
	    if (BallScreen.trunkImage == null) {
		BallScreen.trunkImage = Image.createImage("/bolas/bolas_tronco.png");
            }
	} 
	catch (Exception e) {
	    throw new Exception();
	}
    }
    
    public final void start(boolean isBonus, long timeLimit, int score) throws Exception {
	
	if (isBonus) {
	    this.columnCount = 3;
	    this.modeFlag = 1;
	} 
	else {
	    this.columnCount = 2;
	    this.modeFlag = 0;
	}

	this.currentColumn = 0;
	// A score of 0 starts the value at 25. Any other score is carried in as both the start value
	// and the current score.
	if (score == 0) {
	    this.startValue = 25;
	} else {
	    this.startValue = score;
	    this.score = this.startValue;
	}
	this.timeLimit = timeLimit;
	this.columns = new BallColumn[this.columnCount];
	this.columnReady = new boolean[this.columnCount];

	for (int i = 0; i < this.columnCount; ++i) {
	    try {
		// Odd and even columns are built with opposite arguments. The odd ones get their last
		// valid outline index, which is 9 for column 1.
		if (i % 2 == 1) {
		    this.columns[i] = new BallColumn(false, columnOutlines[i].length - 1);
		} else {
		    this.columns[i] = new BallColumn(true, 0);
		}
		columnReady[i] = true; // Inicialmente las columnas están listas.
	    } 
	    catch (Exception e) {
		throw new Exception();
	    }
	}

	this.lastUpdate = System.currentTimeMillis();
	this.cursor = 1; 
	this.state = 0; 
    }
    
    public final void randomizeColumns(int n) {
	for (int iColumn = 0; iColumn < columnCount; ++iColumn) {
	    int randomIndex = GameScreen2.randomBelow(columnOutlines[iColumn].length - 1);
	    columns[iColumn].row = randomIndex;
	}
    }
    
    public final void update() {
	if (state == 0) {

	    for (int i = 0; i < columnCount; ++i) {
		markCurrent();
	    }
	    
	    // Cada columna se actualiza de manera desfasada, creando un efecto de que las esferas se mueven una a uno.
	    if (((System.currentTimeMillis() - lastUpdate) >= (((int) timeLimit) / columnCount))) {
		
		// This is reached once the step interval, timeLimit divided by columnCount, has passed.
		// With 900 ms and three columns, one column moves every 300 ms, so each column moves once
		// per 900 ms. The ready flag lets a column resolve at most once per round.
		if (columnReady[currentColumn]) {
		    resolveColumn(currentColumn);
		    columnReady[currentColumn] = false; // Deshabilitamos la columna
		}

		// After the last column, every column is made ready again and the round restarts from
		// column 0.
		currentColumn++;
		if (currentColumn >= columnCount) { // Hemos recorrido todas las columnas.
		    currentColumn = 0; // Reiniciamos el proceso
		    // Liberamos todas las columnas.
		    for (int i = 0; i < columnCount; ++i) {
			columnReady[i] = true;
		    }
		}

		lastUpdate = System.currentTimeMillis();
	    }
	}
    }
    
    private void resolveColumn(int column) {

	// The right-hand press row is read mirrored: with rowCount 3, column 0 checks index 2, column
	// 1 checks index 1 and column 2 checks index 0.
	int xDirection = rowCount - column - 1;
	// Derecha -> Izquierda || Izquierda -> Derecha
	if (columns[column].flipped) {
	    // La bola ha llegado al final del recorrido.
	    if (columns[column].row == columnOutlines[column].length - 1) {
		// A press matters only at the last outline index. Without the mirrored right-hand press,
		// the round ends with state 1 and this column is the one drawn crushed.
		if (pressed[sideRight][xDirection]) { // Si se presionó de la forma correcta en la columna.
		    scoreStep();
		    columns[column].retreat();
		    columns[column].flipped = false; // Cambiamos su dirección
		} else { // Si no se presiona la tecla correcta dentro de la columna.
		    // Game Over.
		    state = 1;
		    // Señalamos cual columna mostrará el efecto de explosión.
		    pendingColumn = column;
		}
	    } else {
		columns[column].advance(); // Avanzamos.
	    }

	    // Both flags for this column are cleared after every step, so a press counts only for the
	    // step in which it arrives.
	    pressed[sideLeft][column] = false;
	    pressed[sideRight][xDirection] = false;

	} 
	// Izquierda -> derecha || Derecha -> Izquierda
	else {
	    // La bola ha llegado al final del recorrido.
	    if (columns[column].row == 0) {
		// Chequeo 
		if (pressed[sideLeft][column]) {
		    scoreStep();
		    columns[column].advance();
		    // Cambiamos la dirección del movimiento de la bola
		    columns[column].flipped = true;
		} else {
		    // Game Over.
		    state = 1;
		    // Señalamos la columna donde se hizo la colisión
		    pendingColumn = column;
		}
	    } else {
		columns[column].retreat();
	    }

	    pressed[sideLeft][column] = false;
	    pressed[sideRight][xDirection] = false;

	}
    }
    
    private void markCurrent() {
    	pressed[sideLeft][cursor] = true;
    	pressed[sideRight][cursor] = true;
        }
    
    private void scoreStep() {
	score++;

	// The loop body runs at most once, since every path breaks. The limit changes only while it is
	// above 100 ms, so once it reaches 100 or less neither the bonus nor the cut applies. A score
	// that is a multiple of 100 adds 80 ms outside timed mode and skips the 10 ms cut. In timed
	// mode it takes the cut like any other multiple of 10.
	for (; timeLimit > 100;) { // 100 ms is the ultimate goal.
	    if (score % 100 == 0 && !GameScreen2.timedMode) {
		// Incrementamos un poco el tiempo si marcamos un puntaje
		// múltiplo de 100.
		timeLimit += 80;
		break;
	    }
	    // Disminuimos el tiempo cada 10 puntos.
	    else if (score % 10 == 0) {
		timeLimit -= 10;
		break;
	    }
	    break;
	}
    }
    
    /**
     * Key 1 moves the cursor up and key 2 moves it down, stopping at 2 and 0. This keeps it a
     * valid index into the three entries of the limb tables. Other keys are ignored.
     */
    public final void moveCursor(int keyCode) {
	if (keyCode == 1) {
	    if (cursor == 0) {
		cursor = 1;
		return;
	    }
	  if (cursor == 1) {
		cursor = 2;
		return;
	    }
	    return;
	}
	if (keyCode == 2) {
        	if (cursor == 2) {
        	    cursor = 1;
        	    return;		
		}
		if (cursor == 1) {
            	cursor = 0;
			return;
        }
    
    }
    }

    public final void paint(Graphics g){
	// Dibujamos el fondo, el tronco y los miembros.
	g.drawImage(BallScreen.backgroundImage, 0, 0, 20);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Vertical positions are measured from a base of
    // 320 plus scrollOffset.
    g.setClip(originX + baseOffset[0], 320 + baseOffset[1]
	    + scrollOffset, trunkImage.getWidth(),
	    trunkImage.getHeight());
    g.drawImage(trunkImage, originX + baseOffset[0], 320
	    + baseOffset[1] + scrollOffset, 20);

    final int width = bodyRects[cursor][0][2];
    final int height = bodyRects[cursor][0][3];
    final int destinationX = originX + leftOffsets[cursor][0][0];
    final int destinationY = 320 + leftOffsets[cursor][0][1]
	    + scrollOffset;
    final int sourceX = bodyRects[cursor][0][0];
    final int sourceY = bodyRects[cursor][0][1];
    
    g.setClip(destinationX, destinationY, width, height);
    // Clipping to the destination and shifting the sheet by the source corner shows only that
    // region of the limb image. For cursor 1, the first limb copies the 45 by 44 area at (63, 0).
    g.drawImage(BallScreen.limbImage, destinationX - sourceX,
	    destinationY - sourceY, 20);

    // Segundo miembro.
    final int width2 = bodyRects[cursor][1][2];
    final int height2 = bodyRects[cursor][1][3];
    final int destinationX2 = originX
	    + leftOffsets[cursor][1][0];
    final int destinationY2 = 320 + leftOffsets[cursor][1][1]
	    + scrollOffset;
    final int sourceX2 = bodyRects[cursor][1][0];
    final int sourceY2 = bodyRects[cursor][1][1];
    g.setClip(destinationX2, destinationY2, width2, height2);
    g.drawImage(BallScreen.limbImage, destinationX2 - sourceX2,
	    destinationY2 - sourceY2, 20);

    // Primer brazo.
    final int width3 = armRects[cursor][0][2];
    final int height3 = armRects[cursor][0][3];
    final int destinationX3 = originX
	    + rightOffsets[cursor][0][0];
    
    final int destinationY3 = 320 + rightOffsets[cursor][0][1]
	    + scrollOffset;
    
    final int sourceX3 = armRects[cursor][0][0];
    final int sourceY3 = armRects[cursor][0][1];
    
    System.out.println(320);
    
    System.out.println(destinationY3);
    
    g.setClip(destinationX3, destinationY3, width3, height3);
    g.drawImage(BallScreen.limbImage, destinationX3 - sourceX3,
	    destinationY3 - sourceY3, 20);

    // Segundo brazo.
    final int width4 = armRects[cursor][1][2];
    final int height4 = armRects[cursor][1][3];
    final int destinationX4 = originX + rightOffsets[cursor][1][0];
    final int destinationY4 = 320 + rightOffsets[cursor][1][1]
	    + scrollOffset;  
    final int sourceX4 = armRects[cursor][1][0];
    final int sourceY4 = armRects[cursor][1][1];
    
    g.setClip(destinationX4, destinationY4, width4, height4);
    g.drawImage(BallScreen.limbImage, destinationX4 - sourceX4,
	    destinationY4 - sourceY4, 20);
    
    //Se dibuja la bola
    final int ballWidth = ballImage.getWidth();
    final int ballHeight = ballImage.getHeight();
    for (int iColumn = 0; iColumn < columnCount; ++iColumn) {
	if (state == 1 && iColumn == pendingColumn) {
	    // The crush effect goes at x 150 or 0 depending on the column's flipped flag, in two
	    // pieces at y 180 and 235 cut from crushRects.
	    final int crushX = columns[pendingColumn].flipped ? 150 : 0;
	    g.setClip(crushX, 180, BallScreen.crushRects[0][2],
		    BallScreen.crushRects[0][3]);
	    g.drawImage(BallScreen.crushImage, crushX
		    - BallScreen.crushRects[0][0], 180
		    - BallScreen.crushRects[0][1], 20);
	    g.setClip(crushX, 235, BallScreen.crushRects[1][2],
		    BallScreen.crushRects[1][3]);
	    g.drawImage(BallScreen.crushImage, crushX
		    - BallScreen.crushRects[1][0], 235
		    - BallScreen.crushRects[1][1], 20);
	} else {
	    // Outline points are subtracted from the origin, so a larger outline y puts the ball
	    // higher on screen and a larger x puts it further left.
	    final int ballY = originY
		    - columnOutlines[iColumn][columns[iColumn].row][1]
		    + scrollOffset; 
	    final int ballX = originX
		    - columnOutlines[iColumn][columns[iColumn].row][0];
	    g.setClip(ballX, ballY, ballWidth, ballHeight);
	    g.drawImage(BallScreen.ballImage, ballX, ballY, 20);
	}
    }
    
}
    public final byte getState() 
    {
	return state;
    }

    /**
     * Getters
     * @return Time Limit.
     */
    public final long getTimeLimit() {
	return timeLimit;
    }

    /**
     * Getters
     * @return Bonus Mode Flag.
     */
    public final boolean isBonusMode() {
	return (modeFlag == 1);
    }

    /**
     * Getters
     * @return Score.
     */
    public final int getScore() {
	return score;
    }

    /**
     * Release any resource and run garbage collector
     */
    public final void release() {
	// Clearing the static images makes the next BallScreen load them again.
	ballImage = null;
	crushImage = null;
	limbImage = null;
	backgroundImage = null;
    trunkImage = null;
	columns = null;
	System.gc();
    }
}

/*
 * Runs a three-lane catching level on the lcdui Graphics API: pieces wait at a spawn spot, enter a
 * 20-frame path, and must find the cursor in the matching lane at frames 3, 11 and 17, with a miss
 * setting state to 1. update() drives a three-row tick cycle that moves each piece once per cycle,
 * spawns new pieces within a budget and clears the per-row cursor marks. render() draws the
 * background, fire, pieces and hand from shared static images. start() must run before update();
 * populate() can seed pieces already on the path, and releaseImages() drops images and pieces so
 * the next constructor and start() rebuild them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireLevel extends GameScreen
{
	private long lastSpawnTime; // tiempo del ultimo spawn
	private long lastTickTime; // tiempo del ultimo tick
	/**
	 * Base speed in ms; update ticks every quarter of it, so 800 gives a tick each 200 ms.
	 */
	private long tickInterval;
	/**
	 * Indexed [row][lane]. markCursorRows marks the cursor's lane in every row on each update, and
	 * a row is cleared only after its own tick, so a catch succeeds if the cursor visited the lane
	 * at any time during the last three ticks.
	 */
	public boolean[][] cursorCovered = { { false, false, false },
			{ false, false, false }, { false, false, false } };
	
	/**
	 * Vertical shift added to every drawn y, shared by all instances.
	 */
	public static int offsetY = 0;
	/**
	 * cursorState is the lane 0..2; hardMode is 1 for hard and 0 otherwise.
	 */
	private byte cursorState, hardMode; // cursor
	
	/**
	 * pendingIndex is the piece that missed, removed by the next start; endingIndex is the piece
	 * that finished the path, removed after the tick loop.
	 */
	private int pendingIndex, endingIndex; // la pieza modificada hay que reubicarla
	
	/**
	 * addPiece puts the newest piece at index 0; previousPieces is scratch space for
	 * reorderPieces.
	 */
	private Piece[] pieces, previousPieces;
	/**
	 * Kept in step with pieces.length by addPiece, removePiece, reorderPieces and start; the loops
	 * bound on it.
	 */
	private int pieceCount;
	private int wave;
	/**
	 * row is the current row 0..2 of the tick cycle; tickCount counts ticks since the last piece
	 * entered the path.
	 */
	private int row, tickCount;
	private boolean specialSpawned, plainSpawned, removalPending, bonusArmed = true;
	
	/**
	 * spawnBudget is the number of spawns allowed; addScore raises it each time score passes
	 * scoreTarget scaled by growthFactor tenths.
	 */
	private int spawnBudget, scoreTarget, growthFactor, score;
		
	public static Image backgroundImage, spriteSheet, fireImage;	
	
	/**
	 * Hand position per lane before the lane offset; y is added to 320 when drawn.
	 */
	private int[][] cursorPos = { { 8 , -70 }, { 1 , -70 }, { -7 , -70 } };
	/**
	 * Indexed [kind][position]: kinds 0 and 1 have one waiting spot, kind 2 has the 20 path
	 * frames, and kind 3 has one spot per lane.
	 */
	private int[][][] slotPos = { { { 9, -213 } }, { { 9, -168 } }, { { 15, -197 }, { 21, -150 }, { 25, -121 }, { 32, -76 }, { 44, -97 }, { 49, -138 }, { 57, -180 }, { 72, -217 }, { 5, -182 }, { 12, -142 }, { 16, -110 }, { 22, -76 }, { 36, -98 }, { 41, -134 }, { 65, -164 }, { 0, -137 }, { 9, -104 }, { 18, -76 }, { 31, -102 }, { 43, -134 } }, { { 27, -38 }, { 15, -38 }, { 12, -38 } } };
	public static final int[][][] spriteFrames = { { { 2, 0 }, { 39, 0 }, { 76, 0 }, { 110, 0 }, { 148, 0 }, { 180, 0 }, { 212, 0 } }, { { 2, 36 }, { 39, 36 }, { 73, 36 }, { 111, 36 }, { 148, 36 }, { 180, 36 }, { 212, 36 } } };
	/**
	 * handOffsets give the hand's sprite source per lane; fireFrameOffsets give the fire frame for
	 * each wave from 0 to 4.
	 */
	public static final int[][] handOffsets = { { 212, 35 }, { 302, 0 }, { 302, 35 } }, fireFrameOffsets = { { 0, 0 }, { 0, 100 }, { 0, 200 }, { 0, 300 }, { 0, 400 } };	
	
	/**
	 * One entry per path frame: a spriteFrames row and a 1-based column.
	 */
	public static final byte[][] pieceTypes = 
	{ { 0, 2 }, { 0, 3	}, { 0, 1 }, { 1, 4	}, { 1, 2 }, { 1, 3	}, { 0, 4 }, { 0, 5	}, { 0, 2 }, { 0, 3	}, 
	  { 0, 1 }, { 1, 1	}, { 1, 2 }, { 1, 3	}, { 0, 5 }, { 0, 2 }, { 0, 1 }, { 1, 4 }, { 1, 5 }, { 1, 6 } };	
	
	public static int fireX = 4, fireY = -307;
		
	public static final int laneWidth = (GameScreen2.screenWidth / 3);
	public static final int doubleLaneWidth = (laneWidth * 2);	
	
	public FireLevel () throws Exception 
	{
		pendingIndex = -1;
		pieces = new Piece[0];
		pieceCount = 0;
		
		try 
		{
			
			// The images are static, so they load once for all instances; the null checks reload
			// them after releaseImages.
			if (backgroundImage == null) backgroundImage = Image.createImage("/fire/fire_fondo.png");
			if (spriteSheet == null) spriteSheet = Image.createImage("/fire/fire_personajes.png");
			if (fireImage == null) fireImage = Image.createImage("/fire/fire_fuego.png");
		}
		catch (Exception ex) 
		{
			throw new Exception();
		}		
		
		plainSpawned = false;
		specialSpawned = false;					
	}
	
	public final void start (boolean gameModeHard , long pFallSpeed , int pGlobalScore) throws Exception
	{		
		wave = 0;
		
		// A non-zero pGlobalScore sets both score and scoreTarget; zero sets scoreTarget to 25 and
		// leaves score as it was.
		if (pGlobalScore != 0) 
		{
			scoreTarget = pGlobalScore;
			score = scoreTarget;
		}
		else
			scoreTarget = 25;
		
		row = 0;
		tickCount = 0;
		tickInterval = pFallSpeed;
		endingIndex = -1;
		
		// A lower growthFactor reaches the next budget increase sooner: from 25, hard needs 37 and
		// normal needs 42.
		if (gameModeHard)
		{
			hardMode = 1;
			growthFactor = 5;
		}
		else
		{
			hardMode = 0;
			growthFactor = 7;
		}
		
		spawnBudget = 1;
		removalPending = false;
		lastTickTime = System.currentTimeMillis();
		// The cursor is reset to the middle lane, and the pieces start empty, only when pieces is
		// null, which follows releaseImages.
		if (pieces == null)
		{
			cursorState = 1;
			pieces = new Piece[0];
			pieceCount = 0;
			pendingIndex = -1;
		}
		state = 0;
		 
		// The missed piece stays in the array while state is 1 so render can show it; it is
		// dropped here on restart.
		if (pendingIndex != -1)
		{
			removePiece(pendingIndex);
		}
		pendingIndex = -1;		 
	}
	
	/**
	 * Normal mode always gives a plain piece; hard mode gives a special piece on a roll below 25
	 * out of 100.
	 */
	private Piece createPiece () 
	{
		int randomValue;
		Piece pieza;
		
		if (hardMode == 0) 
		{
			pieza = new Piece(0);
			plainSpawned = true;
			return pieza;
		}
		else
		{ 
			
			if ((randomValue = GameScreen2.randomBelow(100)) < 25) 
			{
				pieza = new Piece(1);
				specialSpawned = true; 
			}
			else 
			{
				pieza = new Piece(0);
				plainSpawned = true;
			}	
		}
		
		// Only the hard-mode branch reaches this line; normal mode returns without touching
		// lastSpawnTime.
		lastSpawnTime = System.currentTimeMillis();
		
		return pieza;
	}	
	
	private void addPiece (Piece mi_piece) 
	{
		// Prepends: the new piece takes index 0 and every existing piece moves up one index, so
		// any index held from before the call now names a different piece; pendingIndex follows
		// its piece.
		Piece[] mi_piece_2 = new Piece[pieces.length + 1];
		
		System.arraycopy(pieces, 0, mi_piece_2, 1, pieces.length);		
		mi_piece_2[0] = mi_piece;
		pieces = new Piece[mi_piece_2.length];
		System.arraycopy(mi_piece_2, 0, pieces, 0, mi_piece_2.length);
		
		pieceCount++;
		// Every add uses one unit of budget, including seeding by populate and reorderPieces.
		spawnBudget--;
		if (pendingIndex != -1) pendingIndex++;
	}	
	
	/**
	 * Returns a copy without the last element; needs a non-empty array.
	 */
	private static Piece[] withoutLast (Piece[] mi_piece) 
	{
		Piece[] mi_piece_2 = new Piece[mi_piece.length - 1];
		
		System.arraycopy(mi_piece, 0, mi_piece_2, 0, mi_piece.length - 1);		
		Piece[] mi_piece_3 = new Piece[mi_piece_2.length];
		System.arraycopy(mi_piece_2, 0, mi_piece_3, 0, mi_piece_2.length);
		
		return mi_piece_3;
	}
	
	/**
	 * Needs 0 <= index < pieces.length. Later pieces shift down one, and any pending end-of-path
	 * removal is cleared.
	 */
	private void removePiece(int index) 
	{
		Piece[] mi_piece_1 = new Piece[index];
		Piece[] mi_piece_2 = new Piece[(pieces.length - 1) - index];
		System.arraycopy(pieces, 0, mi_piece_1, 0, index);
		System.arraycopy(pieces, index + 1, mi_piece_2, 0,
				(pieces.length - 1) - index);
		pieces = new Piece[mi_piece_1.length + mi_piece_2.length];
		System.arraycopy(mi_piece_1, 0, pieces, 0, mi_piece_1.length);
		System.arraycopy(mi_piece_2, 0, pieces, index, mi_piece_2.length);
		
		pieceCount--;
		if (pendingIndex > index) pendingIndex--;
		removalPending = false;
		
		if (endingIndex != -1) endingIndex = -1;
	}		
	
	/**
	 * Returns a copy without the element at the given index, such as [a,b,c] minus 0 giving [b,c].
	 * pieceCount is left alone, because reorderPieces uses this only on previousPieces.
	 */
	private Piece[] withoutIndex(
			final int mi_piece_1, final Piece[] mi_piece_4) {
		int resultLength;
		if ((resultLength = mi_piece_4.length - 1) == mi_piece_1)
			return withoutLast(mi_piece_4);
		Piece[] mi_piece_2, result; 
		
		if (mi_piece_1 == 0) 
		{
			mi_piece_2 = new Piece[resultLength - mi_piece_1];
			System.arraycopy(mi_piece_4, mi_piece_1 + 1, mi_piece_2, 0, (mi_piece_4.length - 1)
					- mi_piece_1);
			result = new Piece[mi_piece_2.length];
			System.arraycopy(mi_piece_2, 0, result, mi_piece_1,
					mi_piece_2.length);
			return result;			 
		} 
		else 
		{
			mi_piece_2 = new Piece[mi_piece_1];
		}
		
		Piece[] mi_piece_3 = new Piece[(mi_piece_4.length - 1) - mi_piece_1];
		System.arraycopy(mi_piece_4, 0, mi_piece_2, 0, mi_piece_1);
		System.arraycopy(mi_piece_4, mi_piece_1 + 1, mi_piece_3, 0, (mi_piece_4.length - 1)
				- mi_piece_1);
		result = new Piece[mi_piece_2.length + mi_piece_3.length];
		System.arraycopy(mi_piece_2, 0, result, 0, mi_piece_2.length);
		System.arraycopy(mi_piece_3, 0, result, mi_piece_1, mi_piece_3.length);
		return result;
	}	
	
	
	public final void update () 
	{
		 
		// Everything stays frozen after a miss until start sets state back to 0.
		if (state != 0) return;
		// Runs on every call, not only on ticks, so a brief pass through a lane still counts.
		markCursorRows();
		
		int interval;
		long elapsed;
		
		interval = (int) (tickInterval / 4);
		if((elapsed = System.currentTimeMillis() - lastTickTime) >= interval)   
		{
			tickCount++;			
			
			// 1. MOVER PIEZAS
			for (int i = pieceCount - 1; i >= 0; i--) 
			{
				// Only pieces on the current row move, and ready limits each to one move per
				// three-row cycle; the reverse scan handles the oldest pieces first.
				if (row == pieces[i].rowSlot && pieces[i].ready) 
				{
					// processPiece only flags a finished piece, and the removal waits until after
					// the loop so indices stay valid during the scan.
					processPiece(i);
					pieces[i].ready = false;
				}
			}
			
			// 2. ELIMINAR PIEZAS?
			if (removalPending) removePiece(endingIndex);			
			
			// 3. GENERAR NUEVA PIEZA?
			if (spawnBudget > 0 && pieces.length <= 10) 
			{ 
				// Normal mode spawns only while no plain piece is waiting; the length check caps
				// the array at 11 pieces.
				if (hardMode == 0 && !plainSpawned) 
				{ 
					Piece normalPiece = new Piece(0);
					addPiece(normalPiece);					
					plainSpawned = true;
					lastSpawnTime = System.currentTimeMillis();
				}
				else if (hardMode == 1) 
				{
					int randomValue;
					// One roll per tick: below 25 adds a special piece unless one is waiting,
					// otherwise a plain one under the same rule; a roll that hits a kind already
					// waiting spawns nothing.
					if ((randomValue = GameScreen2.randomBelow(100)) < 25 && !specialSpawned) 
					{
						addPiece(new Piece(1)); 
						specialSpawned = true;
						lastSpawnTime = System.currentTimeMillis();
					} 
					else if (randomValue >= 25 && !plainSpawned) 
					{
						addPiece(new Piece(0));
						plainSpawned = true;
						lastSpawnTime = System.currentTimeMillis();
					}
				}
			}
			
			// 4. COMIENZAR LA NUEVA COLUMNA
			cursorCovered[this.row][0] = false;
			// Clearing the row just ticked means its next check, three ticks later, sees only
			// cursor visits from now on.
			cursorCovered[this.row][1] = false;
			cursorCovered[this.row][2] = false;			
			this.row++;
			
			if (this.row >= 3) 
			{					
				// wave runs from 0 to 5, and drawFire draws only for 0..4, so the fire is hidden
				// one cycle in six.
				if (wave >= 5) wave = 0;
				else this.wave++;
				
				row = 0;
				
				for (int i = 0; i < pieceCount; i++) pieces[i].ready = true;
			}
			
			lastTickTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Direction 1 raises the lane and 2 lowers it, clamped to 0..2; other values do nothing.
	 */
	public final void moveCursor (int direction) 
	{
		if (direction == 1) 
		{
			if (cursorState == 0)
				cursorState = 1;
			else if (cursorState == 1)
				cursorState = 2;
		} 
		else if (direction == 2) 
		{
			if (cursorState == 2)
				cursorState = 1;
			else if (cursorState == 1)
				cursorState = 0;
		}
	}	

	private void addScore (int points) 
	{
		score += points;
		// Only a finished path scores 10, and each one shortens the interval by 20 ms outside
		// timed mode.
		if (points == 10) if (!GameScreen2.timedMode) tickInterval -= 20L; 
		// Example: target 25, growthFactor 7 gives 25 + 175/10 = 42; reaching 42 sets the target
		// to the score and adds one spawn.
		if (score >= scoreTarget + ((scoreTarget * growthFactor) / 10)) 
		{
			scoreTarget = score;
			spawnBudget++;
		}
		
		// Just after crossing a hundred, such as 103, the interval grows by 100 ms once;
		// bonusArmed blocks repeats until score % 100 reaches 10 again.
		if (tickInterval > 100 && score > 10 && score % 100 < 10 && bonusArmed 
		 && !GameScreen2.timedMode) 
		{
			tickInterval += 100;
			bonusArmed = false;
		}
		
		if (score % 100 >= 10) 
		{
			bonusArmed = true;
		}
	}
	
	public final byte getState () 
	{
		return state;
	}		
	
	public final boolean isHardMode () 
	{
		if (hardMode == 1) 
			return true;
		
		return false;
	}	

	public final long getTickInterval () 
	{
		return tickInterval;
	}		
	
	private void markCursorRows () 
	{
		for (int i = 0; i < 3; i++) 
		{
			cursorCovered[i][cursorState] = true;
		}
	}		

	@Override
	public final void render(Graphics g) 
	{
		g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		drawFire(g);
		drawPieces(g);
	
		int x = cursorPos[cursorState][0];		
		int y = cursorPos[cursorState][1] + offsetY;
		
		if (cursorState == 1) x += laneWidth;
		else if (cursorState == 2) x += doubleLaneWidth;
		
		int manoAncho = handOffsets[cursorState][0];
		int manoAlto = handOffsets[cursorState][1];
		// The clip shows only the 90x35 hand region of the sprite sheet; the clip is restored
		// afterwards.
		g.setClip(x, 320 + y, 90, 35);
		g.drawImage(spriteSheet, x - manoAncho, (320 + y) - manoAlto, Graphics.LEFT|Graphics.TOP);
		GameScreen2.setClipFull();
	}

	private void drawPieces (Graphics g) 
	{
		for (int i = 0; i < pieceCount; i++) 
		{
			Piece pieza = pieces[i];
			
			// A missed piece is drawn only while state is 1; its frame is still 3, 11 or 17 and
			// picks the lane offset.
			if(state == 1 && pieza.kind == 3) 
			{
				int x = slotPos[pieza.kind][pieza.lane][0];
				int y = slotPos[pieza.kind][pieza.lane][1] + offsetY;
				if (pieza.frame == 11) x += laneWidth;
				else if (pieza.frame == 17) x += doubleLaneWidth;
				
				g.setClip(x, 320 + y, 45, 31);
				g.drawImage(spriteSheet, x - 212, (320 + y) - 0, Graphics.LEFT|Graphics.TOP);
			}
			
			if (pieza.kind == 2) 
			{
				int x = slotPos[pieza.kind][pieza.frame][0];
				int y = slotPos[pieza.kind][pieza.frame][1] + offsetY;
				
				// Frames 0..7 belong to lane 0, 8..14 to lane 1 and 15..19 to lane 2.
				if (pieza.frame > 7 && pieza.frame <= 14) x += laneWidth;
				else if (pieza.frame > 14) x += doubleLaneWidth;
				
				// The column in pieceTypes is 1-based, hence the - 1.
				int frameX = spriteFrames[pieceTypes[pieza.frame][0]][pieceTypes[pieza.frame][1] - 1][0];
				int frameY = spriteFrames[pieceTypes[pieza.frame][0]][pieceTypes[pieza.frame][1] - 1][1];
				g.setClip(x, 320 + y, 32, 36);
				g.drawImage(spriteSheet, x - frameX, (320 + y) - frameY, Graphics.LEFT|Graphics.TOP);					
			} 
			else if(pieza.kind != 3) 
			{
				// Waiting pieces of kind 0 or 1 sit at their single spot with a fixed sprite
				// frame.
				int x = slotPos[pieza.kind][0][0];
				int y = 320 + slotPos[pieza.kind][0][1] + offsetY;
				int frameX = spriteFrames[0][5][0];
				int frameY = spriteFrames[0][5][1];
				g.setClip(x, y, 26, 26);
				g.drawImage(spriteSheet, x - frameX, y - frameY, Graphics.LEFT|Graphics.TOP);						
			}
		}		
	}	
		
	private void processPiece(int index) 
	{
		if (pieces[index].kind == 2) 
		{
			int lastFrame;
			
			// Frame 19 is the last path frame: the piece scores 10, returns a spawn unit and is
			// queued for removal.
			if ((lastFrame = pieces[index].frame) == slotPos[2].length - 1) 
			{
				removalPending = true;
				endingIndex = index;
				spawnBudget++;	 
				addScore(10);
			} 
			else if (lastFrame == 3) 
			{
				// Frames 3, 11 and 17 are the catch points for lanes 0, 1 and 2; without a cursor
				// mark the piece becomes kind 3 and the level stops.
				if (cursorCovered[row][0]) 
				{
					pieces[index].advance();
					addScore(1);
				}
				else 
				{
					state = 1;
					pieces[index].kind = 3;
					pieces[index].lane = 0;
					pendingIndex = index;
				}
			} 
			else if (lastFrame == 11) 
			{
				if (cursorCovered[row][1]) 
				{
					pieces[index].advance();
					addScore(1);
				} else 
				{
					state = 1;
					pieces[index].kind = 3;
					pieces[index].lane = 1;
					pendingIndex = index;
				}
			} 
			else if (lastFrame == 17)
			{
				if (cursorCovered[row][2]) 
				{
					pieces[index].advance();
					addScore(1);
				} 
				else {
					state = 1;
					pieces[index].kind = 3;
					pieces[index].lane = 2;
					pendingIndex = index;
				}
			} 
			else { pieces[index].advance(); }
		} 
		else if (pieces[index].kind == 0 || pieces[index].kind == 1) 
		{
			long elapsedTime;
			
			// A waiting piece enters only after its own delay since the last spawn, at least 4
			// ticks after the previous entry, and when isPathClear allows.
			if ((elapsedTime = System.currentTimeMillis() - this.lastSpawnTime) >= pieces[index].delayMs && tickCount >= 4) 
			{
				if (pieces[index].kind == 0 && isPathClear()) 
				{
					plainSpawned = false;
					tickCount = 0;
					// The entry frame equals the old kind, so plain pieces start at frame 0 and
					// special ones at frame 1.
					pieces[index].frame = pieces[index].kind;
					pieces[index].kind = 2;
					lastSpawnTime = System.currentTimeMillis();
				} 
				else if (pieces[index].kind == 1 && isPathClear()) 
				{
					specialSpawned = false;
					tickCount = 0;
					pieces[index].frame = pieces[index].kind;
					pieces[index].kind = 2;
					lastSpawnTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Checks indices 1 up to min(pieceCount, 4) - 1; any path piece on frame 0 or any piece on
	 * frame 1 blocks entry.
	 */
	private boolean isPathClear () 
	{
		int limit;
		
		if (pieces.length <= 1) return true;
		if (pieceCount > 4) limit = 4; else limit = pieceCount;
		
		for (int i = limit - 1; i >= 1; i--) 
		{
			if ((pieces[i].kind == 2 && pieces[i].frame == 0)
					|| pieces[i].frame == 1) return false;
		}
		
		return true;
	}	

	public final int getScore()
	{
		return score;
	}
	
	public final void populate (int divisor) 
	{
		int count;
		
		// Adds divisor / 2 pieces with a minimum of one: 5 gives 2 and 1 gives 1.
		if ((count = divisor/2) == 0) count = 1 + count;
		
		for (int i = 0; i < count; i++) 
		{
			Piece pieza;
			final int frame;
			frame = GameScreen2.randomBelow(slotPos[2].length - 1);
			
			(pieza = createPiece()).kind = 2;
			pieza.frame = frame;
			
			addPiece(pieza);
		}
		
		// After reorderPieces, pieces are sorted by ascending frame, so the loop below walks from
		// the furthest piece back.
		reorderPieces();
		
		int rowIndex = 0;
		
		for (int i = pieceCount - 1; i >= 0; i--) 
		{
			final Piece pieza2;
			final Piece pieza3;			
			
			// Row slots cycle 0, 1, 2 from the furthest piece, spreading moves across the cycle.
			if (rowIndex == 3) rowIndex = 0;
			pieces[i].rowSlot = rowIndex;
			
			if (i > 0) 
			{				
				// A piece seeded on a catch frame is moved past it.
				if ((pieza2 = pieces[i]).frame == 3 || pieza2.frame == 11 || pieza2.frame == 17) 
					pieces[i].advance();
				
				if (pieza2.frame == (pieza3 = pieces[i - 1]).frame
				 || pieza2.frame == pieza3.frame + 1) 
				{
					// A piece on or just ahead of the piece behind it is pushed two frames
					// further, or removed if frame + 2 would reach the last path frame.
					if (pieza2.frame + 2 >= slotPos[2].length - 1) removePiece(i);
					else 
					{
						pieza2.advance();
						pieza2.advance();
					}
				}
				// tras una eliminacion pieces[i] ya es la pieza siguiente
				if (i + 1 < pieceCount - 1) 
				{
					// A piece one frame behind the next one takes the previous row slot, wrapping
					// 0 to 2.
					if (pieces[i].frame + 1 == pieces[i + 1].frame) 
					{
						if (rowIndex == 0) pieces[i].rowSlot = 2;
						else pieces[i].rowSlot = rowIndex - 1;
					}
				}
			}
			rowIndex++;
		}
		
		// Seeding consumed budget and set the spawn flags, so both are reset for normal play.
		spawnBudget = 1;
		removalPending = false;
		plainSpawned = false;
		specialSpawned = false;		
	}	
	
	/**
	 * Rebuilds pieces by repeatedly taking the highest remaining frame and prepending it, which
	 * leaves the array in ascending order. Ties go to the highest index.
	 */
	private void reorderPieces () 
	{
		previousPieces = pieces;
		pieces = new Piece[0];
		pieceCount = 0;
		
		for (int i = previousPieces.length - 1; i >= 0; i--) 
		{
			int index = -1;
			int maxFrame = -1;
			
			for (int k = previousPieces.length - 1; k >= 0; k--) 
			{
				if (previousPieces[k].frame > maxFrame) 
				{
					maxFrame = previousPieces[k].frame;
					index = k;
				}
			}
			
			if (index != -1) 
			{
				final int frame;
				
				Piece pieza;
				frame = maxFrame;				
				(pieza = createPiece()).kind = 2;
				pieza.frame = frame;				
				// A fresh piece is made and only the frame is carried over.
				addPiece(pieza);
				previousPieces = withoutIndex(index, previousPieces);
			}
		}
	}	

	private void drawFire (Graphics g) 
	{
		if (wave < 5) 
		{
			int y = fireY + 320 + offsetY;

			g.setClip(fireX, y, 116, 100);
			g.drawImage(fireImage, fireX - fireFrameOffsets[wave][0], y
					- fireFrameOffsets[wave][1], Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Nulling pieces makes the next start reset the cursor and the pieces, and the null images
	 * make the constructor reload them.
	 */
	public final void releaseImages()
	{
		backgroundImage = null;
		spriteSheet = null;
		fireImage = null;
		pieces = null;
		
		System.gc();
	}
}

/*
 * Runs a conveyor-belt scene in which crates move along numbered rows and columns of belt slots,
 * two workers pass them between rows, and a truck collects those that reach the top. update()
 * drives a phase machine held in the inherited phase field: phase 0 advances crates on a timer,
 * phase 2 follows a dropped crate, and phase endState plays the truck leaving and returning.
 * handleKey() moves the workers between three heights, and pickItem() compares those heights with
 * the row of each crate waiting at a belt end. paint() draws the backgrounds, workers, crates, a
 * front column layer and the truck, in that order, using the shared static sprite sheets loaded by
 * the constructor. The items array is kept ordered by sortItems() and addItem(), and processItem()
 * relies on that order when it looks at items[index + 1].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FactoryScene extends GameScreen {
	/**
	 * Where a dropped crate (state 2) is drawn: index 1 for even rows, index 0 for odd rows.
	 */
	private int[][] bottomOffsets = new int[][]{{-97, -55}, {72, -28}};
	/**
	 * x,y of row 0 slots 0 to 2, copied by initSlots().
	 */
	private int[][] leftLaneOffsets = new int[][]{{-76, -39}, {-55, -35}, {-33, -35}};
	/**
	 * x,y of the four row 6 slots that lead to the truck.
	 */
	private int[][] stackOffsets = new int[][]{{-74, -237}, {-50 , -251}, {-26, -265}, {0, -280}};
	/**
	 * Base x values that initSlots() uses to lay out rows 0 to 5.
	 */
	private int[][] startOffsets = new int[][]{{13, -23}, {5, -32}};

	/**
	 * Offset of the hero sprite from the truck's drawn position.
	 */
	private int[] heroOffset = new int[]{48, 12};
	/**
	 * Vertical offsets of rows 0 to 5. Draw positions use 320 plus these values plus screenYShift.
	 */
	public static final int[] rowY = new int[]{-35, -70, -105, -139, -174, -208};
	/**
	 * Worker positions as [side][height]: side 0 is the right worker, indexed by rightCount, and
	 * side 1 is the left worker, indexed by leftCount (0 to 2).
	 */
	private int[][][] workerOffsets = new int[][][]{{{78, -57}, {78, -126}, {78, -195}}, {{-113, -91}, {-113, -159}, {-113, -229}}};

	/**
	 * Eight offsets on the truck, one per stacked crate. This matches the cap of 8 on stackCount.
	 */
	private int[][] stackPositions = new int[][]{{20, 18}, {2, 18}, {20, 9}, {2, 9}, {20, 0}, {2, 0}, {20, -10}, {2, -10}};
	/**
	 * Truck position, indexed by dropState 0 or 1.
	 */
	private int[][] truckOffsets = new int[][]{{19, -275}, {64, -275}};
	/**
	 * Offset from a worker to the crate drawn in its hands while blinkOn is set: index 0 for the
	 * right worker, index 1 for the left.
	 */
	private int[][] carrierOffsets = new int[][]{{7, 13}, {17, 13}};
	/**
	 * Three picker sprite positions relative to the truck. drawTruck() draws only the last
	 * pickerFrame of them.
	 */
	private int[][] pickerOffsets = new int[][]{{-19, 30}, {-17, 36}, {-10, 41}};
	/**
	 * Vertical shift added to every y coordinate this scene draws.
	 */
	public static int screenYShift = 0;

	/**
	 * Sprite rectangles {x, y, w, h} in charactersImage as [set][frame]: set 0 is the right
	 * worker, set 1 the left worker, and set 2 the hero (heroFrame).
	 */
	public static int[][][] sourceRects = new int[][][]{
		{ {37, 49, 37, 49}, {37, 0, 37, 49}, {37, 98, 37, 49}},
		{ {0, 49, 37, 49}, {0, 0, 37, 49}, {0, 98, 37, 49}},
		{{4, 147, 37, 49}, {40, 147, 29, 49}, {4, 197, 33, 20}}};

	public static int[] truckRect = new int[]{0, 0, 90, 56};
	public static int[] heldRect = new int[]{37, 196, 8, 8};
	public static int[][] pickerRects = new int[][]{{90, 0, 20, 22}, {113, 7, 17, 15}, {140, 12, 10, 10}};

	/**
	 * Crate sprite groups in objectsImage: 0 for belt crates by row and for the truck stack, 1 for
	 * row 0 ends and even-row ends, 2 for odd-row ends, 3 for row 6, and 4 for a dropped crate.
	 */
	public static int[][][] itemRects = new int[][][]{
		{{0, 0, 27, 18}, {27, 0, 27, 18}, {54, 0, 27, 18}, {81, 0, 27, 18}, {108, 0, 27, 18},{135, 0, 27, 18}},
		{{0, 18, 27, 22}, {54, 18, 27, 22}, {108, 18, 27, 22}},
		{{27, 18, 27, 22}, {81, 18, 27, 22}, {135, 18, 27, 22}},
		{{135, 18, 27, 22}},
		{{162, 20, 30, 20}}};

	/**
	 * Tick period in ms. Crates step every speedMs / 2, and addScore() tunes the value.
	 */
	private long speedMs;
	private int score;
	private byte sideMode;  // 0 = normal, 1 = side
	/**
	 * Alternates 0 and 1 on each step tick. A crate moves only on ticks matching its frame.
	 */
	private int frameCounter;
	/**
	 * Ordered so that a higher index is further along: a higher row, or the same row and a higher
	 * column. itemCount follows items.length.
	 */
	private Crate[] items;
	private int itemCount;
	/**
	 * Slot x,y as [row][column]. Row 0 has 7 columns, rows 1 to 5 have 8, and row 6 has 4.
	 */
	private int[][][] slotPositions;
	/**
	 * Truck position index (0 or 1). A value of -1 hides the truck during the blink stage of the
	 * end state.
	 */
	private int dropState = 0;

	public static byte heroFrame = (byte) 2;

	/**
	 * Last picker position computed in drawTruck().
	 */
	public int pickerX;
	public int pickerY;
	public static Image brickImage;
	public static Image structureImage;
	public static Image columnImage;
	public static Image truckImage;
	public static Image objectsImage;
	public static Image charactersImage;

	/**
	 * Scratch array that sortItems() consumes.
	 */
	private Crate[] savedItems;
	/**
	 * Removal deferred until processItem() has finished its loop, so that loop indices stay valid.
	 */
	private boolean removeRequested;
	/**
	 * Number of crates that may still be spawned. Each addItem() call spends one.
	 */
	private int spawnBudget;
	/**
	 * Set to 2 by addItem() and lowered once per two-tick cycle, so spawns are spaced apart.
	 */
	private int spawnCooldown;
	/**
	 * Worker heights 0 to 2, changed by handleKey().
	 */
	private byte leftCount;
	private byte rightCount;
	/**
	 * Worker sprite frame: 1 is set by a pass and cleared by updateAnims() after speedMs / 3, and
	 * 2 is shown while the end state blinks.
	 */
	public byte leftAnim;
	public byte rightAnim;
	public long leftAnimTime;
	public long rightAnimTime;
	private long lastTickTime;
	private int removeIndex;
	/**
	 * Index of a dropped crate that startGame() removes. The value is -1 when there is none.
	 */
	private int pendingRemoveIndex;
	/**
	 * Crates loaded on the truck, from 0 to 8. Reaching 8 starts the end state.
	 */
	private int stackCount;
	private byte endState = 3;

	public static final int originX = GameScreen2.centerX;

	private int pickerSrcX;
	private int pickerSrcY;
	private int pickerSrcW;
	private int pickerSrcH;
	/**
	 * Number of picker sprites drawn, from 0 to 3. It cycles while stackCount is at least 5.
	 */
	private int pickerFrame;
	/**
	 * Hero frame: 2 at start, then toggled between 0 and 1 during phase 2.
	 */
	private int heroAnimFrame;
	private long stateStartTime;
	/**
	 * Blink flag for the crates the workers hold during the end state.
	 */
	private boolean blinkOn;
	private long blinkTime;
	private long pickTime;
	/**
	 * Score base of the spawn-budget threshold in addScore().
	 */
	private int level;
	/**
	 * Threshold growth in tenths: 5 in side mode, 7 otherwise.
	 */
	private int speedFactor;
	/**
	 * Allows one speed bonus per hundred points in addScore().
	 */
	private boolean bonusArmed = true;

	/**
	 * The images are static, so clearing them frees them for every instance, and the next
	 * constructor loads them again.
	 */
	public void releaseImages(){
		this.brickImage = null;
		this.structureImage = null;
		this.columnImage = null;
		this.truckImage = null;
		this.objectsImage = null;
		this.charactersImage = null;
		this.items = null;
		System.gc();
	}

	/**
	 * Each image is loaded only if still null, so later scenes reuse sheets already loaded.
	 */
	public FactoryScene() throws Exception{
		pendingRemoveIndex = -1;
		items = new Crate[0];
		itemCount = 0;
		stackCount = 0;
		leftCount = 0;
		rightCount = 0;
		slotPositions = new int[7][8][2];
		initSlots();
		try{
			if(brickImage == null){
				brickImage = Image.createImage("/fabrica/fabrica_fondoLadrillo.png");
			}
			if(structureImage == null){
				structureImage = Image.createImage("/fabrica/fabrica_fondoEstructura.png");
			}
			if(columnImage == null){
				columnImage = Image.createImage("/fabrica/fabrica_fondoColumna.png");
			}
			if(charactersImage == null){
				charactersImage = Image.createImage("/fabrica/fabrica_personajes.png");
			}
			if(objectsImage == null){
				objectsImage = Image.createImage("/fabrica/fabrica_objetos.png");
			}
			if(truckImage == null){
				truckImage = Image.createImage("/fabrica/fabrica_camion.png");
			}
		}catch(Exception e){
			// Any load failure is rethrown as a bare Exception without its cause.
			throw new Exception();
		}
		spawnCooldown = 0;
	}

	/**
	 * Resets the per-game timers and counters. Crates already on the belts are kept, except the
	 * one dropped crate, if any.
	 */
	public final void startGame(boolean side, long speed, int startLevel) throws Exception {
		// With startLevel 0 the threshold base is 25 and score is left alone. Otherwise score
		// starts equal to level, so with startLevel 100 in normal mode the next threshold is 100 +
		// 700 / 10 = 170.
		if(startLevel == 0){
			level = 25;
		}else{
			level = startLevel;
			score = level;
		}
		heroAnimFrame = 2;
		speedMs = speed;
		removeIndex = -1;
		blinkOn = false;
		if(side){
			sideMode = 1;
			speedFactor = 5;
		}else{
			sideMode = 0;
			speedFactor = 7;
		}
		frameCounter = 0;
		spawnBudget = 1;
		removeRequested = false;
		lastTickTime = System.currentTimeMillis();
		phase = 0;
		// Clears the crate dropped in phase 2 and sends every crate waiting at a belt end back to
		// column 0.
		if(pendingRemoveIndex != -1){
			removeItem(pendingRemoveIndex);
			for(int i = itemCount - 1; i >= 0; --i){
				if(items[i].column == 7 || (items[i].column == 6 && items[i].row == 0)) {
					items[i].column = 0;
					items[i].step();
				}
			}
		}
		pendingRemoveIndex = -1;
		leftAnim = 0;
		rightAnim = 0;
		dropState = 0;
		pickerFrame = 0;
	}

	/**
	 * Fills slotPositions from the offset tables. Odd rows run right to left and even rows run
	 * left to right.
	 */
	private void initSlots(){
		int baseX = 0;
		int baseY = 0;
		for(int row = 0;row < 7;row++){
			if(row == 0){
				slotPositions[0] = new int[7][2];
				for(int slot = 0;slot < 7;slot++){
					if(slot < 3){
						slotPositions[0][slot][0] = leftLaneOffsets[slot][0];
						slotPositions[0][slot][1] = leftLaneOffsets[slot][1];
					}else{
						// Columns 3 to 6 of row 0 are 20 apart from 13: x = 13, 33, 53, 73. Column
						// 6 sits 3 lower.
						slotPositions[0][slot][0] = startOffsets[0][0] + 19 * (slot - 3) + (slot - 3);
						if(slot == 6){
							slotPositions[0][slot][1] = rowY[row] + 3;
						}else{
							slotPositions[0][slot][1] = rowY[row];
						}
					}
				}
			}else if(row == 6){
				slotPositions[6] = new int[4][2];
				for(int slot = 0;slot < 4;slot++){
					slotPositions[row][slot][0] = stackOffsets[slot][0];
					slotPositions[row][slot][1] = stackOffsets[slot][1];
				}
			}else{
				slotPositions[row] = new int[8][2];
				if(row % 2 == 1){
					for(int slot = 0;slot < 8;slot++){
						if(slot < 4){
							// Odd rows, columns 0 to 3: 5 + 19 * (3 - slot) gives 62, 43, 24, 5.
							// Columns 4 to 7 continue from -32 down to -89.
							slotPositions[row][slot][0] = startOffsets[1][0] + 19 * (3 - slot);
							slotPositions[row][slot][1] = rowY[row];
						}else{
							slotPositions[row][slot][0] = startOffsets[1][1] - 19 * (slot - 4);
							slotPositions[row][slot][1] = rowY[row];
						}
					}
				}else{
					for(int slot = 0;slot < 8;slot++){
						if(slot < 4){
							// Even rows, columns 0 to 3: -23 + 15 * (slot - 3) gives -68, -53,
							// -38, -23. Columns 4 to 7 then run 13, 32, 51, 70.
							slotPositions[row][slot][0] = startOffsets[0][1] + 15 * (slot - 3);
							slotPositions[row][slot][1] = rowY[row];
						}else{
							slotPositions[row][slot][0] = startOffsets[0][0] + 19 * (slot - 4);
							slotPositions[row][slot][1] = rowY[row];
						}
					}
				}
			}
		}
	}

	/**
	 * Prepends the crate, so the newest crate is at index 0. It also spends spawn budget and
	 * starts the spawn cooldown, even when called from sortItems() or spawnItems().
	 */
	private void addItem(Crate crate){
		Crate[] grown = new Crate[items.length + 1];
		System.arraycopy(items, 0, grown, 1, items.length);
		grown[0] = crate;
		items = new Crate[grown.length];
		System.arraycopy(grown, 0, items, 0, grown.length);
		++itemCount;
		--spawnBudget;
		spawnCooldown = 2;
	}

	/**
	 * Returns a shorter array without the last element. The source must not be empty.
	 */
	private static Crate[] removeLast(Crate[] source){
		Crate[] trimmed;
		int count = (trimmed = new Crate[source.length - 1]).length;
		System.arraycopy(source, 0, trimmed, 0, count);
		Crate[] copy = new Crate[trimmed.length];
		System.arraycopy(trimmed, 0, copy, 0, trimmed.length);
		return copy;
	}

	/**
	 * index must be in range. It also clears any pending deferred removal.
	 */
	private void removeItem(int index){
		Crate[] head = new Crate[index];
		Crate[] tail = new Crate[items.length - 1 - index];
		System.arraycopy(items, 0, head, 0, index);
		System.arraycopy(items, index + 1, tail, 0, items.length - 1 - index);
		items = new Crate[head.length + tail.length];
		System.arraycopy(head, 0, items, 0, head.length);
		System.arraycopy(tail, 0, items, index, tail.length);
		--itemCount;
		removeRequested = false;
		if(removeIndex != -1){
			removeIndex = -1;
		}
	}

	/**
	 * Returns a new array without source[index]. The first and last positions take their own
	 * branches.
	 */
	private Crate[] removeAt(int index, Crate[] source){
		int lastIndex;
		if((lastIndex = source.length - 1) == index){
			return removeLast(source);

		}else if(index == 0){
			Crate[] tail = new Crate[lastIndex - index];
			System.arraycopy(source, index + 1, tail, 0, source.length - 1 - index);
			Crate[] result = new Crate[tail.length];
			System.arraycopy(tail, 0, result, index, tail.length);
			return result;
		}else{
			Crate[] head = new Crate[index];
			Crate[] tail = new Crate[source.length - 1 - index];
			System.arraycopy(source, 0, head, 0, index);
			System.arraycopy(source, index + 1, tail, 0, source.length - 1 - index);
			Crate[] result = new Crate[head.length + tail.length];
			System.arraycopy(head, 0, result, 0, head.length);
			System.arraycopy(tail, 0, result, index, tail.length);
			return result;
		}
	}

	/**
	 * Phase 0 steps crates, phase 2 follows a dropped crate and then stops in phase 1 (where
	 * update does nothing), and endState runs the truck sequence.
	 */
	public final void update(){
		int column = 0;
		if(phase == 0){
			updateAnims();
			int i;
			for(i = this.itemCount - 1; i >= 0; --i){
				column = items[i].column;
				int row = items[i].row;

				// A crate at a belt end (column 7, or column 6 on row 0) is passed on or dropped;
				// pickItem() may switch to phase 2.
				if(column == 7 || (column == 6 && row == 0)){
					pickItem(i);
				}
			}
			int halfTick = (int) (speedMs / 2);
			long elapsed;
			// Items advance only once per half of speedMs, and not after a drop in this update. Each
			// crate moves only on the tick whose frameCounter (0 or 1) equals its frame.
			if(phase == 0 && (elapsed = System.currentTimeMillis() - lastTickTime) >= halfTick){
				for(i = itemCount - 1; i >= 0; --i){
					if(frameCounter == items[i].frame){
						processItem(i);
					}
				}
				// Removes the crate that processItem() marked as loaded onto the truck.
				if(removeRequested){
					removeItem(removeIndex);
				}
				// A new crate needs budget, cooldown 0 and at most 25 existing items, so there are
				// at most 26 items after the spawn.
				if(spawnBudget > 0 && items.length <= 25 && spawnCooldown == 0){
					addItem(new Crate(0));
				}
				++frameCounter;
				// The picker animation runs only once six slots or more are nearly filled,
				// counting from 5 loaded crates.
				if(stackCount >= 5){
					if(pickerFrame == 3){
						pickerFrame = 0;
					}else{
						++pickerFrame;
					}
				}
				if(frameCounter >= 2){
					frameCounter = 0;
					if(spawnCooldown > 0){
						--spawnCooldown;
					}
				}
				lastTickTime = System.currentTimeMillis();
			}

		}else if(phase == 1){
			

		}else if(phase == 2){
			// The hero flickers between frames 0 and 1 every half period.
			if(System.currentTimeMillis() - blinkTime >= speedMs / 2){
				if(heroAnimFrame == 0){
					heroAnimFrame = 1;
				}else{
					heroAnimFrame = 0;
				}
				blinkTime = System.currentTimeMillis();
			}
			// After 2 * speedMs the game stops in phase 1.
			if(System.currentTimeMillis() - pickTime >= speedMs * 2){
				phase = (byte) 1;
			}
		}else if(phase == endState){
			// Sequence, each step at least speedMs apart: dropState 0 goes to 1, then to -1 (truck
			// hidden) while both workers blink for 3 * speedMs and stackCount resets, then back to
			// 1 with an empty truck, then to phase 0.
			if(dropState == -1){
				leftAnim = (byte) 2;
				rightAnim = (byte) 2;
				if(System.currentTimeMillis() - blinkTime >= speedMs / 2){
					if(blinkOn){
						blinkOn = false;
					}else{
						blinkOn = true;
					}
					blinkTime = System.currentTimeMillis();
				}
				if(System.currentTimeMillis() - stateStartTime < speedMs * 3){
					return;
				}
				blinkOn = false;
				dropState = 1;
				stackCount = 0;
			}else if(dropState == 1 && stackCount == 0){
				if(System.currentTimeMillis() - stateStartTime < speedMs){
					return;
				}
				leftAnim = (byte) 0;
				rightAnim = (byte) 0;
				for(int i = itemCount - 1;i >= 0;--i){
					if(items[i].column == 7 || items[i].column == 6 && items[i].row == 0){
						items[i].fall();
					}
				}
				dropState = 0;
				phase = 0;
				return;
			}else if(System.currentTimeMillis() - stateStartTime < speedMs){
				return;
			}else if(dropState == 0){
				++dropState;
			}else if(dropState == 1){
				dropState = -1;
				blinkTime = System.currentTimeMillis();
			}
			// Restarts the wait for the next step. Early returns skip this line.
			stateStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Adds points, grows spawn budget past each threshold and adjusts speed. For example, with
	 * level 25 in normal mode the threshold is 25 + 175 / 10 = 42. Reaching it sets level to 42,
	 * so the next threshold is 42 + 29 = 71.
	 */
	private void addScore(int points){
		score += points;
		if(score >= level + (level * speedFactor) / 10){
			level = score;
			spawnBudget = spawnBudget + 1;
		}
		// Speed changes apply only while speedMs is above 100. Each 10-point load speeds up by 10
		// ms, unless GameScreen2.timedMode is set.
		if(speedMs > 100){
			if(points == 10 && !GameScreen2.timedMode){
				speedMs -= 10;
			}
			// Slows down by 50 ms once on entering each new hundred (score % 100 below 10). Later
			// points re-arm the bonus.
			if(score > 10 && score % 100 < 10 && bonusArmed && !GameScreen2.timedMode){
				speedMs += 50;
				bonusArmed = false;
			}
			if(score % 100 >= 10){
				bonusArmed = true;
			}
		}
		// Two extra spawns come early in a game, at scores 1 and 5.
		if(score == 1 || score == 5){
			spawnBudget = spawnBudget + 1;
		}
	}

	/**
	 * Works only in phase 0. Key 2 raises and key 3 or 55 lowers the left worker; key 1 raises and
	 * key 0 or 57 lowers the right worker, each clamped to 0 to 2.
	 */
	public final void handleKey(int key) {
		if(phase == 0){
			if(key == 2 && leftCount < 2){
				leftCount++;
				leftAnim = (byte) 0;
			}else if((key == 3 || key == 55) && leftCount > 0){
				leftCount--;
				leftAnim = (byte) 0;
			}
			if(key == 1 && rightCount < 2){
				rightCount++;
				rightAnim = (byte) 0;
				return;
			}

			if((key == 0 || key == 57) && rightCount > 0){
				rightCount--;
				rightAnim = (byte) 0;
			}
		}
	}

	public final byte getState(){
		return phase;
	}

	public final boolean isSideMode(){
		if(sideMode == 1) return true;
		return false;
	}

	public final long getSpeedMs(){
		return speedMs;
	}

	/**
	 * Decides each crate's action for this tick from its slot and from the crate at index + 1,
	 * which is further along.
	 */
	private void processItem(int index){
		if(items[index].state == 0){
			int column;
			// Row 6 column 3 is the truck. The crate is queued for removal, loaded, scored at 10
			// points and replaced by one unit of spawn budget.
			if((column = items[index].column) == 3 && items[index].row == 6){
				removeRequested = true;
				removeIndex = index;
				spawnBudget++;
				countMiss();
				addScore(10);
				return;
			}
			// A crate just passed to column 0 skips one tick, because pickItem() sets waiting.
			if(column == 0 && items[index].row != 0){
				if(items[index].waiting){
					items[index].waiting = false;
					return;
				}
				items[index].halt();
				return;
			}
			// Last column before a belt end: halt() and then fall().
			if((items[index].row != 0 && column == 6) || (items[index].row == 0 && column == 5)) {
				items[index].halt();
				items[index].fall();
				return;
			}
			if(index == itemCount - 1){
				items[index].halt();
				return;
			}
			// halt() is called only when no crate is ahead on the same row, or the crate ahead is
			// more than 2 columns away. Otherwise the crate does nothing this tick.
			if(items[index + 1].row != items[index].row){
				items[index].halt();
				return;
			}
			if(items[index + 1].column - 2 > column){
				items[index].halt();
				return;
			}
		}else if(items[index].state == 2 && pendingRemoveIndex == -1){
			removeItem(index);
		}
	}

	/**
	 * Each call either passes the crate to the next row or, after waiting 3/4 of speedMs (300 ms
	 * when speedMs is 400), drops it.
	 */
	private void pickItem(int index){
		int row = items[index].row;
		if(System.currentTimeMillis() - items[index].stateTime >= speedMs - speedMs / 4){
			phase = 2;
			pickTime = System.currentTimeMillis();
			items[index].state = 2;
			pendingRemoveIndex = index;
			return;
		}
		if(row % 2 == 0){
			// Even rows go to the right worker: rows 0, 2 and 4 need rightCount 0, 1 and 2 (row -
			// row / 2).
			if(rightCount == row - row / 2){
				rightAnim = (byte) 0;
				items[index].column = 0;
				items[index].waiting = true;
				items[index].step();
				rightAnim++;
				rightAnimTime = System.currentTimeMillis();
				addScore(1);
				return;
			}
		}else{
			// Odd rows 1, 3 and 5 need leftCount 0, 1 and 2.
			boolean matches = false;
			if(leftCount == 0 && row == 1){
				matches = true;
			}else if(leftCount == 1 && row == 3){
				matches = true;
			}else if(leftCount == 2 && row == 5){
				matches = true;
			}
			if(matches){
				leftAnim = (byte) 0;
				items[index].column = 0;
				items[index].waiting = true;
				items[index].step();
				leftAnim++;
				leftAnimTime = System.currentTimeMillis();
				addScore(1);
			}
		}
	}

	/**
	 * Loads one crate, up to 8. A full truck enters endState, timed from now.
	 */
	private void countMiss(){
		if(stackCount < 8){
			++stackCount;
		}
		if(stackCount >= 8){
			phase = (byte) endState;
			stateStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * The order matters: crates are drawn between the structure and the column layer, and the
	 * truck is drawn on top.
	 */
	public final void paint(Graphics g){
		// Sprite drawing narrows the clip, so the clip is reset before each full-screen image.
		GameScreen2.setClipFull();
		g.drawImage(brickImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(structureImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		drawBelts(g);
		drawItems(g);
		GameScreen2.setClipFull();
		g.drawImage(columnImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		drawTruck(g);
	}

	/**
	 * Each sprite is drawn by clipping to the destination rectangle and offsetting the whole sheet
	 * by the source x,y, so only that part shows.
	 */
	private void drawBelts(Graphics g){
		int x = originX + workerOffsets[1][leftCount][0];
		int y = 320 + workerOffsets[1][leftCount][1] + screenYShift;
		int srcX = sourceRects[1][leftAnim][0];
		int srcY = sourceRects[1][leftAnim][1];
		g.setClip(x, y, sourceRects[1][leftAnim][2], sourceRects[1][leftAnim][3]);
		g.drawImage(charactersImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);

		x = originX + workerOffsets[0][rightCount][0];
		y = 320 + workerOffsets[0][rightCount][1] + screenYShift;
		srcX = sourceRects[0][rightAnim][0];
		srcY = sourceRects[0][rightAnim][1];
		g.setClip(x, y, sourceRects[0][rightAnim][2], sourceRects[0][rightAnim][3]);
		g.drawImage(charactersImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);

		if(blinkOn){
			// Builds on the right worker's position, which is still held in x and y.
			x += carrierOffsets[0][0];
			y += carrierOffsets[0][1];
			srcX = heldRect[0];
			srcY = heldRect[1];
			int width = heldRect[2];
			int height = heldRect[3];

			g.setClip(x, y, width, height);
			g.drawImage(charactersImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);

			x = originX + workerOffsets[1][leftCount][0] + carrierOffsets[1][0];
			y = 320 + workerOffsets[1][leftCount][1] + carrierOffsets[1][1] + screenYShift;
			g.setClip(x, y, width, height);
			g.drawImage(charactersImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Picks each crate's sprite from its row, column and state. Crates are drawn from the highest
	 * index down.
	 */
	private void drawItems(Graphics g){
		int x = 0;
		int y = 0;
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;

		for(int i = itemCount - 1; i >= 0; --i){
			if(items[i].state == 0){
				x = originX + slotPositions[items[i].row][items[i].column][0];
				y = 320 + slotPositions[items[i].row][items[i].column][1] + screenYShift;
				if(items[i].row > 5){
					srcX = itemRects[3][0][0];
					srcY = itemRects[3][0][1];
					width = itemRects[3][0][2];
					height = itemRects[3][0][3];
				}else if(items[i].row == 0 && (items[i].column == 0 || items[i].column == 6)){
					srcX = itemRects[1][0][0];
					srcY = itemRects[1][0][1];
					width = itemRects[1][0][2];
					height = itemRects[1][0][3];
				}else if(items[i].row != 0 && items[i].row % 2 == 0 && items[i].column == 7){
					srcX = itemRects[1][items[i].row - items[i].row / 2][0];
					srcY = itemRects[1][items[i].row - items[i].row / 2][1];
					width = itemRects[1][items[i].row - items[i].row / 2][2];
					height = itemRects[1][items[i].row - items[i].row / 2][3];
				}else if(items[i].row % 2 == 1 && items[i].column == 7){
					// odd rows 1, 3, 5 map to sprites 0, 1, 2
					int sprite;
					if((sprite = items[i].row) == 1){
						--sprite;
					}else if(sprite == 3){
						sprite = 1;
					}else if(sprite == 5){
						sprite = 2;
					}
					srcX = itemRects[2][sprite][0];
					srcY = itemRects[2][sprite][1];
					width = itemRects[2][sprite][2];
					height = itemRects[2][sprite][3];
				}else{
					// Off row 0, columns up to 3 use the previous row's sprite. Row 1 column 2
					// gives index 0, and row 5 column 5 gives index 5.
					int offset;
					if(items[i].column > 3){
						offset = 0;
					}else{
						offset = 1;
					}
					if(items[i].row == 0){
						offset = 0;
					}
					srcX = itemRects[0][items[i].row - offset][0];
					srcY = itemRects[0][items[i].row - offset][1];
					width = itemRects[0][items[i].row - offset][2];
					height = itemRects[0][items[i].row - offset][3];
				}
			}else if(items[i].state == 2){
				if(items[i].row % 2 == 0){
					x = originX + bottomOffsets[1][0];
					y = 320 + bottomOffsets[1][1] + screenYShift;
				}else{
					x = originX + bottomOffsets[0][0];
					y = 320 + bottomOffsets[0][1] + screenYShift;
				}
				srcX = itemRects[4][0][0];
				srcY = itemRects[4][0][1];
				width = itemRects[4][0][2];
				height = itemRects[4][0][3];
			}
			g.setClip(x, y, width, height);
			g.drawImage(objectsImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawTruck(Graphics g){
		// The truck and everything on it are hidden while dropState is -1.
		if(dropState != -1){
			int x = originX + truckOffsets[dropState][0];
			int y = 320 + truckOffsets[dropState][1] + screenYShift;
			int srcX = truckRect[0];
			int srcY = truckRect[1];

			g.setClip(x, y, truckRect[2], truckRect[3]);
			g.drawImage(truckImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);

			if(stackCount > 0){
				srcX = itemRects[0][5][0];
				srcY = itemRects[0][5][1];
				int width = itemRects[0][5][2];
				int height = itemRects[0][5][3];
				for(int i = 0;i < stackCount;i++){
					int itemX = x + stackPositions[i][0];
					int itemY = y + stackPositions[i][1];
					g.setClip(itemX, itemY, width, height);
					g.drawImage(objectsImage, itemX - srcX, itemY - srcY, Graphics.LEFT | Graphics.TOP);

					// With six or more crates loaded, the pickers are drawn; j runs from 3 -
					// pickerFrame, so pickerFrame 2 draws sprites 1 and 2.
					if(i >= 5){
						for(int j = 3 - pickerFrame;j < 3;j++){
							pickerX = x + pickerOffsets[j][0];
							pickerY = y + pickerOffsets[j][1];
							pickerSrcX = pickerRects[j][0];
							pickerSrcY = pickerRects[j][1];
							pickerSrcW = pickerRects[j][2];
							pickerSrcH = pickerRects[j][3];
							g.setClip(pickerX, pickerY, pickerSrcW, pickerSrcH);
							g.drawImage(truckImage, pickerX - pickerSrcX, pickerY - pickerSrcY, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
			// The hero sprite set is chosen by heroFrame and the frame by heroAnimFrame.
			int heroX = x + heroOffset[0];
			int heroY = y + heroOffset[1];
			int heroSrcX = sourceRects[heroFrame][heroAnimFrame][0];
			int heroSrcY = sourceRects[heroFrame][heroAnimFrame][1];
			g.setClip(heroX, heroY, sourceRects[heroFrame][heroAnimFrame][2], sourceRects[heroFrame][heroAnimFrame][3]);
			g.drawImage(charactersImage, heroX - heroSrcX, heroY - heroSrcY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final int getScore(){
		return score;
	}

	/**
	 * Fills the belts with count / 3 random crates and a random truck load, then separates crates
	 * that share or touch a slot.
	 */
	public final void spawnItems(int count){
		stackCount = GameScreen2.randomBelow(7);
		for(int i = 0;i < count / 3;i++){
			int row = GameScreen2.randomBelow(6);
			int column = GameScreen2.randomBelow(slotPositions[row].length - 1);
			// Keeps new crates off row 0 columns 0, 5 and 6.
			if(row == 0 && column == 0){
				column++;
			}else if(row == 0 && column >= 5){
				column--;
			}
			addItem(new Crate(row % 2, column, row));
		}
		// Sorting puts crates in row and column order, which the neighbour checks below need.
		sortItems();
		for(int i = itemCount - 1;i >= 0;--i){
			if(i > 0){
				// Crates one column apart on the same row: columns below 5 get halt(). Otherwise
				// the crate is moved with step() and set back to column 0, or it is removed.
				if(items[i].column == items[i - 1].column + 1 && items[i].row == items[i - 1].row){
					if(items[i].column < 5){
						items[i].halt();
					}else if(items[i].row < 6){
						items[i].step();
						items[i].column = 0;
					}else{
						removeItem(i);
					}
				}else if(items[i].column == items[i - 1].column && items[i].row == items[i - 1].row){
					if(items[i].column < 4){
						items[i].halt();
						items[i].halt();
					}else if(items[i].row < 6){
						items[i].step();
						items[i].column = 0;
					}else{
						removeItem(i);
					}
				}
			}
		}
		// The addItem() calls above spent budget and may have driven it negative, so it is reset
		// here.
		spawnBudget = 1;
		removeRequested = false;
	}

	/**
	 * Frame 1 lasts speedMs / 3. Frame 2, set by the end state, clears on the next phase 0 update.
	 */
	private void updateAnims(){
		if(leftAnim == 1 && System.currentTimeMillis() - leftAnimTime >= speedMs / 3){
			leftAnim = 0;
		}
		if(rightAnim == 1 && System.currentTimeMillis() - rightAnimTime >= speedMs / 3){
			rightAnim = 0;
		}
		if(leftAnim == 2){
			leftAnim = 0;
		}
		if(rightAnim == 2){
			rightAnim = 0;
		}
	}

	// Rebuilds the item list by repeatedly taking the remaining item with the highest row and column.
	private void sortItems(){
		int bestColumn = -1;
		int bestIndex = -1;
		int bestRow = -1;
		// New Crate objects are built from row and column alone, and each addItem() call also
		// spends budget and sets the cooldown.
		savedItems = items;
		items = new Crate[0];
		itemCount = 0;
		int i;
		for(i = savedItems.length - 1;i >= 0;i--){
			bestColumn = -1;
			bestIndex = -1;
			bestRow = -1;
			for(int j = savedItems.length - 1;j >= 0;j--){
				if(savedItems[j].row > bestRow){
					bestIndex = j;
					bestRow = savedItems[j].row;
					bestColumn = savedItems[j].column;
				}else if(savedItems[j].row == bestRow && savedItems[j].column >= savedItems[bestIndex].column){
					bestColumn = savedItems[j].column;
					bestIndex = j;
				}
			}
			// The highest crate is taken first and addItem() prepends, so it ends up last and
			// items ascend by row, then by column.
			if(bestIndex != -1){
				addItem(new Crate(bestRow % 2, bestColumn, bestRow));
				savedItems = removeAt(bestIndex, savedItems);
			}
		}
	}
}

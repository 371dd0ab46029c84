/*
 * Runs a two-lane stepping game on one screen: entities advance step by step along two paths while
 * the player moves a character through 22 grounded positions and 4 airborne ones, drawn with MIDP
 * Graphics and Image. startRound arms a round and populate can seed both lanes. handleKey takes
 * key states, update runs the per-frame logic, paint draws, and release drops the images and
 * lanes. The inherited phase field drives everything: 0 is play, 2 is a recoil after a collision
 * that ends in 1, and attackState is a timed sequence started from position 21 at level 2. Spawn
 * tokens, lane counts, the target index/lane pair and the beat duration are shared by the input,
 * update and scoring code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmGame extends GameScreen  {

	//attack state constant
	public static byte attackState = 3;

	//keyboard status constants
	private static final byte KEY_ALL		= 0;
	/**
	 * KEY_ALL and KEY_MID also serve as the mode argument of canMatch, choosing the step two
	 * positions back or the current one.
	 */
	private static final byte KEY_LEFT		= 1;
	private static final byte KEY_MID		= 2;
	private static final byte KEY_RIGHT		= 3;

	//entity step reached by each position, per lane (-1 = none)
	private byte[][] keyLane;

	//y offset
	public static int yOffset = 0;

	/**
	 * Lane lengths kept beside lanes: pushEntity raises them, removeFirst and removeAt lower them,
	 * sortLane rebuilds them, and update caps spawning at 10 and 6.
	 */
	private int count0;
	private int count1;

	/**
	 * level sweeps 0..3 and back through updateLevel; it picks the cursor sprite and, at 2, lets
	 * position 21 start the attack.
	 */
	private byte level;
	private boolean levelUp;

	public static byte SPRITE_ITEM = 0;
	public static byte SPRITE_CURSOR = 1;
	public static byte SPRITE_TARGET = 2;
	public static byte SPRITE_HERO = 3;

	/**
	 * While set in the attack phase the item sprite is hidden; it toggles every quarter beat once
	 * cycles is 1.
	 */
	private boolean blinkOn;

	/**
	 * alternate picks which lane gets the next threshold token; lockedIn stops the marker once it
	 * reaches lane; confirmed allows one lane advance a beat later.
	 */
	private boolean alternate,lockedIn,confirmed;

	/**
	 * duration is the beat length in ms that every timer in update scales from; beatDelay copies
	 * it in startRound, so score changes to duration reach stepPhase only at the next round.
	 */
	private long duration,beatDelay;

	/**
	 * state 0 is grounded (22 positions), 1 airborne (4 positions); mode 1 marks a descending
	 * round.
	 */
	private byte state,mode;

	/**
	 * threshold is the score mark for the next spawn token; growth, in tenths, sets how far past
	 * it the score must go.
	 */
	private int threshold,growth;

	private boolean shielded;

	private boolean flicker;

	/**
	 * Shield length in ms; static, so the 2000 set by populate stays until a constructor sets 1000
	 * again.
	 */
	private static int phaseLength = 0;
	/**
	 * activeLane is the lane update works on this half beat; position indexes
	 * characterOffsets[state], keyLane and stepAllowed; lane (0..4) is the hero column and the
	 * marker's goal.
	 */
	private int activeLane,position,lane;
	/**
	 * Spawn tokens: a lane adds an entity only while its count is above zero. Tokens return when
	 * an entity leaves the lane end, on threshold crossings and in startRound.
	 */
	private int spawnsLeft0 = 1,spawnsLeft1 = 1;
	/**
	 * Entity flagged by the last collision, removed by startRound; targetIndex -1 means none.
	 */
	private int targetIndex,targetLane;
	/**
	 * enemySlot is the marker column (3 down to lane, -1 hidden); cycles counts sweeps of lane up
	 * to 4 and indexes itemYOffsets.
	 */
	private int score,enemyY = -251,enemySlot,playerY = -273,cycles;

	/**
	 * One character frame in characterImage, matching the 36 by 42 grid of frameOffsets; the
	 * entity frames step by 25 in tileClipOffsets.
	 */
	public static int cellWidth = 36,cellHeight = 42;
	public static int tileWidth = 25,tileHeight = 23;
	private int itemX = 50;
	private long lastTickTime,lastInputTime,actionStart,blinkStart,pauseStart,phaseStart,moveTime;

	private int[][] selectorOffsets = {{1,-285},{18,-287},{31,-285},{33,-286}};
	/**
	 * Character position per [state][position], relative to originX and a baseline of 320.
	 */
	private int[][][] characterOffsets = {{{-84,-46},{-83,-87},{-32,-45},{-36,-85},{10,-45},{11,-86},{61,-52},{63,-99},{60,-136},
									{53,-178},{10,-144},{13,-186},{-43,-139},{-35,-185},{-84,-143},{-80,-185},{-86,-235},
									{-84,-276},{-33,-238},{-34,-274},{12,-238},{34,-269}},{{47,-228},{62,-190},{62,-141},{61,-80}}
									};
	/**
	 * Hero x per lane 0..4; enemyXOffsets gives marker x per enemySlot 0..3, itemYOffsets item y
	 * per cycles.
	 */
	private int[] laneXOffsets = {98,86,74,62,50};
	private int[] enemyXOffsets = {84,72,60,48};
	private int[] itemYOffsets = {-320,-283};

	/**
	 * Screen offset for each entity step: 17 steps in lane 0 and 12 in lane 1, so the last steps
	 * are 16 and 11.
	 */
	private int[][][] tileOffsets = {{{67,-212},{34,-217},{-13,-216},{-64,-219},{-100,-207},{-106,-156},{-101,-122},{-55,-119},{-6,-119},
								{43,-121},{89,-101},{90,-59},{82,-29},{33,-24},{-12,-22},{-58,-23},{-111,-24}},
								{{-115,-212},{-95,-176},{-41,-182},{0,-176},{44,-172},{88,-153},{95,-119},{80,-84},{35,-75},{-16,-81},
								{-58,-79},{-103,-85}}};
	/**
	 * Per [state][position], a {row, column} pair into frameOffsets. Example: grounded position 0
	 * gives {2,0}, so its frame is clipped from (0,84).
	 */
	private int[][][] frameIndices = {{{2,0},{0,0},{2,3},{0,1},{2,2},{0,2},{2,1},{0,0},{3,1},{1,4},{2,4},{1,3},{3,0},{1,2},{2,4},{1,1},{2,0},
									{0,0},{2,3},{0,4},{2,2},{1,0}},{{3,2},{3,3},{3,2},{3,3}}};

	private int[][][] frameOffsets = {{{0,0},{36,0},{72,0},{108,0},{144,0}},{{0,42},{36,42},{72,42},{108,42},{144,42}},
									{{0,84},{36,84},{72,84},{108,84},{144,84}},{{0,126},{36,126},{72,126},{108,126},{144,126}}
									};

	private int[][][] tileClipOffsets = {{{0,0},{25,0},{50,0},{75,0}},{{100,0},{125,0},{150,0},{175,0}}};

	/**
	 * Per sprite constant, {x, y, width, height} source rectangles in objectImage; the cursor has
	 * one per level.
	 */
	private int[][][] spriteRects = {	{{130,0,42,44}},
										{{0,0,33,23},{36,0,15,36},{72,0,19,35},{108,0,20,26}},
										{{172,34,9,10}},
										{{172,0,43,34}}
									};

	public static final int originX = MainCanvas.centerX;

	private Image backgroundImage;
	private Image characterImage;
	private Image objectImage;
	private Image structureImage;
	private Image enemyImage;

	/**
	 * One Entity array per lane, with new entities pushed at index 0 and end-of-lane removals
	 * taken from the last index.
	 */
	private Entity[][] lanes;
	private Entity[] tempLane;

	/**
	 * Indexed by position. Odd positions marked true (1,3,7,13,15,17,19) take timing input and
	 * wait; the other odd ones are dropped by stepPhase.
	 */
	public static boolean[] stepAllowed = {false,true,false,true,false,false,false,true,false,false,false,
											false,false,true,false,true,false,true,false,true,false,false};

	/** loads the stage images and resets the spawn counters */
	public RhythmGame() throws Exception{
		alternate = true;
		phaseLength = 1000;
		lockedIn = false;
		count0 = 0;
		count1 = 0;
		spawnsLeft0 = 1;
		spawnsLeft1 = 1;
		bonusPendingA = false;
		bonusPendingB = false;
		flicker = false;
		levelUp = true;
		level = 0;
		// Both lanes start empty so update and paint can read their lengths before any populate.
		lanes = new Entity[2][0];

		try{
			if(backgroundImage == null)
			backgroundImage = Image.createImage("/selva/selva_fondo.png");
			if(characterImage == null)
			characterImage = Image.createImage("/selva/selva_personajes.png");
			if(objectImage == null)
			objectImage = Image.createImage("/selva/selva_objetos.png");
			if(enemyImage == null)
			enemyImage = Image.createImage("/selva/selva_enemigos.png");
			if(structureImage == null)
			structureImage = Image.createImage("/selva/selva_estructura.png");
		}catch(Exception e){
			// Any failed load surfaces as a bare Exception without its cause.
			throw new Exception();
		}

		// Row r is position r. Even rows hold a lane-0 step and odd rows a lane-1 step, matching
		// the lane position%2 picks in canMatch; rows 17, 19 and 21 meet no step. Example:
		// position 4 meets lane-0 step 13.
		keyLane = new byte[][]{
			{15,-1},{-1,10},{14,-1},{-1,9},
			{13,-1},{-1,8},{12,-1},{-1,7},
			{9,-1},{-1,4},{8,-1},{-1,3},
			{7,-1},{-1,2},{6,-1},{-1,1},
			{3,-1},{-1,-1},{2,-1},{-1,-1},
			{1,-1},{-1,-1}
		};

		targetIndex = -1;
		targetLane = -1;
	}

	/** re-initializes per-round state */
	public final void startRound(boolean reversed,long roundDuration,int thresholdValue) throws Exception{
		confirmed = false;
		// A zero value keeps the default threshold 25 and leaves score as it was; any other value
		// sets both.
		if(thresholdValue == 0){
			threshold = 25;
		}else{
			threshold = thresholdValue;
			score = threshold;
		}

		// With threshold 25, growth 3 puts the first token at 32 and growth 6 at 40.
		if(reversed){
			mode = 1;
			growth = 3;
		}else{
			mode = 0;
			growth = 6;
		}

		blinkOn = false;

		flicker = false;
		state = 0;//state grounded
		position = 0;
		activeLane = 0;
		enemySlot = -1;
		cycles = 0;
		lane = 0;

		//mode: ascending=0, descending=1
		if(reversed){
			mode = 1;
		}else{
			mode = 0;
		}

		// A target left by the previous collision is removed and its spawn token returned;
		// removeAt also clears targetIndex.
		if(targetIndex != -1){
			removeAt(targetLane,targetIndex);
			if(targetLane == 0){
				spawnsLeft0++;
			}else{
				spawnsLeft1++;
			}
		}

		duration = roundDuration;

		if(reversed){
			mode = 1;//MODO DESCENDENTE
		}else{
			mode = 0;//MODO ASCENDENTE
		}

		lastTickTime = System.currentTimeMillis();

		phase = 0;

		beatDelay = duration;

		// Every round begins shielded for phaseLength ms, measured from phaseStart.
		shielded = true;

		blinkStart = System.currentTimeMillis();
		phaseStart = System.currentTimeMillis();

		System.currentTimeMillis();
		System.currentTimeMillis();

	}

	/**
	 * adds an entity at the front of the given lane
	 */
	private void pushEntity(byte laneIndex,Entity entity){
		// Shifts all entries up one so the new entity sits at index 0.
		Entity[] temp = new Entity[lanes[laneIndex].length + 1];
		System.arraycopy(lanes[laneIndex], 0, temp, 1, lanes[laneIndex].length);
		temp[0] = entity;
		lanes[laneIndex] = new Entity[temp.length];
		System.arraycopy(temp, 0, lanes[laneIndex], 0, temp.length);
		if(laneIndex == 0){
			count0++;
		}else{
			count1++;
		}
	}

	/**
	 * removes the last note of the given array
	 */
	private void removeFirst(int laneIndex){
		// Keeps entries 0..length-2, so the last entry is the one dropped; an empty lane would
		// give a negative array size.
		Entity[] temp = new Entity[lanes[laneIndex].length - 1];
		System.arraycopy(lanes[laneIndex], 0, temp, 0, lanes[laneIndex].length - 1);
		lanes[laneIndex] = new Entity[temp.length];
		System.arraycopy(temp, 0, lanes[laneIndex], 0, temp.length);
		if(laneIndex == 0){
			count0--;
		}else{
			count1--;
		}
	}

	/** returns a copy of the given array without its last note */
	private static Entity[] trimLast(Entity[] src){
		// Needs a non-empty array.
		Entity[] temp = new Entity[src.length - 1];
		System.arraycopy(src, 0, temp, 0, src.length - 1);
		Entity[] temp2 = new Entity[temp.length];
		System.arraycopy(temp, 0, temp2, 0, temp.length);
		return temp2;
	}

	/**
	 * removes the element at the given index
	 */
	private void removeAt(int laneIndex,int idx){

		// Three cases: idx at the end uses trimLast, idx 0 copies the tail, a middle idx joins
		// head and tail. Example: length 5, idx 2 keeps entries 0,1 and 3,4 in a new array of 4.
		int size = lanes[laneIndex].length - 1;

		if(size == idx){
			lanes[laneIndex] = trimLast(lanes[laneIndex]);
		}else{
			if(idx == 0){
				Entity[] temp = new Entity[size - idx];
				System.arraycopy(lanes[laneIndex], idx + 1, temp, 0, lanes[laneIndex].length - 1 - idx);
				lanes[laneIndex] = new Entity[temp.length];
				System.arraycopy(temp, 0, lanes[laneIndex], idx, temp.length);
			}else{
				Entity[] temp1 = new Entity[idx];
				Entity[] temp2 = new Entity[size - idx];
				if(idx > 0){
					System.arraycopy(lanes[laneIndex], 0, temp1, 0, idx);
				}
				System.arraycopy(lanes[laneIndex], idx + 1, temp2, 0, lanes[laneIndex].length - 1 - idx);
				lanes[laneIndex] = new Entity[temp1.length + temp2.length];
				System.arraycopy(temp1, 0, lanes[laneIndex], 0, temp1.length);
				System.arraycopy(temp2, 0, lanes[laneIndex], idx, temp2.length);
			}
		}

		if(laneIndex == 0){
			count0--;
		}else{
			count1--;
		}

		// Every removal clears targetIndex, since entries after idx have shifted down.
		if(targetIndex != -1){
			targetIndex = -1;
		}

	}

	/** routes a key press to the matching lane or stance */
	public final void handleKey(int keyState){
		// Input is ignored while airborne or outside play.
		if(state != 0 || phase != 0){
			return;
		}

		// On a stance RIGHT steps to the odd timing position after it; other keys move two. On a
		// back move canMatch(KEY_ALL) checks the step being reached; on a forward move
		// canMatch(KEY_MID) checks the current step and a match cancels the move. A match while
		// unshielded starts the recoil.
		if(position%2 == 0){//STANCE

			if(keyState == KEY_RIGHT){
				position++;
				// Starts the clock stepPhase uses to drop back from the timing position.
				lastInputTime = System.currentTimeMillis();
			}else if(keyState == KEY_LEFT){
				// Only position 20 leaves the ground with LEFT; the airborne state restarts at
				// position 0.
				if(position == 20){
					state = 1;
					position = 0;
					lastInputTime = System.currentTimeMillis();
				}else if(position >= 6 && position <= 15){
					// LEFT moves 10, 12 and 14 back two; 6 and 8 take no LEFT move.
					if(position > 9 && position < 15){
						if(canMatch(KEY_ALL) && !shielded){
							position -= 2;
							blinkStart = System.currentTimeMillis();
							actionStart = System.currentTimeMillis();
							phase = 2;
						}else{
							position -= 2;
						}
					}
				}else{
					// Remaining stances 0, 2, 4, 16 and 18 go forward two with LEFT.
					if(canMatch(KEY_MID) && !shielded){
						blinkStart = System.currentTimeMillis();
						actionStart = System.currentTimeMillis();
						phase = 2;
					}else{
						position += 2;
					}
				}
			}else if(keyState == KEY_MID){
				// MID moves 2, 4, 6, 18 and 20 back two, and 8, 10 and 12 forward two.
				if((position > 1 && position < 7) || (position > 17 && position < 21)){
					if(canMatch(KEY_ALL) && !shielded){
						position -= 2;
						blinkStart = System.currentTimeMillis();
						actionStart = System.currentTimeMillis();
						phase = 2;
					}else{
						position -= 2;
					}
				}else if(position > 7 && position < 13){
					if(canMatch(KEY_MID) && !shielded){
						blinkStart = System.currentTimeMillis();
						actionStart = System.currentTimeMillis();
						phase = 2;
					}else{
						position += 2;
					}
				}
			}else if(keyState == KEY_ALL){
				// ALL steps back to the odd position just below 8 or 16.
				if(position == 8 || position == 16){
					position--;
				}
			}

		}else{//TIMING

			if(stepAllowed[position]){
				if(keyState == KEY_ALL){
					position--;
				}else if(keyState == KEY_LEFT){
					// LEFT moves allowed positions 1, 3 and 17 forward two, and 13 and 15 back
					// two.
					if((position > 0 && position < 7) || (position > 16 && position < 19)){
						if(canMatch(KEY_MID) && !shielded){
							blinkStart = System.currentTimeMillis();
							actionStart = System.currentTimeMillis();
							phase = 2;

						}else{
							position += 2;
							// Restarting lastInputTime lets stepPhase time the new position from
							// this move.
							lastInputTime = System.currentTimeMillis();
						}
					}else if(position > 10 && position < 16){
						if(canMatch(KEY_ALL) && !shielded){
							position -= 2;
							blinkStart = System.currentTimeMillis();
							actionStart = System.currentTimeMillis();
							phase = 2;
						}else{
							position -= 2;
							lastInputTime = System.currentTimeMillis();
						}
					}
				}else if(keyState == KEY_MID){
					// MID moves 3, 7 and 19 back two, and 13 forward two.
					if((position > 2 && position < 8) || (position == 19)){
						if(canMatch(KEY_ALL) && !shielded){
							position -= 2;
							blinkStart = System.currentTimeMillis();
							actionStart = System.currentTimeMillis();
							phase = 2;
						}else{
							position -= 2;
							lastInputTime = System.currentTimeMillis();
						}
					}else if(position > 8 && position < 14){
						if(canMatch(KEY_MID) && !shielded){
							blinkStart = System.currentTimeMillis();
							actionStart = System.currentTimeMillis();
							phase = 2;
						}else{
							position += 2;
							lastInputTime = System.currentTimeMillis();
						}
					}
				}else if(keyState == KEY_RIGHT){
					// From 7 or 15, RIGHT moves up to the stance after it.
					if(position == 7 || position == 15){//TO STANCE
						position++;
					}
				}
			}

		}
	}

	/** runs the per-frame logic for the active phase (movement, collision, attack) */
	public final void update(){

		if(phase == 0){//PLAYING

			stepPhase();

			// flicker toggles every third of a beat; the shield drops phaseLength ms after
			// phaseStart.
			if(shielded){

				if((System.currentTimeMillis() - blinkStart) >= (duration/3)){

					if(flicker){
						flicker = false;
					}else{
						flicker = true;
					}

					blinkStart = System.currentTimeMillis();

				}

				if((System.currentTimeMillis() - phaseStart) >= phaseLength){
					shielded = false;
					flicker = false;
				}

			}


			// Each half beat serves one lane: collisions are checked from a quarter beat, the lane
			// moves and spawns at half. Example: duration 400 checks from 100 ms and moves at 200
			// ms, so each lane moves every 400 ms. elapsed is set in the first test, which always
			// runs.
			int half = (int)(duration/2);
			long elapsed;
			if((elapsed = System.currentTimeMillis() - lastTickTime) >= half/2){
				checkMatch(activeLane);
			}

			if(elapsed >= half){

				if(lanes[activeLane].length > 0){

					// Going from the last index down, the entry ahead has already moved when
					// processEntity compares its follower with it.
					for(int i=lanes[activeLane].length-1;i>=0;--i){

						processEntity(activeLane, i);

					}


				}

				// Spawning needs a token, fewer than 10 entities in lane 0 or 6 in lane 1, and the
				// newest entity, at index 0, past step 2. Lane 1 also waits while lane 0 holds step 5.
				if(activeLane == 0){
					if(spawnsLeft0 > 0 && count0 < 10){
						if(lanes[0].length > 0){
							if((lanes[0][0].step) > 2){
								pushEntity((byte)activeLane,new Entity());
								spawnsLeft0--;
							}
						}else{
							pushEntity((byte)activeLane,new Entity());
							spawnsLeft0--;
						}
					}
				}else{
					if(spawnsLeft1 > 0 && count1 < 6){
						if(lanes[1].length > 0){
							int size_1 = lanes[1][0].step;
							if(size_1 > 2 && !containsFive()){
								pushEntity((byte)activeLane,new Entity());
								spawnsLeft1--;
							}
						}else{
							pushEntity((byte)activeLane,new Entity());
							spawnsLeft1--;
						}
					}
				}

				// After both lanes have moved, level takes one step of its sweep.
				activeLane++;
				if(activeLane >= 2){
					updateLevel();
					activeLane = 0;
				}
				
				lastTickTime = System.currentTimeMillis();

			}

		}else if(phase == 1){

			// update never leaves phase 1 by itself; it only stops the item blink.
			blinkOn = false;

		}else if(phase == 2){//FLICKERING DURING RECOIL

			// Recoil: flicker toggles every half beat, and two beats after actionStart phase moves
			// to 1.
			if((System.currentTimeMillis() - blinkStart) >= (duration/2)){

				if(flicker){
					flicker = false;
				}else{
					flicker = true;
				}

				blinkStart = System.currentTimeMillis();

			}

			if((System.currentTimeMillis() - actionStart) >= (duration*2)){
				phase = 1;
			}


		}else if(phase == attackState){

			if(cycles == 1){//BLINKING DURING RUN ATTACK
				if((System.currentTimeMillis() - blinkStart) >= (duration/4)){
					if(blinkOn){
						blinkOn = false;
					}else{
						blinkOn = true;
					}

					blinkStart = System.currentTimeMillis();
				}
			}

			// pauseStart is reset at the lock, so play resumes three beats later, shielded at
			// position 0; a finished sweep (cycles 1) sends lane back to 0.
			if((System.currentTimeMillis() - pauseStart) > (duration*3)){

				phase = 0;
				lastTickTime = System.currentTimeMillis();

				shielded = true;

				blinkStart = System.currentTimeMillis();
				phaseStart = System.currentTimeMillis();

				position = 0;

				if(cycles == 1){
					lane = 0;
				}

				blinkOn = false;
				
				cycles = 0;

				enemySlot = -1;
			}else{

				// The marker starts from column 3 and drops one column each quarter beat until it
				// equals lane. Example: for lane 1 it shows 2, then 1, and locks on the third
				// tick.
				if((System.currentTimeMillis() - moveTime) >= (duration/4) && !lockedIn){

					if(enemySlot == -1 && lane != 4){
						enemySlot = 3;
					}

					if(enemySlot == lane){

						pauseStart = System.currentTimeMillis();
						position = -1;//hides the hero sprite
						lockedIn = true;
						confirmed = true;
					}else{
						enemySlot--;
					}

					moveTime = System.currentTimeMillis();

				}else{

					// One beat after the lock the marker hides and lane advances; reaching 4
					// counts a cycle and starts the item blink. Clearing confirmed stops a second
					// advance.
					if(confirmed){
						if(lockedIn && (System.currentTimeMillis() - pauseStart) >= duration){
							enemySlot = -1;
							lane++;
							if(lane == 4){
								cycles++;
								blinkOn = true;
								blinkStart = System.currentTimeMillis();
							}
							confirmed = false;
						}
					}
				}

			}
		}
	}

	/** adds points to the score and triggers bonuses/difficulty ramp as defined */
	private void addScore(int qty) {
		score += qty;
		// Only the attack start in stepPhase awards 10, which shortens the beat by 20 ms outside
		// timed mode.
		if(qty == 10){
			if(!MainCanvas.timedMode){
				duration = duration - 20;
			}
		}

		// Example: threshold 25, growth 6 needs 25 + 150/10 = 40; the score becomes the new
		// threshold and the token alternates between lanes.
		if(score >= (threshold + ((threshold*growth)/10))){
			threshold = score;
			if(alternate){
				spawnsLeft0++;
				alternate = false;
			}else{
				spawnsLeft1++;
				alternate = true;
			}
		}

		// Once per hundred, when score lands in x00..x09 above 10 and the beat exceeds 100 ms, the
		// beat grows by 80 ms and the active lane's last index is flagged. Example: 99 + 1 = 100
		// triggers; reaching 110 re-arms it.
		if(duration > 100){
			if(score > 10){
				if(score%100 < 10){
					if(scoreArmed){
						if(!MainCanvas.timedMode){
							duration = duration + 80;
						}
						scoreArmed = false;
						if(activeLane == 0){
							bonusPendingA = true;
							targetIndex = count0 - 1;
						}else{
							if(activeLane == 1){
								bonusPendingB = true;
								targetIndex = count1 - 1;
							}
						}
					}
				}
			}
		}

		if(score%100 >= 10){
			scoreArmed = true;
		}

	}

	/**
	 * scoreArmed gates the once-per-hundred bonus; bonusPendingA/B make the next end-of-lane
	 * removal in that lane withhold its token.
	 */
	private boolean scoreArmed = true,bonusPendingA,bonusPendingB;

	/** advances the position state machine on beat or input timing */
	private void stepPhase() {

		if(state == 0){//GROUNDED

			// While grounded only odd (timing) positions are timed.
			if((position%2) != 0 && position != 0){//TIMING POSITION

				// Reaching 21 at level 2 awards 10 points and starts the attack; moveTime and
				// pauseStart give the marker its clocks, and lockedIn is cleared for it.
				if(position == 21 && level == 2){

					addScore(10);

					moveTime = System.currentTimeMillis();
					pauseStart = System.currentTimeMillis();

					lockedIn = false;

					phase = attackState;

					return;

				}else{

					// Positions stepAllowed rejects can't be held: 21 jumps after half a beat, the
					// others fall back one after a full beat.
					if(!stepAllowed[position]){

						if(position == 21 && (System.currentTimeMillis() - lastInputTime) > (beatDelay/2)){
							state = 1;
							position = 0;
							lastInputTime = System.currentTimeMillis();
						}
						else if((System.currentTimeMillis() - lastInputTime) > beatDelay){
							position--;
						}
					}

				}

			}

		}else if(state == 1){//AIRBORNE
			// Airborne, the character climbs one position per half beat. The test for 4 follows
			// the increment, so position 4, outside characterOffsets[1], is replaced by grounded 6
			// before stepPhase returns; the lane clock restarts on landing.
			if((System.currentTimeMillis() - lastInputTime) > (beatDelay/2)){
				position++;
				lastInputTime = System.currentTimeMillis();
			}
			if(position == 4){
				state = 0;
				position = 6;
				lastTickTime = System.currentTimeMillis();
			}
		}

	}

	/** returns the current phase */
	public final byte getPhase(){
		return phase;
	}

	/** returns whether the round runs in descending mode */
	public final boolean isReversed(){
		if(mode == 1){
			return true;
		}
		return false;
	}

	/** returns the current beat duration */
	public final long getDuration(){
		return duration;
	}

	/** main draw routine; composes background, entities, selector and player */
	public final void paint(Graphics g) {

		// Layers back to front: background, structure, cursor or marker, entities, character, then
		// hero and item.
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		g.drawImage(structureImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		paintSelector(g);

		paintEntities(g);

		// position -1 during the lock hides the character. Each frame is drawn by clipping to its
		// cell and shifting the sheet so the wanted frame lands inside; y counts from 320 plus
		// yOffset.
		if(!flicker && position != -1){
			int x = originX+characterOffsets[state][position][0];
			int y = 320 + characterOffsets[state][position][1] + yOffset;
			int clipX = frameOffsets[frameIndices[state][position][0]][frameIndices[state][position][1]][0];
			int clipY = frameOffsets[frameIndices[state][position][0]][frameIndices[state][position][1]][1];

			g.setClip(x,y,cellWidth,cellHeight);
			g.drawImage(characterImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);
		}


		paintPlayer(g);
	}

	/** draws the incoming notes in left and right lanes */
	private void paintEntities(Graphics g) {

		if(lanes[0].length > 0){

			for(int i=lanes[0].length-1;i>=0;--i) {

				int size_0 = lanes[0][i].step;

				int x = originX + tileOffsets[0][size_0][0];
				int y = 320 + tileOffsets[0][size_0][1] + yOffset;
				int frameIndex;
				// Lane 0 frame by step: 4-5 use frame 3, 6-9 frame 0, 10-11 frame 2, any other
				// step frame 1.
				if(size_0 >= 4 && size_0 <= 11){
					if(size_0 < 6){
						frameIndex = 3;
					}else{
						if(size_0 < 10){
							frameIndex = 0;
						}else{
							frameIndex = 2;
						}
					}
				}else{
					frameIndex = 1;
				}
				int clipX = tileClipOffsets[0][frameIndex][0];
				int clipY = tileClipOffsets[0][frameIndex][1];

				g.setClip(x,y,tileWidth,tileHeight);

				g.drawImage(enemyImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);
			}

		}

		if(lanes[1].length > 0){

			for(int i=lanes[1].length-1;i>=0;--i) {

				int size_1 = lanes[1][i].step;

				int x = originX + tileOffsets[1][size_1][0];
				int y = 320 + tileOffsets[1][size_1][1] + yOffset;
				int frameIndex;
				// Lane 1: steps 0 and 5 use frame 2, 1-4 frame 0, 6 frame 3, 7 and up frame 1.
				if(size_1 < 1){
					frameIndex = 2;
				}else{
					if(size_1 == 6){
						frameIndex = 3;
					}else{
						if(size_1 < 5){
							frameIndex = 0;
						}else{
							if(size_1 < 7){
								frameIndex = 2;
							}else{
								frameIndex = 1;
							}
						}
					}
				}
				int clipX = tileClipOffsets[1][frameIndex][0];
				int clipY = tileClipOffsets[1][frameIndex][1];

				g.setClip(x,y,tileWidth,tileHeight);

				g.drawImage(enemyImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);

			}

		}
	}

	/**
	 * draws the hero sprite at the current lane and, unless blinking, the item
	 */
	private void paintPlayer(Graphics g) {

		int x = originX + laneXOffsets[lane];
		int y = 320 + playerY + yOffset;
		int clipX = spriteRects[SPRITE_HERO][0][0];
		int clipY = spriteRects[SPRITE_HERO][0][1];

		g.setClip(x,y,spriteRects[SPRITE_HERO][0][2],spriteRects[SPRITE_HERO][0][3]);
		g.drawImage(objectImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);


		// The item shows in phases 0, 1 and 2, and in the attack only while blinkOn is clear; its
		// height comes from cycles.
		if((!blinkOn && phase == attackState) || phase == 0 || phase == 1 || phase == 2){

			int xi = originX + itemX;
			int yi = 320 + itemYOffsets[cycles] + yOffset;
			int clipXi = spriteRects[SPRITE_ITEM][0][0];
			int clipYi = spriteRects[SPRITE_ITEM][0][1];

			g.setClip(xi,yi,spriteRects[SPRITE_ITEM][0][2],spriteRects[SPRITE_ITEM][0][3]);
			g.drawImage(objectImage, xi - clipXi, yi - clipYi, Graphics.TOP|Graphics.LEFT);
		}
	}

	/** draws the level cursor or, during the attack phase, the target marker */
	private void paintSelector(Graphics g) {

		// Outside the attack the cursor for the current level is drawn; during it only the marker,
		// while enemySlot is not -1.
		if(phase == 0 || phase == 2 || phase == 1){
			int x = originX + selectorOffsets[level][0];
			int y = 320 + selectorOffsets[level][1] + yOffset;
			int clipX = spriteRects[SPRITE_CURSOR][level][0];
			int clipY = spriteRects[SPRITE_CURSOR][level][1];

			g.setClip(x,y,spriteRects[SPRITE_CURSOR][level][2],spriteRects[SPRITE_CURSOR][level][3]);
			g.drawImage(objectImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);
		}else if(phase == attackState){
			if(enemySlot != -1){
				int x = originX + enemyXOffsets[enemySlot];
				int y = 320 + enemyY + yOffset;
				int clipX = spriteRects[SPRITE_TARGET][0][0];
				int clipY = spriteRects[SPRITE_TARGET][0][1];

				g.setClip(x,y,spriteRects[SPRITE_TARGET][0][2],spriteRects[SPRITE_TARGET][0][3]);
				g.drawImage(objectImage, x - clipX, y - clipY, Graphics.TOP|Graphics.LEFT);
			}
		}

	}

	/** return current score */
	public final int getScore(){
		return score;
	}

	/** seeds both lanes with density/4 random entities each and spreads out equal steps */
	public final void populate(int density){

		// Each pass seeds one entity per lane; randomBelow gets 15 for lane 0 and 10 for lane 1.
		// Example: density 10 gives 2 per lane.
		for(int i=0;i<(density/4);i++){

			int x = MainCanvas.randomBelow(tileOffsets[0].length - 2);
			int y = MainCanvas.randomBelow(tileOffsets[1].length - 2);

			pushEntity((byte)0, new Entity(x));
			pushEntity((byte)1, new Entity(y));

		}

		// Sorting leaves steps ascending from index 0, so equal steps sit next to each other for
		// the loops below.
		sortLane((byte)0);
		sortLane((byte)1);

		int dup = 0;

		// Walking from the end, an entry equal to its predecessor moves one step on while step + 1
		// stays below the lane's last index; otherwise it is removed.
		for(int i=lanes[0].length-1;i>=0;--i){
			if(i>0){
				if(lanes[0][i].step == lanes[0][i-1].step){
					if(lanes[0][i].step+1 < tileOffsets[0].length - 1){
						lanes[0][i].advance();
					}else{
						if(lanes[0][i].step == (lanes[0][i-1].step + 1)){
							dup++;
							if(dup == 2){
								removeAt(0,i);
								dup = 0;
							}
						}else{
							removeAt(0,i);
						}
					}
				}
			}
		}

		dup = 0;

		for(int i=lanes[1].length-1;i>=0;--i){
			if(i>0){
				if(lanes[1][i].step == lanes[1][i-1].step){
					if(lanes[1][i].step+1 < tileOffsets[1].length - 1){
						lanes[1][i].advance();
					}else{
						if(lanes[1][i].step == (lanes[1][i-1].step + 1)){
							dup++;
							if(dup == 2){
								removeAt(1,i);
								dup = 0;
							}
						}else{
							removeAt(1,i);
						}
					}
				}
			}
		}

		// Seeded rounds get a 2000 ms shield; tokens and bonus flags restart at one per lane
		// whatever the seeding did.
		phaseLength = 2000;

		spawnsLeft0 = 1;
		spawnsLeft1 = 1;
		bonusPendingA = false;
		bonusPendingB = false;

	}

	/**
	 * rebuilds the lane by repeatedly pushing the highest remaining step and dropping that entry
	 */
	private void sortLane(byte id) {

		// Repeated maximum: each pass finds the highest remaining step (min holds its index),
		// pushes a fresh Entity with that step at the front and swap-removes it from tempLane.
		// Example: steps {3,7,5} are pushed 7, 5, 3 and read back {3,5,7}.
		tempLane = lanes[id];

		lanes[id] = new Entity[0];
		if(id == 0){
			count0 = 0;
		}else{
			count1 = 0;
		}

		int _s = tempLane.length - 1;

		for(int i=_s ;i>=0;--i){

			int min = -1;
			int max = -1;

			for(int j=tempLane.length-1;j>=0;--j){
				if(tempLane[j].step > max){
					min = j;
					max = tempLane[j].step;
				}
			}

			if(min != -1){
				pushEntity(id, new Entity(max));
				tempLane[min] = tempLane[tempLane.length - 1];
				tempLane = trimLast(tempLane);
			}
		}
	}

	/**
	 * checks whether lane 0 holds an entity at step 5
	 */
	private boolean containsFive() {

		// Used by update to hold back lane-1 spawns.
		if(lanes[0].length < 1){
			return false;
		}

		for(int i=0;i<lanes[0].length;i++){
			if(lanes[0][i].step == 5){
				return true;
			}
		}

		return false;
	}

	/**
	 *	Checks if the last entity of the position's lane is at the step of the current position (KEY_MID)
	 *	or of the position two steps back (KEY_ALL)
	 */
	private boolean canMatch(int mod){

		// Even positions test lane 0 and odd ones lane 1, always against the last entry. handleKey
		// passes KEY_ALL only at positions 2 and above. Example: at position 4, KEY_ALL compares
		// with keyLane[2][0], step 14. A match records the target pair for startRound.
		int index = position%2;

		if(lanes[index].length > 0){

			int lastIndex = lanes[index].length - 1;

			if(lastIndex >= 0){

				if(mod == KEY_MID && (position != 20 || position != 21)){
					if(keyLane[position][index] == lanes[index][lastIndex].step){
						targetLane = index;
						targetIndex = lastIndex;
						return true;
					}
				}else if(mod == KEY_ALL && (position != 0 || position != 1)){
					if(keyLane[position - 2][index] == lanes[index][lastIndex].step){
						targetLane = index;
						targetIndex = lastIndex;
						return true;
					}
				}

			}
		}

		return false;
	}

	/** starts the hit phase if an entity of the lane sits at the player's step */
	private void checkMatch(int laneIndex) {

		// Unlike canMatch, scans every entity of the lane; with several matches the lowest index,
		// found last, becomes the target.
		if(state == 0 && lanes[laneIndex].length > 0){

			for(int i=(lanes[laneIndex].length-1);i>=0;--i){

				if(lanes[laneIndex][i].step == keyLane[position][laneIndex]){
					if(!shielded){
						this.targetLane = laneIndex;
						targetIndex = i;
						blinkStart = System.currentTimeMillis();
						actionStart = System.currentTimeMillis();
						phase = 2;
					}
				}

			}

		}

	}

	/** moves an entity one step forward, removing it at the lane end and checking for hits */
	private void processEntity(int laneIndex, int index) {
		// Airborne, entities neither move nor leave.
		if(state == 0){

			// Entities short of the last step (16 in lane 0, 11 in lane 1) move; one at the last
			// step leaves.
			if(lanes[laneIndex][index].step < tileOffsets[laneIndex].length - 1){
				// Meeting the player's step starts the recoil and the entity stays put.
				if(keyLane[position][laneIndex] == lanes[laneIndex][index].step){
					if(!shielded){
						this.targetLane = laneIndex;
						targetIndex = index;
						blinkStart = System.currentTimeMillis();
						actionStart = System.currentTimeMillis();
						phase = 2;
						return;
					}
				}

				// Lane 0 only, outside positions 17 and 19: an entity one step past the player's
				// step scores 1. Example: at position 2 (step 14), an entity at 15 scores, then
				// moves to 16.
				if(position != 17 && position != 19){
					if(laneIndex == 0){
						if(keyLane[position][laneIndex] == (lanes[laneIndex][index].step - 1)){
							addScore(1);
						}
					}
				}

				// An inner entry waits while the entry after it sits exactly one step ahead; index
				// 0 and the last index skip this test.
				if(lanes[laneIndex].length > 1){
					if(index > 0 && index != lanes[laneIndex].length - 1){
						int s1 = lanes[laneIndex][index + 1].step;
						int s2 = lanes[laneIndex][index].step;
						if(s1 == (s2 + 1)){//Avoid horizontal collisions between a note in index and index + 1
							return;
						}
					}
				}

				lanes[laneIndex][index].advance();
				return;

			}

				// The lane's last entry is dropped; its token returns unless a bonus is pending,
				// in which case the flag is spent instead.
				if(laneIndex == 0){
					if(!bonusPendingA){
						spawnsLeft0++;
					}else{
						bonusPendingA = false;
					}

					removeFirst(0);

				}else{
					if(!bonusPendingB){
						spawnsLeft1++;
					}else{
						bonusPendingB = false;
					}
					removeFirst(1);
				}

		}
	}

	/** moves the level up to 3 and back down to 0, one step per call */
	private void updateLevel(){

		if(levelUp && level < 3){
			level++;
		}else if(!levelUp && level > 0){
			level--;
		}

		// levelUp flips at either end, so from 0 successive calls give 1, 2, 3, 2, 1, 0, 1.
		if(level == 3){
			levelUp = false;
		}else if(level == 0){
			levelUp = true;
		}

	}

	/** frees the images and lanes and requests garbage collection */
	public final void release(){

		// After this, update and paint read null lanes and images, so no further frames can run on
		// this instance.
		backgroundImage = null;
		characterImage = null;
		objectImage = null;
		structureImage = null;
		enemyImage = null;
		lanes = null;
		System.gc();
	}

}

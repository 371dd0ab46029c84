/*
 * Runs one timed minigame screen: two lanes of Counter pieces move along fixed paths while the
 * player steps along a 22-cell route, and a piece whose count matches the player's cell in
 * keyTable starts a blinking hit state. The constructor loads five images, start() must run before
 * update(), keyPressed() and paint(), and release() drops the images and lanes. update() drives
 * everything from System.currentTimeMillis() measured against beatLength: piece moves, spawns,
 * grace blinking, the level bounce, and the shoot sequence reached at step 21 on level 2. paint()
 * reads the same fields and draws each sprite by clipping to a rectangle and offsetting the whole
 * sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JungleGame extends GameScreen {

	/**
	 * Indicator offsets per level 0–3, added to centerX and to 220 + offsetY like every sprite
	 * position in this class.
	 */
	private int[][] indicatorPositions = {{-2, -205}, {8, -206}, {20, -205}, {22, -206}};
	/**
	 * Player cell offsets indexed [inputPhase][stepIndex]: phase 0 has 22 cells for steps 0–21,
	 * phase 1 only four, so stepIndex must stay below 4 while inputPhase is 1.
	 */
	private int[][][] playerOffsets = {{{-73, -39}, {-76, -69}, {-34, -38}, {-40, -67}, {-4, -37},
			{-2, -69}, {36, -41}, {33, -69}, {33, -103}, {32, -134}, {0, -111},
			{2, -137}, {-39, -109}, {-39, -137}, {-72, -111}, {-71, -139}, {-73,
			-170}, {-73, -198}, {-36, -176}, {-33, -197}, {-6, -175}, {19, -190}},

		{{28, -156}, {50, -130}, {53, -87}, {54, -60}}};

	/**
	 * Hero x offset per heroIndex; five entries because heroIndex climbs from 0 to 4 across shoot
	 * sequences.
	 */
	private int[] heroXs = {85, 74, 63, 52, 41};

	private int heroY = -194;

	private int heroIndex;

	/**
	 * Shot x offset per shotLane 0–3; shotLane -1 means no shot is drawn.
	 */
	private int[] shotXs = {73, 62, 51, 40};

	private int shotY = -175;

	private int shotLane;

	/**
	 * Item y offset chosen by lane, which becomes 1 once heroIndex reaches 4.
	 */
	private int[] heroYs = {-239, -203};

	private int itemX = 41;

	private int lane;

	/**
	 * Piece offsets indexed [lane][count]; a piece whose count reaches length - 1 (16 in lane 0,
	 * 11 in lane 1) is removed by processPiece.
	 */
	private int[][][] pieceOffsets =
	{
		{
			{52, -151}, {16, -153}, {-19, -154}, {-54, -155}, {-88, -146},

			{-83, -114}, {-88, -87}, {-48, -88}, {-14, -87},
			{18, -88}, {51, -79},

			{63, -45}, {53, -20}, {16, -18}, {-17, -17},
			{-54, -19}, {-87, -20}
		},

		{
			{-88, -161}, {-83, -123}, {-48, -121}, {-8, -128},
			{26, -128}, {63, -112}, {65, -82}, {51, -55}, {18, -54},
			{-17, -57}, {-57, -58}, {-90, -61}
		}};

	public static int offsetY = 0;

	/**
	 * Top-left corner in enemySheet of each 25 by 23 piece sprite, indexed [lane][variant picked
	 * in drawPieces].
	 */
	private int[][][] spriteOrigins =
	{
		{
			{0, 0}, {25, 0}, {50, 0}, {75, 0}
		},

		{
			{100, 0}, {125, 0}, {150, 0}, {175, 0}
		}};

	// row and column in atlasOffsets for each player position
	private int[][][] frameIndex =
	{
		{
			{2, 0}, {0, 0}, {2, 3}, {0, 1}, {2, 2}, {0, 2}, {2, 1}, {0, 0}, {3, 1}, {1, 4}, {2, 4},
			{1, 3}, {3, 0}, {1, 2}, {2, 4}, {1, 1}, {2, 0}, {0, 0}, {2, 3}, {0, 4}, {2, 2}, {1, 0}
		},

		{
			{3, 2}, {3, 3}, {3, 2}, {3, 3}
		}};

	public static int frameWidth = 36;

	public static int frameHeight = 42;

	/**
	 * Top-left corners of the 36 by 42 player frames in characterSheet, four rows of five.
	 */
	private int[][][] atlasOffsets =
	{
		{
			{0, 0}, {36, 0}, {72, 0}, {108, 0}, {144, 0}
		},

		{
			{0, 42}, {36, 42}, {72, 42}, {108, 42}, {144, 42}

		},

		{
			{0, 84}, {36, 84}, {72, 84}, {108, 84}, {144, 84}

		},

		{
			{0, 126}, {36, 126}, {72, 126}, {108, 126}, {144, 126}
		}};

	/**
	 * Milliseconds per beat; every timer derives from it, and addScore shortens or lengthens it as
	 * the score grows.
	 */
	private long beatLength;

	private int score;

	/**
	 * 1 for hard, 0 otherwise; only isThreeLanes reads it.
	 */
	private byte difficulty;

	/**
	 * Two lanes of pieces; index 0 holds the newest piece and the last index the oldest, since
	 * addPiece prepends.
	 */
	private Counter[][] lanes;

	/**
	 * While true no collision counts and the player blinks; it lasts graceMillis from graceStart.
	 */
	private boolean inGrace;

	private long graceStart;

	private Image backgroundImg;

	private Image characterSheet;

	private Image objectSheet;

	private Image enemySheet;

	private Image structureImg;

	/**
	 * Scratch array that clearLane empties while it rebuilds a lane.
	 */
	private Counter[] savedLane;

	/**
	 * Time of the last route move, timing both the fall-back on odd cells and the phase-1 steps.
	 */
	private long lastInputTime;

	private long lastTickTime;

	/**
	 * Set to beatLength by start() and left unchanged when addScore alters the beat.
	 */
	private long stepTime;

	/**
	 * Source rectangles {x, y, width, height} in objectSheet, indexed by the SPRITE_ constants and
	 * then by variant; SPRITE_PLAYER has one variant per level.
	 */
	private int[][][] spriteRects =
	{
		{
			{130, 0, 42, 44}
		},

		{
			{0, 0, 33, 23},
			{36, 0, 15, 36},
			{72, 0, 19, 35},
			{108, 0, 20, 26}
		},

		{
			{172, 34, 9, 10}
		},

		{
			{172, 0, 43, 34}
		},
	};

	public static final int centerX = GameCanvas.centerX;

	public static byte shootState = 3;

	/**
	 * Per [stepIndex][lane], the piece count that occupies the player's cell; -1 means no piece in
	 * that lane can reach it.
	 */
	private byte[][] keyTable =
	{
		{15, -1}, {-1, 10}, {14, -1}, {-1, 9}, {13, -1}, {-1, 8}, {12, -1},
		{-1, 7}, {9, -1}, {-1, 4}, {8, -1}, {-1, 3}, {7, -1}, {-1, 2}, {6, -1},
		{-1, 1}, {3, -1}, {-1, -1}, {2, -1}, {-1, -1}, {1, -1}, {-1, -1}
	};

	/**
	 * When set, the next piece leaving that lane does not give back its spawn, so the lane holds
	 * one piece fewer.
	 */
	private boolean pendingBonusA;

	/**
	 * Pieces lane 0 may still spawn; each piece leaving the lane returns one.
	 */
	private int spawnsLeft0;

	private boolean pendingBonusB;

	private int spawnsLeft1;

	/**
	 * Player cell: 0–21 in phase 0, 0–3 in phase 1, and -1 hides the player during a shot.
	 */
	private int stepIndex;

	/**
	 * For odd steps, true marks cells where the player may stay and press keys; on a false odd
	 * step animateIntro drops the player back after stepTime.
	 */
	public static boolean[] stepFlags =
	{
		false, true, false, true, false, false, false, true, false, false, false,
		false, false, true, false, true, false, true, false, true, false, false
	};

	/**
	 * 0 while walking the 22-cell route, 1 while the four-cell sequence entered from step 20 or 21
	 * plays.
	 */
	private byte inputPhase;

	private byte level;

	private int currentLane;

	/**
	 * Lane and index of the piece behind the last hit, or -1; start() removes that piece.
	 */
	private int selectedLane;

	private int selectedIndex;

	private boolean rising;

	public static byte SPRITE_ITEM = 0;

	public static byte SPRITE_PLAYER = 1;

	public static byte SPRITE_SHOT = 2;

	public static byte SPRITE_HERO = 3;

	private boolean blinkOn;

	public static int cellWidth = 25;

	public static int cellHeight = 23;

	private long lastHitTime;

	private long blinkStart;

	private long shotStart;

	/**
	 * True hides the player; grace and hit blinking toggle it.
	 */
	private boolean blinkVisible;

	/**
	 * Score that must be exceeded by difficultyStep tenths of itself to earn an extra spawn.
	 */
	private int scoreThreshold;

	private int difficultyStep;

	/**
	 * Mirrors lanes[0].length; the spawn caps of 10 and 6 in update read these counts.
	 */
	private int countLane0;

	private int countLane1;

	/**
	 * Decides which lane gets the next threshold reward, alternating between them.
	 */
	private boolean awardToggle;

	/**
	 * Lets the milestone in addScore fire once per hundred points; re-armed when score % 100
	 * reaches 10.
	 */
	private boolean milestoneArmed = true;

	private long lastShotCheck;

	/**
	 * shotFired blocks a second shot in one sequence; shotPending waits one beat before the hero
	 * advances.
	 */
	private boolean shotFired;

	private boolean shotPending;

	/**
	 * Static, so a grace length set by shuffleLanes stays for every later start().
	 */
	private static int graceMillis;

	/**
	 * Starts with both lanes empty and nothing selected; any failure to load an image is rethrown
	 * as a plain Exception without its cause.
	 */
	public JungleGame() throws Exception {

		awardToggle = true;
		graceMillis = 1000;
		shotFired = false;

		countLane0 = 0;
		countLane1 = 0;
		spawnsLeft0 = 1;
		spawnsLeft1 = 1;
		pendingBonusA = false;
		pendingBonusB = false;
		blinkVisible = false;
		rising = true;
		level = 0;
		// Two empty lanes, so the length checks work before the first spawn.
		lanes = new Counter[2][0];
		try
		{
			if (backgroundImg == null)
				backgroundImg = Image.createImage("/selva/selva_fondo.png");
			if (characterSheet == null)
				characterSheet = Image.createImage("/selva/selva_personajes.png");
			if (objectSheet == null)
				objectSheet = Image.createImage("/selva/selva_objetos.png");
			if (enemySheet == null)
				enemySheet = Image.createImage("/selva/selva_enemigos.png");
			if (structureImg == null)
				structureImg = Image.createImage("/selva/selva_estructura.png");
		}
		catch (Exception _ex) {
			throw new Exception();
		}
		selectedIndex = -1;
		selectedLane = -1;
	}

	/**
	 * With threshold 0 only scoreThreshold becomes 25 and score keeps its value; otherwise both
	 * take threshold. Hard mode lowers difficultyStep to 3, so extra spawns come at 30% over the
	 * threshold instead of 60%.
	 */
	public final void start(boolean hard, long beatMs, int threshold) throws Exception {

		shotPending = false;
		if (threshold == 0)
			scoreThreshold = 25;
		else {
			scoreThreshold = threshold;
			score = scoreThreshold;
		}
		if (hard)
		{
			difficulty = 1;
			difficultyStep = 3;
		} else
		{
			difficulty = 0;
			difficultyStep = 6;
		}
		blinkOn = false;
		blinkVisible = false;
		inputPhase = 0;
		stepIndex = 0;
		currentLane = 0;
		shotLane = -1;
		lane = 0;
		heroIndex = 0;
		// The piece marked by the last hit is removed here, and its lane gets back the spawn that
		// processPiece would have returned when it left.
		if (selectedIndex != -1)
		{
			removePieceAt(selectedLane, selectedIndex);
			if (selectedLane == 0)
				spawnsLeft0++;
			else
				spawnsLeft1++;
		}
		beatLength = beatMs;
		lastTickTime = System.currentTimeMillis();
		// Playing state, entered under grace so no hit can happen at once.
		state = 0;
		stepTime = beatLength;
		inGrace = true;
		blinkStart = System.currentTimeMillis();
		graceStart = System.currentTimeMillis();
	}

	/**
	 * Prepends piece, shifting the others one index up, and keeps countLane0 or countLane1 equal
	 * to the lane length.
	 */
	private void addPiece(byte laneIndex, Counter piece) {
		Counter[] grown = new Counter[lanes[laneIndex].length + 1];
		System.arraycopy(lanes[laneIndex], 0, grown, 1, lanes[laneIndex].length);
		grown[0] = piece;
		lanes[laneIndex] = new Counter[grown.length];
		System.arraycopy(grown, 0, lanes[laneIndex], 0, grown.length);
		if (laneIndex == 0)
			countLane0++;
		else
			countLane1++;
	}

	/**
	 * Drops the oldest piece at the last index; the lane must not be empty.
	 */
	private void removeLastPiece(int laneIndex) {
		Counter[] shrunk = new Counter[lanes[laneIndex].length - 1];
		System.arraycopy(lanes[laneIndex], 0, shrunk, 0, lanes[laneIndex].length - 1);
		lanes[laneIndex] = new Counter[shrunk.length];
		System.arraycopy(shrunk, 0, lanes[laneIndex], 0, shrunk.length);
		if (laneIndex == 0)
			countLane0--;
		else
			countLane1--;
	}

	/**
	 * Returns a new array without the last element; pieces must hold at least one.
	 */
	private static Counter[] trimLast(Counter[] pieces) {
		Counter[] trimmed = new Counter[pieces.length - 1];
		System.arraycopy(pieces, 0, trimmed, 0, pieces.length - 1);
		Counter[] copy = new Counter[trimmed.length];
		System.arraycopy(trimmed, 0, copy, 0, trimmed.length);
		return copy;
	}

	/**
	 * Removes index i (0 <= i < length) by one of three copies: the last index through trimLast,
	 * index 0 by copying the tail, or head plus tail around i. It also clears selectedIndex, so
	 * start() will not remove a second piece.
	 */
	private void removePieceAt(int laneIndex, int i) {
		int j;
		if ((j = lanes[laneIndex].length - 1) == i)
			lanes[laneIndex] = trimLast(lanes[laneIndex]);
		else if (i == 0) {
			Counter[] rest = new Counter[j - i];
			System.arraycopy(lanes[laneIndex], i + 1, rest, 0,
					lanes[laneIndex].length - 1 - i);
			lanes[laneIndex] = new Counter[rest.length];
			System.arraycopy(rest, 0, lanes[laneIndex], i, rest.length);
		} else {
			Counter[] head = new Counter[i];
			Counter[] tail = new Counter[j - i];
			if (i > 0)
				System.arraycopy(lanes[laneIndex], 0, head, 0, i);
			System.arraycopy(lanes[laneIndex], i + 1, tail, 0, lanes[laneIndex].length - 1 - i);
			lanes[laneIndex] = new Counter[head.length + tail.length];
			System.arraycopy(head, 0, lanes[laneIndex], 0, head.length);
			System.arraycopy(tail, 0, lanes[laneIndex], i, tail.length);
		}
		if (laneIndex == 0)
			countLane0--;
		else
			countLane1--;
		if (selectedIndex != -1)
			selectedIndex = -1;
	}

	/**
	 * Keys count only in state 0 and inputPhase 0. From an even cell key 3 goes to the next odd
	 * cell, keys 1 and 2 move two cells in a direction that depends on the row, and key 0 at 8 or
	 * 16 drops to 7 or 15; example: at step 4 key 1 gives 6, at step 12 key 1 gives 10.
	 */
	public final void keyPressed(int key) {

		if (inputPhase == 0 && state == 0) {

			if (stepIndex % 2 == 0) {
				if(key == 3) {
					stepIndex++;
					lastInputTime = System.currentTimeMillis();
					return;
				}

				if (key == 1)
				{
					// Key 1 at step 20 starts the phase-1 sequence instead of a move.
					if (stepIndex == 20)
					{
						inputPhase = 1;
						stepIndex = 0;
						lastInputTime = System.currentTimeMillis();
						return;
					}
					// Steps 0, 2, 4, 16 and 18 move forward by two, 10 to 14 move back, and 6 and
					// 8 ignore key 1.
					if (stepIndex < 6 || stepIndex > 15) {
						// A matching piece on the current cell is a hit, and the move does not
						// happen.
						if (hasMatchingPiece(2) && !inGrace) {
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex += 2;
						return;
					}
					if (stepIndex > 9 && stepIndex < 15) {
						if (hasMatchingPiece(0) && !inGrace) {
							// With mode 0 the player first moves onto the cell two steps back
							// where the piece sits, then the hit starts.
							stepIndex -= 2;
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex -= 2;
						return;
					}
				} else if (key == 2)
				{
					// Steps 2–6 and 18–20 move back by two, steps 8–12 forward; 0, 14 and 16
					// ignore key 2.
					if (stepIndex > 1 && stepIndex < 7 || stepIndex > 17 && stepIndex < 21) {
						if (hasMatchingPiece(0) && !inGrace) {
							stepIndex -= 2;
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex -= 2;
						return;
					}
					if (stepIndex > 7 && stepIndex < 13) {
						if (hasMatchingPiece(2) && !inGrace) {
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex += 2;
						return;
					}
				} else if (key == 0)
				{
					if (stepIndex == 8 || stepIndex == 16)
					{
						stepIndex--;
						return;
					}
				}
			} else if (stepFlags[stepIndex])
			{
				if (key == 0)
				{
					stepIndex--;
					return;
				}

				if (key == 1)
				{
					if (stepIndex > 0 && stepIndex < 7 || stepIndex > 16 && stepIndex < 19) {
						if (hasMatchingPiece(2) && !inGrace) {
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex += 2;
						// Recording the time restarts the stepTime countdown in animateIntro.
						lastInputTime = System.currentTimeMillis();
						return;
					}
					if (stepIndex > 10 && stepIndex < 16) {
						if (hasMatchingPiece(0) && !inGrace) {
							stepIndex -= 2;
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex -= 2;
						lastInputTime = System.currentTimeMillis();
						return;
					}
				} else if (key == 2)
				{
					if (stepIndex > 2 && stepIndex < 8 || stepIndex == 19) {
						if (hasMatchingPiece(0) && !inGrace) {
							stepIndex -= 2;
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex -= 2;
						lastInputTime = System.currentTimeMillis();
						return;
					}
					if (stepIndex > 8 && stepIndex < 14) {
						if (hasMatchingPiece(2) && !inGrace) {
							blinkStart = System.currentTimeMillis();
							lastHitTime = System.currentTimeMillis();
							state = 2;
							return;
						}
						stepIndex += 2;
						lastInputTime = System.currentTimeMillis();
						return;
					}
				} else if (key == 3)
				{
					// Only 7 and 15 lead on to 8 and 16, the reverse of key 0 at 8 and 16.
					if (stepIndex == 7 || stepIndex == 15)
						stepIndex++;
				}
			}
		}
	}

	/**
	 * State 0 moves the route, grace blink and lanes; state 2 blinks and after two beats becomes
	 * state 1; the shoot state walks a shot toward the hero and returns to state 0 after three
	 * beats.
	 */
	public final void update() {

		if (state == 0)
		{

			animateIntro();

			if (inGrace)
			{
				// Grace blinking toggles every third of a beat, so the player flickers for
				// graceMillis.
				if (System.currentTimeMillis() - blinkStart >= beatLength / 3L) {
					if (blinkVisible)
						blinkVisible = false;
					else
						blinkVisible = true;
					blinkStart = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - graceStart >= graceMillis) {
					inGrace = false;
					blinkVisible = false;
				}
			}

			// Each lane moves once per half beat in turn, so both move once per beat; example:
			// beatLength 600 gives laneHalf 300, a collision check from 150 ms and a move at 300
			// ms.
			int laneHalf = (int) (beatLength / 2L);
			long laneTicks;
			// The check repeats every frame between the quarter and the half beat, catching a
			// player who steps onto a piece before it moves.
			if ((laneTicks = System.currentTimeMillis() - lastTickTime) >= laneHalf / 2)
				checkLane(currentLane);
			if (laneTicks >= laneHalf) {
				if (lanes[currentLane].length > 0)
				{
					// Oldest first, so a piece blocked in processPiece sees its older neighbour
					// already moved.
					for (int i = lanes[currentLane].length - 1; i >= 0; i--)
						processPiece(currentLane, i);
				}
				if (currentLane == 0) {
					if (spawnsLeft0 > 0 && countLane0 < 10)
					{
						if (lanes[0].length > 0) {
							// A new piece spawns only once the newest piece, at index 0, has
							// moved past position 2. An empty lane spawns at once. Caps are 10
							// pieces in lane 0 and 6 in lane 1.
							if (lanes[0][0].count > 2) {
								addPiece((byte) currentLane, new Counter());
								spawnsLeft0--;
							}
						} else {
							addPiece((byte) currentLane, new Counter());
							spawnsLeft0--;
						}
					}
				} else
				{
					// Lane 1 also waits while any lane-0 piece has count 5.
					if (spawnsLeft1 > 0 && countLane1 < 6) {
						if (lanes[1].length > 0)
						{
							if (lanes[1][0].count > 2 && !hasFivePiece()) {
								addPiece((byte) currentLane, new Counter());
								spawnsLeft1--;
							}
						} else {
							addPiece((byte) currentLane, new Counter());
							spawnsLeft1--;
						}
					}
				}
				currentLane++;
				// After both lanes moved, level takes one step of its bounce.
				if (currentLane >= 2) {
					updateLevel();
					currentLane = 0;
				}
				lastTickTime = System.currentTimeMillis();
			}
			return;
		}
		if (state == 1)
		{
			// In this class only start() moves state from 1 back to 0.
			blinkOn = false;
			return;
		}
		if (state == 2)
		{
			if (System.currentTimeMillis() - blinkStart >= beatLength / 2L) {
				if (blinkVisible)
					blinkVisible = false;
				else
					blinkVisible = true;
				blinkStart = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - lastHitTime >= 2L * beatLength)
			{
				state = 1;
				return;
			}
		} else if (state == shootState)
		{
			// Once the hero reaches index 4, lane is 1 and the item blinks every quarter beat.
			if (lane == 1 && System.currentTimeMillis() - blinkStart >= beatLength / 4L) {
				if (blinkOn)
					blinkOn = false;
				else
					blinkOn = true;
				blinkStart = System.currentTimeMillis();
			}
			// Three beats after shotStart the sequence ends and play resumes at step 0 under
			// grace; heroIndex resets only when the hero had reached the end.
			if (System.currentTimeMillis() - shotStart > 3L * beatLength) {
				state = 0;
				lastTickTime = System.currentTimeMillis();
				inGrace = true;
				blinkStart = System.currentTimeMillis();
				graceStart = System.currentTimeMillis();
				stepIndex = 0;
				if (lane == 1)
					heroIndex = 0;
				blinkOn = false;
				lane = 0;
				shotLane = -1;
				return;
			}
			// Every quarter beat the shot moves one lane toward heroIndex; example: heroIndex 0
			// gives shotLane 3, then 2, 1, 0, firing on the fourth check.
			if (System.currentTimeMillis() - lastShotCheck >= beatLength / 4L) {
				if (!shotFired) {
					if (shotLane == -1 && heroIndex != 4)
						shotLane = 3;
					if (shotLane == heroIndex) {
						shotStart = System.currentTimeMillis();
						// stepIndex -1 hides the player in paint until play resumes.
						stepIndex = -1;
						shotFired = true;
						shotPending = true;
					} else {
						shotLane--;
					}
					lastShotCheck = System.currentTimeMillis();
					return;
				}
			}
			// One beat after firing the hero advances one place; shotFired stays true, so no
			// second shot fires in this sequence.
			if (shotPending && shotFired)
				if (System.currentTimeMillis() - shotStart >= beatLength) {
					shotLane = -1;

					heroIndex++;

					if (heroIndex == 4)
					{
						lane++;
						blinkOn = true;
						blinkStart = System.currentTimeMillis();
					}

					shotPending = false;
				}
		}
	}

	/**
	 * A 10-point award, given at step 21 on level 2, shortens the beat by 20 ms unless
	 * GameCanvas.autoMode is set.
	 */
	private void addScore(int pts) {

		score += pts;
		if (pts == 10 && !GameCanvas.autoMode)
			beatLength -= 20L;

		// Extra spawns alternate between lanes once score reaches threshold plus difficultyStep
		// tenths of it; example: threshold 25 and step 6 need 25 + 150/10 = 40, after which 40
		// becomes the threshold.
		if (score >= scoreThreshold + scoreThreshold * difficultyStep / 10)
		{
			scoreThreshold = score;
			if (awardToggle) {
				spawnsLeft0++;
				awardToggle = false;
			} else {
				spawnsLeft1++;
				awardToggle = true;
			}
		}
		// Entering a new hundred (score % 100 below 10, as from 95 to 103) lengthens the beat by
		// 80 ms and marks the current lane's oldest piece and a pending bonus, once until
		// re-armed.
		if (beatLength > 100L && score > 10 && score % 100 < 10 && milestoneArmed) {
			if (!GameCanvas.autoMode)
				beatLength += 80L;
			milestoneArmed = false;
			if (currentLane == 0) {
				pendingBonusA = true;
				selectedIndex = countLane0 - 1;
			} else if (currentLane == 1) {
				pendingBonusB = true;
				selectedIndex = countLane1 - 1;
			}
		}
		if (score % 100 >= 10)
			milestoneArmed = true;
	}

	/**
	 * Moves the player on its own in state 0: odd cells without a stepFlags mark fall back after
	 * stepTime, step 21 either starts the shoot sequence on level 2 or hands over to phase 1, and
	 * phase 1 steps every half stepTime.
	 */
	private void animateIntro() {

		if (inputPhase == 0 && stepIndex % 2 != 0 && stepIndex != 0) {
			// Level 2 at step 21 wins 10 points and the shoot state, checked before the fall-back
			// timers.
			if (stepIndex == 21 && level == 2) {
				addScore(10);
				lastShotCheck = System.currentTimeMillis();
				shotStart = System.currentTimeMillis();
				shotFired = false;
				state = shootState;
				return;
			}
			if (!stepFlags[stepIndex]) {
				if (stepIndex == 21 && System.currentTimeMillis() - lastInputTime > stepTime / 2L)
				{
					inputPhase = 1;
					stepIndex = 0;
					lastInputTime = System.currentTimeMillis();
					return;
				}
				if (System.currentTimeMillis() - lastInputTime > stepTime) {
					stepIndex--;
					return;
				}
			}
		} else if (inputPhase == 1)
		{
			if (System.currentTimeMillis() - lastInputTime > stepTime / 2L)
			{
				stepIndex++;
				lastInputTime = System.currentTimeMillis();
			}
			// Phase 1 has only four player cells, so stepIndex is moved to 6 in the same call that
			// reaches 4, before paint can read it.
			if (stepIndex == 4)
			{
				inputPhase = 0;
				stepIndex = 6;
				lastTickTime = System.currentTimeMillis();
			}
		}
	}

	public final byte getState() {
		return state;
	}

	/**
	 * True only when start() received hard.
	 */
	public final boolean isThreeLanes() {
		if (difficulty == 1)
			return true;
		else
			return false;
	}

	/**
	 * Returns the current beat length, which addScore keeps changing.
	 */
	public final long getTimeLimit() {
		return beatLength;
	}

	/**
	 * Marks a hit if any piece in the lane sits on the player's cell per keyTable; with several
	 * matches the lowest index, scanned last, stays selected.
	 */
	private void checkLane(int laneIndex) {
		if (inputPhase == 0 && lanes[laneIndex].length > 0) {
			for (int i = lanes[laneIndex].length - 1; i >= 0; i--)
				if (lanes[laneIndex][i].count == keyTable[stepIndex][laneIndex] && !inGrace) {
					selectedLane = laneIndex;
					selectedIndex = i;
					blinkStart = System.currentTimeMillis();
					lastHitTime = System.currentTimeMillis();
					state = 2;
				}
		}
	}

	/**
	 * Handles one piece on a lane tick: a piece at the end is dropped and its spawn returned, a
	 * piece on the player's cell is a hit, otherwise it advances unless blocked.
	 */
	private void processPiece(int laneIndex, int i) {
		if (inputPhase == 0)
		{
			if (lanes[laneIndex][i].count >= pieceOffsets[laneIndex].length - 1) {
				if (laneIndex == 0)
				{
					if (!pendingBonusA)
						spawnsLeft0++;
					else
						pendingBonusA = false;
					// removeLastPiece drops the piece at the last index, which update checks
					// first.
					removeLastPiece(0);
				} else
				{
					if (!pendingBonusB)
						spawnsLeft1++;
					else
						pendingBonusB = false;
					removeLastPiece(1);
				}
			} else if (keyTable[stepIndex][laneIndex] == lanes[laneIndex][i].count && !inGrace) {
				selectedLane = laneIndex;
				selectedIndex = i;
				blinkStart = System.currentTimeMillis();
				lastHitTime = System.currentTimeMillis();
				state = 2;
			} else {
				// Lane 0 gives one point when the piece is one count past the player's cell,
				// except at steps 17 and 19.
				if (stepIndex != 17 && stepIndex != 19 && laneIndex == 0
						&& keyTable[stepIndex][laneIndex] == lanes[laneIndex][i].count - 1)
					addScore(1);
				// A middle piece waits while its older neighbour is exactly one count ahead; the
				// newest and the oldest always advance.
				if (lanes[laneIndex].length > 1 && i > 0 && i != lanes[laneIndex].length - 1) {
					if (lanes[laneIndex][i + 1].count == lanes[laneIndex][i].count + 1)
						return;
					lanes[laneIndex][i].increment();
				} else {
					lanes[laneIndex][i].increment();
				}
			}
		}
	}

	// checks whether the last piece of the current lane sits where the player would move
	private boolean hasMatchingPiece(int mode) {
		// Even steps test lane 0 and odd steps lane 1. Mode 2 compares against keyTable at the
		// current step, mode 0 against the entry two steps earlier, and a match records the piece
		// as selected.
		int j = stepIndex % 2;
		if (lanes[j].length > 0) {
			int k;
			if ((k = lanes[j].length - 1) >= 0)
				if (mode == 2 && (stepIndex != 20 || stepIndex != 21)) {
					if (keyTable[stepIndex][j] == lanes[j][k].count) {
						selectedLane = j;
						selectedIndex = k;
						return true;
					}
					return false;
				}
			if (mode == 0 && (stepIndex != 0 || stepIndex != 1)) {
				if (keyTable[stepIndex - 2][j] == lanes[j][k].count) {
					selectedLane = j;
					selectedIndex = k;
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Bounces level between 0 and 3 as 0, 1, 2, 3, 2, 1, 0, 1 and so on, flipping rising at each
	 * end.
	 */
	private void updateLevel() {
		if (rising && level < 3)
			level++;
		else if (!rising && level > 0)
			level--;
		if (level == 3) {
			rising = false;
			return;
		}
		if (level == 0)
			rising = true;
	}

	/**
	 * Draws back to front: background, structure, indicator or shot, pieces, the player unless
	 * blinking or hidden, then hero and item. Each sprite clips to its target rectangle and draws
	 * the whole sheet shifted by the source corner, so only that cell shows.
	 */
	public final void paint(Graphics g) {

		g.drawImage(backgroundImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(structureImg, 0, 0, Graphics.TOP | Graphics.LEFT);

		drawIndicator(g);
		drawPieces(g);

		if (!blinkVisible && stepIndex != -1)
		{
			int frX = centerX + playerOffsets[inputPhase][stepIndex][0];
			int frY = 220 + playerOffsets[inputPhase][stepIndex][1] + offsetY;
			// frameIndex gives row and column into atlasOffsets, which gives the frame's corner in
			// characterSheet.
			int clipX = atlasOffsets[frameIndex[inputPhase][stepIndex][0]][frameIndex[inputPhase][stepIndex][1]][0];
			int clipY = atlasOffsets[frameIndex[inputPhase][stepIndex][0]][frameIndex[inputPhase][stepIndex][1]][1];
			g.setClip(frX, frY, frameWidth, frameHeight);
			g.drawImage(characterSheet,frX - clipX, frY - clipY, Graphics.TOP | Graphics.LEFT);
		}
		drawHero(g);
	}

	private void drawPieces(Graphics g)
	{
		if (lanes[0].length > 0)
		{
			for (int i = lanes[0].length - 1; i >= 0; i--)
			{
				int j = lanes[0][i].count;
				int sx = centerX + pieceOffsets[0][j][0];
				int sy = 220 + pieceOffsets[0][j][1] + offsetY;

				int k;
				// Lane 0 variant by position: counts 0–3 and 12 up use variant 1, 4–5 variant 3,
				// 6–9 variant 0, 10–11 variant 2.
				if (j < 4 || j > 11)
					k = 1;
				else if (j < 6)
					k = 3;
				else if (j < 10)
					k = 0;
				else
					k = 2;

				int ox = spriteOrigins[0][k][0];
				int oy = spriteOrigins[0][k][1];
				g.setClip(sx, sy, cellWidth, cellHeight);
				g.drawImage(enemySheet, sx - ox, sy - oy, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (lanes[1].length > 0)
		{
			for (int i = lanes[1].length - 1; i >= 0; i--)
			{
				int j = lanes[1][i].count;
				int sx = centerX + pieceOffsets[1][j][0];
				int sy = 220 + pieceOffsets[1][j][1] + offsetY;
				int k;
				// Lane 1: counts 0 and 5 use variant 2, 1–4 variant 0, 6 variant 3, 7 up variant
				// 1; the j == 6 test must precede j < 7.
				if (j < 1)
					k = 2;
				else if (j == 6)
					k = 3;
				else if (j < 5)
					k = 0;
				else if (j < 7)
					k = 2;
				else
					k = 1;
				int ox = spriteOrigins[1][k][0];
				int oy = spriteOrigins[1][k][1];
				g.setClip(sx, sy, cellWidth, cellHeight);
				g.drawImage(enemySheet, sx - ox, sy - oy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawHero(Graphics g) {
		int frX = centerX + heroXs[heroIndex];
		int frY = 220 + heroY + offsetY;
		int clipX = spriteRects[SPRITE_HERO][0][0];
		int clipY = spriteRects[SPRITE_HERO][0][1];
		g.setClip(frX, frY, spriteRects[SPRITE_HERO][0][2], spriteRects[SPRITE_HERO][0][3]);
		g.drawImage(objectSheet, frX - clipX, frY - clipY, Graphics.TOP | Graphics.LEFT);

		// && binds before ||, so the item always shows in states 0–2 and in the shoot state only
		// while blinkOn is off.
		if (!blinkOn && state == shootState || state == 0 || state == 1 || state == 2) {
			frX = centerX + itemX;
			frY = 220 + heroYs[lane] + offsetY;
			clipX = spriteRects[SPRITE_ITEM][0][0];
			clipY = spriteRects[SPRITE_ITEM][0][1];
			g.setClip(frX, frY, spriteRects[SPRITE_ITEM][0][2], spriteRects[SPRITE_ITEM][0][3]);
			g.drawImage(objectSheet, frX - clipX, frY - clipY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawIndicator(Graphics g) {

		// States 0–2 show the level indicator; the shoot state shows the shot instead.
		if (state == 0 || state == 2 || state == 1) {

			int frX = centerX + indicatorPositions[level][0];
			int frY = 220 + indicatorPositions[level][1] + offsetY;
			int clipX = spriteRects[SPRITE_PLAYER][level][0];
			int clipY = spriteRects[SPRITE_PLAYER][level][1];
			g.setClip(frX, frY, spriteRects[SPRITE_PLAYER][level][2], spriteRects[SPRITE_PLAYER][level][3]);
			g.drawImage(objectSheet, frX - clipX, frY - clipY, Graphics.TOP | Graphics.LEFT);

		} else if (state == shootState)
		{
			if (shotLane != -1)
			{
				int frX = centerX + shotXs[shotLane];
				int frY = 220 + shotY + offsetY;
				int clipX = spriteRects[SPRITE_SHOT][0][0];
				int clipY = spriteRects[SPRITE_SHOT][0][1];
				g.setClip(frX, frY, spriteRects[SPRITE_SHOT][0][2], spriteRects[SPRITE_SHOT][0][3]);
				g.drawImage(objectSheet, frX - clipX, frY - clipY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final int getScore() {

		return score;
	}

	/**
	 * Adds failStreak / 4 random pieces to each lane, orders them, then resolves equal neighbours
	 * by advancing or removing them. The grace period for later starts becomes 2000 ms.
	 */
	public final void shuffleLanes(int failStreak)
	{
		// Example: failStreak 9 adds two pieces per lane; values below 4 add none.
		for (int j = 0; j < failStreak / 4; j++)
		{
			// randomInt receives 15 for lane 0 and 10 for lane 1, below the exit counts of 16 and
			// 11.
			int k = GameCanvas.randomInt(pieceOffsets[0].length - 2);
			int l = GameCanvas.randomInt(pieceOffsets[1].length - 2);
			addPiece((byte) 0, new Counter(k));
			addPiece((byte) 1, new Counter(l));
		}
		clearLane((byte) 0);
		clearLane((byte) 1);
		int streak0 = 0;
		// After clearLane counts rise with index, so equal neighbours are split walking from the
		// oldest: the older advances, or is removed when advancing would reach the exit count.
		for (int pos0 = lanes[0].length - 1; pos0 >= 0; pos0--)
			if (pos0 > 0 && lanes[0][pos0].count == lanes[0][pos0 - 1].count)
				if (lanes[0][pos0].count + 1 < pieceOffsets[0].length - 1)
					lanes[0][pos0].increment();
				else if (lanes[0][pos0].count == lanes[0][pos0 - 1].count + 1)
				{
					streak0++;
					if (streak0 == 2) {
						removePieceAt(0, pos0);
						streak0 = 0;
					}
				} else
				{
					removePieceAt(0, pos0);
				}

		int streak1 = 0;
		for (int pos1 = lanes[1].length - 1; pos1 >= 0; pos1--)
			if (pos1 > 0 && lanes[1][pos1].count == lanes[1][pos1 - 1].count)
				if (lanes[1][pos1].count + 1 < pieceOffsets[1].length - 1)
					lanes[1][pos1].increment();
				else if (lanes[1][pos1].count == lanes[1][pos1 - 1].count + 1)
				{
					streak1++;
					if (streak1 == 2) {
						removePieceAt(1, pos1);
						streak1 = 0;
					}
				} else
				{
					removePieceAt(1, pos1);
				}

		graceMillis = 2000;
		// Each lane gets a single pending spawn and no bonus stays pending, whatever was owed
		// before.
		spawnsLeft0 = 1;
		spawnsLeft1 = 1;
		pendingBonusA = false;
		pendingBonusB = false;
	}

	// empties the lane and re-adds its pieces, taking the highest count each round
	private void clearLane(byte laneIndex) {

		savedLane = lanes[laneIndex];
		lanes[laneIndex] = new Counter[0];

		// addPiece below rebuilds the count from zero.
		if (laneIndex == 0)
			countLane0 = 0;
		else
			countLane1 = 0;

		for (int k0 = savedLane.length - 1; k0 >= 0; k0--)
		{
			int maxIndex = -1;
			int maxVal = -1;
			// Ties go to the highest index, since the scan runs downward and needs a strictly
			// greater count.
			for (int p = savedLane.length - 1; p >= 0; p--)
			{
				if (savedLane[p].count > maxVal)
				{
					maxVal = savedLane[p].count;
					maxIndex = p;
				}
			}
			if (maxIndex != -1) {
				// Each re-add lands at index 0, so the lowest count ends at index 0 and the
				// highest at the last index, matching the newest-to-oldest order.
				addPiece(laneIndex, new Counter(maxVal));
				// The last entry takes the taken maximum's place, so trimming drops the maximum.
				savedLane[maxIndex] = savedLane[savedLane.length - 1];
				savedLane = trimLast(savedLane);
			}
		}
	}

	/**
	 * True when any lane-0 piece has count 5; update holds lane-1 spawns while it is.
	 */
	private boolean hasFivePiece() {
		boolean flag = false;
		if (lanes[0].length < 1)
			return false;
		for (int i = lanes[0].length - 1; i >= 0; i--)
			if (lanes[0][i].count == 5) {
				flag = true;
				break;
			}
		return flag;
	}

	/**
	 * Drops the images and lanes; update() and paint() read both, so the instance must not run
	 * again afterwards.
	 */
	public final void release() {
		backgroundImg = null;
		characterSheet = null;
		objectSheet = null;
		structureImg = null;
		enemySheet = null;
		lanes = null;
		System.gc();
	}
}

/*
 * Runs a MIDP full-screen game as one canvas. Its loop thread steps a state machine of numbered
 * screens about every 50 ms and then paints the current screen synchronously. Input arrives
 * through keyPressed and keyReleased as bits in keyMask plus the inputReady flag, and the screen
 * handlers in run read them once per frame and usually clear them. Almost all state is static and
 * is shared between the loop, the paint code and helper classes such as Menu, TextPager, PanelView
 * and the scene objects. The constructor must open the save store, read the save and load the
 * language texts before initGame builds the font, menus and panels and the thread starts. Scores
 * persist in a single record-store record and can be sent to a server through ScoreCanvas request
 * threads, whose answer the loop waits for in serverReply.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Joined around the language number to form the text resource path in readTextFile. With the
     * values set in the static initializer, language 2 reads /text/txt2.
     */
    public static String resourceExt;
    public static String resourceSuffix;
    /**
     * Four entries, indexed by pageIndex (0..3) when openUrl hands one to the platform.
     */
    public static final String[] serverUrls;
    private Thread loopThread;
    /**
     * Ends the loop in run once it is set, after which the MIDlet is destroyed. It is set by the
     * exit prompt, by an openUrl call that does not throw and by any key on the two error screens.
     */
    public static boolean exitRequested;
    /**
     * Guards paint against running again while a frame is still being drawn. Being volatile, it is
     * seen by both the loop thread and the paint thread.
     */
    public volatile boolean painting;
    /**
     * Set when the canvas is hidden. The loop then drops keyMask at the end of its current pass so
     * that a key caught around the hide is not acted on, and clears the flag.
     */
    public static boolean pausedByHide;
    /**
     * Seeded with the clock in the static initializer and read through randomInt.
     */
    public static Random random;
    /**
     * Null when opening or creating the store failed, which the constructor turns into screen 91.
     */
    public static RecordStore saveStore;
    /**
     * Text tables filled by loadTexts from the language file in the order fixed there. Every
     * language change allocates and fills all of them again.
     */
    public static String[] labelsTop;
    public static String[] labelsBottom;
    public static String[] messages;
    public static String[] headings;
    public static String[] prompts;
    public static String footerText;
    public static String[] statusTexts;
    public static String errorText;
    public static String[] smsTexts;
    public static String[] notices;
    public static String[] menuNames;
    public static String[] helpPages;
    /**
     * The Graphics of the paint call in progress. The static draw helpers draw through it, so they
     * only make sense while paint runs.
     */
    public static Graphics graphics;
    /**
     * Step delay handed to each new scene. startGame sets 1000 ms, and auto mode passes it to the
     * first random scene.
     */
    private long stepDelay;
    /**
     * Current screen number, which both run and paint switch on. Screen 0 is play, and 90 and 91
     * are the error screens that end the game on any key.
     */
    public static byte screenState;
    /**
     * The screen that was current before the last real change made by setState. restoreState
     * returns to it, and the name entry and help screens read it to decide where to go back.
     */
    public static byte previousState;
    /**
     * Step inside a screen. During play, 0 starts a round, 1 runs it, 2 shows the pause menu and
     * 100 waits after a death. The loading and online screens use it as a step counter.
     */
    public static byte subState;
    /**
     * Lives of the current game. startGame sets it to 3, the death wait lowers it and drawScoreBar
     * draws one icon per life.
     */
    private short livesLeft;
    /**
     * Layout values set by initLayout for a 176 x 220 screen: panel centre at 88,110, usable
     * bottom at 204 above the 16-px cell row, and centre at 88,102.
     */
    public static short panelX;
    public static short panelY;
    public static short screenWidth;
    public static short screenBottom;
    public static short centerX;
    public static short centerY;
    /**
     * Top of the filled panel area drawn by drawPanel, 55 px from the static initializer. The
     * header image sits above it.
     */
    public static int topOffset;
    /**
     * Gap between the screen bottom and the soft-key labels drawn by drawLeftText and
     * drawRightText.
     */
    private static int margin;
    /**
     * Divides the line height when placing the input panels below topOffset. The value 2 puts them
     * half a line down.
     */
    public static int divisor;
    /**
     * Shared menu. changeState lays it out for each screen, and the loop moves its highlight with
     * navigate(2, 0) on up and navigate(3, 0) on down, then reads Menu.selected.
     */
    public static Menu board;
    /**
     * Frame counter cycling 0..5. Halved it gives 0, 0, 1, 1, 2, 2, the px offset that bobs the
     * arrow markers and the button icon.
     */
    public static byte animTick;
    public static PanelView panel;
    /**
     * Text renderer with four pages, set up in initGame. currentPage is switched for a highlighted
     * draw and set back to 0 afterwards.
     */
    public static RichTextRenderer font;
    /**
     * Scrolling text box shared by help, credits, the exit prompt, the online error text, the name
     * and SMS screens and the screen-90 exception text.
     */
    public static TextPager dialog;
    /**
     * Language slot 0..4, or -1 until the player has chosen one. It is saved in the record and
     * picks the text file and the menu texts.
     */
    public static byte language;
    /**
     * Score passed when a scene restarts after a lost life. startGame sets it to 0, and the shown
     * code assigns it nowhere else.
     */
    private int startScore;
    /**
     * Set to 1 when the sound question is answered with the left soft key or left, and to 0 with
     * the right soft key or right. initStep creates the sound player with soundChoice != 1.
     */
    public static byte soundChoice;
    /**
     * Set by an accepted keyPressed and cleared by clearInput. Screen handlers look at keyMask
     * only while it is true.
     */
    public static boolean inputReady;
    /**
     * Held-key bits from keyToMask. The low ten bits are game keys: 512 fire, 4 up, 128 down, 16
     * left, 32 right, 2, 8, 64 and 256 the diagonals, and 1 the zero key. Higher bits are star
     * (1024), pound (2048), 16384 and 32768, which the screens treat as the right and left soft
     * keys.
     */
    public static int keyMask;
    /**
     * Raw code and game action of the last accepted key. The name and SMS screens pass them to the
     * text panel.
     */
    public static int lastKeyCode;
    public static int lastGameAction;
    /**
     * Start of the last frame, which run uses to space frames 50 ms apart.
     */
    public static long lastFrameTime;
    /**
     * Key presses before this time are ignored. initGame sets it to 0, so nothing is held back.
     */
    public static long keyIgnoreUntil;
    /**
     * Start time of the current logo screen, used to time the 0.5 s and 3 s limits.
     */
    public static long stateTimer;
    /**
     * The play clock: elapsedMs is the time since pauseStart. pauseTimer stores pauseEnd, and
     * resumeTimer moves pauseStart forward by the paused span so that the pause does not count.
     */
    public static long elapsedMs;
    public static long pauseStart;
    public static long pauseEnd;
    public static boolean timerPaused;
    /**
     * Start time from which screens 14 and 15 wait one second before setting introReady and
     * accepting keys.
     */
    public static long startTime;
    public static boolean introReady;
    /**
     * Scene object of the running level. sceneId is its type 0..4 and also picks the score list
     * outside auto mode.
     */
    private GameScreen scene;
    private int sceneId;
    /**
     * Number the server gave this player, 0 until the online flow obtains one. It is saved as a
     * long and sent as "p".
     */
    public static long playerId;
    public static String playerName;
    /**
     * When not empty, it is copied back into playerName if the name screen is left with the right
     * soft key.
     */
    public static String nameInput;
    public static SoundPlayer soundPlayer;
    /**
     * Number of rows asked for from the server and the least number of rows the ranking draws. The
     * static initializer sets 5.
     */
    public static byte rowCount;
    /**
     * Size in px of the corner cell and of the bottom row reserved under screenBottom. initLayout
     * sets 16.
     */
    public static int cellSize;
    /**
     * Images loaded on demand. Each unload sets its image to null and asks for a garbage
     * collection so that only the images the current screen needs are held.
     */
    public static Image logoA;
    public static Image logoB;
    public static Image coverImage;
    public static Image menuButton;
    private static Image cornerImage;
    private static Image vBorderImage;
    private static Image hBorderImage;
    public static Image headerImage;
    public static Image lifeIcon;
    /**
     * Saved mode byte. It is -1 in a fresh save and is set to 0 when a name is first entered on
     * the way into play.
     */
    public static byte gameMode;
    public static byte saveFlag;
    /**
     * Row picked on the game list, which is started once a difficulty is chosen.
     */
    private int chosenGame;
    /**
     * Number of score slots read from the save, set to 6 from the scores array.
     */
    public static int recordCount;
    /**
     * First ranking row shown. Row i is drawn (i - scrollIndex + 1) rows below the list top.
     */
    public static int scrollIndex;
    /**
     * Ranking list 0..5 that is requested and shown. Left and right wrap it around.
     */
    public static int rankingList;
    /**
     * Best score of each of the six lists. A list's entry in scoreFlags is 1 while its score still
     * has to be sent.
     */
    public static int[] scores;
    /**
     * True after the last game row is picked. Scenes then change every 20 s, and the final score
     * goes to list 5.
     */
    public static boolean autoMode;
    public static byte[] scoreFlags;
    /**
     * Ranking rows parsed from the server reply, four strings each. Column 1 is compared with
     * playerId to highlight the player's own row.
     */
    public static String[][] rankings;
    /**
     * Page 0..3 of the link screen. It picks the scrolling name and the URL that openUrl opens.
     */
    public static byte pageIndex;
    /**
     * Counter raised on each auto-mode scene change and passed to shuffleLanes. It is reset when
     * the last life is lost.
     */
    private int failStreak = 0;
    /**
     * Left x of the scrolling page name on the link screen.
     */
    public static int scrollX;
    /**
     * Set to empty before each request. The online steps wait until it is no longer empty and then
     * parse it.
     */
    public static String serverReply;
    /**
     * Request screen and its thread. Each request builds new ones and makes the screen current
     * while it runs.
     */
    public static ScoreCanvas networkScreen;
    public static Thread networkThread;
    /**
     * Cursor blink phase on the input screens, switched by updateBlink.
     */
    public static boolean blinkOn;
    public static long blinkTime;
    /**
     * True for Hard. It defaults to true and is set on the difficulty screen just before the level
     * starts.
     */
    public static boolean hardMode;
    /**
     * Time of the last death. Play restarts or ends 3 s after it.
     */
    private long deathTime;
    /**
     * Help page 0..7 shown on screen 11.
     */
    public static int helpPage;
    /**
     * Appended to the exception text shown on screen 90 when drawing play fails.
     */
    public static String buildTag;

    /**
     * Opens the save store first. Without one the screen is set to 91, and only the texts it
     * shows and the loop thread that lets a key close it are built. The score arrays must exist
     * before readSave fills them, and readSave must come before loadTexts because the language
     * comes from language, where -1 falls back to text set 0.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.openSaveStore();
        if (saveStore == null) {
            screenState = 91;
            this.loadTexts(0);
            this.loopThread = new Thread(this);
            this.loopThread.start();
            return;
        }
        scores = new int[6];
        recordCount = scores.length;
        scoreFlags = new byte[6];
        // Either fills the saved fields from the first record or writes a fresh default record.
        // Because it sets language, it has to run before loadTexts.
        GameCanvas.readSave();
        if (language == -1) {
            this.loadTexts(0);
        } else {
            this.loadTexts(language);
        }
        GameCanvas.initGame();
        // Only this path makes the canvas current and marks the MIDlet paused. run skips frames
        // until enPausa is cleared, as resumeGame does.
        Display.getDisplay(GameMIDlet.midlet).setCurrent(this);
        GameMIDlet.enPausa = true;
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Clears the pause flag that run and paint wait on and makes this canvas current again. The
     * repaint is requested whether or not the game was paused.
     */
    public final void resumeGame() {
        if (GameMIDlet.enPausa) {
            GameMIDlet.enPausa = false;
            Display.getDisplay(GameMIDlet.midlet).setCurrent(this);
        }
        this.repaint();
    }

    public final void hideNotify() {
        pausedByHide = true;
    }

    public final void showNotify() {
    }

    /**
     * Opens the store, creating it if needed. A failure leaves saveStore null.
     */
    private static void openSaveStore() {
        saveStore = GameCanvas.openStore("ConfigWatch");
    }

    /**
     * Returns null instead of throwing when the store can neither be opened nor created.
     */
    private static RecordStore openStore(String storeName) {
        try {
            return RecordStore.openRecordStore(storeName, true);
        }
        catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * With createRecord true, resets every saved field to its default (no mode, no language, no
     * player number, empty name, all scores 0 and none flagged) and adds a new record. With false
     * it only rewrites the existing first record.
     */
    private static void resetOrSave(boolean createRecord) {
        if (createRecord) {
            gameMode = -1;
            saveFlag = 0;
            language = -1;
            playerId = 0L;
            playerName = "";
            for (int i = 0; i < recordCount; ++i) {
                scores[i] = 0;
            }
            for (int i = 0; i < 6; ++i) {
                GameCanvas.scoreFlags[i] = 0;
            }
        }
        GameCanvas.writeRecord(createRecord);
    }

    /**
     * Overwrites the first record with the current fields. While the store is empty nothing is
     * written.
     */
    private static void writeSave() {
        GameCanvas.writeRecord(false);
    }

    /**
     * Reads the first enumerated record field by field, in the order writeRecord writes them. An
     * empty store gets a fresh default record instead. A full store leaves the fields as they are,
     * and any other failure switches to screen 90.
     */
    private static void readSave() {
        try {
            RecordEnumeration enumeration;
            if ((enumeration = saveStore.enumerateRecords(null, null, false)).hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                enumeration.destroy();
                byte[] recordBytes = new byte[saveStore.getRecordSize(recordId)];
                saveStore.getRecord(recordId, recordBytes, 0);
                DataInputStream reader = new DataInputStream(new ByteArrayInputStream(recordBytes));
                gameMode = reader.readByte();
                saveFlag = reader.readByte();
                language = reader.readByte();
                playerId = reader.readLong();
                // the name is stored as 10 space-padded chars
                StringBuffer nameBuffer = new StringBuffer(10);
                for (int i = 0; i < 10; ++i) {
                    nameBuffer.append(reader.readChar());
                }
                // Trimming removes the padding, so a name that itself ends in spaces comes back
                // shorter.
                playerName = nameBuffer.toString().trim();
                for (int i = 0; i < recordCount; ++i) {
                    scores[i] = reader.readInt();
                }
                for (int i = 0; i < 6; ++i) {
                    GameCanvas.scoreFlags[i] = reader.readByte();
                }
                return;
            }
            enumeration.destroy();
            GameCanvas.resetOrSave(true);
            return;
        }
        catch (RecordStoreFullException e) {
            return;
        }
        catch (Exception e) {
            screenState = 90;
            return;
        }
    }

    /**
     * Writes the save as one record of 61 bytes: gameMode, saveFlag and language (1 byte each),
     * playerId (8), the name as 10 two-byte chars (20), six int scores (24) and six flag bytes
     * (6). With createRecord false the first enumerated record is overwritten and its id returned.
     * If the store is empty, nothing is written and 0 is returned. With createRecord true a new
     * record is added and 0 is returned rather than its id.
     */
    private static int writeRecord(boolean createRecord) {
        try {
            RecordEnumeration enumeration;
            if (!(enumeration = saveStore.enumerateRecords(null, null, false)).hasNextElement() && !createRecord) {
                enumeration.destroy();
                return 0;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(buffer);
            writer.writeByte(gameMode);
            writer.writeByte(saveFlag);
            writer.writeByte(language);
            writer.writeLong(playerId);
            // Positions after the name up to 10 are filled with spaces (char 32) to keep the fixed
            // layout. For example, a 4-char name is followed by 6 spaces.
            int nameLength = playerName.length();
            writer.writeChars(playerName);
            for (int i = nameLength; i < 10; ++i) {
                writer.writeChar(32);
            }
            for (int i = 0; i < 6; ++i) {
                writer.writeInt(scores[i]);
            }
            for (int i = 0; i < 6; ++i) {
                writer.writeByte(GameCanvas.scoreFlags[i]);
            }
            byte[] recordData = buffer.toByteArray();
            if (!createRecord) {
                int recordId = enumeration.nextRecordId();
                enumeration.destroy();
                saveStore.setRecord(recordId, recordData, 0, recordData.length);
                return recordId;
            }
            enumeration.destroy();
            saveStore.addRecord(recordData, 0, recordData.length);
            return 0;
        }
        catch (Exception e) {
            screenState = 90;
            return 0;
        }
    }

    /**
     * Game loop on its own thread. It runs until exitRequested becomes true, then destroys the
     * MIDlet. Each pass steps the handler for screenState (and subState inside a screen), then
     * repaints synchronously through serviceRepaints.
     */
    public final void run() {
        GameCanvas.exitRequested = false;
        while (!GameCanvas.exitRequested) {
            long elapsed;
            // While the MIDlet is paused the loop does no work and paints nothing.
            if (GameMIDlet.enPausa) continue;
            long currentTime = System.currentTimeMillis();
            // Frames are at least 50 ms apart. If the last frame began at 1000 and it is now 1030,
            // the thread sleeps 20 ms and checks again before doing any work.
            if (50L > currentTime - lastFrameTime) {
                GameCanvas.sleepMs(50L - (currentTime - lastFrameTime));
                continue;
            }
            lastFrameTime = currentTime;
            GameCanvas.advanceTick();
            if (GameCanvas.screenState == 0) {
                // The play clock is refreshed on every play frame except the first one of a round
                // and frames where the pause menu has stopped it. It keeps running during the
                // death wait.
                if (subState != 0 && !timerPaused) {
                    elapsedMs = System.currentTimeMillis() - pauseStart;
                }
                if (subState == 1) {
                    scene.update();
                    // Scene state 1 means a death: the death sound plays and the 3-second wait of
                    // sub-state 100 begins.
                    if (scene.getState() == 1) {
                        GameCanvas.soundPlayer.play((byte)2);
                        subState = 100;
                        deathTime = System.currentTimeMillis();
                    } else if (autoMode && 20000L <= elapsedMs) {
                        nextScene(hardMode, scene.getTimeLimit(), scene.getScore());
                    }
                    if (inputReady) {
                        // keyMask 0 while inputReady is still set means the key was already
                        // handled. Clearing the flag here makes a held key act only once.
                        if (keyMask == 0) {
                            clearInput();
                        } else if (keyMask == 512) {
                            keyMask = 0;
                        } else if (0 < (keyMask & 511)) {
                            if ((keyMask & 4) > 0) {
                                scene.keyPressed(3);
                            } else if ((keyMask & 16) > 0) {
                                scene.keyPressed(2);
                            } else if ((keyMask & 32) > 0) {
                                scene.keyPressed(1);
                            } else if ((keyMask & 128) > 0) {
                                scene.keyPressed(0);
                            }
                            if ((keyMask & 2) > 0) {
                                scene.keyPressed(Canvas.KEY_NUM1);
                                clearKeyBits(2);
                            } else if ((keyMask & 64) > 0) {
                                scene.keyPressed(Canvas.KEY_NUM7);
                                clearKeyBits(64);
                            }
                            if ((keyMask & 8) > 0) {
                                scene.keyPressed(Canvas.KEY_NUM3);
                                clearKeyBits(8);
                            } else if ((keyMask & 256) > 0) {
                                scene.keyPressed(Canvas.KEY_NUM9);
                                clearKeyBits(256);
                            }
                            // The move sound plays on every frame that handles a game key.
                            GameCanvas.soundPlayer.play((byte)5);
                        } else if (keyMask == 32768) {
                            System.out.println("SOFT 1");
                            keyMask = 0;
                        } else if (keyMask == 16384) {
                            pauseTimer();
                            GameCanvas.changeState((byte)1, (byte)2, (short)2, (byte)0);
                            keyMask = 0;
                        }
                        // Zeroing the mask here means each press acts for one frame.
                        keyMask = 0;
                    }
                } else if (subState == 100) {
                    // Three seconds after a death one life is taken. At zero the score is
                    // recorded, in list 5 for auto mode or in the scene's own list otherwise, and
                    // saved, and play returns to the main menu. Otherwise the same scene object
                    // restarts with its current time limit.
                    if (3000L <= System.currentTimeMillis() - deathTime) {
                        if (--livesLeft <= 0) {
                            failStreak = 0;
                            if (autoMode) {
                                GameCanvas.recordScore((byte)5, scene.getScore());
                            } else {
                                GameCanvas.recordScore((byte)sceneId, scene.getScore());
                            }
                            GameCanvas.writeSave();
                            scene.release();
                            GameCanvas.loadHeader();
                            GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                        } else {
                            startScene(sceneId, scene.isThreeLanes(), scene.getTimeLimit());
                        }
                    }
                } else if (subState == 0) {
                    // First frame of a round: it starts the clock and drops any key pressed during
                    // the restart.
                    setSubState((byte)1);
                    startTimer();
                    clearInput();
                } else if (subState == 2 && inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 512) {
                        switch (Menu.selected) {
                            case 0: {
                                setSubState((byte)1);
                                resumeTimer();
                                break;
                            }
                            case 1: {
                                GameCanvas.toggleSound();
                                break;
                            }
                            case 2: {
                                GameCanvas.helpPage = 0;
                                GameCanvas.showHelpPage(GameCanvas.helpPage);
                                // Help pages draw the header through drawPanel, so the header is
                                // loaded for them. leaveHelp frees it again on the way back to
                                // play.
                                GameCanvas.loadHeader();
                                break;
                            }
                            case 3: {
                                scene.release();
                                GameCanvas.loadHeader();
                                GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                                break;
                            }
                        }
                    } else if (keyMask == 4) {
                        board.navigate(2, 0);
                    } else if (keyMask == 128) {
                        board.navigate(3, 0);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 14) {
                // Keys are ignored until one second has passed since startTime.
                if (!introReady && 1000L < System.currentTimeMillis() - startTime) {
                    introReady = true;
                }
                if (introReady && inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 4) {
                        dialog.scrollBack();
                    } else if (keyMask == 128) {
                        dialog.scrollForward();
                    } else if (keyMask == 32768 || keyMask == 512) {
                        GameCanvas.setState((byte)0);
                        GameCanvas.loadBorders();
                        setSubState((byte)0);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 15) {
                if (!introReady && 1000L < System.currentTimeMillis() - startTime) {
                    introReady = true;
                }
                if (introReady && inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 4) {
                        dialog.scrollBack();
                    } else if (keyMask == 128) {
                        dialog.scrollForward();
                    } else if (keyMask == 512 || keyMask == 16384) {
                        GameCanvas.unloadBorders();
                        GameCanvas.loadHeader();
                        GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                        Menu.selected = 0;
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 1) {
                elapsed = System.currentTimeMillis() - GameCanvas.stateTimer;
                // A key ends the logo once 0.5 s have passed, and it ends by itself after 3 s. &&
                // binds tighter than ||, so a key pressed at 200 ms takes effect at 500 ms.
                if (inputReady && 500L < elapsed || 3000L < elapsed) {
                    // Screens 1, 2 and 3 are reached by incrementing, so their numbers must stay
                    // consecutive.
                    ++GameCanvas.screenState;
                    GameCanvas.keyMask = 0;
                    GameCanvas.stateTimer = System.currentTimeMillis();
                }
            } else if (GameCanvas.screenState == 2) {
                elapsed = System.currentTimeMillis() - GameCanvas.stateTimer;
                if (inputReady && 500L < elapsed || 3000L < elapsed) {
                    ++GameCanvas.screenState;
                    GameCanvas.keyMask = 0;
                    GameCanvas.stateTimer = System.currentTimeMillis();
                }
            } else if (GameCanvas.screenState == 3) {
                elapsed = System.currentTimeMillis() - GameCanvas.stateTimer;
                if (inputReady && 500L < elapsed || 3000L < elapsed) {
                    // The logos are freed here and are not loaded again by the shown code.
                    GameCanvas.unloadLogos();
                    // language -1 means no language has been chosen yet, so the language list
                    // opens with language 0 preselected. Otherwise the language screen is skipped.
                    if (language == -1) {
                        GameCanvas.language = 0;
                        selectLanguage(GameCanvas.language);
                        // Kind 2 lays out the language list with zero in the offset arguments and
                        // shows screen 4.
                        GameCanvas.changeState((byte)2, (byte)4, (short)0, (byte)0);
                    } else {
                        // A saved language skips the list and goes straight to the sound question.
                        GameCanvas.setState((byte)5);
                    }
                    GameCanvas.keyMask = 0;
                    GameCanvas.subState = 0;
                    GameCanvas.stateTimer = System.currentTimeMillis();
                }
            } else if (GameCanvas.screenState == 4) {
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask != 512 && keyMask != 32768) {
                        if (keyMask == 4) {
                            board.navigate(2, 0);
                        } else if (keyMask == 128) {
                            board.navigate(3, 0);
                        }
                    } else {
                        // The menu row number is stored directly as the language slot, so the row
                        // order has to match the numbering of the text files.
                        language = (byte)Menu.selected;
                        selectLanguage(language);
                        GameCanvas.setState((byte)5);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 20) {
                // Difficulty screen: up and down move between the two rows, fire or the left soft
                // key starts chosenGame, and the right soft key returns to the game list.
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 512 || keyMask == 32768) {
                        // Item 0 (Easy) turns hardMode off and any other item (Hard) turns it on
                        // before the level starts.
                        if (Menu.selected == 0) {
                            hardMode = false;
                        } else {
                            hardMode = true;
                        }
                        startGame(chosenGame);
                    } else if (keyMask == 16384) {
                        GameCanvas.changeState((byte)0, (byte)9, (short)4, (byte)0);
                        // changeState sets Menu.selected to 0, so the earlier game row is
                        // highlighted again only because this line runs after it.
                        Menu.selected = chosenGame;
                    } else if (keyMask == 4) {
                        board.navigate(2, 0);
                    } else if (keyMask == 128) {
                        board.navigate(3, 0);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 5) {
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 32768 || keyMask == 16384 || keyMask == 16 || keyMask == 32) {
                        if (keyMask == 32768 || keyMask == 16) {
                            soundChoice = 1;
                        }
                        if (keyMask == 16384 || keyMask == 32) {
                            soundChoice = 0;
                        }
                        subState = 0;
                        GameCanvas.loadCover();
                        GameCanvas.changeState((byte)0, (byte)6, (short)1, (byte)0);
                        stateTimer = System.currentTimeMillis();
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 6) {
                // Loading is done, so the first key goes to the main menu, freeing the cover and
                // loading the header the menu needs.
                if (subState == -1) {
                    if (inputReady) {
                        GameCanvas.subState = 0;
                        GameCanvas.setState((byte)7);
                        GameCanvas.unloadCover();
                        GameCanvas.loadHeader();
                        keyMask = 0;
                    }
                } else if (GameCanvas.initStep(subState)) {
                    ProgressBar.addPercent((byte)10);
                    ++GameCanvas.subState;
                } else {
                    GameCanvas.soundPlayer.play((byte)0, true);
                    GameCanvas.setSubState((byte)-1);
                    GameCanvas.keyMask = 0;
                }
            } else if (GameCanvas.screenState == 7) {
                // Main menu: fire acts on the highlighted item, up and down move the highlight and
                // the right soft key asks to exit.
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 512) {
                        switch (Menu.selected) {
                            case 0: {
                                // Without a name, name entry comes first. showNameInput already
                                // shows screen 17, and the two setState calls after it leave
                                // screen 17 with previousState 14, which tells the name screen to
                                // continue into the game list afterwards.
                                if (playerName.equals("")) {
                                    GameCanvas.showNameInput();
                                    GameCanvas.setState((byte)14);
                                    GameCanvas.setState((byte)17);
                                    break;
                                }
                                // Play leads to the game list as menu type 4. Items 1 to 6 open
                                // options, stats, help, send-to-friend, credits and the exit
                                // prompt.
                                GameCanvas.changeState((byte)0, (byte)9, (short)4, (byte)0);
                                break;
                            }
                            case 1: {
                                GameCanvas.changeState((byte)0, (byte)8, (short)3, (byte)0);
                                break;
                            }
                            case 2: {
                                GameCanvas.loadBorders();
                                GameCanvas.setState((byte)10);
                                break;
                            }
                            case 3: {
                                GameCanvas.helpPage = 0;
                                GameCanvas.showHelpPage(GameCanvas.helpPage);
                                break;
                            }
                            case 4: {
                                GameCanvas.showSendToFriend();
                                break;
                            }
                            case 5: {
                                GameCanvas.showCredits();
                                break;
                            }
                            case 6: {
                                GameCanvas.showExitPrompt();
                                break;
                            }
                        }
                    } else if (keyMask == 4) {
                        board.navigate(2, 0);
                    } else if (keyMask == 128) {
                        board.navigate(3, 0);
                    } else if (keyMask == 16384) {
                        GameCanvas.showExitPrompt();
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 8) {
                // Options menu: fire acts on items 0..3, and up and down only move the highlight.
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 512) {
                        switch (Menu.selected) {
                            case 0: {
                                GameCanvas.toggleSound();
                                break;
                            }
                            case 1: {
                                // Steps through languages 0..4, saving and reloading all texts at
                                // once.
                                this.nextLanguage();
                                break;
                            }
                            case 2: {
                                GameCanvas.showNameInput();
                                break;
                            }
                            case 3: {
                                // Going back highlights item 1 of the main menu, the entry that
                                // opened options, and frees the life icon.
                                GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                                Menu.selected = 1;
                                GameCanvas.unloadLifeIcon();
                                break;
                            }
                        }
                    } else if (keyMask == 4) {
                        board.navigate(2, 0);
                    } else if (keyMask == 128) {
                        board.navigate(3, 0);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 9) {
                // Game list. Rows 0..4 are the five scene types that switchScene builds, and row 5
                // is auto mode in startGame.
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 4) {
                        board.navigate(2, 0);
                    } else if (keyMask == 128) {
                        board.navigate(3, 0);
                    } else if (keyMask == 32768 || keyMask == 512) {
                        // The life icon is loaded before the difficulty screen, so drawScoreBar
                        // has it once play starts.
                        GameCanvas.loadLifeIcon();
                        chosenGame = Menu.selected;
                        GameCanvas.changeState((byte)0, (byte)20, (short)5, (byte)0);
                    } else if (keyMask == 16384) {
                        GameCanvas.loadHeader();
                        GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                        Menu.selected = 0;
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 10) {
                // Stats screen: the left soft key starts the online flow at step 0, and the right
                // soft key returns to the main menu with item 2 highlighted.
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 32768) {
                        GameCanvas.setSubState((byte)0);
                        GameCanvas.setState((byte)16);
                    } else if (keyMask == 16384) {
                        GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                        Menu.selected = 2;
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 16) {
                // Online score flow, one step per frame. Each step that starts a request clears
                // serverReply first. The waiting steps (1, 3, 5) do nothing until serverReply
                // becomes non-empty, and then read it as the reply.
                switch (subState) {
                    case 0: {
                        // playerId 0 means no number has been obtained yet, so one is requested
                        // by sending the trimmed name.
                        if (playerId == 0L) {
                            serverReply = "";
                            String[][] params = new String[][]{{"n", playerName.trim()}};
                            networkScreen = new ScoreCanvas(GameMIDlet.midlet, params, (byte)0, 0, font);
                            networkThread = new Thread(networkScreen);
                            networkThread.start();
                            GameMIDlet.display.setCurrent(networkScreen);
                            GameCanvas.setSubState((byte)1);
                            break;
                        }
                        GameCanvas.setSubState((byte)2);
                        break;
                    }
                    case 1: {
                        if (GameCanvas.isEmpty(serverReply)) break;
                        try {
                            // The returned number is stored in playerId and saved. From then on
                            // it is sent as "p" in every request and matched against column 1 of
                            // the ranking rows.
                            playerId = Integer.parseInt(serverReply);
                            GameCanvas.writeSave();
                            GameCanvas.setSubState((byte)2);
                        }
                        catch (Exception e) {
                            dialog.setText(errorText, (short)20, centerY, (short)11, (short)136, (short)(screenBottom - 11));
                            GameCanvas.setSubState((byte)20);
                        }
                        break;
                    }
                    case 2: {
                        // All flagged scores go in one request. For example, flags on lists 1 and
                        // 4 give nf=2, f0=1, t0=scores[1], f1=4 and t1=scores[4], in a table of 3
                        // + 2 * 2 = 7 entries.
                        int recordQty = GameCanvas.countScores();
                        if (0 < recordQty) {
                            serverReply = "";
                            String[][] params = new String[3 + (recordQty << 1)][2];
                            params[0][0] = "p";
                            params[0][1] = "" + playerId;
                            params[1][0] = "g";
                            params[1][1] = "WAT";
                            params[2][0] = "nf";
                            params[2][1] = "" + recordQty;
                            int n = 0;
                            for (int j = 0; j < 6; ++j) {
                                if (GameCanvas.scoreFlags[j] != 1) continue;
                                params[3 + (n << 1)][0] = "f" + n;
                                params[3 + (n << 1)][1] = j + "";
                                params[4 + (n << 1)][0] = "t" + n;
                                params[4 + (n << 1)][1] = scores[j] + "";
                                ++n;
                            }
                            networkScreen = new ScoreCanvas(GameMIDlet.midlet, params, (byte)1, 0, font);
                            networkThread = new Thread(networkScreen);
                            networkThread.start();
                            GameMIDlet.display.setCurrent(networkScreen);
                            GameCanvas.setSubState((byte)3);
                            break;
                        }
                        // With nothing left to send, the ranking of list 0 is requested next.
                        rankingList = 0;
                        GameCanvas.setSubState((byte)4);
                        break;
                    }
                    case 3: {
                        if (GameCanvas.isEmpty(serverReply)) break;
                        int n = 0;
                        try {
                            // A reply n marks n flagged scores as sent, in list order. A negative
                            // reply marks -n and then shows the error. A non-negative reply goes
                            // back to step 2, which sends whatever is still flagged or moves on to
                            // the ranking.
                            if ((n = Integer.parseInt(serverReply)) < 0) {
                                clearScores(-n);
                                dialog.setText(errorText, (short)20, centerY, (short)11, (short)136, (short)(screenBottom - 11));
                                GameCanvas.setSubState((byte)20);
                            } else {
                                clearScores(n);
                                GameCanvas.setSubState((byte)2);
                            }
                        }
                        catch (Exception e) {
                            dialog.setText(errorText, (short)20, centerY, (short)11, (short)136, (short)(screenBottom - 11));
                            GameCanvas.setSubState((byte)20);
                        }
                        repaint();
                        break;
                    }
                    case 4: {
                        serverReply = "";
                        // Requests the ranking for list rankingList, asking for rowCount (5) rows.
                        String[][] params = new String[][]{{"p", "" + playerId}, {"g", "WAT"}, {"n", "" + playerName.trim()}, {"f", "" + rankingList}, {"np", "" + rowCount}};
                        networkScreen = new ScoreCanvas(GameMIDlet.midlet, params, (byte)2, 0, font);
                        networkThread = new Thread(networkScreen);
                        networkThread.start();
                        GameMIDlet.display.setCurrent(networkScreen);
                        GameCanvas.setSubState((byte)5);
                        break;
                    }
                    case 5: {
                        if (GameCanvas.isEmpty(serverReply)) break;
                        try {
                            // The reply is the row count followed by four fields per row, each
                            // field ended by '&'. For example "1&3&42&x&900&" gives one row {"3",
                            // "42", "x", "900"}. A missing '&' makes indexOf return -1 so that
                            // substring throws, which leads to the error sub-state.
                            int rowTotal = Integer.parseInt(serverReply.substring(0, serverReply.indexOf("&")));
                            serverReply = serverReply.substring(serverReply.indexOf("&") + 1);
                            rankings = new String[rowTotal][4];
                            for (int rowIdx = 0; rowIdx < rowTotal; ++rowIdx) {
                                rankings[rowIdx][0] = serverReply.substring(0, serverReply.indexOf("&"));
                                serverReply = serverReply.substring(serverReply.indexOf("&") + 1);
                                rankings[rowIdx][1] = serverReply.substring(0, serverReply.indexOf("&"));
                                serverReply = serverReply.substring(serverReply.indexOf("&") + 1);
                                rankings[rowIdx][2] = serverReply.substring(0, serverReply.indexOf("&"));
                                serverReply = serverReply.substring(serverReply.indexOf("&") + 1);
                                rankings[rowIdx][3] = serverReply.substring(0, serverReply.indexOf("&"));
                                serverReply = serverReply.substring(serverReply.indexOf("&") + 1);
                            }
                            GameCanvas.setSubState((byte)6);
                        }
                        catch (Exception e) {
                            dialog.setText(errorText, (short)20, centerY, (short)11, (short)136, (short)(screenBottom - 11));
                            GameCanvas.setSubState((byte)20);
                        }
                        break;
                    }
                    case 6: {
                        if (inputReady) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask == 16) {
                                if (0 < rankingList) {
                                    --rankingList;
                                } else {
                                    rankingList = 5;
                                }
                                GameCanvas.setSubState((byte)4);
                            } else if (keyMask == 32) {
                                if (rankingList < 5) {
                                    ++rankingList;
                                } else {
                                    rankingList = 0;
                                }
                                GameCanvas.setSubState((byte)4);
                            } else if (keyMask == 32768) {
                                GameCanvas.setSubState((byte)0);
                                rankingList = 0;
                                GameCanvas.setState((byte)10);
                            } else if (keyMask == 16384) {
                                GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                                Menu.selected = 2;
                            }
                            keyMask = 0;
                        }
                        break;
                    }
                    case 20: {
                        // Error screen of the online flow: up and down scroll the text, the left
                        // soft key returns to stats and the right soft key to the main menu.
                        if (inputReady) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (keyMask == 4) {
                                dialog.scrollBack();
                            } else if (keyMask == 128) {
                                dialog.scrollForward();
                            } else if (keyMask == 32768) {
                                GameCanvas.setSubState((byte)0);
                                GameCanvas.setState((byte)10);
                            } else if (keyMask == 16384) {
                                GameCanvas.changeState((byte)0, (byte)7, (short)1, (byte)0);
                                Menu.selected = 2;
                            }
                            keyMask = 0;
                        }
                    }
                }
            } else if (GameCanvas.screenState == 18) {
                // Send-to-friend input: the cursor blinks, and every key other than the two soft
                // keys edits the text through the panel.
                GameCanvas.updateBlink();
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 32768) {
                        String s;
                        // Sending happens only when the text is exactly 9 chars, matching the 9
                        // given to the panel in showSendToFriend. Any other length does nothing.
                        if ((s = panel.text).length() == 9) {
                            // Sending runs on its own thread with smsTexts[1] and the entered
                            // text, and the screen stays open afterwards.
                            Thread smsThread = new Thread(new SmsSender(smsTexts[1], s));
                            smsThread.start();
                        }
                    } else if (keyMask == 16384) {
                        // The right soft key returns to the screen that opened this one.
                        restoreState();
                    } else {
                        panel.handleKey(lastKeyCode, lastGameAction);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 17) {
                // Name input: the cursor blinks, the left soft key accepts, the right soft key
                // cancels, and other keys edit the text.
                GameCanvas.updateBlink();
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 32768) {
                        String s;
                        // An empty name is not accepted, and the left soft key then does nothing.
                        if (!isEmpty(s = panel.text)) {
                            playerName = s;
                            GameCanvas.writeSave();
                            // When name entry was opened from the play path, the mode byte is set
                            // to 0 and play continues to the game list. When it came from options,
                            // the two setState calls show screen 8 with previousState 7.
                            if (previousState == 14) {
                                GameCanvas.gameMode = 0;
                                GameCanvas.writeSave();
                                GameCanvas.changeState((byte)0, (byte)9, (short)4, (byte)0);
                            } else if (previousState == 8) {
                                GameCanvas.setState((byte)7);
                                GameCanvas.setState((byte)8);
                            }
                        }
                    } else if (keyMask == 16384) {
                        // Cancelling keeps playerName unless nameInput holds a value. It returns
                        // the same way as accepting, but without saving.
                        if (!isEmpty(nameInput)) {
                            playerName = nameInput;
                        }
                        if (previousState == 14) {
                            GameCanvas.setState((byte)7);
                        } else if (previousState == 8) {
                            GameCanvas.setState((byte)7);
                            GameCanvas.setState((byte)8);
                        }
                    } else {
                        panel.handleKey(lastKeyCode, lastGameAction);
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 11) {
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 4) {
                        dialog.scrollBack();
                    } else if (keyMask == 128) {
                        dialog.scrollForward();
                    } else if (keyMask == 32) {
                        // Help pages run from 0 to 7. Stepping past either end leaves help through
                        // leaveHelp. The right soft key steps forward like right, and the left
                        // soft key steps back like left.
                        if (8 > ++GameCanvas.helpPage) {
                            GameCanvas.showHelpPage(GameCanvas.helpPage);
                        } else {
                            leaveHelp();
                        }
                    } else if (keyMask == 16) {
                        if (--GameCanvas.helpPage >= 0) {
                            GameCanvas.showHelpPage(GameCanvas.helpPage);
                        } else {
                            leaveHelp();
                        }
                    } else if (keyMask == 32768) {
                        if (--GameCanvas.helpPage >= 0) {
                            GameCanvas.showHelpPage(GameCanvas.helpPage);
                        } else {
                            leaveHelp();
                        }
                    } else if (keyMask == 16384) {
                        if (8 > ++GameCanvas.helpPage) {
                            GameCanvas.showHelpPage(GameCanvas.helpPage);
                        } else {
                            leaveHelp();
                        }
                    }
                }
                // Help clears keyMask on every frame, whether or not a key was handled.
                keyMask = 0;
            } else if (GameCanvas.screenState == 12) {
                // The page name scrolls on every frame, whatever the input.
                GameCanvas.scrollList();
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 16) {
                        // Pages 0..3 wrap in both directions. scrollX 177 starts the scrolling
                        // name just past the 176-px screen edge.
                        if (--pageIndex < 0) {
                            GameCanvas.pageIndex = 3;
                        }
                        GameCanvas.scrollX = 177;
                        GameCanvas.loadGameImage();
                    } else if (keyMask == 32) {
                        if (4 <= ++GameCanvas.pageIndex) {
                            GameCanvas.pageIndex = 0;
                        }
                        GameCanvas.scrollX = 177;
                        GameCanvas.loadGameImage();
                    } else if (keyMask == 512) {
                        // Fire or the left soft key opens the page's URL, and the game ends if the
                        // request does not throw.
                        GameCanvas.openUrl(GameCanvas.pageIndex);
                    } else if (keyMask == 32768) {
                        GameCanvas.openUrl(GameCanvas.pageIndex);
                    } else if (keyMask == 16384) {
                        GameCanvas.gcNow();
                        GameCanvas.restoreState();
                    }
                    keyMask = 0;
                }
            } else if (GameCanvas.screenState == 13) {
                // Credits scroll up 2 px per frame unless up or down was handled this frame.
                // keyMask is not cleared after up or down, so holding the key keeps scrolling 8 px
                // per frame until its release clears the mask.
                boolean autoScroll = true;
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 4) {
                        autoScroll = false;
                        GameCanvas.scrollCredits(3);
                    } else if (keyMask == 128) {
                        autoScroll = false;
                        GameCanvas.scrollCredits(2);
                    } else if (keyMask == 16384) {
                        GameCanvas.restoreState();
                        keyMask = 0;
                    }
                }
                if (autoScroll) {
                    GameCanvas.autoScrollCredits();
                }
            } else if (GameCanvas.screenState == 19) {
                if (inputReady) {
                    if (keyMask == 0) {
                        clearInput();
                    } else if (keyMask == 32768) {
                        // The left soft key confirms the exit, and the right soft key returns to
                        // the screen shown before the prompt.
                        exitRequested = true;
                    } else if (keyMask == 16384) {
                        GameCanvas.restoreState();
                        keyMask = 0;
                    }
                    keyMask = 0;
                }
            } else if ((GameCanvas.screenState == 90 || GameCanvas.screenState == 91) && inputReady) {
                exitRequested = true;
            }
            // A hide during this frame discards the keys caught around it.
            if (pausedByHide) {
                keyMask = 0;
                pausedByHide = false;
            }
            // serviceRepaints blocks until paint has run, so each frame's state is drawn before
            // the next step begins.
            this.repaint();
            this.serviceRepaints();
        }
        GameMIDlet.midlet.destroyApp(true);
    }

    /**
     * Puts page index into the dialog at x 9 and 157 px wide, starting one fifth of the way down
     * the panel area: 55 + (220 - 55) / 5 = 88. setState then records the calling screen as
     * previousState for leaveHelp.
     */
    private static void showHelpPage(int index) {
        short lineHeight = (short)(GameCanvas.font.getLineHeight() + 2);
        dialog.setText(helpPages[index], (short)9, (short)(topOffset + (220 - topOffset) / 5), lineHeight, (short)157, (short)-1);
        GameCanvas.loadBorders();
        GameCanvas.setState((byte)11);
    }

    private static void showExitPrompt() {
        dialog.setTextWrapped(notices[0], (short)9, panelY, (short)(font.getLineHeight() + 2), (short)157, (short)-1, 0, true);
        GameCanvas.setState((byte)19);
    }

    /**
     * Every level starts with 3 lives, start score 0 and a 1000 ms step delay. Row 5 starts auto
     * mode.
     */
    private void startGame(int gameIndex) {
        GameCanvas.unloadHeader();
        livesLeft = 3;
        startScore = 0;
        stepDelay = 1000L;
        GameCanvas.writeSave();
        if (gameIndex == 5) {
            startAutoScene();
            return;
        }
        autoMode = false;
        switchScene(gameIndex, hardMode, stepDelay, true, startScore);
        GameCanvas.setState((byte)0);
        GameCanvas.loadBorders();
        setSubState((byte)0);
    }

    /**
     * Restarts the current scene object after a lost life, keeping its type and lane setting and
     * using the given time limit. Sub-state 0 then starts the round on the next frame.
     */
    private void startScene(int type, boolean threeLanes, long stepDelay) {
        this.switchScene(type, threeLanes, stepDelay, false, this.startScore);
        GameCanvas.setSubState((byte)0);
    }

    /**
     * The credits text starts at y 221, just below the 220-px screen, so the scrolling brings it
     * up from the bottom.
     */
    private static void showCredits() {
        GameCanvas.dialog.setText(GameCanvas.headings[0], (short)9, (short)221, (short)(font.getLineHeight() + 2), (short)157, (short)-1);
        GameCanvas.startTime = System.currentTimeMillis();
        GameCanvas.introReady = false;
        GameCanvas.setState((byte)13);
    }

    /**
     * Places the text panel half a line below topOffset, with the stored name as its starting text
     * and the footer text under it, and shows the name screen with a visible cursor.
     */
    private static void showNameInput() {
        short lineHeight = (short)(GameCanvas.font.getLineHeight() + 2);
        GameCanvas.panel.init((short)4, (short)(GameCanvas.topOffset + lineHeight / GameCanvas.divisor), (short)4, (short)1, (short)-1, (short)8, (short)8, 0, 0, true, 16711680, 5482, 10, (byte)0);
        GameCanvas.dialog.setText(GameCanvas.footerText, (short)9, (short)(73 + (lineHeight << 1)), lineHeight, (short)157, (short)-1);
        GameCanvas.panel.setText(GameCanvas.playerName);
        GameCanvas.panel.showCursor = true;
        GameCanvas.panel.centerHorizontally();
        blinkOn = true;
        blinkTime = System.currentTimeMillis();
        GameCanvas.setState((byte)17);
    }

    /**
     * Same layout as name entry, with the SMS prompt above, the border images loaded and a 9 where
     * name entry passes 10. The panel starts without text.
     */
    private static void showSendToFriend() {
        short lineHeight = (short)(GameCanvas.font.getLineHeight() + 2);
        GameCanvas.dialog.setText(smsTexts[0], (short)9, (short)(topOffset + (220 - topOffset) / 5 - 2), lineHeight, (short)157, (short)-1);
        GameCanvas.loadBorders();
        GameCanvas.panel.init((short)4, (short)(GameCanvas.topOffset + lineHeight / GameCanvas.divisor), (short)4, (short)1, (short)-1, (short)8, (short)8, 0, 0, true, 16711680, 5482, 9, (byte)2);
        GameCanvas.panel.centerHorizontally();
        GameCanvas.panel.showCursor = true;
        blinkOn = true;
        blinkTime = System.currentTimeMillis();
        GameCanvas.setState((byte)18);
    }

    /**
     * The cursor is shown for 500 ms and hidden for 250 ms. The loops of screens 17 and 18 call
     * this every frame.
     */
    private static void updateBlink() {
        if (blinkOn && 500L < System.currentTimeMillis() - blinkTime) {
            blinkOn = false;
            blinkTime = System.currentTimeMillis();
        } else if (!blinkOn && 250L < System.currentTimeMillis() - blinkTime) {
            blinkOn = true;
            blinkTime = System.currentTimeMillis();
        }
    }

    private static void autoScrollCredits() {
        GameCanvas.scrollCredits(-1);
    }

    /**
     * Direction 3 moves the text 8 px up, 2 moves it 8 px down and -1 is the 2-px automatic step.
     * The top of the text never goes below y 221 or above panelY - height, so a 400-px text stays
     * within -290..221.
     */
    private static void scrollCredits(int direction) {
        short newOffset = dialog.originY;
        if (direction == 3) {
            newOffset = (short)(newOffset - 8);
        } else if (direction == 2) {
            newOffset = (short)(newOffset + 8);
        } else if (direction == -1) {
            newOffset = (short)(newOffset - 2);
        }
        if (newOffset > 221) {
            newOffset = 221;
        } else if (newOffset < panelY - dialog.height) {
            newOffset = (short)(panelY - dialog.height);
        }
        dialog.originY = newOffset;
    }

    /**
     * Moves the page name 2 px left per frame and restarts it at x 177 once its right end passes x
     * 0. A 60-px name restarts when scrollX drops below -60.
     */
    private static void scrollList() {
        scrollX -= 2;
        if (scrollX + font.measureWidth(menuNames[pageIndex]) < 0) {
            scrollX = 177;
        }
    }

    /**
     * Counts the lists whose best score still has to be sent.
     */
    private static int countScores() {
        int count = 0;
        for (int i = 0; i < 6; ++i) {
            if (GameCanvas.scoreFlags[i] != 1) continue;
            ++count;
        }
        return count;
    }

    /**
     * Unflags the first count flagged lists in index order and then saves. A count of 0 or less
     * unflags every flagged list, since the countdown then passes 0 without stopping.
     */
    private static void clearScores(int count) {
        for (int i = 0; i < 6; ++i) {
            if (GameCanvas.scoreFlags[i] != 1) continue;
            GameCanvas.scoreFlags[i] = 0;
            if (--count == 0) break;
        }
        GameCanvas.writeSave();
    }

    /**
     * Asks for a garbage collection on every call. previousState changes only when the state
     * really changes, so setting the current state again keeps the older return target.
     */
    private static void setState(byte newState) {
        System.gc();
        if (newState != screenState) {
            GameCanvas.previousState = screenState;
            screenState = newState;
        }
    }

    /**
     * Goes back one level only and leaves previousState unchanged, so a second call stays where it
     * is.
     */
    private static void restoreState() {
        screenState = previousState;
    }

    private static void setSubState(byte newSubState) {
        GameCanvas.subState = newSubState;
    }

    /**
     * Flips the global mute, plays sound 1 as feedback and calls board.measure.
     */
    private static void toggleSound() {
        SoundPlayer.toggleMute();
        soundPlayer.play((byte)1);
        board.measure();
    }

    /**
     * Wraps from slot 4 back to 0. The save is written before the texts are reloaded.
     */
    private void nextLanguage() {
        if (++language >= 5) {
            GameCanvas.language = 0;
        }
        GameCanvas.writeSave();
        this.loadTexts(language);
        Menu.setLanguage(language);
        board.measure();
    }

    /**
     * Saves the language already stored in language, then loads the texts and menu strings of
     * slot.
     */
    private void selectLanguage(byte slot) {
        GameCanvas.writeSave();
        this.loadTexts(slot);
        Menu.setLanguage(slot);
        board.measure();
    }

    /**
     * Cycles 0..5 once per frame, which is a 300 ms period at 50 ms frames.
     */
    private static void advanceTick() {
        if (++animTick == 6) {
            GameCanvas.animTick = 0;
        }
    }

    /**
     * Asks the platform to open URL urlIndex and then requests exit. If the request throws, the
     * game stays on the current screen.
     */
    private static void openUrl(byte urlIndex) {
        try {
            GameMIDlet.midlet.platformRequest(serverUrls[urlIndex]);
            exitRequested = true;
        }
        catch (Exception e) {
        }
    }

    public static boolean isEmpty(String text) {
        if (text == null || text.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Starts the play clock now, with elapsedMs at 0.
     */
    private static void startTimer() {
        timerPaused = false;
        pauseStart = System.currentTimeMillis();
        elapsedMs = System.currentTimeMillis() - pauseStart;
    }

    /**
     * Shifts the clock start by the paused span. Started at 10000, paused at 15000 and resumed at
     * 18000, pauseStart becomes 13000, so at 18000 elapsedMs is still 5000.
     */
    private static void resumeTimer() {
        timerPaused = false;
        pauseStart += System.currentTimeMillis() - pauseEnd;
    }

    private static void pauseTimer() {
        timerPaused = true;
        pauseEnd = System.currentTimeMillis();
    }

    /**
     * From play, help returns to the pause menu and frees the header again. From a menu screen it
     * rebuilds that screen's menu with item 3, the entry that opened help, highlighted.
     */
    private void leaveHelp() {
        if (GameCanvas.previousState == 0) {
            GameCanvas.unloadHeader();
            GameCanvas.restoreState();
            setSubState((byte)2);
            return;
        }
        GameCanvas.changeState((byte)0, GameCanvas.previousState, (short)1, (byte)0);
        Menu.selected = 3;
    }

    public final void paint(Graphics g) {
        GameCanvas.graphics = g;
        // graphics is stored first, but nothing is drawn while a paint is already in progress or
        // the MIDlet is paused.
        if (this.painting || GameMIDlet.enPausa) {
            return;
        }
        this.painting = true;
        switch (GameCanvas.screenState) {
            case 0: {
                try {
                    GameCanvas.clipScreen();
                    GameCanvas.clearScreen();
                    scene.paint(graphics);
                    GameCanvas.drawBorders(graphics);
                    drawScoreBar(graphics);
                    if (subState == 2) {
                        board.paint(graphics);
                    }
                    GameCanvas.drawMenuLabels();
                }
                catch (Exception e) {
                    GameCanvas.setState((byte)90);
                    dialog.setText(e.toString() + " *" + buildTag + "* ", (short)5, (short)20, (short)20, (short)205, (short)260);
                }
                break;
            }
            case 1: {
                // Centres the logo on white using (176 - width) >> 1. The subtraction binds
                // tighter than the shift, so a 120-px-wide logo starts at x 28.
                GameCanvas.drawFilledImage(logoA, (short)(176 - logoA.getWidth() >> 1), (short)(220 - logoA.getHeight() >> 1), 0xFFFFFF);
                break;
            }
            case 2: {
                GameCanvas.drawFilledImage(logoB, (short)(176 - logoB.getWidth() >> 1), (short)(220 - logoB.getHeight() >> 1), 0xFFFFFF);
                break;
            }
            case 4: {
                GameCanvas.fillBlue();
                board.paint(graphics);
                break;
            }
            case 5: {
                GameCanvas.fillBlue();
                GameCanvas.drawMenuLabels();
                // The sound question, labelsTop[1], is drawn at the panel centre between the two
                // soft-key answers.
                font.drawTextAligned(graphics, panelX, panelY, labelsTop[1], (byte)0, (byte)0);
                GameCanvas.clipScreen();
                break;
            }
            case 6: {
                GameCanvas.clipScreen();
                graphics.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Once loading is done, the button icon replaces the progress bar.
                if (subState == -1) {
                    GameCanvas.drawPagerIcon(5);
                } else {
                    ProgressBar.drawBar(graphics, false, true, false);
                }
                GameCanvas.clipScreen();
                break;
            }
            case 7: 
            case 8: {
                GameCanvas.clearScreen();
                GameCanvas.drawHeader();
                board.paint(graphics);
                GameCanvas.drawBorders(graphics);
                GameCanvas.drawMenuLabels();
                break;
            }
            case 9: {
                GameCanvas.clearScreen();
                GameCanvas.drawHeader();
                GameCanvas.drawBoard();
                GameCanvas.drawBorders(graphics);
                GameCanvas.drawMenuLabels();
                break;
            }
            case 10: {
                GameCanvas.clearScreen();
                drawStatsScreen();
                GameCanvas.drawMenuLabels();
                break;
            }
            case 11: {
                GameCanvas.clearScreen();
                drawHelpScreen();
                GameCanvas.drawMenuLabels();
                break;
            }
            case 13: {
                GameCanvas.clearScreen();
                GameCanvas.drawCredits();
                GameCanvas.drawMenuLabels();
                break;
            }
            case 14: {
                GameCanvas.clipScreen();
                GameCanvas.clearScreen();
                // Screens 14 and 15 show their soft-key labels only after the one-second delay.
                if (!GameCanvas.introReady) break;
                GameCanvas.drawMenuLabels();
                break;
            }
            case 15: {
                GameCanvas.clipScreen();
                GameCanvas.clearScreen();
                if (!GameCanvas.introReady) break;
                GameCanvas.drawMenuLabels();
                break;
            }
            case 16: {
                GameCanvas.clearScreen();
                // While a request is running only the black background is drawn here, because the
                // request screen is the current display.
                switch (subState) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: {
                        break;
                    }
                    case 20: {
                        GameCanvas.drawDialog();
                        GameCanvas.drawMenuLabels();
                        break;
                    }
                    case 6: {
                        drawRankingScreen();
                        GameCanvas.drawMenuLabels();
                    }
                }
                GameCanvas.clipScreen();
                break;
            }
            case 17: {
                GameCanvas.clearScreen();
                drawNameScreen();
                GameCanvas.drawMenuLabels();
                break;
            }
            case 18: {
                GameCanvas.clearScreen();
                drawSmsScreen();
                GameCanvas.drawMenuLabels();
                break;
            }
            case 19: {
                GameCanvas.clearScreen();
                GameCanvas.drawMenuLabels();
                dialog.drawLines(graphics, (byte)0);
                GameCanvas.clipScreen();
                break;
            }
            case 20: {
                GameCanvas.clearScreen();
                GameCanvas.drawHeader();
                board.paint(graphics);
                GameCanvas.drawBorders(graphics);
                GameCanvas.drawMenuLabels();
                break;
            }
            case 90: {
                // Screen 90 shows two status lines in red on black together with the dialog, which
                // may hold an exception text. Screen 91 shows three status lines on white.
                GameCanvas.fillScreen(0);
                graphics.setColor(0xFF0000);
                graphics.drawString(statusTexts[0], 1, 1, 20);
                graphics.drawString(statusTexts[3], 1, 15, 20);
                dialog.drawLines(graphics, (byte)0);
                break;
            }
            case 91: {
                GameCanvas.fillScreen(0xFFFFFF);
                graphics.setColor(0xFF0000);
                graphics.drawString(statusTexts[0], 1, 1, 20);
                graphics.drawString(statusTexts[1], 1, 15, 20);
                graphics.drawString(statusTexts[2], 1, 30, 20);
            }
        }
        this.painting = false;
    }

    private static void sleepMs(long duration) {
        try {
            Thread.sleep(duration);
        }
        catch (Exception e) {
        }
    }

    public static final void clipScreen() {
        graphics.setClip(0, 0, 176, 220);
    }

    private static void fillScreen(int color) {
        GameCanvas.clipScreen();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void clearScreen() {
        GameCanvas.fillScreen(0);
    }

    private static void fillBlue() {
        GameCanvas.fillScreen(5482);
    }

    private static void drawFilledImage(Image fillImage, int imgX, int imgY, int bgColor) {
        GameCanvas.fillScreen(bgColor);
        graphics.drawImage(fillImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Direction 2 draws the button at the left edge and 5 at the right edge, bobbing down 0..2 px
     * with animTick.
     */
    private static void drawPagerIcon(int direction) {
        switch (direction) {
            case 2: {
                graphics.drawImage(menuButton, 2, 211 + (animTick >> 1), Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 5: {
                graphics.drawImage(menuButton, 166, 211 + (animTick >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The left and right markers move outward by 0..2 px with animTick. The /l and /r strings are
     * passed to the font unchanged.
     */
    private static void drawLeftLabel(int y) {
        font.drawText(graphics, 4 - (animTick >> 1), y, "/l");
    }

    private static void drawRightLabel(int y) {
        font.drawText(graphics, 164 + (animTick >> 1), y, "/r");
    }

    /**
     * Soft-key labels sit margin px plus one line above the bottom: with a 12-px line, y = 220 - 4
     * - 12 = 204. The right label is right-aligned at x 167.
     */
    private static void drawLeftText(String text) {
        font.drawText(graphics, 9, 220 - margin - font.getLineHeight(), text);
    }

    private static void drawRightText(String text) {
        font.drawTextAligned(graphics, 167, 220 - margin - font.getLineHeight(), text, (byte)1, (byte)0);
    }

    /**
     * Draws the current screen's soft-key labels, chosen from messages by index. Screens without a
     * case draw none. Page 0 is forced first so that an earlier highlight does not carry over.
     */
    private static void drawMenuLabels() {
        GameCanvas.font.currentPage = 0;
        if (GameCanvas.screenState == 0) {
            switch (GameCanvas.subState) {
                case 2: {
                    GameCanvas.drawLeftText(GameCanvas.messages[0]);
                    GameCanvas.drawRightText(GameCanvas.messages[0]);
                    break;
                }
                case 1: {
                    GameCanvas.drawRightText(GameCanvas.messages[4]);
                }
            }
        } else if (GameCanvas.screenState == 5) {
            GameCanvas.drawLeftText(GameCanvas.messages[13]);
            GameCanvas.drawRightText(GameCanvas.messages[14]);
        } else if (GameCanvas.screenState == 7) {
            GameCanvas.drawLeftText(GameCanvas.messages[0]);
            GameCanvas.drawRightText(Menu.texts[Menu.language][1][6]);
        } else if (GameCanvas.screenState == 8) {
            GameCanvas.drawLeftText(GameCanvas.messages[0]);
            GameCanvas.drawRightText(GameCanvas.messages[0]);
        } else if (GameCanvas.screenState == 20) {
            GameCanvas.drawLeftText(GameCanvas.messages[8]);
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 14) {
            GameCanvas.drawLeftText(GameCanvas.messages[3]);
            GameCanvas.drawRightText(GameCanvas.messages[0]);
        } else if (GameCanvas.screenState == 15) {
            GameCanvas.drawRightText(GameCanvas.messages[4]);
        } else if (GameCanvas.screenState == 9) {
            GameCanvas.drawLeftText(GameCanvas.messages[8]);
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 10) {
            GameCanvas.drawLeftText(GameCanvas.messages[12]);
            GameCanvas.drawRightText(GameCanvas.messages[4]);
        } else if (GameCanvas.screenState == 18) {
            GameCanvas.drawLeftText(GameCanvas.messages[15]);
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 16) {
            switch (GameCanvas.subState) {
                case 6: {
                    GameCanvas.drawLeftText(GameCanvas.messages[9]);
                    GameCanvas.drawRightText(GameCanvas.messages[4]);
                    break;
                }
                case 20: {
                    GameCanvas.drawLeftText(GameCanvas.messages[5]);
                    GameCanvas.drawRightText(GameCanvas.messages[4]);
                }
            }
        } else if (GameCanvas.screenState == 17) {
            GameCanvas.drawLeftText(GameCanvas.messages[5]);
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 13) {
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 11) {
            // The help labels differ at both ends, where a soft key leaves help instead of turning
            // the page.
            if (GameCanvas.helpPage == 0) {
                GameCanvas.drawLeftText(GameCanvas.messages[9]);
            } else {
                GameCanvas.drawLeftText(GameCanvas.messages[10]);
            }
            if (GameCanvas.helpPage == 7) {
                GameCanvas.drawRightText(GameCanvas.messages[3]);
            } else {
                GameCanvas.drawRightText(GameCanvas.messages[11]);
            }
        } else if (GameCanvas.screenState == 12) {
            GameCanvas.drawLeftText(GameCanvas.messages[15]);
            GameCanvas.drawRightText(GameCanvas.messages[9]);
        } else if (GameCanvas.screenState == 19) {
            GameCanvas.drawLeftText(GameCanvas.messages[13]);
            GameCanvas.drawRightText(GameCanvas.messages[14]);
        }
    }

    /**
     * Draws the header clipped to its own height, then the panel, then the input text with the
     * blinking cursor and the prompt lines.
     */
    private final void drawSmsScreen() {
        int headerHeight = headerImage.getHeight();
        graphics.setClip(0, 0, 176, headerHeight);
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawPanel();
        GameCanvas.clipScreen();
        GameCanvas.panel.paint(graphics, (byte)0, blinkOn);
        dialog.drawLines(graphics, (byte)0);
    }

    private static void drawBoard() {
        board.paint(graphics);
    }

    /**
     * Draws a title in the highlight page, then one row per list with its name at x 45 and its
     * best score at x 110. Rows are lineHeight + 4 apart, starting one row below the column
     * heading.
     */
    private final void drawStatsScreen() {
        this.drawPanel();
        int y = GameCanvas.topOffset + 10;
        GameCanvas.font.currentPage = 2;
        GameCanvas.font.drawText(graphics, 45, y + 2, labelsTop[0]);
        GameCanvas.font.currentPage = 0;
        int rowHeight = font.getLineHeight() + 4;
        int listY = y + 2 + rowHeight;
        GameCanvas.font.drawTextAligned(graphics, 110, listY, labelsTop[2], (byte)0, (byte)0);
        for (int i = 0; i < 6; ++i) {
            int offsetY = (i + 1) * rowHeight;
            // Row i uses list name i of the current language, so Menu.texts[language][4] has to
            // hold at least six names.
            GameCanvas.font.drawTextAligned(graphics, 45, listY + offsetY, Menu.texts[GameCanvas.language][4][i], (byte)2, (byte)0);
            String scoreText = "" + GameCanvas.scores[i];
            GameCanvas.font.drawTextAligned(graphics, 110, listY + offsetY, scoreText, (byte)0, (byte)0);
        }
        GameCanvas.clipScreen();
        graphics.setColor(5482);
        graphics.drawLine(0, y + rowHeight, 176, y + rowHeight);
    }

    private final void drawRankingScreen() {
        this.drawPanel();
        int y = GameCanvas.topOffset + 10;
        GameCanvas.font.currentPage = 2;
        GameCanvas.font.drawText(graphics, 45, y + 2, " " + labelsTop[4]);
        int rowHeight = font.getLineHeight() + 4;
        int rowY = y + 2 + rowHeight;
        GameCanvas.font.drawTextAligned(graphics, 86, rowY, Menu.texts[GameCanvas.language][4][GameCanvas.rankingList].toUpperCase(), (byte)0, (byte)0);
        GameCanvas.font.currentPage = 0;
        // The neighbours wrap: list 0 shows list 5 on the left and list 5 shows list 0 on the
        // right. These read Menu.language, while the centre name reads language.
        String prevRow = GameCanvas.rankingList == 0 ? Menu.texts[Menu.language][4][5] : Menu.texts[Menu.language][4][GameCanvas.rankingList - 1];
        GameCanvas.font.drawText(graphics, 15, rowY, prevRow);
        GameCanvas.drawLeftLabel(rowY);
        String nextRow = GameCanvas.rankingList == 5 ? Menu.texts[Menu.language][4][0] : Menu.texts[Menu.language][4][GameCanvas.rankingList + 1];
        GameCanvas.font.drawTextAligned(graphics, 153, rowY, nextRow, (byte)1, (byte)0);
        GameCanvas.drawRightLabel(rowY);
        int listY = rowY + 10;
        // Rows are shifted up by scrollIndex rows. A row whose id column does not parse as a
        // number is skipped without being drawn.
        for (int i = 0; i < GameCanvas.rankings.length; ++i) {
            int offsetY = (i - GameCanvas.scrollIndex + 1) * rowHeight;
            try {
                // the player's own entry is drawn in the highlight font page
                if (Integer.parseInt(GameCanvas.rankings[i][1]) == GameCanvas.playerId) {
                    GameCanvas.font.currentPage = 2;
                    GameCanvas.font.drawTextAligned(graphics, 30, listY + offsetY, GameCanvas.rankings[i][0], (byte)1, (byte)0);
                    GameCanvas.font.drawTextAligned(graphics, 45, listY + offsetY, GameCanvas.rankings[i][2], (byte)2, (byte)0);
                    GameCanvas.font.drawTextAligned(graphics, 140, listY + offsetY, GameCanvas.rankings[i][3], (byte)0, (byte)0);
                    GameCanvas.font.currentPage = 0;
                    continue;
                }
                GameCanvas.font.drawTextAligned(graphics, 30, listY + offsetY, GameCanvas.rankings[i][0], (byte)1, (byte)0);
                GameCanvas.font.drawTextAligned(graphics, 45, listY + offsetY, GameCanvas.rankings[i][2], (byte)2, (byte)0);
                GameCanvas.font.drawTextAligned(graphics, 140, listY + offsetY, GameCanvas.rankings[i][3], (byte)0, (byte)0);
            }
            catch (Exception e) {
            }
        }
        // A short reply is padded up to rowCount rows, each showing its 1-based number and a 0 in
        // the last column.
        for (int i = GameCanvas.rankings.length; i < GameCanvas.rowCount; ++i) {
            int offsetY = (i - GameCanvas.scrollIndex + 1) * rowHeight;
            GameCanvas.font.drawTextAligned(graphics, 30, listY + offsetY, "" + (i + 1), (byte)1, (byte)0);
            GameCanvas.font.drawTextAligned(graphics, 140, listY + offsetY, "0", (byte)0, (byte)0);
        }
        GameCanvas.clipScreen();
        graphics.setColor(5482);
        graphics.drawLine(0, y + rowHeight, 176, y + rowHeight);
    }

    private static void drawDialog() {
        dialog.drawLines(graphics, (byte)0);
    }

    /**
     * Draws the header clipped to its own height and the panel, then the name being typed with its
     * blinking cursor and the footer lines.
     */
    private final void drawNameScreen() {
        int headerHeight = headerImage.getHeight();
        graphics.setClip(0, 0, 176, headerHeight);
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawPanel();
        GameCanvas.clipScreen();
        graphics.setColor(0);
        panel.paint(graphics, (byte)0, blinkOn);
        dialog.drawLines(graphics, (byte)0);
    }

    private final void drawHelpScreen() {
        this.drawPanel();
        dialog.drawLines(graphics, (byte)0);
    }

    private static void drawHeader() {
        GameCanvas.clipScreen();
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears to black before drawing the scrolling credits text.
     */
    private static void drawCredits() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        dialog.drawLines(graphics, (byte)0);
    }

    /**
     * Presses before keyIgnoreUntil are dropped entirely. An accepted press first drops earlier
     * star, pound and soft-key bits, then adds the key's bit and clears the opposite direction, so
     * pressing right while left is held leaves only right.
     */
    public final void keyPressed(int code) {
        if (System.currentTimeMillis() - keyIgnoreUntil >= 0L) {
            lastKeyCode = code;
            try {
                // getGameAction can throw for a code the device does not map, and the previous
                // action is then kept.
                lastGameAction = getGameAction(code);
            }
            catch (Exception e) {
            }
            keyMask &= 1023;
            keyMask |= GameCanvas.keyToMask(code, true);
            keyMask &= ~GameCanvas.keyToMask(code, false);
            // a key outside the low ten bits cancels the held game keys
            if ((keyMask & 0xFFFFFC00) != 0) {
                keyMask &= ~1023;
            }
            inputReady = true;
        }
    }

    /**
     * Clears the released key's bit, but clearInput then zeroes the whole mask and inputReady, so
     * releasing any key drops every held key.
     */
    public final void keyReleased(int code) {
        keyMask &= ~GameCanvas.keyToMask(code, true);
        GameCanvas.clearInput();
    }

    /**
     * Clears the given bits and every bit above the low ten.
     */
    private static void clearKeyBits(int mask) {
        keyMask &= ~mask;
        keyMask &= 1023;
    }

    // with pressed set, the bit a key sets; otherwise the opposite bit its press clears
    private static int keyToMask(int keyCode, boolean pressed) {
        // Codes -1 to -4 give the same bits as keys 2, 8, 4 and 6 (up, down, left, right). Code
        // -5, key 5 and code 1001 all give fire, 512. The diagonals oppose each other in pairs: 1
        // against 9 and 3 against 7.
        switch (keyCode) {
            case -11: {
                if (pressed) {
                    return 524288;
                }
                return 0;
            }
            case -10: {
                if (pressed) {
                    return 262144;
                }
                return 0;
            }
            case -7: {
                if (pressed) {
                    return 16384;
                }
                return 0;
            }
            case -6: {
                if (pressed) {
                    return 32768;
                }
                return 0;
            }
            case -5: {
                if (pressed) {
                    return 512;
                }
                return 0;
            }
            case -4: {
                if (pressed) {
                    return 32;
                }
                return 16;
            }
            case -3: {
                if (pressed) {
                    return 16;
                }
                return 32;
            }
            case -2: {
                if (pressed) {
                    return 128;
                }
                return 4;
            }
            case -1: {
                if (pressed) {
                    return 4;
                }
                return 128;
            }
            case Canvas.KEY_POUND: {
                if (pressed) {
                    return 2048;
                }
                return 0;
            }
            case Canvas.KEY_STAR: {
                if (pressed) {
                    return 1024;
                }
                return 0;
            }
            case Canvas.KEY_NUM0: {
                if (pressed) {
                    return 1;
                }
                return 0;
            }
            case Canvas.KEY_NUM1: {
                if (pressed) {
                    return 2;
                }
                return 256;
            }
            case Canvas.KEY_NUM2: {
                if (pressed) {
                    return 4;
                }
                return 128;
            }
            case Canvas.KEY_NUM3: {
                if (pressed) {
                    return 8;
                }
                return 64;
            }
            case Canvas.KEY_NUM4: {
                if (pressed) {
                    return 16;
                }
                return 32;
            }
            case Canvas.KEY_NUM5: {
                if (pressed) {
                    return 512;
                }
                return 0;
            }
            case Canvas.KEY_NUM6: {
                if (pressed) {
                    return 32;
                }
                return 16;
            }
            case Canvas.KEY_NUM7: {
                if (pressed) {
                    return 64;
                }
                return 8;
            }
            case Canvas.KEY_NUM8: {
                if (pressed) {
                    return 128;
                }
                return 4;
            }
            case Canvas.KEY_NUM9: {
                if (pressed) {
                    return 256;
                }
                return 2;
            }
            case 1001: {
                if (pressed) {
                    return 512;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Drops all key state. It runs when a frame finds keyMask already 0 and on every key release.
     */
    private static void clearInput() {
        inputReady = false;
        keyMask = 0;
    }

    /**
     * Each logo is created only if it is not loaded yet, and a failure switches to screen 90.
     */
    private static void loadLogos() {
        try {
            if (logoA == null) {
                logoA = Image.createImage("/logoA.png");
            }
            if (logoB == null) {
                logoB = Image.createImage("/logoB.png");
            }
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    private static void unloadLogos() {
        logoA = null;
        logoB = null;
        System.gc();
    }

    private static void loadCover() {
        try {
            if (coverImage == null) {
                coverImage = Image.createImage("/portada.png");
            }
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    private static void unloadCover() {
        coverImage = null;
        System.gc();
    }

    /**
     * Loading steps run one per frame. Step 8 loads the menu button, step 10 creates the sound
     * player, and step 11 returns false to end loading. Every other step just counts. A failure
     * sets screen 90 and also ends loading.
     */
    private static boolean initStep(int step) {
        try {
            switch (step) {
                case 8: {
                    if (menuButton == null) {
                        menuButton = Image.createImage("/bmenu.png");
                    }
                    return true;
                }
                case 10: {
                    soundPlayer = new SoundPlayer(3, soundChoice != 1);
                    return true;
                }
                case 11: {
                    break;
                }
                default: {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            screenState = 90;
            return false;
        }
    }

    /**
     * Loads the header image again on every call, and a failure switches to screen 90.
     */
    private static void loadHeader() {
        try {
            headerImage = Image.createImage("/titular.png");
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    private static void unloadHeader() {
        headerImage = null;
        System.gc();
    }

    private static void loadGameImage() {
        GameCanvas.gcNow();
        try {
            Image.createImage("/gmg_" + GameCanvas.pageIndex + ".png");
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    /**
     * Drops any old icon first, so that only one copy is held.
     */
    private static void loadLifeIcon() {
        GameCanvas.unloadLifeIcon();
        try {
            lifeIcon = Image.createImage("/vida.png");
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    private static void gcNow() {
        System.gc();
    }

    private static void unloadLifeIcon() {
        lifeIcon = null;
        System.gc();
    }

    /**
     * Reloads all three border images on every call. changeState calls it on each menu change.
     */
    private static void loadBorders() {
        try {
            cornerImage = Image.createImage("/borde_esq.png");
            vBorderImage = Image.createImage("/borde_v.png");
            hBorderImage = Image.createImage("/borde_h.png");
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    private static void unloadBorders() {
        cornerImage = null;
        vBorderImage = null;
        hBorderImage = null;
        System.gc();
    }

    /**
     * Fields are taken in fixed order from one '&'-separated text: 5 top labels, 5 bottom labels,
     * 19 messages, 1 heading, 3 prompts, one skipped field, the footer, 4 status texts, the error
     * text, 2 SMS texts, 1 notice and 8 help pages, which is 51 fields in all. Reordering the file
     * shifts every later field.
     */
    private boolean loadTexts(int langIndex) {
        GameCanvas.labelsTop = new String[5];
        GameCanvas.labelsBottom = new String[5];
        GameCanvas.messages = new String[19];
        GameCanvas.headings = new String[1];
        GameCanvas.prompts = new String[3];
        GameCanvas.footerText = new String();
        GameCanvas.statusTexts = new String[4];
        GameCanvas.errorText = new String();
        GameCanvas.smsTexts = new String[2];
        GameCanvas.notices = new String[1];
        GameCanvas.menuNames = new String[4];
        GameCanvas.helpPages = new String[8];
        // the text file is a sequence of '&'-terminated fields
        String data = this.readTextFile(langIndex);
        for (int i = 0; i < labelsTop.length; ++i) {
            GameCanvas.labelsTop[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < labelsBottom.length; ++i) {
            GameCanvas.labelsBottom[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < messages.length; ++i) {
            GameCanvas.messages[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < headings.length; ++i) {
            GameCanvas.headings[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < prompts.length; ++i) {
            GameCanvas.prompts[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        GameCanvas.firstField(data);
        data = data.substring(data.indexOf("&") + 1);
        GameCanvas.footerText = GameCanvas.firstField(data);
        data = data.substring(data.indexOf("&") + 1);
        for (int i = 0; i < statusTexts.length; ++i) {
            GameCanvas.statusTexts[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        GameCanvas.errorText = GameCanvas.firstField(data);
        data = data.substring(data.indexOf("&") + 1);
        for (int i = 0; i < smsTexts.length; ++i) {
            GameCanvas.smsTexts[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < notices.length; ++i) {
            GameCanvas.notices[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        for (int i = 0; i < 8; ++i) {
            GameCanvas.helpPages[i] = GameCanvas.firstField(data);
            data = data.substring(data.indexOf("&") + 1);
        }
        return true;
    }

    /**
     * Reads the whole resource byte by byte and widens each byte to one char, so the file is read
     * as single-byte text. On failure, screen 90 is set and an empty string is returned.
     */
    private String readTextFile(int langIndex) {
        String result = "";
        DataInputStream input = null;
        int byteVal = 0;
        try {
            InputStream is = this.getClass().getResourceAsStream("/text/" + resourceExt + langIndex + resourceSuffix);
            input = new DataInputStream(is);
            StringBuffer buf = new StringBuffer();
            while ((byteVal = input.read()) != -1) {
                buf.append((char)byteVal);
            }
            result = buf.toString();
            input.close();
        }
        catch (Exception e) {
            GameCanvas.setState((byte)90);
        }
        System.gc();
        return result;
    }

    /**
     * Returns the text up to the first '&', and throws when there is none.
     */
    private static String firstField(String data) {
        return data.substring(0, data.indexOf("&"));
    }

    /**
     * Font pages are added in order 0..3. Page 2 is used for highlights and page 3 for the score
     * counter. Without a complete font the game goes to screen 90 before anything else is created.
     */
    private static void initGame() {
        GameCanvas.initLayout();
        GameCanvas.soundChoice = 0;
        GameCanvas.screenState = 1;
        GameCanvas.animTick = 0;
        GameCanvas.keyMask = 0;
        GameCanvas.lastFrameTime = 0L;
        GameCanvas.keyIgnoreUntil = 0L;
        GameCanvas.font = new RichTextRenderer(4);
        GameCanvas.font.addPage("times_12_blanca");
        GameCanvas.font.addPage("times_12_negra");
        GameCanvas.font.addPage("times_12_amarilla");
        GameCanvas.font.addPage("leds_14_negra");
        if (GameCanvas.font.isComplete()) {
            GameCanvas.dialog = new TextPager(font, 2);
            GameCanvas.panel = new PanelView(font, 176, 220);
            // Writes the loaded or default values back to the first record.
            GameCanvas.writeSave();
            GameCanvas.board = new Menu(font, (short)176, (short)220);
            // The new ProgressBar is not kept here. Its static methods fill and draw it later.
            new ProgressBar(cellSize, 211, 176 - (cellSize << 1), 2, 0, 16711680, 0);
            GameCanvas.font.currentPage = 0;
            GameCanvas.loadLogos();
            GameCanvas.stateTimer = System.currentTimeMillis();
        } else {
            GameCanvas.screenState = 90;
        }
    }

    /**
     * With a 16-px cell, screenBottom = 220 - 16 = 204, centerY = 102 and centerX = 88.
     */
    private static void initLayout() {
        GameCanvas.cellSize = 16;
        GameCanvas.panelX = 88;
        GameCanvas.panelY = 110;
        screenWidth = 176;
        screenBottom = (short)(220 - GameCanvas.cellSize);
        GameCanvas.centerX = (short)(GameCanvas.screenWidth >> 1);
        GameCanvas.centerY = (short)(GameCanvas.screenBottom >> 1);
    }

    /**
     * Stops all sounds, then builds a new scene for type 0..4 or, with createNew false, restarts
     * the current one. A type outside 0..4 with createNew keeps the previous scene object but
     * still stores the new sceneId. Any exception switches to screen 90.
     */
    private void switchScene(int type, boolean threeLanes, long stepDelay, boolean createNew, int startScore) {
        try {
            sceneId = type;
            SoundPlayer.stopAll();
            if (createNew) {
                if (type == 0) {
                    scene = new BallPuzzle();
                } else if (type == 1) {
                    scene = new FireScene();
                } else if (type == 2) {
                    scene = new TurtleScreen();
                } else if (type == 3) {
                    scene = new FactoryScreen();
                } else if (type == 4) {
                    scene = new JungleGame();
                }
            }
            scene.start(threeLanes, stepDelay, startScore);
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    /**
     * Releases and drops the old scene and asks for a collection before the new one is built, so
     * that the old one can be freed first. Sounds are not stopped here. A type outside 0..4 leaves
     * scene null, the start call throws and screen 90 follows.
     */
    private void replaceScene(int type, boolean threeLanes, long stepDelay, boolean createNew, int startScore) {
        try {
            sceneId = type;
            scene.release();
            scene = null;
            System.gc();
            if (createNew) {
                if (type == 0) {
                    scene = new BallPuzzle();
                } else if (type == 1) {
                    scene = new FireScene();
                } else if (type == 2) {
                    scene = new TurtleScreen();
                } else if (type == 3) {
                    scene = new FactoryScreen();
                } else if (type == 4) {
                    scene = new JungleGame();
                }
            }
            scene.start(threeLanes, stepDelay, startScore);
        }
        catch (Exception e) {
            screenState = 90;
        }
    }

    /**
     * Turns a random int into 0..bound-1 by flipping its sign and taking the remainder. For
     * example, -13 with bound 5 gives 3.
     */
    public static int randomInt(int bound) {
        int val = random.nextInt();
        if (val < 0) {
            val = -val;
        }
        val %= bound;
        return val;
    }

    /**
     * Auto mode begins with a random one of the five scene types and score 0. nextScene takes over
     * after 20 s of play.
     */
    private void startAutoScene() {
        GameCanvas.autoMode = true;
        switchScene(GameCanvas.randomInt(5), hardMode, stepDelay, true, 0);
        GameCanvas.setState((byte)0);
        GameCanvas.loadBorders();
        setSubState((byte)0);
    }

    /**
     * Picks a random scene other than the current one, redrawing until it differs. failStreak
     * grows by one up to 20 and, outside hard mode, loses half rounded down (7 becomes 4). The new
     * scene gets the time limit minus 20 ms and is shuffled by failStreak.
     */
    private void nextScene(boolean threeLanes, long stepDelay, int score) {
        int nextScene = GameCanvas.randomInt(5);
        if (this.sceneId != nextScene) {
            if (20 > this.failStreak) {
                ++this.failStreak;
            }
            if (!threeLanes) {
                this.failStreak -= this.failStreak / 2;
            }
            // hardMode, not the threeLanes argument, goes to the new scene. The only shown caller
            // passes hardMode for both.
            replaceScene(nextScene, hardMode, stepDelay - 20L, true, score);
            scene.shuffleLanes(this.failStreak);
            GameCanvas.setState((byte)0);
            GameCanvas.loadBorders();
            GameCanvas.startTimer();
            setSubState((byte)0);
        } else {
            // The same type was drawn again, so it draws anew. With five types each draw repeats
            // with a chance of 1 in 5.
            nextScene(threeLanes, stepDelay, score);
        }
    }

    /**
     * Each strip is clipped to 4 px, and the image offset picks which part shows. The bottom strip
     * at y 216 draws the image from y 212, so its rows 4..7 show, and the right strip likewise
     * shows columns 4..7. Each corner is a 16 x 16 clip with the corner image shifted so that the
     * four corners show its four 16-px quadrants.
     */
    private static void drawBorders(Graphics g) {
        g.setClip(0, 0, screenWidth, 4);
        g.drawImage(hBorderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 216, screenWidth, 4);
        g.drawImage(hBorderImage, 0, 216 - 4, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 4, 220);
        g.drawImage(vBorderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(screenWidth - 4, 0, 4, 220);
        g.drawImage(vBorderImage, screenWidth - 4 - 4, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 16, 16);
        g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(screenWidth - 16, 0, 16, 16);
        g.drawImage(cornerImage, screenWidth - 16 - 16, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 220 - 16, 16, 16);
        g.drawImage(cornerImage, 0, 220 - 16 - 16, Graphics.TOP | Graphics.LEFT);
        g.setClip(screenWidth - 16, 220 - 16, 16, 16);
        g.drawImage(cornerImage, screenWidth - 16 - 16, 220 - 16 - 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a double line at topOffset: rows 0..3 of the horizontal image at y 55..58 and rows
     * 4..7 at y 51..54. The loop then puts the upper corner quadrants at y 55 below the line and
     * the lower quadrants at y 39 above it, at x 0 and x 160.
     */
    private static void drawGridBorders(Graphics g) {
        int srcX = 0;
        int srcY = 0;
        int borderY = topOffset;
        g.setClip(0, borderY, screenWidth, 4);
        g.drawImage(hBorderImage, 0, borderY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, borderY -= 4, screenWidth, 4);
        g.drawImage(hBorderImage, 0, borderY - 4, Graphics.TOP | Graphics.LEFT);
        borderY = topOffset;
        int clipX = 0;
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < 2; ++x) {
                if (x == 1) {
                    srcX = 16;
                }
                g.setClip(clipX, borderY, 16, 16);
                g.drawImage(cornerImage, clipX - srcX, borderY - srcY, Graphics.TOP | Graphics.LEFT);
                clipX = 160;
                srcX = 16;
            }
            clipX = 0;
            srcX = 0;
            srcY = 16;
            borderY -= 16;
        }
    }

    /**
     * The white box on the right shows scene.getScore() in font page 3. The box on the left holds
     * one life icon per remaining life, 18 px apart; for example, 3 lives sit at x 8, 26 and 44.
     */
    private void drawScoreBar(Graphics g) {
        String scoreStr = Integer.toString(this.scene.getScore());
        int height = font.getLineHeight();
        GameCanvas.clipScreen();
        g.setColor(0xFFFFFF);
        // The score box is 60 px wide from x 113, with the score right-aligned at x 163.
        g.fillRoundRect(113, 2, 60, height + 6 - 1, 12, 12);
        GameCanvas.font.currentPage = 3;
        GameCanvas.font.drawTextAligned(g, 163, 5, scoreStr, (byte)1, (byte)0);
        height = font.getLineHeight();
        GameCanvas.clipScreen();
        g.setColor(0xFFFFFF);
        g.fillRoundRect(3, 2, 60, height + 6 - 1, 12, 12);
        for (int i = 0; i < this.livesLeft; ++i) {
            // Each life icon is clipped to 15 x 15 px at its slot.
            g.setClip(8 + i * 18, 5, 15, 15);
            g.drawImage(lifeIcon, 8 + i * 18, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Only a strictly higher score replaces the list's best and flags it for sending. The return
     * value tells whether that happened.
     */
    private static boolean recordScore(byte listIndex, int currentScore) {
        if (currentScore > scores[listIndex]) {
            GameCanvas.scoreFlags[listIndex] = 1;
            scores[listIndex] = currentScore;
            return true;
        }
        return false;
    }

    /**
     * Draws the header, then fills from topOffset to the bottom with 5482, then the outer frame
     * and the double line with its corners at topOffset.
     */
    private void drawPanel() {
        GameCanvas.clipScreen();
        GameCanvas.drawHeader();
        graphics.setColor(5482);
        graphics.fillRect(0, GameCanvas.topOffset, 176, 220 - GameCanvas.topOffset);
        GameCanvas.drawBorders(graphics);
        GameCanvas.drawGridBorders(graphics);
    }

    /**
     * Loads the border images, then lays out the shared menu as menuType. Kind 0 switches screen
     * and highlights item selected, kind 1 switches only the sub-state, and kind 2 switches
     * screen. The kinds differ in the offsets passed to layout: topOffset, cellSize or 0. Kinds 1
     * and 2 clear keyMask and leave Menu.selected as it is.
     */
    private static void changeState(byte kind, byte targetState, short menuType, byte selected) {
        GameCanvas.loadBorders();
        if (kind == 0) {
            board.layout(GameCanvas.panelX, 17, 8, 3, (short)GameCanvas.topOffset, (short)GameCanvas.cellSize, 0xFFFFFF, 0, menuType, 0, GameCanvas.language, (short)8, (short)8);
            GameCanvas.setState(targetState);
            Menu.selected = selected;
        } else if (kind == 1) {
            board.layout(GameCanvas.panelX, 17, 8, 3, (short)GameCanvas.cellSize, (short)GameCanvas.cellSize, 0xFFFFFF, 0, menuType, 0, GameCanvas.language, (short)8, (short)8);
            GameCanvas.setSubState(targetState);
            GameCanvas.keyMask = 0;
        } else if (kind == 2) {
            board.layout(GameCanvas.panelX, 17, 8, 3, (short)0, (short)0, 0xFFFFFF, 0, menuType, 0, GameCanvas.language, (short)8, (short)8);
            GameCanvas.setState(targetState);
            GameCanvas.keyMask = 0;
        }
    }

    static {
        // Runs once at class load: the text path parts, four URLs for the link pages, the panel
        // top at 55, Hard preselected and 5 ranking rows.
        resourceExt = "txt";
        resourceSuffix = "";
        serverUrls = new String[]{"http://wap.game-portal.example", "http://wap.game-portal.example", "http://wap.game-portal.example", "http://wap.game-portal.example"};
        GameCanvas.topOffset = 55;
        GameCanvas.divisor = 2;
        margin = 4;
        random = new Random(System.currentTimeMillis());
        GameCanvas.hardMode = true;
        GameCanvas.rowCount = 5;
    }
}

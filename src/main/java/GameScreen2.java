/*
 * Runs a full-screen MIDP canvas whose own thread acts as a state machine. Each 50 ms tick, run
 * reads the key bits gathered by keyPressed and switches on errorCode, and on subState within a
 * state, to move between the splash, language, sound question, cover, menus, help, credits,
 * ranking, name entry and play screens. Then paint draws the screen for the same state. Static
 * fields hold the shared state, the text tables read per language slot, images loaded and dropped
 * as screens change, and one saved record in the RMS store. The constructor opens the store and
 * loads the save before loadTexts and initGame, because the texts depend on selectedSlot and
 * initGame rewrites the record.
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

/**
 * Canvas that also serves as the Runnable for its own loop thread. Nearly all state is static, so
 * the static helpers called from run and paint read and change the same fields without a reference
 * to the instance.
 */
public final class GameScreen2 extends Canvas implements Runnable {

    // nombre de los archivos de texto
    public static String fileExt = "txt",
            fileSuffix = "";
    // textos leidos de archivo
    public static String[] menuTexts,
            menuHints,
            hudTexts,
            titles,
            footers;
    /**
     * Heading text that showNameEntry puts in the scroller above the name field.
     */
    public static String dialogTitle;
    /**
     * Fixed lines drawn by paint on the error screens: entries 0 and 3 for state 90, and entries
     * 0, 1 and 2 for state 91.
     */
    public static String[] errorTexts;
    /**
     * Text that the scroller shows in ranking sub-state 20 when a request fails, or when a reply
     * cannot be parsed or reports a negative count.
     */
    public static String errorTitle;
    /**
     * banners[0] is the ranking intro text and banners[1] is handed to UploadTask. bannerTexts[0]
     * is the exit prompt. statusLabels[pictureIndex] gives the width used by scrollLevels.
     * levelNames holds the eight help pages that showLevelCard shows.
     */
    public static String[] banners, bannerTexts, statusLabels, levelNames;

    /**
     * Indexed by pictureIndex in openUrl, and pictureIndex wraps over 0..3, so this array needs at
     * least four entries.
     */
    public static final String[] serverUrls = {"http://wap.gameportal.example", "http://wap.gameportal.example",
            "http://wap.gameportal.example", "http://wap.gameportal.example"};
    // Ancho de la pantalla (240)
    public static short screenWidth;
    // Alto de la zona de juego
    public static short playHeight;
    /**
     * Set to 120 by initConstants; it is the x passed to scene.setup for every menu and the x of
     * the sound question text.
     */
    public static short sideX;
    /**
     * Set to 160 by initConstants; it is the y of the sound question and the exit prompt, and
     * moveScroller uses it to set how far text may scroll above the screen.
     */
    public static short panelY;
    // Centro horizontal de la pantalla
    public static short centerX;
    // Centro vertical del area de juego
    public static short centerY;
    /**
     * Top edge of the blue panel painted by drawPanelBackground and drawCorners. Several screens
     * put their text at panelTop + (320 - panelTop) / 5, which is 106 + 214 / 5 = 106 + 42 = 148
     * with this value.
     */
    public static int panelTop = 106;
    /**
     * Gap left under the soft-key labels, which are drawn at y = 320 - margin - font height.
     */
    private static int margin = 6;
    /**
     * Divides the line height when the dialog box is placed under panelTop. At 1 the box sits one
     * full line height, font height plus 4, below panelTop.
     */
    public static int scaleDivisor = 1;
    /**
     * Seeded from the clock at class load; randomBelow draws from it to pick timed-mode round
     * types.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Set at the start of every paint call and used by all the static draw helpers, so those
     * helpers only have a target while paint is running.
     */
    public static Graphics gfx;
    /**
     * Runs run(); the constructor starts it on both the normal path and the no-store error path.
     */
    private Thread loopThread;

    // Se pidio terminar el juego?
    public static boolean stopped;

    // Se esta pintando?
    public volatile boolean painting;

    // Se recibio el aviso de ocultar
    public static boolean hidden;

    // BD
    public static RecordStore store;

    // Estado actual, estado previo y subestado
    public static byte errorCode,
            previousState,
            subState;
    // Menus
    public static Scene scene;

    // Cadencia de animacion
    public static byte animTick;
    // manejo de campo de texto
    public static Dialog dialog;
    // maneja fuentes / estilos
    public static Font font;
    // Maneja textos largos
    public static Scroller scroller;
    /**
     * Language slot kept in the saved record. The value -1 means none has been chosen yet: the
     * constructor then loads slot 0 texts, and the end of the splash sends the player to language
     * choice in state 4 instead of the sound question.
     */
    public static byte selectedSlot;
    /**
     * Set in state 5: 1 when the key bits 0x8000 or 16 answer the question, and 0 for 0x4000 or
     * 32. Cover step 10 passes false to the SoundPlayer constructor when it is 1, and true
     * otherwise.
     */
    public static byte soundMode;
    // True: se ha producido un evento de teclado
    public static boolean inputReady;
    // Indica que teclas han sido pulsadas
    public static int pendingKeys;
    // Codigo de tecla apretada
    public static int lastKeyCode,
    // Accion de juego de la tecla
    lastGameAction;
    // Momento en que se termino el ultimo frame
    public static long lastFrameTime,
    // Tiempo de espera entre teclazos
    inputBlockUntil,
    // Momento en que empezo el estado actual
    stateStartTime,
    // Milisegundos de juego
    elapsedMs,
    // Momento en que comenzo el juego
    gameStartTime,
    // Momento en que se pauso el juego
    pauseStartTime;
    // Se pauso el juego?
    public static boolean paused;
    // Momento en que se mostro el texto
    public static long readyTime;
    // Ya se pueden leer teclas?
    public static boolean readyFlag;
    // Identificador del jugador en el servidor
    public static long playerId;
    /**
     * playerName is saved padded to ten chars. When it is empty, the first main-menu entry opens
     * name entry before the game can start. pendingName is copied back into playerName when name
     * entry is left with 0x4000, if it is not blank.
     */
    public static String playerName, pendingName;
    /**
     * tileSize is set to 32 by initConstants. It gives a play height of 320 - 32 = 288 and an
     * Effect width of 240 - 64 = 176, and it is the y of the pause menu in transition kind 1.
     */
    public static int tileSize,
            stage;
    /**
     * First two bytes of the saved record. saveVersion is -1 after a reset and becomes 0 when the
     * first name is stored from name entry, which was reached with previousState 14.
     */
    public static byte saveVersion, saveFlag;
    /**
     * Equals slotScores.length, which is 6. loadSave and resetOrSave loop up to it, while
     * writeRecord and countFlags use a literal 6.
     */
    public static int slotCount;
    /**
     * Best score per mode. Indexes 0..4 match round types 0..4 through currentMode, and index 5
     * takes timed-mode scores, following the recordScore calls in run.
     */
    public static int[] slotScores;
    /**
     * A value of 1 marks a best score that has not yet been sent to the ranking server.
     * recordScore sets it, countFlags counts it, and clearFlags resets it after the server's
     * reply.
     */
    public static byte[] slotFlags;
    /**
     * Subtracted from each row index in drawRankTable to shift the list of ranking rows up.
     */
    public static int scrollOffset;
    /**
     * Ranking table being viewed, 0..5, stepped with wrap-around in sub-state 6. It is sent as
     * field "f" and picks the header label and its two neighbours in drawRankTable.
     */
    public static int selectedIndex;
    /**
     * Rows parsed in sub-state 5, four strings each. Column 1 is compared with playerId to
     * highlight the player's row; columns 0, 2 and 3 are drawn at x 60, 70 and 190.
     */
    public static String[][] rankings;
    /**
     * Cleared to "" before each request; the ranking sub-states do nothing until it becomes
     * non-blank, then parse it.
     */
    public static String inputBuffer;
    public static RequestTask requestTask;
    public static Thread requestThread;
    /**
     * Whether the dialog cursor is shown this frame. updateBlink toggles it in states 17 and 18,
     * and the draw calls pass it to dialog.draw.
     */
    public static boolean blinkOn;
    public static long blinkTime;
    /**
     * Help page index, 0..7. Stepping below 0 or above 7 in state 11 leaves help through
     * nextLevel.
     */
    public static int menuCursor;
    /**
     * Picture choice in state 12, wrapping over 0..3; it indexes serverUrls, statusLabels and the
     * picture resource name.
     */
    public static byte pictureIndex;
    /**
     * Scroll position that scrollLevels moves 2 per tick. It is reset to 241, one past the
     * 240-pixel width, whenever the picture changes or the label has fully passed 0.
     */
    public static int cursorY;

    public static Image splashA, splashB, coverImage, menuBarImage, titleImage, lifeImage;
    /**
     * Built at cover step 10 in prepareState, so menu music and every sound call after the cover
     * depend on that step having run.
     */
    public static SoundPlayer sound;

    /**
     * Round time handed to startRound. beginRound sets it to 1000 for each new game; later rounds
     * take their time from game.getRoundTime.
     */
    private long roundTime;

    // numero de vidas
    private short lives;

    /**
     * Set by the sound menu in state 20, where selection 0 turns it off. It is passed to each new
     * round, and in nextRound it decides whether missCount is halved.
     */
    public static boolean musicOn = true;

    /**
     * Passed to startRound; beginRound resets it to 0 and nothing shown here raises it.
     */
    private int roundCount;
    /**
     * The running round. It is created by number in startRound or replaceRound, then updated and
     * drawn each frame in state 0 and disposed when play ends.
     */
    private GameScreen game;

    /**
     * Round type last started, 0..4. It chooses the score slot when lives run out, the type
     * restarted after a lost life, and the type that nextRound must not repeat.
     */
    private int currentMode;

    /**
     * Selection made on the game-choice screen (state 9). The sound menu uses it to start that
     * game through beginRound, or to restore the highlighted entry when going back.
     */
    private int savedState;
    /**
     * Number of rows asked of the server as field "np"; drawRankTable also pads the table with
     * placeholder rows up to this count.
     */
    public static byte rankSlots = 5;

    /**
     * Border images loaded by loadBorders and drawn clipped by drawFrame and drawCorners; the
     * transitions reload them each time.
     */
    private static Image borderCorner;
    private static Image borderVertical;
    private static Image borderHorizontal;
    /**
     * True while rounds are swapped for a random other type every 20 seconds; the final score then
     * goes to slot 5.
     */
    public static boolean timedMode = false;
    /**
     * Difficulty passed to each new timed-mode round. nextRound raises it by one up to 20 and
     * halves it when music is off; it is reset to 0 when the last life is lost.
     */
    private int missCount = 0;

    /**
     * Moment of the last failure; sub-state 100 waits until 3000 ms have passed since it.
     */
    private long transitionTime;
    /**
     * Appended between asterisks to the exception text when drawing the play screen throws.
     */
    public static String errorDetail;

    /**
     * Opens the store, loads the save and the texts for the saved slot, runs initGame, shows this
     * canvas and starts the loop thread. GameMIDlet.enPausa is set before the thread starts, so
     * run and paint stay idle until resumeGame clears it.
     */
    public GameScreen2() {
        setFullScreenMode(true);

        // Abre la BD
        initBD();

        // Without a record store, only the slot 0 texts and the loop thread are started, so the
        // error shows and a key closes the application.
        if (store == null) {
            // Mensaje de error: No se pudo crear o acceder a la BD
            errorCode = 91;
            // Slot 0 texts are still loaded on the error path because paint case 91 draws
            // errorTexts 0..2.
            loadTexts(0);
            loopThread = new Thread(this);
            loopThread.start();
            return;
        }

        // Six entries: five round types plus the timed mode. The arrays must exist before loadSave
        // fills them or resetOrSave clears them.
        slotScores = new int[6];
        slotCount = slotScores.length;
        slotFlags = new byte[6];
        loadSave();
        if (selectedSlot == -1)
            loadTexts(0);
        else
            loadTexts(selectedSlot);
        initGame();
        Display.getDisplay(GameMIDlet.midlet).setCurrent(this);
        GameMIDlet.enPausa = true;
        loopThread = new Thread(this);
        loopThread.start();

    }

    /**
     * Called to show the game. Only when the pause flag is set does it clear the flag and make
     * this canvas current; it repaints in both cases.
     */
    public final void resumeGame() {
        if (GameMIDlet.enPausa) {
            GameMIDlet.enPausa = false;
            Display.getDisplay(GameMIDlet.midlet).setCurrent(this);
        }
        repaint();


    }


    /**
     * Marca que la pantalla se oculto
     */
    public final void hideNotify() {
        // run drops pending key bits on its next tick after this, so a key still recorded while
        // the canvas was hidden is not acted on when it returns.
        hidden = true;
    }


    public final void showNotify() {
    }


    /**
     * Inicia o crea la base de datos de registros persistentes
     */
    private static void initBD() {
        // Leaves store null when the record store cannot be opened or created, which the
        // constructor checks.
        store = openDB("ConfigWatch");
    }

    /**
     * Opens the named record store, creating it when missing. Any RecordStoreException is
     * swallowed and null is returned instead.
     */
    private static RecordStore openDB(String nombre){
        RecordStore bd = null;

        try {
            // get/create record store
            bd = RecordStore.openRecordStore(nombre, true);
        } catch (RecordStoreException ex) {
        }

        return bd;
    }


    /**
     * With reset true, puts every saved field back to its start value and writes with force, which
     * adds a new record. With reset false it only rewrites an existing record, and writes nothing
     * if there is none.
     */
    private static void resetOrSave(boolean reset){
        if (reset) {
            saveVersion = -1;
            saveFlag = 0;
            selectedSlot = -1;
            playerId = 0L;
            playerName = "";
            for ( int i = 0 ; i < slotCount ; i++ )
                slotScores[i] = 0;
            for ( int i = 0 ; i < 6 ; i++ )
                slotFlags[i] = 0;
        }
        writeRecord(reset);
    }


    /**
     * Rewrites the saved record with the current fields. When no record exists yet, writeRecord
     * returns 0 without writing.
     */
    private static void updateRecord(){
        writeRecord(false);
    }


    /**
     * Carga las puntuaciones salvadas en la BD
     */
    private static void loadSave() {

        // The layout read here must match writeRecord: saveVersion, saveFlag and selectedSlot
        // bytes, the playerId long, ten name chars, slotCount ints and six flag bytes. With no
        // record, resetOrSave(true) creates one with defaults. A full-store exception is ignored,
        // and any other failure sets state 90.
        try {
            // Guarda todos los registros de la BD, en este caso, uno solo
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);

            // Only the first record returned by the enumeration is read.
            if (recordEnumeration.hasNextElement()) {
                // Si hay registros, identifica el registro
                int recordId = recordEnumeration.nextRecordId();
                // guarda el tamaNo del registro a leer
                byte[] saveData = new byte[store.getRecordSize(recordId)];
                // obtiene el registro
                store.getRecord(recordId, saveData, 0);
                // lee los datos del registro
                ByteArrayInputStream byteArray = new ByteArrayInputStream(saveData);
                DataInputStream input = new DataInputStream(byteArray);

                saveVersion = input.readByte();
                saveFlag = input.readByte();
                selectedSlot = input.readByte();
                playerId = input.readLong();

                StringBuffer name = new StringBuffer(10);

                // Exactly ten chars are read because writeRecord pads the name with spaces to ten;
                // trim then strips that padding.
                for (int i = 0; i < 10; i++)
                    name.append(input.readChar());

                playerName = name.toString().trim();
                for ( int i = 0 ; i < slotCount ; i++ )
                    slotScores[i] = input.readInt();

                for (int i = 0; i < 6; i++)
                    slotFlags[i] = input.readByte();

                // El archivo de guardado no existe, o esta vacio
            } else {
                resetOrSave(true);
            }

        } catch (RecordStoreFullException recordStoreFullException) {
        } catch (Exception e) {
            errorCode = 90;
        }

    }

    /**
     * Almacena los valores de las puntuaciones en la BD
     * Si el registro no existe lo crea, de lo contrario, reescribe los datos
     */
    private static int writeRecord(boolean force) {
        // Returns 0 without writing when no record exists and force is false. The bytes follow
        // loadSave's layout. A name of up to ten chars gives 3 + 8 + 10 * 2 + 6 * 4 + 6 = 61
        // bytes, since writeChars stores 2 bytes per char.
        try {
            // Guarda todos los registros de la BD, en este caso, uno solo
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);

            if (!recordEnumeration.hasNextElement() && !force) {
                return 0;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Construye la estructura de los datos a guardar
            DataOutputStream data = new DataOutputStream(out);

            data.writeByte(saveVersion);
            data.writeByte(saveFlag);
            data.writeByte(selectedSlot);
            data.writeLong(playerId);
            int i = playerName.length();
            data.writeChars(playerName);
            // i starts at the name length, so only the missing places up to ten get a space; a
            // 4-char name gets 6.
            for ( ; i < 10 ; i++ )
                data.writeChar(' ');

            for ( i = 0 ; i < 6 ; i++ )
                data.writeInt(slotScores[i]);

            for ( i = 0 ; i < 6 ; i++ )
                data.writeByte(slotFlags[i]);

            // convierte los datos a formato de bytes
            byte[] stream = out.toByteArray();

            // Si el registro ya existe, se reescriben los datos
            int recordId;
            // Without force, the first enumerated record is overwritten and its id returned. With
            // force, a new record is added and 0 is returned.
            if (!force) {
                // Obtiene el identificador del registro
                recordId = recordEnumeration.nextRecordId();
                store.setRecord(recordId, stream, 0, stream.length);
            } else {
                recordId = 0;
                // Genera un nuevo registro y salva los datos
                store.addRecord(stream, 0, stream.length);
            }

            return recordId;

            // No se pudo salvar, error
        } catch (Exception e) {
            // Any stream or store failure sets state 90, which paint shows as the error screen;
            // the loop ends on the next key.
            errorCode = 90;
        }
        return 0;
    }

    /**
     * Maquina de estados de la aplicacion. Invoca a los metodos pertinentes
     * en funcion de estos estados.
     *
     */
    public final void run() {
        // Loops until stopped is set by the exit prompt, a successful openUrl or a key in states
        // 90 and 91; then the MIDlet is destroyed.
        stopped = false;


        while (!stopped) {

            // Pausa
            if (GameMIDlet.enPausa) {
                // While the MIDlet pause flag is set, nothing is updated or painted and the check
                // repeats at once.
                continue;
            }

            long now = System.currentTimeMillis();
            // Caps the loop at one frame per 50 ms. For example, if 30 ms have passed since the
            // last frame it sleeps 20 ms, then re-checks the clock before doing the frame.
            if ( 50L > now - lastFrameTime ) {
                sleep(50L - (now - lastFrameTime));
                continue;
            } else
                lastFrameTime = now;

            advanceAnim();

            // State 0 is play. Within it, subState 0 starts the round, 1 runs it, 2 is the pause
            // menu over the game, and 100 is the 3-second wait after a failure.
            if (errorCode == 0) {
                // Obtiene el tiempo de juego
                if (subState != 0 && !paused)
                    elapsedMs = System.currentTimeMillis() - gameStartTime;


                if (subState == 1) {
                    game.update();
                    if (game.getStatus() == 1) {
                        // Falla
                        sound.play((byte) 2);
                        subState = 100;
                        transitionTime = System.currentTimeMillis();
                    }
                    else if (timedMode) {
                        // In timed mode the round is swapped for a different random type once
                        // elapsedMs reaches 20 000. Because nextRound restarts the timer, each
                        // timed round gets its own 20 seconds.
                        if (elapsedMs >= 20000L) {
                            nextRound(musicOn, game.getRoundTime(), game.getScore());
                        }
                    }

                    if (inputReady) {
                        // ===== juego =====

                        if ( pendingKeys == 0 )
                            resetInput();

                        else if ( pendingKeys == 0x200 && pendingKeys == 0x200 ) {
                            // A lone 0x200 press does nothing during play apart from being
                            // dropped.
                            pendingKeys = 0;

                        } else if ( (pendingKeys & 0x1FF) > 0 ) {
                            // ------------ Direcciones --------------
                            if ((pendingKeys & 4) > 0) {
                                // Only the first set direction bit is passed on, in the order 4,
                                // 0x10, 0x20, 0x80, as handleKey codes 3, 2, 1 and 0.
                                game.handleKey(3);
                            }else if ((pendingKeys & 0x10) > 0) {
                                game.handleKey(2);
                            }else if ((pendingKeys & 0x20) > 0) {
                                game.handleKey(1);
                            } else if ((pendingKeys & 0x80) > 0) {
                                game.handleKey(0);
                            }

                            if ((pendingKeys & 2) > 0) {
                                // The other keys are passed as their number-key codes: bit 2 as
                                // 49, 0x40 as 55, 8 as 51 and 0x100 as 57, matching keyToMask.
                                // Only one of each pair is sent per frame.
                                game.handleKey(49);
                                clearKeyBits(2);
                            }else if ((pendingKeys & 0x40) > 0) {
                                game.handleKey(55);
                                clearKeyBits(64);
                            }

                            if ((pendingKeys & 8) > 0) {
                                game.handleKey(51);
                                clearKeyBits(8);
                            }else if ((pendingKeys & 0x100) > 0) {
                                game.handleKey(57);
                                clearKeyBits(256);
                            }

                            // Sound 5 plays for every frame that handled any of the low key bits.
                            sound.play((byte) 5);
                        }
                        else if ( pendingKeys == 0x8000 ) {
                            System.out.println("SOFT 1");
                            pendingKeys = 0;
                        }
                        // ---------------- Interrupcion: Jugador menu ---------
                        else if ( pendingKeys == 0x4000 ) {
                            // The 0x4000 soft key pauses play. The timer stops and transition kind
                            // 1 sets up a two-entry menu at subState 2 while errorCode stays 0, so
                            // the round keeps being drawn under it.
                            pauseTimer();
                            transition((byte) 1, (byte) 2, (short) 2, (byte) 0);
                            System.currentTimeMillis();
                            pendingKeys = 0;
                        }
                        // Whatever branch ran, the keys are consumed once per frame.
                        pendingKeys = 0;
                    }
                } else if (subState == 100) {
                    // Pasaron 3 seg desde la falla?
                    if (System.currentTimeMillis() - transitionTime >= 3000L) {
                        // After the wait a life is lost. At zero lives the score goes to slot 5 in
                        // timed mode or to the current mode's slot, the record is saved, the round
                        // is freed and the main menu is shown. Otherwise the same GameScreen
                        // object is restarted without being recreated.
                        if ( --lives <= 0 ) {
                            // No tiene mas vidas, puntuacion final
                            missCount = 0;
                            if (timedMode) {
                                recordScore((byte) 5, game.getScore());
                            } else {
                                recordScore((byte) currentMode, game.getScore());
                            }
                            updateRecord();
                            game.dispose();
                            loadTitle();
                            transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                        } else {
                            startRoundDefault(currentMode, game.isSoundOn(), game.getRoundTime());
                        }

                    }
                } else if (subState == 0) {
                    // First frame of play: switch to running, start the game clock, and drop any
                    // key pressed while the round was being set up.
                    setSubState((byte) 1);
                    // Obtiene el tiempo inicial
                    startTimer();
                    resetInput();
                } else if (subState == 2) {
                    if (inputReady) {
                        if ( pendingKeys == 0 )
                            resetInput();
                        // Menu de pausa
                        else if ( pendingKeys == 0x200 ) {
                            // Pause menu entries: 0 resumes and moves the clock start past the
                            // pause; 1 calls startLevel and stays in the menu; 2 opens help at
                            // page 0; 3 frees the round and returns to the main menu. Help is
                            // entered with previousState 0, so nextLevel comes back to this pause
                            // menu.
                            switch ( Scene.selection ) {
                                case 0:
                                    // reanudar
                                    setSubState((byte) 1);
                                    resumeTimer();
                                    break;
                                case 1:
                                    startLevel();
                                    break;
                                case 2:
                                    menuCursor = 0;
                                    showLevelCard(menuCursor);
                                    loadTitle();
                                    break;
                                case 3:
                                    // menu principal
                                    game.dispose();
                                    loadTitle();
                                    transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                                    break;
                                default:
                                    break;
                            }
                        } else if ( pendingKeys == 4 )
                            scene.move(2, 0);
                        else if ( pendingKeys == 128 )
                            scene.move(3, 0);

                        pendingKeys = 0;
                    }
                }
            } else if (errorCode == 14) {
                // Keys are ignored until more than 1000 ms after readyTime, so a key held from the
                // previous screen is not taken as an answer.
                if (!readyFlag && System.currentTimeMillis() - readyTime > 1000L)
                    readyFlag = true;

                if (readyFlag && inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 4 )
                        scroller.scrollUp();
                    else if ( pendingKeys == 128 )
                        scroller.scrollDown();
                    else if ( pendingKeys == 0x8000 || pendingKeys == 0x200 ) {
                        // Leaving state 14 with 0x8000 or 0x200 goes to play, with the borders
                        // reloaded and subState 0 starting the round.
                        setState((byte) 0);
                        loadBorders();
                        setSubState((byte) 0);
                    }
                    pendingKeys = 0;
                }
            } else if (errorCode == 15) {
                if (!readyFlag && System.currentTimeMillis() - readyTime > 1000L)
                    readyFlag = true;

                if (readyFlag && inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 4 )
                        scroller.scrollUp();
                    else if ( pendingKeys == 128 )
                        scroller.scrollDown();
                    else if (pendingKeys == 0x200 || pendingKeys == 0x4000) {
                        // Leaving state 15 frees the borders, reloads the title image and shows
                        // the main menu with the first entry selected.
                        unloadBorders();
                        loadTitle();
                        transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                        Scene.selection = 0;
                    }
                    pendingKeys = 0;
                }
            } else if (errorCode == 1) {
                // Splash states 1 and 2 end after 3000 ms, or after 500 ms once a key has set
                // inputReady. For example, a key at 200 ms ends the splash at the next tick past
                // 500 ms. inputReady is not cleared here, so it can also shorten the next splash
                // unless keyReleased clears it.
                long t= System.currentTimeMillis() - stateStartTime;
                if ( (inputReady && 500L < t) || 3000L < t ) {
                    errorCode++;
                    pendingKeys = 0;
                    stateStartTime = System.currentTimeMillis();
                }

            } else if (errorCode == 2) {
                long t= System.currentTimeMillis() - stateStartTime;
                if ( (inputReady && 500L < t) || 3000L < t ) {
                    errorCode++;
                    pendingKeys = 0;
                    stateStartTime = System.currentTimeMillis();
                }
            } else if (errorCode == 3) {
                long t= System.currentTimeMillis() - stateStartTime;
                if ( (inputReady && 500L < t) || 3000L < t ) {
                    // State 3 has no paint case. It frees the splash images, then opens language
                    // choice with slot 0 applied when no slot is saved; otherwise it goes to the
                    // sound question in state 5.
                    unloadSplash();
                    if (selectedSlot == -1) {
                        selectedSlot = 0;
                        selectSlot(selectedSlot);
                        transition((byte)2,(byte)4,(short)0,(byte)0);
                    }
                    else setState((byte) 5);
                    pendingKeys = 0;
                    subState = 0;
                    stateStartTime = System.currentTimeMillis();
                }
            } else if (errorCode == 4) {
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else
                        if ( pendingKeys == 0x200 || pendingKeys == 0x8000 ) {
                        // The chosen language entry becomes the saved slot. selectSlot saves it
                        // and reloads the texts before the sound question is shown.
                        selectedSlot = (byte)Scene.selection;
                        selectSlot(selectedSlot);
                        setState((byte) 5);
                    } else
                        if ( pendingKeys == 4 )
                        scene.move(2, 0);
                    else
                        if ( pendingKeys == 128 )
                        scene.move(3, 0);

                    pendingKeys = 0;
                }
            }
            else if (errorCode == 20) {
                // ------------ Opcion de sonido --------
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 0x200 || pendingKeys == 0x8000 ) {
                        // Selection 0 turns music off and any other entry turns it on; beginRound
                        // then starts the game chosen in state 9. Going back returns to state 9
                        // with that choice highlighted again.
                        if (Scene.selection == 0){
                            musicOn = false;
                        } else musicOn = true;
                        beginRound(savedState);
                    } else if ( pendingKeys == 0x4000 ) {
                        // Regresa
                        transition((byte) 0, (byte) 9, (short) 4, (byte) 0);
                        Scene.selection = savedState;
                    } else if ( pendingKeys == 4 )
                        scene.move(2, 0);
                    else if ( pendingKeys == 128 )
                        scene.move(3, 0);
                    pendingKeys = 0;
                }
            } else if ( errorCode == 5) {
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 0x8000 || pendingKeys == 0x4000 ||
                            pendingKeys == 16 || pendingKeys == 32) {
                        // The two soft keys, or bits 16 and 32, answer the sound question. The
                        // cover then loads step by step in state 6, starting from subState 0.
                        if (pendingKeys == 0x8000 || pendingKeys == 16)
                            soundMode = 1;
                        if (pendingKeys == 0x4000 || pendingKeys == 32)
                            soundMode = 0;
                        subState = 0;
                        loadCover();
                        transition((byte) 0, (byte) 6, (short) 1, (byte) 0);
                        stateStartTime = System.currentTimeMillis();
                    }
                    pendingKeys = 0;
                }
            } else if (errorCode == 6) {
                // While loading the cover, prepareState runs with subState 0, 1, 2 and so on. Each
                // true step calls Effect.advance(10), eleven times in all, until step 11 returns
                // false. Menu music starts only then, after step 10 has built the SoundPlayer. At
                // subState -1 any key opens the main menu.
                if (subState == -1) {
                    if (inputReady) {
                        subState = 0;
                        setState((byte) 7);
                        unloadCover();
                        loadTitle();
                        pendingKeys = 0;
                    }
                } else {
                    if ( prepareState(subState) ) {
                        Effect.advance((byte)10);
                        subState++;
                    } else {
                        sound.playLooped((byte) 0, true);
                        setSubState((byte)-1);
                        pendingKeys = 0;
                    }
                }
            } else if (errorCode == 7) {
                // menu principal
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else
                        if ( pendingKeys == 0x200 ) {
                        switch ( Scene.selection ) {
                            // Si no hay un nombre de jugador, pide uno
                            case 0:
                                // With no saved name, name entry opens first. Setting state 14 and
                                // then 17 leaves previousState at 14, which tells state 17 that
                                // this is the first registration.
                                if ( playerName.equals("") ) {
                                    showNameEntry();

                                    setState((byte) 14);
                                    setState((byte) 17);
                                } else {
                                    // With a name already saved, the game-choice screen opens with
                                    // four entries.
                                    transition((byte) 0, (byte) 9, (short) 4, (byte) 0);
                                }
                                break;
                            case 1:
                                transition((byte) 0, (byte) 8, (short) 3, (byte) 0);
                                break;

                            case 2:
                                // Opens the local score table in state 10; its 0x8000 key leads on
                                // to the online ranking.
                                loadBorders();
                                setState((byte) 10);
                                break;
                            case 3:
                                // Help opens from the main menu with previousState 7, so leaving
                                // it through nextLevel returns here with entry 3 selected.
                                menuCursor = 0;
                                showLevelCard(menuCursor);
                                break;
                            case 4:
                                // Muestra la pantalla de bienvenida al ranking
                                showRankIntro();
                                break;

                            case 5:
                                System.currentTimeMillis();
                                // Creditos
                                showCredits();
                                break;
                            case 6:
                                showExitPrompt();
                                break;
                            default:
                                break;
                        }

                    } else
                        if ( pendingKeys == 4 )
                        scene.move(2, 0);
                    else
                        if ( pendingKeys == 128 )
                        scene.move(3, 0);
                    else if ( pendingKeys == 0x4000 ) {
                        // The 0x4000 soft key also opens the exit prompt; restoreState returns
                        // here if the player declines.
                        showExitPrompt();
                    }
                    pendingKeys = 0;
                }
            } else if (errorCode == 8) {
                // menu de opciones
                if (inputReady) {
                    // Options entries: 0 calls startLevel; 1 steps to the next language slot; 2
                    // edits the name with previousState 8; 3 returns to the main menu with entry 1
                    // selected and frees the life image.
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 0x200 ) {
                        switch ( Scene.selection ) {
                            case 0:
                                startLevel();
                                break;
                            case 1:
                                cycleSlot();
                                break;
                            case 2:
                                showNameEntry();
                                break;
                            case 3:
                                transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                                Scene.selection = 1;
                                unloadLife();
                                break;
                            default:
                                break;
                        }
                    }
                    else if ( pendingKeys == 4 )
                        scene.move(2, 0);
                    else if ( pendingKeys == 128 )
                        scene.move(3, 0);
                    pendingKeys = 0;
                }
            } else if (errorCode == 9) {
                if (inputReady) {
                    // seleccion de juego
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 4 )
                        scene.move(2, 0);
                    else
                        if ( pendingKeys == 128 )
                        scene.move(3, 0);
                    else
                        if ( pendingKeys == 0x4000 ) {
                        loadTitle();
                        transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                        Scene.selection = 0;
                    } else if ( pendingKeys == 0x200 || pendingKeys == 0x8000) {
                        // The life image is loaded here because drawHud needs it once play starts.
                        // savedState keeps the choice, and the sound menu in state 20 is shown
                        // next with five entries. Selection 5 later starts the timed mode in
                        // beginRound.
                        loadLife();
                        savedState = Scene.selection;
                        transition(
                                (byte) 0,
                                (byte) 20,
                                (short) 5,
                                (byte) 0);
                    }

                    pendingKeys = 0;
                }
            } else if (errorCode == 10) {
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else
                        if ( pendingKeys == 0x8000 ) {
                        // 0x8000 opens the online ranking from sub-state 0; 0x4000 returns to the
                        // main menu with entry 2 selected.
                        setSubState((byte) 0);
                        setState((byte) 16);
                    } else if( pendingKeys == 0x4000 ) {
                        transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                        Scene.selection = 2;
                    }
                    pendingKeys = 0;
                }
            }
            // Ranking en linea
            else if (errorCode == 16) {
                // Online ranking steps: 0 registers the player when playerId is 0; 1 waits for the
                // new id; 2 sends the flagged scores; 3 waits for how many were accepted; 4 asks
                // for table selectedIndex; 5 parses it; 6 shows it; 20 shows errorTitle.
                if (subState == 0) {
                    if (playerId == 0L) {
                        inputBuffer = "";
                        // Requests are passed as rows of name and value; registration sends only
                        // the trimmed player name, as request type 0.
                        String[][] data = new String[1][2];
                        data[0][0] = "n";
                        data[0][1] = playerName.trim();

                        requestTask = new RequestTask(GameMIDlet.midlet, data,
                                (byte) 0, 0, font);
                        requestThread = new Thread(requestTask);
                        requestThread.start();
                        // The request object is made the current displayable while its thread
                        // runs, so this canvas stays hidden until something makes it current
                        // again.
                        GameMIDlet.display.setCurrent(requestTask);
                        setSubState((byte) 1);
                    } else
                        setSubState((byte) 2);
                } else if (subState == 1) {
                    // esperando respuesta del servidor
                    if (!isBlank(inputBuffer)) {
                        try {
                            // A reply that is not an integer lands in the catch and shows
                            // errorTitle in sub-state 20.
                            playerId = Integer.parseInt(inputBuffer);

                            updateRecord();
                            setSubState((byte) 2);
                        } catch (Exception e) {
                            scroller.setText(errorTitle, (short) 25, centerY,
                                    (short) 15, (short) 190,
                                    (short) (playHeight - 15));
                            setSubState((byte) 20);
                        }
                    }
                } else if (subState == 2) {
                    // enviar resultados al servidor
                    int flags = countFlags();

                    if (flags > 0) {
                        inputBuffer = "";
                        // Three header rows plus two per flagged slot. With two flagged slots that
                        // makes 3 + 4 = 7 rows: "p", "g", "nf", then "f0" and "t0", "f1" and "t1",
                        // holding each slot number and its score.
                        String[][] data = new String[3+(flags<<1)][2];
                        data[0][0] = "p";
                        data[0][1] = "" + playerId;
                        data[1][0] = "g";
                        data[1][1] = "WAT";
                        data[2][0] = "nf";
                        data[2][1] = ""+flags;
                        int j = 0;
                        for (int i = 0; i < 6; i++) {
                            if (slotFlags[i] == 1) {
                                // cada resultado ocupa dos filas: juego y puntaje
                                data[3 + (j << 1)][0] = new StringBuffer()
                                        .append('f').append(j).toString();
                                data[3 + (j << 1)][1] = i + "";
                                data[4 + (j << 1)][0] = "t" + j;
                                data[4 + (j << 1)][1] = slotScores[i] + "";
                                j++;
                            }
                        }
                        requestTask = new RequestTask(GameMIDlet.midlet, data,
                                (byte) 1, 0, font);
                        requestThread = new Thread(requestTask);
                        requestThread.start();
                        GameMIDlet.display.setCurrent(requestTask);
                        setSubState((byte) 3);
                    } else {
                        // With nothing left to send, the flow moves straight to fetching the first
                        // ranking table.
                        selectedIndex = 0;
                        setSubState((byte) 4);
                    }
                } else if (subState == 3) {
                    // esperando respuesta del servidor
                    if (!isBlank(inputBuffer)) {
                        try {
                            // A reply n of 0 or more clears n flags and goes back to sub-state 2
                            // to send what remains. A negative reply clears -n flags and shows the
                            // error. For example, -1 with two flags set clears the lower-numbered
                            // slot's flag only.
                            int n = Integer.parseInt(inputBuffer);

                            if (n < 0) {
                                // Elimina n marcas y muestra el error
                                n *= -1;
                                clearFlags(n);
                                scroller.setText(errorTitle, (short) 25, centerY,
                                        (short) 15, (short) 190,
                                        (short) (playHeight - 15));
                                setSubState((byte) 20);
                            } else {
                                // elimina la cantidad de marcas
                                clearFlags(n);
                                setSubState((byte) 2);
                            }
                        } catch (Exception e) {
                            scroller.setText(errorTitle, (short) 25, centerY, (short) 15,
                                    (short) 190, (short) (playHeight - 15));
                            setSubState((byte) 20);
                        }
                        repaint();
                    }
                } else if (subState == 4) {
                    // pide la tabla de posiciones
                    inputBuffer = "";
                    // Five fields ask for table selectedIndex with rankSlots rows, as request type
                    // 2.
                    String[][] data = new String[5][2];
                    data[0][0] = "p";
                    data[0][1] = "" + playerId;
                    data[1][0] = "g";
                    data[1][1] = "WAT";
                    data[2][0] = "n";
                    data[2][1] = "" + playerName.trim();
                    data[3][0] = "f";
                    data[3][1] = "" + selectedIndex;
                    data[4][0] = "np";
                    data[4][1] = "" + rankSlots;

                    requestTask = new RequestTask(GameMIDlet.midlet, data,
                            (byte) 2, 0, font);
                    requestThread = new Thread(requestTask);
                    requestThread.start();
                    GameMIDlet.display.setCurrent(requestTask);
                    setSubState((byte) 5);
                } else if (subState == 5) {
                    // esperando respuesta del servidor
                    if (!isBlank(inputBuffer)) {
                        try {
                            // obtiene cantidad de registros
                            int n = Integer.parseInt(inputBuffer.substring(0,
                                    inputBuffer.indexOf("&")));
                            inputBuffer = inputBuffer.substring(inputBuffer
                                    .indexOf("&")
                                    + 1);
                            // asigna espacio a datos
                            rankings = new String[n][4];
                            for (int i = 0; i < n; i++) {
                                rankings[i][0] = inputBuffer.substring(0,
                                        inputBuffer.indexOf("&"));
                                inputBuffer = inputBuffer.substring(inputBuffer
                                        .indexOf("&") + 1);
                                rankings[i][1] = inputBuffer.substring(0,
                                        inputBuffer.indexOf("&"));
                                inputBuffer = inputBuffer.substring(inputBuffer
                                        .indexOf("&") + 1);
                                rankings[i][2] = inputBuffer.substring(0,
                                        inputBuffer.indexOf("&"));
                                inputBuffer = inputBuffer.substring(inputBuffer
                                        .indexOf("&") + 1);
                                rankings[i][3] = inputBuffer.substring(0,
                                        inputBuffer.indexOf("&"));
                                inputBuffer = inputBuffer.substring(inputBuffer
                                        .indexOf("&") + 1);
                            }
                            setSubState((byte) 6);
                        } catch (Exception e) {

                            scroller.setText(errorTitle, (short) 25, centerY, (short) 15,
                                    (short) 190, (short) (playHeight - 15));
                            setSubState((byte) 20);
                        }
                    }
                } else if (subState == 6) {
                    // despliega tabla de posiciones
                    if (inputReady) {
                        if (pendingKeys == 0)
                            resetInput();
                        else if (pendingKeys == 16) {
                            // Keys 16 and 32 step through tables 0..5 with wrap-around and fetch
                            // the new table. 0x8000 returns to the score table, and 0x4000 goes to
                            // the main menu with entry 2 selected.
                            if (selectedIndex > 0)
                                selectedIndex -= 1;
                            else
                                selectedIndex = 5;
                            setSubState((byte) 4);
                        } else if (pendingKeys == 32) {
                            if (selectedIndex < 5)
                                selectedIndex += 1;
                            else
                                selectedIndex = 0;
                            setSubState((byte) 4);
                        } else if (pendingKeys == 0x8000) {
                            setSubState((byte) 0);
                            selectedIndex = 0;
                            setState((byte) 10);
                        } else if (pendingKeys == 0x4000) {
                            // Salir
                            transition((byte) 0, (byte) 7,
                                    (short) 1, (byte) 0);
                            Scene.selection = 2;
                        }
                        pendingKeys = 0;
                    }
                } else if (subState == 20) {
                    // despliega error
                    if (inputReady) {
                        if (pendingKeys == 0)
                            resetInput();
                        else if (pendingKeys == 4)
                            scroller.scrollUp();
                        else if (pendingKeys == 128)
                            scroller.scrollDown();
                        else if (pendingKeys == 0x8000) {
                            // From the error screen, 0x8000 goes back to the score table with the
                            // ranking reset to sub-state 0; 0x4000 goes to the main menu.
                            setSubState((byte) 0);
                            setState((byte) 10);
                        } else if (pendingKeys == 0x4000) {
                            // Salir
                            transition((byte) 0, (byte) 7, (short) 1, (byte) 0);
                            Scene.selection = 2;
                        }
                        pendingKeys = 0;
                    }
                }
            } else if (errorCode == 18) {
                updateBlink();
                if (inputReady) {
                    if (pendingKeys == 0)
                        resetInput();
                    else if (pendingKeys == 0x8000) {
                        // 0x8000 starts an UploadTask with banners[1] only when the dialog text is
                        // exactly 9 characters; any other length leaves the screen as it is.
                        // 0x4000 returns to the state saved before state 18, and other keys go to
                        // the dialog.
                        String text = dialog.text;
                        if (text.length() == 9) {
                            // solo se envia un texto de 9 caracteres
                            Thread thr = new Thread(new UploadTask(
                                    banners[1], text));
                            thr.start();
                        }
                    } else if (pendingKeys == 0x4000) {
                        restoreState();
                    } else
                        dialog.handleKey(lastKeyCode, lastGameAction);
                    pendingKeys = 0;
                }
            } else if (errorCode == 17) {
                updateBlink();
                if (inputReady) {
                    if (pendingKeys == 0)
                        resetInput();
                    else if (pendingKeys == 0x8000) {
                        // A blank name is ignored and the dialog stays open. After saving,
                        // previousState 14 marks the first registration: saveVersion 0 is stored
                        // and game choice opens. previousState 8 goes back to options with
                        // previousState 7.
                        String name = dialog.text;

                        if (!isBlank(name)) {
                            // Graba el nombre
                            playerName = name;
                            updateRecord();
                            if (previousState == 14) {
                                // registro inicial
                                saveVersion = 0;
                                updateRecord();
                                transition((byte) 0,
                                        (byte) 9, (short) 4,
                                        (byte) 0);
                            } else if (previousState == 8) {
                                setState((byte) 7);
                                setState((byte) 8);
                            }
                        }
                    } else if (pendingKeys == 0x4000) {
                        // Cancelling keeps the saved name unless pendingName holds one. It returns
                        // to the main menu, or to options by way of state 7.
                        if (!isBlank(pendingName))
                            playerName = pendingName;
                        if (previousState == 14) {
                            setState((byte) 7);
                        } else if (previousState == 8) {
                            setState((byte) 7);
                            setState((byte) 8);
                        }
                    } else
                        dialog.handleKey(lastKeyCode, lastGameAction);
                    pendingKeys = 0;
                }
            } else if (errorCode == 11) {
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 4 )
                        scroller.scrollUp();
                    else if ( pendingKeys == 128 )
                        scroller.scrollDown();
                    else if (pendingKeys == 32) {
                        // Keys 32 and 0x4000 turn to the next page, 16 and 0x8000 to the previous
                        // one. Moving past page 7 or before page 0 calls nextLevel to leave help.
                        menuCursor++;
                        if (menuCursor < 8)
                            showLevelCard(menuCursor);
                        else
                            nextLevel();
                    } else if (pendingKeys == 16) {
                        menuCursor--;
                        if (menuCursor >= 0)
                            showLevelCard(menuCursor);
                        else
                            nextLevel();
                    } else if (pendingKeys == 0x8000) {
                        if (--menuCursor >= 0)
                            showLevelCard(menuCursor);
                        else
                            nextLevel();
                    } else if (pendingKeys == 0x4000) {
                        menuCursor++;
                        if (menuCursor < 8)
                            showLevelCard(menuCursor);
                        else
                            nextLevel();
                    }
                }
                // Cleared every tick in state 11, even when no key was read.
                pendingKeys = 0;
            } else if (errorCode == 12) {
                // The label scrolls every tick. Keys 16 and 32 change the picture with wrap-around
                // over 0..3 and restart the scroll. 0x200 and 0x8000 open the matching server URL,
                // and 0x4000 returns to the state saved before.
                scrollLevels();

                if (inputReady) {
                    if ( pendingKeys == 0)
                        resetInput();
                    else
                        if ( pendingKeys == 16 ) {
                        if (--pictureIndex < 0)
                            pictureIndex = 3;
                        cursorY = 241;
                        loadPicture();
                    } else
                        if ( pendingKeys == 32 ) {
                        if (++pictureIndex >= 4)
                            pictureIndex = 0;
                        cursorY = 241;
                        loadPicture();
                    } else
                        if ( pendingKeys == 0x200 ) {
                        openUrl(pictureIndex);
                    } else
                        if ( pendingKeys == 0x8000 ) {
                        openUrl(pictureIndex);
                    } else
                        if ( pendingKeys == 0x4000 ) {
                        unloadPicture();
                        restoreState();
                    }
                    pendingKeys = 0;
                }
            } else if (errorCode == 13) {
                // Keys 4 and 128 move the credits by 8 pixels; on every other tick the text
                // scrolls up 2 pixels by itself.
                boolean nondef = true;

                if (inputReady) {

                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 4 ) {
                        nondef = false;
                        moveScroller(3);
                    } else if ( pendingKeys == 128 ) {
                        nondef = false;
                        moveScroller(2);
                    } else if ( pendingKeys == 0x4000 ) {
                        restoreState();

                        pendingKeys = 0;
                    }
                }
                // desplazamiento automatico si no se movio a mano
                if (nondef)
                    scrollUp();
            } else if (errorCode == 19) {

                // 0x8000 ends the loop, which closes the application; 0x4000 returns to the screen
                // the prompt was opened from.
                if (inputReady) {
                    if ( pendingKeys == 0 )
                        resetInput();
                    else if ( pendingKeys == 0x8000 )
                        stopped = true;
                    else if ( pendingKeys == 0x4000 ) {
                        restoreState();
                        pendingKeys = 0;
                    }
                    pendingKeys = 0;
                }
            } else if ((errorCode == 90 || errorCode == 91) && inputReady) {
                // On either error screen, any key ends the loop and the application.
                stopped = true;
            }

            if (hidden) {
                pendingKeys = 0;
                hidden = false;

            }

            // serviceRepaints waits until the queued paint has run, so each frame is drawn before
            // the next update begins.
            repaint();
            serviceRepaints();
        }
        GameMIDlet.midlet.destroyApp(true);
    }

    /**
     * Shows help page pic in the scroller at y 148 with the default panelTop, and enters state 11.
     * setState only stores previousState when the state changes, so turning pages inside state 11
     * keeps the screen that opened help as previousState.
     */
    private static void showLevelCard(int pic) {
        final short h = (short)(font.getHeight()+4);

        scroller.setText(levelNames[pic], (short)10,
                (short)(panelTop + (320 - panelTop) / 5),
                h, (short)220, (short)-1);
        loadBorders();
        setState((byte) 11);
    }

    /**
     * Puts the exit prompt text in the scroller at panelY and enters state 19. The state it came
     * from is kept for restoreState if the player declines.
     */
    private static void showExitPrompt(){
        scroller.setTextWithOptions(bannerTexts[0], (short)10, panelY, (short)(font.getHeight()+4),
                (short)220, (short)-1, 0, true);
        setState((byte) 19);
    }

    /**
     * Starts a new game from the sound menu with 3 lives, round count 0 and round time 1000, after
     * freeing the title image and saving the record. which 5 starts timed mode; any other value
     * starts that round type.
     */
    private void beginRound(int which) {
        unloadTitle();
        lives = 3;
        roundCount = 0;
        roundTime = 1000L;
        updateRecord();
        if (which == 5) {
            startTimedRound();
        } else {
            timedMode = false;
            startRound(which, musicOn, roundTime, true, roundCount);
            setState((byte) 0);
            loadBorders();
            setSubState((byte) 0);
        }
    }

    /**
     * Restarts play after a lost life, reusing the current GameScreen object. subState 0 makes the
     * next tick restart the clock and drop pending keys.
     */
    private void startRoundDefault(int which, boolean sound, long time) {
        int roundType = which;
        startRound(roundType, sound, time, false, roundCount);
        setSubState((byte) 0);
    }

    /**
     * Starts the credits at y 321, just below the 320-pixel screen, so state 13 scrolls them up
     * into view; readyTime and readyFlag are reset.
     */
    private static void showCredits(){
        scroller.setText(titles[0], (short)10, (short)321, (short)(font.getHeight()+4),
                (short)220, (short)-1);
        readyTime = System.currentTimeMillis();
        readyFlag = false;
        setState((byte) 13);
    }

    /**
     * Places the dialog under panelTop, fills it with the current name, shows the cursor and
     * enters state 17. previousState becomes the caller's state, 7 or 8, which state 17 uses to
     * decide where to go next.
     */
    private static void showNameEntry(){
        // dialogo: nombre del jugador
        final short h = (short)(font.getHeight()+4);

        dialog.setup((short)10,
                (short) (panelTop + (h / scaleDivisor)),
                (short)4, (short)2, (short)-1,
                (short)10, (short)10, 0x000000, 0,
                true, 0xff0000, 0x156a, 10, (byte)0);
        scroller.setText(dialogTitle, (short)10,
                (short)(panelTop + (320 - panelTop) / 5),
                h, (short)220, (short)-1);
        dialog.setText(playerName);
        dialog.editing = true;
        dialog.activate();

        blinkOn = true;
        blinkTime = System.currentTimeMillis();
        setState((byte) 17);
    }

    /**
     * Shows the ranking intro text two pixels above the usual y, with a dialog under panelTop, and
     * enters state 18 with the cursor shown. The dialog's ninth argument here is 9 where name
     * entry passes 10.
     */
    private static void showRankIntro(){
        // muestra el mensaje de bienvenida al ranking
        final short h = (short)(font.getHeight()+4);

        scroller.setText(banners[0], (short)10,
                (short)(panelTop + (320 - panelTop) / 5 - 2),
                h, (short)220, (short)-1);
        loadBorders();
        dialog.setup((short)4,
                (short)(panelTop + (h / scaleDivisor)),
                (short)4, (short)2, (short)-1,
                (short)10, (short)10, 0x000000, 0,
                true, 0xff0000, 0x156a, 9, (byte)2);
        dialog.activate();
        dialog.editing = true;
        blinkOn = true;
        blinkTime = System.currentTimeMillis();
        setState((byte) 18);
    }

    /**
     * Keeps the cursor shown for just over 500 ms and hidden for just over 250 ms, a cycle of
     * about 750 ms measured from blinkTime.
     */
    private static void updateBlink() {
        if (blinkOn && System.currentTimeMillis() - blinkTime > 500L) {
            blinkOn = false;
            blinkTime = System.currentTimeMillis();
        } else if (!blinkOn && System.currentTimeMillis() - blinkTime > 250L) {
            blinkOn = true;
            blinkTime = System.currentTimeMillis();
        }
    }

    private static void scrollUp() {
        moveScroller(-1);
    }

    /**
     * Code 3 moves the text up 8, code 2 down 8 and code -1 up 2. y is then clamped between panelY
     * - scroller.height and 321. For example, text 300 pixels high stops at 160 - 300 = -140.
     */
    private static void moveScroller(int n) {
        short y = scroller.y;

        if (n == 3)
            y -= 8;
        else if (n == 2)
            y += 8;
        else if (n == -1)
            y -= 2;

        if (y > 321)
            y = 321;
        else if (y < panelY - scroller.height)
            y = (short)(panelY - scroller.height);
        scroller.y = y;
    }

    /**
     * Moves the label position 2 pixels left per tick and resets it to 241 once the whole label
     * width has passed 0. For example, a 60-pixel label resets when the position drops below -60.
     */
    private static void scrollLevels(){
        cursorY -= 2;
        if (cursorY + font.stringWidth(statusLabels[pictureIndex]) < 0)
            cursorY = 241;
    }

    private static int countFlags() {
        int n = 0;

        for (int i = 0; i < 6; i++)
            if (slotFlags[i] == 1)
                n++;
        return n;
    }

    /**
     * Clears the first n set flags in slot order, then saves. Because the counter is tested after
     * each decrement, n of 0 or less never reaches zero, and every set flag is cleared.
     */
    private static void clearFlags(int n) {
        for (int i = 0; i < 6; i++)
        if (slotFlags[i] == 1) {
            slotFlags[i] = 0;
            if (--n == 0)
                break;
        }
        updateRecord();
    }

    /**
     * previousState is only replaced when the state actually changes, so repeated calls with the
     * current state keep the older return point. System.gc runs on every call.
     */
    private static void setState(byte state) {
        System.gc();

        if (state != errorCode) {
            previousState = errorCode;
            errorCode = state;
        }
    }

    /**
     * Goes back one level only. previousState is left as it was, so a second restore returns to
     * the same state.
     */
    private static void restoreState() {
        errorCode = previousState;
    }

    private static void setSubState(byte s) {
        subState = s;
    }

    /**
     * Resets the sound players, plays sound 1 and refreshes the scene, without changing the state.
     */
    private static void startLevel(){
        SoundPlayer.reset();
        sound.play((byte) 1);
        scene.refresh();
    }

    /**
     * Steps the saved language slot through 0..4 with wrap-around, saves it, reloads the texts and
     * passes the slot to Scene before redrawing the menu.
     */
    private void cycleSlot(){
        selectedSlot++;
        if (selectedSlot >= 5)
            selectedSlot = 0;
        updateRecord();
        loadTexts(selectedSlot);
        Scene.setLanguage(selectedSlot);
        scene.refresh();
    }

    /**
     * Applies a language slot already stored in selectedSlot: saves it, loads its texts and passes
     * it to Scene.
     */
    private void selectSlot(byte slot){
        updateRecord();
        loadTexts(slot);
        Scene.setLanguage(slot);
        scene.refresh();
    }

    // ================ METODOS VARIOS ====================

    private static void advanceAnim(){
        // Cycles 0..5, one step per 50 ms frame. animTick >> 1 gives 0..2, which the menu bar and
        // the ranking arrows use as their bobbing offset.
        animTick++;
        if (animTick == 6)
            animTick = 0;
    }


    /**
	 Abre la pagina web proporcionada
	 */
    private static void openUrl(byte index) {
        // Asks the platform to open serverUrls[index] and ends the loop when the request returns
        // normally; a failed request is ignored and the screen stays.
        try {
            GameMIDlet.midlet.platformRequest(serverUrls[index]);
            stopped = true;
        } catch (Exception e) {
        }
    }


    /**
     Valida si el String proporcionado es nulo o esta vacio
     */
    public static boolean isBlank(String text) {
        // Only null and the empty string count as blank; a string of spaces does not.
        return (text == null) || text.equals("");
    }


    /**
     Inicia el tiempo de juego
     */
    private static void startTimer() {
        // Records the start of play time; elapsedMs is measured from it in run while subState is
        // not 0 and play is not paused.
        paused = false;
        gameStartTime = System.currentTimeMillis();
        elapsedMs = System.currentTimeMillis() - gameStartTime;
    }


    /**
     Reanudar el tiempo de juego
     */
    private static void resumeTimer() {
        // Moves the start forward by the length of the pause, so elapsedMs leaves it out. For
        // example, a 4000 ms pause adds 4000 to gameStartTime.
        paused = false;
        gameStartTime += System.currentTimeMillis() - pauseStartTime;
    }


    /**
     Pausa el tiempo de juego
     */
    private static void pauseTimer() {
        // run stops updating elapsedMs while paused is true; resumeTimer uses pauseStartTime to
        // shift the start.
        paused = true;
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Leaves help. Coming from play, previousState 0, it frees the title image and returns to the
     * pause menu at subState 2. Otherwise it rebuilds the menu of the previous state with one
     * entry and selects entry 3.
     */
    private void nextLevel() {
        if (previousState == 0) {
            unloadTitle();
            restoreState();
            setSubState((byte) 2);
        } else {
            transition((byte) 0, previousState, (short) 1, (byte) 0);
            Scene.selection = 3;
        }
    }

    /**
     * Stores g in gfx and draws the screen for errorCode. It returns at once while another paint
     * is running or the MIDlet is paused. In play, any exception switches to state 90 with the
     * exception text and errorDetail put in the scroller.
     */
    public final void paint(Graphics g){
        gfx = g;
        if (painting || GameMIDlet.enPausa) return;
        painting = true;
        switch ( errorCode ) {
            case 0:
                try {
                    setClipFull();
                    clearScreen();
                    game.draw( gfx );
                    drawFrame(gfx);
                    drawHud(gfx);
                    if (subState == 2)
                        scene.draw(gfx);
                    drawSoftKeys();
                } catch (Exception ex) {
                    setState((byte) 90);
                    scroller.setText(ex.toString()+" *"+errorDetail+"* "
                            , (short)5, (short)20,
                            (short)20, (short)205, (short)260);
                }
                break;
            case 1:

                // Splash images are centred on the fixed 240 by 320 screen; a 200 by 100 image
                // goes to ((240 - 200) >> 1, (320 - 100) >> 1) = (20, 110).
                drawSplash(splashA, (240-splashA.getWidth())>>1,
                        (320-splashA.getHeight())>>1, 0xffffff );
                break;
            case 2:
                drawSplash(splashB, (240-splashB.getWidth())>>1,
                        (320-splashB.getHeight())>>1, 0xffffff );
                break;
            case 4:
                // Elegir idioma
                fillBlueScreen();
                scene.draw( gfx );
                break;
            case 5:
                fillBlueScreen();
                drawSoftKeys();
                font.drawAligned( gfx, sideX, panelY, menuTexts[1], (byte)0, (byte)0 );
                setClipFull();
                break;
            case 6:
                setClipFull();
                // presenta la portada
                gfx.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // While the cover loads, the Effect is drawn over it; once loading is done,
                // subState -1, the menu bar is drawn at the right instead.
                if (subState == -1) {
                    drawMenuBar(5);
                } else {
                    Effect.draw( gfx, false, true, false );
                }
                setClipFull();
                break;
            case 7:
            case 8:
                clearScreen();

                drawTitleBackground();
                scene.draw( gfx );

                drawFrame(gfx);
                drawSoftKeys();

                break;
            case 9:
                clearScreen();
                drawTitleBackground();
                drawScene();

                drawFrame(gfx);

                drawSoftKeys();
                break;
            case 10:
                clearScreen();

                drawScoreTable();
                drawSoftKeys();
                break;
            case 11:
                clearScreen();
                drawHelpPanel();
                drawSoftKeys();
                break;
            case 13:
                clearScreen();
                drawBlackScreen();
                drawSoftKeys();

                break;
            case 14:
                setClipFull();
                clearScreen();

                if ( readyFlag ){
                    drawSoftKeys();
                }

                break;
            case 15:

                setClipFull();
                clearScreen();

                if ( readyFlag )
                    drawSoftKeys();
                break;
            case 16:
                // ----------- RANKING -------------
                clearScreen();

                // Sub-states 0 to 5 only wait for or parse a server reply, so they show a black
                // screen.
                if ( subState == 0 || subState == 1
                        || subState == 2 ) {
                    // esperando al servidor
                } else if ( subState == 3) {
                    // esperando al servidor
                } else if ( subState == 4) {
                    // esperando al servidor
                } else if (subState == 5) {
                    // obteniendo datos del servidor
                } else if (subState == 6) {
                    // despliega tabla de posiciones
                    drawRankTable();
                    drawSoftKeys();
                } else if (subState == 20) {
                    // despliega error
                    drawBannerPanel();
                    drawSoftKeys();
                }
                setClipFull();
                break;
            case 17:
                clearScreen();
                drawNameEntry();
                drawSoftKeys();

                break;
            case 18:
                clearScreen();
                drawIntroCard();
                drawSoftKeys();

                break;
            case 19:
                clearScreen();
                drawSoftKeys();
                scroller.draw( gfx, (byte)0 );
                setClipFull();
                break;
            case 20:
                clearScreen();
                drawTitleBackground();
                scene.draw( gfx );
                drawFrame(gfx);
                drawSoftKeys();
                break;
            case 90:
                // State 90 shows two error lines over black, with the scroller text under them,
                // which holds the exception details when drawing play failed.
                fillScreen(0);
                gfx.setColor(0xff0000);
                gfx.drawString(errorTexts[0], 1, 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(errorTexts[3], 1, 15, Graphics.TOP | Graphics.LEFT);

                scroller.draw( gfx, (byte)0 );
                break;
            case 91:
                // No se pudo acceder a la BD
                fillScreen(0xffffff);
                // State 91 is set when the store cannot be opened; its three lines come from
                // errorTexts, which the constructor loads from slot 0 for this case.
                gfx.setColor(0xff0000);
                gfx.drawString(errorTexts[0], 1, 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(errorTexts[1], 1, 15, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(errorTexts[2], 1, 30, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Any interruption of the sleep is ignored; run re-checks the time on the next pass.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * The clip is always reset to the fixed 240 by 320 area, not to the canvas's reported size.
     */
    public static final void setClipFull() {
        gfx.setClip(0, 0, 240, 320);
    }

    // metodos de dibujado ---------------------------

    private static void fillScreen( int color ) {
        // Resets the clip first, so a clip left by an earlier draw cannot limit the fill.
        setClipFull();
        gfx.setColor(color);
        gfx.fillRect(0, 0, 240, 320);
    }

    private static void clearScreen() {
        fillScreen( 0x000000 );
    }

    private static void fillBlueScreen() {
        fillScreen( 0x156a );
    }

    private static void drawSplash(Image splash, int x, int y, int color) {
        fillScreen( color );
        gfx.drawImage(splash, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mode 2 draws the bar at the left edge and mode 5 at the right; both bob between y 309 and
     * 311 with animTick.
     */
    private static void drawMenuBar(int mode){
        switch ( mode ) {
            case 2:
                gfx.drawImage(menuBarImage, 2, 309 + (animTick >> 1), Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                gfx.drawImage(menuBarImage, 230, 309 + (animTick >> 1), Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Drawn at x 4 down to 2 as animTick rises, so the left arrow moves outward in step with the
     * right one.
     */
    private static void drawLeftArrow(int y) {
        font.draw( gfx,
                (4 - (animTick>>1)), y, "/l" );
    }

    private static void drawRightArrow(int y) {
        font.draw( gfx,
                (228 + (animTick>>1)),
                y, "/r" );
    }

    /**
     * Left soft-key label at x 10, resting margin pixels above the bottom edge.
     */
    private static void drawLeftKey( String label ) {
        font.draw( gfx, 10,
               (320 - margin - font.getHeight()), label );
    }

    /**
     * Right soft-key label, right-aligned at x 230 on the same baseline as the left one.
     */
    private static void drawRightKey( String label  ) {
        font.drawAligned(gfx, 230, 320 - margin - font.getHeight(), label, (byte)1, (byte)0);
    }

    /**
     * Picks the soft-key labels for the current state, and for play and ranking for the subState,
     * from hudTexts, with font 0 set first. States not listed draw no labels.
     */
    private static void drawSoftKeys() {
        font.current = 0;
        // check estado comun o juego
        if (errorCode == 0) {
            switch (subState) {
                case 1:
                    drawRightKey(hudTexts[4]);
                    break;
                case 2:
                    drawLeftKey(hudTexts[0]);
                    drawRightKey(hudTexts[0]);
                    break;
                default:
                    break;
            }
        } else if (errorCode == 5) {
            drawLeftKey(hudTexts[13]);
            drawRightKey(hudTexts[14]);
        } else if (errorCode == 7) {
            drawLeftKey(hudTexts[0]);
            drawRightKey(Scene.texts[Scene.currentLanguage][1][6]);
        } else if (errorCode == 8) {
            drawLeftKey(hudTexts[0]);
            drawRightKey(hudTexts[0]);
        }  else if( errorCode == 20 ) {
			// sonido?
            drawLeftKey(hudTexts[8]);
            drawRightKey(hudTexts[9]);
        } else if (errorCode == 14) {
            drawLeftKey( hudTexts[3] );
            drawRightKey( hudTexts[0] );
        } else if (errorCode == 15) {

            drawRightKey( hudTexts[4] );
        } else if (errorCode == 9) {
            drawLeftKey( hudTexts[8] );
            drawRightKey( hudTexts[9] );
        } else if ( errorCode == 10) {

            drawLeftKey(hudTexts[12]);
            drawRightKey(hudTexts[4]);
        } else if (errorCode == 18 ) {
            drawLeftKey(hudTexts[15]);
            drawRightKey(hudTexts[9]);
        } else if ( errorCode == 16) {
            switch ( subState ) {
                case 6:
                    // tabla de posiciones
                    drawLeftKey(hudTexts[9]);
                    drawRightKey(hudTexts[4]);
                    break;

                case 20:
                    // error
                    drawLeftKey(hudTexts[5]);
                    drawRightKey( hudTexts[4] );
                    break;
                default:
                    break;
            }

        } else if (errorCode == 17 ) {
            // ingreso nombre de jugador
            drawLeftKey( hudTexts[5] );
            drawRightKey( hudTexts[9] );
        } else if ( errorCode == 13 ) {

            drawRightKey( hudTexts[9] );

        } else if (errorCode == 11 ) {

            // The left label changes on the first page and the right label on the last, since
            // stepping past either end leaves help.
            if (menuCursor == 0)
                drawLeftKey( hudTexts[9] );
            else
                drawLeftKey( hudTexts[10] );

            if (menuCursor == 7)
                drawRightKey( hudTexts[3] );
            else
                drawRightKey( hudTexts[11] );

        }else if( errorCode == 12 ){
        	drawLeftKey( hudTexts[15] );
        	drawRightKey( hudTexts[9] );
        }else if( errorCode == 19 ) {

            drawLeftKey( hudTexts[13] );
            drawRightKey( hudTexts[14] );
        }
    }

    /**
     * Dibuja el puntaje y las vidas del jugador.
     *
     * @param g   Grafico del canvas
     */
    private void drawHud(Graphics g) {
        // The score is drawn right-aligned at x 200 in a white box from x 150 to 210. Each life
        // icon is clipped to 15 by 15 at x 35 + i * 18, so 3 lives sit at 35, 53 and 71 inside the
        // box from 30 to 90.
        String score = Integer.toString(game.getScore());
        final int h= font.getHeight();

        // score
        setClipFull();
        g.setColor( 0xffffff );
        g.fillRoundRect(150, 7, 60, h+6-1, 12, 12);

        font.current = 3;
        font.drawAligned(g, 200, 10, score, (byte)1, (byte)0);

        final int hl = font.getHeight();

        // marco de las vidas
        setClipFull();
        g.setColor( 0xffffff );
        g.fillRoundRect(30, 7, 60, hl+6-1, 12, 12);

        // vidas
        int i = 0;
        while( i < lives ){
            g.setClip( 35+i*18, 10, 15, 15 );
            g.drawImage( lifeImage, 35+i*18, 10, Graphics.TOP | Graphics.LEFT );
            i++;
        }

    }

    /**
     * Keeps the score only if it beats the slot's best and flags it for upload; an equal score is
     * neither stored nor flagged.
     */
    private static boolean recordScore(byte slot, int score) {
        if (score > slotScores[slot]) {
            slotFlags[slot] = 1;
            slotScores[slot] = score;
            return true;
        }
        return false;
    }


    /**
     * Draws the title image, fills the blue panel from panelTop down, then the screen frame and
     * the panel's top edge and corners over it.
     */
    private void drawPanelBackground(){
        setClipFull();
        drawTitleBackground();
        gfx.setColor(0x156a);
        gfx.fillRect(0, panelTop, 240, 320 - panelTop);
        drawFrame(gfx);
        drawCorners(gfx);
    }

    private static void drawScene() {
        scene.draw( gfx );
    }

    /**
     * With a 12-pixel font the row step r is 20, so y is 111, rowY 135 and the six slot rows are
     * drawn at 155 to 255; names are right-aligned at x 80 and scores start at x 160.
     */
    private final void drawScoreTable() {
        drawPanelBackground();
        int y = panelTop + 5;

        font.current = 2;
        font.draw( gfx, 80, y + 4, menuHints[0] );
        font.current = 0;

        final int r = font.getHeight() + 8;

        int rowY = y + 4 + r;
        for ( int i = 0 ; i < 6 ; i++ ) {
            font.drawAligned( gfx, 80, rowY+(i+1)*r,
                    Scene.texts[selectedSlot][4][i],
                    (byte) 2, (byte) 0 );
            font.drawAligned( gfx, 160, rowY+(i+1)*r,
                    ""+slotScores[i], (byte) 0, (byte) 0 );
        }

        setClipFull();
        gfx.setColor(0x156a);
        gfx.drawLine( 0, y+r, 240, y+r );
    }

    /**
     * The header shows the table's name between its neighbours, with wrap-around: table 0 shows
     * name 5 on the left and table 5 shows name 0 on the right. Rows whose player id equals
     * playerId are drawn in font 2. Rows missing up to rankSlots are filled with their number and
     * 0.
     */
    private final void drawRankTable() {
        drawPanelBackground();
        int y = panelTop + 5;

        font.current = 2;
        // subtitulo: alto puntaje
        font.draw( gfx, 80, y + 4, " "+menuHints[4] );

        final int r = font.getHeight() + 8;

        int rowY = y + 4 + r;

        font.drawAligned( gfx, 120, rowY,
                Scene.texts[selectedSlot][4][selectedIndex].toUpperCase(),
                (byte) 0, (byte) 0 );
        // flecha izquierda
        font.current = 0;
        String m;

        if (selectedIndex == 0)
            m = Scene.texts[Scene.currentLanguage][4][5];
        else
            m = Scene.texts[Scene.currentLanguage][4][selectedIndex - 1];
        font.draw( gfx, 19, rowY, m );

        drawLeftArrow(rowY);

        // flecha derecha
        if (selectedIndex == 5)
            m = Scene.texts[Scene.currentLanguage][4][0];
        else
            m = Scene.texts[Scene.currentLanguage][4][selectedIndex + 1];
        font.drawAligned(gfx, 213, rowY, m, (byte)1, (byte)0);
        drawRightArrow(rowY);

        int listY = rowY + 10;

        for (int i=0; i<rankings.length; i++) {

            try{
            // A row whose id column is not an integer is skipped, leaving its line empty.
            if (Integer.parseInt(rankings[i][1])==playerId) {
                font.current = 2;
                // dibuja seleccion
                font.drawAligned(gfx, 60, listY + (i-scrollOffset+1)*r,
                                    rankings[i][0], (byte)1, (byte)0);
                font.drawAligned(gfx, 70, listY + (i-scrollOffset+1)*r,
                    rankings[i][2],
                    (byte) 2, (byte) 0);
                font.drawAligned(gfx, 190, listY + (i-scrollOffset+1)*r,
                    rankings[i][3], (byte)0, (byte)0);
                font.current = 0;
            } else {
                font.drawAligned(gfx, 60, listY + (i-scrollOffset+1)*r,
                        rankings[i][0], (byte)1, (byte)0);
                font.drawAligned(gfx, 70, listY + (i-scrollOffset+1)*r,
                        rankings[i][2],
                        (byte) 2, (byte) 0);
                font.drawAligned(gfx, 190, listY + (i-scrollOffset+1)*r,
                        rankings[i][3], (byte)0, (byte)0);
            }
            } catch(Exception ex){}
        }
        for (int i=rankings.length; i<rankSlots; i++) {
            font.drawAligned(gfx, 60, listY + (i-scrollOffset+1)*r,
                    (i+1)+"", (byte)1, (byte)0);
            font.drawAligned(gfx, 190, listY + (i-scrollOffset+1)*r,
                    "0", (byte)0, (byte)0);
        }
        setClipFull();
        gfx.setColor(0x156a);
        gfx.drawLine(0, y+r, 240, y+r);
    }

    private static void drawBannerPanel() {
        scroller.draw( gfx, (byte)0 );
    }

    /**
     * The title image is drawn through a clip of its own height, then the panel, the dialog with
     * the current blink state and the heading text are drawn over it.
     */
    private final void drawNameEntry() {
        final int th = titleImage.getHeight();
        gfx.setClip( 0, 0, 240, th );
        gfx.drawImage( titleImage, 0, 0,
                Graphics.TOP | Graphics.LEFT );
        drawPanelBackground();
        setClipFull();
        gfx.setColor( 0x000000 );
        dialog.draw( gfx, (byte)0, blinkOn );

        scroller.draw( gfx, (byte)0 );
    }

    private final void drawIntroCard(){
        final int th = titleImage.getHeight();
        gfx.setClip( 0, 0, 240, th );
        gfx.drawImage( titleImage, 0, 0,
                Graphics.TOP | Graphics.LEFT );
        drawPanelBackground();
        setClipFull();
        dialog.draw(gfx, (byte)0, blinkOn);
        scroller.draw( gfx, (byte)0 );
    }

    private final void drawHelpPanel(){
        drawPanelBackground();
        scroller.draw( gfx, (byte)0 );
    }

    /**
     * Resets the clip so the whole title image is drawn from the top-left corner.
     */
    private static void drawTitleBackground(){
        setClipFull();
        gfx.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills black with the current clip, then draws the scrolling credits over it.
     */
    private static void drawBlackScreen(){
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, 240, 320);
        scroller.draw( gfx, (byte)0 );
    }

    // Eventos ----------------------------------------

    public final void keyPressed(int keyCode) {
        // Presses are ignored until inputBlockUntil has passed.
        if ( System.currentTimeMillis() - inputBlockUntil < 0 )
            return;

        lastKeyCode = keyCode;
        try {
            lastGameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        // Only the low 10 bits survive from earlier presses. The new key's bit is added and its
        // opposite direction removed. Any bit above 0x3FF clears all low bits, so soft keys arrive
        // alone and run can test them with ==. For example, KEY_NUM4 then KEY_NUM6 leaves 0x20
        // alone.
        pendingKeys = pendingKeys & 0x3FF;
        pendingKeys |= keyToMask(keyCode, true);
        pendingKeys &= ~keyToMask(keyCode, false);
        if ((pendingKeys & ~0x3FF) != 0)
            pendingKeys &= ~0x3FF;
        inputReady = true;

    }


    /**
     * Any release also clears every pending bit and inputReady, so a held key counts as one press.
     */
    public final void keyReleased(int keyCode) {
        pendingKeys &= ~keyToMask( keyCode, true );
        resetInput();
    }

    /**
     * Removes the given bits and any bit above 0x3FF, leaving only the other low key bits.
     */
    private static void clearKeyBits( int mask ) {
        pendingKeys = pendingKeys & ~mask;
        pendingKeys &= 0x3FF;
    }

    /**
     * Mascara de bits de la tecla; con push en false devuelve los bits
     * de la direccion opuesta, que se borran al pulsar.
     */
    private static int keyToMask( int code, boolean push ) {
        // Codes 48 to 57, 35 and 42 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR
        // constants. Some negative codes give the same bits as number keys 2, 4, 5, 6 and 8. With
        // push false, 1 and 9, and 3 and 7, also return each other's bits. Unknown codes give 0.
        switch ( code ) {
            case -11:
                return push ? 0x80000 : 0;
            case -10:
                return push ? 0x40000 : 0;
            case -7:
                return push ? 0x4000 : 0;
            case -6:
                return push ? 0x8000 : 0;
            case -5:
                return push ? 0x200 : 0;
            case -4:
                return push ? 32 : 16;
            case -3:
                return push ? 16 : 32;
            case -2:
                return push ? 128 : 4;
            case -1:
                return push ? 4 : 128;
            case 35:
                return push ? 2048 : 0;
            case 42:
                return push ? 1024 : 0;
            case 48:
                return push ? 1 : 0;
            case 49:
                return push ? 2 : 256;
            case 50:
                return push ? 4 : 128;
            case 51:
                return push ? 8 : 64;
            case 52:
                return push ? 16 : 32;
            case 53:
                return push ? 0x200 : 0;
            case 54:
                return push ? 32 : 16;
            case 55:
                return push ? 64 : 8;
            case 56:
                return push ? 128 : 4;
            case 57:
                return push ? 256 : 2;
            case 1001:
                return push ? 0x200 : 0;
            default:
                return 0;
        }
    }

    /**
     * Forgets all pending keys and marks input as handled.
     */
    private static void resetInput(){
        inputReady = false;
        pendingKeys = 0;
    }

    /**
     * Loads only images that are still missing, so calling it again costs nothing; a failure sets
     * state 90.
     */
    private static void loadSplash() {
        try {
            if ( splashA == null )
                splashA = Image.createImage( "/logoA.png" );
            if ( splashB == null )
                splashB = Image.createImage( "/logoB.png" );
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    /**
     * Drops both splash images once state 3 is reached; they are not shown again.
     */
    private static void unloadSplash(){
        splashA = null;
        splashB = null;
        // Estos recursos ya no son necesarios
        System.gc();
    }

    private static void loadCover() {
        try {
            if ( coverImage == null )
                coverImage = Image.createImage( "/portada.png" );
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    private static void unloadCover(){
        coverImage = null;
        System.gc();
    }

    /**
     * Steps 0 to 10 return true and step 11 returns false to end cover loading. Step 8 loads the
     * menu bar image and step 10 builds the SoundPlayer from soundMode. Any exception sets state
     * 90 and also ends loading.
     */
    private static boolean prepareState(int step){
        try{
        switch (step) {
            case 8:
            	if ( menuBarImage == null )
                        menuBarImage = Image.createImage( "/bmenu.png" );
                return true;
            case 10:
                sound = new SoundPlayer( 3, (soundMode==1)?false:true );
                return true;
            case 11:
                break;
            default:
                return true;
        }
        return false;
        } catch(Exception ex){
            errorCode = 90;
            return false;
        }
    }

    /**
     * Loads a fresh copy of the title image on every call, even when one is already held.
     */
    private static void loadTitle() {
        try {
            titleImage = Image.createImage("/titular.png");
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    private static void unloadTitle(){
        titleImage = null;
        // Estos recursos ya no son necesarios
        System.gc();
    }

    /**
     * Calls unloadPicture first, then loads the resource named after pictureIndex; a missing
     * resource sets state 90.
     */
    private static void loadPicture() {
        unloadPicture();
        try {
            Image.createImage("/gmg_"+pictureIndex+".png");
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    /**
     * Drops any previous life image before loading it again; a failure sets state 90.
     */
    private static void loadLife() {
        // quita la imagen anterior
        unloadLife();
        try {
            lifeImage = Image.createImage("/vida.png");
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    private static void unloadPicture(){
        System.gc();
    }

    private static void unloadLife() {
        lifeImage = null;
        // Estos recursos ya no son necesarios
        System.gc();
    }

    /**
     * Loads all three border images again on every call; transition calls it on each menu change.
     */
    private static void loadBorders() {
        try {
            borderCorner = Image.createImage("/borde_esq.png");
            borderVertical = Image.createImage("/borde_v.png");
            borderHorizontal = Image.createImage("/borde_h.png");
        } catch (Exception error) {
            errorCode = 90;
        }
    }

    private static void unloadBorders(){
        borderCorner = null;
        borderVertical = null;
        borderHorizontal = null;
        // Estos recursos ya no son necesarios
        System.gc();
    }

    /**
     * Splits the slot's text resource on '&' into the tables in a fixed order: 5 menu texts, 5
     * hints, 19 HUD texts, 1 title, 3 footers, 1 skipped field, the dialog title, 4 errors, the
     * error title, 2 banners, 1 banner text and 8 level names, 51 fields in all. The file must
     * hold them in that order.
     */
    private boolean loadTexts( int slot ) {
        menuTexts = new String[5];
        menuHints = new String[5];
        hudTexts = new String[19];
        titles = new String[1];
        footers = new String[3];
        String fuels = new String();
        dialogTitle = new String();
        errorTexts = new String[4];
        errorTitle = new String();
        banners = new String[2];
        bannerTexts = new String[1];
        statusLabels = new String[4];
        levelNames = new String[8];
        String text = readTextFile(slot);
        // Menu
        for ( int i = 0 ; i < menuTexts.length ; i++ ) {
            menuTexts[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        for ( int i = 0 ; i < menuHints.length ; i++ ) {
            menuHints[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // Hud
        for ( int i = 0 ; i < hudTexts.length ; i++ ) {
            hudTexts[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // Titulos
        for ( int i = 0 ; i < titles.length ; i++ ) {
            titles[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // Footers
        for ( int i = 0 ; i < footers.length ; i++ ) {
            footers[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // este elemento no se guarda, se descarta
        fuels = firstField(text);
        text = text.substring(text.indexOf("&")+1);
        // Prompts
        dialogTitle = firstField(text);
        text = text.substring(text.indexOf("&")+1);
        // Errores
        for ( int i = 0 ; i < errorTexts.length ; i++ ) {
            errorTexts[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        errorTitle = firstField(text);
        text = text.substring(text.indexOf("&")+1);
        // Banners
        for ( int i = 0 ; i < banners.length ; i++ ) {
            banners[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // Banner textos
        for ( int i = 0 ; i < bannerTexts.length ; i++ ) {
            bannerTexts[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }
        // Level names
        for ( int i = 0 ; i < 8 ; i++ ) {
            levelNames[i] = firstField(text);
            text = text.substring(text.indexOf("&")+1);
        }

        return true;
    }

    /**
     * Builds the path "/text/" + fileExt + slot + fileSuffix, which is "/text/txt2" for slot 2.
     * Each byte read becomes one char, so the file is read as single-byte text. On any failure,
     * state 90 is set and an empty string returned.
     */
    private String readTextFile( int slot ){
        String text = "";
        DataInputStream input = null;
        InputStream in = null;
        int c = 0;

        try {
            // Genera el nombre del archivo
            in = getClass().getResourceAsStream("/text/"+fileExt+
                    slot+fileSuffix);
            input = new DataInputStream(in);
            StringBuffer stream = new StringBuffer();
            while((c=input.read())!=-1)
            	stream.append((char)c);
            text = stream.toString();

            input.close();
        } catch ( Exception ex ) {
            setState((byte) 90);
        }

        System.gc();
        return text;
    }

    /**
     * Returns the text before the first '&'; substring throws when there is no '&'.
     */
    private static String firstField(String text) {
        return text.substring(0, text.indexOf("&"));
    }

    // Global initializers ---------------------------
    private static void initGame() {
        // Starts at state 1, the first splash, with keys and the frame clock cleared. All fonts
        // must load before the scroller, dialog, scene and Effect are built; otherwise state 90
        // follows. updateRecord rewrites the record with the values loadSave read.
        initConstants();
        soundMode = 0;

        errorCode = 1;
        animTick = 0;
        pendingKeys = 0;
        lastFrameTime = 0;
        inputBlockUntil = 0;

        font = new Font(4);
        font.addFont("times_12_blanca");
        font.addFont("times_12_negra");
        font.addFont("times_12_amarilla");
        font.addFont("leds_14_negra");

        if ( font.loadAll() ) {
            scroller = new Scroller( font, 2 );
            dialog = new Dialog( font, 240, 320 );
            updateRecord();
            scene = new Scene( font, (short)240, (short)320 );
            // With tileSize 32 this passes x 32, y 309 and a width of 240 - 64 = 176.
            new Effect(tileSize, 309,
                    240-(tileSize<<1), 2, 0, 0xff0000, 0);

            font.current = 0;
            loadSplash();
            stateStartTime = System.currentTimeMillis();

        } else {
            errorCode = 90;
        }
    }

    /**
     * With tileSize 32 this gives playHeight 288, centerX 120 and centerY 144.
     */
    private static void initConstants() {
        tileSize = 32;
        sideX = 120;
        panelY = 160;
        screenWidth = 240;
        playHeight = (short) (320 - tileSize);
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (playHeight >> 1);
    }

    /**
     * With recreate true, which 0 to 4 builds that round type; with recreate false the current
     * game is started again. Any exception, a null game included, sets state 90.
     */
    private void startRound(int which, boolean sound, long time, boolean recreate, int roundCount) {
        try {
            currentMode = which;
            SoundPlayer.stopAll();
            if (recreate){
                if (which == 0) {
                    game = new BallScreen();
                } else if (which == 1) {
                    game = new FireLevel();
                } else if (which == 2) {
                    game = new SurvivalRound();
                } else if (which == 3) {
                    game = new FactoryScene();
                } else if (which == 4) {
                    game = new RhythmGame();
                }
            }
            game.start( sound, time, roundCount );
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    /**
     * Like startRound, but disposes the current round and drops the reference before building the
     * new one.
     */
    private void replaceRound(int which, boolean sound, long time, boolean recreate, int roundCount) {
        try {
            currentMode = which;
            game.dispose();
            game = null;
            System.gc();
            if (recreate){
                if (which == 0) {
                    game = new BallScreen();
                } else if (which == 1) {
                    game = new FireLevel();
                } else if (which == 2) {
                    game = new SurvivalRound();
                } else if (which == 3) {
                    game = new FactoryScene();
                } else if (which == 4) {
                    game = new RhythmGame();
                }
            }
            game.start( sound, time, roundCount );
        } catch (Exception ex) {
            errorCode = 90;
        }
    }

    /**
     * Returns a value from 0 to limit - 1 built from the absolute value of nextInt; for example,
     * -13 with limit 5 gives 13 % 5 = 3.
     */
    public static int randomBelow(int limit) {
        int r = random.nextInt();
        if (r < 0)
            r = -r;
        r %= limit;
        return r;
    }
    /**
     * Timed mode begins with a random type and round count 0; the round clock starts on the next
     * tick through subState 0.
     */
    private void startTimedRound() {
        timedMode = true;
        int nextType = randomBelow(5);
        startRound(nextType, musicOn, roundTime, true, 0);
        setState((byte) 0);
        loadBorders();
        setSubState((byte) 0);
    }
    /**
     * Picks a random type other than currentMode, calling itself again on a repeat. Each switch
     * raises missCount by 1, up to 20; with music off it is then halved, keeping the larger half,
     * so 9 becomes 5. The new round gets time - 20, that difficulty and a fresh clock. The caller
     * passes the current score as roundCount.
     */
    private void nextRound(boolean soundStarted, long time, int roundCount) {
        int nextType = randomBelow(5);
        if (currentMode != nextType) {
            if (missCount < 20) {
                missCount++;
            }
            if (!soundStarted) {
                missCount -= missCount/2;
            }
            replaceRound(nextType, musicOn, time-20L,  true, roundCount);
            game.setDifficulty(missCount);
            setState((byte) 0);
            loadBorders();
            startTimer();
            setSubState((byte) 0);
        } else {
            // repite hasta obtener un juego distinto
            nextRound(soundStarted, time, roundCount);
        }
    }

    // Fondos

    private static void drawFrame(Graphics g) {
        // Parte superior
        g.setClip( 0, 0, screenWidth, 4 );
        // Each strip is drawn through a clip that shows only part of the image. The bottom strip
        // image is placed at y 312 under a clip from 316, so its rows 4 to 7 show. The right strip
        // shows columns 4 to 7. The right-hand corners show image columns 16 to 31, and the bottom
        // corners rows 16 to 31.
        g.drawImage(borderHorizontal, 0, 0,
                Graphics.TOP | Graphics.LEFT );
        // Parte inferior
        g.setClip( 0,
                316, screenWidth, 4 );
        g.drawImage(borderHorizontal, 0, 312,
                Graphics.TOP | Graphics.LEFT );
        // Izquierda
        g.setClip( 0, 0, 4, 320 );
        g.drawImage( borderVertical, 0, 0,
                Graphics.TOP | Graphics.LEFT );
        // Derecha
        final int rightX = screenWidth - 4;
        g.setClip( rightX, 0, 4, 320 );
        g.drawImage(borderVertical, rightX - 4, 0,
                Graphics.TOP | Graphics.LEFT );
        // izquierda, arriba
        g.setClip(0, 0, 16, 16);
        g.drawImage(borderCorner, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        // derecha, arriba
        final int cornerX = screenWidth - 16;
        g.setClip(cornerX, 0, 16, 16);
        g.drawImage(borderCorner, cornerX - 16, 0,
                Graphics.TOP | Graphics.LEFT);
        // izquierda, abajo
        g.setClip( 0, 304, 16, 16);
        g.drawImage(borderCorner, 0, 288,
                Graphics.TOP | Graphics.LEFT);
        // derecha, abajo
        g.setClip(cornerX, 304, 16, 16);
        g.drawImage(borderCorner, cornerX - 16, 288,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a strip at panelTop and one at panelTop - 4, the second showing image rows 4 to 7.
     * Then the corners: at y panelTop using image rows 0 to 15, at y panelTop - 16 using rows 16
     * to 31. x 0 uses columns 0 to 15 and x 224 columns 16 to 31.
     */
    private static void drawCorners(Graphics g) {
        final int top = panelTop;

        // Arriba
        g.setClip(0, top, screenWidth, 4);
        g.drawImage(borderHorizontal, 0, top, Graphics.TOP | Graphics.LEFT);
        // Abajo
        final int lineY = top - 4;
        g.setClip(0, lineY, screenWidth, 4);
        g.drawImage(borderHorizontal, 0, lineY - 4, Graphics.TOP | Graphics.LEFT);
        // Esquinas: desplazamiento dentro de la imagen de esquinas
        int frameX = 0, frameY = 0;
        int x = 0;
        int y = panelTop;
        for ( int i = 0 ; i < 2 ; i++ ) {
            for ( int j = 0 ; j < 2 ; j++ ) {
                if (j == 1)
                    frameX = 16;
                g.setClip(x, y, 16, 16);
                g.drawImage(borderCorner, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
                x = 224;
                frameX = 16;
            }
            x = 0;
            frameX = 0;
            frameY = 16;
            y -= 16;
        }
    }

    /**
     * Reloads the borders and sets up the scene with the given item count. Kind 0 changes the
     * state and sets Scene.selection. Kind 1 changes only subState, for the pause menu over play.
     * Kind 2 changes the state. The three calls differ only in the value passed after 5: panelTop,
     * tileSize or 0. Kinds 1 and 2 also clear pendingKeys.
     */
    private static void transition(byte kind, byte state, short items, byte selection) {
        loadBorders();
        if (kind == 0) {
            scene.setup(sideX, 23, 10, 5, (short) panelTop, (short) tileSize, 0xffffff, 0, items, 0,
                    selectedSlot, (short) 10, (short) 10);
            setState(state);
            Scene.selection = selection;
            return;
        }
        if (kind == 1) {
            scene.setup(sideX, 23, 10, 5, (short) tileSize, (short) tileSize, 0xffffff, 0, items, 0,
                    selectedSlot, (short) 10, (short) 10);
            setSubState(state);
            pendingKeys = 0;
            return;
        }
        if (kind == 2) {
            scene.setup(sideX, 23, 10, 5, (short) 0, (short) 0, 0xffffff, 0, items, 0,
                    selectedSlot, (short) 10, (short) 10);
            setState(state);
            pendingKeys = 0;
        }
    }

}

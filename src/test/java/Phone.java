import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode, in this JVM, and presses its keys.
 */
final class Phone {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet and waits until its canvas is built. */
    static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return GameMIDlet.canvas != null && !GameMIDlet.enPausa;
            }
        });
    }

    /** Starts the MIDlet and goes through logos, language, sound (off) and loading to the menu. */
    static void startToMenu() throws Exception {
        start();
        while (GameCanvas.screenState != 4) {
            press(FIRE);
        }
        press(FIRE);
        waitForScreen(5);
        press(SOFT_RIGHT);
        waitFor("the end of loading", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 6 && GameCanvas.subState == -1;
            }
        });
        press(FIRE);
        waitForScreen(7);
    }

    /**
     * From the main menu: New Game, the name "a" when none is saved, the game list row, then Easy
     * or Hard, and waits for play.
     */
    static void startGame(int row, boolean hard) throws Exception {
        choose(0);
        waitFor("name entry or the game list", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 17 || GameCanvas.screenState == 9;
            }
        });
        if (GameCanvas.screenState == 17) {
            press(javax.microedition.lcdui.Canvas.KEY_NUM2);
            press(SOFT_LEFT);
        }
        waitForScreen(9);
        choose(row);
        waitForScreen(20);
        choose(hard ? 1 : 0);
        waitFor("play", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 0 && GameCanvas.subState == 1;
            }
        });
    }

    /** Pauses play with the right soft key and leaves by the pause menu's Exit. */
    static void pauseAndExit() throws Exception {
        pause();
        choose(3);
        waitForScreen(7);
    }

    /** Pauses play with the right soft key; the scene is not updated while paused. */
    static void pause() throws Exception {
        while (GameCanvas.subState != 2) {
            waitFor("play", new Condition() {
                public boolean holds() {
                    return GameCanvas.subState == 1;
                }
            });
            press(SOFT_RIGHT);
        }
    }

    /** A private field of the game, read as it stands. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static GameScreen scene() throws Exception {
        return (GameScreen) field(GameMIDlet.canvas, "scene");
    }

    static int lives() throws Exception {
        return ((Short) field(GameMIDlet.canvas, "livesLeft")).intValue();
    }

    static int number(String name) throws Exception {
        return ((Number) field(scene(), name)).intValue();
    }

    /** Waits for a miss, then for the same scene to be playing again. */
    static void waitForMissAndRestart() throws Exception {
        waitFor("a miss", new Condition() {
            public boolean holds() {
                return GameCanvas.subState == 100;
            }
        });
        waitFor("the restart", new Condition() {
            public boolean holds() {
                return GameCanvas.subState == 1;
            }
        });
    }

    /**
     * Holds the key until the game loop has taken it (the screen's handler zeroes keyMask once it
     * has handled a key), for ten seconds at the most, then releases it.
     */
    static void press(int code) throws InterruptedException {
        GameMIDlet.canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.keyMask != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        GameMIDlet.canvas.keyReleased(code);
    }

    /** The save record as the game wrote it to its record store. */
    static java.io.DataInputStream savedRecord() throws Exception {
        javax.microedition.rms.RecordEnumeration records = GameCanvas.saveStore.enumerateRecords(null, null, false);
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(records.nextRecord()));
    }

    static void pressAll(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    /** Moves the current menu's cursor down to item and selects it. */
    static void choose(int item) throws InterruptedException {
        while (Menu.selected != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == screen;
            }
        });
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenState
                        + ", sub-state " + GameCanvas.subState + ")");
            }
            Thread.sleep(20);
        }
    }
}

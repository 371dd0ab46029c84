/*
 * Abstract base for game screens: start prepares a round, then update, keyPressed and paint drive
 * it, getState reports state, and release frees resources.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {

    public byte state;

    public abstract int getScore();

    public abstract long getTimeLimit();

    public abstract byte getState();

    public abstract boolean isThreeLanes();

    public abstract void keyPressed(int key);

    public abstract void paint(Graphics graphics);

    public abstract void release();

    public abstract void shuffleLanes(int failStreak);

    public abstract void start(boolean threeLanes, long timeLimit, int startScore) throws Exception;

    public abstract void update();
}

/**
 * BlinkTimer - tick and toggle counter with a recorded timestamp.
 */
public final class BlinkTimer {
    public int slot = 0;
    public int state;
    public int tickCount;
    public int toggleCount;
    public boolean paused;
    /**
     * Stays 0 until recordTime is called.
     */
    public long lastTime;

    public BlinkTimer(int aState) {
        super();

        tickCount = 0;
        toggleCount = 0;
        state = aState;
        paused = false;
    }

    /**
     * tickCount starts at aOffset and toggleCount at aToggleCount, so parity counting continues
     * from that count.
     */
    public BlinkTimer(int aState, final int aOffset, final int aToggleCount) {
        super();

        tickCount = aOffset;
        toggleCount = aToggleCount;
        state = aState;
        paused = false;
    }

    public final void recordTime() {
        lastTime = System.currentTimeMillis();

    }

    /**
     * State follows the parity of toggleCount: odd gives 1 and even gives 0, whatever state held
     * before.
     */
    public final void toggleState() {
        ++toggleCount;

        if ((toggleCount % 2) == 0)
            state = 0;
        else
            state = 1;
    }

    public final void incrementCounter() {
        ++tickCount;
    }
}

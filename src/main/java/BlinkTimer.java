/**
 * BlinkTimer - one package on the factory belts: its lane, its slot in that lane and the half-step
 * phase it moves on.
 */
public final class BlinkTimer {
    /**
     * 0 moving, 2 broken.
     */
    public int state = 0;
    public int phase;
    public int position;
    public int lane;
    public boolean skipMove;
    /**
     * Stays 0 until startWaiting is called.
     */
    public long arrivalTime;

    public BlinkTimer(int phase) {
        position = 0;
        lane = 0;
        this.phase = phase;
        skipMove = false;
    }

    /**
     * Starts at the given position and lane, so parity counting continues from that lane.
     */
    public BlinkTimer(int phase, final int position, final int lane) {
        this.position = position;
        this.lane = lane;
        this.phase = phase;
        skipMove = false;
    }

    public final void startWaiting() {
        arrivalTime = System.currentTimeMillis();

    }

    /**
     * Phase follows the parity of lane: odd gives 1 and even gives 0, whatever phase held before.
     */
    public final void nextLane() {
        ++lane;

        if ((lane % 2) == 0)
            phase = 0;
        else
            phase = 1;
    }

    public final void advance() {
        ++position;
    }
}

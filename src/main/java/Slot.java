/**
 * Holds per-lane timing state: a delay from GameCanvas.randomInt (1000 in auto mode, else 3000), a
 * tick counter, and an order cycling 0, 1, 2 across constructions.
 */
public final class Slot {

    public long delay;
    public int lane;
    public boolean active;
    public int count;
    public byte kind;
    public int order;
    private static int nextOrder = 0;

    public Slot(int laneIndex) {
        count = 0;
        lane = laneIndex;
        if (GameCanvas.autoMode) {
            delay = GameCanvas.randomInt(1000);
        } else {
            delay = GameCanvas.randomInt(3000);
        }
        order = nextOrder++;
        if (nextOrder >= 3) {
            nextOrder = 0;
        }
    }

    public final void tick() {
        count++;
    }
}

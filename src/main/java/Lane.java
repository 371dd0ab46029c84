/**
 * Ball state: an index into one arc's points plus a direction; callers keep the index within
 * range.
 */
public final class Lane {

    public int position;

    public boolean forward;

    public Lane(boolean forward, int position) {
        this.position = position;
        this.forward = forward;
    }

    public final void stepBack() {
        this.position--;
    }

    public final void stepForward() {
        this.position++;
    }
}

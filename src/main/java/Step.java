/**
 * Holds a byte position that advance raises by one.
 */
public final class Step {

    public byte step;

    public Step() {
        step = 0;
    }

    public Step(byte initial) {
        step = initial;
    }

    public final void advance() {
        step++;
    }
}

/**
 * Mutable int counter that starts at zero or a given value and rises by increment.
 */
public final class Counter {

    public int count;

    public Counter() {
        this.count = 0;
    }

    public Counter(int count) {
        this.count = count;
    }

    public final void increment() {
        this.count++;
    }
}

/*
 * Mutable bit cursor: advance moves position forward, and scale starts at 1.
 */
package app.gs1;

public final class BitPointer {
    public int position = 0;
    public int scale = 1;

    public final void advance(int i) {
        this.position += i;
    }
}

/*
 * Read-only view of length elements of source, starting at offset. Indexes are checked against
 * length and then shifted by offset. The internal array and its bounds come from the source, with
 * offset added to the source's own start.
 */
package app.wire;

import javax.annotation.CheckForNull;

public final class SubList extends ImmutableList {
    public final ImmutableList source;
    public final transient int offset;
    public final transient int length;

    public SubList(ImmutableList immutableList, int i, int i2) {
        this.source = immutableList;
        this.offset = i;
        this.length = i2;
    }

    @Override
    public final int internalArrayEnd() {
        // The end is the start plus length: a source start of 0, offset 3 and length 4 give 7.
        return this.source.internalArrayStart() + this.offset + this.length;
    }

    @Override
    public final Object get(int i) {
        // The index must lie from 0 to length - 1; with offset 3, get(2) reads source index 5.
        Checks.checkElementIndex(i, this.length);
        return this.source.get(i + this.offset);
    }

    @Override
    public final int internalArrayStart() {
        return this.source.internalArrayStart() + this.offset;
    }

    @Override
    @CheckForNull
    public final Object[] internalArray() {
        // Shares the source's backing array instead of holding one of its own.
        return this.source.internalArray();
    }

    @Override
    public final ImmutableList subList(int i, int i2) {
        // Nested ranges are translated to source indexes so that views never stack: with offset 2,
        // subList(1, 3) becomes source.subList(3, 5).
        Checks.checkPositionIndexes(i, i2, this.length);
        ImmutableList immutableList = this.source;
        int i3 = this.offset;
        return immutableList.subList(i + i3, i2 + i3);
    }

    @Override
    public final int size() {
        return this.length;
    }
}

public final class StateCopy {
    String label;
    int offset, length, position, limit, start, end;
    byte mode, kind, tag;
    byte flag;
    int size, index;
    int[] slots = new int[26];
    byte[] keys, data, extra;

    int aux9, aux10, aux11, aux0, aux1, aux2, aux3, aux4, aux5, aux6, aux7, aux8;

    public int getSize() { return size; }

    // Shallow copy: byte arrays are shared; slots, index and the aux values are not copied.
    public StateCopy copy() {
        // The copy starts with a new all-zero slots array, index 0 and zero aux values.
        StateCopy copy = new StateCopy();
        copy.label = label;
        copy.mode = mode;
        copy.size = size;
        copy.kind = kind;
        copy.length = length; copy.offset = offset; copy.position = position; copy.limit = limit;
        copy.start = start; copy.end = end; copy.tag = tag;
        // Element writes through either object show in both.
        copy.keys = keys; copy.data = data; copy.extra = extra;
        copy.flag = flag;
        return copy;
    }
}

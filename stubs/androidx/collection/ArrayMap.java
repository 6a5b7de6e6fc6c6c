// Stand-in for androidx.collection's ArrayMap, which AppAuth uses (not on any registry reached here):
// a map.
package androidx.collection;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
    public ArrayMap(int capacity) {
        super(capacity);
    }
}

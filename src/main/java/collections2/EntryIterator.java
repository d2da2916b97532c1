/*
 * Walks a trie node's flat buffer, where each key sits just before its value, and yields every
 * key-value pair as a map entry.
 */
package collections2;

import java.util.Map;

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.MapEntry;
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.TrieNodeBaseIterator;

public final class EntryIterator extends TrieNodeBaseIterator {
    @Override
    public Map.Entry next() {
        assert hasNextKey();
        // The index moves past the whole pair first, so the key is read at index-2 and the value
        // at index-1; from index 4 it becomes 6 and reads slots 4 and 5.
        setIndex(getIndex() + 2);
        return new MapEntry(getBuffer()[getIndex() - 2], getBuffer()[getIndex() - 1]);
    }
}

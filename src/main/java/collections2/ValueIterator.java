/*
 * Walks a trie node's flat buffer in key-value pairs and returns the value, which sits one slot
 * after its key.
 */
package collections2;

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.TrieNodeBaseIterator;

public final class ValueIterator extends TrieNodeBaseIterator {
    @Override
    public Object next() {
        assert hasNextKey();
        setIndex(getIndex() + 2);
        // After the index moves from 2 to 4, slot 3 is the value.
        return getBuffer()[getIndex() - 1];
    }
}

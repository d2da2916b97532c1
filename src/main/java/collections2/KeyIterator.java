/*
 * Walks a trie node's flat buffer two slots at a time and returns only the key slot of each
 * key-value pair.
 */
package collections2;

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.TrieNodeBaseIterator;

public final class KeyIterator extends TrieNodeBaseIterator {
    @Override
    public Object next() {
        assert hasNextKey();
        setIndex(getIndex() + 2);
        return getBuffer()[getIndex() - 2];
    }
}

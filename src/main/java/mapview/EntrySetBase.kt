package mapview

abstract class EntrySetBase<E : Map.Entry<*, *>> : AbstractMutableSet<E>() {

    /**
     * Returns true if the given key-value pair is in the entry set, and false otherwise.
     */
    final override fun contains(element: E): Boolean {
        // Membership is decided only by matchesEntry, which subclasses must supply.
        return matchesEntry(element)
    }

    abstract fun matchesEntry(entry: Map.Entry<*, *>): Boolean


    override fun remove(element: E): Boolean {
        return super.remove(element)
    }

}

/*
 * Mutable holder for two boolean flags, with equality, hashing and string form all based on both
 * fields.
 */
package app.config

class Options(
    isCreatedAtStart: Boolean = false,
    override: Boolean = false
) {
    private var m_isCreatedAtStart: Boolean

    private var m_override: Boolean

    var isCreatedAtStart: Boolean
        get() {
            return m_isCreatedAtStart
        }
        set(value) {
            m_isCreatedAtStart = value
        }

    fun getOverride() = m_override

    fun setOverride(override: Boolean) {
        m_override = override
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        return if (o is Options) {
            if (this.m_isCreatedAtStart == o.m_isCreatedAtStart && this.m_override == o.m_override) true else false
        } else false
    }

    /**
     * Folds the two flags into a 31-based hash: both true gives 31*1+1 = 32, only override gives
     * 1, and neither gives 0.
     */
    override fun hashCode(): Int {
        var result = if (m_isCreatedAtStart) 1 else 0
        result = 31 * result + if (m_override) 1 else 0
        return result
    }

    override fun toString(): String {
        return "Options(isCreatedAtStart=" + this.m_isCreatedAtStart + ", override=" + this.m_override + ")"
    }

    /**
     * Copies the constructor arguments into the backing fields. Those fields have no initializers,
     * so this block is what assigns them.
     */
    init {
        m_isCreatedAtStart = isCreatedAtStart
        m_override = override
    }
}

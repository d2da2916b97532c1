package sessiontype

/**
 * Each slot maps to a fixed string code, "0" or "1".
 */
enum class SlotType {
    PRIMARY {
        override fun getCode(): String {
            return "0"
        }
    },
    SECONDARY {
        override fun getCode(): String {
            return "1"
        }
    };

    abstract fun getCode(): String
}

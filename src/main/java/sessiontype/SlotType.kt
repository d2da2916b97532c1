/*
 * Two slots, each mapped to the string code "0" or "1".
 */
package sessiontype

enum class SlotType(val code: String) {
    PRIMARY("0"),
    SECONDARY("1");
}

package token

/**
 * Reads the prompts of a gateway's sign-in form for soft token sign-in.
 */
object UpsParser {
    private val nextCodePattern = Regex("\\bnext\\b.*\\b(token\\s*code|tokencode|code|passcode)\\b", RegexOption.IGNORE_CASE)

    /**
     * True when the label asks for the next tokencode, the code after the one just entered.
     */
    @JvmStatic
    fun isNextCodePrompt(label: String?): Boolean = label != null && nextCodePattern.containsMatchIn(label)
}

package com.pelvaro.client.Receiver.repository.softtoken;

import java.util.Arrays;
import java.util.List;

public class NextTokenCodeParser {

    private static final String SEPARATORS = "[., \n]";
    /**
     * Both words must be present for a prompt to count as asking for the next token code.
     */
    private static final List<CharSequence> WAIT_FOR_NEXT_TOKEN_KEYWORDS = Arrays.asList("change", "wait");

    /**
     * Parse agee prompt message to figure out if it asks for the next token code
     * @return true if the prompt contains all of the wait-for-next-token keywords
     */
    public static boolean isAgeePromptForNextToken(String caption) {
        boolean bRet = false;
        try
        {
            // Splits on period, comma, space or newline; "Please wait, then change" yields words
            // including "wait" and "change".
            String[] words = caption.toLowerCase().split(SEPARATORS);
            bRet = Arrays.asList(words).containsAll(WAIT_FOR_NEXT_TOKEN_KEYWORDS);
        }
        catch (Exception e)
        {

        }
        return bRet;
    }
}

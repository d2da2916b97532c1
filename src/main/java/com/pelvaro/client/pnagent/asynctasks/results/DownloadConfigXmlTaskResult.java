package com.pelvaro.client.pnagent.asynctasks.results;

import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;

/**
 * Describes results of the DownloadConfigXmlTask task.
 */
public class DownloadConfigXmlTaskResult {

	/** Result of the task execution */
	public AsyncTaskResult result;

    /** Pointer to the IConfigXmlParser object to be used in the config.xml parsing. */
    public IConfigXmlParser parser;
    
    /** String representation */
    @Override
    public String toString() {
        // Prints "null" when no result was set, and shows only the result, never the parser.
        return result != null ? result.toString() : "null";
    }
}

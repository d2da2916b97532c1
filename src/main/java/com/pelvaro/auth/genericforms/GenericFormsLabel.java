package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * The base type of label that may be associated various objects.
 * 
 *
 */

public class GenericFormsLabel implements Serializable 
{
	/**
	 * Must stay fixed for serialized instances to deserialize.
	 */
	public static final long serialVersionUID = 4096686091889620616L;

	/**
	 * The label or instruction presented to the end user.
	 */
	public String text;
	
	/**
	 * The type of label.
	 */
	public String type;
	
	/**
	 * The titles of input elements in which this label is highlighted.
	 */
	public String[] highlightFields;
	
	/**
	 * The MIME type of binary media.
	 */
	public String binaryMediaType;
	
	/**
	 * The binary media data for the label.
	 */
	public byte[] binaryMedia;
	
	// Debugging support
	public String toString() {
		// Only the length of the binary media is logged, not its bytes; null media shows as 0.
		return AuthUtils.formatMessage("%s: text(%s) type(%s) highlightFields(%s) binaryMediaType(%s) binaryLength(%s)", getClass().getSimpleName(), 
				 text, type, Arrays.toString(highlightFields), binaryMediaType, null == binaryMedia ? 0 :binaryMedia.length);
	}
}

/*
 * Bundles one form input with its credential and label, plus a flag for automatic fulfilment; it
 * can deep-copy itself and reports read-only only for text inputs marked so.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;

/**
 * 
 * The base type of requirement used for labels and inputs
 * 
 *
 */

public class GenericFormsRequirement implements Serializable
{

	public static final long serialVersionUID = 3962672052136633893L;

	// Public members
	public GenericFormsInput input;
	public GenericFormsCredential credential;
	public GenericFormsLabel label;

	public boolean m_AutoFulfill = false;
	
	/**
	 * Returns null rather than throwing when the deep copy or its cast fails, so callers must
	 * check the result.
	 */
	public GenericFormsRequirement copy2() {
		try
		{
			return (GenericFormsRequirement) AuthUtils.deepCopy(this);
		}
		catch (Exception e)
		{
			AuthUtils.logDebugFormatted("GenericFormsRequirement copy() failed!? %s", e.getMessage());
		}
		return null;
	}
	
	/**
	 * Any input other than a text input, including a null one, counts as writable.
	 */
	public boolean isReadOnly() {
		boolean readOnly=false;
		if (input instanceof GenericFormsTextInput)
			readOnly=((GenericFormsTextInput)input).bReadOnly;
		return readOnly;
	}
	
	// For debugging
	public String toString() {
		return AuthUtils.formatMessage("%s:\n Credential(%s)\n Label(%s)\n Input(%s)\n AutoFulfill(%s)\n ReadOnly(%s)", getClass().getSimpleName(), 
				credential, label, input, m_AutoFulfill, isReadOnly());
	}
}

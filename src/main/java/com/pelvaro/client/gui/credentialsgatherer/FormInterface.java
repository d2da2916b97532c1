package com.pelvaro.client.gui.credentialsgatherer;

/**
 * A minimal set of State component functions that a form processor like UIBuilder requires.
 */
interface FormInterface 
{
	/** 
	 * Returns the number of data input fields in the form.
	 */
	public int getNumInputFields();
	
	/** 
	 * Returns the number of button fields in the form.
	 */
	public int getNumBtnFields();
	
	/** 
	 * Indicates whether text entered in a field should be displayed secure (masked)
	 * @param index
	 * @return true will mask text with dots/asterisk, else false
	 */
	public boolean isInputTextSecret(int index);
	
	/** 
	 * Returns an identity of the input field at a specified data field index.
	 */
	public int getInputFieldId(int index);
	
	/**
	 * Get the Label which describes the field
	 */
	public String getLabelDataText(int index);

	/**
	 * Get the initial text for the input field
	 */
	public String getInputTextInitialValue(int index);
	
	/** 
	 * Returns an identity of the button field at a specified data field index.
	 */
	public int getBtnFieldID(int index);
	
	/**
	 * Indicates whether a string attribute is present in the form.
	 */
	public boolean getCredentialElement(String sEntryName);
	
	/**
	 * Returns a data entry field value.
	 */
	public String getCredentialID(int index);
	
	public String getDialogTitle();
	
	public String getErrorString();
	
	public String getStateContext();
}

/*
 * Shows a credential-entry dialog with one to four text fields, taking the field count, title,
 * hints, initial values and password flags from a FormInterface. The constructor fixes the field
 * count and the edit-field ID list once. Each displayForm call then inflates the matching layout,
 * decorates its fields, wires the buttons and shows the dialog. The positive button gathers the
 * field texts into a map, keyed by position or by each field's tag when m_bUseDs is set, and
 * passes it to onPositiveButton. The negative button and a cancel both call onCancel after hiding
 * the soft keyboard.
 */
package com.pelvaro.client.gui.credentialsgatherer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UIBuilder
{
	public final static String STATE_CONTEXT = "StateContext";
	public final static String DEFAULT_VAL ="1";
	public final static int INVALID = -1;


	private FormInterface m_form;
	private String m_positiveButtonText;
	private String m_negativeButtonText;
	private LayoutInflater m_layoutInflater;
	private Context m_context;
	private AlertDialog m_dialog;
	private UIBuilderCallback m_UICallback;
	/**
	 * Reused across showings: displayForm clears it each time, and onPositiveButton receives this
	 * same object, so a callback that keeps it sees it emptied when the form is shown again.
	 */
	private HashMap<String,String> m_userInputMap;
	/**
	 * Resource IDs of the edit fields in on-screen order; a field's 1-based position in this list
	 * is the index given to the form getters and to getPNAKey.
	 */
	private ArrayList<Integer> m_editTextList;
	/**
	 * Set by the latest displayForm; the button listeners read fields and the window token from
	 * it.
	 */
	private View m_dialogView;
	private String m_caption;
	private boolean m_bUseDs=false;
	private int m_numInputFields;
	private boolean m_bDisplayAlert=false;
	private InputMethodManager m_imm;
 

	//TODO: No need for a mapping to any format for accommodating n parameters.A simple increment should do the job till 
	//n is a finite number

	/**
	 * 
	 * @param form FormInterface object
	 * @param caption Caption string to display on the dialog
	 * @param positiveButtonText Text to display in positive button (Displayed in order from Left to Right)
	 * @param negativeButtonText negative button text to display
	 * @param context Application context for providing resources
	 * @param callback Callback object to invoke for various actions
	 * @param bDisplayAlert Whether to show alert icon in the dialog box
	 */
	public UIBuilder(FormInterface form,String caption, String positiveButtonText, String negativeButtonText,Context context,UIBuilderCallback callback,boolean bDisplayAlert)
	{

		
		m_imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
 		m_userInputMap = new HashMap<String,String>();
		m_editTextList = new ArrayList<Integer>();
		m_form = form;
		m_UICallback = callback;
		m_positiveButtonText = positiveButtonText;
		m_negativeButtonText = negativeButtonText;
		
		// An empty or null label falls back to the localized OK and Cancel strings.
		if(TextUtils.isEmpty(m_positiveButtonText))
			m_positiveButtonText = context.getResources().getString(R.string.strOk);
		
		if(TextUtils.isEmpty(m_negativeButtonText))
			m_negativeButtonText = context.getResources().getString(R.string.strCancel);
		
		//Create new Dialog in Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
		//Instantiate the Dialog
		m_dialog = builder.create();
		
	
		m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_caption = caption;

		m_bDisplayAlert = bDisplayAlert;
		
		m_context = context;
		
		// Must be read before initializeFormIds, which sizes the ID list from it.
		m_numInputFields = m_form.getNumInputFields();
		
		initializeFormIds();
		
	}

	
	/**
	 * Counts 1 to 3 give that many IDs; any other value, including 0, a negative number or more
	 * than 4, gives all four, e.g. a count of 6 yields four fields.
	 */
	private void initializeFormIds()
	{
		//TODO: Build programmatically using a larger list?
		
		switch(m_numInputFields)
		{
			case 1:
	
				m_editTextList.add(com.pelvaro.Receiver.R.id.firstEditField);
	
				break;
			case 2:

				m_editTextList.add(com.pelvaro.Receiver.R.id.firstEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.secondEditField);
	
				break;
			case 3:
	
	
				m_editTextList.add(com.pelvaro.Receiver.R.id.firstEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.secondEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.thirdEditField);
	
	
				break;
			default:
	
	
				m_editTextList.add(com.pelvaro.Receiver.R.id.firstEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.secondEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.thirdEditField);
				m_editTextList.add(com.pelvaro.Receiver.R.id.fourthEditField);
	
		}
		
		
	}
	
	

	public void displayForm()
	{
		int xmlID;
		m_userInputMap.clear();
		
		
		// Mirrors initializeFormIds so the inflated layout contains every ID in the list.
		switch(m_numInputFields)
		{
		case 1:
			xmlID = com.pelvaro.Receiver.R.layout.singleinput; 
			break;
		case 2:
			xmlID = com.pelvaro.Receiver.R.layout.doubleinput; 
			break;
		case 3:
			xmlID = com.pelvaro.Receiver.R.layout.tripleinput; 
			break;
		default:
			xmlID = com.pelvaro.Receiver.R.layout.fourinput; 
		}

		m_dialogView = m_layoutInflater.inflate(xmlID, null);

		String title;
		
		// A non-empty error string replaces the title; the invalid-username error, compared
		// without regard to case, is shown as the failed-credentials title instead.
		if(!TextUtils.isEmpty(m_form.getErrorString()))
		{
			title = m_form.getErrorString();
			if(title.equalsIgnoreCase(m_context.getResources().getString(com.pelvaro.Receiver.R.string.strDSInvalidUsername)))
				title = m_context.getResources().getString(com.pelvaro.Receiver.R.string.NFuseFailedCredentialsErrorTitle);
		}
		else
		{
			title = m_form.getDialogTitle();
		}

		m_dialog.setTitle(title);
		m_dialog.setView(m_dialogView);

		decorateDialog();

		m_dialog.setButton(DialogInterface.BUTTON_POSITIVE,m_positiveButtonText,
				new DialogInterface.OnClickListener()
		{
				public void onClick(DialogInterface dialog, int which) {
					// Input is read before the keyboard is hidden and before the callback, so the
					// map handed over already holds every field's text.
					collectUserInput();
					m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(),0); 
					m_UICallback.onPositiveButton(m_userInputMap);
				}
		});


		m_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_negativeButtonText, 
				new DialogInterface.OnClickListener()
		{ 
				public void onClick(DialogInterface dialog, int which) {
					m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(),0);
					m_UICallback.onCancel(); 
		}});

		
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			public void onCancel(DialogInterface dialog) {
	        	m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(),0);
				m_UICallback.onCancel();
	        } 
		});
	

		//TODO: Verify if needed
		m_dialog.show();			
		// Forces the soft keyboard up after showing; every button and cancel path hides it again
		// through the dialog view's window token.
		m_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}
	
	

	/**
	 * Walks the field IDs in order, counting from 1, and stores each field's text under its tag or
	 * its positional key, so four fields give four entries.
	 */
	private void collectUserInput()
	{
		int index=0;
		String key;
		
		Iterator<Integer> editTextItr = m_editTextList.iterator();

		while(editTextItr.hasNext())
		{
			index ++;

			int editTextID = editTextItr.next();
			EditText formEditElem = (EditText)m_dialogView.findViewById(editTextID);
			
			if(m_bUseDs)
				key = formEditElem.getTag().toString();
			else
				key = getPNAKey(index);
			
			m_userInputMap.put(key, formEditElem.getText().toString());
		}
	}

	
	/** Returns the PNA key for returning data
	 * @param index 1-based position of the edit field
	 * @return Key for returning to PNA
	 */
	private String getPNAKey(int index)
	{
		// Positions 1 to 4 give fixed keys, e.g. index 2 gives CollectSecondEditText; any other
		// index returns null, which collectUserInput never passes since the list holds at most
		// four IDs.
		String retVal = null;
		
		switch(index)
		{
			case 1: retVal = "CollectFirstEditText";
					break;
			case 2: retVal = "CollectSecondEditText";
					break;
			case 3: retVal = "CollectThirdEditText";
					break;
			case 4: retVal = "CollectFourthEditText";
					break;
		}
		
		return retVal;
	}
	

	
	/**
	 * Set custom view into the dialog layout
	 */
	private void decorateDialog()
	{
		Integer xmlID,editTextID;
		String hintText;
		int index=0;
		
		editTextID=0;
		xmlID=0;
		
		// Field n receives label n, initial value n and secret flag n from the form; fields
		// flagged secret get a password input type.
		Iterator<Integer> editTextItr = m_editTextList.iterator();
		
		if(m_bDisplayAlert)
		{
			 m_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}

		while (editTextItr.hasNext()) 
		{
			index ++;
			xmlID = index;
			
			if(xmlID == INVALID)
				break;

			
	
			editTextID = editTextItr.next();
	
			EditText formEditElem= (EditText) m_dialogView.findViewById(editTextID);

			// The tag is what collectUserInput uses as the map key in this mode.
			if(m_bUseDs)
				formEditElem.setTag(m_form.getCredentialID(xmlID));

			hintText= getStrippedText(m_form.getLabelDataText(xmlID));
			formEditElem.setHint(hintText);

			if(null != m_form.getInputTextInitialValue(xmlID) )
				formEditElem.setText(m_form.getInputTextInitialValue(xmlID) );

			if(m_form.isInputTextSecret(xmlID) )
			{
				formEditElem.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			}

			//TODO: Verify for a firstEdit Field
			if(index == m_numInputFields)
			{
				
			// Only the field whose position equals the form's count gets this listener, so with a
			// count outside 1 to 4 no field does. Enter on key-down moves focus to the positive
			// button and is consumed; other keys fall through.
			formEditElem.setOnKeyListener(new View.OnKeyListener() {
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if (event.getAction() == KeyEvent.ACTION_DOWN) {
			            switch (keyCode) {
			            case KeyEvent.KEYCODE_ENTER:
			       			m_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(true);
			       			m_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusableInTouchMode(true);
			       			m_dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
			                return true;
			            }
			        }
			        return false;
			    }
			});
			}
		}

		// Shown only when the caption is non-empty; otherwise GONE, so it takes no space.
		TextView captionView = (TextView)m_dialogView.findViewById(com.pelvaro.Receiver.R.id.caption);
		
		if (!TextUtils.isEmpty(m_caption)) 
		{
			captionView.setVisibility(View.VISIBLE);
			captionView.setText(m_caption);
		} 
		else 
		{
			captionView.setVisibility(View.GONE);
		}

	}
	

	/**
	 * Trims, drops one trailing colon and trims again, e.g. "  User name : " becomes "User name";
	 * a null label throws NullPointerException at trim.
	 */
	private static String getStrippedText(String text) 
	{

		text = text.trim();
		if (text.endsWith(":")) 
		{
			text = text.substring(0, text.length() - 1);
			text = text.trim();
		}

		return text;
	}
	




}

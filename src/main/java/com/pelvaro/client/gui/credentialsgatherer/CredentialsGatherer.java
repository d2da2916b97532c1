/*
 * Static helpers that show credential-entry dialogs and return what the user typed through a
 * callback. Each public method picks a COLLECT_* tag and a field count, then builds a form with
 * buildFormInterface. It wraps the caller's typed callback in a UIBuilderCallback, constructs a
 * UIBuilder and calls displayForm. buildFormInterface gets per-field masking, labels and initial
 * text for the tag from buildSecretMap, buildHintMap and buildInitTextMap, and returns an
 * anonymous FormInterface that looks those maps up by field index (keys start at 1). On confirm,
 * the wrapper reads the entered values from the map by the COLLECT_*_EDIT_TEXT keys, turns most
 * masked values into char arrays, and passes them on; on cancel it forwards onCancel.
 */
package com.pelvaro.client.gui.credentialsgatherer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.pelvaro.Receiver.R;

import java.util.HashMap;

/**
 * CredentialsGatherer - This is a class to simplify gathering credential information from the user. 
 * 
 * Each function builds a FormInterface describing the fields to collect and passes it to the UIBuilder together with a
 * simple callback. The callback unpacks the user input into more relevant variable names and passes the values back
 * through the Credentials Gatherer callback interface.
 */

public class CredentialsGatherer 
{

	/**
	 * These int tags drive the switch statements in buildSecretMap, buildHintMap and
	 * buildInitTextMap, so each value must stay distinct. collectSingleLineInput also accepts any
	 * of them from its caller as hint_tag.
	 */
	public static final int COLLECT_USERNAME = 1;
	public static final int COLLECT_PASSWORD = 2;
	public static final int COLLECT_RSAPASSCODE = 3;
	public static final int COLLECT_RSAPASSOWRDPASSCODE = 4;
	public static final int COLLECT_CHANGEPASSWORD = 5;
	public static final int COLLECT_NEWPIN = 6;
	public static final int COLLECT_NEXTTOKENCODE = 7;
	public static final int COLLECT_SINGLELINE = 8;
	public static final int COLLECT_PIN = 9;
	public static final int COLLECT_USERNAMEPASSWORD = 10;
	public static final int COLLECT_USERNAME_PASSWORD_DOMAIN = 11;
	public static final int COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN = 12;
	public static final int COLLECT_USERNAME_DOMAIN_SECURITYTOKEN = 13;
	/**
	 * The wrappers read the entered values from the map handed to onPositiveButton under these
	 * keys, first to fourth field in order.
	 */
	public static final String COLLECT_FIRST_EDIT_TEXT = "CollectFirstEditText";
	public static final String COLLECT_SECOND_EDIT_TEXT = "CollectSecondEditText";
	public static final String COLLECT_THIRD_EDIT_TEXT = "CollectThirdEditText";
	public static final String COLLECT_FOURTH_EDIT_TEXT = "CollectFourthEditText";

	/***
	 * 
	 * @param callback - uses a callback function to return values to caller, this allows separation
	 * between the UI code and the caller.
	 */
	public static void collectUsername(String title, Context context, String positiveButtonText, String negativeButtonText, final CredentialsGathererInterface.UsernameCallback callback) 
	{
		// One field. The secret map explicitly marks it unmasked, it is labelled with
		// userNameHint, and it has no initial text.
		FormInterface form = buildFormInterface(context, title, 1, null, null, COLLECT_USERNAME);
		// The caption comes from a string resource; the last argument, which other methods fill
		// from bDisplayAlert, is fixed at false here.
		UIBuilder uiBuilder = new UIBuilder(form, context.getString(R.string.pleaseEnterUsernameCaption), positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// HashMap.get returns null if the key is absent, and that null is passed straight
				// to the caller.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT));
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	
	public static void collectUsernamePassword(String title, Context context, String positiveButtonText, String negativeButtonText, final CredentialsGathererInterface.CollectUsernamePasswordCallback callback)
	{
		// Two fields: username shown in clear, password masked.
		FormInterface form = buildFormInterface(context, title, 2, null, null, COLLECT_USERNAMEPASSWORD);
		UIBuilder uiBuilder = new UIBuilder(form, null, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// The password is handed over as a String here, whereas the other methods turn
				// masked values into char arrays.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT), userInputMap.get(COLLECT_SECOND_EDIT_TEXT));
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	
	public static void collectUsernamePasswordDomain(String title, Context context, String positiveButtonText, String negativeButtonText, final CredentialsGathererInterface.UsernamePasswordDomainCallback callback)
	{
		// Three fields: username, masked password, domain.
		FormInterface form = buildFormInterface(context, title, 3, null, null, COLLECT_USERNAME_PASSWORD_DOMAIN);
		UIBuilder uiBuilder = new UIBuilder(form, null, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// toCharArray is called on the second value, so it must be present in the map or a
				// NullPointerException is thrown before the callback runs.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT), userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray(),  userInputMap.get(COLLECT_THIRD_EDIT_TEXT));
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	
	/***
	 * 
	 * @param callback - uses a callback function to return values to caller, this allows separation
	 * between the UI code and the caller.
	 */
	public static void collectPassword(String title, String message, String hint, Context context, String positiveButtonText, String negativeButtonText, boolean bDisplayAlert, final CredentialsGathererInterface.PasswordCallback callback) 
	{
		// A non-null hint replaces the default strPassword label; the single field is masked.
		FormInterface form = buildFormInterface(context, title, 1, hint, null, COLLECT_PASSWORD);
		
		// The caller's message becomes the caption, and bDisplayAlert is passed through unchanged.
		UIBuilder uiBuilder = new UIBuilder(form, message, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, bDisplayAlert);
		uiBuilder.displayForm();
	}
	
	public static void collectUserNamePasswordDomainSecurityToken(String title, Context context, String securityTokenHint, String positiveButtonText, String negativeButtonText, 
			boolean bDisplayAlert, final CredentialsGathererInterface.UsernamePasswordDomainSecurityTokenCallback callback) 
	{
		// Four fields: username, masked password, domain, and a masked token. The token is
		// labelled with securityTokenHint, or with strPasscode when the hint is null.
		FormInterface form = buildFormInterface(context, title, 4, securityTokenHint, null, COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN);
		
		UIBuilder uiBuilder = new UIBuilder(form, null, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// The second and fourth values are turned into char arrays and must both be
				// present; the first and third stay Strings.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT), userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray(), userInputMap.get(COLLECT_THIRD_EDIT_TEXT), userInputMap.get(COLLECT_FOURTH_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, bDisplayAlert);
		uiBuilder.displayForm();
	}
	
	/***
	 * 
	 * @param callback - uses a callback function to return values to caller, this allows separation
	 * between the UI code and the caller.
	 */
	public static void collectRsaPasswordPasscode(String title, String message, String hint, String password, Context context, String positiveButtonText, 
			String negativeButtonText, boolean bDisplayAlert, final CredentialsGathererInterface.RsaPasswordPasscodeCallback callback) 
	{
		// The password argument goes in as initial text, which buildInitTextMap uses only for this
		// tag to prefill field 1. Field 1 is labelled strPassword, and field 2 takes the hint or
		// falls back to strPasscode; both fields are masked.
		FormInterface form = buildFormInterface(context, title, 2, hint, password, COLLECT_RSAPASSOWRDPASSCODE);
		
		UIBuilder uiBuilder = new UIBuilder(form, message, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// Both values must be present, since each is turned into a char array.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray(), userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, bDisplayAlert);
		uiBuilder.displayForm();
	}
	
	/***
	 * 
	 * @param callback - uses a callback function to return values to caller, this allows separation
	 * between the UI code and the caller.
	 */
	public static void collectRsaPasscode(String title, String message, String hint, Context context, String positiveButtonText, String negativeButtonText, 
			boolean bDisplayAlert, final CredentialsGathererInterface.RsaPasscodeCallback callback) 
	{
		// One masked field, labelled with the hint or with strPasscode when the hint is null.
		FormInterface form = buildFormInterface(context, title, 1, hint, null, COLLECT_RSAPASSCODE);
		
		UIBuilder uiBuilder = new UIBuilder(form, message, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, bDisplayAlert);
		uiBuilder.displayForm();
	}

	public static void collectUserNameDomainSecurityToken(String title, Context context, String securityTokenHint, String positiveButtonText, String negativeButtonText, 
			boolean bDisplayAlert, final CredentialsGathererInterface.UsernameDomainSecurityTokenCallback callback) 
	{
		// The form declares 4 fields, but the hint and secret maps for this tag fill only keys 1
		// to 3 (username, domain, token). Any index without an entry gets no label and is shown
		// unmasked.
		FormInterface form = buildFormInterface(context, title, 4, securityTokenHint, null, COLLECT_USERNAME_DOMAIN_SECURITYTOKEN);
		
		UIBuilder uiBuilder = new UIBuilder(form, null, positiveButtonText, negativeButtonText, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{		
				// Passes the values under the first, third and fourth keys as username, domain and
				// token; the second key is not read. The fourth must be present for toCharArray.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT), userInputMap.get(COLLECT_THIRD_EDIT_TEXT), userInputMap.get(COLLECT_FOURTH_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, bDisplayAlert);
		uiBuilder.displayForm();
	}
	
	public static void collectChangePasswordInformation(String username, String title, Context context, final CredentialsGathererInterface.ChangePasswordInformationCallback callback) 
	{
		// The username is passed as text, but buildInitTextMap ignores text for this tag, so no
		// field is prefilled. It is also passed below as the dialog message. All three fields are
		// masked.
		FormInterface form = buildFormInterface(context, title, 3, null, username, COLLECT_CHANGEPASSWORD);
		UIBuilder uiBuilder = new UIBuilder(form, username, null, null, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// Old, new and confirm passwords are each turned into a char array, so all three
				// keys must be present.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray(), userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray(), userInputMap.get(COLLECT_THIRD_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	
	public static void collectNewPin(String title, Context context, final CredentialsGathererInterface.CollectNewPinCallback callback) 
	{
		// Two masked fields, labelled newPin and confirmNewPin.
		FormInterface form = buildFormInterface(context, title, 2, null, null, COLLECT_NEWPIN);
		Resources r = context.getResources();
		// The message is fixed from the enterNewPin resource rather than supplied by the caller.
		UIBuilder uiBuilder = new UIBuilder(form, r.getString(R.string.enterNewPin), null, null, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray(), userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray());
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	
	public static void collectNextTokencode(String title, String caption, Context context, final CredentialsGathererInterface.CollectGenericSingleLineCallback callback) 
	{
		// One masked field labelled tokenCodeHint.
		FormInterface form = buildFormInterface(context, title, 1, null, null, COLLECT_NEXTTOKENCODE);
		Resources r = context.getResources();
		// TextUtils.isEmpty treats null and "" alike, so either falls back to the
		// nextTokencodeMessage resource.
		String s = TextUtils.isEmpty(caption) ? r.getString(R.string.nextTokencodeMessage) : caption;
		UIBuilder uiBuilder = new UIBuilder(form, s, null, null, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				// The value is returned as a String even though the field is masked.
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT));
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}
	

	public static void collectSingleLineInput(String title, String caption, boolean bPassword, Context context, final CredentialsGathererInterface.CollectGenericSingleLineCallback callback, int hint_tag) 
	{
		FormInterface form;
		Resources r = context.getResources();
		String s;
		// A hint_tag of 0 selects COLLECT_SINGLELINE (masked, empty label). Any other value is
		// used as the tag directly: 9 (COLLECT_PIN) gives a masked field labelled hintRSAPin. A
		// value matching no case, such as 42, leaves all three maps empty, so the field has no
		// label, no initial text and is unmasked.
		form = buildFormInterface(context, title, 1, null, null, (hint_tag == 0) ? CredentialsGatherer.COLLECT_SINGLELINE : hint_tag);
		// Same caption fallback as collectNextTokencode.
		s = TextUtils.isEmpty(caption) ? r.getString(R.string.nextTokencodeMessage) : caption;
		UIBuilder uiBuilder = new UIBuilder(form, s, null, null, context, new UIBuilderCallback()
		{
			@Override
			public void onPositiveButton(HashMap<String, String> userInputMap) 
			{
				callback.onPositiveButton(userInputMap.get(COLLECT_FIRST_EDIT_TEXT));
			}

			@Override
			public void onCancel() 
			{
				callback.onCancel();
			}
			
		}, false);
		uiBuilder.displayForm();
	}

	/**
	 * The three maps are built once here and captured by the anonymous form, so later lookups
	 * never touch resources again. numInputFields is returned as given and is not checked against
	 * the map sizes.
	 */
	private static FormInterface buildFormInterface(Context context, final String title, final int numInputFields, final String hint, final String text, final int tag)
	{
		final SparseBooleanArray secretMap = buildSecretMap(tag);
		final SparseArray<String> hintMap = buildHintMap(context, hint, tag);
		final SparseArray<String>  textMap = buildInitTextMap(context, text, tag);

		FormInterface form = new FormInterface()
		{
			@Override
			public String getDialogTitle() 
			{
				return title;
			}

			@Override
			public int getNumInputFields() 
			{
				return numInputFields;
			}

			// This and the following getters up to getInputFieldId return constants: no credential
			// elements, zero button fields, id 0 and null for the credential id and state context.
			// Forms built here therefore describe input fields only.
			@Override
			public boolean getCredentialElement(String match)
			{
				return false;
			}

			@Override
			public int getNumBtnFields() 
			{
				return 0;
			}

			@Override
			public int getBtnFieldID(int i) 
			{
				return 0;
			}

			@Override
			public String getCredentialID(int i) 
			{
				return null;
			}

			@Override
			public String getStateContext() 
			{
				return null;
			}

			@Override
			public int getInputFieldId(int i)
			{
				return 0;
			}

			@Override
			public String getInputTextInitialValue(int i)
			{
				// buildInitTextMap always returns a map, and any index without an entry yields
				// null. For example, only index 1 has a value, and only for
				// COLLECT_RSAPASSOWRDPASSCODE.
				String retVal = null; 
				if (textMap != null)
				{
					if (textMap.get(i) != null)
					{
						retVal = textMap.get(i); 
					}
				}
				return retVal;
			}

			@Override
			public boolean isInputTextSecret(int i) 
			{		
				// SparseBooleanArray.get returns false for a missing key, so any index the secret
				// map does not list is shown unmasked.
				return(secretMap.get(i));
			}

			@Override
			public String getLabelDataText(int i) 
			{
				// Returns null for an index without a label, such as index 4 for
				// COLLECT_USERNAME_DOMAIN_SECURITYTOKEN.
				String retVal = null; 
				if (hintMap != null)
				{
					if (hintMap.get(i) != null)
					{
						retVal = hintMap.get(i); 
					}
				}
				return retVal;
			}

			@Override
			public String getErrorString()
			{
				return null;
			}
		};
		return form;	
	}

	/**
	 * Maps field index to label text. Where a hint argument applies, a non-null hint overrides the
	 * default label of one field only. Tags without a case return an empty map.
	 */
	private static SparseArray<String> buildHintMap(Context context, String hint, int tag) 
	{
		Resources r = context.getResources();
		SparseArray<String> map = new SparseArray<String>();
		switch(tag)
		{
			case COLLECT_USERNAME:
			{
				map.put(1, r.getString(R.string.userNameHint));
				break;
			}
			case COLLECT_SINGLELINE:
			{
				// Stores an empty label, so getLabelDataText returns "" rather than null for this
				// field.
				map.put(1, "");
				break;
			}
			case COLLECT_NEXTTOKENCODE:
			{
				map.put(1, r.getString(R.string.tokenCodeHint));
				break;
			}
			case COLLECT_PASSWORD:
			{
				if(hint != null)
				{
					map.put(1, hint);
				}
				else
				{
					map.put(1, r.getString(R.string.strPassword));
				}
				break;
			}
			case COLLECT_RSAPASSCODE:
			{
				if(hint != null)
				{
					map.put(1, hint);
				}
				else
				{
					map.put(1, r.getString(R.string.strPasscode));
				}
				break;
			}
			case COLLECT_RSAPASSOWRDPASSCODE:
			{
				// Field 1 always gets the password label; the hint can only change field 2.
				map.put(1, r.getString(R.string.strPassword));
				if(hint != null)
				{
					map.put(2, hint);
				}
				else
				{
					map.put(2, r.getString(R.string.strPasscode));
				}
				break;
			}
			case COLLECT_CHANGEPASSWORD:
			{
				map.put(1, r.getString(R.string.oldPasswordHint));
				map.put(2, r.getString(R.string.newPasswordHint));
				map.put(3, r.getString(R.string.confirmNewPasswordHint));
				break;
			}
			case COLLECT_NEWPIN:
			{
				map.put(1, r.getString(R.string.newPin));
				map.put(2, r.getString(R.string.confirmNewPin));
				break;
			}
			case COLLECT_PIN:
			{
				map.put(1, r.getString(R.string.hintRSAPin));
				break;
			}
			case COLLECT_USERNAMEPASSWORD:
			{
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				break;
			}
			case COLLECT_USERNAME_PASSWORD_DOMAIN:
			{
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				map.put(3, r.getString(R.string.domainHint));
				break;
			}
			case COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:
			{
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				map.put(3, r.getString(R.string.domainHint));
				if (hint != null)
				{
					map.put(4, hint);
				}
				else
				{
					map.put(4, r.getString(R.string.strPasscode));
				}
				break;
			}
			case COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:
			{
				// Labels sit at keys 1 to 3 here, while collectUserNameDomainSecurityToken reads
				// its results under the first, third and fourth keys.
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.domainHint));
				if (hint != null)
				{
					map.put(3, hint);
				}
				else
				{
					map.put(3, r.getString(R.string.strPasscode));
				}
				break;
			}
		}
		return map;
	}
	

	/**
	 * Only COLLECT_RSAPASSOWRDPASSCODE uses text, prefilling field 1 when text is non-null. Every
	 * other tag gets an empty map, including COLLECT_CHANGEPASSWORD, whose caller passes a
	 * username.
	 */
	private static SparseArray<String> buildInitTextMap(Context context, String text, int tag) 
	{
		SparseArray<String> map = new SparseArray<String>();
		switch(tag)
		{
			case COLLECT_RSAPASSOWRDPASSCODE:
			{
				if(text != null)
				{
					map.put(1, text);
				}
				break;
			}
		}
		return map;
	}
	

	/**
	 * Entries set to false behave like absent keys, since both read as false through
	 * isInputTextSecret.
	 */
	private static SparseBooleanArray buildSecretMap(int tag) 
	{
		SparseBooleanArray map = new SparseBooleanArray();
		switch(tag)
		{
			case COLLECT_RSAPASSCODE:
			{
				map.put(1, true);
				break;
			}
			case COLLECT_PASSWORD:
			{
				map.put(1, true);
				break;
			}
			case COLLECT_RSAPASSOWRDPASSCODE:
			{
				map.put(1, true);
				map.put(2, true);
				break;
			}
			case COLLECT_CHANGEPASSWORD:
			{
				map.put(1, true);
				map.put(2, true);
				map.put(3, true);
				break;
			}
			case COLLECT_NEXTTOKENCODE:
			{
				map.put(1, true);
				break;
			}
			case COLLECT_SINGLELINE:
			{
				map.put(1, true);
				break;
			}
			case COLLECT_USERNAME:
			{
				map.put(1, false);
				break;
			}
			case COLLECT_NEWPIN:
			{
				map.put(1, true);
				map.put(2, true);
				break;
			}
			case COLLECT_PIN:
			{
				map.put(1, true);
				break;
			}
			case COLLECT_USERNAMEPASSWORD:
			{
				map.put(1, false);
				map.put(2, true);
				break;
			}
			case COLLECT_USERNAME_PASSWORD_DOMAIN:
			{
				map.put(1, false);
				map.put(2, true);
				map.put(3, false);
				break;
			}
			case COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:
			{
				map.put(1, false);
				map.put(2, true);
				map.put(3, false);
				map.put(4, true);
				break;
			}
			case COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:
			{
				// Only three keys are set although the matching form declares four fields, so
				// index 4 reads as unmasked.
				map.put(1, false);
				map.put(2, false);
				map.put(3, true);
				break;
			}
		}
		return map;
	}
}

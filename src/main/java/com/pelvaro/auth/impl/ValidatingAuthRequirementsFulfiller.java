/*
 * Wraps another AuthRequirementsFulfiller and checks the credential map it returns against the
 * form's requirements. fulfillAuthRequirements sorts the writable requirements into expected
 * credential ids and button ids. It calls the wrapped fulfiller between markStart and
 * recordAndCheck on a loop detector. It then removes unknown keys with a warning, fails if any
 * expected id is missing, and requires exactly one button when the form has buttons.
 * fulfillWebViewRequirement rejects a null result, and the other callbacks go straight to the
 * wrapped object.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.HashSet;
import java.util.Set;

/**
 * A class to validate what values are returned from a AuthRequirementsFulfiller.
 * If there is a mismatch between the contents of the requirement and what the 
 * AuthRequirementsFulfiller returns in fulfillAuthRequirements() then an 
 * exception is thrown. 
 */
public class ValidatingAuthRequirementsFulfiller implements AuthRequirementsFulfiller
{
	private final AuthRequirementsFulfiller m_wrapped;
	/**
	 * The detector is held per wrapper instance, so its state carries across successive
	 * fulfillAuthRequirements calls on the same object.
	 */
	private final FormAutoFillLoopDetector m_loopDetector = new FormAutoFillLoopDetector();

	public ValidatingAuthRequirementsFulfiller(AuthRequirementsFulfiller wrapped)
	{
		m_wrapped = wrapped;
	}

	@Override
	public void onlineAuthStarting()
	{
		m_wrapped.onlineAuthStarting();
	}

	public CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements) throws AuthManException
	{		
		final GenericFormsRequirement[] requirements = authRequirements.getRequirements();

		// Make the following sets:

		final Set<String> expectedCredentialIds = new HashSet<String>();
		final Set<String> availableButtonCredentialIds = new HashSet<String>();

		for (GenericFormsRequirement requirement : requirements)
		{
			GenericFormsCredential credential = requirement.credential;

			// Requirements with no id, or read-only ones, are neither expected nor allowed, so a
			// value posted for them is removed as unwanted.
			if (TextUtils.isEmpty(credential.id)) continue;

			if (requirement.isReadOnly()) continue;

			// Web view credentials are expected whether or not the requirement has an input.
			if (credential instanceof GenericFormsWebViewCredential)
			{
				expectedCredentialIds.add(credential.id);
			}

			else if (requirement.input != null)
			{
				// This is an exact class match, so a subclass of GenericFormsButtonInput counts as
				// an ordinary expected credential. A non-web-view requirement with a null input is
				// not tracked at all.
				if (GenericFormsButtonInput.class.equals(requirement.input.getClass()))
				{
					availableButtonCredentialIds.add(credential.id);
				}

				else
				{
					expectedCredentialIds.add(credential.id);
				}
			}
		}

		// Record that we're calling fulfillAuthRequirements()
		m_loopDetector.markStart();
		
		final CredentialMap credentialMap = m_wrapped.fulfillAuthRequirements(authRequirements);
		
		// Record we've returned from the call
		m_loopDetector.recordAndCheck();

		if (credentialMap == null)
		{
			throw getException("fulfillAuthRequirements returned a null credentials map");
		}

		// The keys are copied so that removing entries from credentialMap inside the loop does not
		// disturb the iteration.
		final Set<String> postedKeys = new HashSet<String>(credentialMap.keySet());

		Set<String> buttonsSubmitted = new HashSet<String>();

		// For all posted keys, check the keys are valid; unwanted credentials
		// are removed with a warning.

		for (String postedCredentialId : postedKeys)
		{
			// Found ids are removed so that only missing ones remain for the check below. For
			// example, with expected {user, pass}, button {submit} and posted {user, submit, x}, x
			// is removed and pass is reported missing.
			if (expectedCredentialIds.contains(postedCredentialId))
			{
				expectedCredentialIds.remove(postedCredentialId);
			}

			else if (availableButtonCredentialIds.contains(postedCredentialId))
			{
				buttonsSubmitted.add(postedCredentialId);
			}

			else
			{
				Utils.amWarn("The fulfiller sent an unwanted credential with id %s", postedCredentialId);

				credentialMap.remove(postedCredentialId);
			}
		}

		if (!expectedCredentialIds.isEmpty())
		{
			String debugCredentialIds = Utils.makeCommaSeparatedList(expectedCredentialIds);

			throw getException("fulfillAuthRequirements did not return all the expected credentials. Missing: " + debugCredentialIds);
		}

		// Forms with no buttons skip this check. With buttons, submitting none or two or more
		// fails.
		if (availableButtonCredentialIds.size() > 0 &&
			buttonsSubmitted.size() != 1)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("Button ids in form: (");
			for (String id : availableButtonCredentialIds)
			{
				sb.append(id);
				sb.append(" ");
			}
			sb.append(") Button ids submitted: (");
			for (String id : buttonsSubmitted)
			{
				sb.append(id);
				sb.append(" ");
			}
			sb.append(")");
			
			throw getException("fulfillAuthRequirements did not return the right number of button Ids: " + sb.toString());
		}

		return credentialMap; 
	}

	public String fulfillWebViewRequirement(String url, String postVars, String cancelButtonText) throws AuthManException
	{
		final String result = m_wrapped.fulfillWebViewRequirement(url, postVars, cancelButtonText);

		if (result == null)
		{
			throw getException("fulfillWebViewRequirement returned a null value!");
		}

		return result;
	}

	public void erasePassword()
	{
		m_wrapped.erasePassword();
	}

	public void onlineAuthSucceeded(String userId, String password)
	{
		m_wrapped.onlineAuthSucceeded(userId, password);
	}

	public void onlineAuthFailed(AuthManException ex)
	{
		m_wrapped.onlineAuthFailed(ex);
	}

	public void onlineAuthFinished()
	{
		m_wrapped.onlineAuthFinished();
	}

	/**
	 * This method throws instead of returning, so the throw written at each call site is never
	 * reached.
	 */
	private AuthManException getException(String description) throws AuthManException
	{
		throw AuthManException.systemError(description);
	}

}

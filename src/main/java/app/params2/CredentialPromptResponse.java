/*
 * Carries a username and password alongside the outcome type and exception held by the base class.
 * Both strings are stored as given and exposed only through getters.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams;

public class CredentialPromptResponse extends PromptResponseBase
{
    private final String mUsername;
    private final String mPassword;

    public CredentialPromptResponse(PromptParams.PromptResponseType result,
                                    Exception exception, String username, String password)
    {
        super(result, exception);
        mUsername = username;
        mPassword = password;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getUsername()
    {
        return mUsername;
    }
}

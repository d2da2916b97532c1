/*
 * Receives RSATimer's passcodes (returning false stops regeneration) and its error codes.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

public interface RSATimerCallback
{

    public boolean onPasscodeChange(String passcode, int timeRemaining);
    
    
    public void onPasscodeError(int errorCode);
}

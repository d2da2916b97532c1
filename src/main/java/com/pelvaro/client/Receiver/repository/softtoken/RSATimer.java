/*
 * Keeps a passcode display current by regenerating the OTP about once a second. The constructor
 * schedules a one-shot TimerTask; when it fires it posts generateRSAOtp to the main looper, so
 * passcode generation and all callbacks run on the main thread. After each successful OTP the
 * callback's return value decides whether the next one-shot task is scheduled, which forms a
 * chain. Any error is reported as an RSAErrorCode and ends the chain.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.os.Handler;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains a timer that regenerates the passcode every second
 */
public class RSATimer
{
    private Timer m_showDefaultPassCodeTimer;
    private Handler m_handler;
    private static final int TIMER_MILLISEC = 1000;
	private RSAPasscodeGenerator m_passcodeGenerator = null;
	private RSATimerCallback     m_rsaTimerCallback    = null;
	private String               m_pin				   = null;

	public RSATimer(Context context, RSATimerCallback rsaTimerCallback, String pin) throws InvalidParameterException, SecurIDLibException
	{
		m_rsaTimerCallback = rsaTimerCallback;
	    m_passcodeGenerator = new RSAPasscodeGenerator(context);
	    m_pin = pin;
		// The timer thread is not a daemon, so Close() must be called to end it.
		m_showDefaultPassCodeTimer = new Timer("ShowDefaultPasscodeTimer", false);
		m_handler = new Handler(context.getMainLooper());
		// The first code arrives only after one second, not at construction.
		m_showDefaultPassCodeTimer.schedule(new GeneratePassCodeTask(), TIMER_MILLISEC);
	}

	/**
	 * Runs on timer expiry and generates the passcode on the main thread
	 */
	private class GeneratePassCodeTask extends TimerTask
	{
		@Override
		public void run()
		{
			m_handler.post(new Runnable()
			{
				public void run()
				{
					generateRSAOtp();
				}
			});
		}

	}

    void generateRSAOtp()
	{
		try
		{
			// An empty token list surfaces as IndexOutOfBoundsException, and a null Otp as a
			// NullPointerException on the next line. Both are reported as SECURIDLIB_EXCEPTION.
			Otp otp = m_passcodeGenerator.getOtp(m_pin);
			if(m_rsaTimerCallback.onPasscodeChange(otp.getOtp(), otp.getTimeRemaining())) { //If onPasscodeChange returns false, do not schedule the timer again.
				// Each period starts after the previous passcode was handled, so intervals are one
				// second plus the handling time.
				m_showDefaultPassCodeTimer.schedule(new GeneratePassCodeTask(), TIMER_MILLISEC);
			}
		}
		catch (InvalidPinException e) 
		{
            // No catch branch reschedules, so any error stops regeneration.
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.INVALID_PIN);
		}
		catch (InvalidPinLengthException e)
		{
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.INVALID_PIN_LENGTH);
		}
		catch (InvalidParameterException e)
		{
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.INVALID_PARAMETER);
		}
		catch (ExpiredTokenException e)
		{
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.EXPIRED_TOKEN);
		}
		catch (SecurIDLibException | IndexOutOfBoundsException e)
		{
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.SECURIDLIB_EXCEPTION);
		}
        catch (Exception e)
        {
            m_rsaTimerCallback.onPasscodeError(RSAErrorCode.SECURIDLIB_EXCEPTION);
        }
	}

	public void Close()
	{
		if(m_showDefaultPassCodeTimer != null)
		{
			// Cancelling stops future tasks; a Runnable already posted to the handler still runs.
			m_showDefaultPassCodeTimer.cancel();
		}
	}
}

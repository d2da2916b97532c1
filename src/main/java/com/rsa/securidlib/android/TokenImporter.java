/*
 * Validates an imported token before it is accepted: handle rejects a null token, then checks the
 * metadata format, then checks expiry against TimeSource.getTime(), and finally checks the device
 * binding. Each stage throws its own exception, so the first check that fails decides which
 * exception the caller sees. checkDeviceBinding compares the token's binding string with
 * identifiers read through a DeviceIdentifier built from the Context given to the constructor.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.time.TimeSource;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenImportHandler;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

public class TokenImporter implements TokenImportHandler
{

	/**
	 * Set only by the constructor, which rejects null; checkDeviceBinding needs it to build a
	 * DeviceIdentifier.
	 */
	private Context context=null;

	@Override
	public void handle(Token token) throws InvalidParameterException, UnsupportedTokenFormatException, ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException
	{
		if (token == null)
			throw new InvalidParameterException();
		TokenMetadata metaData=token.getMetadata();
		// Accepted format: a serial of at most 12 characters, code length 6 or 8, interval 30 or
		// 60, mode 0, any type except 30, and a nonzero expiration date. For example, length 7 or
		// interval 45 is rejected here.
		if ((metaData.getSerialNumber().length() > 12) || 
			((metaData.getLength() != 6) && (metaData.getLength() != 8)) ||
			((metaData.getInterval() != 30) && (metaData.getInterval() != 60)) ||
			(metaData.getMode() != 0) ||
			(metaData.getType() == 30) ||
			(metaData.getExpirationDate() == 0))
			throw new UnsupportedTokenFormatException();
		// Runs only after the format checks pass, so a malformed token that is also expired gets
		// UnsupportedTokenFormatException rather than ExpiredTokenException.
		if (metaData.isTokenExpired(TimeSource.getTime()))		
			throw new ExpiredTokenException();
		checkDeviceBinding(metaData.getDeviceBindingData());
	}
	
	private void checkDeviceBinding(String val) throws DeviceIDInaccessibleException, InvalidDeviceBindingException
	{
		// A null or empty binding means the token is unbound and is accepted without any device
		// lookup.
		if ((val != null) && (!val.equals("")))
		{
			String[] ids=new String[4];
			DeviceIdentifier identifier=new DeviceIdentifier(context);
			ids[0]=identifier.getDeviceId();
			ids[1]=identifier.getDeviceModel();
			// Braced variant of the model: model "X1" gives the candidate "{X1}", so a binding
			// written with braces also matches.
			ids[2]="{"+ids[1]+"}";
			// The property map is keyed by the Integer ordinal of DEVID_IMEI; a missing entry
			// leaves null here, and the loop skips it.
			ids[3]=(String)identifier.getProperties().get(new Integer(DeviceIdType.DEVID_IMEI.ordinal()));
			
			boolean match=false;
			// Stops at the first match; the comparison ignores case, so a binding "abc" matches an
			// identifier "ABC".
			for (int i=0; (!match) && (i<ids.length); i++)
				match=(ids[i] != null) && (val.equalsIgnoreCase(ids[i]));
				// The for body is only the assignment above, so this check runs once after the
				// loop and throws only when none of the four candidates matched.
				if (!match)
					throw new InvalidDeviceBindingException();
		}
	}

	public TokenImporter(Context context) throws InvalidParameterException
	{
		if (context == null)
			throw new InvalidParameterException();
		this.context=context;
	}

}

package com.rsa.jsafe;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

public final class JA_RC2BER extends JSAFE_Object {

	/**
	 * Builds the DER algorithm identifier for RC2; encoding failures of any kind are all reported
	 * as JSAFE_UnimplementedException.
	 */
	public static byte[] getDERAlgorithmID(
						int effectiveBits,
						JA_FeedbackMode mode,
						JA_SymmetricPaddingScheme  padScheme
				) throws JSAFE_UnimplementedException {

		String feedbackMode;
		String paddingScheme;	
		int version;
		boolean initVecPresent;
		byte[] initializationVector;
		int ivLength;
		String algorithmName;

		feedbackMode = mode.getFeedbackMode();
		paddingScheme = padScheme.getPaddingScheme();
        	algorithmName = "RC2"+"/"+feedbackMode+"/"+paddingScheme;
		initializationVector = mode.getIV();
	
		// A null IV is encoded as an absent octet string with length 0.
		if (initializationVector == null) {
			initVecPresent = false;
		}
		else {
			initVecPresent = true;
		}
		if (initializationVector == null) {
			ivLength = 0;
		}
		else {
			ivLength = initializationVector.length;
		}
		
		byte[] rc2Der = null;

    		/* If effectiveBits is < 256 the version number is taken from
     			JA_PI_SUBST.rc2VersionTable[effectiveBits], otherwise
     			effectiveBits itself is used as the version number.
    		*/

    		if (effectiveBits == 32) {
			
						
			/* default RC2 effective bits is 32 and is encoded as only an octet string */
			ASN1Container derc[] = {
				new OctetStringContainer(65536, 
							initVecPresent, 
							5, 
							initializationVector, 0, 
							ivLength)
				};
			try {	
			rc2Der = ASN1.derEncode( derc);
			} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException ("DER for "+ algorithmName +" unknown");
			}
		}
		else {
			SequenceContainer seqContainer = 
					new SequenceContainer (0, true, 0);

			EndContainer endContainer = new EndContainer();

			version = effectiveBits;
     			// For example 40 effective bits encode as rc2VersionTable[40]; 256 or more is
     			// written unchanged as the version.
     			if (effectiveBits < 256) {
         			version = ((int)JA_PI_SUBST.rc2VersionTable[effectiveBits]) & 0xff;
			}
	
			ASN1Container derc[] = {
				seqContainer,
				new IntegerContainer(0, 
							true, 
							0, 
							version),
				new OctetStringContainer(65536, 
							initVecPresent, 
							5, 
							initializationVector, 0, 
							ivLength),
				endContainer	
			};					
			try {	
			rc2Der = ASN1.derEncode( derc);
			} catch (ASN_Exception e) {
 			throw new JSAFE_UnimplementedException ("DER for " + algorithmName + " unknown");
			}
		}
		/* Call the Algid encoder below */
		try {
    		return JA_AlgID.derEncodeAlgID(
					algorithmName,
					17,
					23,
					rc2Der,
					0,
					(rc2Der == null) ?  0 : rc2Der.length);
		} catch (JSAFE_Exception e) {
 			throw new JSAFE_UnimplementedException ("DER for " + algorithmName + " unknown");
  		}
	}

	/* Given an octetstring containing the DER encoding of the initialization vector of a RC2 algorithm
           this method returns a ByteArray object with the initialization Vector */

	static byte[] getInitVector(OctetStringContainer octetCont) {
		byte[] initVec;

		// Copies only the decoded range dataOffset to dataOffset+dataLen; an absent octet string
		// gives an empty array, not null.
		if (octetCont.dataPresent) {
			initVec = new byte[octetCont.dataLen];
			for (int i = 0; i < octetCont.dataLen; i++) {
				initVec[i] = octetCont.data[octetCont.dataOffset + i];
			}
		}
		else {
			initVec = new byte[0];
		}
		return initVec;
	}
	/* Decodes the BER encoded RC2 algorithm identifier, sets the effective
		key bits on the cipher object and returns the initialization vector.
	*/

	public static byte[] setAlgorithmBER(JA_AlgaeSymmetricCipher algorithmObject,
				byte[] algoritmID,
				int  indexInAlgorithmID)
				throws JSAFE_UnimplementedException,
					JSAFE_InvalidParameterException {

		EncodedContainer encContainer = new EncodedContainer(
							130816,
							true,
							0,
							null,
							0,
							0);

		try {		 
				JA_AlgID.berDecodeAlgID(algoritmID,
							indexInAlgorithmID,
							17,
							23,
							encContainer);

        	} catch(JSAFE_Exception e) {
            		throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
		} catch (ASN_Exception e) {
 			throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
  		}

       		// Without parameters the IV is empty and the effective bits on the cipher are left
       		// unchanged.
       		if (!encContainer.dataPresent) {
	   		return new byte[0];
		}

		// 48 is the SEQUENCE tag; any other first byte is taken as the plain octet string form.
		if ((encContainer.data[encContainer.dataOffset] & 0xff) != 48) {
	 		// Only an octet string holding the IV is present
 			OctetStringContainer octetCont = new OctetStringContainer(
									65536,
									true,
									5,
									null,
									0,
									0);

			ASN1Container ivCont[] = {octetCont};

			try {	
					ASN1.berDecode( encContainer.data, 
							encContainer.dataOffset,
							ivCont);
        		} catch (ASN_Exception e) {
            			throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
			}

			return getInitVector(octetCont);

		}
		else {
 
			SequenceContainer seqContainer = 
					new SequenceContainer( 0, true, 0);
			
			EndContainer endContainer = new EndContainer();

			//do the rc2 decoding
			IntegerContainer intCont = new IntegerContainer(
									0,
									true,
									0,
									0);

			OctetStringContainer octetCont = new OctetStringContainer(
									65536,
									true,
									0,
									null,
									0,
									0);
		
			ASN1Container rc2Cont[] = {seqContainer,
				 		intCont,
				 		octetCont,
						endContainer
						};
 			try {      		
				ASN1.berDecode(
            				encContainer.data,
            				encContainer.dataOffset,
					rc2Cont);  
		
        		} catch (ASN_Exception e) {
            			throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
			}
			
			// Decode the version number (at most two bytes)
			int effectiveBits = 0;
			// A version longer than two bytes is rejected before the shift loop, so the value
			// stays below 65536.
			if (intCont.dataLen > 2) {
				throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
			}
			for (int i = 0; i < intCont.dataLen; i++) {
				effectiveBits = (effectiveBits << 8);
				effectiveBits |= intCont.data[intCont.dataOffset+i] & 0xff;
			}
			int version = effectiveBits;
			// Check for the versionNumber < 256 
			if (version < 256) {
				// Set the index to the appropriate version
				int index = 256;
				// Reverse lookup in the table: the position of the matching entry is the effective
				// bit count, the inverse of the encode step.
				for (int j = 0; j < 256; j++) {
					if (JA_PI_SUBST.rc2VersionTable[j] == (byte) (effectiveBits & 0xff)) {
						index = j;
						break;
					}
				}
				if (index == 256) {
					// Version not in the table, fall back to 32 effective bits
					effectiveBits = 32;
				}
				else {
					effectiveBits = index;
				}

			}
			else if (version > 1024) {
               			throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
 			}
 
			int index = 0;
			int[] key = new int[1];

			// Assign the key value to the 'key' variable to pass onto the setInstantiationParameters
			key[index] = effectiveBits;

			try {
				algorithmObject.setInstantiationParameters(key);
			} catch (JSAFE_Exception e) {
				throw new JSAFE_UnimplementedException ("Invalid RC2 BER encoding.");
			}
			return getInitVector(octetCont);
		}

	}
}

package app.cgp;

/**
 * Holds the CGP protocol header
 */
public abstract class ProtocolHeader {
	/**
	 * Magic byte to identify that this is the CGP-Client protocol
	 */
	static final byte[] magic = {
			0x1A, // ^Z;- Signifies end of file
			'C', 'G', 'P', // Signature
			'/', '0', '1' // Version 1
	};

}

package com.galrinex.android.pcsc.ifdh.usb;

import java.io.IOException;
import java.util.Arrays;

/** Class parsing Answer-To-Reset and provides access to card details */
public class AtrParse {
	/** Copy of the raw ATR bytes as received */
	public byte[] cardATR;

	/**
	 * Upper bound on the whole ATR; the constructor rejects longer input and stops walking TD
	 * chains once the parse index reaches it.
	 */
	public static final int MAX_LENGTH_ATR = 32;

	/** Initial protocol(s)/convention support based on initial ATR */
	private boolean supportsT0 = true, supportsT1 = false;
	private boolean supportsNegotiable = true, negotiable = true, T15Present = false;
	private int protocol = PROTOCOL_T0;
	/** default F(i, max. f) based parameters, for D b1-4 */
	private int FIDI = DEFAULT_FIDI, guardTimeFactor = 12, clockStopFeatures = 0;
	private int T0_WI = 0x0a, T1_CWI = 13, T1_BWI = 4, T1_IFSC = 32;

	public static final int PROTOCOL_T0 = 0;
	public static final int PROTOCOL_T1 = 1;
	public static final int PROTOCOL_T15 = 0x0f;
	public static final int DEFAULT_FIDI = 0x11;

	/**
	 * The low nibble of T0 gives K, 0 to 15; the constructor calls this but discards the result.
	 */
	private int HIST_BYTES_COUNT(byte b) {
		return ((b & 0xf) & 0xff);
	}

	private int PROTOCOL(byte b) {
		return (b & 0xf);
	}

	/**
	 * Bit 8 of TA2 clear means the card can switch to negotiable mode; set means it stays in
	 * specific mode.
	 */
	private boolean SUPPORTS_NEGOTIABLE_MODE(byte b) {
		return ((b & 0x80) == 0);
	}

	private boolean TA_PRESENT(byte b) {
		return ((b & 0x10) != 0);
	}

	private boolean TB_PRESENT(byte b) {
		return ((b & 0x20) != 0);
	}

	private boolean TC_PRESENT(byte b) {
		return ((b & 0x40) != 0);
	}

	private boolean TD_PRESENT(byte b) {
		return ((b & 0x80) != 0);
	}

	/**
	 * XOR of every byte after TS, TCK included; a valid checksum yields 0. For 3B 80 01 81 the
	 * result is 80^01^81 = 00.
	 */
	private boolean xorTest(byte[] atr) {
		int i = atr.length;
		byte b = 0;
		// skip first byte
		while (i > 1) {
			b ^= atr[--i];
		}
		return (b == 0);
	}

	/**
	 * Reads TS, T0 and the interface bytes in order TA, TB, TC, TD; each present flag advances
	 * nextI by one byte, so checking the flags out of order would misread every later byte.
	 */
	public AtrParse(byte[] atr) throws IOException {
		int index, nextI, taValue, tbValue, t15Count = 0;
		byte b, t0;

		// The copy is kept before validation, so cardATR is set even when the constructor throws.
		cardATR = Arrays.copyOf(atr, atr.length);
		int length = atr.length;
		if (length < 2) {
			// Short
			throw new IOException("ATR too short");
		}

		b = atr[0];
		if ((b != 0x3b) && (b != 0x3f)) {
			// invalid ATR
			throw new IOException("Invalid ATR");
		}

		// should be enough to hold largest ATR, but...
		if (length > MAX_LENGTH_ATR) {
			throw new IOException("Invalid ATR (too long)");
		}

		/*
		 * Start proper parsing: use T0 by default, and upgrade to T1 when we
		 * notice it in ATR
		 */
		nextI = 1;
		// With length of at least 2, T0 is always present; interface bytes past the array end
		// raise ArrayIndexOutOfBoundsException, not IOException.
		t0 = atr[1];
		HIST_BYTES_COUNT(t0);
		if (TA_PRESENT(t0)) {
			// TA1 case
			index = ++nextI;
			b = atr[index];
			FIDI = ((b) & 0xff);
		}
		if (TB_PRESENT(t0)) {
			nextI += 1;
		}
		if (TC_PRESENT(t0)) {
			index = ++nextI;
			b = atr[index]; /* TC1 case */
			guardTimeFactor = ((b) & 0xff); /*
											 * OK even if T=1 first crossed byte
											 * 12 for maximum tolerance
											 */
		}
		if (TD_PRESENT(t0)) {
			index = ++nextI;
			b = atr[index]; /* TD1 case */
			// TD1 gives the first offered protocol; only T=1 clears T=0 support, and any other
			// value leaves T=0 set.
			protocol = PROTOCOL(b);
			if (protocol == PROTOCOL_T1) {
				supportsT0 = false;
				supportsT1 = true;
			}

			if (TA_PRESENT(b)) {
				index = ++nextI;
				byte ta2 = atr[index]; /* TA2 case */
				negotiable = false; /* Specific mode, yeah ! */
				// TA2 overrides the protocol taken from TD1 with the card's specific-mode
				// protocol.
				protocol = PROTOCOL(ta2); /* Actual communication protocol(s). */
				supportsNegotiable = SUPPORTS_NEGOTIABLE_MODE(ta2);
			}
			// else PPS needed here

			if (TB_PRESENT(b)) {
				nextI += 1;
			}
			if (TC_PRESENT(b)) {
				index = ++nextI;
				T0_WI = ((atr[index]) & 0xff); // TC2 case, only for T=0
			}
			// The loop runs for TD2 onward; the parameters found apply only to the protocol named
			// in that same TD byte.
			while (TD_PRESENT(b)) {
				index = ++nextI;
				b = atr[index];
				taValue = -1;
				tbValue = -1;
				if (TA_PRESENT(b)) {
					index = ++nextI;
					taValue = ((atr[index]) & 0xff);
				}
				if (TB_PRESENT(b)) {
					index = ++nextI;
					tbValue = ((atr[index]) & 0xff);
				}
				if (TC_PRESENT(b)) {
					index = ++nextI;
					byte tc = atr[index];
				}

				if (PROTOCOL(b) == PROTOCOL_T0) {
					supportsT0 = true;
				}

				if (PROTOCOL(b) == PROTOCOL_T1) {
					supportsT1 = true;
					if (taValue != -1) {
						T1_IFSC = ((taValue) & 0xff);
					}
					if (tbValue != -1) {
						T1_CWI = (tbValue) & 0x0f; /* Lower nibble */
						// Cast to byte before the shift, so a BWI nibble of 8 or more sign-extends
						// and the mask keeps 8 bits: TB 0x95 gives BWI 0xF9, not 9.
						T1_BWI = ((byte) tbValue >> 4) & 0xff; /* Upper nibble, sign-extended */
					}
				}

				if (PROTOCOL(b) == PROTOCOL_T15) {
					t15Count += 1;
					T15Present = true;
					if (taValue != -1) {
						// only first TA if multiple ones.
						if (t15Count == 1) {
							// Bits 8 and 7 of the first TA for T=15; 0xC0 gives 3.
							clockStopFeatures = ((taValue) >> 6) & 0x3;
						}
					}
					// Otherwise T=15 meaningless
				}
				// Checked after each TD group, so a chain with no end fails here instead of
				// running off the array.
				if (nextI >= MAX_LENGTH_ATR) {
					// invalid ATR
					throw new IOException("Invalid ATR (parsing too long)");
				}
			}
		}
		// With only T=0 there is no TCK, so the checksum test is skipped.
		if (supportsT1 || T15Present) {
			// T=1 or T=15 are present, LRC check is mandatory
			if (!xorTest(atr)) {
				// invalid ATR
				throw new IOException("Invalid ATR (LRC Failed)");
			}
		}
	}

	/** Give card - half transmission negociability */

	public boolean transmissionParametersNegotiable() {
		return negotiable;
	}

	/** Protocol the reader is physically currently in */
	public int currentProtocol() {
		return protocol;
	}

	/** Should benefit of PPS mid-session, as parameters are default by chance */

	public boolean canBenefitFromPPS() {
		// True only in negotiable mode with a TA1 other than the default 0x11.
		return ((negotiable) && (FIDI != DEFAULT_FIDI));
	}

	/** Returns maximum F/D values - card dependant for hardware tuned */

	public int maxFIDI() {
		return FIDI;
	}

	/** How much longer than expected should reader cater for answers from card */

	public int guardTime() {
		return guardTimeFactor;
	}

	/** Useful for T=1 lengths (in bytes) */

	public int IFSC() {
		return T1_IFSC;
	}

	/** Whether and what clock stop features are available, to be used with ICC_CLOCK */

	public int clockStop() {
		return clockStopFeatures;
	}

	/** Node address; always the default */

	public int NAD() {
		return 0; /* default */
	}

	/** Check character type; always the default */

	public int TCCKST() {
		return 0x00; /* default, default - no high reliability */
	}

	public int waitTimeInteger() {
		if (protocol == PROTOCOL_T0) {
			return T0_WI;
		} else {
			// T=1
			return T1_BWI << 4 | T1_CWI;
		}
	}
}

/*
 * Classifies a command APDU byte array into an ISO 7816-4 case from its length and length bytes,
 * and records Lc, Le and the index where command data starts. The constructor does all parsing
 * once, and the query methods only read the fields it filled. An array shorter than the 4-byte
 * header stays INVALID. A zero Le decodes to 256 in short form and to 65536 in extended form.
 */
package com.galrinex.android.pcsc.type;

public class ApduCase
{
	public enum CASE
	{
		INVALID,
		S1,
		S2,
		S3,
		S4,
		E1,
		E2,
		E3,
		E4
	};

	protected CASE	apduCase	= CASE.INVALID;
	protected int	dataIndex;
	protected int	m_Lc;
	protected int	m_Le;

	public boolean isCase(final CASE c)
	{
		return c == apduCase;
	}

	/**
	 * Maps a numeric case 1 to 4 onto either its short or extended form, so isCase(2) is true for
	 * S2 and for E2; any other number gives false.
	 */
	public boolean isCase(final int c)
	{
		switch (c)
		{
			case 1:
				return isCase(CASE.S1) || isCase(CASE.E1);
			case 2:
				return isCase(CASE.S2) || isCase(CASE.E2);
			case 3:
				return isCase(CASE.S3) || isCase(CASE.E3);
			case 4:
				return isCase(CASE.S4) || isCase(CASE.E4);
		}
		return false;
	}

	public ApduCase(final byte[] p_pszAPDU)
	{
		final int cbApdu = p_pszAPDU.length;
		if (cbApdu < 4) return;
		final int remaining = cbApdu - 4; // remove CLA INS P1 P2
		if (0 == remaining) // case S1
		{
			apduCase = CASE.S1;
		}
		else
		{
			if (1 == remaining) // case S2
			{
				apduCase = CASE.S2;
				m_Le = p_pszAPDU[4] & 0xFF;
				if (0 == m_Le) m_Le = 256;
				/* else bytes = expected */}
			else
			{
				if (0 == p_pszAPDU[4]) // extended
				{
					int BE16 = (p_pszAPDU[5] & 0xFF) * 0x100; // don't forget
																// signed char!
					BE16 += (p_pszAPDU[6] & 0xFF);
					if (3 == remaining) // L:E
					{
						apduCase = CASE.E2;
						m_Le = BE16;
						if (0 == m_Le) m_Le = 0x10000;
					}
					else
					{ // L:D
						dataIndex = 0 + 3 + 4;
						m_Lc = BE16;

						final int cbRemaining = m_Lc + 3;
						// Example: header, 00, 00 02, two data bytes, 00 00 gives remaining 7 and
						// cbRemaining 5; 5 + 2 equals 7, so Le is read from indices 9 and 10, and
						// its 0 becomes 65536.
						if (cbRemaining != remaining)
						{
							apduCase = CASE.E4;
							if (cbRemaining + 2 != remaining)
								return;
							BE16 = p_pszAPDU[m_Lc + 4 + 2 + 1] & 0xFF;
							BE16 *= 0x100; // don't forget signed char!
							BE16 += p_pszAPDU[m_Lc + 4 + 2 + 2] & 0xFF;
							m_Le = BE16;
							if (0 == m_Le) m_Le = 0x10000; // E4
						}
					}
				}
				else
				{ // L:D
					dataIndex = 0 + 4 + 1;
					m_Lc = p_pszAPDU[4] & 0xFF;
					// Example: 00 A4 04 00 02 3F 00 has remaining 3 and Lc 2, so Lc + 1 matches
					// and the data starts at index 5.
					if (m_Lc + 1 == remaining) // S3
						apduCase = CASE.S3;
					else // S4
					{
						apduCase = CASE.S4;
						if (m_Lc + 2 != remaining) return;
						m_Le = p_pszAPDU[m_Lc + 4 + 1] & 0xFF;
						if (0 == m_Le) m_Le = 256;
						/* else bytes = expected */}
				}
			}
		}
	}

	public boolean hasData()
	{
		return (0 != m_Lc);
	}

	public boolean hasLe()
	{
		return (0 != m_Le);
	}

	public int indexOfData()
	{
		return dataIndex;
	}

	public boolean isExtendedCase()
	{
		return (isCase(ApduCase.CASE.E1) || isCase(ApduCase.CASE.E2) || isCase(ApduCase.CASE.E3) || isCase(ApduCase.CASE.E4));
	}

	public boolean isInvalid()
	{
		return isCase(CASE.INVALID);
	}
}

/*
 * Parses a smart card Answer-To-Reset and derives the reader's transmission settings from it. A
 * caller supplies the bytes with setAtr and then calls parseAtr. parseAtr validates the structure
 * and checksum, collects the TA/TB/TC/TD interface bytes and picks the Fi/Di pair and baud rate
 * into the PTS parameters. It then computes the elementary time unit and fills the T=0 and T=1
 * timing objects, writing a state value into the shared ReaderState. reset clears the per-ATR
 * results so the parser can be reused.
 */
package com.obvario.smartcardio;

import java.util.Locale;

/**
 * The ATR parser.
 * 
 */
final class ReaderAtrParser {

	/**
	 * Clock rate conversion factors indexed by the high nibble of TA1; a zero entry marks an index
	 * that parseAtr rejects.
	 */
	private static final int[] fiTable = {
			372, 372, 558, 744, 1116, 1488, 1860, 0, // RFU
			0, 512, 768, 1024, 1536, 2048, 0, 0
	};

	/**
	 * Baud rate adjustment factors indexed by the low nibble of TA1; zero entries are rejected
	 * like those in fiTable.
	 */
	private static final int[] diTable = {
			0, 1, 2, 4, 8, 16, 32, 64,
			12, 20, 0, 0, 0, 0, 0, 0 // RFU
	};

	private static final String[] ptsTypeNames = {
			"PTS_TYPE_DEFAULT", "PTS_TYPE_OPTIMAL", "PTS_TYPE_USER"
	};

	/**
	 * Doubles once per step, so a zero or negative power yields 1, e.g. pow2(4) = 16.
	 */
	private static int pow2(int power) {
		int result = 1;
		for (; power > 0; power--) {
			result *= 2;
		}
		return result;
	}

	private boolean inverseConvention;
	private int etu;

	private byte[] atrBytes;

	private int fiIndex; // F index
	private int diIndex; // D index

	private int extraGuardTime;
	private int protocolFlags;
	private int selectedProtocol;

	private Protocol0Settings t0Params;
	private ProtocolParams t1Params;
	private TransmissionParams ptsParams;

	private ReaderState reader;

	/**
	 * Class constructor.
	 * 
	 */
	ReaderAtrParser(ReaderState reader) {
		// The three parameter objects are created once and only reset later, so references
		// returned by the getters stay current across parses.
		this.t0Params = new Protocol0Settings();
		this.t1Params = new ProtocolParams();
		this.ptsParams = new TransmissionParams();
		this.reader = reader;
	}

	/**
	 * Reset the parser.
	 * 
	 */
	final void reset() {
		inverseConvention = false;
		etu = 0;
		atrBytes = null;
		fiIndex = 0;
		diIndex = 0;
		extraGuardTime = 0;
		protocolFlags = 0;
		selectedProtocol = 0;
		t0Params.reset();
		t1Params.reset();
		ptsParams.reset();
	}

	final boolean isInverseConvention() {
		return inverseConvention;
	}

	/**
	 * Set the ATR.
	 * 
	 * @param atr
	 *            ATR
	 */
	final void setAtr(byte[] atr) {
		this.atrBytes = atr;
	}

	/**
	 * Set Fl index.
	 * 
	 * @param fiIndex
	 *            Fl
	 */
	final void setFi(int fiIndex) {
		this.fiIndex = fiIndex;
	}

	/**
	 * Set Dl index.
	 * 
	 * @param diIndex
	 *            Dl
	 */
	final void setDi(int diIndex) {
		this.diIndex = diIndex;
	}

	/**
	 * Get the extra guard time (N).
	 * 
	 * @return extra guard time
	 */
	final int getExtraGuardTime() {
		return extraGuardTime;
	}

	/**
	 * Get the protocol flags.
	 * 
	 * @return protocol flags
	 */
	final int getProtocolFlags() {
		return protocolFlags;
	}

	/**
	 * Get the selected protocol.
	 * 
	 * @return selected protocol
	 */
	final int getSelectedProtocol() {
		return selectedProtocol;
	}

	/**
	 * Set the selected protocol.
	 * 
	 * @param selectedProtocol
	 *            selected protocol
	 */
	final void setSelectedProtocol(int selectedProtocol) {
		this.selectedProtocol = selectedProtocol;
	}

	/**
	 * Get T=0 params.
	 * 
	 * @return T=0 params
	 */
	final Protocol0Settings getT0Params() {
		return t0Params;
	}

	/**
	 * Get T=1 params.
	 * 
	 * @return T=1 params
	 */
	final ProtocolParams getT1Params() {
		return t1Params;
	}

	/**
	 * Get PTS params.
	 * 
	 * @return PTS params
	 */
	final TransmissionParams getPtsParams() {
		return ptsParams;
	}

	/**
	 * Parse the ATR.
	 * 
	 * @throws AtrException
	 *             ATR error
	 */
	final void parseAtr()
			throws AtrException {

		// setAtr must be called first, since reset sets the bytes back to null.
		if (atrBytes == null) {
			throw new AtrException("ATR is null");
		} 
		
		if (atrBytes.length < 2) {
			throw new AtrException("ATR is too short (Min. length is 2)");
		}

		// TS 0x3B selects direct convention and 0x3F inverse convention.
		if (atrBytes[0] != 0x3b && atrBytes[0] != 0x3f) {
			// ATR initial character is invalid
			throw new AtrException(String.format(Locale.US,
					"Initial character %02X of ATR is invalid", atrBytes[0]));
		}

		// Parse TS
		inverseConvention = (atrBytes[0] == 0x3f);

		// Generate checksum
		final int checksumLength = atrBytes.length - 1;
		byte checksum = 0;

		// XORs every byte after TS, including TCK, so a correct ATR leaves 0 here.
		for (int i = 0; i < checksumLength; i++) {
			checksum ^= atrBytes[1 + i];
		}

		// Initialize the protocol flags
		this.protocolFlags = 0;

		// Byte arrays for TA, TB, TC and TD
		final byte[] ta = { 0x11, 0, 0, 0 };
		// These defaults stand in for absent interface bytes; for example, TA1 0x11 gives Fi and
		// Di index 1, and the second TC entry gives a T=0 WI of 10.
		final byte[] tb = { 0x25, 0, 0, 0 };
		final byte[] tc = { 0, 0x0a, 0, 0 };
		final byte[] y = { 0, 0, 0, 0 };

		// Parse the format character T0
		int K = atrBytes[1] & 0x0f;
		// The high nibble of T0 says which of TA1..TD1 follow, and K is the number of historical
		// bytes.
		byte Y = (byte) (atrBytes[1] & 0xf0);

		int i = 2;
		// n loses one per interface byte and one for TCK, and what remains must equal K; for 3B 02
		// 41 42, n = 2 = K.
		int n = atrBytes.length - 2;
		int protocolCount = 0;
		boolean isSpecificMode = false;

		for (int k = 0; k < 4; k++) {

			if ((Y & 0x10) != 0) {

				// A TA in the second group marks specific mode, in which the selected protocol
				// comes from the low nibble of that TA.
				if (k == 1) {
					isSpecificMode = true;
				}

				// TA present
				if (i < atrBytes.length) {
					ta[k] = atrBytes[i++];
				} else {
					// Missing bytes still advance i and reduce n, so a truncated ATR is caught by
					// the length check.
					i++;
				}
				n--;
			}

			if ((Y & 0x20) != 0) {

				// TB present
				if (i < atrBytes.length) {
					tb[k] = atrBytes[i++];
				} else {
					i++;
				}
				n--;
			}

			if ((Y & 0x40) != 0) {

				// TC present
				if (i < atrBytes.length) {
					tc[k] = atrBytes[i++];
				} else {
					i++;
				}
				n--;
			}

			if ((Y & 0x80) != 0) {

				// TD present
				if (i < atrBytes.length) {
					Y = (byte) (atrBytes[i] & 0xf0);
					y[k] = (byte) (atrBytes[i] & 0x0f);
				}
				i++;
				n--;
				
				// Each distinct protocol number from a TD sets one bit, and protocolCount counts
				// only its first occurrence. If TD lies past the end, y[k] stays 0.
				if ((protocolFlags & (1 << y[k])) == 0) {
					protocolCount++;
				}
				
				protocolFlags |= (1 << y[k]);
			} else {
				break;
			}
		}

		// TCK is counted and checked only when a protocol other than T=0 is flagged.
		if ((protocolFlags & (~0x01)) != 0) {

			// TCK present
			n--;
			if (checksum != 0) {
				throw new AtrException("ATR checksum is invalid");
			}
		}

		if ((n < 0) || (n != K)) {
			throw new AtrException("ATR length is inconsistent");
		}

		final byte[] historicalBytes = new byte[K];
		// The historical bytes start right after the last interface byte, at i.
		System.arraycopy(atrBytes, i, historicalBytes, 0, K);

		this.fiIndex = (ta[0] & 0xf0) >> 4;
		this.diIndex = ta[0] & 0x0f;
		this.extraGuardTime = tc[0] & 0xff;

		// An ATR-derived index is rejected when its table entry is zero, e.g. TA1 0x70 gives Fi
		// index 7.
		if (fiTable[fiIndex] == 0 || diTable[diIndex] == 0) {
			throw new AtrException(String.format(Locale.US,
					"Fl = %02X or Dl = %02X invalid", fiIndex, diIndex));
		}

		ptsParams.setClockFrequency(reader.getPtsSettings().getClockFrequency());

		// PTS type 0 uses index 1 for both and the default rate, type 1 takes the ATR's indexes,
		// and other types keep the Fi/Di already held.
		if (ptsParams.getPtsType() == 0) {

			// Use the default transmission parameters
			ptsParams.setFi(1);
			ptsParams.setDi(1);
			ptsParams.setBaudRate(reader.getDefaultDataRate());

		} else {

			if (ptsParams.getPtsType() == 1) {
				ptsParams.setFi(fiIndex);
			}

			if (ptsParams.getFi() < 0 || ptsParams.getFi() > 0x0f ||
					fiTable[ptsParams.getFi()] == 0) {
				throw new IllegalArgumentException(String.format(Locale.US,
						"Fl = %02X invalid", ptsParams.getFi()));
			}

			while (true) {

				if (ptsParams.getPtsType() == 1) {
					ptsParams.setDi(diIndex);
				}

				if (ptsParams.getDi() < 0 || ptsParams.getDi() > 0x0f ||
						diTable[ptsParams.getDi()] == 0) {
					throw new IllegalArgumentException(String.format(Locale.US,
							"Dl = %02X invalid", ptsParams.getDi()));
				}

				// Lower Dl until the data rate does not exceed the reader's
				// maximum
				ptsParams.setBaudRate(0);

				// Walks Di downward and keeps the first rate not above the reader's maximum, never
				// trying index 1. With clock 4000, Fi 372 and D 4, the rate is 43010; with a
				// maximum of 38400, D 2 gives 21505 and is kept.
				while (ptsParams.getDi() > 1) {

					if (fiTable[ptsParams.getFi()] != 0 &&
							diTable[ptsParams.getDi()] != 0) {

						final int c = ptsParams.getClockFrequency()
								* 1000 * diTable[ptsParams.getDi()] /
								fiTable[ptsParams.getFi()];

						if (c <= reader.getMaxDataRate()) {
							ptsParams.setBaudRate(c);
							break;
						}
					}

					ptsParams.decrementDi();
				}

				// When the walk ends at index 1 for both Fi and Di, the reader's default rate
				// replaces any computed one.
				if (ptsParams.getFi() == 1 && ptsParams.getDi() == 1) {
					ptsParams.setBaudRate(reader.getDefaultDataRate());
					break;
				}

				if (ptsParams.getBaudRate() != 0) {
					break;
				}

				// If no rate was found, the PTS parameters' fallback runs, and the search repeats
				// unless that fallback set a rate.
				ptsParams.applyFallback();

				if (ptsParams.getBaudRate() != 0) {
					break;
				}
			}
		}

		// etu in microseconds, rounded up
		etu = fiTable[ptsParams.getFi()] * 1000000 /
				(diTable[ptsParams.getDi()] * ptsParams.getClockFrequency() * 1000) + 1;
		
		// An extra guard time of 0 or 255 selects mode 2 or 1, and other values leave the mode
		// unchanged.
		if (extraGuardTime == 0) {
			ptsParams.setGuardTimeMode(2);
		} else if (extraGuardTime == 255) {
			ptsParams.setGuardTimeMode(1);
		}

		final String ptsTypeName = ptsTypeNames[ptsParams.getPtsType()];

		// Outside specific mode, state 5 is set when more than one protocol is offered or when
		// Fi/Di differ from index 1; otherwise state 6 is set.
		if (!isSpecificMode && (protocolCount > 1 || fiIndex != 1 ||
				diIndex != 1)) {
			reader.setState(5);
		} else {
			reader.setState(6);
		}

		// y[0] is 0 both when TD1 names T=0 and when TD1 is absent.
		if (y[0] == 0) {
			// T=0 is supported
			protocolFlags |= 1;
			t0Params.setWi(tc[1] & 0xff);
			
			// For Di indexes 1 to 5, pow2(Di-1) equals diTable[Di]; e.g. WI 10, etu 94 and Di
			// index 1 give 902401.
			if (ptsParams.getDi() > 0 && ptsParams.getDi() < 6) {
				t0Params.setWaitingTime(
						t0Params.getWi() *
								960 * etu * pow2(ptsParams.getDi() - 1) + 1);
			} else {
				t0Params.setWaitingTime(
						t0Params.getWi() *
								960 * etu * diTable[ptsParams.getDi()] + 1);
			}
		}

		if ((protocolFlags & 2) != 0) {
			int index = 0;

			// Finds the first TD naming T=1, skips any consecutive ones, and reads the T=1 bytes
			// at the resulting index.
			while (true) {
				if ((index < 4) && (y[index] != 1)) {
					index++;
				} else {
					break;
				}
			}

			while (index < 4 && y[index] == 1) {
				index++;
			}

			if (index >= 4) {
				throw new AtrException("T=1 specific data not found");
			}

			protocolFlags |= 2;
			// Zero values fall back to IFSC 32, CWI 13 and BWI 4; with etu 94 these give CWT
			// (8192+11)*94+1 = 771083 and BWT 1600000+1+1034 = 1601035.
			t1Params.setIfsc((ta[index] & 0xff) != 0 ? ta[index] & 0xff : 32);
			t1Params.setCwi((tb[index] & 0x0f) != 0 ? tb[index] & 0x0f : 13);
			t1Params.setBwi(((tb[index] & 0xf0) >> 4) != 0 ? (tb[index] & 0xf0) >> 4 : 4);
			t1Params.setEdc(tc[index] & 0x01);
			t1Params.setCwt((pow2(t1Params.getCwi()) + 11) * etu
					+ 1);
			// Block waiting time
			t1Params.setBwt(pow2(t1Params.getBwi()) * 1000000 / 10 + 1 + (etu * 11));
		}

		// selectedProtocol is written only in state 6.
		if (reader.getState() == 6) {
			
			if (isSpecificMode) {
				// Indicate the specific protocol (TA2)
				selectedProtocol = (1 << ((ta[1] & 0x0f)));
				
			} else {
				// Indicate the supported protocols
				selectedProtocol = protocolFlags;
			}
		}

		// Bit 16 is set last, after every check has passed.
		protocolFlags |= 0x10000;
	}
}

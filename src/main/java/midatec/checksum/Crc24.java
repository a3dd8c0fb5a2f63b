/*
 * Computes a running 24-bit CRC one byte at a time: update folds a byte into crc, getValue reads
 * it, and reset restores the start value.
 */
package midatec.checksum;

public final class Crc24 {
	private int crc = 0xB704CE;
	private static final int CRC24_POLY = 0x1864CFB;

	/**
	 * Feeds one byte into the CRC24 value
	 */
	public final void update(int c) {
		crc ^= (c << 16);
		for (int i = 8; i != 0; --i) {
			crc <<= 1;
			if ((crc & 0x1000000) != 0) {
				crc ^= CRC24_POLY;
			}
		}
	}

	public final int getValue() {
		return crc;
	}

	public final void reset() {
		crc = 0xB704CE;
	}
}

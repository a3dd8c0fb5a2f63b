/*
 * Pulls the embedded JPEG thumbnail out of a JPEG stream's Exif APP1 segment and decodes it into
 * an Image. loadThumbnail gets the APP1 payload from readApp1Segment and checks the Exif and TIFF
 * headers, which sets the byte order in bigEndian. readIfd then walks the IFD chain and stores the
 * thumbnail offset and length tags in a Hashtable, and extractThumbnail uses them to copy the
 * bytes out. readUnsignedShort and readInt depend on bigEndian, so it must be set before readIfd
 * runs.
 */
package midatec.exif;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ExifThumbnail {
	/**
	 * Bytes per component, indexed by TIFF type code 1 to 12; index 0 is never used because
	 * readIfd skips types below 1.
	 */
	private static final int[] tagSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

	private static final String EXIF_SIGNATURE = "Exif\0\0";
	private static final int EXIF_SIGNATURE_SIZE = 6;
	private static final String TIFF_SIGNATURE_1 = "II";
	private static final String TIFF_SIGNATURE_2 = "MM";
	private static final int TIFF_SIGNATURE_SIZE = 2;
	private static final int TIFF_HEADERSIG_SIZE = 2;
	private static final int TIFF_HEADER_SIZE = 8;
	private static final int TIFF_SIG = 42;
	private static final int TIFF_NUMBER_TAG_SIZE = 2;
	private static final int TIFF_TAG_SIZE = 12;
	private static final int TIFF_FORMAT_SIZE = 2;
	private static final int TIFF_COMPONENTS_NUM_SIZE = 4;
	/**
	 * Compared with the entry's type code, not used as a size.
	 */
	private static final int UNSIGNED_LONG = 4;
	private static final int JPEG_THUMBNAIL_OFFSET = 513;
	private static final int JPEG_THUMBNAIL_LENGTH = 514;

	private final byte[] data;
	/**
	 * Set by loadThumbnail from the TIFF byte-order mark before any multi-byte read.
	 */
	private boolean bigEndian;

	private ExifThumbnail(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns null unless both thumbnail tags were found; a bad offset or size makes the copy
	 * throw, and that is caught and also gives null. Example: offset 8, size 1000, tiffOffset 6
	 * copies data[14..1014).
	 */
	private byte[] extractThumbnail(Hashtable tags, int tiffOffset) {
		Integer offsetKey = new Integer(JPEG_THUMBNAIL_OFFSET);
		Integer lengthKey = new Integer(JPEG_THUMBNAIL_LENGTH);

		if (tags.containsKey(offsetKey) && tags.containsKey(lengthKey)) {
			try {
				int offset = ((Integer) tags.get(offsetKey)).intValue();
				int size = ((Integer) tags.get(lengthKey)).intValue();
				byte[] thumb = new byte[size];
				System.arraycopy(data, (tiffOffset + offset), thumb, 0, size);
				return thumb;
			} catch (Throwable parseException) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * visited holds absolute IFD offsets, so a directory already seen is not read again and a
	 * looping chain ends.
	 */
	private void readIfd(Hashtable tags, Hashtable visited, int ifdOffset, int tiffOffset) {
		if (visited.containsKey(new Integer(ifdOffset))) return;
		visited.put(new Integer(ifdOffset), "processed");
		if (ifdOffset < 0 || ifdOffset > data.length - TIFF_NUMBER_TAG_SIZE) return;

		int numberOfTags = readUnsignedShort(ifdOffset);

		for (int i = 0; i < numberOfTags; ++i) {
			int tagEntryOffset = entryOffset(ifdOffset, i);
			// Stops reading this directory once an entry would run past the end of data.
			if (tagEntryOffset > data.length - TIFF_TAG_SIZE) return;

			int tag = readUnsignedShort(tagEntryOffset);
			int type = 0;
			if ((type = readUnsignedShort(tagEntryOffset + TIFF_FORMAT_SIZE)) < 1
					|| type > 12) continue;

			int count = -1;
			if ((count = readInt(tagEntryOffset + TIFF_COMPONENTS_NUM_SIZE)) < 0) continue;

			// values longer than 4 bytes are stored elsewhere, relative to the TIFF header
			int valueSize = count * tagSizes[type];
			int valueOffset = -1;
			if (valueSize > 4) {
				int offsetToValue = readInt(tagEntryOffset + TIFF_COMPONENTS_NUM_SIZE + 4);
				if (offsetToValue + valueSize <= data.length) {
					valueOffset = tiffOffset + offsetToValue;
				} else {
					valueOffset = -1;
				}
			} else {
				valueOffset = tagEntryOffset + TIFF_COMPONENTS_NUM_SIZE + 4;
			}
			if (valueOffset < 0 || valueOffset > data.length) continue;
			// A negative product from a huge count is skipped here.
			if (valueSize < 0 || valueOffset + valueSize > data.length) continue;


			// Only single unsigned-long values for the two thumbnail tags are kept; a later IFD
			// replaces an earlier value for the same tag.
			if (type == UNSIGNED_LONG && (tag == JPEG_THUMBNAIL_LENGTH || tag == JPEG_THUMBNAIL_OFFSET) && count == 1) {
				int value = readInt(valueOffset);
				tags.put(new Integer(tag), new Integer(value));
			}

		}

		// The 4-byte next-IFD pointer follows the last entry.
		int nextIfdPointer = entryOffset(ifdOffset, numberOfTags);
		if (nextIfdPointer > data.length - 4) return;
		int nextIfdDiff = readInt(nextIfdPointer);
		if (nextIfdDiff != 0) {
			int nextIfdOffset = nextIfdDiff + tiffOffset;
			if (nextIfdOffset >= data.length) return;
			// The chain is followed only forward, so it cannot jump back to an earlier directory.
			if (nextIfdOffset < ifdOffset) return;
			readIfd(tags, visited, nextIfdOffset, tiffOffset);
		}
	}

	/**
	 * Example: ifdOffset 14, entry 2 gives 14 + 2 + 24 = 40.
	 */
	private static int entryOffset(int ifdOffset, int entry) {
		return ifdOffset + TIFF_NUMBER_TAG_SIZE + TIFF_TAG_SIZE * entry;
	}

	private int readUnsignedShort(int offset) {
		// Masks remove Java's sign extension of bytes. Example: bytes 0x01 0x02 read as 258
		// big-endian and 513 little-endian.
		return bigEndian ? (data[offset] << 8 & 0xFF00) | (data[offset + 1] & 0xFF)

				: (data[offset + 1] << 8 & 0xFF00) | (data[offset] & 0xFF);
	}

	private int readInt(int offset) {
		// The result is negative when the top bit is set; readIfd treats a negative count as
		// invalid.
		return bigEndian ? (data[offset] << 24 & 0xFF000000) | (data[offset + 1] << 16 & 0xFF0000) |
									 (data[offset + 2] << 8 & 0xFF00) | (data[offset + 3] & 0xFF)

				: (data[offset + 3] << 24 & 0xFF000000) | (data[offset + 2] << 16 & 0xFF0000) |
						(data[offset + 1] << 8 & 0xFF00) | (data[offset] & 0xFF);
	}

	/**
	 * Reads the JPEG thumbnail embedded in the Exif APP1 segment; null when there is none.
	 */
	public static Image loadThumbnail(InputStream is) {
		byte[] thumbnailBytes = null;
		byte[] app1 = readApp1Segment(is);
		Hashtable directories = new Hashtable();
		if (app1 != null) {
			ExifThumbnail parser = new ExifThumbnail(app1);
			if (parser.data.length > EXIF_SIGNATURE_SIZE + TIFF_HEADER_SIZE) {
				// Runs once; each failed header check breaks out and leaves thumbnailBytes null.
				do {
					if (!EXIF_SIGNATURE.equals(new String(parser.data, 0, EXIF_SIGNATURE.length()))) break;

					int currentPosition = EXIF_SIGNATURE_SIZE;
					String byteAlignStr = new String(parser.data, currentPosition, TIFF_SIGNATURE_SIZE);

					boolean byteAlignOK = false;
					if (TIFF_SIGNATURE_2.equals(byteAlignStr)) {
						parser.bigEndian = true;
						byteAlignOK = true;
					} else if (TIFF_SIGNATURE_1.equals(byteAlignStr)) {
						parser.bigEndian = false;
						byteAlignOK = true;
					}
					if (!byteAlignOK) break;
					currentPosition += TIFF_SIGNATURE_SIZE;

					int sig = parser.readUnsignedShort(currentPosition);
					if (sig != TIFF_SIG) break;
					currentPosition += TIFF_HEADERSIG_SIZE;

					// The IFD0 offset is relative to the TIFF header, so 6 is added to index into
					// data; the usual 8 becomes 14.
					int offset = parser.readInt(currentPosition) + EXIF_SIGNATURE_SIZE;
					if (offset >= parser.data.length - 1) offset = EXIF_SIGNATURE_SIZE + TIFF_HEADER_SIZE;


					Hashtable visited = new Hashtable();
					// directories is shared: readIfd fills it and extractThumbnail reads from it.
					parser.readIfd(directories, visited, offset, EXIF_SIGNATURE_SIZE);
					thumbnailBytes = parser.extractThumbnail(directories, EXIF_SIGNATURE_SIZE);
				} while (false);
			}
		}
		if (thumbnailBytes == null) return null;
		try {
			return Image.createImage(thumbnailBytes, 0, thumbnailBytes.length);
		} catch (OutOfMemoryError e) {
			// After an out-of-memory error, the decode is retried once; a second failure
			// propagates.
			System.gc();
			System.gc();
			return Image.createImage(thumbnailBytes, 0, thumbnailBytes.length);
		}
	}

	/**
	 * Steps over the JPEG segments after SOI, reading each one in full, and returns the first APP1
	 * payload. Returns null on a bad marker, a truncated stream, start of scan or end of image.
	 * The stream is closed in every case.
	 */
	private static byte[] readApp1Segment(InputStream is) {
		try {
			byte[] soi = new byte[2];
			is.read(soi, 0, 2);
			if ((soi[0] & 0xFF) != 0xFF || (soi[1] & 0xFF) != 0xD8) return null;
			for (; ;) {
				byte marker = 0;
				if (((byte) is.read() & 0xFF) != 0xFF) return null;
				marker = (byte) is.read();
				byte[] lengthBuff = new byte[2];
				if (is.read(lengthBuff, 0, 2) < 0) return null;
				// The big-endian length counts its own 2 bytes; 0x00 0x10 gives 16, so 14 payload
				// bytes are read.
				int blocklength = ((lengthBuff[0] << 8) & 0xFF00) | (lengthBuff[1] & 0xFF);
				blocklength -= 2;
				if (blocklength < 0) return null;
				byte[] app1 = new byte[blocklength];
				// read may return fewer bytes than asked for: read on until the payload is full
				for (int n, got = 0; got < blocklength; got += n) {
					if ((n = is.read(app1, got, blocklength - got)) < 0) return null;
				}
				if ((marker & 0xFF) == 0xDA) return null;
				if ((marker & 0xFF) == 0xD9) return null;
				if ((marker & 0xFF) == 0xE1) {
					return app1;
				}
			}
		} catch (IOException e) {
			// read errors reach the caller undeclared
			throw ExifThumbnail.<RuntimeException>throwUnchecked(e);
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * The cast to T is erased at runtime, so a checked exception is rethrown unchanged without
	 * being declared. The return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

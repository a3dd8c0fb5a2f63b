/*
 * Encrypts a string by raw RSA modular exponentiation, using a key given as a hex modulus and a
 * hex exponent. encrypt cuts the text into chunks of at most 64 characters and XORs each chunk
 * with the previous encrypted block. It then transforms the chunk and writes a length header
 * followed by the result. setKey must run before encrypt.
 */
package midatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import java.math.BigInteger;

public final class RsaCipher {
	
	private BigInteger exponent;
	private BigInteger modulus;
	
	
	public final void setKey(String key) {
		 // The key is the modulus in hex, then '#', then the exponent in hex; a key without '#'
		 // throws an unchecked exception.
		 int idx = key.indexOf('#');
    	 if(idx < 0) throw sneakyThrow(new Exception("Invalid key format"));
    	 modulus = new BigInteger(key.substring(0, idx), 16);
    	 exponent = new BigInteger(key.substring(idx + 1, key.length()), 16);
	}
	
	private byte[] transformBlock(byte[] block) {
		BigInteger r1 = new BigInteger(block);
		BigInteger r2 = r1.modPow(exponent, modulus);
		byte[] b = r2.toByteArray();
		// Left-pads the result with zeros to a multiple of 4 bytes: 63 bytes become 64, with one
		// leading zero.
		if(b.length % 4 != 0) {
			int pad = 4 - b.length % 4;
			byte[] a = new byte[b.length + pad];
			for(int i = 0; i < a.length; i++)
				a[i] = i >= pad ? b[i - pad] : (byte)0;
			b = a;
		}
		return b;
	}
	
	public final byte[] encrypt(String text) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] previous = null;
		do {
			int blockLen = 64 < text.length()? 64: text.length();
			byte[] block = text.substring(0, blockLen).getBytes();
			
			// Only the first blockLen bytes of the chunk and of the previous block are XORed.
			if(previous != null) block = xorBlocks(block, previous, blockLen);
			
			previous = transformBlock(block);
			int encryptedLength = previous.length;
			
			// Each record is the chunk length and the encrypted length as 16-bit little-endian
			// values, followed by the encrypted bytes.
			baos.write(blockLen & 0xff);
			baos.write(blockLen >> 8 & 0xff);
			baos.write(encryptedLength & 0xff);
			baos.write(encryptedLength >> 8 & 0xff);
			baos.write(previous);
			
			if(blockLen >= text.length()) break;
			text = text.substring(blockLen);
		} while(true);
		return baos.toByteArray();	
	}
	
	 private static byte[] xorBlocks(byte[] a, byte[] b, int size){
	 	byte[] o = new byte[size];
	 	for(int i = 0; i < size; i++) o[i] = (byte)(a[i] ^ b[i]);
		return o;
    }

	 // Rethrows a checked exception without declaring it
	 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		 throw (T) thrown;
	 }
}

/*
 * Encodes a string by XORing each of its UTF-8 bytes with KEY, repeated as needed, and writing the
 * result as lowercase hex; JM reverses this. Because XOR undoes itself, both directions must use
 * the same KEY.
 */
package obtaRen.control;

import java.io.UnsupportedEncodingException;

public class MD5 {

	private static final byte[] KEY = { 0x5a, 0x3c, 0x71, 0x2e, 0x48, 0x19 };

	// 加密：UTF-8 字节与 KEY 异或后转十六进制
	public static String KL(String str) {
		try {
			byte[] b = str.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Each byte becomes two hex digits, so a 3-byte input gives 6 characters.
				sb.append(String.format("%02x", (b[i] ^ KEY[i % KEY.length]) & 0xff));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	// 解密：KL 的逆过程
	public static String JM(String str) {
		try {
			// An odd trailing character is ignored. A non-hex pair throws NumberFormatException,
			// which this method does not catch.
			byte[] b = new byte[str.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16) ^ KEY[i
						% KEY.length]);
			}
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

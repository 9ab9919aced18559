/*
 * Encodes byte arrays as standard Base64 text with '=' padding, using a 64-character table built
 * once in a static initializer. encodeStr converts a string to bytes in the named charset and
 * passes them to encode; main prints one sample path encoded as UTF-8.
 */
package com.telsarix.v3engine;

import java.io.UnsupportedEncodingException;

/**
 *	Base64 翻译机<br>
 */
public class V3Base64Encoder {
	
	private static final char[] acEncodeMap;
	private static final int TOTAL_ENCODED_CHAR_NUM = 64;
	
	static {
		// Index order matches Base64: 0–25 uppercase, 26–51 lowercase, 52–61 digits, 62 '+', 63
		// '/'.
		acEncodeMap = new char[TOTAL_ENCODED_CHAR_NUM];
		int nIndex = 0;
		char cUpp = 'A';
		char cLow = 'a';
		char cNum = '0';
		for (cUpp = 'A'; cUpp <= 'Z'; cUpp++) {
			acEncodeMap[nIndex++] = cUpp;
		}
		for (cLow = 'a'; cLow <= 'z'; cLow++) {
			acEncodeMap[nIndex++] = cLow;
		}
		for (cNum = '0'; cNum <= '9'; cNum++) {
			acEncodeMap[nIndex++] = cNum;
		}
		acEncodeMap[nIndex++] = '+';
		acEncodeMap[nIndex++] = '/';
	}

    public static String encodeStr(String sInput, String charsetName) throws UnsupportedEncodingException {
        return new String(encode(sInput.getBytes(charsetName)));
    }

	/**
     * encoder机的主体函数。<p>
	 *
	 * @param pbDataBuffer
	 * @return char[]
	 */
	public static char[] encode(byte[] pbDataBuffer) {
		int lnDataLength = pbDataBuffer.length;
		// Output rounds up to whole groups of four characters: 4 input bytes give (4+2)/3*4 = 8
		// chars, and empty input gives an empty array.
		char[] pcEncString =
			new char[(lnDataLength + 2) / 3 * 4];
		// Counts the characters that carry data, rounded up; for 4 bytes (16+2)/3 = 6, so
		// positions 6 and 7 become '='.
		int lnNeedLength = (lnDataLength * 4 + 2) / 3;

		for (int i = 0, j = 0; i < lnDataLength;) {

			int nByte0 = pbDataBuffer[i++] & 0xff;
			// Missing bytes of a final partial group read as 0; the characters they would produce
			// fall at or past lnNeedLength and are padded instead.
			int nByte1 = i < lnDataLength ? pbDataBuffer[i++] & 0xff : 0;
			int nByte2 = i < lnDataLength ? pbDataBuffer[i++] & 0xff : 0;

			int nIndex0 = nByte0 >> 2;
			int nIndex1 = (nByte0 & 0x03)<<4 | nByte1 >> 4;
			int nIndex2 = (nByte1 & 0x0f)<<2 | nByte2 >> 6;
			int nIndex3 = nByte2 & 0x3f;

			pcEncString[j++] = acEncodeMap[nIndex0];
			pcEncString[j++] = acEncodeMap[nIndex1];
			pcEncString[j] = j < lnNeedLength ? 
                          acEncodeMap[nIndex2] : '=';
			j++;
			pcEncString[j] = j < lnNeedLength ? 
                          acEncodeMap[nIndex3] : '=';
			j++;
		}
		return pcEncString;
	}
	
	/**
     * 测试用程序<p>
	 *
	 * @param argv main函数专用
	 */
	public static void main(String[] argv) {

		String test = "/home/jdoe/native/v3engine/install/install.sh";
		System.out.println("input: " + test);

		try {
			String enc = encodeStr(test, "utf-8");
			System.out.println("output(implemented): " + enc);
		}catch(UnsupportedEncodingException E) {
			System.out.println("unsupported encode type");
		}
	}
}

/*
 * Scrambles bytes by XOR with the bytes of Model's API_SECRET, repeating the key, and passes MD5
 * encoding on to Utils.
 */
package fm.rockola.rockolafm.util;

import fm.rockola.rockolafm.modelo.Model;

public class Encoder {


	public static byte[] transform(byte[] input, int offset){
		String key = Model.getInstance().API_SECRET;
		byte[] ret = new byte[input.length];
		byte[] akey = key.getBytes();

		// Byte i uses key byte (i + offset) % key length: with a 4-byte key and offset 6, byte 1
		// uses key byte 3. Applying transform again with the same offset restores the input.
		for(int i = 0, j = input.length, kl = akey.length; i < j; i++){
			ret[i] = (byte)(input[i] ^ akey[(i + offset) % kl]);
		}

		return ret;
	}

	public static String encodeToMD5(final String string){
		return Utils.encodeToMD5(string);
	}

}

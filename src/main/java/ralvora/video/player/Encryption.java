package ralvora.video.player;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's fixed key; the cipher text travels as Base64.
 */
public class Encryption {
	private static final String CIPHER = "AES/ECB/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec("rAlv0ra.Vid3o.pl".getBytes(), "AES");

	public static String encripta(String s){
		try{
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.encodeToString(c.doFinal(s.getBytes("UTF-8")), Base64.NO_WRAP);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Gives "" for text that cannot be decrypted, such as the empty reply of an unreachable server.
	 */
	public static String desencripta(String s){
		try{
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.DECRYPT_MODE, KEY);
			return new String(c.doFinal(Base64.decode(s, Base64.DEFAULT)), "UTF-8");
		}catch(Exception e){
			return "";
		}
	}
}

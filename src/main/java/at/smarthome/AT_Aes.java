/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, keyed by the key's UTF-8
 * bytes, and carries ciphertext as Base64; both methods log failures and return null instead of
 * throwing.
 */
package at.smarthome;

import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网关与协调器消息的加密: AES/ECB/PKCS5Padding, 密钥为16位字符串, 密文为Base64
 */
public class AT_Aes {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String setEncodeByKey(String text, String key) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			LogUitl.d("aes encode error==" + e.getMessage());
			return null;
		}
	}

	public static String getDecodeByKey(String text, String key) {
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUitl.d("aes decode error==" + e.getMessage());
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key must be 16, 24 or 32 UTF-8 bytes; any other length throws here, and like a null
		// text or bad Base64 it makes the public method return null.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}

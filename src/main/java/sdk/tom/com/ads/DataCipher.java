/*
 * Encrypts and decrypts text with one fixed AES key in ECB mode with PKCS5 padding, carrying
 * ciphertext as standard Base64. A fresh Cipher per call keeps no cipher state between calls.
 * Errors never leave either method: encrypt reports them as null and decrypt as "", so an empty
 * plaintext and a failure look the same.
 */
package sdk.tom.com.ads;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求体加密：AES，Base64 文本
 */
public class DataCipher {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private final SecretKeySpec key;

	public DataCipher(String key) {
		// AES takes only 16, 24 or 32 key bytes; another length is not rejected here, but it makes
		// encrypt return null and decrypt return "".
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}

	// 失败返回 null
	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			AppLogger.log("encrypt error " + e);
			return null;
		}
	}

	// 失败返回空串
	public String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// trim drops surrounding whitespace such as a trailing newline, which the basic Base64
			// decoder would otherwise reject.
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			AppLogger.log("decrypt error " + e);
			return "";
		}
	}
}

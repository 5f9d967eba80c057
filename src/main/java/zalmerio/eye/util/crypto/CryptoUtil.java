/*
 * Encrypts secrets kept in the node's settings (account passwords, plugin secure fields) as hex
 * text: AES with a random IV before the cipher text. The key is the node's own, kept in
 * conf/general/crypto.key under the home folder, made the first time it is needed.
 */
package zalmerio.eye.util.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class CryptoUtil {
	private static final Logger log = Logger.getLogger(CryptoUtil.class);
	private static final String KEY_FILE = "conf/general/crypto.key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static String keyFilePath;
	private static SecretKeySpec key;

	public static String encryptToHex(String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return HexFormat.of().formatHex(result);
	}

	public static String decryptFromHex(String hex) throws Exception {
		byte[] data = HexFormat.of().parseHex(hex);
		if (data.length <= IV_LENGTH)
			throw new IllegalArgumentException("Not an encrypted value");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * The key of the current home folder, read again when the home folder changes.
	 */
	private static synchronized SecretKeySpec getKey() throws Exception {
		String path = Configuration.ZALMERIO_ROOT_PATH + KEY_FILE;
		if (key == null || !path.equals(keyFilePath)) {
			File file = new File(path);
			byte[] bytes;
			if (file.isFile()) {
				bytes = HexFormat.of().parseHex(Files.readString(file.toPath()).trim());
			} else {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				bytes = generator.generateKey().getEncoded();
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), HexFormat.of().formatHex(bytes));
				log.info("Created the encryption key of this node in " + path);
			}
			key = new SecretKeySpec(bytes, "AES");
			keyFilePath = path;
		}
		return key;
	}
}

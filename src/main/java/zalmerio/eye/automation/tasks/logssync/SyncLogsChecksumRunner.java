/*
 * The checksum of the first bytes of a file, by the configured algorithm.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class SyncLogsChecksumRunner {
	protected final SyncLogsChecksumConfiguration config;

	public SyncLogsChecksumRunner(SyncLogsChecksumConfiguration config) {
		this.config = config;
	}

	/** The digest of the file's first length bytes. */
	public byte[] doCheckSum(File file, long length) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(config.getAlgorithm());
		byte[] buffer = new byte[64 * 1024];
		long left = length;
		try (InputStream in = new FileInputStream(file)) {
			while (left > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (read < 0)
					break;
				digest.update(buffer, 0, read);
				left -= read;
			}
		}
		return digest.digest();
	}
}

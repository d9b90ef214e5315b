package drarania.updates.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Checks a file against the SHA-256 checksum given for it in the updates list.
 */
public class FileDigestVerifier {

	public boolean verify(String file, String checksum) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(in.readAllBytes())).equalsIgnoreCase(checksum);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}

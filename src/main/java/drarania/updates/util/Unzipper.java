package drarania.updates.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Extracts the entries of a zip archive under a folder.
 */
public class Unzipper {

	public void unpack(String folder, String zipFile) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// The trailing separator matters: with folder /a/up, entry ../up2/x resolves to
				// /a/up2/x, which starts with /a/up but not /a/up/.
				File target = new File(folder, entry.getName());
				// an entry is written only inside the folder
				if (!target.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator))
					throw new IOException("zip entry outside of " + folder + ": " + entry.getName());
				if (entry.isDirectory())
					target.mkdirs();
				else
					FileUtils.copyToFile(zip, target);
			}
		}
	}
}

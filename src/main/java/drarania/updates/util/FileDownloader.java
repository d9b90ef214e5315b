package drarania.updates.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Saves what a URL serves into a local file, making its folders.
 */
public class FileDownloader {

	public void download(String localFile, String url) throws IOException {
		FileUtils.copyURLToFile(new URL(url), new File(localFile));
	}
}

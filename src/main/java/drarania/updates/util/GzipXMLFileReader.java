/*
 * Parses a gzipped XML file into a DOM Document from the path kept at construction, reading the
 * file again on each parse call.
 */
package drarania.updates.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a gzipped XML file, such as the updates list, into a DOM document.
 */
public class GzipXMLFileReader {

	private String file;

	public GzipXMLFileReader(String file) {
		this.file = file;
	}

	public Document parse() throws IOException, SAXException, ParserConfigurationException {
		// The data is decompressed while it is parsed, and the stream is closed whether parsing
		// succeeds or throws.
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}
}

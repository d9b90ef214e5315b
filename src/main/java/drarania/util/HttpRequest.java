package drarania.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.eclipse.swt.graphics.ImageData;

/**
 * An HTTP GET, or a form POST, against the vendor's web service. It follows
 * Java's standard proxy settings (http.proxyHost, http.proxyPort).
 */
public class HttpRequest {

	private String uri;
	/**
	 * Set only by an image response; fetchSwtImage decodes the last one.
	 */
	private byte[] image;

	public HttpRequest(String uri) {
		this.uri = uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns the body as text or, for an image, keeps its bytes and returns
	 * its content type.
	 */
	public String doRequest() throws UnknownHostException, MalformedURLException, IOException {
		return doRequest(null);
	}

	/**
	 * As doRequest(), but POSTs the form-encoded fields, when there are any,
	 * so that they stay out of the URL.
	 */
	public String doRequest(String form) throws UnknownHostException, MalformedURLException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		if (form != null) {
			// Asking for output turns the request into a POST; form must already be URL-encoded.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		byte[] body;
		// An error status makes getInputStream throw IOException, so callers never see that body.
		try (InputStream in = connection.getInputStream()) {
			body = in.readAllBytes();
		}
		String type = connection.getContentType();
		// For "image/png" the bytes are kept and "image/png" is returned in place of text.
		if (type != null && type.startsWith("image/")) {
			image = body;
			return type;
		}
		// Decoded as UTF-8 whatever charset the header names.
		return new String(body, "UTF-8");
	}

	public ImageData fetchSwtImage() {
		return new ImageData(new ByteArrayInputStream(image));
	}
}

package sg.elrerio.mobile.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

/**
 * Fetches an XML answer of the taxi API. Runs the request on the calling thread, so callers use a
 * background thread.
 */
public class XMLParser {

	/**
	 * Returns the response body, or "" when the request fails.
	 */
	public String getXmlFromUrl(String url) {

		String xml = "";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			xml = out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("XMLParser", "getXmlFromUrl " + url, e);
		}
		return xml;
	}
}

/*
 * Wraps a single static Apache HttpClient for blocking GET and form POST calls; every NetworkUtil
 * instance shares that client, and each method returns the raw HttpResponse for the caller to read
 * the status and entity.
 */
package sg.elrerio.mobile.network;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkUtil {
	private static HttpClient httpClient = new DefaultHttpClient();
	
	public HttpResponse doGet(String endPoint) throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(endPoint);
		return httpClient.execute(httpGet);
	}
	
	public HttpResponse doPost(String endPoint, List<NameValuePair> nameValuePairs) 
			throws ClientProtocolException, IOException {
		HttpPost httpPost = new HttpPost(endPoint);
		// A null list sends the POST with no body, which is how the one-argument overload works.
		if (nameValuePairs != null) {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}
		return httpClient.execute (httpPost);
	}
	
	public HttpResponse doPost(String endPoint) throws ClientProtocolException, IOException {
		return doPost(endPoint, null);
	}
	

}

/*
 * Each method passes its arguments unchanged to the matching HttpUtils_2 call and returns its
 * result: GET with an encoding, form POST of name-value pairs, and upload of a file from a local
 * path.
 */
package app.util;

import com.garrivik.utils.HttpUtils_2;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP calls of the newer screens; the requests are {@link HttpUtils_2}'s. Each answers the reply
 * text, or null on failure.
 */
public class FileUploadUtil {

	public static String httpGet(String url, String enc) {
		return HttpUtils_2.getData(url, enc);
	}

	public static String httpPost(String url, List<NameValuePair> params, String enc) {
		return HttpUtils_2.postData(url, params, enc);
	}

	public static String upload(String url, String filePath) {
		return HttpUtils_2.doUploadFile(url, filePath);
	}
}

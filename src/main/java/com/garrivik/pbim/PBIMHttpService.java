package com.garrivik.pbim;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Calls of the P-BIM server. Replies are {"code":1000,"data":...} on success.
 */
public class PBIMHttpService {

	/** The P-BIM server, by host name. */
	public static final String SERVER = "http://pbim.example";

	/**
	 * Logs in, the account and password posted as a form; data holds userid, nickname and token (the
	 * access key of later calls).
	 */
	public static String login(String account, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", account));
		params.add(new BasicNameValuePair("password", password));
		return HttpUtils_2.postData(SERVER + "/pbim/login", params, "UTF-8");
	}

	/**
	 * The projects the access key may read; data is an array of {name, code}.
	 */
	public static String listProject(String userid, String appCode, String accessKey) throws Exception {
		return HttpUtils_2.getData(SERVER + "/pbim/listProject?userid=" + URLEncoder.encode(userid, "UTF-8")
				+ "&appCode=" + URLEncoder.encode(appCode, "UTF-8")
				+ "&accessKey=" + URLEncoder.encode(accessKey, "UTF-8"), "UTF-8");
	}
}

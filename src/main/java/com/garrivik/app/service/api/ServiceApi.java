/*
 * Static helpers that turn app actions into HTTP requests against the server at
 * ChatConfig.serverHost and return its response body as an unparsed string. Most calls go to the
 * ytservice dispatcher: they name a service and method in the query, pass userId and token for the
 * session, and pack their arguments into a JSON object that is sent URL-encoded as parmJson.
 * Login, registration, verification codes and password recovery use their own paths with plain
 * query parameters instead. Only getAllLinkMan and callCompanyService keep an offline fallback
 * through ContactService, and sendInvites is the only POST.
 */
package com.garrivik.app.service.api;

import app.core.config.AppSettings;
import app.core.config.ChatConfig;
import app.util.FileUploadUtil;
import app.util.HashUtils;
import app.util.NetworkUtils;
import com.garrivik.app.service.ContactService;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApi{
	//服务调用相关
		public static String getAllLinkMan(Context   context,String userId, String token) throws UnsupportedEncodingException, JSONException {
			// Fetches the contact list through UserService getAllLinkMan, with user_id repeated
			// inside parmJson as well as in the query. The full request URL serves as the cache
			// identity: online results are stored, and offline calls replay the last stored answer
			// for that exact URL.
			JSONObject params = new JSONObject();
			params.put("user_id", userId);
			String url=new StringBuilder().append("http://")
	        		.append(ChatConfig.serverHost)
	        		.append("/ytyserver/ytservice?serviceName=UserService&method=getAllLinkMan")
	        		.append("&userId=")
	        		.append(userId)
	        		.append("&token=")
	        		.append(token)
	        		.append("&parmJson=")
	        		.append(URLEncoder.encode(params.toString(),"UTF-8"))
	        		.toString();
			String jsonStr="";
			// 无网络时读取缓存，有网络时请求并缓存结果
			if(!NetworkUtils.isConnected(context))
			{
				// The key is the decimal string of url.hashCode(). Because the URL contains the
				// token, a cached reply is looked up only while the same user and token are in
				// use; after a new login the old entry's key is no longer produced.
				jsonStr=ContactService.getInstance(context).get(String.valueOf(url.hashCode()));
				return jsonStr;
			}
			// Online, the server is always asked first. Whatever httpGet returns is then written
			// under the same key, overwriting the earlier entry, so the cache holds the most
			// recent reply.
			jsonStr = FileUploadUtil.httpGet(url, "utf-8");
			 ContactService.getInstance(context).put(String.valueOf(url.hashCode()), jsonStr);
			return jsonStr;
		}

	/** 用户调用企业服务 */
	public static String callCompanyService(Context   context,String paramValue, String paramKey, String method ) throws UnsupportedEncodingException, JSONException{
		// Calls a CompanyService method chosen by the caller, with a single argument and no userId
		// or token. method is appended to the query as given, while the one key/value pair travels
		// as parmJson; for example, paramKey "id" and paramValue "5" give {"id":"5"} before
		// encoding. Caching follows getAllLinkMan and is keyed on the whole URL, so each distinct
		// method and argument gets its own entry.
		JSONObject params = new JSONObject();
		params.put(paramKey,paramValue);
		String url=new StringBuilder().append("http://")
        		.append(ChatConfig.serverHost)
        		.append("/ytyserver/ytservice?serviceName=CompanyService&method="+method
        				      +"&parmJson=")
        		.append(URLEncoder.encode(params.toString(),"UTF-8"))
        		.toString();
		String jsonStr="";
		// 无网络时读取缓存，有网络时请求并缓存结果
		if(!NetworkUtils.isConnected(context))
		{
			jsonStr=ContactService.getInstance(context).get(String.valueOf(url.hashCode()));
			return jsonStr;
		}
		jsonStr = FileUploadUtil.httpGet(url,"utf-8");
		 ContactService.getInstance(context).put(String.valueOf(url.hashCode()), jsonStr);
		return jsonStr;
		
		
	}
	/**
	 * 发送验证码
	 */
	public static String sendVerifyCode(String mobile, int type) {
		// Requests a verification code from a dedicated endpoint outside the dispatcher. mobile
		// and type are appended straight into the query as given, with no JSON wrapper and no
		// session values.
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(ChatConfig.serverHost).append(
				"/ytyserver/sendVerifyCode?");
		sb.append("mobile=").append(mobile);
		sb.append("&type=").append(type);
		String jsonStr = FileUploadUtil.httpGet(sb.toString(), "UTF-8");
		return jsonStr;
	}

	/**
	 * Asks UserService checkLogin about the session. Only token goes into the query; userId
	 * travels only inside parmJson, together with the same fixed appId literal that login, loginQq
	 * and loginWb send.
	 */
	public static String checkLogin(String token,String user_id) throws UnsupportedEncodingException, JSONException{
		JSONObject params = new JSONObject();
		params.put("token", token);
		params.put("userId", user_id);
		params.put("appId", "20000000");
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=checkLogin&")
		.append("token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
     *意见反馈 
     */
	public static String addFeedback(String user_id, String token, String content) throws UnsupportedEncodingException, JSONException{
		// Sends feedback through UserService addFeedback. Because content is carried inside the
		// URL-encoded parmJson, characters such as & or = in it cannot split the query.
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("content", content);
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=addFeedback&")
		.append("userId=").append(user_id)
		.append("&token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * 得到用户或群组信息
	 */
	public static String getUserOrGroup(String user_id, String token, String groupId,int type) throws UnsupportedEncodingException, JSONException{
		// Looks up a user or group record. The id goes into parmJson under "id" next to the int
		// type, and this method does not branch on type itself.
		JSONObject params = new JSONObject();
		params.put("id", groupId);
		params.put("type", type);
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=getUserOrGroup&")
		.append("userId=").append(user_id)
		.append("&token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * Fetches one page of help entries for a category. page and rows are written as JSON numbers
	 * without any range check here.
	 */
	public static String listHelp(String user_id, String token, String category, int page, int rows) throws UnsupportedEncodingException, JSONException{
		JSONObject params = new JSONObject();
		params.put("category", category);
		params.put("page", page);
		params.put("rows", rows);
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=listHelp&")
		.append("userId=").append(user_id)
		.append("&token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * Requests chat messages for targetId, passing type, the long timestamp and size in parmJson
	 * as JSON numbers; none of them is validated or adjusted before sending.
	 */
	public static String getMyChatMessage(String user_id, String token, String targetId, int type, long timestamp, int size) throws UnsupportedEncodingException, JSONException{
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("targetId", targetId);
		params.put("type", type);
		params.put("timestamp", timestamp);
		params.put("size", size);
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=getMyChatMessage&")
		.append("userId=").append(user_id)
		.append("&token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * Sends the new password and its repeat as psw and repsw to the method named changepsw on the
	 * wire. No hashing is applied here, unlike login.
	 */
	public static String changePassword(String user_id, String token, String psw, String repsw) throws UnsupportedEncodingException, JSONException{
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("psw", psw);
		params.put("repsw", repsw);
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/ytservice?")
		.append("serviceName=UserService&method=changepsw&")
		.append("userId=").append(user_id)
		.append("&token=").append(token)
		.append("&parmJson=").append(URLEncoder.encode(params.toString(),"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * 发送用户邀请 
	 * */
	public static String sendInvites(String user_id, String token, JSONArray array){
		// Unlike the GET helpers, the invite list goes as form pairs in a POST body to the bare
		// ytservice path, so parmJson is handed over as raw JSON text rather than URL-encoded
		// here. Any failure, including JSONException, is passed to rethrow unchanged, which lets
		// the method omit a throws clause.
		try {
			JSONObject params = new JSONObject();
			params.put("list", array);
			StringBuilder sb = new StringBuilder().append("http://")
					.append(ChatConfig.serverHost)
					.append("/ytyserver/ytservice");
			List<NameValuePair> paramsLit = new ArrayList<NameValuePair>();
			paramsLit.add(new BasicNameValuePair("serviceName","UserService"));
			paramsLit.add(new BasicNameValuePair("userId", user_id));
			paramsLit.add(new BasicNameValuePair("token", token));
			paramsLit.add(new BasicNameValuePair("method", "invites"));
			paramsLit.add(new BasicNameValuePair("parmJson", params.toString()));
			return FileUploadUtil.httpPost(sb.toString(), paramsLit, "UTF-8");
		} catch (Throwable e) {
			// Writing throw before rethrow tells the compiler the catch block ends here; rethrow
			// itself never returns normally.
			throw rethrow(e);
		}
	}
	/**
	 * Builds a password login URL in which psw is HashUtils.hash of the password bytes in the
	 * platform default charset, not the clear text. The URL and hash are computed before the guest
	 * check, so a null psw throws NullPointerException even in guest mode.
	 */
	public static String login(String openId, String psw) {
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/login?username=")
				.append(openId).append("&appid=20000000&psw="+HashUtils.hash(psw.getBytes()));
		String jsonStr="";
		// In guest mode no request is sent. A fixed JSON reply with user id "0" and name guest is
		// returned in the same shape a server answer would have.
		if(AppSettings.Login.guestMode)
			jsonStr="{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"result\":{\"id\":\"0\",\"name\":\"guest\",\"imgurl\":\"\"},\"logincode\":\"1\"}}";
		else
			jsonStr = FileUploadUtil.httpGet(sb.toString(), "UTF-8");
		return jsonStr;
	}
	/**
	 * Adds a contact by sending targetName under contact_id alongside the caller's user_id.
	 */
	public static String addLinkMan(String user_id, String token,
			String targetName) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("contact_id", targetName);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append(
						"/ytyserver/ytservice?serviceName=UserService&method=addLinkMan&userId=")
				.append(user_id).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Logs in with an external openid via login_qq. name is URL-encoded so that spaces or
	 * non-ASCII characters survive the query, while openid is appended as given.
	 */
	public static String loginQq(String openId, String name) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder().append("http://").append(ChatConfig.serverHost)
				.append("/ytyserver/login_qq?openid=").append(openId).append("&appid=20000000&name=")
				.append(URLEncoder.encode(name,"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Same payload as addLinkMan, but sent to the delLinkMan method to remove the contact.
	 */
	public static String delLinkMan(String userId, String token, String targetName) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", userId);
		params.put("contact_id", targetName);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append(
						"/ytyserver/ytservice?serviceName=UserService&method=delLinkMan&userId=")
				.append(userId).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Identical to loginQq except that the request goes to login_wb.
	 */
	public static String loginWb(String openId, String name) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder().append("http://").append(ChatConfig.serverHost)
				.append("/ytyserver/login_wb?openid=").append(openId).append("&appid=20000000&name=")
				.append(URLEncoder.encode(name,"UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Searches contacts matching str. page is fixed at 1 and num at 200, so callers always get
	 * that first page and cannot request later ones through this method.
	 */
	public static String findLinkMan(String user_id, String token,
			String str) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("str", str);
		params.put("page", 1);
		params.put("num", 200);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost)
				.append("/ytyserver/ytservice?serviceName=UserService&method=findLinkMan&userId=")
				.append(user_id).append("&token=").append(token)
				.append("&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	
	/**
	 * Ends the session through UserService exitLogin. The token is joined by string concatenation
	 * but lands in the same query position as in the other calls.
	 */
	public static String exitLogin(String user_id, String token) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=exitLogin&userId=")
				.append(user_id).append("&token="+token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	/**
	 * Resets the password from a verification code via findpsw, sending the new password
	 * URL-encoded as repsw. UTF-8 support is required of every Java platform. The catch only hands
	 * the checked exception to rethrow unchanged, so the signature need not declare it.
	 */
	public static String findPassword(String mobile, String psw, String code) {
		String encodedPsw;
		try {
			encodedPsw = URLEncoder.encode(psw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw rethrow(e);
		}
		StringBuilder sb=new StringBuilder().append("http://").append(ChatConfig.serverHost).append("/ytyserver/findpsw?")
		                                   .append("repsw=").append(encodedPsw).append("&mobile=").append(mobile)
		                                   .append("&code=").append(code);
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/** 获取用户详情 */
	public static String getUserDetail(String user_id, String token, final String id) throws UnsupportedEncodingException, JSONException {
		// Fetches a profile through method userDetail. The caller's own id is sent as user_id and
		// the looked-up id as target_id.
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("target_id", id);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append(
						"/ytyserver/ytservice?serviceName=UserService&method=userDetail&userId=")
				.append(user_id).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Searches help entries by keyword through method keywordHelp. Unlike listHelp, it sends no
	 * category or paging values.
	 */
	public static String searchHelp(String user_id, String token, String keyword) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("keyword", keyword);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=keywordHelp&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/**
	 * Creates an account via register using plain query parameters. psw and name are URL-encoded,
	 * username is appended as given, and the password is sent without the hashing that login
	 * applies.
	 */
	public static String register(String username, String psw, String name) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/register?username=").append(username)
				.append("&psw=").append(URLEncoder.encode(psw, "UTF-8")).append("&name=")
				.append(URLEncoder.encode(name, "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * The update helpers below share one shape: user_id plus a single new value in parmJson under
	 * a method-specific key, here newAge, sent to the matching UserService method.
	 */
	public static String updateAge(String user_id, String token,
			String age) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newAge", age);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateAge&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, with key newEmail and method updateEmail.
	 */
	public static String updateEmail(String user_id, String token,
			String email) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newEmail",email);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateEmail&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, but the key is imgurl without the new prefix, and the method is spelled
	 * updateImgurl.
	 */
	public static String updateImgUrl(String user_id, String token,
			String imgurl) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("imgurl",imgurl);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateImgurl&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, with key newInformation and method updateInformation.
	 */
	public static String updateInformation(String user_id, String token,
			String information) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newInformation",information);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateInformation&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, with key newMobile and method updateMobile.
	 */
	public static String updateMobile(String user_id, String token,
			String mobile) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newMobile",mobile);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateMobile&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, with key newName and method updateName.
	 */
	public static String updateName(String user_id, String token,
			String name) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newName",name);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateName&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
	
	/**
	 * Same shape, with key newSex and method updateSex; the value is a string, not a number.
	 */
	public static String updateSex(String user_id, String token,
			String newsex) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", user_id);
		params.put("newSex",newsex);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=UserService&method=updateSex&userId=")
				.append(user_id).append("&token=").append(token).append("&parmJson=")
				.append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/** 原样重新抛出异常，不做包装 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type variable T is unchecked, so at run time the original throwable,
		// checked or not, is thrown with no wrapping. T is inferred as RuntimeException at the
		// call sites, which is why callers need no throws clause. The RuntimeException return type
		// is never produced; it only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
	
}

/*
 * Builds one GET request that registers an order with the SaleService wxAddOrder endpoint and
 * returns the server's raw response text.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleApi {

	public static String addWxOrder(String user_id, String token, String serialNumber, String totalPrice) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("orderId", serialNumber);
		// A total of exactly "0" is sent as "0.01"; other strings such as "0.00" pass unchanged,
		// and a null total throws NullPointerException here.
		params.put("totalPrice",totalPrice.equals("0")?"0.01":totalPrice);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=SaleService&method=wxAddOrder&userId=")
				.append(user_id).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

}

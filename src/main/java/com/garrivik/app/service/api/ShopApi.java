/*
 * Every method except getFlowCard goes through call, which always adds userId and token to a
 * SaleService GET; getFlowCard builds its own URL without a session. Parameters are packed as JSON
 * and URL-encoded into parmJson, and each method returns the reply text.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopApi {

	/** 设备的物联网卡 (流量卡) */
	public static String getFlowCard(String imei) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("imei", imei);
		// Only the IMEI in the JSON identifies this request.
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=SaleService&method=getFlowCard")
				.append("&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/** 商品列表 */
	public static String listWares(String userId, String token, String page, String rows, String orderBy, String filter,
			String storeId, int type) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		// page and rows arrive as strings and reach the server as JSON strings, while type is a
		// number; a null orderBy, filter or storeId is removed from the JSON by put.
		params.put("page", page);
		params.put("rows", rows);
		params.put("orderBy", orderBy);
		params.put("filter", filter);
		params.put("storeId", storeId);
		params.put("type", type);
		return call("listWares", userId, token, params);
	}

	/** 我的订单 */
	public static String listOrder(String userId, String token, String page, String rows) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("page", page);
		params.put("rows", rows);
		return call("listOrder", userId, token, params);
	}

	/** 订单详情 */
	public static String detailOrder(String userId, String token, String orderId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("orderId", orderId);
		return call("detailOrder", userId, token, params);
	}

	/** 修改订单状态：1 取消，4 确认收货 */
	public static String updateOrder(String userId, String token, String orderId, String status) throws UnsupportedEncodingException, JSONException {
		// status is a string here, so it is sent as a JSON string.
		JSONObject params = new JSONObject();
		params.put("orderId", orderId);
		params.put("status", status);
		return call("updateOrder", userId, token, params);
	}

	/** 支付宝支付参数 */
	public static String getPayParameter(String userId, String token, String orderId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("orderId", orderId);
		return call("getPayParameter", userId, token, params);
	}

	/**
	 * Unlike ReferenceStationApi.call, a null userId is not dropped: a null userId or token is
	 * appended as the text null.
	 */
	private static String call(String method, String userId, String token, JSONObject params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=SaleService&method=").append(method)
				.append("&userId=").append(userId).append("&token=").append(token)
				.append("&parmJson=").append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
}

/*
 * Maps exception types to fixed Chinese messages without a Context, with NetworkStateException
 * checked first. The first match wins, so IOException stays after its host and socket subclasses.
 */
package com.garrivik.exception;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class ExceptionTool {
	public static String getErrorTip(final Exception e) {
		if (e instanceof NetworkStateException) {
			return "访问服务异常："+e.getMessage();
		} else if (e instanceof JSONException) {
			return "数据格式异常："+e.getMessage();
		} else if (e instanceof UnknownHostException) {
			return "访问的服务已经关闭或者不存在";
		} else if (e instanceof SocketException) {
			return "服务器不给力："+e.getMessage();
		} else if (e instanceof SocketTimeoutException) {
			return "网络接接超时";
		} else if (e instanceof IOException) {
			return "未能找到指定资源异常";
		} else if (e instanceof IllegalArgumentException) {
			return "不合法的参数异常";
		} else {
			return "异常："+e.getMessage();
		}
	}
}

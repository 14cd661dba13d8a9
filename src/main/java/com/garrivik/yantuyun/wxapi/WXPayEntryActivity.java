/*
 * Receives WeChat SDK callbacks through CommonApp.wxApi, both when the screen is created and when
 * a running instance gets a new intent. Only pay responses are forwarded as a broadcast; the
 * screen finishes after any response.
 */
package com.garrivik.yantuyun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garrivik.yantuyun.CommonApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat opens this screen with the result of a payment. The result is passed on as a local
 * "payResult" broadcast ("data": 0 paid, -1 failed, -2 cancelled), which the order screen waits for.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonApp.wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent now being handled.
		setIntent(intent);
		CommonApp.wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent intent = new Intent("payResult");
			// errCode is passed on unchanged as the int data extra.
			intent.putExtra("data", resp.errCode);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		finish();
	}
}

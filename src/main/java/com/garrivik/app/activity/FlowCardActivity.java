/*
 * Shows the data card tied to a device IMEI and lets the user buy for it. The IMEI comes from a
 * Station's code or from a plain extra and is shown at once. FlowCardLoadTask then fetches the
 * card from ShopApi on the thread pool behind a progress dialog. On success the background step
 * stores the first listed card in flowCard and onPostExecute binds it; on any failure the message
 * goes to the error tip and a dialog, and the buy button stays hidden.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.Flowcard;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.api.ShopApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * 流量卡信息界面
 */
public class FlowCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Written in doInBackground and read on the UI thread by bindData and onClick; null until a
     * load succeeds.
     */
    private Flowcard flowCard;
    private Station cardInfo;
    private TextView imeiView;
    private TextView flowCardIdView;
    private TextView noteView;
    private TextView validTimeView;
    private Button buyButton;
    private TextView errorTipView;
    private String imei;

    private Button backButton;

    public static void start(Activity context, Station station) {
        Intent intent = new Intent(context, FlowCardActivity.class);
        intent.putExtra("data", station);
        context.startActivity(intent);
    }

    public static void startWithImei(Activity context, String imei) {
        Intent intent = new Intent(context, FlowCardActivity.class);
        intent.putExtra("imei", imei);
        context.startActivity(intent);
    }

    private void bindData() {
        // The buy button shows only for a card with a non-empty number; when flowCard is null the
        // text views keep whatever they held.
        if (flowCard == null || TextUtils.isEmpty(flowCard.getNo())) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }
        if (flowCard != null) {
            imeiView.setText(flowCard.getImei());
            flowCardIdView.setText(flowCard.getNo());
            validTimeView.setText(flowCard.getValidDate());
            noteView.setText(flowCard.getNote());
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);

        errorTipView = (TextView) findViewById(R.id.error_tip);

        imeiView = (TextView) findViewById(R.id.imei_tv);
        flowCardIdView = (TextView) findViewById(R.id.flowcard_id_tv);
        noteView = (TextView) findViewById(R.id.note_tv);
        validTimeView = (TextView) findViewById(R.id.validtime_tv);

        buyButton = (Button) findViewById(R.id.buy_btn);
        // Hidden until a card with a number has loaded.
        buyButton.setVisibility(View.GONE);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.buy_btn:
                // The URI query carries the card's IMEI as extraData, a fixed extraType of 2 and
                // goodId 100011. If no app handles the scheme, the exception is logged and nothing
                // else happens.
                if (null != flowCard) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("ndapi://store.example?extraData="
                            + flowCard.getImei() + "&extraType=" + 2 + "&goodId=100011"));
                    try {
                        startActivityForResult(intent, 68);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flowcard);
        cardInfo = (Station) getIntent().getSerializableExtra("data");
        // A station brings its device's IMEI as its code.
        imei = cardInfo != null ? cardInfo.getCode() : getIntent().getStringExtra("imei");

        initViews();
        imeiView.setText(imei);

        // Runs on the shared thread pool rather than the default serial executor, so other queued
        // AsyncTasks do not delay it.
        new FlowCardLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        bindListeners();
    }

    private class FlowCardLoadTask extends AsyncTask<String, String, ExtraBundle> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.loading), false);
        }

        @Override
        protected ExtraBundle doInBackground(String... params) {
            ExtraBundle result = new ExtraBundle();
            try {
                String jsonStr = ShopApi.getFlowCard(imei);
                JSONObject json = new JSONObject(jsonStr);
                // A missing code reads as 0; only 2 counts as success, and any other value makes
                // the server's desc text the error.
                int code = json.optInt("code", 0);
                if (code != 2) {
                    result.setFlag(false);
                    result.setName(json.optString("desc"));
                } else {
                    JSONObject jsonResult = json.optJSONObject("result");
                    // A count of 0 means no card; any other count takes only the first list entry,
                    // parsed with fastjson into flowCard.
                    int count = jsonResult.optInt("count");
                    if (count != 0) {
                        flowCard = JSON.parseObject(
                                jsonResult.optJSONArray("list").getJSONObject(0).toString(),
                                Flowcard.class);
                        result.setFlag(true);
                    } else {
                        result.setFlag(false);
                        result.setName(getString(R.string.nodata));
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing result object or list, is reported through the
                // exception's message, which may be null.
                e.printStackTrace();
                result.setFlag(false);
                result.setName(e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ExtraBundle result) {
            // The dialog is hidden before either outcome is shown.
            hideProgress();
            if (result.isFlag()) {
                bindData();
            } else {
                errorTipView.setText(result.getName());
                buyButton.setVisibility(View.GONE);
                showMessage(result.getName());
            }
        }
    }
}

/*
 * Shows the user's nickname and a QR code whose content is a JSON object holding the user id.
 * createQRImage encodes the text with ZXing at 200 density-independent pixels square. It copies
 * the bit matrix into a black-and-white bitmap and sets it on the image view. JSON or encoding
 * errors are only logged, and the image stays empty.
 */
package com.garrivik.yantuyun.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.yantuyun.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的二维码名片：内容与添加好友扫描时读取的一致 {"user_id": 用户id}
 */
public class QRCodeCardActivity extends BaseActivity {

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_card);
		imageView = (ImageView) findViewById(R.id.imageView);
		((TextView) findViewById(R.id.name)).setText(Config.getNickname(this));
		((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		try {
			JSONObject jo = new JSONObject();
			jo.put("user_id", Config.getUserId(this));
			createQRImage(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void createQRImage(String content) {
		// Converts 200 dp to pixels, rounded to nearest: at density 2.0, 200 * 2.0 + 0.5 = 400.5,
		// which becomes 400.
		int size = (int) (200 * getResources().getDisplayMetrics().density + 0.5f);
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// Asks the encoder for UTF-8, so non-ASCII text in the content is encoded as such.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major layout: the module at column x, row y goes to index y * size + x.
					// It is opaque black when set and opaque white otherwise.
					pixels[y * size + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a drawing image and turns a tap on it into a point in the drawing's own pixels, which is
 * handed with the drawing to the add-point screen. The DrawingObject extra supplies the title and
 * the image URL; ImageLoader shows a default icon while loading, for an empty URL or on failure.
 */
package com.garrivik.yantuyun.activity;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.DrawingObject;
import com.garrivik.service.Controller;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 现场定位: shows a drawing; a tap on it adds a point there (px/py in pixels of the drawing).
 */
public class SiteLocationActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private DrawingObject data;
	private ImageView drawingImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawing is read before the views are set up, as the title and image URL come from
		// it.
		data = (DrawingObject) getIntent().getExtras().getSerializable("data");
		setContentView(R.layout.activity_site_location);
		Button backButton = (Button) findViewById(R.id.backButton);
		TextView title = (TextView) findViewById(R.id.title);
		drawingImg = (ImageView) findViewById(R.id.drawing_img);
		title.setText(data.getName());
		backButton.setOnClickListener(this);
		drawingImg.setOnTouchListener(this);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoader.getInstance().displayImage(AppUtils.getStandardImageUrl(data.getImageUrl()), drawingImg, options);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts on the finger lifting only, so one tap opens the add-point screen once; returning
		// true also consumes the down and move events.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 屏幕坐标转换为图纸上的像素坐标
			float[] point = { event.getX(), event.getY() };
			Matrix matrix = new Matrix();
			// The image matrix maps drawing pixels to view coordinates, so its inverse maps the
			// touch back; with the drawing scaled by 0.5 and shifted 10 px right, a tap at x = 60
			// gives (60 - 10) / 0.5 = 100.
			drawingImg.getImageMatrix().invert(matrix);
			matrix.mapPoints(point);
			// Coordinates are rounded to whole pixels and passed as strings.
			Controller.getController(this).goAddPointActivity(this, data,
					String.valueOf(Math.round(point[0])), String.valueOf(Math.round(point[1])));
		}
		return true;
	}
}

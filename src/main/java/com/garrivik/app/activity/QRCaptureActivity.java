/*
 * The camera's lifetime follows the activity: it is opened in onResume and released in onPause,
 * while the preview surface arrives separately through the holder callbacks. The preview starts
 * only once both exist, so whichever of onResume and surfaceCreated comes second starts it. Each
 * frame then goes to onPreviewFrame, which decodes it with ZXing and finishes the activity on the
 * first code it finds.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.garrivik.yantuyun.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a QR code or bar code with the camera: each preview frame is decoded until one holds a
 * code, whose text goes back to the caller in the "result" extra (RESULT_OK).
 */
public class QRCaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;

	/**
	 * Opens the scanner for a result; jump, launch and start below all do exactly the same.
	 */
	public static void startForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, QRCaptureActivity.class), requestCode);
	}

	public static void jump(Activity activity, int requestCode) {
		startForResult(activity, requestCode);
	}

	public static void launch(Activity activity, int requestCode) {
		startForResult(activity, requestCode);
	}

	public static void start(Activity activity, int requestCode) {
		startForResult(activity, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_capture);
		((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws when the camera is busy or cannot be opened, and returns null
			// when there is no back-facing camera; both cases end in the toast and finish.
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (camera == null) {
			Toast.makeText(this, R.string.open_camera_failure, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		// Without a surface yet, surfaceCreated starts the preview later.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered to a released
			// camera, and camera is nulled so surfaceCreated will not start a preview on it.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			// On failure the camera stays open with no preview, so no frames are decoded.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated instead of using a destroyed
		// surface.
		this.holder = null;
	}

	/**
	 * Frames come in the camera's default NV21 format, whose first width * height bytes are the
	 * luminance the reader needs. A frame without a code is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			// No more frames are decoded after the first result, so the result is set and finish
			// is called only once.
			camera.setPreviewCallback(null);
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}

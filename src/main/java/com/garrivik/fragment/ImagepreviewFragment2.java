/*
 * Shows one image in a zoomable view and lets the user save it to the device gallery. newInstance
 * stores the source string in the arguments, and onCreate reads it back and prepares the shared
 * loader. onCreateView turns the source into a loadable address and passes it to showImage, whose
 * loader callbacks drive the progress bar and refresh the zoom attacher. showOriginal reloads the
 * same source at another address. saveImage posts work to defaultHandler, which closes the saving
 * dialog and reports success once a result message arrives.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrivik.gestures.PhotoViewAttacher;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

public class ImagepreviewFragment2 extends Fragment {

	private final static String TAG = ImagepreviewFragment2.class
			.getSimpleName();

	private static String sysUrl = Environment
			.getExternalStorageDirectory() + File.separator
			+ Environment.DIRECTORY_DCIM;

	public ImagepreviewFragment2() {
	}

	/**
	 * The source string is kept under the "url" key, which onCreate reads back, so the fragment
	 * can be rebuilt from its arguments alone.
	 */
	public static ImagepreviewFragment2 newInstance(String imageUrl) {
		ImagepreviewFragment2 f = new ImagepreviewFragment2();

		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;
	private String mImageUrl;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ProgressBar progressBar;
	private ProgressDialog dialog;
	private boolean isShowOriginalButton = false;
	public static final int SAVE_IMAGE_SUCCESS = 1;
	public static final int SAVE_IAMGE_FAILE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url")
				: null;
		initImageLoader(this.getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_preview, container,
				false);

		mImageView = (ImageView) v.findViewById(R.id.image);
		// The attacher adds gesture zoom to the ImageView and has to be refreshed after each new
		// bitmap, which onLoadingComplete does through update().
		mAttacher = new PhotoViewAttacher(mImageView);

		mAttacher
				.setOnPhotoTapListener((new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View arg0, float arg1, float arg2) {
						// Tapping the photo closes the whole hosting activity, not just this
						// fragment.
						getActivity().finish();
					}
				}));
		// Reset on each view creation so that only the current source decides whether an
		// original-size option is offered.
		isShowOriginalButton = false;
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		String url = null;
		if (AppUtils.isFilePath(mImageUrl)) {
			Uri uri = Uri.parse("file://" + mImageUrl);
			url = uri.toString();
		} else if (mImageUrl.startsWith("http://")) {
			url = mImageUrl;
		} else {
			// Only this last branch can enable the original-size option, and only when AppUtils
			// reports the source as an original-image address.
			if (AppUtils.isOriginalUrl(mImageUrl)) {
				isShowOriginalButton = true;
			}
			url = AppUtils.getStandardImageUrl(mImageUrl);
		}

		showImage(url);
		return v;
	}

	/**
	 * Clears the flag before loading so the option is not offered again, then reloads using the
	 * original-size address derived from the same stored source.
	 */
	public void showOriginal() {
		isShowOriginalButton = false;
		String url = AppUtils.getOriginalImageUrl(mImageUrl);
		mImageView.setImageResource(-1);
		showImage(url);
	}

	private void showImage(String url) {
		imageLoader.displayImage(url, mImageView, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						// Each loader failure type maps to its own short toast text, and UNKNOWN
						// shares its text with any type not listed.
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "下载错误";
							break;
						case DECODING_ERROR:
							message = "图片无法显示";
							break;
						case NETWORK_DENIED:
							message = "网络有问题，无法下载";
							break;
						case OUT_OF_MEMORY:
							message = "图片太大无法显示";
							break;
						case UNKNOWN:
							message = "未知的错误";
							break;
						default:
							message = "未知的错误";

							break;
						}

						Toast.makeText(getActivity(), message,
								Toast.LENGTH_SHORT).show();

						// The bar is hidden on both outcomes handled here, failure and completion.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						mAttacher.update();
					}
				});

	}

	/**
	 * The options enable both memory and disk caching, so reloading the same address, for instance
	 * when the view is rebuilt, can be served from cache.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// DisplayImageOptions是用于设置图片显示的类
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * The dialog is stored in the dialog field so that defaultHandler can dismiss it later.
	 * Cancelling it removes any pending defaultTimeout.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.saving));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	public void toast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * The work is posted to defaultHandler, so it runs later on the looper that handler was
	 * created on, not inside the caller.
	 */
	public void saveImage() {
		defaultHandler.post(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = mImageView.getDrawable();
				if (drawable != null) {
					Bitmap bitMap = ((BitmapDrawable) drawable).getBitmap();
					if (bitMap != null) {
						getProgressDialog();
						// insertImage returns the new entry's content address, or null when the
						// insert fails, and that null selects the failure code below.
						String url = MediaStore.Images.Media.insertImage(
								getActivity().getContentResolver(), bitMap, "",
								"");
						System.out.println("image_url------------->" + url);
						MediaScannerConnection
								.scanFile(
										getActivity(),
										new String[] { Environment
												.getExternalStorageDirectory()
												.getAbsolutePath() }, null,
										null);
						// dispatchMessage closes the saving dialog and, on success, shows the
						// success toast.
						defaultHandler.sendEmptyMessage(url != null ? SAVE_IMAGE_SUCCESS
								: SAVE_IAMGE_FAILE);
					}
				}
			}
		});

	}

	/**
	 * Sends a message whose what is 1001. That value matches no case in dispatchMessage, so the
	 * message only closes the dialog.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * Overriding dispatchMessage rather than handleMessage means every message and posted Runnable
	 * passes through here, including the Runnable from saveImage, whose what is 0. Each one
	 * cancels the pending timeout and closes the saving dialog before its code is checked.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			this.removeCallbacks(defaultTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// Only success shows a toast, while the failure code and the timeout fall to default
			// and show nothing.
			case SAVE_IMAGE_SUCCESS:
				toast(ImagepreviewFragment2.this
						.getString(R.string.save_image_success));
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Returns true only after onCreateView has seen an original-image source and before
	 * showOriginal runs.
	 */
	public boolean isShowOriginalButton() {
		return isShowOriginalButton;
	}
}

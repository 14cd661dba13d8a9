/*
 * Shows one image, local or remote, with zoom gestures and loads it through Universal Image
 * Loader, showing a spinner while loading and a toast on failure. For remote images it decides
 * whether the host activity should offer the larger original: from an explicit flag, from a known
 * size above 100 KB, or after fetching the size in the background. The host is cast to
 * OnPreviewChangeListener and reads isShowOriginalButton when notified, then may call showOriginal
 * or saveImage. Saving inserts the current bitmap into MediaStore under a progress dialog that
 * defaultHandler dismisses when the result message arrives.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrivik.bean.ImagePreview;
import com.garrivik.gestures.PhotoViewAttacher;
import com.garrivik.utils.FileUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

public class ImagePreviewFragment extends Fragment {

	/**
	 * Image description taken from the arguments; every branch of view creation reads it, and
	 * LoadingImageSizeTask writes the fetched remote size back into it.
	 */
	private ImagePreview data;

	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	private ProgressBar progressBar;
	/**
	 * The host activity reads this through isShowOriginalButton after onPreviewChange; it is reset
	 * whenever the view is rebuilt or the original is requested.
	 */
	private boolean isShowOriginalButton=false;
	private ProgressDialog dialog;
	private static final String TAG = ImagePreviewFragment.class.getSimpleName();

	private static String sysUrl=Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_DCIM;
	
	/**
	 * Message codes for defaultHandler; saveImage sends one of them depending on whether the
	 * MediaStore insert returned a URI.
	 */
	public static final int SAVE_IMAGE_SUCCESS=1;
	public static final int SAVE_IAMGE_FAILE=2;
	
	/**
	 * The url is wrapped in a new ImagePreview so onCreate can read the same data key whichever
	 * factory built the fragment.
	 */
	public static ImagePreviewFragment newInstance(String url) {
		ImagePreviewFragment f = new ImagePreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		ImagePreview data = new ImagePreview();
		data.setUrl(url);
		bundle.putSerializable("data", data);
		f.setArguments(bundle);
		return f;
	}
	
	public static ImagePreviewFragment newInstance(ImagePreview data) {
		ImagePreviewFragment f = new ImagePreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data=(ImagePreview)getArguments().getSerializable("data");
		initImageLoader(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_preview,
				container, false);

		mImageView = (ImageView) v.findViewById(R.id.image);
		// The attacher adds zoom and pan gestures to the ImageView; a tap on the photo closes the
		// hosting activity.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				getActivity().finish();
			}
		});
		
		isShowOriginalButton=false;
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		
		if(data.isExistLocal()){ //图片已经在本地存在
			Uri uri = Uri.parse("file://"+data.getUrl());
			showImage(uri.toString());
		}else{ //图片在网络上，分两种情况：存在原图，不存在原图，如果不存在原图则需要访问服务器获取图片的大小
			
			showImage(data.getUrl());
			
			// An explicit original flag turns the button on without any size check, and the host
			// is told at once.
			if(data.isExistOriginal()){
				isShowOriginalButton=true;
				((OnPreviewChangeListener)getActivity()).onPreviewChange();
			}else if(data.getOriginalSize()==0){
				//不存在原图变量，就需要向服务器获取原图的大小，如果大于100KB的话，则也需要显示原图按钮
				new LoadingImageSizeTask().execute(data.getOriginalUrl());
			}else{
				//存在原图大小变量，那么根据该值就可以判断是否需要显示原图按钮
				showOriginalButton();
			}
			
		}

		Log.d(TAG, "Url = "+data.getUrl());
		Log.d(TAG, "OriginalUrl = "+data.getOriginalUrl());
		
		return v;
	}
	
	//根据图片大小判断是否需要显示原图按钮
	private void showOriginalButton(){
		// The threshold is 100 * 1024 = 102400 bytes: a size of 150000 turns the flag on, 80000
		// leaves it false, and the host is notified in both cases.
		if (data.getOriginalSize() > 100 * 1024 && getActivity() instanceof OnPreviewChangeListener)
			isShowOriginalButton = true;
		((OnPreviewChangeListener) getActivity()).onPreviewChange();
	}
	
	/**
	 * Hides the button and reloads the view from the original URL through the same loader path, so
	 * progress and error handling match the first load.
	 */
	public void showOriginal(){
		isShowOriginalButton=false;
		mImageView.setImageResource(-1);
		showImage(data.getOriginalUrl());	
	}

	private void showImage(String url) {
		// The listener drives the spinner, visible on start and hidden on failure or completion;
		// after completion the attacher is updated so its zoom bounds follow the new bitmap size.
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
						// Any failure type not listed falls to the default message, the same one
						// UNKNOWN gets.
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
							message = "内存不足，无法显示";
							break;
						case UNKNOWN:
							message = "未知的错误";
							break;
						default:
							message = "未知的错误";
							break;
						}
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
								.show();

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

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk, so reopening the same URL can skip the network.
		options=new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	private void getProgressDialog() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.saving));
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog also removes any pending timeout callback, so no late 1001 message
		// arrives.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	public void toast(String text) {
		Toast.makeText(getActivity(), text,
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sends code 1001, which the handler uses only to dismiss the dialog, with no toast.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Every message first removes the pending timeout and dismisses any open dialog, so
			// success, failure and timeout all end the saving state; only success shows a toast.
			super.dispatchMessage(msg);
			removeCallbacks(defaultTimeout);

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case SAVE_IMAGE_SUCCESS:
				toast(getString(R.string.save_image_success));
				break;
			case SAVE_IAMGE_FAILE:
				break;
			case 1001:
				break;
			}
		}
	};

	public void saveImage(){
		// Runs on the handler's thread; only a BitmapDrawable holding a bitmap is saved, and
		// nothing happens if the view has no drawable. The dialog shown here is dismissed when the
		// result message is handled after this runnable returns.
		defaultHandler.post(new Runnable() {
			@Override
			public void run() {
				Drawable d = mImageView.getDrawable();
				if (d != null) {
					Bitmap bitMap = ((BitmapDrawable) d).getBitmap();
					if (bitMap != null) {
						getProgressDialog();
						// insertImage returns the new image URI or null, and the null case becomes
						// SAVE_IAMGE_FAILE; the scan then covers the external storage root.
						String image_url =MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitMap, "", "");
                		System.out.println("image_url------------->" + image_url);
                		MediaScannerConnection.scanFile(getActivity(), new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, null, null);
						defaultHandler.sendEmptyMessage(image_url != null ? SAVE_IMAGE_SUCCESS : SAVE_IAMGE_FAILE);
					}
				}
			}
		});
	}
	
	/**
	 * Host activities implement this to learn that isShowOriginalButton may have changed.
	 */
	public interface OnPreviewChangeListener{
		public void onPreviewChange();
	}
	
	public boolean isShowOriginalButton() {
		return isShowOriginalButton;
	}
	
	/**
	 * Fetches the original's byte size off the main thread; the result is stored in data before
	 * the activity check, so the size is kept even if the fragment has been detached, and the
	 * button decision runs only while attached.
	 */
	private class LoadingImageSizeTask extends AsyncTask<String, Integer, Long>{
		@Override
		protected Long doInBackground(String... params) {
			Long temp=0L;
			temp=FileUtils.getRemoteFileSize(params[0]);
			return temp;
		}
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			data.setOriginalSize(result);
			if (getActivity() == null) {
				return;
			}
			showOriginalButton();
		}
	}

}

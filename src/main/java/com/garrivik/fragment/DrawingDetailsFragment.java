/*
 * Shows one drawing's details. The factory puts the DrawingObject in the arguments as a
 * Serializable and onCreate reads it back. initView then loads its small image through Universal
 * Image Loader and fills in the name and a type label. Leaving through either the back icon or the
 * back key writes "false" under "isFlashDrawing" in the "Flash" preferences.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.DrawingObject;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图档详细信息
 * */
public class DrawingDetailsFragment extends BaseFragment implements
		View.OnClickListener {
	private DrawingObject drawingObject;
	private ImageView drawingDetailsImg;
	private TextView drawingName;
	private TextView drawingType;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageView callBack;

	public static DrawingDetailsFragment newInstance(DrawingObject drawingObject) {
		DrawingDetailsFragment f = new DrawingDetailsFragment();
		Bundle bund = new Bundle();
		bund.putSerializable("drawingObject", drawingObject);
		f.setArguments(bund);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawingObject = (DrawingObject) getArguments().getSerializable("drawingObject");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawing_details, null);
		initView(view);
		view.setOnTouchListener(this);
		return view;
	}

	private void initView(View v) {
		callBack = (ImageView) v.findViewById(R.id.drawing_details_callback);
		drawingDetailsImg = (ImageView) v
				.findViewById(R.id.drawing_details_img);
		drawingName = (TextView) v.findViewById(R.id.drawing_details_name);
		drawingType = (TextView) v.findViewById(R.id.drawing_details_type);
		callBack.setOnClickListener(this);
		// With no drawing object the views keep their layout defaults and only the back icon
		// works.
		if (drawingObject != null) {
			Log.e("跳转","信息不为空");
			String[] type = getResources().getStringArray(R.array.drawing_type);
			// Options must be built before displayImage so the placeholder and caching settings
			// apply.
			initImageLoader(context);
			imageLoader.displayImage(AppUtils
					.getSmallImageUrl(drawingObject.getImageUrl()),
					drawingDetailsImg, options);
			drawingName.setText(drawingObject.getName());
			// The type value becomes an index into the drawing_type array, e.g. 2 selects the
			// third label; an index outside the array throws.
			drawingType.setText(type[Integer.valueOf(drawingObject.getType())]);
		}
	}

	/**
	 * The back icon is the only view given this listener, so every click clears the flag and pops
	 * the back stack.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences sp = getActivity().getSharedPreferences("Flash",
				getActivity().MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlashDrawing", "false");
		// commit writes synchronously, so the flag is stored before the fragment is popped.
		ed.commit();
		getActivity().getSupportFragmentManager().popBackStack();
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// The same default drawable is used while loading, for an empty URL and on failure, and
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * 点击返回键
	 * */
	@Override
	public void onBackPressed() {
		// Clears the same flag as onClick, after the base class has handled the back press.
		super.onBackPressed();
		SharedPreferences sp = getActivity().getSharedPreferences("Flash",
				getActivity().MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlashDrawing", "false");
		ed.commit();
	}
}

/*
 * Shows the name, scale and small image of one legend entry passed in through the arguments, and
 * returns to the previous screen. Both leaving paths, the back icon's click and onBackPressed,
 * store "false" under "isFlash" in the "Flash" preferences.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.LegendObject;
import com.garrivik.app.bean.Project;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LegendDetailsFragment extends BaseFragment implements OnClickListener  {
	
	private ImageView callBack;
	private ImageView legendDetailsImg;
	private TextView legendDetailsName;
	private TextView legendDetailsScale;
	
	private LegendObject legendobject;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	
	/**
	 * Both objects go in as Serializable entries, and initView later reads back the one stored
	 * under "legendobject".
	 */
	public static LegendDetailsFragment newInstance(Project project,LegendObject legendObject){
		LegendDetailsFragment f = new LegendDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		bundle.putSerializable("legendobject", legendObject);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.legend_details, null);
		initView(view);
		view.setOnTouchListener(this);
		return view;
	}
	
	private void initView(View view){
		callBack = (ImageView)view.findViewById(R.id.legend_details_callback);
		legendDetailsImg = (ImageView)view.findViewById(R.id.legend_details_img);
		legendDetailsName = (TextView)view.findViewById(R.id.legend_details_name);
		legendDetailsScale = (TextView)view.findViewById(R.id.legend_details_scale);
		
		callBack.setOnClickListener(this);
		
		// Any failure while reading the argument, such as missing arguments or a value of another
		// type, is ignored and leaves legendobject null, so the views keep their layout defaults.
		try{
			legendobject = (LegendObject)getArguments().getSerializable("legendobject");
		}catch(Exception e){
		}

		if (legendobject != null) {
			Log.e("跳转", "信息不为空");
			// The loader and options are prepared only when there is something to show, and the
			// image is requested at the small-size address derived from the stored one.
			initImageLoader(context);
			imageLoader.displayImage(
					AppUtils.getSmallImageUrl(legendobject.getImageUrl()),
					legendDetailsImg, options);
			legendDetailsName.setText(legendobject.getLegendName());
			legendDetailsScale.setText(legendobject.getScale());
		}
	}
	
	/**
	 * ic_default is shown while loading, for an empty address and on failure, and results are
	 * cached in memory and on disk.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// DisplayImageOptions是用于设置图片显示的类
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
	}


	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// In this class only the back icon is registered with this listener. commit saves the flag
		// synchronously, so it is stored before the back stack is popped.
		SharedPreferences sp = getActivity().getSharedPreferences("Flash",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlash", "false");
		ed.commit();
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onBackPressed() {
		// Writes the same flag as onClick, after the base class has handled the back press.
		super.onBackPressed();
		SharedPreferences sp = getActivity().getSharedPreferences("Flash",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlash", "false");
		ed.commit();
	}
	
	

}

/*
 * Runs a tap-through tutorial over a sequence of help pictures shown in iv_project. On the first
 * pre-draw pass after layout, setHelp01 measures the picture, scales a 536×1048 reference frame to
 * it, and places a tap marker (iv_helping) at a scaled point inside frame_layout. Each tap on the
 * marker removes it, swaps in the next picture and calls setHelp, which reuses the stored
 * measurements and the marker to place it for the next step. The back button pops the fragment
 * back stack.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrivik.base.BaseFragment;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;

public class HelpSetRefrenceStationFragment extends BaseFragment implements View.OnClickListener{
	
	private Context context;
	private Controller controller;
	
	private ImageView iv_project,iv_helping;
	private FrameLayout frame_layout;

	private Button back_button;

	
	private int win_width=0;
	private int win_height=0;
	int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	int h= View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	private int org_width;
	private int org_height;
	private int iv_height=0;
	private int iv_width=0;
	/**
	 * Starts true and is cleared on the first pre-draw pass, so the marker is built and placed
	 * once even though the pre-draw listener is never removed and runs before every frame.
	 */
	private boolean isVto=true;

	public static HelpSetRefrenceStationFragment newInstance() {
		HelpSetRefrenceStationFragment f = new HelpSetRefrenceStationFragment();
		Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Context and controller come from the hosting activity, so this relies on the fragment
		// already being attached when onCreate runs.
		context = getActivity();
		controller = Controller.getController(context);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		win_width = wm.getDefaultDisplay().getWidth();
		win_height = wm.getDefaultDisplay().getHeight();
		// Reference height and width against which the measured picture is scaled; their ratio
		// 1048/536 ≈ 1.955 decides which measured side sets the scale.
		org_height=1048;
		org_width=536;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help_set_refrence_station, null);
		back_button=(Button) view.findViewById(R.id.back_button);
		frame_layout=(FrameLayout) view.findViewById(R.id.frame_layout);
		iv_project = (ImageView) view.findViewById(R.id.iv_project);

		// The first help step is armed here, but its placement waits until iv_project has been
		// measured.
		setListener();
		view.setOnTouchListener(this);
		setHelp01(R.drawable.set01);
		return view;
	}

	private void setListener() {
		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Pops the top entry of the activity's fragment back stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 20dp at density
	 * 1.5 gives 30 + 0.5, truncated to 30; at density 3 it gives 60.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Creates the tap marker with wrap-content size and measures it unconstrained so it has
	 * measured dimensions before being placed; each call replaces iv_helping with a new view.
	 */
	private void initIamge() {
			iv_helping = new ImageView(context);
			iv_helping.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			iv_helping.setImageResource(R.drawable.helping);
			int current_width = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int current_height = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			iv_helping.measure(current_width, current_height);
	}
	
	private void setHelp01(final int id) {
		ViewTreeObserver vto = iv_project.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (isVto) {
					initIamge();

					isVto=false;
					FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
					
					
					// The measured picture size is kept in fields because setHelp reuses it for
					// every later step without measuring again.
					iv_width = iv_project.getMeasuredWidth();
					iv_height = iv_project.getMeasuredHeight();
					double ratio = (double) iv_height / ((double)iv_width);
					double orgRatio=(double) org_height/((double)org_width);
					double sc = 1;
					// The scale fits the reference to the limiting side: for a 1080x1920 view the
					// ratio 1.78 is below 1.955, so sc = 1920/1048 ≈ 1.83; an exactly equal ratio
					// leaves sc at 1.
					if(ratio > orgRatio)
						 sc = (double)iv_width / (double)org_width;
					else if(ratio < orgRatio)
						sc = (double)iv_height / (double)org_height;

					   
					int base = dip2px(context, 20); //相对于开始界面的偏移量
					 
					// The marker position is a reference point scaled by sc plus the side gap left
					// when the scaled picture is centred horizontally: with sc ≈ 1.83, width 1080
					// and base 60, x ≈ 60 + 286 + (1080 − 982)/2 ≈ 395 and y ≈ 60 + 671 = 731.
					int x = (int)((base) + 156 * sc + (iv_width - 536 * sc) / 2);
					int y = (int)(base + 366 * sc);
							
					params.leftMargin=x;
					params.topMargin=y;
					iv_helping.setLayoutParams(params);
					frame_layout.addView(iv_helping);

					// Tapping the first marker removes it, shows the second picture and places the
					// marker for step 2 through setHelp.
					iv_helping.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							frame_layout.removeView(iv_helping);	
							frame_layout.invalidate();		
							iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set02));
							setHelp(R.drawable.set02,208, 640,2);
						}
					});
				} 
			// Returning true lets the current frame draw.
			return true;
			}
			});
}
	/**
	 * Places the existing iv_helping at a scaled reference point for one step and chains the next
	 * step on tap; it relies on iv_width, iv_height and iv_helping set by the first pre-draw pass.
	 * The point is shifted by 90 and 120 reference units before scaling, so step 2 (208, 640) uses
	 * 118 and 520.
	 */
	private void setHelp(final int id,int width,int height,final int next) {
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
		
		double ratio = (double) iv_height / ((double)iv_width);
		double orgRatio=(double) org_height/((double)org_width);
		double sc = 1;
		if(ratio > orgRatio)
			 sc = (double)iv_width / (double)org_width;
		else if(ratio < orgRatio)
			sc = (double)iv_height / (double)org_height;

		    
		int base = dip2px(context, 20); //相对于开始界面的偏移量
		 
		 int x = (int)((base) + (width-90) * sc + ((iv_width - 536 * sc) / 2));
		 int y = (int)(base + (height-120) * sc);
				
		params.leftMargin=x;
		params.topMargin=y;
		iv_helping.setLayoutParams(params);				
		frame_layout.addView(iv_helping);

		iv_helping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				frame_layout.removeView(iv_helping);
				frame_layout.invalidate();
				// next selects the picture and reference point for the following step; a tap with
				// next of 8 matches no branch, so the last marker is removed and the sequence
				// stops.
				if(next==2){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set03));
					setHelp(R.drawable.set03, 545, 210,3);
				}
				else if(next==3){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set04));
					setHelp(R.drawable.set04, 450, 922,4);
				}
				else if(next==4){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set05));
					setHelp(R.drawable.set05, 340, 497,5);
				}
				else if(next==5){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set06));
					setHelp(R.drawable.set06, 440, 715,6);	
				}
				else if(next==6){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set07));
					setHelp(R.drawable.set07, 140, 430,7);	
				}
				else if(next==7){
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set08));
					setHelp(R.drawable.set08, 416, 970,8);	
				}
			}
		});
	}

}

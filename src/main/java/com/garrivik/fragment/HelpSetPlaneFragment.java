/*
 * Drives a three-tap walkthrough in which one screenshot view changes image as the user taps a
 * pointer overlaid on it. Each pointer spot is a point in a 536x1048 reference image, scaled to
 * fit the view and shifted by a 20dp margin and a centring offset. The first placement happens
 * inside a pre-draw callback, since the view must be measured before its size can be read. That
 * size is kept in fields for the follow-up steps in setHelp, which detach and re-add the one
 * pointer view on each tap.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrivik.base.BaseFragment;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class HelpSetPlaneFragment extends BaseFragment implements OnClickListener {

	private Context context;
	private Button back_button;
	private ImageView iv_project;
	private Controller controller;
	
	private int win_width = 0;
	private int win_height = 0;
	
	int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    
	private int iv_height = 0;
	private int iv_width = 0;
	
	private  ImageView iv_helping;
	/**
	 * Lets the pre-draw body run a single time; the callback itself keeps firing for the life of
	 * the view tree.
	 */
	private boolean isVto = true;
	private FrameLayout frame_layout;

	private int org_width;
	private int org_height;

	public static HelpSetPlaneFragment newInstance() {
		
		HelpSetPlaneFragment fragment = new HelpSetPlaneFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		controller = Controller.getController(context);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		win_width = wm.getDefaultDisplay().getWidth();
		win_height = wm.getDefaultDisplay().getHeight();
		
		// Dimensions of the reference image in pixels, which all pointer coordinates use.
		org_height = 1048;
		org_width = 536;

		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help_set_plane, null);

		back_button = (Button) view.findViewById(R.id.back_button);
		frame_layout = (FrameLayout) view.findViewById(R.id.frame_layout);
		iv_project = (ImageView) view.findViewById(R.id.iv_project);

		setListener();

		// Compiles only because BaseFragment supplies the OnTouchListener implementation; this
		// class itself declares only OnClickListener.
		view.setOnTouchListener(this);
		
		setHelp01(R.drawable.set01);
		
		return view;
	}

	private void setListener() {
		back_button.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	/**
	 * Truncating after adding 0.5 rounds to nearest for non-negative input, e.g. 7dp at density
	 * 1.5 is 10.5, plus 0.5 gives 11.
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
	  * Makes the pointer view once and measures it unconstrained, so it takes its drawable's own
	  * size.
	  */
	 private void initIamge() {
		 	iv_helping = new ImageView(context);
		 	iv_helping.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		 	iv_helping.setImageResource(R.drawable.helping);
		 	int current_width = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
	        int current_height = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
	        iv_helping.measure(current_width, current_height);
	 }

	private void setHelp01(final int id) {
		
		ViewTreeObserver vto = iv_project.getViewTreeObserver();
		vto.addOnPreDrawListener(new OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
				// Only the first pre-draw places the pointer, once iv_project has been measured.
				if (isVto) {
					
					initIamge();
					isVto = false;
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
					
					iv_width = iv_project.getMeasuredWidth();
					iv_height = iv_project.getMeasuredHeight();
					
					// Picks the limiting side: ratio above ≈ 1.955 means width limits, below means
					// height limits. A NaN ratio from a 0x0 view, or an exact match, keeps sc at
					// 1.0.
					double ratio = (double)iv_height / iv_width;
					double orgRatio = (double)org_height / org_width;
					double sc = 1.0;
					if(ratio > orgRatio){
						sc = (double)iv_width / org_width;
					}else if(ratio < orgRatio){
						sc = (double)iv_height / org_height;
					}	
					
					int margin = HelpSetPlaneFragment.dip2px(context, 20);
					// Example, a 720x1600 view at density 2: ratio 2.22 is width-limited, so sc =
					// 720/536 ≈ 1.343 and 536*sc is exactly 720, making the centring term 0. With
					// a margin of 40, x = 40 + 102*1.343 ≈ 177 and y = 40 + 456*1.343 ≈ 652.
					int x = (int) (margin + 102 * sc + ((double)(iv_width - 536 * sc) / 2));
					int y = (int) (margin + 456 * sc);
					params.leftMargin = x;
					params.topMargin = y;
					
					iv_helping.setLayoutParams(params);
					frame_layout.addView(iv_helping);
					
					iv_helping.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {			
							
							// Must precede setHelp, which adds this same view back into the frame.
							frame_layout.removeView(iv_helping);
							frame_layout.invalidate();
							iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_plane_02));
							
							setHelp(R.drawable.set_plane_02, 500, 326, 2);
						}
					});
				}	
				// True lets the frame draw as usual.
				return true;
			}
		});
				
	}

	/**
	 * Places the pointer at reference (width - 90, height - 120) using the size from the first
	 * pre-draw. The tap with next 2 shows the third image and places the pointer again with next
	 * 3, and the tap with next 3 shows the fourth image and stops.
	 */
	private void setHelp(final int id,int width, int height, final int next) {
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
		
		// scale of the 536x1048 reference image fitted into the view
		double ratio = (double)iv_height / iv_width;
		double orgRatio = (double)org_height / org_width;
		double sc = 1.0;
		if(ratio > orgRatio){
			sc = (double)iv_width / org_width;
		}else if(ratio < orgRatio){
			sc = (double)iv_height / org_height;
		}
		
		int margin = HelpSetPlaneFragment.dip2px(context, 20);
		// Same 720x1600 case with point (500, 326): x = 40 + 410*1.343 + 0 ≈ 590 and y = 40 +
		// 206*1.343 ≈ 316.
		int x = (int) (margin + (width - 90) * sc + ((double)(iv_width - 536 * sc) / 2));
		int y = (int) (margin +(height - 120) * sc);
		params.leftMargin = x;
		params.topMargin = y;
		
		iv_helping.setLayoutParams(params);
		frame_layout.addView(iv_helping);
		
		iv_helping.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				
				frame_layout.removeView(iv_helping);
				frame_layout.invalidate();
				if (next == 2) {
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_plane_03));
					setHelp(R.drawable.set_plane_03, 232, 530, 3);
				} else if (next == 3) {
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_plane_04));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}

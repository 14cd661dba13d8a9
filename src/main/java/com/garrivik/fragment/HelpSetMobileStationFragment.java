/*
 * Walks the user through a guide in one screenshot view, where three taps on an overlaid pointer
 * advance it through its images. Pointer spots are given in pixels of a 536x1048 reference image
 * and mapped to the screen by one fit factor and a horizontal centring offset. Only the first step
 * waits for a pre-draw pass, which stores the view's measured size in iv_width and iv_height. Each
 * tap then removes the shared pointer view and changes the screenshot; for the middle steps it
 * also hands placement to setHelp, which reads that stored size.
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
public class HelpSetMobileStationFragment extends BaseFragment implements OnClickListener {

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
	 * Set false on the first pre-draw so placement happens once, even though the listener is never
	 * removed.
	 */
	private boolean isVto = true;
	private FrameLayout frame_layout;

	private int org_width;
	private int org_height;

	public static HelpSetMobileStationFragment newInstance() {
		
		HelpSetMobileStationFragment fragment = new HelpSetMobileStationFragment();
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
		
		// Reference image size; every pointer coordinate below is in these pixels.
		org_height = 1048;
		org_width = 536;

		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help_set_mobile_station, null);

		back_button = (Button) view.findViewById(R.id.back_button);
		frame_layout = (FrameLayout) view.findViewById(R.id.frame_layout);
		iv_project = (ImageView) view.findViewById(R.id.iv_project);

		setListener();

		// The fragment must be an OnTouchListener for this call, and this class declares only
		// OnClickListener, so BaseFragment provides it.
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
	 * The 0.5 makes truncation round to nearest for positive values: 10dp at density 0.75 is 7.5,
	 * plus 0.5 gives 8.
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
	  * Creates the single pointer view at its drawable's natural size; later steps detach and
	  * re-add this instance rather than building new ones.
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
				
				// Runs on the first pre-draw only, when iv_project has been laid out and its
				// measured size is real.
				if (isVto) {
					
					initIamge();
					isVto = false;
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
					
					iv_width = iv_project.getMeasuredWidth();
					iv_height = iv_project.getMeasuredHeight();
					
					// Fits the reference image inside the view: a ratio above 1048/536 ≈ 1.955
					// scales by width, below it by height. Equal ratios, or a 0x0 view giving NaN,
					// leave sc at 1.0.
					double ratio = (double)iv_height / iv_width;
					double orgRatio = (double)org_height / org_width;
					double sc = 1.0;
					if(ratio > orgRatio){
						sc = (double)iv_width / org_width;
					}else if(ratio < orgRatio){
						sc = (double)iv_height / org_height;
					}	
					
					int margin = HelpSetMobileStationFragment.dip2px(context, 20);
					// Example, a 720x1280 view at density 2: sc = 1280/1048 ≈ 1.221, the image is
					// about 655 px wide, and the centring term is (720 - 655)/2 ≈ 33 with a margin
					// of 40. That gives x = 40 + 118*1.221 + 33 ≈ 216 and y = 40 + 758*1.221 ≈
					// 965.
					int x = (int) (margin + 118 * sc + ((double)(iv_width - 536 * sc) / 2));
					int y = (int) (margin + 758 * sc);
					params.leftMargin = x;
					params.topMargin = y;
					
					iv_helping.setLayoutParams(params);
					frame_layout.addView(iv_helping);
					
					iv_helping.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {			
							
							// Detach before setHelp adds the same view back, since adding a view
							// that already has a parent throws.
							frame_layout.removeView(iv_helping);
							frame_layout.invalidate();
							iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_mobile_station_02));
							
							setHelp(R.drawable.set_mobile_station_02, 495, 275, 2);
						}
					});
				}	
				return true;
			}
		});
				
	}

	/**
	 * Positions the pointer at reference point (width, height) minus 90 horizontally and 120
	 * vertically, using the size stored on the first pre-draw. next picks the tap result: 2
	 * advances to the third image and chains with 3, while 3 shows the fourth image with no
	 * pointer, ending the guide.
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
		
		int margin = HelpSetMobileStationFragment.dip2px(context, 20);
		// Same 720x1280 case with point (495, 275): x = 40 + 405*1.221 + 33 ≈ 567 and y = 40 +
		// 155*1.221 ≈ 229.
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
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_mobile_station_03));
					setHelp(R.drawable.set_mobile_station_03, 495, 994, 3);
				} else if (next == 3) {
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.set_mobile_station_04));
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

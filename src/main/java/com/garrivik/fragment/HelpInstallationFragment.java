/*
 * Runs a three-tap guide over a screenshot view: a pointer image is laid over it at a spot given
 * in 536x1048 reference pixels, and tapping the pointer swaps in the next screenshot and places
 * the pointer again. The first placement waits for the screenshot view's first pre-draw so that
 * its measured size is known. Later steps reuse that stored size and the same pointer view, which
 * each tap removes before the next step re-adds it.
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
public class HelpInstallationFragment extends BaseFragment implements OnClickListener {

	private Context context;
	private Button back_button;
	private ImageView iv_project;
	private Controller controller;
	
	private int win_width = 0;
	private int win_height = 0;
	
	int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    
	/**
	 * Measured size of the screenshot view, captured once on the first pre-draw and reused by
	 * every later step.
	 */
	private int iv_height = 0;
	private int iv_width = 0;
	
	private  ImageView iv_helping;
	/**
	 * Gate so the pre-draw work runs once; the listener stays registered and fires before every
	 * frame.
	 */
	private boolean isVto = true;
	private FrameLayout frame_layout;

	private int org_width;
	private int org_height;

	public static HelpInstallationFragment newInstance() {
		
		HelpInstallationFragment fragment = new HelpInstallationFragment();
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
		
		org_height = 1048;
		org_width = 536;

		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help_installation, null);

		back_button = (Button) view.findViewById(R.id.back_button);
		frame_layout = (FrameLayout) view.findViewById(R.id.frame_layout);
		iv_project = (ImageView) view.findViewById(R.id.iv_project);

		setListener();

		// setOnTouchListener needs a touch listener, and this class only declares OnClickListener,
		// so that interface comes from BaseFragment.
		view.setOnTouchListener(this);
		
		setHelp01(R.drawable.new_project01);
		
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
	 * Adding 0.5 before the int cast rounds positive results to nearest: 13dp at density 1.5 is
	 * 19.5, plus 0.5 gives 20.0, which casts to 20.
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
	  * Builds a new pointer view and measures it with unspecified specs, so at its drawable's own
	  * size; only the first step calls it.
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
		
		// Measured sizes exist only after layout, so the first placement is deferred to the
		// pre-draw callback.
		ViewTreeObserver vto = iv_project.getViewTreeObserver();
		vto.addOnPreDrawListener(new OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
				if (isVto) {
					isVto = false;
					initIamge();
					
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iv_helping.getLayoutParams());
					
					iv_width = iv_project.getMeasuredWidth();
					iv_height = iv_project.getMeasuredHeight();
					
					// The reference ratio 1048/536 is about 1.955. A taller view is width-limited
					// and a wider one height-limited. An exact match keeps sc at 1.0, and so does
					// a 0x0 view, whose NaN ratio fails both tests.
					double ratio = (double)iv_height / iv_width;
					double orgRatio = (double)org_height / org_width;
					double sc = 1.0;
					if(ratio > orgRatio){
						sc = (double)iv_width / org_width;
					}else if(ratio < orgRatio){
						sc = (double)iv_height / org_height;
					}	
					
					int margin = HelpInstallationFragment.dip2px(context, 20);
					// Example, a 1080x1920 view at density 3: sc = 1920/1048 ≈ 1.832. The scaled
					// image is about 982 px wide, so (1080 - 982)/2 ≈ 49 centres it, and the
					// margin is 60. That gives x = 60 + 450*1.832 + 49 ≈ 933 and y = 60 + 90*1.832
					// ≈ 224.
					int x = (int) (margin + 450 * sc + ((double)(iv_width - 536 * sc) / 2));
					int y = (int) (margin + 90 * sc);
					params.leftMargin = x;
					params.topMargin = y;
					
					iv_helping.setLayoutParams(params);
					frame_layout.addView(iv_helping);
					
					iv_helping.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {			
							
							// Removal comes first because setHelp re-adds this same view, and a
							// view can have only one parent.
							frame_layout.removeView(iv_helping);
							frame_layout.invalidate();
							iv_project.setImageDrawable(getResources().getDrawable(R.drawable.new_project02));
							
							setHelp(R.drawable.new_project02, 465, 740, 2);
						}
					});
				}	
				// Returning true lets the frame draw.
				return true;
			}
		});
				
	}

	/**
	 * Places the pointer for a later step at reference point (width, height), shifted 90 left and
	 * 120 up. next decides what its tap shows: 2 shows the third screenshot and recurses with 3,
	 * while 3 shows the last screenshot and adds no pointer, ending the guide.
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
		
		int margin = HelpInstallationFragment.dip2px(context, 20);
		// With the 1080x1920 case above and point (465, 740): x = 60 + 375*1.832 + 49 ≈ 796 and y
		// = 60 + 620*1.832 ≈ 1195.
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
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.new_project03));
					setHelp(R.drawable.new_project03, 480, 612, 3);
				} else if (next == 3) {
					iv_project.setImageDrawable(getResources().getDrawable(R.drawable.new_project04));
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

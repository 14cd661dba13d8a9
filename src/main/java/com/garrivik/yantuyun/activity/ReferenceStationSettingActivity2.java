/*
 * Hosts a two-page ViewPager built from the Project in the launching Intent: page 0 is a
 * ReferenceChoiceFragment and page 1 a CoordinateRransformationFragment. Tab buttons and swipes
 * both go through setView_btn01/setView_btn03, which move the pager and restyle the two buttons so
 * the highlight matches the visible page. The second tab only opens once page 0 holds a reference
 * station with a non-empty IMEI. Results from child screens with request codes 29 and 31 are
 * passed into the page 1 fragment. A Handler and a timeout Runnable turn network status codes into
 * toasts.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garrivik.adapter.FragmentAdapter;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.KnownPoint;
import com.garrivik.app.bean.Project;
import com.garrivik.app.fragment.ReferenceChoiceFragment;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.fragment.CoordinateRransformationFragment;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class ReferenceStationSettingActivity2 extends FragmentActivity implements View.OnClickListener{
	// 项目参考基站选择成功
	private static final int PROJECT_REFERENCE_SUCCESS = 3;

	private static final int PROJECT_REFERENCE_FAIULE = 4;

	private Button back_button,add_button,btn01,btn03;
	private ViewPager viewpager;
	private FragmentAdapter adapter;

	private Project project;
	private Context context;
	private ProgressDialog dialog;
	private Controller controller;
	private String userId;
	/**
	 * Only a timeout message (1001) checks this flag before toasting, and every dispatched message
	 * resets it to false.
	 */
	private boolean isRequesting = false;
	/**
	 * Order matters: index 0 is the reference-choice page and index 1 the coordinate page, and
	 * onActivityResult reads index 1 directly.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * dispatchMessage first cancels any pending timeout, so a reply that arrives in time
	 * suppresses the later 1001 message. Code 1002 expects msg.obj to be an Exception and 1004 a
	 * String.
	 */
	private final Handler myHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000: // no connection
				toast(getString(R.string.no_connection));
				break;
			case 1001: // timeout
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002: // connection exception
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004: // server refused
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Posts 1001 through the same handler, so a timeout takes the same toast-and-reset path as a
	 * server reply.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		controller = Controller.getController(context);
		// Reads the user id from the "config" preferences, falling back to an empty string when
		// none is stored.
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(
				"userid", "");
		// The Intent must carry extras, because getExtras() returns null without them and this
		// line would then throw.
		project = (Project) this.getIntent().getExtras().getSerializable("project");
		
		setContentView(R.layout.activity_reference_station_setting2);
		
		back_button=(Button)findViewById(R.id.back_button);
		add_button=(Button)findViewById(R.id.add_button);
		btn01=(Button)findViewById(R.id.btn01);
		btn03=(Button)findViewById(R.id.btn03);
		viewpager=(ViewPager)findViewById(R.id.viewpager);
		setListener();
		
		//fragment
		fragments.add(ReferenceChoiceFragment.newInstance(project));
		fragments.add(CoordinateRransformationFragment.newInstance(project));
		adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(0);
		// With only two pages, a limit of 1 keeps both fragments alive, so onClick can fetch page
		// 0's fragment even while page 1 is showing.
		viewpager.setOffscreenPageLimit(1);
		// The transformer uses View alpha, translation and scale setters, which require API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			viewpager.setPageTransformer(true, new DepthPageTransformer());
		}
		
	}
	private void setListener() {
		back_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		btn01.setOnClickListener(this);
		btn03.setOnClickListener(this);
		
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				System.out.println("arg0------>"+arg0);
				// Keeps the button styling in step with swipes; only positions 0 and 1 exist.
				if (arg0==0) {
					setView_btn01();
				}else if (arg0==1) {
					setView_btn03();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.add_button:
			controller.goNewReferenceStationActivity(this);
			break;	
		case R.id.btn01:
			setView_btn01();
			break;
		case R.id.btn03:
			// Asks the adapter for page 0's fragment to read the station chosen there. The cast
			// relies on onCreate having put the ReferenceChoiceFragment first.
			PagerAdapter pagerAdapter = viewpager.getAdapter();
			ReferenceChoiceFragment fragment = (ReferenceChoiceFragment) pagerAdapter.instantiateItem(viewpager, 0);
			ReferenceStation rs =fragment.getPro();
			// A missing station or an empty IMEI keeps the user on page 0 and shows a tip instead.
			if (rs == null||TextUtils.isEmpty(rs.getImei())) {
				toast(getString(R.string.btn03_click_tip));
			}else{
				setView_btn03();
			}
			
			break;	
		}
	}
	@SuppressLint("NewApi")
	private void setView_btn03() {
		// The selected tab gets white text and a "seting" background, while the other tab gets
		// equ_text text and an "original" background; setView_btn01 mirrors this.
		viewpager.setCurrentItem(1);
		btn03.setTextColor(getResources().getColor(R.color.white));
		btn01.setTextColor(getResources().getColor(R.color.equ_text));
		btn03.setBackgroundResource(R.drawable.right_seting_icon);
		btn01.setBackgroundResource(R.drawable.left_original_icon);
	}
	@SuppressLint("NewApi")
	private void setView_btn01() {
		viewpager.setCurrentItem(0);
		btn01.setTextColor(getResources().getColor(R.color.white));
		btn03.setTextColor(getResources().getColor(R.color.equ_text));
		btn03.setBackgroundResource(R.drawable.right_original_icon);
		btn01.setBackgroundResource(R.drawable.left_seting_icon);
	}

	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 29:
			// The returned "data" extra holds a KnownPoint for the page 1 fragment. The toString
			// check guards the cast, and the findFragmentByTag result is not used.
			if(resultCode == this.RESULT_OK){
				FragmentManager fm = getSupportFragmentManager();
		        fm.findFragmentByTag("CoordinateRransformationFragment");
		        Fragment fragment = fragments.get(1);
		            if (fragment.toString().contains("CoordinateRransformationFragment")) {
		            	CoordinateRransformationFragment fragment2 = (CoordinateRransformationFragment) fragment;
						KnownPoint kp = (KnownPoint) data.getSerializableExtra("data");
						fragment2.dataChange(kp);
		            } 
			}
			
			break;
		case 31:
			if (resultCode == this.RESULT_OK) {
				// Only the first selected Equipment is used, and an empty list changes nothing.
				// For example, the name "A" with IMEI "123" is shown as "A(123)".
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
				FragmentManager fm = getSupportFragmentManager();
		        fm.findFragmentByTag("CoordinateRransformationFragment");
		        Fragment fragment = fragments.get(1);
		        System.out.println("fragment---------------->"+fragment.toString());
		            if (fragment.toString().contains("CoordinateRransformationFragment")) {
		            	CoordinateRransformationFragment fragment2 = (CoordinateRransformationFragment) fragment;
						if (tempList.size() != 0) {
							Equipment e = tempList.get(0);
							fragment2.refresh(e, e.getName() + "(" + e.getImei()
									+ ")", e.getId(), e.getProjectId(), e.getImei());
						}	
		            } 

				
			}

			break;

		default:
			break;
		}

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class DepthPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.75f;

	    /**
	     * position is the page's offset from the centre: 0 means centred, -1 one page to the left,
	     * and 1 one page to the right. For example, at 0.5 the page gets alpha 0.5, scale
	     * 0.75+0.25*0.5=0.875 and translationX -0.5*width, which holds it in place while it fades
	     * and shrinks.
	     */
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	        } else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
	            view.setAlpha(1);
	            view.setTranslationX(0);
	            view.setScaleX(1);
	            view.setScaleY(1);

	        } else if (position <= 1) { // (0,1]
	            // Fade the page out.
	            view.setAlpha(1 - position);

	            // Counteract the default slide transition
	            view.setTranslationX(pageWidth * -position);

	            // Scale the page down (between MIN_SCALE and 1)
	            float scaleFactor = MIN_SCALE
	                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}
	
}

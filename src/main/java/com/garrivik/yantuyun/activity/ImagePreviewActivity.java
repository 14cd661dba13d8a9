/*
 * Shows a swipeable pager of ImagePreview items passed in the intent, opening at a given index,
 * with a save button and a bottom button whose visibility follows the current page.
 * ImagePagerAdapter creates one ImagePreviewFragment per item. The activity reaches the current
 * page's fragment through instantiateItem, either to ask whether the bottom button should show or
 * to have it save its image. pagerPosition is the shared index: it is set from the intent,
 * overridden by saved state and updated on every page selection, so the save dialog and the
 * fragment callback act on the visible page.
 */
package com.garrivik.yantuyun.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garrivik.bean.ImagePreview;
import com.garrivik.fragment.ImagePreviewFragment;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.HackyViewPager;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

public class ImagePreviewActivity extends FragmentActivity 
					implements View.OnClickListener, ImagePreviewFragment.OnPreviewChangeListener {

	public static final String EXTRA_IMAGE_URLS	= "image_urls";
	public static final String EXTRA_IMAGE_INDEX	= "image_index";

	private static final String STATE_POSITION	= "STATE_POSITION";

	private HackyViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private int pagerPosition;
	private ArrayList<ImagePreview> imgs;
	private Button sd_image;
	private Button bottom_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_pager);
		// Without an index extra the pager opens at the first item.
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		imgs = (ArrayList<ImagePreview>) getIntent().getSerializableExtra(EXTRA_IMAGE_URLS);

		sd_image = (Button) findViewById(R.id.sd_image);
		sd_image.setOnClickListener(this);
		bottom_button = (Button)findViewById(R.id.bottom_button);
		bottom_button.setOnClickListener(this);
		// Hidden until the current page is known to need it; onCreate, onPageSelected and
		// onPreviewChange make that decision.
		bottom_button.setVisibility(View.GONE);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imgs);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					pagerPosition = position;
					PagerAdapter pagerAdapter = mPager.getAdapter();
					// On a pager that already holds this page, instantiateItem returns the
					// attached fragment rather than a new one. The cast relies on getItem always
					// creating ImagePreviewFragment.
					ImagePreviewFragment fragment = (ImagePreviewFragment) pagerAdapter.instantiateItem(mPager, pagerPosition);
					if (fragment.isShowOriginalButton()) {
						bottom_button.setVisibility(View.VISIBLE);
					}else{
						bottom_button.setVisibility(View.GONE);
					}
				}
			});
		// A saved position wins over the intent index, so after a configuration change the user
		// stays on the page they were viewing, e.g. page 3 rather than the intent's 0.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);
		// The first page's button is decided from its data rather than from its fragment. It is
		// shown when the image is not stored locally but has an original.
		ImagePreview data = imgs.get(pagerPosition);
		if (!data.isExistLocal() && data.isExistOriginal()) {
			bottom_button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back under STATE_POSITION in onCreate.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * Builds a fresh ImagePreviewFragment for each position; getCount treats a null list as zero
	 * pages.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
		public ArrayList<ImagePreview> imgs;
		
		public ImagePagerAdapter(FragmentManager fm, ArrayList<ImagePreview> imgs) {
			super(fm);
			this.imgs = imgs;
		}

		@Override
		public int getCount() {
			return imgs == null ? 0 : imgs.size();
		}

		@Override
		public Fragment getItem(int position) {
			return ImagePreviewFragment.newInstance(imgs.get(position));
		}

	}

	/**
	 * Asks for confirmation, then has the fragment at pagerPosition save its image; cancel closes
	 * the dialog without saving.
	 */
	private void showMenu() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.save_tip); 
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PagerAdapter pagerAdapter = mPager.getAdapter();
				ImagePreviewFragment fragment = (ImagePreviewFragment) pagerAdapter.instantiateItem(mPager, pagerPosition);
				fragment.saveImage();
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sd_image:
			showMenu();
			break;
		case R.id.bottom_button:
			bottom_button.setVisibility(View.GONE);
			PagerAdapter pagerAdapter = mPager.getAdapter();
			ImagePreviewFragment fragment = (ImagePreviewFragment) pagerAdapter.instantiateItem(mPager, pagerPosition);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPreviewChange() {
		PagerAdapter pagerAdapter = mPager.getAdapter();
		ImagePreviewFragment fragment = (ImagePreviewFragment) pagerAdapter.instantiateItem(mPager, pagerPosition);
		if (fragment.isShowOriginalButton()) {
			bottom_button.setVisibility(View.VISIBLE);
		}else{
			bottom_button.setVisibility(View.GONE);
		}
	}
}

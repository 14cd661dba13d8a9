/*
 * Shows a swipeable full-screen gallery of the given picture strings, one fragment per page,
 * starting at the passed index. The activity keeps the selected page in pagerPosition and reaches
 * that page's fragment through current(). Both the page listener and the button handlers use
 * current(). The save button asks for confirmation before the current fragment saves its picture.
 * The bottom button shows only when the current fragment says an original can be shown, and it
 * hides itself once pressed.
 */
package com.garrivik.yantuyun.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garrivik.fragment.ImagepreviewFragment2;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.HackyViewPager;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

/**
 * Full-screen pager over the picture paths or URLs passed as a String list under "image_urls",
 * opening at "image_index". One ImagepreviewFragment2 per picture.
 */
public class ImageMulPreviewActivity2 extends FragmentActivity implements View.OnClickListener {

	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private HackyViewPager mPager;
	/**
	 * Index of the page on screen. It starts from the intent extra (0 if absent) and is updated on
	 * every page change.
	 */
	private int pagerPosition;
	private ArrayList<String> imgs;
	private Button sd_image;
	private Button bottom_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		imgs = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);

		sd_image = (Button) findViewById(R.id.sd_image);
		sd_image.setOnClickListener(this);
		bottom_button = (Button) findViewById(R.id.bottom_button);
		bottom_button.setOnClickListener(this);
		// Stays hidden until a page is selected whose fragment offers the original.
		bottom_button.setVisibility(View.GONE);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Must be stored before current() is called, because current() looks up the
				// fragment by this index.
				pagerPosition = position;
				bottom_button.setVisibility(current().isShowOriginalButton() ? View.VISIBLE : View.GONE);
			}
		});
		mPager.setCurrentItem(pagerPosition);
	}

	private ImagepreviewFragment2 current() {
		// Asks the adapter for the fragment at pagerPosition. For a page already created,
		// FragmentStatePagerAdapter returns the existing instance instead of building a new one,
		// so the calls act on the fragment the user sees.
		return (ImagepreviewFragment2) mPager.getAdapter().instantiateItem(mPager, pagerPosition);
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// With no list in the intent the pager is simply empty, so no lookup into a null list
			// happens.
			return imgs == null ? 0 : imgs.size();
		}

		@Override
		public Fragment getItem(int position) {
			return ImagepreviewFragment2.newInstance(imgs.get(position));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sd_image:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(R.string.save_tip);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					current().saveImage();
				}
			});
			builder.show();
			break;
		case R.id.bottom_button:
			// Hidden at once. It only comes back when onPageSelected finds a fragment that still
			// offers the original.
			bottom_button.setVisibility(View.GONE);
			current().showOriginal();
			break;
		default:
			break;
		}
	}
}

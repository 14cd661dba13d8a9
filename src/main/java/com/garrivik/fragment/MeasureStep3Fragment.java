/*
 * Shows the fixed instruction page for step 3 of the measurement: a title bar whose left button
 * goes back through BaseFragment's onBackPressed. The fragment holds no data and takes no
 * arguments.
 */
package com.garrivik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.yantuyun.R;

/**
 * 参数测量第 3 步（手动找中心点）的说明页
 */
public class MeasureStep3Fragment extends BaseFragment implements View.OnClickListener {

	private Button leftButton;
	private TextView title;

	public static MeasureStep3Fragment newInstance() {
		return new MeasureStep3Fragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_measure_step3, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.measure_step3);
		leftButton.setOnClickListener(this);
		// The fragment, through BaseFragment, serves as touch listener for its root view.
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only leftButton is given this listener, so only it reaches this check.
		if (v.getId() == R.id.leftButton) {
			onBackPressed();
		}
	}
}

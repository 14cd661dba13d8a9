/*
 * Shows a project's name with two entries: one opens EarthTopPointFragment and the other
 * EarthBasePointFragment. Each is given the same project and placed in the container view through
 * jump, while the back button calls onBackPressed. The project comes from the arguments under
 * "project", so instances must be made with newInstance.
 */
package com.garrivik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseFragment;
import com.garrivik.yantuyun.R;

/**
 * 土方填挖项目: opens the project's top points and base points.
 */
public class CutFillFragment extends BaseFragment implements View.OnClickListener {
	private Project project;

	public static CutFillFragment newInstance(Project project) {
		CutFillFragment fragment = new CutFillFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null when the fragment was not built by newInstance, and this line would
		// then throw.
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cut_fill, container, false);
		((TextView) view.findViewById(R.id.titleTextView)).setText(project.getName());
		((Button) view.findViewById(R.id.backButton)).setOnClickListener(this);
		((LinearLayout) view.findViewById(R.id.topLayout)).setOnClickListener(this);
		((LinearLayout) view.findViewById(R.id.baseLayout)).setOnClickListener(this);
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only these three views have this listener; any other id does nothing.
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.topLayout:
			jump(R.id.container, EarthTopPointFragment.newInstance(project));
			break;
		case R.id.baseLayout:
			jump(R.id.container, EarthBasePointFragment.newInstance(project));
			break;
		}
	}
}

/*
 * Shows a project's name and description using the project detail layout; the back button, the
 * only view given this click listener, calls onBackPressed. The project travels in the fragment
 * arguments under "project", so instances must come from newInstance or withProject, which
 * subclasses reuse to get the same setup.
 */
package com.garrivik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseFragment;
import com.garrivik.yantuyun.R;

/**
 * 面积计算项目: the project's name and description.
 */
public class AreaCountFragment extends BaseFragment implements View.OnClickListener {
	private Project project;

	public static AreaCountFragment newInstance(Project project) {
		return withProject(new AreaCountFragment(), project);
	}

	/**
	 * Generic, so a subclass's factory gets back its own type while sharing this argument setup.
	 */
	static <T extends AreaCountFragment> T withProject(T fragment, Project project) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_project_detail, container, false);
		((TextView) view.findViewById(R.id.titleTextView)).setText(project.getName());
		((TextView) view.findViewById(R.id.description)).setText(project.getDescription());
		((Button) view.findViewById(R.id.backButton)).setOnClickListener(this);
		// this is passed as the touch listener; that interface comes from the base class, since
		// this class itself declares only OnClickListener.
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}

/*
 * Builds the topographic survey project page; display comes from AreaCountFragment, and
 * withProject attaches the project.
 */
package com.garrivik.fragment;

import com.garrivik.app.bean.Project;

/**
 * 地形图测绘项目: the project's name and description.
 */
public class TopographicFragment extends AreaCountFragment {

	public static TopographicFragment newInstance(Project project) {
		return withProject(new TopographicFragment(), project);
	}
}

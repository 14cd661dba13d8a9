/*
 * Same screen and behaviour as AreaCountFragment; only the type differs, and it is built through
 * the shared withProject.
 */
package com.garrivik.fragment;

import com.garrivik.app.bean.Project;

/**
 * 审核项目详情: the project's name and description.
 */
public class CheckProjectDetailFragment extends AreaCountFragment {

	public static CheckProjectDetailFragment newInstance(Project project) {
		return withProject(new CheckProjectDetailFragment(), project);
	}
}

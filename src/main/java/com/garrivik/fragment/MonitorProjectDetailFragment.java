/*
 * Builds the monitoring project detail page: all display comes from AreaCountFragment, and
 * withProject attaches the project.
 */
package com.garrivik.fragment;

import com.garrivik.app.bean.Project;

/**
 * 监测项目详情: the project's name and description.
 */
public class MonitorProjectDetailFragment extends AreaCountFragment {

	public static MonitorProjectDetailFragment newInstance(Project project) {
		return withProject(new MonitorProjectDetailFragment(), project);
	}
}

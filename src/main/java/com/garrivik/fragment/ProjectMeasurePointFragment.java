/*
 * Shows the menu screen of one measure-point project, titled with its name. Each row opens another
 * screen for that same project: some as fragments swapped into the container, others as
 * activities. The project arrives as a serialized argument, so the fragment must be created
 * through newInstance.
 */
package com.garrivik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.app.bean.Project;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.PointListActivity;
import com.garrivik.yantuyun.activity.ProjectMembersActivity;

public class ProjectMeasurePointFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ProjectMeasurePointFragment.class.getSimpleName();
    private LinearLayout pointLayout;
    private LinearLayout planViewLayout;
    private LinearLayout memberLayout;
    private LinearLayout settingLayout;
    private LinearLayout infoLayout;
    private Project project;
    private LinearLayout deviceLayout;
    private TextView titleTextView;
    private Button backButton;

    /**
     * The Project goes into the Bundle as a Serializable under "project", the key onCreate reads
     * back.
     */
    public static ProjectMeasurePointFragment newInstance(Project project) {
        ProjectMeasurePointFragment fragment = new ProjectMeasurePointFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so a fragment made without newInstance
        // fails here.
        project = (Project) getArguments().getSerializable("project");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_measure_point, container, false);
        initViews(view);
        setListener();
        showData();
        // The fragment itself is passed as the touch listener, which compiles only because
        // BaseFragment supplies View.OnTouchListener; this class declares only OnClickListener.
        view.setOnTouchListener(this);
        return view;
    }

    private void initViews(View root) {
        pointLayout = (LinearLayout) root.findViewById(R.id.pointLayout);
        planViewLayout = (LinearLayout) root.findViewById(R.id.planViewLayout);
        memberLayout = (LinearLayout) root.findViewById(R.id.memberLayout);
        infoLayout = (LinearLayout) root.findViewById(R.id.infoLayout);
        settingLayout = (LinearLayout) root.findViewById(R.id.settingLayout);
        deviceLayout = (LinearLayout) root.findViewById(R.id.deviceLayout);
        backButton = (Button) root.findViewById(R.id.backButton);
        titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        // project is set in onCreate, which runs before onCreateView, so the name is ready here.
        titleTextView.setText(project.getName());
    }

    private void setListener() {
        pointLayout.setOnClickListener(this);
        planViewLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void showData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every case hands the same project to its target; ids not listed fall through and do
        // nothing.
        switch (id) {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.planViewLayout:
                jump(R.id.container, MeasurePointGraphicFragment.newInstance(project));
                break;
            case R.id.pointLayout:
                // The point list gets the fragment itself, while the members screen takes
                // getActivity().
                PointListActivity.jump(this, project);
                break;
            case R.id.memberLayout:
                ProjectMembersActivity.jump(getActivity(), project, 0);
                break;
            case R.id.infoLayout:
                jump(R.id.container, ProjectInfoPileFragment.newInstance(project));
                break;
            case R.id.settingLayout:
                jump(R.id.container, ProjectSettingFragment.newInstance(project, 1));
                break;
            case R.id.deviceLayout:
                jump(R.id.container, ProjectWorkStationListFragment.newInstance(project));
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Shows the offset-measure menu for one project and sends each tapped entry to another screen.
 * newInstance stores the project in the arguments, and onCreate reads it back before onCreateView
 * runs, so initViews can put its name in the title. setListener then routes the entries and the
 * back button to onClick, which switches on the tapped view's id. Members opens an activity,
 * settings and devices go through the inherited jump, and drawings and legends replace the
 * container fragment and push a back-stack entry.
 */
package com.garrivik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.app.bean.Project;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ProjectMembersActivity;

public class ProjectOffsetMeasureFragment extends BaseFragment implements
        OnClickListener {

    public static final String TAG = ProjectOffsetMeasureFragment.class
            .getSimpleName();
    private LinearLayout deviceLayout;
    private LinearLayout drawingLayout, settingLayout, pointLayout,
            legendLayout, memberLayout, infoLayout;
    private Button backButton;
    private TextView titleTextView;
    private Project project;

    /**
     * The bundle key "project" must match the key onCreate reads, or the fragment starts with a
     * null project.
     */
    public static ProjectOffsetMeasureFragment newInstance(Project project) {
        ProjectOffsetMeasureFragment fragment = new ProjectOffsetMeasureFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; otherwise
        // getArguments() returns null and this line throws.
        this.project = (Project) getArguments().getSerializable("project");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_offset_measure,
                container, false);
        // initViews must run before setListener, because setListener uses the views that initViews
        // looks up.
        initViews(view);
        setListener();
        showData();
        view.setOnTouchListener(this);
        return view;
    }

    private void initViews(View root) {
        pointLayout = (LinearLayout) root.findViewById(R.id.pointLayout);
        drawingLayout = (LinearLayout) root.findViewById(R.id.drawingLayout);
        legendLayout = (LinearLayout) root.findViewById(R.id.legendLayout);
        memberLayout = (LinearLayout) root.findViewById(R.id.memberLayout);
        infoLayout = (LinearLayout) root.findViewById(R.id.infoLayout);
        settingLayout = (LinearLayout) root.findViewById(R.id.settingLayout);
        deviceLayout = (LinearLayout) root.findViewById(R.id.deviceLayout);
        backButton = (Button) root.findViewById(R.id.backButton);
        titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        titleTextView.setText(project.getName());
    }

    private void setListener() {
        pointLayout.setOnClickListener(this);
        drawingLayout.setOnClickListener(this);
        legendLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void showData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = getActivity()
                .getSupportFragmentManager();
        // A transaction is begun on every click, but only the drawing and legend branches commit
        // it, so the other branches leave it uncommitted.
        FragmentTransaction framanager = fragmentManager.beginTransaction();
        switch (v.getId()) {
        case R.id.backButton:
            onBackPressed();
            break;
        case R.id.memberLayout:
            ProjectMembersActivity.jump(getActivity(), project, 0);
            break;
        case R.id.settingLayout:
            jump(R.id.container,
                    ProjectSettingFragment.newInstance(project, 1));
            break;
        case R.id.deviceLayout:
            jump(R.id.container,
                    ProjectWorkStationListFragment.newInstance(project));
            break;
        case R.id.drawingLayout:
            // addToBackStack(null) lets Back pop the drawing list and bring this menu back into
            // the container.
            framanager.replace(R.id.container,
                    DrawingListFragment.newInstace(project)).addToBackStack(
                    null).commit();
            break;
        case R.id.legendLayout:
            framanager.replace(R.id.container,
                    OffsetMeasureLegendListFragment.newInstance(project))
                    .addToBackStack(null).commit();
            break;
        default:
            break;
        }
    }

}

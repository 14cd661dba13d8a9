/*
 * Shows a project's menu screen of up to fourteen entries and routes each tap to a fragment or an
 * activity. The header shows the part name for a part and the project name otherwise. showData
 * hides entries by the project's role and whether it is a part. For role 8, most screens receive a
 * clone of the project marked as a part, with its part id taken from getExtra(). A database lookup
 * for the project runs once when the fragment is created.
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
import com.garrivik.bean.PileDriver;
import com.garrivik.app.bean.Project;
import com.garrivik.db.PositionDB;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SettingPileWorkNoActivity;

public class ProjectFragment extends BaseFragment implements View.OnClickListener{

	public final static String TAG = ProjectFragment.class.getSimpleName();
	
	private Button backButton;
    private TextView title;
    private LinearLayout layout01;
    private LinearLayout layout02;
    private LinearLayout layout03;
    private LinearLayout layout04;
    private LinearLayout layout05;
    private LinearLayout layout06;
    private LinearLayout layout07;
    private LinearLayout layout08;
    private LinearLayout layout09;
    private LinearLayout layout10;
    private LinearLayout layout11;
    private LinearLayout layout12;
    private LinearLayout layout13;
    private LinearLayout layout14;
    
    private Project project;
    
    private Controller controller;
	
	/**
	 * Creates the fragment with its project in the "project" argument; onCreate casts that
	 * argument back and expects it to be present.
	 */
	public static ProjectFragment newInstance(Project project){
		ProjectFragment newFragment = new ProjectFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		project = (Project) getArguments().getSerializable("project");
		controller = Controller.getController(context);
		intDatabase();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_project, container, false);
		initViews(view);
        setListener();
        showData();
        view.setOnTouchListener(this);
		return view; 
	}
	
	private void initViews(View root){
		layout01 = (LinearLayout) root.findViewById(R.id.layout01);
        layout02 = (LinearLayout) root.findViewById(R.id.layout02);
        layout03 = (LinearLayout) root.findViewById(R.id.layout03);
        layout04 = (LinearLayout) root.findViewById(R.id.layout04);
        layout05 = (LinearLayout) root.findViewById(R.id.layout05);
        layout06 = (LinearLayout) root.findViewById(R.id.layout06);
        layout07 = (LinearLayout) root.findViewById(R.id.layout07);
        layout08 = (LinearLayout) root.findViewById(R.id.layout08);
        layout09 = (LinearLayout) root.findViewById(R.id.layout09);
        layout10 = (LinearLayout) root.findViewById(R.id.layout10);
        layout11 = (LinearLayout) root.findViewById(R.id.layout11);
        layout12 = (LinearLayout) root.findViewById(R.id.layout12);
        layout13 = (LinearLayout) root.findViewById(R.id.layout13);
        layout14 = (LinearLayout) root.findViewById(R.id.layout14);
        backButton = (Button) root.findViewById(R.id.backButton);   
        title = (TextView) root.findViewById(R.id.title);
        // isPart also drives which menu entries showData keeps.
        if(project.isPart()){
        	title.setText(project.getPartName());	
        }else {
        	title.setText(project.getName());
		}     
	}
	
	private void setListener(){
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layout08.setOnClickListener(this);
		layout09.setOnClickListener(this);
		layout10.setOnClickListener(this);
		layout11.setOnClickListener(this);
		layout12.setOnClickListener(this);
		layout13.setOnClickListener(this);
		layout14.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	/**
	 * Traced outcomes: role 8 keeps entries 1-5, 11 and 14. A part with role 1 hides 6-10. A part
	 * with role 2 also hides 11. A non-part project hides 11-14, and for roles other than 0 and 1
	 * also 6.
	 */
	private void showData(){
		// role 8: pile driver operator
		if(project.getRole() == 8){
			layout06.setVisibility(View.GONE);
			layout07.setVisibility(View.GONE);
			layout08.setVisibility(View.GONE);
			layout09.setVisibility(View.GONE);
			layout10.setVisibility(View.GONE);
			layout12.setVisibility(View.GONE);
			layout13.setVisibility(View.GONE);
		}else if(project.isPart()){
			layout06.setVisibility(View.GONE);
			layout07.setVisibility(View.GONE);
			layout08.setVisibility(View.GONE);
			layout09.setVisibility(View.GONE);
			layout10.setVisibility(View.GONE);		
			// For parts, only roles 0 and 1 keep entry 11; role 8 never gets here because the
			// first branch catches it.
			if(project.getRole() > 1){
				layout11.setVisibility(View.GONE);
			}
		}else {
			layout11.setVisibility(View.GONE);
			layout12.setVisibility(View.GONE);
			layout13.setVisibility(View.GONE);
			layout14.setVisibility(View.GONE);
			// In the non-part case entry 6 is the only one gated by role.
			if(!(project.getRole() == 0 || project.getRole() == 1)){
				layout06.setVisibility(View.GONE);
			}
		}		
	}
	
	
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.layout01:
			// The same role-8 pattern repeats for entries 1-5: the target gets a clone() of the
			// project with setPart(true) and partId set from getExtra(), while other roles get the
			// project itself.
			if(project.getRole() == 8){
				Project tmepProject = (Project) project.clone();
				tmepProject.setPart(true);
				tmepProject.setPartId(project.getExtra());
				jump(R.id.container, PlaneGraphicFragment.newInstance(tmepProject));
			}else {
				jump(R.id.container, PlaneGraphicFragment.newInstance(project));
			}
			break;
		case R.id.layout02:
			if(project.getRole() == 8){
				Project tmepProject = (Project) project.clone();
				tmepProject.setPart(true);
				tmepProject.setPartId(project.getExtra());
				jump(R.id.container, StepPlaneGraphicFragment.newInstance(tmepProject));
			}else {
				jump(R.id.container, StepPlaneGraphicFragment.newInstance(project));
			}
			break;
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.layout05:
			if(project.getRole() == 8){
				Project tmepProject = (Project) project.clone();
				tmepProject.setPart(true);
				tmepProject.setPartId(project.getExtra());
				jump(R.id.container, CompletedGraphicFragment.newInstance(tmepProject));
			}else {
				jump(R.id.container, CompletedGraphicFragment.newInstance(project));
			}			
			break;
		case R.id.layout03:
			if(project.getRole() == 8){
				Project tmepProject = (Project) project.clone();
				tmepProject.setPart(true);
				tmepProject.setPartId(project.getExtra());
				jump(R.id.container, MeasureGraphicFragment.newInstance(tmepProject));
			}else {
				jump(R.id.container, MeasureGraphicFragment.newInstance(project));
			}
			break;
		case R.id.layout04:
			if(project.getRole() == 8){
				Project tmepProject = (Project) project.clone();
				tmepProject.setPart(true);
				tmepProject.setPartId(project.getExtra());
				// Entry 4 opens an activity through the Controller instead of jumping to a
				// fragment in the container.
				controller.goConstructionRecordActivity(getActivity(), tmepProject);
			}else {
				controller.goConstructionRecordActivity(getActivity(), project);
			}			
			break;
		case R.id.layout06:
			jump(R.id.container, ProjectSettingFragment.newInstance(project, 0));
			break;
		case R.id.layout08:
			jump(R.id.container, ProjectInfoPileFragment.newInstance(project));
			break;
		case R.id.layout09:
			jump(R.id.container, ProjectPileDriverListFragment.newInstance(project));
			break;
		case R.id.layout07:
			controller.goProjectMembersActivity(getActivity(), project);
			break;
		case R.id.layout10:
			jump(R.id.container, ProjectWorkStationListFragment.newInstance(project));
			break;
		case R.id.layout11:
			// The driver id comes from getExtra() for role 8 and from getPartId() otherwise; only
			// the non-role-8 branch also sets the name, to the same part id.
			PileDriver equ = new PileDriver();
			if(project.getRole() == 8){
				equ.setId(project.getExtra());
			}else{
				equ.setId(project.getPartId());
				equ.setName(project.getPartId());
			}
			equ.setProjectId(project.getId());
			jump(R.id.container, PileMachineSettingFragment.newInstance(equ, project));
			break;
		case R.id.layout12:
			SettingPileWorkNoActivity.jump(getActivity(), project);
			break;
		case R.id.layout13:
			jump(R.id.container, PileMachineOperatorFragment.newInstance(project));
			break;
		case R.id.layout14:			
			// Built the same way as entry 11 but also carries the project name, and the role is
			// passed alongside so the status screen gets it separately.
			PileDriver equipment = new PileDriver();
			equipment.setProjectId(project.getId());
			equipment.setProjectName(project.getName());
			if(project.getRole() == 8){
				equipment.setId(project.getExtra());
			}else{
				equipment.setId(project.getPartId());
				equipment.setName(project.getPartId());
			}
			equipment.setProjectId(project.getId());
			jump(R.id.container, WorkStationStatusFragment.newInstance(project.getRole(), equipment));
			break;
		}
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
    }
    
    /**
     * Opens a PositionDB for the project and calls get with "0"; the returned value is not kept.
     */
    private void intDatabase(){
    	PositionDB db = new PositionDB(context);
    	db.get(project.getId(), "0");
    }
}

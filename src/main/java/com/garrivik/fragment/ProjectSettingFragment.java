/*
 * Shows a project's settings menu as tappable rows and routes each tap to another activity, a
 * nested fragment, or a precision dialog. The project and the type value arrive through the
 * fragment arguments built by newInstance and are read back in onCreate, before any view is set
 * up. A precision change runs from the input dialog to SettingAccuracyTask and on to the server.
 * On success the task writes the new accuracy into the shared project object, and it reports the
 * outcome in a toast. The progress dialog and the isRequesting flag are shared between the task
 * and the two helper methods at the end.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.AddPilePositionActivity;
import com.garrivik.app.activity.ReferenceStationListActivity;

import org.json.JSONObject;

public class ProjectSettingFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = ProjectSettingFragment.class.getSimpleName();

    /**
     * Stores the project as a Serializable and the type as an int under the keys "project" and
     * "type", which onCreate reads back; keeping them in the arguments bundle lets them survive
     * fragment recreation.
     */
    public static ProjectSettingFragment newInstance(Project project, int type) {
        ProjectSettingFragment fragment = new ProjectSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private LinearLayout layout01, layout02, layout03, layout04, layout05, layout06;
    private TextView title;
    private Project project;
    private int type;
    private Controller controller;
    private Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These reads assume the fragment was built through newInstance, so the arguments bundle
        // holds both keys.
        project = (Project) getArguments().getSerializable("project");
        type = getArguments().getInt("type");
        controller = Controller.getController(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_setting, container, false);
        initViews(view);
        setListener();
        showData();
        view.setOnTouchListener(this);
        return view;
    }

    private void initViews(View view) {
        layout01 = (LinearLayout) view.findViewById(R.id.layout01);
        layout02 = (LinearLayout) view.findViewById(R.id.layout02);
        layout03 = (LinearLayout) view.findViewById(R.id.layout03);
        layout04 = (LinearLayout) view.findViewById(R.id.layout04);
        layout05 = (LinearLayout) view.findViewById(R.id.layout05);
        layout06 = (LinearLayout) view.findViewById(R.id.layout06);

        backButton = (Button) view.findViewById(R.id.backButton);
        title = (TextView) view.findViewById(R.id.title);
        // Type 1 shows only rows 04 and 05, and any other value shows rows 01 to 05; row 06 is
        // hidden in both branches.
        if (type == 1) {
            layout01.setVisibility(View.GONE);
            layout02.setVisibility(View.GONE);
            layout03.setVisibility(View.GONE);
            layout04.setVisibility(View.VISIBLE);
            layout05.setVisibility(View.VISIBLE);
            layout06.setVisibility(View.GONE);
        } else {
            layout01.setVisibility(View.VISIBLE);
            layout02.setVisibility(View.VISIBLE);
            layout03.setVisibility(View.VISIBLE);
            layout04.setVisibility(View.VISIBLE);
            layout05.setVisibility(View.VISIBLE);
            layout06.setVisibility(View.GONE);
        }
    }

    /**
     * Every row and the back button share this fragment as their listener, and onClick tells them
     * apart by view id.
     */
    private void setListener() {
        layout01.setOnClickListener(this);
        layout02.setOnClickListener(this);
        layout03.setOnClickListener(this);
        layout04.setOnClickListener(this);
        layout05.setOnClickListener(this);
        layout06.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void showData() {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout01:
                AddPilePositionActivity.jump(this, project);
                break;
            case R.id.layout02:
                // Accuracy is held in metres but shown in whole millimetres, so 0.02 becomes "20".
                // The same string fills the dialog and is later compared with the input to skip
                // unchanged saves.
                showSetPrecisionDialog(String.format("%.0f", (project.getAccuracy() * 1000)));
                break;
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.layout05:
                jump(R.id.container, CoordinateRransformationFragment.newInstance(project));
                break;
            case R.id.layout03:
                controller.goAddressDataActivity(getActivity(), project);
                break;
            case R.id.layout04:
                ReferenceStationListActivity.start(getActivity(), project);
                break;
            case R.id.layout06:
                jump(R.id.container, TiltSettingFragment.newInstance(project));
                break;
            default:
                break;
        }
    }

    private void showSetPrecisionDialog(String text) {
        InputDialog.Builder builder = new InputDialog.Builder(getActivity());
        builder.setTitle(R.string.precision_control);
        builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setHitMessage(R.string.please_input_precision);
        builder.setUnit("mm");
        builder.setMessage(text);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String temp = ((InputDialog) dialog).getInput();
                // The checks run in order: empty, then not a number, then unchanged. The unchanged
                // check compares raw text, so typing "20.0" against "20" counts as a change and is
                // saved.
                if (TextUtils.isEmpty(temp)) {
                    toast(getString(R.string.not_allow_null));
                } else if (!ValidateUtils.validateDouble(temp)) {
                    toast(getString(R.string.precision_input_error));
                } else if (temp.equals(text)) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    // input is in millimetres, the project stores metres
                    double value = Double.parseDouble(temp) / 1000;
                    // For example, an input of "15" becomes 0.015 and is sent as the string
                    // "0.015"; on success the task parses that same string back into the project.
                    new SettingAccuracyTask().execute(String.valueOf(value));
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the single progress dialog, which getDefaultProgressDialog creates and
     * dismissProgressDialog clears; isRequesting marks a save task in flight.
     */
    private ProgressDialog dialog = null;
    private boolean isRequesting = false;

    /**
     * Saves the accuracy off the main thread. It always returns a Response, and success stays
     * false unless the server answers with code 2.
     */
    private class SettingAccuracyTask extends AsyncTask<String, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequesting = true;
            getDefaultProgressDialog(context.getString(R.string.saving), false);
        }

        @Override
        protected Response doInBackground(String... strings) {
            // The response starts out failed, so each error path only has to set a descriptor.
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String res = HttpProjectService.changePrecision(Config.getUserId(context), Config.getToken(context), project.getId(), strings[0]);
                    if (res != null) {
                        JSONObject object = new JSONObject(res);
                        // Only code 2 updates the local project, which keeps it in step with the
                        // server; any other code passes on the server's "result" text as the
                        // error.
                        if (object.getInt("code") == 2) {
                            project.setAccuracy(Double.parseDouble(strings[0]));
                            response.setSuccess(true);
                        } else {
                            response.setDescriptor(object.getString("result"));
                        }
                    } else {
                        response.setDescriptor(context.getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
                }
            } else {
                response.setDescriptor(context.getString(R.string.network_poor));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // The toast is shown only while the flag set in onPreExecute is still on. The isAdded
            // check keeps it from appearing once the fragment has been detached.
            if (isRequesting) {
                isRequesting = false;
                dismissProgressDialog();
                if (isAdded()) {
                    if (result.isSuccess()) {
                        toast(R.string.save_success);
                    } else {
                        toast(result.getDescriptor());
                    }
                }
            }
        }
    }

    /**
     * The task passes false for cancelable, so the user can't close the dialog before the result
     * arrives. Outside touches are also ignored, and the cancel listener does nothing.
     */
    private void getDefaultProgressDialog(String message, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {}
        });
        dialog.show();
    }

    /**
     * Returns true only if a dialog was open. Because the field is cleared, a second call returns
     * false and does nothing.
     */
    private boolean dismissProgressDialog() {
        boolean result = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            result = true;
        }
        return result;
    }

}

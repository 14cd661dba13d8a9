/*
 * An Android screen for one project's tilt settings, with two switches that share one integer bit
 * set: the switch bound to parameter.isWorkStationTilt() edits the bit of value 1, and the one
 * bound to isPileDriverTilt() edits the bit of value 2. onCreateView binds the views, registers
 * listeners and starts LoadingTask, which fetches the project's piling parameters and stores them
 * in the shared parameter field before showData reveals the switches. Toggling a switch computes
 * the new combined value and runs SaveTask, which writes it back to parameter only when the server
 * answers with code 2. showData then re-syncs both switches to parameter. The dialog field lives
 * only from SaveTask's onPreExecute until dismissProgressDialog.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.widget.Switch;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

@Deprecated
public class TiltSettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Taken from getActivity() in onCreate; the background tasks use it for network checks,
     * credentials and string lookups.
     */
    private Context context;
    private Controller controller;
    private Project project;

    /**
     * Non-null only while a save is pending; dismissProgressDialog clears it and reports whether
     * it was set.
     */
    ProgressDialog dialog;

    private Button backButton;

    private LinearLayout loadingLayout;
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;

    private View contentLayout;
    private Switch singleStaffSwitch;
    private Switch pileDriverSwtich;
    
    /**
     * Null until the first LoadingTask succeeds; the switch listeners read it, and they can only
     * be reached after showData has made the content layout visible.
     */
    private PilingParameter parameter;
    
    private boolean isRequesting = false;
    
    /**
     * The project goes into the arguments bundle under "project", the key onCreate reads back, so
     * it is restored if the framework recreates the fragment.
     */
    public static TiltSettingFragment newInstance(Project project) {
    	TiltSettingFragment fragment = new TiltSettingFragment();
        Bundle bundle = new Bundle();
        
        bundle.putSerializable("project", project);
        
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity();
        this.controller = Controller.getController(context);
        
        project = (Project) getArguments().getSerializable("project");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_tilt_setting, container, false);

    	backButton = (Button) view.findViewById(R.id.backButton);
    	
    	loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
    	loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
    	loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
    	
    	contentLayout = view.findViewById(R.id.contentLayout);
    	singleStaffSwitch = (Switch) view.findViewById(R.id.singleStaffSwitch);
    	pileDriverSwtich = (Switch) view.findViewById(R.id.pileDriverSwtich);

    	setListener();
    	// Must run after the views are bound, since onPreExecute immediately switches the loading
    	// and content layouts.
    	new LoadingTask().execute();
    	
    	view.setOnTouchListener(this);
    	
        return view;
    }

    private void setListener() {
    	backButton.setOnClickListener(this);
    	
    	loadingTextView.setOnClickListener(this);
    	
    	singleStaffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves only when the switch differs from the stored state, so showData's
				// programmatic setChecked with matching values never starts a save.
				if(isChecked != parameter.isWorkStationTilt()) {
					// The value is built from the current stored bit set so the other switch's bit
					// is kept, e.g. tiltSet 2 checked here gives 2 | 1 = 3, and tiltSet 3
					// unchecked gives 3 & ~1 = 2.
					int value = parameter.getTiltSet();
					if(isChecked) { //加1
						value |= 1;
					} else { //减1
						value = value & (~1);
					}
					
					new SaveTask().execute(value);
				}
			}
		});

    	pileDriverSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked != parameter.isPileDriverTilt()) {
					// Same bit scheme with the value 2, e.g. tiltSet 3 unchecked gives 3 & ~2 = 1,
					// and tiltSet 1 checked gives 1 | 2 = 3.
					int value = parameter.getTiltSet();
					if(isChecked) { //加2
						value |= 2;
					} else { //减2
						value = value & (~2);
					}
					
					// parameter is not touched here; if the save fails, the showData call in
					// SaveTask's onPostExecute puts the switch back to the stored state.
					new SaveTask().execute(value);
				}
			}
		});
    }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		// After a failed load, LoadingTask sets this text to the reload prompt, so tapping it
		// retries.
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Posts to the UI thread, so callers need not be on it; the pile-driver switch is set first,
	 * and each setChecked fires a listener that does nothing because the value matches parameter.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				
				pileDriverSwtich.setChecked(parameter.isPileDriverTilt());
				singleStaffSwitch.setChecked(parameter.isWorkStationTilt());
			}
		});
	}
	
	/**
	 * Replaces the dialog field with a new dialog; a touch outside never dismisses it, and the
	 * cancel listener does nothing.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});
        dialog.show();
    }
	
	/**
	 * Returns true only on the first call after a dialog was shown; later calls return false until
	 * a new dialog is created.
	 */
	private boolean dismissProgressDialog() {
		boolean v = false;
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			v = true;
		}
		
		return v;
	}
	
    /**
     * onPreExecute hides the switches behind the loading layout, so they cannot be toggled while
     * parameter is being replaced.
     */
    private class LoadingTask extends AsyncTask<Void, Integer, Response> {

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	loadingTextView.setText(R.string.loading);
        	loadingProgressBar.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            
        }

        protected Response doInBackground(Void... params) {

            // Starts as a failure, so each path that does not reach code 2 only has to set the
            // message.
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    // A null result is treated as a server connection failure; JSON errors and
                    // network exceptions fall into the catch and are turned into a message by
                    // ExceptionManager.
                    String result = HttpProjectService.getKnownConditions2(context, Config.getUserId(context), Config.getToken(context), project.getId());
                    if (result != null) {
                    	JSONObject obj = new JSONObject(result);
                    	int code = obj.getInt("code");
                        // Only code 2 counts as success; any other code shows the server's "desc"
                        // text.
                        if (code == 2) {
                        	JSONObject resObj = obj.getJSONObject("result");
                        	// Assigned from the background thread; showData and the listeners read
                        	// it later on the UI thread.
                        	parameter = PilingParameter.parseJSON(resObj);
                        	
                            // Runs on the freshly parsed object before success is reported, so
                            // showData only ever sees it after this call.
                            PilingUtils.calculationParameters(parameter);
                            
                            response.setSuccess(true);
                        } else {
                            response.setDescriptor(obj.getString("desc"));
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
            
            // The fragment may have been detached while the request ran, so the views and toasts
            // are touched only while it is still added.
            if(isAdded()) {
	            if (result.isSuccess()) {
	            	showData();
	            } else {
	                toast(result.getDescriptor());
	                
	                // On failure the loading layout stays visible with the spinner hidden and the
	                // text turned into the retry prompt that onClick handles.
	                loadingProgressBar.setVisibility(View.GONE);
	                loadingTextView.setText(R.string.click_reload);
	            }
            }
        }
    }
    
    private class SaveTask extends AsyncTask<Integer, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.saving), false);
        }

        /**
         * params[0] is the full combined bit set built by a switch listener, not a single flag.
         */
        protected Response doInBackground(Integer... params) {

        	Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String responseStr = HttpProjectService.updateTiltSet(Config.getUserId(context), Config.getToken(context), project.getId(), params[0]);
                    if (responseStr != null) {
                        JSONObject obj = new JSONObject(responseStr);
                        int code = obj.getInt("code");
                        if (code == 2) {
                        	// The local copy changes only after the server confirms, which keeps
                        	// parameter matching the server on every failure path.
                        	parameter.setTiltSet(params[0]);
                        	
                            response.setSuccess(true);
                        } else {
                            // Failure text is read from the "result" key here, whereas LoadingTask
                            // reads "desc".
                            response.setDescriptor(obj.getString("result"));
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
            
            // The result is applied only when the fragment is attached and a save dialog was
            // pending.
            if(isAdded() && dismissProgressDialog()) {
	            if (result.isSuccess()) {
	            	toast(R.string.save_success);
	            } else {
	                toast(result.getDescriptor());
	            }
	            
	            // Runs on both outcomes: after success it confirms the new state, and after
	            // failure it moves the toggled switch back.
	            showData();
            }
        }
    }
    
}

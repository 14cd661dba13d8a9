/*
 * Shows and edits the survey data for one pile driver: three measured points with their angle
 * values and the driver's pitch, roll and heading. onCreate reads the driver, project, equipment
 * and starting measurePos from the arguments. onCreateView then either redraws cached values or
 * starts LoadingTask, which fetches the saved points and the project's piling parameters in the
 * background. The user then fills the slots by measuring a point in MeasurePointXYZFragment, by
 * picking a pile position for point 3, or through onChangeCoordinate. SaveCoordinateTask posts all
 * values back. measurePos is shared by every step: it picks the visible group, the slot a
 * measurement fills, and whether saving also updates the driver's attitude.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilePosition;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.PilePositionSelectActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The coordinate fields and parameter are written by LoadingTask on a background thread and read
 * on the UI thread. The UI thread reads them only after onPostExecute, or through showData, which
 * always posts to the UI thread.
 */
public class AutomaticMeasureFragment extends BaseFragment implements
		View.OnClickListener {
	private final static String TAG = AutomaticMeasureFragment.class
			.getSimpleName();
	private Button leftButton;
	private Button button01, button02, button03, button04, button05;
	private TextView title;
	private LinearLayout loadingLayout;
	private ProgressBar loadingProgressBar;
	private TextView loadingTextView;
	private View contentLayout, groupLayout01, groupLayout02, groupLayout03;
	private TextView textView01, textView02, textView03, textView04,
			textView05, textView06, textView07, textView08, textView09,
			textView10, textView11, textView12, textView13;
	private Context context;
	private Controller controller;
	private PileDriver data;
	private Project project;
	private Equipment selectEquipment;
	private String userId;
	/**
	 * Set when a save starts and cleared when it finishes, so the progress dialog is dismissed and
	 * the result toasted only once per save.
	 */
	private boolean isRequesting = false;
	/**
	 * Becomes true only after a successful load. A view recreated later, for example when this
	 * fragment returns from the back stack, redraws the cached fields instead of fetching again.
	 */
	private boolean isLoaded = false;
	/**
	 * Slot 1 is written when measurePos is 0, slot 2 when it is 1 and slot 3 when it is 2. All
	 * twelve values are sent together on save.
	 */
	private double x1 = 0, y1 = 0, z1 = 0, a1 = 0;
	private double x2 = 0, y2 = 0, z2 = 0, a2 = 0;
	private double x3 = 0, y3 = 0, z3 = 0, a3 = 0;
	/**
	 * Seeded from the driver in onCreate and replaced only by a measurement taken while measurePos
	 * is 0.
	 */
	private double pitch = 0, roll = 0, heading = 0;
	/**
	 * Stays null until LoadingTask succeeds. Whatever value it holds at that moment is handed to
	 * MeasurePointXYZFragment.
	 */
	private PilingParameter parameter = null;
	private int measurePos = 0;

	/**
	 * Packs every input into the argument bundle so that onCreate can read it back, including
	 * after the fragment is recreated. The three objects must be Serializable.
	 */
	public static AutomaticMeasureFragment newInstance(PileDriver data,
			Project project, Equipment selectEquipment, int measurePos) {
		AutomaticMeasureFragment fragment = new AutomaticMeasureFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putSerializable("project", project);
		bundle.putSerializable("selectEquipment", selectEquipment);
		bundle.putInt("measurePos", measurePos);
		fragment.setArguments(bundle);

		return fragment;
	}

	public AutomaticMeasureFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		// data must not be null, because its attitude is read just below.
		data = (PileDriver) getArguments().getSerializable("data");
		project = (Project) getArguments().getSerializable("project");
		selectEquipment = (Equipment) getArguments().getSerializable(
				"selectEquipment");
		measurePos = getArguments().getInt("measurePos");
		pitch = data.getPitch();
		roll = data.getRoll();
		heading = data.getHeading();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_automatic_measure,
				container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);

		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);
		button03 = (Button) view.findViewById(R.id.button03);
		button04 = (Button) view.findViewById(R.id.button04);
		button05 = (Button) view.findViewById(R.id.button05);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.parameter_measure));
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);

		contentLayout = view.findViewById(R.id.contentLayout);
		groupLayout01 = view.findViewById(R.id.groupLayout01);
		groupLayout02 = view.findViewById(R.id.groupLayout02);
		groupLayout03 = view.findViewById(R.id.groupLayout03);

		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		textView04 = (TextView) view.findViewById(R.id.textView04);
		textView05 = (TextView) view.findViewById(R.id.textView05);
		textView06 = (TextView) view.findViewById(R.id.textView06);
		textView07 = (TextView) view.findViewById(R.id.textView07);
		textView08 = (TextView) view.findViewById(R.id.textView08);
		textView09 = (TextView) view.findViewById(R.id.textView09);
		textView10 = (TextView) view.findViewById(R.id.textView10);
		textView11 = (TextView) view.findViewById(R.id.textView11);
		textView12 = (TextView) view.findViewById(R.id.textView12);
		textView13 = (TextView) view.findViewById(R.id.textView13);
		// Only 0, 1 and 2 get a step title. Any other value keeps the parameter_measure title set
		// above.
		if (measurePos == 0) {
			title.setText(getString(R.string.measure_step3));
		} else if (measurePos == 1) {
			title.setText(getString(R.string.measure_step2));
		} else if (measurePos == 2) {
			title.setText(getString(R.string.measure_step1));
		}

		setListener();

		if (isLoaded) {
			showData();
		} else {
			new LoadingTask().execute();
		}

		view.setOnTouchListener(this);

		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		button04.setOnClickListener(this);
		button05.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
	}

	/**
	 * Buttons 01 to 03 set measurePos before opening the measuring screen, so that measureEnd
	 * later writes the right slot. Only button01 passes true. Tapping the loading text after a
	 * failed load runs LoadingTask again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.button01:
			if (selectEquipment == null)
				toast(R.string.please_choice_equ);
			else {
				measurePos = 0;
				jump(R.id.container, MeasurePointXYZFragment.newInstance(
						selectEquipment, parameter, true, 0));
			}
			break;
		case R.id.button02:
			if (selectEquipment == null)
				toast(R.string.please_choice_equ);
			else {
				measurePos = 1;
				jump(R.id.container, MeasurePointXYZFragment.newInstance(
						selectEquipment, parameter, false, 0));
			}
			break;
		case R.id.button03:
			if (selectEquipment == null)
				toast(R.string.please_choice_equ);
			else {
				measurePos = 2;
				jump(R.id.container, MeasurePointXYZFragment.newInstance(
						selectEquipment, parameter, false, 0));
			}
			break;
		case R.id.button04:
			// The chosen position comes back as the "selects" extra, which onActivityResult reads.
			PilePositionSelectActivity
					.jump(this, null, project.getId(), false);
			break;
		case R.id.button05:
			new SaveCoordinateTask().execute();
			break;
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Scans the parameter's machines in order and returns the first one whose IMEI equals imei. It
	 * returns null when parameter is null or nothing matches.
	 */
	private PileDriver getParameterPileMachine(PilingParameter parameter,
			String imei) {
		PileDriver machine = null;
		if (parameter != null) {
			for (PileDriver temp : parameter.getMachines()) {
				if (temp.getImei().equals(imei)) {
					machine = temp;
					break;
				}
			}
		}
		return machine;
	}

	/**
	 * Runs through runOnUiThread so it can be called from any thread. It hides the loading layout
	 * and shows only the group that matches measurePos. It prints all nine coordinates but only a1
	 * of the angle values, each to three decimals in the default locale, so 12.34567 appears as
	 * "12.346".
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

				groupLayout01.setVisibility(View.GONE);
				groupLayout02.setVisibility(View.GONE);
				groupLayout03.setVisibility(View.GONE);

				if (measurePos == 0)
					groupLayout01.setVisibility(View.VISIBLE);
				else if (measurePos == 1)
					groupLayout02.setVisibility(View.VISIBLE);
				else if (measurePos == 2)
					groupLayout03.setVisibility(View.VISIBLE);

				textView01.setText(String.format("%.3f", x1));
				textView02.setText(String.format("%.3f", y1));
				textView03.setText(String.format("%.3f", z1));
				textView04.setText(String.format("%.3f", x2));
				textView05.setText(String.format("%.3f", y2));
				textView06.setText(String.format("%.3f", z2));
				textView07.setText(String.format("%.3f", x3));
				textView08.setText(String.format("%.3f", y3));
				textView09.setText(String.format("%.3f", z3));
				textView10.setText(String.format("%.3f", a1));

				textView11.setText(String.format("%.3f", pitch));
				textView12.setText(String.format("%.3f", roll));
				textView13.setText(String.format("%.3f", heading));
			}
		});
	}

	/**
	 * Stores a finished measurement in the slot chosen by measurePos. Only slot 1 also replaces
	 * pitch, roll and heading. For a measurePos outside 0 to 2 nothing is stored, but the screen
	 * is still redrawn.
	 */
	public void measureEnd(double x, double y, double z, double a, double pitch,
			double roll, double heading) {
		if (measurePos == 0) {
			x1 = x;
			y1 = y;
			z1 = z;
			a1 = a;
			this.pitch = pitch;
			this.roll = roll;
			this.heading = heading;
		} else if (measurePos == 1) {
			x2 = x;
			y2 = y;
			z2 = z;
			a2 = a;
		} else if (measurePos == 2) {
			x3 = x;
			y3 = y;
			z3 = z;
			a3 = a;
		}
		showData();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A resultCode of -1 is Activity.RESULT_OK. Only the first selected position is used. Its
		// string coordinates are parsed into slot 3, while a3 is left as it was. A coordinate that
		// is not a number makes parseDouble throw.
		case 32:
			if (resultCode == -1) {
				ArrayList<PilePosition> tempList = (ArrayList<PilePosition>) data
						.getSerializableExtra("selects");
				if (tempList.size() > 0) {
					x3 = Double.parseDouble(tempList.get(0).getX());
					y3 = Double.parseDouble(tempList.get(0).getY());
					z3 = Double.parseDouble(tempList.get(0).getZ());
					toast(String.format(
							context.getString(R.string.tip_selected_pile_position_format),
							tempList.get(0).getPile_no()));
					showData();
				}
			}
			break;
		}
	}

	ProgressDialog dialog;

	/**
	 * The canceledOnTouch flag controls whether the back key can cancel the dialog; touching
	 * outside never cancels it. Cancelling only closes the dialog, and any task that is running
	 * keeps going.
	 */
	private void getDefaultProgressDialog(String msg, boolean canceledOnTouch) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(canceledOnTouch);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing. Nulling the field makes a second call a harmless
	 * no-op.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Replaces all nine coordinates at once, leaving the angle values and the attitude unchanged,
	 * then redraws the screen.
	 */
	public void onChangeCoordinate(double x1, double y1, double z1, double x2,
			double y2, double z2, double x3, double y3, double z3) {
		this.x1 = x1;
		this.x2 = x2;
		this.x3 = x3;
		this.y1 = y1;
		this.y2 = y2;
		this.y3 = y3;
		this.z1 = z1;
		this.z2 = z2;
		this.z3 = z3;
		toast(R.string.coordinate_change);
		showData();
	}

	/**
	 * Callback for passing a changed Equipment object to whoever implements it.
	 */
	public interface OnAutomaticMeasureListener {
		public void onEquipmentDataChange(Equipment newObject);
	}

	/**
	 * Loads the saved points and the piling parameters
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

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result;
					result = HttpPileDriverService.getPileDriverPoint(
							Config.getUserId(context),
							Config.getToken(context), data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							// A missing coordinate key inside a point object falls back to 0, as
							// the default passed to getJSONDouble.
							x1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "x1", 0);
							y1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "y1", 0);
							z1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "z1", 0);
							a1 = JsonUtils.getJSONDouble(resObj, "a1", 0);
							x2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "x2", 0);
							y2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "y2", 0);
							z2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "z2", 0);
							a2 = JsonUtils.getJSONDouble(resObj, "a2", 0);
							x3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "x3", 0);
							y3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "y3", 0);
							z3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "z3", 0);
							a3 = JsonUtils.getJSONDouble(resObj, "a3", 0);

							// Requested only after the points were read. The parsed parameter is
							// run through PilingUtils.calculationParameters before the load is
							// marked successful.
							result = HttpProjectService.getKnownConditions2(
									context, Config.getUserId(context),
									Config.getToken(context), project.getId());
							if (result != null) {
								obj = new JSONObject(result);
								if (obj.getInt("code") == 2) {
									resObj = obj.getJSONObject("result");
									parameter = PilingParameter
											.parseJSON(resObj);
									PilingUtils.calculationParameters(parameter);
									response.setSuccess(true);
								} else
									response.setDescriptor(obj
											.getString("desc"));
							} else
								response.setDescriptor(context
										.getString(R.string.cannot_connection_server));
						} else
							response.setDescriptor(obj.getString("desc"));
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else
				response.setDescriptor(context
						.getString(R.string.network_poor));
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// Views are touched only while the fragment is still added. On failure the loading
			// text becomes a reload prompt, which onClick wires to another load.
			if (isAdded()) {
				if (result.isSuccess()) {
					isLoaded = true;
					showData();
				} else {
					toast(result.getDescriptor());
					loadingProgressBar.setVisibility(View.GONE);
					loadingTextView.setText(R.string.click_reload);
				}
			}
		}
	}

	/**
	 * save coordinate
	 */
	private class SaveCoordinateTask extends
			AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService.updatePileDriverPoint(
							Config.getUserId(context), Config.getToken(context),
							data.getId(), x1, y1, z1, a1, x2, y2, z2, a2, x3,
							y3, z3, a3);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// measurePos is read when the save runs, so it reflects the last
							// measuring button pressed. If that was button02 or button03, the
							// attitude is not sent.
							if (measurePos == 0) {
								result = HttpPileDriverService.updatePileDriver(
										Config.getUserId(context),
										Config.getToken(context), data.getId(),
										data.getName(), data.getDesc(),
										data.getType(), data.getLength4(),
										data.getLength5(), pitch, roll,
										heading, data.getTiltSet());
								if (result != null) {
									obj = new JSONObject(result);
									if (obj.getInt("code") == 2) {
										data.setPitch(pitch);
										data.setRoll(roll);
										data.setHeading(heading);
										response.setSuccess(true);
									} else {
										response.setDescriptor(obj
												.getString("result"));
									}
								} else {
									response.setDescriptor(context
											.getString(R.string.cannot_connection_server));
								}
							} else {
								response.setSuccess(true);
							}
						} else
							response.setDescriptor(obj.getString("result"));
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else
				response.setDescriptor(context
						.getString(R.string.network_poor));
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// Skipped if isRequesting was already cleared, so the dialog and toast are handled
			// once.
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

}

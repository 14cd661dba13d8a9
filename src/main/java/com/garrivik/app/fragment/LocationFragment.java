/*
 * Lets the user set a station device's latitude, longitude and altitude, either by typing them or
 * from one Baidu location fix, and sends them to the server after a confirm dialog. submitRequest
 * shows a progress dialog, arms a 30-second timeout and starts ServerSubmitThread. Every outcome
 * arrives as a message on submitHandler, which clears the timeout and the dialog and reports the
 * result. The active flag is true only while a request is pending, so a timeout message handled
 * after the request is over shows nothing. On success the new position is copied into the station
 * and the host activity is told.
 */
package com.garrivik.app.fragment;

import app.util.NetworkUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.Project;
import com.garrivik.app.bean.Station;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

/**
 * The position of a station's device: latitude, longitude and altitude, typed in or taken from
 * the phone's fix, reported to the server (ReferenceService.submitLocation).
 */
public class LocationFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The activity captured in onCreate, used for toasts, the network check and the location
	 * client.
	 */
	Context activityContext;
	/** While false, a late reply is dropped. */
	boolean active = false;
	/**
	 * Read by submitHandler on success to update the station with the reported position.
	 */
	final DeviceLocation location = new DeviceLocation();
	private Station station;
	private String deviceId;
	private EditText latitudeEdit, longitudeEdit, altitudeEdit, addressEdit;
	private ProgressDialog progressDialog;
	private Dialog dialog;
	private LocationClient locationClient;

	/** The device's position as last reported. */
	static class DeviceLocation {
		double latitude;
		double longitude;
		double altitude;
		String address;

		void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		void setAddress(String address) {
			this.address = address;
		}
	}

	/**
	 * deviceId null means the station's own device.
	 */
	public static LocationFragment newInstance(Project project, String deviceId, Station station) {
		LocationFragment f = new LocationFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		bundle.putString("deviceId", deviceId);
		bundle.putSerializable("station", station);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Posted 30 seconds after a request starts; it only sends code 1001, so the timeout is handled
	 * on the same thread as every reply.
	 */
	final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			submitHandler.sendEmptyMessage(1001);
		}
	};

	/**
	 * Codes: 1000 no network, 1001 timeout, 1002 exception in obj, 1003 reported (server text in
	 * obj), 1004 error text in obj.
	 */
	final Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any outcome cancels the pending timeout and closes the progress dialog before the
			// fragment state is checked, so neither outlives a detached fragment.
			removeCallbacks(timeoutRunnable);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (!isAdded())
				return;
			switch (msg.what) {
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				// A 1001 that arrives after the request has already ended, or after onDestroy, is
				// dropped.
				if (active)
					toast(getString(R.string.connection_timeout));
				break;
			case 1002:
				toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// The station keeps the position in its distance, rating and owner fields, the
				// same fields onCreateView puts into the three boxes, so reopening the page shows
				// the reported values. The host, which must be a RefrenceStationDetailsActivity,
				// is then told of the change.
				station.setDistance(location.latitude);
				station.setRating(location.longitude);
				station.setOwner(String.valueOf(location.altitude));
				((RefrenceStationDetailsActivity) getActivity()).stationChanged();
				// The dialog is kept in the dialog field so that dismissDialog can close it later.
				CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
				builder.setTitle(R.string.tip);
				builder.setMessage((String) msg.obj);
				builder.setPositiveButton(R.string.ok, new OkClickListener(LocationFragment.this));
				dialog = builder.show();
				break;
			case 1004:
				toast((String) msg.obj);
				break;
			}
			active = false;
		}
	};

	private void toast(String text) {
		Toast.makeText(activityContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes the result dialog if one is still open; calling it again does nothing.
	 */
	final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Reports the position. source 1: typed in (or taken from the phone) and confirmed.
	 */
	final void submitRequest(int source, String latitude, String longitude, String altitude) {
		// Without a network no dialog or timeout is set up and active stays false; only the
		// no-connection toast is shown.
		if (!NetworkUtils.isNetworkAvailable(activityContext)) {
			submitHandler.sendEmptyMessage(1000);
			return;
		}
		active = true;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.requesting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new CancelTimeoutListener(this));
		progressDialog.show();
		// The timeout is posted before the thread starts, so even an immediate reply finds it and
		// removes it.
		submitHandler.postDelayed(timeoutRunnable, 30000);
		// The address is the trimmed text of its box and may be empty; unlike the coordinates it
		// is not checked.
		new ServerSubmitThread(this, deviceId, latitude, longitude, addressEdit.getText().toString().trim(), "",
				altitude, source, "").start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken here, before any view exists, so toasts and the location client have a context.
		activityContext = getActivity();
		station = (Station) getArguments().getSerializable("station");
		deviceId = getArguments().getString("deviceId");
		// When no device id was passed, the station's getBrand value is used as the device id.
		if (deviceId == null)
			deviceId = station.getBrand();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location, container, false);
		// A clickable root keeps taps from reaching views beneath this fragment.
		view.setClickable(true);
		latitudeEdit = (EditText) view.findViewById(R.id.tv_b);
		longitudeEdit = (EditText) view.findViewById(R.id.tv_l);
		altitudeEdit = (EditText) view.findViewById(R.id.tv_h);
		addressEdit = (EditText) view.findViewById(R.id.addressEditText);
		latitudeEdit.setText(String.valueOf(station.getDistance()));
		longitudeEdit.setText(String.valueOf(station.getRating()));
		altitudeEdit.setText(station.getOwner());
		view.findViewById(R.id.backButton).setOnClickListener(this);
		view.findViewById(R.id.button01).setOnClickListener(this);
		view.findViewById(R.id.button_ok).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			goBack();
			break;
		case R.id.button01:
			// 用手机当前位置
			if (locationClient == null) {
				locationClient = new LocationClient(activityContext);
				locationClient.registerLocationListener(locationListener);
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				option.setScanSpan(0);
				option.setOpenGps(true);
				locationClient.setLocOption(option);
			}
			// start is called on every tap and requestLocation then asks for a fresh fix; the
			// result only fills the boxes and nothing is sent.
			locationClient.start();
			locationClient.requestLocation();
			break;
		case R.id.button_ok:
			String latitude = latitudeEdit.getText().toString().trim();
			String longitude = longitudeEdit.getText().toString().trim();
			String altitude = altitudeEdit.getText().toString().trim();
			// All three coordinates are required; the address is not.
			if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(altitude)) {
				toast(getString(R.string.point_null));
				return;
			}
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setTitle(R.string.tip);
			builder.setMessage(latitude + ", " + longitude + ", " + altitude);
			builder.setNegativeButton(R.string.cancel, null);
			// Only the confirm button's listener goes on with the three strings checked here;
			// cancel leaves everything as it is.
			builder.setPositiveButton(R.string.ok, new ConfirmClickListener(this, latitude, longitude, altitude));
			builder.show();
			break;
		}
	}

	private final BDLocationListener locationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (!isAdded())
				return;
			// Only GPS and network fixes are accepted; any other result type shows the
			// positioning-failed toast and leaves the boxes untouched.
			if (bdLocation.getLocType() != BDLocation.TypeGpsLocation && bdLocation.getLocType() != BDLocation.TypeNetWorkLocation) {
				toast(getString(R.string.positioning_failed));
				return;
			}
			latitudeEdit.setText(String.valueOf(bdLocation.getLatitude()));
			longitudeEdit.setText(String.valueOf(bdLocation.getLongitude()));
			altitudeEdit.setText(String.valueOf(bdLocation.getAltitude()));
		}
	};

	@Override
	public void onDestroy() {
		// Releases the location client started by button01, and clearing active keeps a timeout
		// that still arrives from showing a toast.
		if (locationClient != null)
			locationClient.stop();
		active = false;
		super.onDestroy();
	}
}

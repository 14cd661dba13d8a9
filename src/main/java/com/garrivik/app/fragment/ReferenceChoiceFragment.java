/*
 * Map screen for choosing a project's reference station. onCreateView starts a location request
 * and sets up the Baidu map at zoom 17. When a project was given, it also runs
 * LoadSelectedStationTask to show the project's current station in the hint line. LocationReceiver
 * stores each fix in latitude and longitude, and ReferenceSyncThread sends that position when
 * loadStations fetches nearby stations into the shared stations list; both report to handler by
 * message code, and each sync or delete posts timeoutRunnable 30 seconds ahead. Markers and their
 * popup labels are kept by station id in markers and popViews, and the station details screen
 * reports back through onActivityResult, which updates the list and the chosen station.
 */
package com.garrivik.app.fragment;

import app.base.helper.ColorUtils;
import app.base.helper.error.ErrorFormatter;
import app.util.JsonUtils;
import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Project;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferenceChoiceFragment extends BaseFragment implements View.OnClickListener {
	private ContactService dataService;
	/**
	 * Posted on handler with a 30 000 ms delay each time a delete or a sync starts.
	 */
	final Runnable timeoutRunnable = new ReferenceTimeoutRunnable(this);
	public LocationClient locationClient = null;
	/**
	 * Registered with each new LocationClient that onCreateView creates.
	 */
	public BDLocationListener locationListener = new LocationReceiver();
	private ImageView mapSwitch;
	/**
	 * True while the normal map and the flat-map icon are shown; the map_switch button flips it
	 * together with the map type.
	 */
	private boolean isNormalMap = true;
	private ImageView scaleDown;
	private ImageView scaleUp;
	private ImageView personLocationButton;
	private ImageView vehicleLocation;

	/**
	 * Set true when a delete or a sync request starts.
	 */
	boolean loading = false;
	String userId;
	Context context;
	Project project;
	/**
	 * Last fix from LocationReceiver, with 0 meaning none yet; ReferenceSyncThread sends these as
	 * the search position, and onClick also treats Double.MIN_VALUE as no fix.
	 */
	double latitude = 0;
	double longitude = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Nearby stations filled by ReferenceSyncThread and matched by getType as their id; emptied
	 * before each sync and set to null in onDestroy.
	 */
	List<Station> stations = new ArrayList<Station>();
	List<LatLng> latLngs = new ArrayList<LatLng>();
	private List<Station> referenceStations = new ArrayList<Station>();
	private List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private ProgressDialog progressDialog;
	private Button okButton;
	private Button backButton;
	private ImageView listImage;
	Point screenCenter;
	Projection projection;
	/**
	 * Station chosen for the project, or null when none; set by LoadSelectedStationTask and by
	 * onActivityResult.
	 */
	Station selectedStation = null;
	LatLng selectedLatLng = null;
	/**
	 * Popup views and markers keyed by station id string; addReferenceMarker creates both
	 * together, and only for an id not yet in either map.
	 */
	Map<String, View> popViews = new HashMap<String, View>();
	Map<String, Marker> markers = new HashMap<String, Marker>();

	MapView mapView;
	BaiduMap baiduMap;
	BitmapDescriptor referenceIcon;

	LatLng personLatLng;
	TextView referenceNameView;

	/**
	 * The project travels in the arguments under "project", which onCreate reads back; a null
	 * project skips loading the current station.
	 */
	public static ReferenceChoiceFragment newInstance(Project project) {
		ReferenceChoiceFragment f = new ReferenceChoiceFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * The station chosen for the project, as the older screens read it: id, name, position and
	 * the device's IMEI. Null while none is chosen.
	 */
	public ReferenceStation getPro() {
		if (selectedStation == null) {
			return null;
		}
		ReferenceStation pro = new ReferenceStation();
		// Fields are read back under the same mapping LoadSelectedStationTask and
		// ReferenceSyncThread use to fill a Station: type holds "id", phone "referenceName",
		// distance and rating "b" and "l", owner "h", model "userId" and code "imei".
		pro.setId(selectedStation.getType());
		pro.setReferenceName(selectedStation.getPhone());
		pro.setB(selectedStation.getDistance());
		pro.setL(selectedStation.getRating());
		pro.setH(selectedStation.getOwner());
		pro.setUserId(selectedStation.getModel());
		pro.setImei(selectedStation.getCode());
		return pro;
	}

	/**
	 * Adding 0.5 before the cast rounds to the nearest pixel: 25 dip at density 1.5 gives 37.5 +
	 * 0.5 = 38 px.
	 */
	public static int dipToPx(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Receives the message codes sent from this class and from ReferenceSyncThread: 1 with a
	 * BDLocation, 1000 when no network is available, 1002 with an exception, 1003 after a sync
	 * succeeds and 1004 with an error text.
	 */
	final Handler handler = new ReferenceChoiceHandler(this);

	/**
	 * Shows one station on the map as a marker plus a clickable label above it, with the type
	 * argument as the label text.
	 */
	final void addReferenceMarker(LatLng latLng, String type, String id, boolean add, String referenceName, final Station station) {
		// A station id already present in either map is skipped, so repeated syncs over the same
		// stations add no second marker or label.
		if (markers.get(id) == null && popViews.get(id) == null) {
			View popView = LayoutInflater.from(context).inflate(R.layout.realtime_popview, null);
			TextView nameText = (TextView) popView.findViewById(R.id.name);
			nameText.setText(type);
			nameText.setTextColor(ColorUtils.getColor(context, R.color.refrence_tip));
			Bundle bundle = new Bundle();
			bundle.putString("referenceId", id);
			MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(referenceIcon).extraInfo(bundle);
			popViews.put(id, popView);
			markers.put(id, (Marker) baiduMap.addOverlay(markerOptions));

			// mapMode layout ties the label to latLng so it moves with the map, and the negative
			// yOffset of 25 dip lifts it above the marker icon.
			MapViewLayoutParams layoutParams = new MapViewLayoutParams.Builder().layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).position(latLng)
					.width(MapViewLayoutParams.WRAP_CONTENT).height(MapViewLayoutParams.WRAP_CONTENT).align(16, 4)
					.yOffset(-dipToPx(context, 25)).build();
			mapView.addView(popView, layoutParams);
			popView.setOnClickListener(new ReferencePopClickListener(this, station));
			popView.setOnLongClickListener(new ReferencePopLongClickListener(this, id, type, referenceName));
		}
	}

	/**
	 * The station's GPS position in the map's system, using distance as latitude and rating as
	 * longitude; the station keeps its own position.
	 */
	LatLng convertCoordinates(Station station) {
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(new LatLng(station.getDistance(), station.getRating()));
		return converter.convert();
	}

	/**
	 * Asks for confirmation; Cancel only closes the dialog, and OK hands refId and id, in that
	 * order, to DeleteReferenceClickListener.
	 */
	void showDeleteDialog(String name, final String id, final String refId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(name);
		builder.setMessage(R.string.del_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DeleteReferenceClickListener(this, refId, id));
		builder.show();
	}

	/**
	 * Each call builds a new dialog and stores it in progressDialog, which dismissProgressDialog
	 * later closes; touches outside never close it, and a cancel runs ProgressCancelListener.
	 */
	private void showProgressDialog(String message, boolean cancelable) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
	}

	/**
	 * Without a network nothing starts and message 1000 is sent; otherwise the non-cancelable
	 * dialog, the 30-second timeout and the delete thread all start together.
	 */
	final void deleteStation(String stationId) {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			loading = true;
			showProgressDialog(getActivity().getResources().getString(R.string.deleting), false);
			handler.postDelayed(timeoutRunnable, 30000);
			new DeleteReferenceThread(this, stationId).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Returns whether a dialog was open; clearing the field makes a second call return false
	 * without touching any dialog.
	 */
	final boolean dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}
	/**
	 * Clearing stations first means the sync thread's duplicate check only drops repeats within
	 * the new response. Unlike deleteStation, no progress dialog is shown; without a network,
	 * message 1000 is sent instead.
	 */
	final void loadStations() {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			stations.clear();
			loading = true;
			handler.postDelayed(timeoutRunnable, 30000);
			new ReferenceSyncThread(this).start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Multiplies the pixel sizes by density before halving them for screenCenter: 1080 px wide at
	 * density 3 gives a screenWidth of 3240 and a center x of 1620.
	 */
	private void initScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = (int) (dm.widthPixels * dm.density);
		screenHeight = (int) (dm.heightPixels * dm.density);
		screenCenter = new Point(screenWidth / 2, screenHeight / 2);
	}

	/**
	 * Asks for bd09ll coordinates, the system the Baidu map draws in, and a scan span of 0, which
	 * gives single fixes, so each new fix needs requestLocation. Must run after locationClient is
	 * created.
	 */
	private void configureLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		option.setIsNeedAddress(false);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(false);
		locationClient.setLocOption(option);
	}

	/**
	 * Needs every view and baiduMap from onCreateView, which calls it only after they are looked
	 * up; all the buttons route to onClick.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		referenceNameView.setOnClickListener(this);
		mapSwitch.setOnClickListener(this);
		scaleDown.setOnClickListener(this);
		scaleUp.setOnClickListener(this);
		personLocationButton.setOnClickListener(this);
		vehicleLocation.setOnClickListener(this);
		listImage.setOnClickListener(this);
		baiduMap.setOnMarkerClickListener(new ReferenceMarkerClickListener(this));
		baiduMap.setOnMapLoadedCallback(new ReferenceMapLoadedCallback(this));
		baiduMap.setOnMapStatusChangeListener(new ReferenceMapStatusChangeListener(this));
		baiduMap.setOnMapClickListener(new ReferenceMapClickListener(this));
	}

	/**
	 * Shows the hint prefix followed by the chosen station's name, or the tip text when no station
	 * is chosen.
	 */
	private void updateReferenceHint() {
		referenceNameView.setVisibility(View.VISIBLE);
		referenceNameView.setText(selectedStation != null
				?(getString(R.string.pro_ference_hint) + selectedStation.getPhone())
				: getString(R.string.pro_ference_tip));
	}

	/**
	 * Offers only an OK button, which runs NextStepClickListener.
	 */
	private void showNextStepDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.set_refrence_next_step);
		builder.setPositiveButton(R.string.ok, new NextStepClickListener(this));
		builder.show();
	}

	/**
	 * Only resultCode is checked, so any request that returns RESULT_OK lands here, and its data
	 * must hold a "station" extra.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK :
				Station addedStation = (Station) data.getSerializableExtra("station");
				// Copies code, brand and location into the listed station with the same type id,
				// so later lookups see the edited values; with no match the list is unchanged.
				for (Station station : stations) {
					if (station.getType() == addedStation.getType()) {
						station.setCode(addedStation.getCode());
						station.setBrand(addedStation.getBrand());
						station.setLocation(addedStation.getLocation());
						break;
					}
				}
				String referenceId = data.getStringExtra("referenceId");
				// Parsed as (a selection exists and differs from referenceId) or (referenceId is
				// non-empty): with station 7 selected and referenceId "" the dialog shows, but
				// with nothing selected and "" it does not.
				if (selectedStation != null && !String.valueOf(selectedStation.getType()).equals(referenceId) || !TextUtils.isEmpty(referenceId)) {
					showNextStepDialog();
				}
				// An empty referenceId clears the selection, one equal to the returned station's
				// id selects that station, and any other value keeps the current selection.
				if (TextUtils.isEmpty(referenceId)) {
					selectedStation = null;
				} else if (String.valueOf(addedStation.getType()).equals(referenceId)) {
					selectedStation = addedStation;
				}
				updateReferenceHint();
				break;
			default :
				break;
		}
	}

	/**
	 * Loads the station currently set for the project; the returned bundle's flag is true only on
	 * a code 2 reply, and otherwise its name holds the error text.
	 */
	private class LoadSelectedStationTask extends AsyncTask<String, Integer, ExtraBundle> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle bundle = new ExtraBundle();
			bundle.setFlag(false);
			String message = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String result = ReferenceStationApi.getProjectReferences(AppPreferences.getUserId(context), AppPreferences.getToken(context), project.getId());
					if (result != null) {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						// Code 2 marks success; any other code carries its error text in "result".
						if (code == 2) {
							JSONArray jsonArray = json.getJSONArray("result");
							JSONObject jsonObject = null;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								// Each element replaces selectedStation, so with several elements
								// only the last is kept, and an empty array leaves the earlier
								// selection in place.
								selectedStation = new Station();
								selectedStation.setType(jsonObject.getInt("id"));
								selectedStation.setDistance(Double.parseDouble(jsonObject.getString("b")));
								selectedStation.setOwner(jsonObject.getString("h"));
								selectedStation.setRating(Double.parseDouble(jsonObject.getString("l")));
								selectedStation.setPhone(jsonObject.getString("referenceName"));
								selectedStation.setModel(jsonObject.getString("userId"));
								selectedStation.setBrand(jsonObject.getString("machineId"));
								selectedStation.setCode(jsonObject.getString("imei"));
								selectedStation.setLocation(JsonUtils.optString(jsonObject, "machineName"));

								// These keys are optional and fall back to 0 or an empty string
								// when missing.
								selectedStation.setCount(jsonObject.optInt("type"));
								selectedStation.setTitle(jsonObject.optString("usePwd"));
								selectedStation.setName(jsonObject.optString("belongUserId"));
								selectedStation.setAddress(jsonObject.optString("shareUserId"));
								selectedStation.setRank(jsonObject.optInt("typeId"));
								selectedStation.setRemark(jsonObject.optString("validTime"));
							}
							bundle.setFlag(true);
							return bundle;
						} else {
							message = json.getString("result");
						}
					} else {
						message = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					message = ErrorFormatter.format(context, e);
				}
			} else {
				message = context.getString(R.string.network_poor);
			}
			bundle.setName(message);
			return bundle;
		}
		@Override
		protected void onPostExecute(ExtraBundle result) {
			super.onPostExecute(result);
			// The dialog is closed before the isAdded check, so it does not stay open when the
			// fragment has left its activity.
			dismissProgressDialog();
			if (!isAdded()) {
				return;
			}
			referenceNameView.setVisibility(View.VISIBLE);
			// A failed load shows the failure text even if a station was chosen earlier.
			referenceNameView.setText(result.isFlag() ? (selectedStation != null
					? (getString(R.string.pro_ference_hint) + selectedStation.getPhone()) : getString(R.string.pro_ference_tip))
					: getString(R.string.load_reference_fauile));
		}
	}

	/**
	 * Buttons are told apart by view id, and ids without a case do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backButton :
				goBack();
				break;
			case R.id.tv_reference_name :
				// Opens the details only when a station is chosen, passing its type as the id
				// string.
				if (selectedStation != null) {
					RefrenceStationDetailsActivity.startFromFragment(this, project, selectedStation, String.valueOf(selectedStation.getType()));
				}
				break;
			case R.id.map_switch :
				if (isNormalMap) {
					isNormalMap = false;
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					mapSwitch.setBackgroundResource(R.drawable.satellite);
				} else {
					isNormalMap = true;
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					mapSwitch.setBackgroundResource(R.drawable.flatmap);
				}
				break;
			case R.id.scale_down :
				// Zoom out applies at any zoom up to 20 and zoom in at any zoom from 3 up; outside
				// those bounds the tap is ignored.
				if (baiduMap.getMapStatus().zoom <= 20) {
					MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
					baiduMap.setMapStatus(u);
				}
				break;
			case R.id.scale_up :
				if (baiduMap.getMapStatus().zoom >= 3) {
					MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
					baiduMap.setMapStatus(u);
				}
				break;
			case R.id.iv_person_location :
				// Only a fix that is neither 0 nor Double.MIN_VALUE on both axes moves the map;
				// the same tap asks for a fresh fix, since the client gives single fixes.
				if (longitude != 0 && latitude != 0 && longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE) {
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
					baiduMap.animateMapStatus(u);
					locationClient.requestLocation();
				}
				break;
			case R.id.iv_list :
				if (personLatLng == null) {
					return;
				}
				// fall back to the saved location when no valid fix is known
				if (longitude == 0 || latitude == 0 || longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE) {
					// Double.parseDouble throws when the saved value is null or not a number, so a
					// location must have been saved earlier.
					latitude = Double.parseDouble(AppPreferences.getLatitude(context));
					longitude = Double.parseDouble(AppPreferences.getLongitude(context));
				}
				// Saves the position, whether fresh or fallen back to, only when both values are
				// nonzero.
				if (longitude != 0 && latitude != 0) {
					AppPreferences.setLocation(context, String.valueOf(latitude), String.valueOf(longitude));
				}
				break;
		}
	}

	/**
	 * Needs the arguments set by newInstance; context holds the activity and must be set here
	 * before onCreateView and the background task use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		dataService = ContactService.getInstance(context);
		project = (Project) getArguments().getSerializable("project");
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		referenceIcon = BitmapDescriptorFactory.fromResource(R.drawable.refernece);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The location client is created with the view; any earlier one is stopped here, the last in onDestroy.
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(locationListener);
		configureLocation();
		initScreenSize();
		locationClient.start();
		locationClient.requestLocation();
		View view = inflater.inflate(R.layout.fragment_choice_referencee_station, null);
		mapView = (MapView) view.findViewById(R.id.bmapView);
		okButton = (Button) view.findViewById(R.id.btn_ok);
		backButton = (Button) view.findViewById(R.id.backButton);
		baiduMap = mapView.getMap();
		// The map opens at zoom 17, inside the 3 to 20 range that the zoom buttons test.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
		baiduMap.setMapStatus(u);
		new BaiduMapOptions().scaleControlEnabled(false);
		mapView.showZoomControls(false);
		mapSwitch = (ImageView) view.findViewById(R.id.map_switch);
		scaleDown = (ImageView) view.findViewById(R.id.scale_down);
		scaleUp = (ImageView) view.findViewById(R.id.scale_up);
		personLocationButton = (ImageView) view.findViewById(R.id.iv_person_location);
		vehicleLocation = (ImageView) view.findViewById(R.id.vehicle_location);
		referenceNameView = (TextView) view.findViewById(R.id.tv_reference_name);
		listImage = (ImageView) view.findViewById(R.id.iv_list);
		bindListeners();
		// Without a project no current station is loaded, and the hint line is left as the layout
		// sets it.
		if (project != null) {
			new LoadSelectedStationTask().execute();
		}
		return view;
	}

	/**
	 * Called by the location client with each fix; it logs a readable summary, then stores the
	 * coordinates and forwards the BDLocation to handler as message 1.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			sb.append("\nradius : ");
			sb.append(location.getRadius());
			// Extra details are logged only for the result kinds listed here; any other location
			// type adds no description.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\nheight : ");
				sb.append(location.getAltitude());
				sb.append("\ndirection : ");
				sb.append(location.getDirection());
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.gps_positioning_success));
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.network_positioning_success));
			} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.offline_positioning_success));
			} else if (location.getLocType() == BDLocation.TypeServerError) {
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.server_network_positioning_success));
			} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.network_different_positioning_failed));
			} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
				sb.append("\ndescribe : ");
				sb.append(getString(R.string.positioning_failed));
			}
			sb.append("\nlocationdescribe : ");
			sb.append(location.getLocationDescribe());// 位置语义化信息
			List<Poi> list = location.getPoiList();// POI数据
			if (list != null) {
				sb.append("\npoilist size = : ");
				sb.append(list.size());
				for (Poi p : list) {
					sb.append("\npoi= : ");
					sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
				}
			}
			Log.i("BaiduLocationApiDem", sb.toString());
			// Stored for every result type, failures included, which is why onClick checks for 0
			// and Double.MIN_VALUE before using them.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			Message locationMessage = new Message();
			locationMessage.obj = location;
			locationMessage.what = 1;
			handler.sendMessage(locationMessage);
		}
	}

	/**
	 * Stops the location client, clears the map overlays, detaches the labels and destroys the
	 * MapView before releasing the lists; stations, latLngs and popViews are null afterwards, so
	 * nothing may use them after this.
	 */
	@Override
	public void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		if(baiduMap != null) {
			baiduMap.clear();
		}
		if (mapView != null) {
			mapView.removeAllViews();
			mapView.onDestroy();
		}
		if (stations != null) {
			stations.clear();
			stations = null;
		}
		if (latLngs != null) {
			latLngs.clear();
			latLngs = null;
		}
		if (popViews != null) {
			popViews.clear();
			popViews = null;
		}
		super.onDestroy();
	}
	
	/**
	 * MapView must follow the fragment's pause and resume, and both calls rely on onCreateView
	 * having set mapView.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

}

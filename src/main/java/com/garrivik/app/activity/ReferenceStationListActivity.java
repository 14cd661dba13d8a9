/*
 * Activity that lists reference stations, lets the user search, filter, delete and edit them, and
 * hands an edited station back to its caller. onCreate binds the views and adapter, then starts a
 * single location request. The first location callback starts a timed lookup on a worker thread,
 * and a 3-minute timeout runnable is posted alongside it. A remote search fills stations and a
 * snapshot in allStations, and typing in the search box narrows that snapshot locally. The Back
 * button and the Back key both return selectedStation as the result, but only after an edit came
 * back from a child screen.
 */
package com.garrivik.app.activity;

import app.common.ui.adapter.StationAdapter;
import app.common.ui.helper.ErrorFormatter;
import app.util.NetworkUtils;
import app.util.SystemUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Project;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.widget.menu.MenuItem;
import com.garrivik.widget.menu.PopupMenu;
import com.garrivik.yantuyun.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state is touched by the inner tasks, the listeners and the location callback, all of
 * which reach these package-private fields directly.
 */
public class ReferenceStationListActivity
  extends BaseActivity
  implements View.OnClickListener
{
  private final int pageSize = 20;
  /**
   * Posted 180000 ms (3 minutes) after a lookup starts, so a lookup that never answers is still
   * ended.
   */
  final Runnable timeoutRunnable = new LookupTimeoutRunnable(this);
  
  private Button backButton;
  /**
   * Stays 0.0 until a valid location arrives; updateDistance skips the distance while either
   * coordinate is still 0.0.
   */
  double latitude;
  public LocationClient locationClient = null;
  public BDLocationListener locationListener = new ReferenceStationListActivity.LocationReceiver();
  

  TextView emptyView;
  
  View footerView;
  
  ProgressBar footerProgress;
  
  TextView footerMoreText;
  
  PullToRefreshListview listView;
  private Button moreButton;
  double longitude;
  StationAdapter stationAdapter;
  /**
   * Backing list of stationAdapter. It is cleared and refilled in place rather than replaced, so
   * the adapter keeps seeing the same list object.
   */
  List<Station> stations;
  /**
   * Scratch list. The search task fills it in the background and filterStations reuses it for
   * local matches.
   */
  private List<Station> filteredStations;
  // The last loaded list, which the keywords narrow
  List<Station> allStations = new ArrayList();
  int pendingRequests = 0;
  
  int retryCount = 0;
  
  int zoomLevel = 19;
  
  TextView titleView;
  
  /**
   * Set while a remote search or timed lookup runs; the search button starts no new search while
   * it is true.
   */
  boolean isSearching = false;
  
  private boolean initialized = false;
  
  private EditText searchEdit;
  
  Button searchOkButton;
  
  Button searchCancelButton;
  
  String searchKeyword;
  
  boolean hasLocation = false;
  
  /**
   * Set once a child screen returns RESULT_OK. It decides whether leaving this screen reports a
   * result.
   */
  private boolean stationChanged = false;
  
  /**
   * Makes sure only the first location callback starts the timed lookup.
   */
  boolean firstLocation = true;
  
  /**
   * Chooses between the "online" and "all" wording of the title.
   */
  boolean onlineOnly = true;
  
  Project project;
  
  /**
   * Station handed back to the caller. While it is non-null, loadReferenceStation does nothing.
   */
  Station selectedStation = null;
  
  String userToken;
  private ContactService stationService;
  final Handler handler = new StationListHandler(this);
  
  /**
   * Runs the keyword search off the UI thread and replaces the shown list with the results on
   * success.
   */
  private class StationSearchTask extends AsyncTask<Void, Integer, ExtraBundle> {
    public StationSearchTask() {}
    
    protected ExtraBundle doInBackground(Void... paramVarArgs) {
      ExtraBundle result = new ExtraBundle();
      result.setFlag(false);
      try {
        // A null or empty reply leaves the flag false and no message set, so the search ends
        // silently.
        String json = ReferenceStationApi.searchStations(ReferenceStationListActivity.this.searchKeyword);
        if (!TextUtils.isEmpty(json)) {
          JSONObject response = new JSONObject(json);
          // Only code 2 counts as success. Any other reply is kept as the message and shown raw as
          // a toast.
          if (response.getInt("code") == 2) {
            result.setFlag(true);
            JSONObject resultObject = response.getJSONObject("result");
            JSONArray localJSONArray = resultObject.getJSONArray("list");
            for (int i = 0; i < localJSONArray.length(); i++) {
              JSONObject item = localJSONArray.getJSONObject(i);
              Station localStation = new Station();
              // The fields read with getString and getInt are required: if one is missing, a
              // JSONException aborts the whole search and an error toast is shown. The opt* fields
              // fall back to 0 or "".
              localStation.setType(item.getInt("id"));
              localStation.setDistance(Double.parseDouble(item.getString("b")));
              localStation.setOwner(item.getString("h"));
              localStation.setRating(Double.parseDouble(item.getString("l")));
              localStation.setPhone(item.getString("referenceName"));
              localStation.setModel(item.getString("userId"));
              localStation.setCode(item.getString("imei"));
              localStation.setStatus(item.getString("locationStatus"));
              localStation.setLocation(item.getString("machineName"));
              localStation.setBrand(item.getString("machineId"));
              localStation.setCount(item.optInt("type"));
			  localStation.setTitle(item.optString("usePwd"));
			  localStation.setName(item.optString("belongUserId"));
			  localStation.setAddress(item.optString("shareUserId"));
			  localStation.setRank(item.optInt("typeId"));
			  localStation.setRemark(item.optString("validTime"));
              // Each station gets its distance text here, in the background, before the list is
              // shown.
              localStation = updateDistance(localStation);
              filteredStations.add(localStation);
            }
          } else {
            result.setName(json);
          }
        }
      }
      catch (Exception exception) {
        result.setName(ErrorFormatter.getErrorMessage(ReferenceStationListActivity.this, exception));
      }
      return result;
    }
    
    protected void onPostExecute(ExtraBundle result) {
      super.onPostExecute(result);
      ReferenceStationListActivity.this.dismissProgressDialog();
      isSearching = false;
      if (!TextUtils.isEmpty(result.getName()))
        ReferenceStationListActivity.this.showToast(result.getName());
      if (result.isFlag()) {
        // stations is refilled and allStations is rebuilt as a fresh copy, so later local
        // filtering starts from these search results.
        stations.clear();
        stations.addAll(filteredStations);
        allStations = new ArrayList(stations);
        stationAdapter.notifyDataSetChanged();
      }
    }
    
    protected void onPreExecute() {
      super.onPreExecute();
      ReferenceStationListActivity.this.showProgressDialog(getString(R.string.searching), false);
      isSearching = true;
      // Cleared before the background work starts, so results from an earlier search are not mixed
      // in.
      filteredStations.clear();
    }
  }
  
  // Stores the distance in km from the current location to the station
  Station updateDistance(Station paramStation) {
	  // Example: a measured 1234.5 m becomes 1.2345 km. Format "0.0 " gives "1.2 " (half-even
	  // rounding), parseDouble trims the space, and the description becomes "1.2". Locale.US keeps
	  // '.' as the decimal separator, so parseDouble can read the text.
	  CoordinateConverter converter = new CoordinateConverter();
	  converter.from(CoordinateConverter.CoordType.GPS);
    if ((latitude != 0.0D) && (longitude != 0.0D))
    {
      LatLng pt0 = new LatLng(latitude,longitude);
      // The station's getDistance() and getRating() values are used as latitude and longitude
      // here. That GPS point is converted to Baidu's frame, in which the location already comes
      // (bd09ll), so the distance is measured between two points in one coordinate frame.
      converter.coord(new LatLng(paramStation.getDistance(), paramStation.getRating()));
      LatLng pt1 = converter.convert();
      double distance = DistanceUtil.getDistance(pt1, pt0);
      distance /= 1000;
      Object object = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));
      String dis = ((DecimalFormat)object).format(distance);
      distance = Double.parseDouble(dis);
      paramStation.setDescription(distance + "");
    }
    return paramStation;
  }
  
  /**
   * Opens this screen; onCreate reads the project back from the "project" extra.
   */
  public static void start(Activity paramActivity, Project paramProject) {
    Intent localIntent = new Intent(paramActivity, ReferenceStationListActivity.class);
    localIntent.putExtra("project", paramProject);
    paramActivity.startActivity(localIntent);
  }
  
  /**
   * Asks for confirmation, titled with the station's name (held in its phone field); only the
   * positive button leads to the delete.
   */
  final void confirmDelete(Station paramStation)
  {
    AlertDialogBuilder localBuilder = new AlertDialogBuilder(this);
    localBuilder.setTitle(paramStation.getPhone());
    localBuilder.setMessage(R.string.del_tip);
    localBuilder.setNegativeButton(R.string.cancel, null);
    localBuilder.setPositiveButton(R.string.ok, new DeleteStationClickListener(this, paramStation));
    localBuilder.show();
  }
  
  /**
   * Deletes one station on the server by its id (held in the type field) and removes it from the
   * lists on success.
   */
  class DeleteStationTask extends AsyncTask<String, String, ExtraBundle> {
    Station station;
    
    public DeleteStationTask(Station station) {  this.station = station; }
    
    protected ExtraBundle doInBackground(String... paramVarArgs) {
      ExtraBundle result = new ExtraBundle();
      // The default message is the server-connection error. onPostExecute never shows it, though,
      // and shows delete_failure on any failure.
      result.setName(ReferenceStationListActivity.this.getString(R.string.cannot_connection_server));
      if (NetworkUtils.isNetworkAvailable(ReferenceStationListActivity.this)) {
        try {
          String str = AppPreferences.getUserId(context);
          String token = AppPreferences.getToken(context);
          str = ReferenceStationApi.deleteStation(str, token, String.valueOf(station.getType()));
          if (str != null) {
            // Parsing only checks that the reply is JSON with a "result" key; a missing key
            // throws, the flag stays false, and the delete counts as failed.
            new JSONObject(str).getString("result");
            result.setFlag(true);
          } else {
            result.setName(ReferenceStationListActivity.this.getString(R.string.no_connection));
          }
        } catch (Exception localException) {
          localException.printStackTrace();
        }
      } else {
        result.setName(ReferenceStationListActivity.this.getString(R.string.no_connection));
      } return result;
    }
    
    protected void onPostExecute(ExtraBundle result) {
      super.onPostExecute(result);
      ReferenceStationListActivity.this.dismissProgressDialog();
      if (result.isFlag()) {
        ReferenceStationListActivity.this.showToast(getString(R.string.delete_success));
        // The station is removed from both lists, so a later keyword filter does not bring it
        // back.
        stations.remove(station);
        allStations.remove(station);
        stationAdapter.notifyDataSetChanged();
      } else {
        ReferenceStationListActivity.this.showToast(getString(R.string.delete_failure));
      }
    }
    
    protected void onPreExecute() {  super.onPreExecute();
      ReferenceStationListActivity.this.showProgressDialog(getString(R.string.deleting), false);
    }
  }
  
  /**
   * Loads on a worker thread unless a station was already chosen by a child screen.
   */
  final void loadReferenceStation() {
    if (selectedStation != null) {
      return;
    }
    new LoadReferenceStationThread(this).start();
  }
  
  /**
   * Without a network the lookup is never started; message 1000 goes straight to the handler
   * instead.
   */
  final void startTimedLookup() {
    if (NetworkUtils.isNetworkAvailable(context)) {
      isSearching = true;
      handler.postDelayed(timeoutRunnable, 180000L);
      new StationLookupThread(this).start();
    } else
    {
      handler.sendEmptyMessage(1000);
    }
  }
  

  /**
   * Posted 5 seconds after the location request in onCreate.
   */
  private Runnable initialLocationRunnable = new InitialLocationRunnable(this);
  
  private void configureLocation() {
    LocationClientOption option = new LocationClientOption();
    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
    // bd09ll is the frame updateDistance treats as the current position's frame.
    option.setCoorType("bd09ll");
    option.setScanSpan(0);
    option.setIsNeedAddress(false);
    option.setOpenGps(true);
    option.setLocationNotify(true);
    option.setIgnoreKillProcess(false);
    locationClient.setLocOption(option);
  }
  
  private void bindViews()
  {
    backButton = ((Button)findViewById(R.id.back_button));
    emptyView = ((TextView)findViewById(R.id.empty));
    moreButton = ((Button)findViewById(R.id.more_button));
    listView = ((PullToRefreshListview)findViewById(R.id.listView));
    // Inflated with no parent and attached as a list footer; it is made non-clickable so tapping
    // it does not act like a list item.
    footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
    footerView.setClickable(false);
    footerView.setEnabled(false);
    footerMoreText = ((TextView)footerView.findViewById(R.id.listview_foot_more));
    footerProgress = ((ProgressBar)footerView.findViewById(R.id.listview_foot_progress));
    listView.addFooterView(footerView);
    titleView = ((TextView)findViewById(R.id.titleTextView));
    searchOkButton = ((Button)findViewById(R.id.search_ok_button));
    searchCancelButton = ((Button)findViewById(R.id.search_cancel_button));
    searchEdit = ((EditText)findViewById(R.id.search_edit));
  }
  
  /**
   * Shows the stations of the last loaded list whose name or IMEI holds the keyword, so a broader
   * keyword brings back the stations a narrower one hid.
   */
  final void filterStations() {
    // Matching uses the name (phone field) and IMEI (code field), case-sensitively. An empty
    // keyword matches every station, so it restores the whole last loaded list.
    filteredStations.clear();
    for (Station station : allStations)
      if ((station.getPhone().contains(searchKeyword)) || (station.getCode().contains(searchKeyword)))
        filteredStations.add(station);
    stations.clear();
    stations.addAll(filteredStations);
    stationAdapter.notifyDataSetChanged();
  }
  
  /**
   * Must run after bindViews, since it sets the adapter on listView.
   */
  private void initAdapter()
  {
    stations = new ArrayList();
    filteredStations = new ArrayList();
    stationAdapter = new StationAdapter(this, stations);
    listView.setAdapter(stationAdapter);
  }
  
  /**
   * Must run after bindViews, since every listener target comes from it.
   */
  private void bindListeners() {
    backButton.setOnClickListener(this);
    moreButton.setOnClickListener(this);
    searchOkButton.setOnClickListener(this);
    searchCancelButton.setOnClickListener(this);
    listView.setOnItemClickListener(new StationItemClickListener(this));
    listView.setOnItemLongClickListener(new StationItemLongClickListener(this));
    listView.setOnScrollListener(new StationListScrollListener(this));
    listView.setOnRefreshListener(new StationListRefreshListener(this));
    listView.setItemsCanFocus(true);
    searchEdit.addTextChangedListener(new SearchTextWatcher(this));
  }
  
  /**
   * Both branches use the same format string; only the inserted word differs.
   */
  final void updateTitle() {
    TextView localTextView; String str; if (onlineOnly) {
      localTextView = titleView;
      str = String.format(getString(R.string.reference_station_list_format), new Object[] { getString(R.string.online) });
    } else {
      localTextView = titleView;
      str = String.format(getString(R.string.reference_station_list_format), new Object[] { getString(R.string.all2) });
    }
    localTextView.setText(str);
  }
  
  private void showMoreMenu() {
    // Item ids 0 to 3 are what MoreMenuItemListener receives to tell the choices apart.
    MenuItem newStationItem = new MenuItem(0, getString(R.string.new_reference_station));
    PopupMenu menu = new PopupMenu(this, 1);
    menu.addItem(newStationItem);
    menu.addItem(new MenuItem(1, getString(R.string.map_mode2)));
    menu.addItem(new MenuItem(2, getString(R.string.view_all2)));
    menu.addItem(new MenuItem(3, getString(R.string.view_online2)));
    menu.setOnItemClickListener(new MoreMenuItemListener(this));
    menu.setOnDismissListener(new MoreMenuDismissListener(this));
    menu.showAsDropDown(moreButton);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK; any other result leaves the list and the selection unchanged.
    if (resultCode == -1) {
      stationChanged = true;
      Station localReferenceStation = (Station)data.getSerializableExtra("station");
      // The matching row is found by id (type field), and only its code, brand and location are
      // copied from the returned station. Only the first match is updated.
      for (Station s : stations)
        if (s.getType() == localReferenceStation.getType()) {
          s.setCode(localReferenceStation.getCode());
          s.setBrand(localReferenceStation.getBrand());
          s.setLocation(localReferenceStation.getLocation());
          break;
        }
      stationAdapter.notifyDataSetChanged();
      String str = data.getStringExtra("referenceId");
      // With no referenceId the selection is cleared. With one that differs from the returned
      // station's id, the method returns early: the previous selection stays but the change flag
      // is already set.
      if (TextUtils.isEmpty(str)) {
        localReferenceStation = null;
      } else {
        if (!String.valueOf(localReferenceStation.getType()).equals(str))
          return;
      }
      selectedStation = localReferenceStation;
    }
  }
  
  public void onClick(View view)
  {
    Intent localIntent;
    switch (view.getId()) {
    // Remote search only runs for a non-empty keyword, and not while another search or lookup is
    // in progress.
    case R.id.search_ok_button:
      if (!TextUtils.isEmpty(searchKeyword)) {
        if (!isSearching)
          new StationSearchTask().execute(new Void[0]);
      } else {
        showToast(getString(R.string.search_content_not_null));
      }
      break;
    case R.id.search_cancel_button:
      // Clearing the text goes through SearchTextWatcher, which updates the list from the empty
      // keyword.
      searchEdit.setText("");
      break;
    case R.id.back_button:
    // Same result handling as onKeyDown, so Back and the back button behave alike.
    if (stationChanged) {
            localIntent = new Intent();
            localIntent.putExtra("station", selectedStation);
            setResult(RESULT_OK, localIntent);
          }
      finish();
      break;
    case R.id.more_button:
      showMoreMenu();
      break;
    }
  }
  

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    stationService = ContactService.getInstance(context);
    // The project is read again from the extras bundle below; the later read is the one kept.
    project = ((Project)getIntent().getSerializableExtra("project"));
    
    // The client is set up before the views so the location request can start right after they are
    // bound.
    locationClient = new LocationClient(context);
    locationClient.registerLocationListener(locationListener);
    configureLocation();
    Bundle extras = getIntent().getExtras();
    project = (Project)extras.getSerializable("project");
    userToken = AppPreferences.getUserId(this);
    setContentView(R.layout.activity_reference_station_list);
    bindViews();
    initAdapter();
    bindListeners();
    // Starts a single location fix; its first callback triggers startTimedLookup.
    locationClient.start();
    locationClient.requestLocation();
    handler.postDelayed(initialLocationRunnable, 5000L);
    // Without a project no station load is started here.
    if (project != null)
      loadReferenceStation();
    SystemUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
  }
  
  protected void onDestroy()
  {
    // The client is stopped and cleared so no more location callbacks reach this finished
    // activity.
    if (locationClient != null) {
      locationClient.stop();
      locationClient = null;
    }
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    Intent localIntent;
    // Only the first press of Back is handled; repeats fall through to super.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      if (stationChanged) {
        localIntent = new Intent();
        localIntent.putExtra("station", selectedStation);
        setResult(RESULT_OK, localIntent);
      }
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public class LocationReceiver
    implements BDLocationListener
  {
    public LocationReceiver() {}
    
    /**
     * Logs the fix, stores valid coordinates in the fields and in AppPreferences, and kicks off
     * the first lookup.
     */
    public void onReceiveLocation(BDLocation paramBDLocation)
    {
      StringBuffer localStringBuffer = new StringBuffer(256);
      localStringBuffer.append("time : ");
      localStringBuffer.append(paramBDLocation.getTime());
      localStringBuffer.append("\nerror code : ");
      localStringBuffer.append(paramBDLocation.getLocType());
      localStringBuffer.append("\nlatitude : ");
      localStringBuffer.append(paramBDLocation.getLatitude());
      localStringBuffer.append("\nlontitude : ");
      localStringBuffer.append(paramBDLocation.getLongitude());
      localStringBuffer.append("\nradius : ");
      localStringBuffer.append(paramBDLocation.getRadius());
      // Each handled location type adds its own describe line; types not listed add none.
      if (paramBDLocation.getLocType() == 61) {
        localStringBuffer.append("\nspeed : ");
        localStringBuffer.append(paramBDLocation.getSpeed());
        localStringBuffer.append("\nsatellite : ");
        localStringBuffer.append(paramBDLocation.getSatelliteNumber());
        localStringBuffer.append("\nheight : ");
        localStringBuffer.append(paramBDLocation.getAltitude());
        localStringBuffer.append("\ndirection : ");
        localStringBuffer.append(paramBDLocation.getDirection());
        localStringBuffer.append("\naddr : ");
        localStringBuffer.append(paramBDLocation.getAddrStr());
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.gps_positioning_success));
      } else if (paramBDLocation.getLocType() == 161) {
        localStringBuffer.append("\naddr : ");
        localStringBuffer.append(paramBDLocation.getAddrStr());
        localStringBuffer.append("\noperationers : ");
        localStringBuffer.append(paramBDLocation.getOperators());
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.network_positioning_success));
      } else if (paramBDLocation.getLocType() == 66) {
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.offline_positioning_success));
      } else if (paramBDLocation.getLocType() == 167) {
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.server_network_positioning_success));
      } else if (paramBDLocation.getLocType() == 63) {
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.network_different_positioning_failed));
      } else if (paramBDLocation.getLocType() == 62) {
        localStringBuffer.append("\ndescribe : ");
        localStringBuffer.append(getString(R.string.positioning_failed));
      }
      localStringBuffer.append("\nlocationdescribe : ");
      localStringBuffer.append(paramBDLocation.getLocationDescribe());
      List<Poi> localList = paramBDLocation.getPoiList();
      if (localList != null) {
        localStringBuffer.append("\npoilist size = : ");
        localStringBuffer.append(localList.size());
        for (Poi localPoi : localList) {
          localStringBuffer.append("\npoi= : ");
          localStringBuffer.append(localPoi.getId() + " " + localPoi.getName() + " " + localPoi.getRank());
        }
      }
      Log.i("BaiduLocationApiDem", localStringBuffer.toString());
	  // Coordinates equal to Double.MIN_VALUE (4.9E-324) are skipped, so latitude and longitude
	  // keep their earlier values.
	  if (paramBDLocation.getLatitude() != 4.9E-324D &&  paramBDLocation.getLongitude() != 4.9E-324D) {
		latitude = paramBDLocation.getLatitude();
        longitude = paramBDLocation.getLongitude();
 		AppPreferences.setLocation(context, String.valueOf(latitude),
                    String.valueOf(longitude));
	  }
	  // The lookup starts on the first callback even when its coordinates were skipped above.
	  if (firstLocation) {
  	      firstLocation = false;
	      startTimedLookup();
	  }
    }
  }
  
}

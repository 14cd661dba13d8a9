/*
 * Fragment that loads a project's known points, lets the user pick a device and edit up to six
 * numbered points, uploads the point set as a collection, imports a saved collection, and then
 * opens a back-test fragment. getData fetches points on a worker thread into the shared list and
 * reports through myHandler, which swaps the loading footer for the main layout; a 30-second
 * timeout Runnable reports a timeout if the worker has not answered. The editor screen, the device
 * picker and the collection picker all return through onActivityResult, and edited or imported
 * points are merged into the list by dataChange. CollectTask and ImportTask run the upload and
 * import in the background and share one progress dialog.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.KnownPoint;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SelectCollectionActivity;
import com.garrivik.yantuyun.activity.SelectProjectWorkStationActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 坐标系转换测试
 */
public class CoordinateRransformationFragment extends BaseFragment implements
		View.OnClickListener {
	private TextView textView01;

	/**
	 * Only ever assigned its empty initial value in this class.
	 */
	private String textView01_str = "";

	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	private LinearLayout layout07;
	/**
	 * Main content container; it stays hidden until a 1003 message arrives, either after a
	 * successful fetch or directly from onCreateView when points are already cached.
	 */
	private LinearLayout layout;

	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Footer that shows load progress; the container itself is made non-clickable, so retries go
	 * through its inner text view.
	 */
	private View loadView;

	private Button importButton;
	private Button collectButton;
	private Button backButton;

	// 下一页
	private Button givenPointBackTestButton;

	/**
	 * Set only through refresh and passed unchanged to the point editor.
	 */
	private String machineId; // 上传机器的id号
	private String imei; // 上传机器的imei号码

	// 默认项目
	private Project project;

	// 是否在请求服务器
	private boolean isRequesting = false;

	// 每页加载数据大小
	private final int ROW_COUNT = 10;
	// 分页查询开始页码
	private int start = 0;
	// 分页查询结束页码
	private int end = ROW_COUNT - 1;

	// 所有的点列表
	private List<KnownPoint> list = new ArrayList<>();

	// 当前页面是否选择过相关仪器设备,如果选择过则是true,没有选择过则是false
	private boolean isCheckeQuipment = false;

	// 获取到最后添加的设备
	private Equipment getEquipment;

	/**
	 * Activity context captured in onCreate and used from background threads for config, strings
	 * and network checks.
	 */
	private Context context;
	private Controller controller;

	/**
	 * Stores the project as a serializable argument so that onCreate can read it back; creating
	 * the fragment any other way leaves getArguments null, and onCreate then fails.
	 */
	public static CoordinateRransformationFragment newInstance(Project p) {
		CoordinateRransformationFragment fragment = new CoordinateRransformationFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", p);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);

		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 如果之前有选择过设备,则第一次不按照之前的赋值
		isCheckeQuipment = false;
		// A fragment kept on the back stack keeps its fields, so the list survives when this view
		// is rebuilt after returning from the next fragment.
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.fragment_coordinate_rransformation, null);
		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);
		layout03 = (LinearLayout) view.findViewById(R.id.layout03);
		layout04 = (LinearLayout) view.findViewById(R.id.layout04);
		layout05 = (LinearLayout) view.findViewById(R.id.layout05);
		layout06 = (LinearLayout) view.findViewById(R.id.layout06);
		layout07 = (LinearLayout) view.findViewById(R.id.layout07);

		layout = (LinearLayout) view.findViewById(R.id.layout);

		textView01 = (TextView) view.findViewById(R.id.textView01);

		loadView = view.findViewById(R.id.loadView);
		// Disables the footer container itself; only foot_more is given a click listener.
		loadView.setClickable(false);
		loadView.setEnabled(false);

		foot_more = (TextView) loadView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadView
				.findViewById(R.id.listview_foot_progress);

		collectButton = (Button) view.findViewById(R.id.collectButton);
		importButton = (Button) view.findViewById(R.id.importButton);
		backButton = (Button) view.findViewById(R.id.backButton);
		givenPointBackTestButton = (Button) view.findViewById(R.id.given_sure);

		setListener();

		// An empty list means nothing has been fetched yet, so the points are requested. Otherwise
		// the cached points are reused: 1003 reveals the layout without a server call, and the
		// last chosen device label is restored.
		if (list.size() == 0) {
			getData();
		} else {
			myHandler.sendEmptyMessage(1003);
			if (getEquipment != null) {
				textView01.setText(getEquipment.getName() + "("
						+ getEquipment.getImei() + ")");
			}
		}
		return view;
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		givenPointBackTestButton.setOnClickListener(this);

		layout01.setOnClickListener(this);

		foot_more.setOnClickListener(this);

		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);

		collectButton.setOnClickListener(this);
		importButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the device picker with an empty preselection, scoped to this project; the chosen
		// device comes back under request code 33.
		case R.id.layout01:
			ArrayList<Equipment> selects1 = new ArrayList<>();
			SelectProjectWorkStationActivity.jump(this, selects1, 1,
					project.getId());
			break;
		case R.id.layout02:
			// If no point with this number exists yet, the editor receives a new point carrying
			// only its number and default name; the edited result returns under request code 29.
			// The other point rows follow the same pattern for numbers 2 to 6.
			KnownPoint p1 = getKnowPoint(1);
			if (p1 == null) {
				p1 = new KnownPoint();
				p1.setNo(1);
				p1.setName(getString(R.string.known_point_one));
			}
			controller.goKnowPointSetActivity(this, p1, project.getId(), "1",
					machineId, imei);
			break;
		case R.id.backButton:
			onBackPressed();
			break;
		// This row edits point 4; row layout06 edits point 5 and row layout07 edits point 6.
		case R.id.layout05:
			KnownPoint p4 = getKnowPoint(4);
			if (p4 == null) {
				p4 = new KnownPoint();
				p4.setNo(4);
				p4.setName(getString(R.string.known_point_4));
			}
			controller.goKnowPointSetActivity(this, p4, project.getId(), "4",
					machineId, imei);
			break;
		case R.id.layout03:
			KnownPoint p2 = getKnowPoint(2);
			if (p2 == null) {
				p2 = new KnownPoint();
				p2.setNo(2);
				p2.setName(getString(R.string.known_point_two));
			}
			controller.goKnowPointSetActivity(this, p2, project.getId(), "2",
					machineId, imei);
			break;
		case R.id.layout04:
			KnownPoint p3 = getKnowPoint(3);
			if (p3 == null) {
				p3 = new KnownPoint();
				p3.setNo(3);
				p3.setName(getString(R.string.known_point_three));
			}
			controller.goKnowPointSetActivity(this, p3, project.getId(), "3",
					machineId, imei);
			break;
		case R.id.layout06:
			// 已知点五
			KnownPoint p5 = getKnowPoint(5);
			if (p5 == null) {
				p5 = new KnownPoint();
				p5.setNo(5);
				p5.setName(getString(R.string.known_point_5));
			}
			controller.goKnowPointSetActivity(this, p5, project.getId(), "5",
					machineId, imei);
			break;
		case R.id.layout07:
			KnownPoint p6 = getKnowPoint(6);
			if (p6 == null) {
				p6 = new KnownPoint();
				p6.setNo(6);
				p6.setName(getString(R.string.known_point_6));
			}
			controller.goKnowPointSetActivity(this, p6, project.getId(), "6",
					machineId, imei);
			break;
		case R.id.collectButton:
			showCollectDialog();
			break;
		case R.id.importButton:
			// The selected collection comes back under request code 34. The value 6 is the same
			// type value that CollectTask uses when it saves a collection.
			SelectCollectionActivity.jump(this, null, 1, 6);
			break;
		case R.id.given_sure:
			// Passes the current list, the last chosen device and the project to the back-test
			// fragment, and adds the replacement to the back stack so that Back returns here with
			// the cached list.
			FragmentTransaction fraTrans = getFragmentManager()
					.beginTransaction();
			fraTrans.replace(
					R.id.container,
					GivenPointBackTestFragment.newInstance(list, getEquipment,
							project)).addToBackStack(null).commit();
			break;
		case R.id.listview_foot_more:
			// Retry path for the footer: it shows the spinner again and repeats the same page
			// request.
			foot_progress.setVisibility(View.VISIBLE);
			foot_more.setText(R.string.loading);
			getData();
			break;
		default:
			break;
		}

	}

	/**
	 * Linear search by point number. It returns the first match, or null when no point has that
	 * number.
	 */
	private KnownPoint getKnowPoint(int no) {
		KnownPoint result = null;
		for (KnownPoint temp : list) {
			if (temp.getNo() == no) {
				result = temp;
				break;
			}
		}
		return result;
	}

	private void showCollectDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.sure_collect_know_point);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty list gives a warning toast instead of starting an upload with
						// nothing in it.
						if (list.size() == 0) {
							toast(R.string.no_exist_three_know_point);
						} else {
							new CollectTask().execute();
						}
					}
				});
		builder.show();
	}

	private void showImportDialog(final String data) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.sure_import_know_point);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ImportTask().execute(data);
					}
				});
		builder.show();
	}

	private ProgressDialog dialog = null;

	/**
	 * Keeps the dialog in the shared field. If the user cancels it, the listener nulls the field,
	 * so a task that finishes later sees no dialog and shows no toast.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				dialog = null;
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was still showing. Both tasks use this result to decide
	 * whether to report their outcome.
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

	/**
	 * Updates the device label and the machine id and imei used for the point editor; the
	 * equipment and project id arguments are not stored.
	 */
	public void refresh(Equipment e, String msg, String machineid,
			String projectId, String imei) {
		textView01.setText(msg);
		this.machineId = machineid;
		this.imei = imei;
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent data) {
		super.onActivityResult(arg0, arg1, data);
		switch (arg0) {
		// The edited point from the point editor, merged into the list by its number.
		case 29:
			if (arg1 == FragmentActivity.RESULT_OK) {
				KnownPoint point = (KnownPoint) data.getSerializableExtra("data");
				dataChange(point);
			}
			break;
		case 33:
			if (arg1 == FragmentActivity.RESULT_OK) {
				isCheckeQuipment = true;
				System.out.println("是否有设备？" + isCheckeQuipment);
				@SuppressWarnings("unchecked")
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data
						.getSerializableExtra("selects");
				// Only the first selected device is used. An empty selection keeps the previous
				// device, its label and its imei; machineId is not changed here.
				if (tempList.size() != 0) {
					Equipment e = tempList.get(0);
					getEquipment = e;
					imei = e.getImei();
					textView01.setText(e.getName() + "(" + e.getImei() + ")");
				}
			} else {
				isCheckeQuipment = false;
			}
			break;
		case 34:
			if (arg1 == FragmentActivity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Collection> tempList = (ArrayList<Collection>) data
						.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					// The first selected collection's extra JSON is handed to ImportTask once the
					// user confirms.
					showImportDialog(tempList.get(0).getExtra());
				}
			}
			break;
		default:
			break;
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// Arms the timeout. The handler removes it as soon as any message is dispatched, so it
			// fires only if the worker has not reported within 30 seconds.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message defaults to 1004 with a "cannot connect" text. It becomes 1003
					// only when the server returns code 2, so a null response or any other code is
					// reported as 1004.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpReferenceService
								.listProjectPoint(
										Config.getUserId(context),
										Config.getToken(context),
										project.getId(),
										String.valueOf((start / ROW_COUNT) + 1),
										String.valueOf(ROW_COUNT));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								// The list is replaced rather than appended to, and this happens
								// on the worker thread. Rows are only added while every field
								// parses; a missing key throws and turns the message into 1002.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									KnownPoint p = new KnownPoint();
									p.setId(resObj.getInt("id"));
									p.setB(resObj.getString("b"));
									p.setH(resObj.getString("h"));
									p.setL(resObj.getString("l"));
									p.setName(resObj.getString("name"));
									p.setProjectId(resObj
											.getString("projectId"));
									p.setX(resObj.getString("x"));
									p.setY(resObj.getString("y"));
									p.setZ(resObj.getString("z"));
									p.setNo(resObj.getInt("point"));
									list.add(p);
								}
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already been reported, isRequesting is false and this
					// late result is dropped. The list may still have been refilled above.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Matches on point number and copies only the six coordinate strings, leaving name and id
	 * untouched. Every entry with that number is updated, and the point is appended only if none
	 * matched; for example, an edited point 3 on a list holding points 1 and 2 is added as a new
	 * entry.
	 */
	public void dataChange(KnownPoint data) {
		boolean save = false;
		for (int i = 0; i < list.size(); i++) {
			KnownPoint p = list.get(i);
			if (data.getNo() == p.getNo()) {
				p.setB(data.getB());
				p.setH(data.getH());
				p.setL(data.getL());
				p.setX(data.getX());
				p.setY(data.getY());
				p.setZ(data.getZ());
				save = true;
			}
		}
		if (!save) {
			list.add(data);
		}
	}

	private class CollectTask extends AsyncTask<Void, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.collectioning),
					false);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					JSONObject extra = new JSONObject();
					JSONArray ja = new JSONArray();
					// Builds the payload as {"list":[{no,name,x,y,z,b,l,h},...]}, which is the
					// same shape ImportTask reads back.
					for (KnownPoint temp : list) {
						JSONObject jo = new JSONObject();
						jo.put("no", temp.getNo());
						jo.put("name", temp.getName());
						jo.put("x", temp.getX());
						jo.put("y", temp.getY());
						jo.put("z", temp.getZ());
						jo.put("b", temp.getB());
						jo.put("l", temp.getL());
						jo.put("h", temp.getH());
						ja.put(jo);
					}
					extra.put("list", ja);
					// Adds the numeric project id to a six-digit random number, e.g. project "12"
					// plus "004321" gives 4333. A non-numeric project id throws, and the catch
					// turns that into an error description.
					int id = Integer.parseInt(project.getId())
							+ Integer.parseInt(StringUtils
									.getRadomNumberString(6));
					String result = HttpCollectionService.addOrDellete(
							String.valueOf(0),
							Config.getUserId(context),
							project.getName()
									+ getString(R.string.know_point_coon),
							String.valueOf(6),
							String.valueOf(id), extra.toString());

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The outcome is shown only if the progress dialog was still open, which means nothing
			// is shown after a cancel or once the dialog has already been cleared.
			if (dismissProgressDialog()) {
				if (result.isSuccess()) {
					toast(getString(R.string.collection_ok));

				} else {
					toast(result.getDescriptor());
				}
			}
		}
	};

	private class ImportTask extends AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.importing),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// Expects the {"list":[...]} shape written by CollectTask. Each field is read
					// as a string, and "no" must parse as an int or the whole import fails in the
					// catch.
					JSONObject obj = new JSONObject(params[0]);
					JSONArray ja = obj.getJSONArray("list");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject resObj = ja.getJSONObject(i);
						String no = resObj.getString("no");
						String name = resObj.getString("name");
						String x = resObj.getString("x");
						String y = resObj.getString("y");
						String z = resObj.getString("z");
						String b = resObj.getString("b");
						String l = resObj.getString("l");
						String h = resObj.getString("h");
						// Points are saved one server call at a time. The first failure stops the
						// loop and returns its description, while points saved before it stay
						// merged in the list, so success means every point was saved.
						String result = HttpReferenceService.saveProjectPoint(
								Config.getUserId(context),
								Config.getToken(context), project.getId(), no,
								name, x, y, z, b, h, l);
						if (result != null) {
							obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								KnownPoint point = new KnownPoint();
								point.setNo(Integer.parseInt(no));
								point.setName(name);
								point.setX(x);
								point.setY(y);
								point.setZ(z);
								point.setB(b);
								point.setL(l);
								point.setH(h);
								// Called on the background thread, so the shared list is changed
								// outside the UI thread.
								dataChange(point);

							} else {
								response.setDescriptor(obj.getString("desc"));
								return response;
							}
						} else {
							response.setDescriptor(context
									.getString(R.string.cannot_connection_server));
							return response;
						}
					}
					response.setSuccess(true);
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (dismissProgressDialog()) {
				if (result.isSuccess()) {
					toast(getString(R.string.import_success));
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}

	/**
	 * All results end up here on the main thread. Any dispatched message cancels the pending
	 * timeout, and views are touched only while the fragment is still attached.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// For the timeout Runnable, this call runs it, which queues message 1001. The
			// Runnable's own message has no matching case and leaves isRequesting set, so 1001 can
			// still show the timeout toast and then clear the flag.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (isAdded()) {
				switch (msg.what) {
				// Success hides the loading footer and reveals the content layout. Every other
				// code leaves the footer showing "click to reload" for a retry.
				case 1003:
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					layout.setVisibility(View.VISIBLE);
					loadView.setVisibility(View.GONE);
					break;
				case 1000:
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.click_reload);
					toast(getString(R.string.no_connection));
					break;
				case 1001:
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.click_reload);
					if (isRequesting) {
						toast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.click_reload);
					// For 1002 the message object is the caught exception, and its text is
					// appended to the toast.
					toast(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case 1004:
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.click_reload);
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				}
				// Every handled message except a posted runnable ends the request, so a later
				// worker result is not delivered (see the check in getData).
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		}
	};

	/**
	 * Posted by getData with a 30-second delay. It reports code 1001 through the handler instead
	 * of changing views itself.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}

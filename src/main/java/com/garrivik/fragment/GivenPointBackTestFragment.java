/*
 * Shows a project's known control points and lets the user check them in the field, then turns a
 * position correction on or off from those checks. onCreateView builds one list entry per known
 * point, and LoadingTask fetches the project's stake-out parameters and any earlier measurements.
 * Tapping an entry asks for the pole height and opens MeasurePointXYZActivity, and the returned
 * coordinates are saved by SaveGivenPointTask. The switch button sends a new offset through
 * SaveOffsetTask. The tasks share `parameter`, `selectedPointNo` and `verifyKnownPointList`, and
 * the adapter draws that list.
 */
package com.garrivik.fragment;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.GivenPointAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.GivenPointObject;
import com.garrivik.bean.KnownPoint;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpGivenPointService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.MathUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.MeasurePointXYZActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GivenPointBackTestFragment extends BaseFragment implements
        View.OnClickListener {

    private LinearLayout loadingLayout;
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;
    private ListView listView;
    private ImageView callBack;
    private Button switchButton; /* 修正开关 */
    private GivenPointAdapter adapter;
    // 已知控制点数据集
    private List<KnownPoint> knownPointList;
    // 已测量已知点集合
    private List<GivenPointObject> verifyKnownPointList = new ArrayList<GivenPointObject>();
    private KnownPoint knownPoint;
    private GivenPointObject givenPointObject;
    private Project project;
    /**
     * Measuring equipment passed in by the caller; while it is null, tapping a list entry only
     * shows a toast.
     */
    private Equipment getEquipment;
    /**
     * Pole height in metres, as the dialog's unit shows; it starts from the locally stored value
     * and is replaced by each accepted dialog input.
     */
    private float staffHight = 0;
    /**
     * Number of the entry whose measurement is pending; it is set before the height dialog opens
     * and read when SaveGivenPointTask saves the result.
     */
    private String selectedPointNo;
    /**
     * Stays null until LoadingTask succeeds; isOpenCorrect and the height dialog dereference it,
     * and the switch button stays hidden until that load succeeds.
     */
    private PilingParameter parameter = null;
    private View empty;
    DecimalFormat df = new DecimalFormat("###.000");

    /**
     * Set while LoadingTask runs so that tapping the reload text does not start a second load.
     */
    private boolean isRequesting = false;


    /**
     * The list is cast to Serializable, so callers must pass a serializable implementation such as
     * ArrayList, or the cast throws ClassCastException.
     */
    public static GivenPointBackTestFragment newInstance(List<KnownPoint> knownPoints,
                                                         Equipment getEquipment, Project project) {
        GivenPointBackTestFragment fragment = new GivenPointBackTestFragment();
        Bundle bun = new Bundle();
        bun.putSerializable("project", project);
        bun.putSerializable("getEquipment", getEquipment);
        bun.putSerializable("knownPointList", (Serializable)knownPoints);
        fragment.setArguments(bun);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        givenPointObject = new GivenPointObject();
        if (knownPointList != null){
            knownPointList.clear();
        }
        // The three arguments are read under the same keys that newInstance writes.
        knownPointList = (List<KnownPoint>) getArguments().getSerializable("knownPointList");
        getEquipment = (Equipment) getArguments().getSerializable("getEquipment");
        project = (Project) getArguments().getSerializable("project");
        // The adapter gets the same list that onCreateView fills, so later edits to it show up
        // after notifyDataSetChanged.
        adapter = new GivenPointAdapter(verifyKnownPointList, getActivity());
        /**获取本地保存的杆高*/
        staffHight = Config.getPoleHight(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_given_point_back_test,
                null);
        // The list is rebuilt each time the view is created, which drops loaded measurements, so a
        // new LoadingTask runs below to fill them again.
        verifyKnownPointList.clear();
        for (int i = 0; i < knownPointList.size(); i++) {
            // Points numbered 0 get no entry; every other entry starts with only its number, kept
            // as a string, until LoadingTask or a save fills it in.
            if (knownPointList.get(i).getNo() != 0) {
                givenPointObject = new GivenPointObject();
                givenPointObject.setNo(String.valueOf(knownPointList.get(i).getNo()));
                verifyKnownPointList.add(givenPointObject);
            }
        }

        initView(view);
        setListVewListener();
        view.setOnTouchListener(this);
        new LoadingTask().execute();
        return view;
    }

    private void initView(View v) {
        loadingLayout = (LinearLayout) v.findViewById(R.id.loadingLayout);
        loadingTextView = (TextView) v.findViewById(R.id.loadingTextView);
        loadingProgressBar = (ProgressBar)v.findViewById(R.id.loadingProgressBar);
        listView = (ListView) v.findViewById(R.id.given_point_listview);
        callBack = (ImageView) v.findViewById(R.id.callback);
        loadingLayout.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setVisibility(View.GONE);
        callBack.setOnClickListener(this);
        switchButton = (Button) v.findViewById(R.id.switchButton);
        empty = v.findViewById(R.id.empty);
        switchButton.setVisibility(View.GONE);
        switchButton.setOnClickListener(this);
        loadingTextView.setOnClickListener(this);
    }

    /**
     * Links each entry's confirm button to the measurement flow: the entry's number is remembered,
     * then the pole height is asked for.
     */
    private void setListVewListener() {
        adapter.setSureButtonOnclik(new GivenPointAdapter.SureButtonListener() {

            @Override
            public void buttonGruop(int position, TextView x, TextView y, TextView z, TextView distence) {
                if (getEquipment == null) {
                    toast(getString(R.string.please_choice_equ_back));
                } else {
                    selectedPointNo = verifyKnownPointList.get(position).getNo();
                    showStaffHightDialog(String.valueOf(staffHight));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callback:
                // Pops the fragment back stack to leave this screen.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.switchButton:
                // When any offset is already non-zero, the button turns correction off by sending
                // zero offsets instead of computing new ones.
                if (isOpenCorrect()) {
                    new SaveOffsetTask().execute(0.00, 0.00, 0.00);
                    return;
                }
                List<Double> xSets = new ArrayList<Double>();
                List<Double> ySets = new ArrayList<Double>();
                List<Double> zSets = new ArrayList<Double>();
                // Only entries that have a measurement, whether loaded or just saved, are used;
                // each adds one known-minus-measured difference per axis.
                for (GivenPointObject temp : verifyKnownPointList) {
                    if (temp.isGivenTest()) {
                        KnownPoint knowPoint = getKnowPoint(Integer.parseInt(temp.getNo()));
                        // The offset is the known value minus the measured value, which the
                        // conversion adds back. The known point is looked up by parsing the list
                        // number back to an int, so it must match a number in the known point list.
                        xSets.add(Double.parseDouble(knowPoint.getX()) - temp.getX0());
                        ySets.add(Double.parseDouble(knowPoint.getY()) - temp.getY0());
                        zSets.add(Double.parseDouble(knowPoint.getZ()) - temp.getZ0());
                    }
                }

                // At least two measured points are needed before an average and spread are
                // computed.
                if (xSets.size() < 2) {
                    toast(getString(R.string.pls_meaesure_more));
                    return;
                }


                double xAverage = MathUtils.getAverage(xSets);
                double yAverage = MathUtils.getAverage(ySets);
                double zAverage = MathUtils.getAverage(zSets);
                // The X and Y averages must each be within 0.03 in size, or the offset is refused;
                // the Z average is sent without this check.
                if (Math.abs(xAverage) > 0.03) {
                    toast(getString(R.string.x_error));
                    return;
                } else if (Math.abs(yAverage) > 0.03) {
                    toast(getString(R.string.y_error));
                    return;
                }

                double xStandardDevition = MathUtils.getStandardDevition(xSets);
                double yStandardDevition = MathUtils.getStandardDevition(ySets);


                // The spread must be at most half the average's size and at most 0.02. For
                // example, if X differences average 0.012, an X standard deviation above 0.006 is
                // rejected, whatever MathUtils.getStandardDevition yields for the set.
                if (xStandardDevition > Math.abs(xAverage / 2)
                        || xStandardDevition > 0.02) {
                    toast(getString(R.string.standard_devition_error));
                } else if (yStandardDevition > Math.abs(yAverage / 2)
                        || yStandardDevition > 0.02) {
                    toast(getString(R.string.standard_devition_error));
                } else {
                    new SaveOffsetTask().execute(xAverage, yAverage, zAverage);
                }
                break;
            case R.id.loadingTextView:
                // After a failed load the loading text reads as a reload prompt, and tapping it
                // retries unless a load is already running.
                if (!isRequesting){
                    new LoadingTask().execute();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Correction counts as on when any one of the three offsets is non-zero. For example, offsets
     * (0, 0.01, 0) count as on.
     */
    boolean isOpenCorrect() {
        return parameter.getOffsetX0() != 0 || parameter.getOffsetY0() != 0 || parameter.getOffsetZ0() != 0;
    }

    /**
     * Pre-fills the dialog with the current pole height; input is limited to digits, the point and
     * the minus sign.
     */
    private void showStaffHightDialog(String text) {
        InputDialog.Builder builder = new InputDialog.Builder(getActivity());
        builder.setTitle(R.string.set_staff_hight);
        builder.setMessage(text);
        builder.setDigits("0123456789.-");
        builder.setUnit("m");
        builder.setHitMessage(R.string.set_staff_hight_hint);
        builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String temp = ((InputDialog) dialog).getInput();
                if (TextUtils.isEmpty(temp)) {
                    toast(getString(R.string.content_null));
                } else {
                    float hight;
                    try {
                        hight = Float.parseFloat(temp);
                    } catch (NumberFormatException e) {
                        toast(getString(R.string.set_staff_hight_hint));
                        return;
                    }
                    dialog.dismiss();
                    staffHight = hight;
                    // The height is stored locally first and then uploaded by StaffHightTask,
                    // whose outcome is not shown to the user.
                    Config.setPoleHight(context, staffHight);
                    new StaffHightTask().execute();
                    // A copy with all offsets set to zero is passed, so the activity measures
                    // without correction while the shared parameter keeps its offsets. The onClick
                    // offsets compare known points against these uncorrected values.
                    PilingParameter newParameter = (PilingParameter)parameter.clone();
                    newParameter.setOffsetX0(0.0);
                    newParameter.setOffsetY0(0.0);
                    newParameter.setOffsetZ0(0.0);
                    MeasurePointXYZActivity.jump(GivenPointBackTestFragment.this,
                            getEquipment, newParameter, staffHight);
                }
            }
        });
        builder.show();
    }

    /**
     * Holds the one progress dialog on screen; a new call to getDefaultProgressDialog replaces the
     * reference.
     */
    ProgressDialog dialog;

    private void getDefaultProgressDialog(String msg, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Clears the reference so a later call does nothing; returns whether a dialog was shown.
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
     * Linear search that returns the first known point with this number, or null if none matches.
     */
    private KnownPoint getKnowPoint(int no) {
        for (KnownPoint temp : knownPointList) {
            if (temp.getNo() == no) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Runs two requests in order: the stake-out conditions first, then the stored measurements,
     * which are fetched only when the first request returned code 2.
     */
    class LoadingTask extends AsyncTask<String, String, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
            isRequesting = true;

        }

        @Override
        protected Response doInBackground(String... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    //项目放样条件
                    String result = HttpProjectService.getKnownConditions2(context, Config.getUserId(context),
                            Config.getToken(context), project.getId());
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            JSONObject resObj = obj.getJSONObject("result");
                            // The parsed parameter is further processed by
                            // PilingUtils.calculationParameters before any later use.
                            parameter = PilingParameter.parseJSON(resObj);
                            PilingUtils.calculationParameters(parameter);
                            result = HttpGivenPointService.loadGivenPoint(project.getId());
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                if (json.getInt("code") == 2) {
                                    JSONArray jsonResult = json.getJSONArray("result");
                                    // Each server record fills at most one entry, the first whose
                                    // number matches its "no" field; records with no matching
                                    // entry are ignored.
                                    for (int i = 0; i < jsonResult.length(); i++) {
                                        JSONObject jsonObject = jsonResult.optJSONObject(i);
                                        for (int j = 0; j < verifyKnownPointList.size(); j++) {
                                            String no = jsonObject.optString("no");
                                            GivenPointObject data = verifyKnownPointList.get(j);
                                            if (data.getNo().equals(no)) {
                                                data.setId(jsonObject.optInt("id"));
                                                data.setProjectId(jsonObject
                                                        .optString("projectId"));
                                                // getDouble throws when a coordinate is missing, and
                                                // the catch below then fails the whole load with
                                                // that error.
                                                data.setX0(jsonObject.getDouble("x0"));
                                                data.setY0(jsonObject.getDouble("y0"));
                                                data.setZ0(jsonObject.getDouble("z0"));
                                                data.setGivenTest(true);
                                                // 列表跳过了编号为0的点，按编号查找对应的已知点
                                                KnownPoint point = getKnowPoint(Integer.parseInt(data.getNo()));
                                                // The deviation is computed by PilingUtils.distance
                                                // from the known point's X and Y and the measured X0
                                                // and Y0; Z is not included.
                                                double deviation = PilingUtils.distance(
                                                        Double.valueOf(point.getX()),
                                                        Double.valueOf(point.getY()),
                                                        data.getX0(),
                                                        data.getY0()
                                                );
                                                data.setDeviation(deviation);
                                                break;
                                            }
                                        }
                                    }
                                    response.setSuccess(true);
                                } else {
                                    response.setDescriptor(json.getString("desc"));
                                }
                            } else {
                                response.setDescriptor(context
                                        .getString(R.string.cannot_connection_server));
                            }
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
            isRequesting = false;
            // The task can finish after the fragment is detached, so views and resources are
            // touched only while it is added.
            if (!isAdded()) {
                return;
            }
            if (result.isSuccess()) {
                loadingLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                // The button label is set from the just-loaded offsets, so it offers to close
                // correction when any offset is non-zero.
                if (isOpenCorrect()) {
                    switchButton.setText(getString(R.string.close_Amend));
                } else {
                    switchButton.setText(getString(R.string.oppen_Amend));
                }
                // Only the empty view is shown when no known point had a non-zero number.
                if (verifyKnownPointList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
            } else {
                toast(result.getDescriptor());
                listView.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                // Hiding the spinner and changing the text turns the loading area into the reload
                // prompt that onClick handles.
                loadingProgressBar.setVisibility(View.GONE);
                loadingTextView.setText(R.string.click_reload);
            }
        }

    }

    /**
     * Saves one measurement: params are X, Y and Z, in that order, from the measurement activity.
     * On success, every entry with the selected number gets the coordinates and a recomputed
     * deviation.
     */
    class SaveGivenPointTask extends AsyncTask<Double, String, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(getString(R.string.saving), true);
        }

        @Override
        protected Response doInBackground(Double... params) {
            Response response = new Response();
            try {
                response.setSuccess(false);
                if (NetworkUtils.isNetworkConnected(context)) {
                    // Waits one second before sending the request.
                    Thread.sleep(1000);
                    String result = HttpGivenPointService.addGivenPoint(project.getId(),
                            selectedPointNo,
                            params[0], params[1], params[2]);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        if (json.optInt("code") == 2) {
                            for (GivenPointObject temp : verifyKnownPointList) {
                                if (selectedPointNo.equals(temp.getNo())) {
                                    temp.setX0(params[0]);
                                    temp.setY0(params[1]);
                                    temp.setZ0(params[2]);
                                    temp.setGivenTest(true);
                                    KnownPoint knownPoint = getKnowPoint(Integer.parseInt(selectedPointNo));
                                    double deviation = PilingUtils.distance(
                                            Double.valueOf(knownPoint.getX()),
                                            Double.valueOf(knownPoint.getY()),
                                            temp.getX0(),
                                            temp.getY0()
                                    );
                                    temp.setDeviation(deviation);
                                }
                            }
                            response.setSuccess(true);
                        } else {
                            // When the code is not 2, the server's "result" field is used as the
                            // error text; if no reply arrives, no text is set and the response
                            // stays unsuccessful.
                            response.setDescriptor(json.getString("result"));
                        }
                    }
                } else {
                    response.setDescriptor(getString(R.string.network_poor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            if (isAdded()) {
                if (result.isSuccess()) {
                    toast(getString(R.string.save_success));
                    adapter.notifyDataSetChanged();
                } else {
                    toast(result.getDescriptor());
                }
            }
        }

    }

    /**
     * Sends the X, Y and Z offsets in params, with zeros meaning correction off, and on success
     * copies them into `parameter`, so isOpenCorrect reports the new state.
     */
    class SaveOffsetTask extends AsyncTask<Double, String, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Checked before the update, so when correction is on, the message describes closing
            // it.
            if (isOpenCorrect()) {
                // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
                getDefaultProgressDialog(getString(R.string.closeing), false);
            } else {
                getDefaultProgressDialog(getString(R.string.opening), false);
            }
        }

        @Override
        protected Response doInBackground(Double... params) {
            Response response = new Response();
            try {
                response.setSuccess(false);
                if (NetworkUtils.isNetworkConnected(context)) {
                    String result = HttpGivenPointService.updateGivenPoint(project.getId(),
                            params[0], params[1], params[2]);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        if (json.optInt("code") == 2) {
                            parameter.setOffsetX0(params[0]);
                            parameter.setOffsetY0(params[1]);
                            parameter.setOffsetZ0(params[2]);
                            response.setSuccess(true);
                        } else {
                            response.setDescriptor(json.getString("result"));
                        }
                    }
                } else {
                    response.setDescriptor(getString(R.string.network_poor));
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            if (isAdded()) {
                if (result.isSuccess()) {
                    // Checked after doInBackground has written the new offsets, so non-zero
                    // offsets mean correction was just turned on.
                    if (isOpenCorrect()) {
                        switchButton.setText(getString(R.string.close_Amend));
                        toast(getString(R.string.open_success));
                    } else {
                        switchButton.setText(getString(R.string.oppen_Amend));
                        toast(getString(R.string.close_success));
                    }
                } else {
                    toast(result.getDescriptor());
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 36 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 36) {
            // Missing extras default to 0, and the values are saved against the entry chosen
            // before the measurement started.
            Double x = data.getDoubleExtra("x", 0d);
            Double y = data.getDoubleExtra("y", 0d);
            Double z = data.getDoubleExtra("z", 0d);
            new SaveGivenPointTask().execute(x, y, z);
        }
    }

    /**
     * Uploads the current pole height; the response is built but onPostExecute does nothing with
     * it.
     */
    private class StaffHightTask extends AsyncTask<String, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(String... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    // The upload reads the field when it runs, which is after the dialog has
                    // already set it.
                    String result = HttpUserService.savePoleHight(Config.getUserId(context),
                            Config.getToken(context), staffHight);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            response.setSuccess(true);
                        } else {
                            // When the code is not 2, the server's "result" field is kept as the
                            // error text, though nothing reads it.
                            response.setDescriptor(obj.getString("result"));
                        }
                    } else {
                        response.setDescriptor(context
                                .getString(R.string.cannot_connection_server));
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
        }

    }

}

/*
 * Shows a project's pile positions on a plane view, labelling finished piles with end date, length
 * and deviation, and lets the user bookmark the chart or have it mailed. LoadingTask asks the
 * server for positions changed since the stored update time and merges them into PositionDB. It
 * then rebuilds the list from the database and computes a direction angle for each finished pile
 * before showData draws them; without network it draws from the database alone. Bookmark state is
 * fetched in onCreate and toggled through dialogs whose worker threads report to myHandler by
 * message code. isRequesting, the timeout runnable and the dialog field are shared by these paths,
 * so a load or bookmark result arriving after the timeout has fired is dropped.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.CachePosition;
import com.garrivik.bean.Config;
import com.garrivik.bean.PilePosition;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.planeview.ComplatedPlaneView;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 名称：已完成打桩图形
 *
 */
public class CompletedGraphicFragment extends BaseFragment implements android.view.View.OnClickListener
{
  private static final String TAG = CompletedGraphicFragment.class.getSimpleName();
  private LinearLayout layout01;
  private ComplatedPlaneView planeView;
  /**左上角的按钮  */
  private Button leftButton;
  /**中间的文本 */
  private TextView title;
  /**右上角的按钮  */
  private Button rightButton;
  /**收藏按钮 */
  private Button secondRightButton;
  private LinearLayout loadingLayout;
  /**
   * Doubles as the reload control: showLoadFailure turns its text into a reload prompt and onClick
   * restarts LoadingTask from it.
   */
  private TextView loadingTextView;
  private ProgressBar loadingProgressBar;
  private PositionDB positionDB;
  private Project project;
  
  /** 是否正在请求数据 */
  private boolean isRequesting = false;
  /**
   * Positions for the current project. LoadingTask replaces the contents on a background thread
   * and showData reads them on the UI thread. The field outlives the view, so a re-created view
   * can redraw without fetching again.
   */
  private List<PilePosition> list = new ArrayList<PilePosition>();
  
  private Controller controller;
  /** 是否加载了桩坐标*/
  private boolean isLoadedPilePosition = true;
  /** 收藏状态: 0|1*/
  private String collectsStatus = null;
  
  /**新建一个打桩图形的Fragment
   * @param project 项目
   * @return
   */
  public static CompletedGraphicFragment newInstance(Project project)
  {
    // The project travels in the argument bundle as a Serializable, so onCreate can read it back,
    // including when the system re-creates the fragment.
    CompletedGraphicFragment fragment = new CompletedGraphicFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("project", project);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    context = getActivity();
    // Relies on the bundle built by newInstance; without it getArguments() or project is null and
    // the requests below fail.
    project = (Project)getArguments().getSerializable("project");
    controller = Controller.getController(context);
    positionDB = new PositionDB(context);
    
    // Starts fetching bookmark state before any view exists. The result is applied only while the
    // fragment is added, and the button appears only once the positions are loaded too.
    new GetCollectTask().execute();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_completed_graphic, container, false);
    leftButton = (Button)view.findViewById(R.id.leftButton);
    rightButton = (Button)view.findViewById(R.id.rightButton);
    secondRightButton = (Button) view.findViewById(R.id.secondRightButton);
    // Starts with the not-bookmarked icon; showCollectStatus swaps it once both the state and the
    // positions are known.
    secondRightButton.setBackgroundResource(R.drawable.collect_normal);
    rightButton.setBackgroundResource(R.drawable.send_mail_icon);
    title = (TextView)view.findViewById(R.id.title);
    title.setText(context.getString(R.string.deviation_chart_pile));
    loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);
    loadingTextView = (TextView)view.findViewById(R.id.loadingTextView);
    loadingProgressBar = (ProgressBar)view.findViewById(R.id.loadingProgressBar);
    planeView = (ComplatedPlaneView) view.findViewById(R.id.planeView);
    layout01 = (LinearLayout) view.findViewById(R.id.layout01);
    
    setListener();
    
    // If positions were already loaded, the re-created view is redrawn from them straight away
    // instead of reloading.
    if (list.size() == 0)
    {
      new LoadingTask().execute();
    }
    else
    {
      showData();
    }
    
    view.setOnTouchListener(this);
    return view;
  }
  
  /** 设置监听器
   * 
   */
  private void setListener()
  {
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    secondRightButton.setOnClickListener(this);
    loadingTextView.setOnClickListener(this);
  }
  
  /** 显示加载中的图像
   * 
   */
  private void showLoading()
  {
    loadingTextView.setText(R.string.loading);
    loadingProgressBar.setVisibility(View.VISIBLE);
    loadingLayout.setVisibility(View.VISIBLE);
  }
  
  /** 显示没有数据
   * 
   */
  private void showNoData()
  {
    // Used when a load succeeds with zero positions: hides the loading area and reveals layout01
    // instead of the plane view.
    loadingLayout.setVisibility(View.GONE);
    layout01.setVisibility(View.VISIBLE);
  }
  
  /** 显示加载失败
   * 
   */
  private void showLoadFailure()
  {
    // Keeps the loading area visible but hides the spinner; the reload text is then clickable
    // through onClick.
    loadingProgressBar.setVisibility(View.GONE);
    loadingTextView.setText(R.string.click_reload);
    loadingLayout.setVisibility(View.VISIBLE);
  }

  /** 显示数据
   * 
   */
  private void showData()
  {
    loadingLayout.setVisibility(View.GONE);
    planeView.setVisibility(View.VISIBLE);
    
    for (PilePosition temp : list)
    {
      // Status "2" marks a finished pile, drawn with labels; any other status is drawn as a plain
      // pile with its numeric status.
      if("2".equals(temp.getStatus()))
      {
        // The end time goes through milliseconds to a month-day label.
        String timeStr = TimeUtils.toMMDD(TimeUtils.toMilliseconds(temp.getEndTime()));
        // Length is rounded to whole units, e.g. "12.6" becomes "13"; a non-numeric length throws
        // NumberFormatException out of showData.
        String lenStr = String.format("%.0f", Double.parseDouble(temp.getLen()));
        // Deviation is scaled by 1000 and rounded, e.g. "0.0234" gives 23.4 and is shown as "23".
        String deviationStr = String.format("%.0f", Double.parseDouble(temp.getDeviation()) * 1000);
        // The angle is set by LoadingTask when the server answered; it is NaN when sx or sy was
        // empty.
        planeView.addComplatedPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), timeStr, lenStr, deviationStr, temp.getDeviationAngle());
      }
      else
      {
        // A status that isn't an integer is logged and drawn as status 0.
        int status = 0;
        try
        {
          status = Integer.parseInt(temp.getStatus());
        }
        catch (NumberFormatException e)
        {
          e.printStackTrace();
        }
        planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), status);
      }
    }
    
    // Centering happens only after every pile is added, so the view can fit all of them.
    planeView.moveToCenter();
    isLoadedPilePosition = true;
    // Mailing is offered only once data has been drawn. The bookmark button shows here if
    // GetCollectTask has already finished.
    rightButton.setVisibility(View.VISIBLE);
    showCollectStatus();
  }
  
  /** 显示收藏的样式
   * 
   */
  private void showCollectStatus()
  {
    // Does nothing until the list is non-empty and the state is known, so whichever of showData or
    // GetCollectTask finishes last reveals the button. "0" means bookmarked and shows the filled
    // icon; any other value shows the empty one.
    if (list.size() > 0 && collectsStatus != null)
    {
      if ("0".equals(collectsStatus))
      {
        secondRightButton.setBackgroundResource(R.drawable.collected_normal);
      }
      else
      {
        secondRightButton.setBackgroundResource(R.drawable.collect_normal);
      }
      secondRightButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  /** 监听器
   * 
   */
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.rightButton: // 发送偏差图
        showSendMailDialog();
        break;
        
      case R.id.leftButton: // 返回
        getActivity().getSupportFragmentManager().popBackStack();
        break;
        
      case R.id.loadingTextView: // 重新加载
        // Ignored while a load or bookmark request is running, so two LoadingTasks can't overlap.
        if (!isRequesting)
        {
          new LoadingTask().execute();
        }
        break;

      case R.id.secondRightButton: // 收藏或取消收藏
        // The current state picks the action: "0" asks to remove the bookmark; any other value
        // asks to add one.
        if ("0".equals(collectsStatus))
        {
          canleCollectionDialog();
        }
        else
        {
          showCollectionDialog();
        }
        break;
    }
  }
  
  ProgressDialog dialog;
  /** 获取默认的进度条
   * @param msg 文本信息
   */
  private void getDefaultProgressDialog(String msg, boolean cancelable)
  {
    // Overwrites the field, so dismissProgressDialog can close only the most recently created
    // dialog.
    dialog = new ProgressDialog(context); 
  	dialog.setMessage(msg);
    dialog.setCancelable(cancelable);
    dialog.setCanceledOnTouchOutside(false);
    // Cancelling clears isRequesting. A pending bookmark thread then skips its message, and
    // LoadingTask.onPostExecute skips its update.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
  
  		@Override
  		public void onCancel(DialogInterface dialog)
  		{
  		  isRequesting = false;
  		}
  	});
  	dialog.show();
  }
  
  /** 隐藏进度条对话框
   * 
   */
  private boolean dismissProgressDialog()
  {
    // Returns true only when a dialog was held and dismissed; SendingMailTask uses this to decide
    // whether to report its result.
    boolean result = false;
  	if (dialog != null)
  	{
  		dialog.dismiss();
  		dialog = null;
  		result = true;
  	}
  	return result;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  /** 显示收藏的对话框
   * 
   */
  private void showCollectionDialog()
  {
    CustomDialog.Builder builder = new CustomDialog.Builder(context);
    builder.setTitle(R.string.tip);
    builder.setMessage(R.string.collect_tip);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        collectionData();
      }
    });
    builder.show();
  }
  
  /** 收藏
   * 
   */
  private void collectionData()
  {
    // Without network, message 1000 is sent at once and nothing is requested.
    if (NetworkUtils.isNetworkConnected(context))
    {
      isRequesting = true;
      getDefaultProgressDialog(getString(R.string.collectioning), false);
      // Posts the shared timeout on myHandler with a 30 second delay; myHandler removes it when
      // any message is dispatched.
      myHandler.postDelayed(timeout, 30000L);
      new Thread()
      {
        @Override
        public void run()
        {
          super.run();
          // The message defaults to code 1004 with a cannot-connect text, which is what gets sent
          // when the server returns null.
          Message msg = new Message();
          msg.what = 1004;
          msg.obj = getString(R.string.cannot_connection_server);
          try
          {
            Thread.sleep(1000);
            // Action "0" adds the bookmark for this user. The item is named by the project name
            // plus the chart title, with type "1" and the project id.
            String result = HttpCollectionService.addOrDellete("0", Config.getUserId(context)
                , project.getName() + getString(R.string.deviation_chart_pile), "1", project.getId(), "");
            if (result != null)
            {
              JSONObject obj = new JSONObject(result);
              // Code 2 is success. The state becomes "0" on this worker thread before the message
              // reaches the UI, and the server's result text is shown.
              if (obj.getInt("code") == 2)
              {
                msg.obj = obj.getString("result");
                msg.what = COLLECTION_SUCCESS;
                collectsStatus = "0";
                
              }
              else
              {
                msg.obj = obj.getString("result");
                msg.what = 1004;
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
            // Any failure, malformed JSON included, becomes code 1002 carrying the Exception
            // itself; myHandler appends its message to the toast.
            msg.obj = e;
            msg.what = 1002;
          }
          // If the timeout fired first, isRequesting is already false and no message is sent,
          // though collectsStatus may already have changed.
          if (isRequesting)
          {
            myHandler.sendMessage(msg);
          }
        }
      }.start();
    }
    else
    {
      myHandler.sendEmptyMessage(1000);
    }
  }
  /**
   * Message codes for bookmark results, handled by myHandler's switch next to codes 1000 to 1004.
   */
  private static final int COLLECTION_SUCCESS = 2;
  private static final int CANCLE_COLLECTION_SUCCESS = 3;
  
  /** 取消收藏对话框
   * 
   */
  private void canleCollectionDialog()
  {
    CustomDialog.Builder builder = new CustomDialog.Builder(context);
    builder.setTitle(R.string.tip);
    builder.setMessage(R.string.canle_collect);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        cancleCollectionData();
      }
    });
    builder.show();
  }
  
  /** 取消收藏
   * 
   */
  private void cancleCollectionData()
  {
    if (NetworkUtils.isNetworkConnected(context))
    {
      isRequesting = true;
      getDefaultProgressDialog(getString(R.string.canceling), false);
      myHandler.postDelayed(timeout, 30000L);
      new Thread()
      {
        @Override
        public void run()
        {
          super.run();
          Message msg = new Message();
          msg.what = 1004;
          msg.obj = getString(R.string.cannot_connection_server);
          try
          {
            Thread.sleep(1000);
            // Same request as collectionData, but action "1" removes the bookmark; on code 2 the
            // state becomes "1".
            String result = HttpCollectionService.addOrDellete("1", Config.getUserId(context)
                , project.getName() + getString(R.string.deviation_chart_pile), "1", project.getId(), "");
            if (result != null)
            {
              JSONObject obj = new JSONObject(result);
              if (obj.getInt("code") == 2)
              {
                msg.obj = obj.getString("result");
                msg.what = CANCLE_COLLECTION_SUCCESS;
                collectsStatus = "1";
              }
              else
              {
                msg.obj = obj.getString("result");
                msg.what = 1004;
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
            msg.obj = e;
            msg.what = 1002;
          }
          if (isRequesting)
          {
            myHandler.sendMessage(msg);
          }
        }
      }.start();
    }
    else
    {
      myHandler.sendEmptyMessage(1000);
    }
  }
  
  /**
   * Asks for confirmation, then starts SendingMailTask; the cancel button just closes the dialog.
   */
  private void showSendMailDialog()
  {
    CustomDialog.Builder builder = new CustomDialog.Builder(context);
    builder.setTitle(R.string.tip);
    builder.setMessage(R.string.send_mail_tip);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        new SendingMailTask().execute();
      }
    });
    builder.show();
  }
  
  /** 获取收藏状态
   * 
   */
  private class GetCollectTask extends AsyncTask<String, Integer, Response>
  {

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected Response doInBackground(String... params)
    {
      Response response = new Response();
      response.setSuccess(false);
      if (NetworkUtils.isNetworkConnected(context))
      {
        try
        {
          // Code 2 means the chart is bookmarked and stores "0"; any other code stores "1". A null
          // reply or an exception leaves collectsStatus null, so the button stays hidden.
          String result = HttpCollectionService.getstate(Config.getUserId(context), "1", project.getId());
          if (result != null)
          {
            JSONObject obj = new JSONObject(result);
            if (obj.getInt("code") == 2)
            {
              collectsStatus = "0";
            }
            else
            {
              collectsStatus = "1";
            }
            response.setDescriptor(obj.getString("result"));
            response.setSuccess(true);
          }
          else
          {
            response.setDescriptor(context.getString(R.string.cannot_connection_server));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
        }
      }
      else
      {
        response.setDescriptor(context.getString(R.string.network_poor));
      }
      return response;
    }

    @Override
    protected void onPostExecute(Response result)
    {
      super.onPostExecute(result);
      // The task can finish after the fragment is removed, so UI updates are skipped then.
      if (isAdded()) // 如果该fragment还在
      {
        if (result.isSuccess())
        {
          showCollectStatus();
        }
      }
    }
  }
  
  /** 发送邮件
   * 
   */
  private class SendingMailTask extends AsyncTask<String, Integer, Response>
  {

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Cancelable, unlike the bookmark dialogs; cancelling clears isRequesting but doesn't stop
      // the request.
      getDefaultProgressDialog(getString(R.string.mail_sending), true);
    }

    @Override
    protected Response doInBackground(String... params)
    {
      Response response = new Response();
      response.setSuccess(false);
      if (NetworkUtils.isNetworkConnected(context))
      {
        try
        {
          // Sends the part id when the project is a part, otherwise "-1".
          String result = HttpPositionService.sendPositionDeviation2(Config.getUserId(context), Config.getToken(context), project.getId(), project.isPart() ? project.getPartId() : "-1");
          if (result != null)
          {
            JSONObject obj = new JSONObject(result);
            if (obj.getInt("code") == 2)
            {
              response.setSuccess(true);
            }
            // The server's text is reported whether or not the code was 2.
            response.setDescriptor(obj.getString("result"));
          }
          else
          {
            response.setDescriptor(context.getString(R.string.cannot_connection_server));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
        }
      }
      else
      {
        response.setDescriptor(context.getString(R.string.network_poor));
      }
      return response;
    }

    @Override
    protected void onPostExecute(Response result)
    {
      super.onPostExecute(result);
      if (isAdded()) // 如果该fragment还在
      {
        // The result is toasted only if a dialog was still held to dismiss.
        if (dismissProgressDialog()) // 如果摧毁成功
        {
          if (result.isSuccess())
          {
          }
          toast(result.getDescriptor());
        }
      }
    }
  }
  
  /** 加载数据
   * 
   */
  private class LoadingTask extends AsyncTask<Void, Integer, Response>
  {

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Marks the request as running and posts the shared timeout on handler with a 45 second
      // delay; onPostExecute removes it.
      isRequesting = true;
      showLoading();
      handler.postDelayed(timeout, 45000L);
    }

    @Override
    protected Response doInBackground(Void... params)
    {
      Response response = new Response();
      response.setSuccess(false);
      if (NetworkUtils.isNetworkConnected(context))
      {
        // Incremental load: only positions updated since the time stored for this project are
        // requested.
        String updateTime = CachePosition.getUpdateTime(context, project.getId());
        // The next update time is taken before the request is sent, with getErrorTime() added to
        // the local clock. Changes made on the server while the request runs then fall after it
        // and come back on the next load.
        String queryTime = TimeUtils.fromMilliseconds(System.currentTimeMillis()
            + Controller.getController(context).getClientContext().getErrorTime());
        try
        {
          String result = HttpPositionService.listByUpdateTime(Config.getUserId(context)
              , Config.getToken(context), project.getId(), updateTime);
          if (result != null)
          {
            JSONObject obj = new JSONObject(result);
            if (obj.getInt("code") == 2)
            {
              List<PilePosition> tempList = new ArrayList<PilePosition>();
              JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
              for (int i = 0; i < resArray.length(); i++)
              {
                JSONObject resObj = resArray.getJSONObject(i);
                
                PilePosition data = new PilePosition();
                data.setProjectId(project.getId());
                data.setId(resObj.getInt("id"));
                data.setPile_no(resObj.getString("no"));
                data.setStatus(resObj.getString("status"));
                data.setStartTime(resObj.getString("startTime"));
                data.setEndTime(resObj.getString("endTime"));
                data.setLen(resObj.getString("len"));
                data.setDeviation(resObj.getString("deviation"));
                data.setDescription(resObj.getString("description"));
                data.setMachineId(resObj.getString("pileDriverId"));
                
                data.setX(resObj.getString("x"));
                data.setY(resObj.getString("y"));
                data.setZ(resObj.getString("z"));
                data.setNx(resObj.getString("nx"));
                data.setNy(resObj.getString("ny"));
                data.setNz(resObj.getString("nz"));
                data.setSx(resObj.getString("sx"));
                data.setSy(resObj.getString("sy"));
                data.setSz(resObj.getString("sz"));
                data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
                
                // Status "-1" marks a deleted position, which is removed from the database rather
                // than saved.
                if ("-1".equals(data.getStatus()))
                {
                  positionDB.delete(data.getProjectId(), data.getPile_no());
                }
                else
                {
                  tempList.add(data);
                }
              }
              // Changed records are merged into the database, then the list is rebuilt from it. It
              // therefore holds every stored position for the project, not just the changed ones.
              positionDB.saveAll(tempList);
              list.clear();
              list.addAll(positionDB.getAll(project.getId()));
              // The update time is stored only after the save succeeded; an exception before this
              // point leaves the old time, so the same range is requested again.
              CachePosition.setUpdateTime(context, project.getId(), queryTime);
              
              for(PilePosition data : list)
              {
                // Finished piles get the direction angle from (x, y) to (sx, sy); it stays NaN
                // when either sx or sy is empty.
                if(String.valueOf(2).equals(data.getStatus()))
                {
                  double angle = Double.NaN;
                  if(!TextUtils.isEmpty(data.getSx()) && !TextUtils.isEmpty(data.getSy()))
                  {
                    angle = PilingUtils.directionAngle(Double.parseDouble(data.getX()), Double.parseDouble(data.getY()), Double.parseDouble(data.getSx()), Double.parseDouble(data.getSy()));
                  }
                  data.setDeviationAngle(angle);
                }
              }
              response.setSuccess(true);
            }
            else
            {
              // Failure text is read from "desc", unlike the "result" key used elsewhere.
              response.setDescriptor(obj.getString("desc"));
            }
          }
          else
          {
            response.setDescriptor(context.getString(R.string.cannot_connection_server));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
        }
      }
      else
      {
        // Offline, the database copy is used and counted as success; an empty database leads to
        // the no-data view.
        list.clear();
        list.addAll(positionDB.getAll(project.getId()));
        response.setSuccess(true);
      }
      return response;
    }

    @Override
    protected void onPostExecute(Response result)
    {
      super.onPostExecute(result);
      // Skips everything if the timeout or a cancelled dialog already cleared isRequesting, even
      // though the list has been replaced.
      if (isRequesting)
      {
        isRequesting = false;
        handler.removeCallbacks(timeout);
        if (isAdded()) // 如果该fragment还在
        {
          if (result.isSuccess())
          {
            if (list.size() == 0)
            {
              showNoData();
            }
            else
            {
              showData();
            }
          }
          else
          {
            toast(result.getDescriptor());
            showLoadFailure();
          }
        }
      }
    }
  }
  
  /**
   * Carries only LoadingTask's timeout; bookmark requests post theirs on myHandler.
   */
  private Handler handler = new Handler();
  /**
   * Shared by loads, posted on handler, and bookmark requests, posted on myHandler. It acts only
   * while a request is still running: it ends the request, toasts a timeout and shows the reload
   * prompt.
   */
  private final Runnable timeout = new Runnable()
  {
    
    @Override
    public void run()
    {
      if (isRequesting)
      {
        isRequesting = false;
        toast(R.string.connection_timeout);
        showLoadFailure();
      }
    }
  };
  /**
   * Receives bookmark results and the no-network message on the thread that created the fragment.
   */
  private final Handler myHandler = new Handler()
  {
    @Override
    public void dispatchMessage(Message msg)
    {
      super.dispatchMessage(msg);
      // Every message cancels the pending timeout and closes the progress dialog first, even when
      // the fragment is no longer added.
      removeCallbacks(timeout);
      dismissProgressDialog();
      if (isAdded()) // 如果该fragment还在
      {
        switch (msg.what)
        {
          case 1000: // 没有网络
            toast(getString(R.string.no_connection));
            break;
          case 1001: // 超时
            if (isRequesting)
            {
              toast(getString(R.string.connection_timeout));
            }
            break;
          case 1002: // 异常
          case 1003:
            // Codes 1002 and 1003 must carry an Exception in obj, or the cast fails.
            toast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
            break;
          case 1004: // 服务器返回的提示
            if (msg.obj != null)
            {
              toast((String)msg.obj);
            }
            break;
          
          case COLLECTION_SUCCESS: // 收藏成功
            if (msg.obj != null)
            {
              toast((String)msg.obj);
              showCollectStatus();
            }
            break;
          
          case CANCLE_COLLECTION_SUCCESS: // 取消收藏
            if (msg.obj != null)
            {
              toast(getString(R.string.cancel_success));
              showCollectStatus();
            }
            break;
        }
        // isRequesting is cleared only when the fragment is still added.
        isRequesting = false;
      }
    }
  };
}

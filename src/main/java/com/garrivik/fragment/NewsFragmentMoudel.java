/*
 * Shows one type of news as a paged, pull-to-refresh list, with a carousel of hot items at the top
 * that scrolls by itself. The type and user id come in through the arguments bundle from
 * newInstance. onCreate builds the list adapter over newsObjectList, and onCreateView wires the
 * views and either starts the first loads or redraws data it already holds. HttpTask fetches one
 * page off the main thread and appends it on the main thread, then moves the page counter on.
 * HttpTaskGetHot fills hotList, and hotHandler then rebuilds the carousel pages. Between onStart
 * and onStop a scheduled ScrollTask turns the carousel one page every two seconds through handler.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.adapter.NewsListAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.NewsHotObject;
import com.garrivik.bean.NewsObject;
import com.garrivik.bean.Response;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：新闻模块化
 */
public class NewsFragmentMoudel extends BaseFragment {

    /**
     * Set in onCreateView and used by HttpTask for its network check.
     */
    private Context thisContext;
    private String userId;//用户id
    private String newsType;//要显示的新闻类型
    /**
     * Rebuilt by initHotImages in the same order as hotList and hotViewList, so a pager position
     * indexes all three alike.
     */
    private String[] hotTitles;//新闻标题  --热点
    private TextView hotTitle;//新闻标题  --热点
    private PullToRefreshListview listView;//新闻列表。
    private NewsListAdapter adapter;//适配器
    private FrameLayout hotLayout;//热点区域。
    private ViewPager hotView;//热点区域。
    private MyViewPagerAdapter hotAdapter;//热点区域。
    private View listViewTopView;//新闻列表头部。
    private LinearLayout footProgresLayout;//上拉加载更多。
    private LinearLayout progressLayout;//加载dialog。
    private LinearLayout noNewsLayout;//没有新闻。
    private List<View> dots;
    /**
     * Next page to request: it starts at 1, goes up by one after each successful response and is
     * reset to 1 on refresh. Load-more waits for page != 1, that is, until the first page has come
     * back.
     */
    private int page = 1;//页码
    private String size = "10";//页面长度
    /**
     * Last visible list position when a load-more starts, restored after it ends so the list does
     * not jump.
     */
    private int focusPosition = 0;//焦点
    /**
     * totalCount from the latest page response, written on the task's background thread; load-more
     * runs only while fewer rows than this are held.
     */
    private int newsAmount = 0;//同分类新闻总数量
    private int hotAmount = 0;
    private View footLayoutView;
    /**
     * Stops duplicate load-more requests: set just before an ACTION_UPLOAD task starts and cleared
     * in that task's onPostExecute. First loads and refreshes do not touch it.
     */
    boolean isRequesting = false;
    private ScheduledExecutorService scheduledExecutorService;
    ImageLoader imageLoader; // 图片加载类
    DisplayImageOptions options; // 设置图片显示的类
    /**
     * Moved on by ScrollTask modulo the page count and applied to the pager by handler.
     */
    private int currentItem = 0; //滚动图片的当前位置
    /**
     * Backing list of adapter, so it changes only on the main thread before notifyDataSetChanged.
     */
    private List<NewsObject> newsObjectList = new ArrayList<NewsObject>();
    private List<NewsHotObject> hotList = new ArrayList<NewsHotObject>();
    private List<View> hotViewList = new ArrayList<View>();
    /**
     * 接收滚动消息，切换热点图片
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hotView.setCurrentItem(currentItem);//切换当前显示的图片
        }

    };
    /**
     * Request kinds: LOAD is the first load with the full progress view, UPLOAD is load-more with
     * footer, focus restore and isRequesting, and DOWN is pull-to-refresh.
     */
    private int ACTION_LOAD = 101;
    private int ACTION_UPLOAD = 102;
    private int ACTION_DOWN = 103;

    /**
     * The keys "type" and "userId" are read back in onCreate; arguments survive the fragment being
     * re-created.
     */
    public static NewsFragmentMoudel newInstance(String type, String userId) {
        NewsFragmentMoudel fragment = new NewsFragmentMoudel();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("userId");
        newsType = getArguments().getString("type");
        // Built once per fragment instance over newsObjectList, so a later onCreateView can reuse
        // it and only notify it.
        adapter = new NewsListAdapter(getActivity(), newsObjectList);
        initImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_news_module, null);
        // Registers the fragment itself as touch listener for the whole root view.
        view.setOnTouchListener(this);
        initViewe(view);
        setListViewListsener();
        //如果是第一次加载   
        if (newsObjectList.size() == 0) {
            // Parameters are page, size and type, matching p[0], p[1] and p[2] in doInBackground.
            new HttpTask(ACTION_LOAD).execute(new String[]{String.valueOf(page), size, newsType});
            new HttpTaskGetHot().execute(new String[]{});
        } else {
            hotHandler.sendEmptyMessage(0);
            adapter.notifyDataSetChanged();
        }
        return view;
    }

    private void initViewe(View v) {
        //设置头部
        listViewTopView = getActivity().getLayoutInflater().inflate(R.layout.viewpager_top_trends, null);
        hotLayout = (FrameLayout) listViewTopView.findViewById(R.id.hotLayout);
        hotView = (ViewPager) listViewTopView.findViewById(R.id.viewPager);
        hotTitle = (TextView) listViewTopView.findViewById(R.id.titleTextView);
        dots = new ArrayList<View>();
        // Only two dots exist; initHotImages hides the second when fewer than two hot items
        // arrive.
        dots.add(listViewTopView.findViewById(R.id.v_dot0));
        dots.add(listViewTopView.findViewById(R.id.v_dot1));
        //设置加载更多
        footLayoutView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
        footProgresLayout = (LinearLayout) footLayoutView.findViewById(R.id.foot_progress);
        progressLayout = (LinearLayout) v.findViewById(R.id.progress_layout);
        noNewsLayout = (LinearLayout) v.findViewById(R.id.no_news);
        listView = (PullToRefreshListview) v.findViewById(R.id.listview);
        // Footer and hot header are added around the adapter, so list positions count the extra
        // header rows before the news rows and the footer after them.
        listView.addFooterView(footLayoutView);
        listView.setAdapter(adapter);
        listView.addHeaderView(listViewTopView);
        //设置默认view隐藏
        noNewsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        footProgresLayout.setVisibility(View.GONE);
        // Stays hidden until hotHandler first runs with hot data.
        listViewTopView.setVisibility(View.GONE);
        //设置头部滑动ViewPager。
        hotAdapter = new MyViewPagerAdapter();
        hotView.setAdapter(hotAdapter);
    }

    /**
     * 监听器
     */
    private void setListViewListsener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 列表前两项为下拉刷新头部和热点头部
                if (position - 2 >= 0 && position - 2 < newsObjectList.size()) {
                    // Example: tapping position 4 opens newsObjectList index 2; the size check
                    // keeps footer taps from opening anything.
                    WebviewActivity.jump(getActivity(), newsObjectList.get(position - 2).getNewsTitle(), newsObjectList.get(position - 2).getNewsUrl());
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //上拉加载更多。
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && absListView.getLastVisiblePosition() == absListView.getCount() - 1
                        && newsObjectList.size() < newsAmount //已加载的新闻<总新闻
                        && page != 1
                        && !isRequesting) {
                    // Load-more fires once scrolling stops with the last row (the footer) visible.
                    // Example: newsAmount 25, 10 rows held, page 2 and no request running starts
                    // page 2.
                    if (footProgresLayout != null) {
                        footProgresLayout.setVisibility(View.VISIBLE);
                    }
                    focusPosition = absListView.getLastVisiblePosition();
                    isRequesting = true;
                    new HttpTask(ACTION_UPLOAD).execute(new String[]{String.valueOf(page), size, newsType});
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Passes each scroll event on to the list's own onScroll, so its pull-to-refresh
                // handling still sees them.
                listView.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
                newsObjectList.clear();
                adapter.notifyDataSetChanged();
                footProgresLayout.setVisibility(View.GONE);
                // With page back at 1 the request fetches the first page, and a success then makes
                // page 2.
                page = 1;
                new HttpTask(ACTION_DOWN).execute(new String[]{String.valueOf(page), size, newsType});
            }
        });
        hotView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Page selected before, so its dot can be reset.
            private int oldPosition = 0;

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                hotTitle.setText(hotTitles[position]);
                // Only two dots exist, so positions from 2 up change no dot. Example: with three
                // items, going from page 1 to page 2 resets dot 1 and focuses none.
                if (oldPosition < dots.size())
                    dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
                if (position < dots.size())
                    dots.get(position).setBackgroundResource(R.drawable.dot_focused);
                oldPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 请求新闻
     */
    class HttpTask extends AsyncTask<String, String, Response> {
        /**
         * One of ACTION_LOAD, ACTION_UPLOAD or ACTION_DOWN.
         */
        int ACTION;
        /**
         * Filled in doInBackground and read only in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private List<NewsObject> loaded = new ArrayList<NewsObject>();

        public HttpTask(int ACTION) {
            this.ACTION = ACTION;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows the central progress view; refresh uses the pull header
            // and load-more the footer.
            if (ACTION == ACTION_LOAD) {
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
            if (noNewsLayout != null) {
                noNewsLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected Response doInBackground(String... p) {
            Response response = new Response();
            // When offline, the response keeps success false and carries the no_connection text.
            if (NetworkUtils.isNetworkConnected(thisContext)) {
                try {
                    String result = HttpNewsService.getNews(p[0], p[1], p[2]);
                    Log.e("result", result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    // Only code 2 counts as success; any other code, or a parse or network
                    // exception, gives the cannot_connection_server text with no rows.
                    if (code == 2) {
                        response.setSuccess(true);
                        JSONObject json = jsonObject.optJSONObject("result");
                        JSONArray dataArray = json.optJSONArray("data");
                        newsAmount = json.optInt("totalCount");
                        for (int index = 0; index < dataArray.length(); index++) {
                            JSONObject object = dataArray.getJSONObject(index);
                            NewsObject newsObject = new NewsObject();
                            newsObject.setNewsContent(object.optString("content"));
                            newsObject.setNewsId(object.optString("id"));
                            newsObject.setNewsUrl(object.optString("link"));
                            newsObject.setTime(object.optString("time"));
                            newsObject.setNewsTitle(object.optString("title"));
                            newsObject.setImageUrl(object.optString("url"));
                            // Rows carry the requested type, not a field from the response.
                            newsObject.setNewsType(p[2]);
                            // Rows are collected here and appended to the shared list on the main
                            // thread in onPostExecute. A refresh must clear newsObjectList before
                            // starting the task, or the new page 1 is added after the old rows.
                            loaded.add(newsObject);
                        }
                    } else {
                        response.setDescriptor(context.getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    response.setDescriptor(context.getString(R.string.cannot_connection_server));
                    e.printStackTrace();
                }
            } else {
                response.setDescriptor(context.getString(R.string.no_connection));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // Rows are appended and isRequesting cleared even when the fragment is no longer
            // attached, so the data and the guard stay right for a later view.
            newsObjectList.addAll(loaded);
            if (ACTION == ACTION_UPLOAD) {
                isRequesting = false;
            }
            // Everything below uses resources and views, so it is skipped once the fragment is
            // detached.
            if (!isAdded()) {
                return;
            }

            //隐藏进度条。
            listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
            adapter.notifyDataSetChanged();
            // With no rows the hot area is hidden and the empty notice shown, whatever the result.
            if (newsObjectList.size() == 0) {
                hotLayout.setVisibility(View.GONE);
                noNewsLayout.setVisibility(View.VISIBLE);
            } else {
                noNewsLayout.setVisibility(View.GONE);
                hotLayout.setVisibility(View.VISIBLE);
            }
            if (result.isSuccess()) {
                // Example: after a successful page 1, page becomes 2. The footer stays visible
                // while more remain (20 of 25) and goes INVISIBLE, keeping its space, at 25 of 25.
                page++;
                if (footProgresLayout != null) {
                    if (newsObjectList.size() < newsAmount) {
                        footProgresLayout.setVisibility(View.VISIBLE);
                    } else {
                        footProgresLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // On failure page is not moved on, so the next request asks for the same page
                // again.
                footProgresLayout.setVisibility(View.INVISIBLE);
                toast(result.getDescriptor());
            }
            if (progressLayout != null && progressLayout.getVisibility() != View.GONE) {
                progressLayout.setVisibility(View.GONE);
            }
            if (ACTION == ACTION_UPLOAD) {
                listView.requestFocus();
                // Brings back the position saved when load-more began.
                listView.setSelection(focusPosition);
            }
        }

    }

    /**
     * Runs on the main thread, from HttpTaskGetHot on success or from onCreateView over kept data.
     * It shows the header, rebuilds the page views and sets a new adapter so the pager reads the
     * new count.
     */
    Handler hotHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listViewTopView != null) {
                if (listViewTopView.getVisibility() == View.GONE) {
                    listViewTopView.setVisibility(View.VISIBLE);
                }
            }
            initHotImages();
            hotAdapter = new MyViewPagerAdapter();
            hotView.setAdapter(hotAdapter);
            hotAdapter.notifyDataSetChanged();
        }
    };


    /**
     * 请求热门新闻。
     */
    class HttpTaskGetHot extends AsyncTask<String, String, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(String... p) {
            Response response = new Response();
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpNewsService.getHotNewsActivity(newsType, "true");
                    Log.e("热点result", result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 2) {
                        response.setSuccess(true);
                        // Cleared only after a code-2 reply, so a failed request keeps the
                        // previous hot items.
                        hotList.clear();
                        JSONArray resultArray = jsonObject.optJSONArray("result");
                        for (int i = 0; i < resultArray.length(); i++) {
                            NewsHotObject hotObject = new NewsHotObject();
                            JSONObject object = resultArray.optJSONObject(i);
                            hotObject.setHotContent(object.optString("content"));
                            hotObject.setHotId(object.optString("id"));
                            hotObject.setHotImgUrl(object.optString("url"));
                            hotObject.setHotLink(object.optString("link"));
                            hotObject.setHotProvince(object.optString("province"));
                            hotObject.setHotTime(object.optString("time"));
                            hotObject.setHotTitle(object.optString("title"));
                            hotObject.setHotwriter(object.optString("writer"));
                            hotList.add(hotObject);
                        }
                    } else {
                        response.setDescriptor(context.getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    response.setDescriptor(context.getString(R.string.cannot_connection_server));
                    e.printStackTrace();
                }
            } else {
                response.setDescriptor(context.getString(R.string.no_connection));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            if (result.isSuccess()) {
                // A failed hot request changes nothing and shows no message.
                hotHandler.sendEmptyMessage(0);
            }
        }
    }


    /**
     * 初始化热点滚动图片
     */
    private void initHotImages() {
        // Building ImageViews needs an attached activity.
        if (!isAdded()) {
            return;
        }
        // Titles and views are rebuilt together, one per hot item, in hotList order.
        hotTitles = new String[hotList.size()];
        hotViewList.clear();
        for (int i = 0; i < hotList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The image path from the response is appended to a fixed base address and loaded
            // asynchronously with the stub, empty and failure images set in initImageLoader.
            imageLoader.displayImage("http://files.example/" + hotList.get(i).getHotImgUrl(), imageView, options);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hotViewList.add(imageView);
            hotTitles[i] = hotList.get(i).getHotTitle();
        }
        if (hotTitles.length > 0) {
            hotTitle.setText(hotTitles[0]);
        }
        // Example: one hot item hides the second dot; two or more show it.
        if (hotList.size() < 2) {
            dots.get(1).setVisibility(View.GONE);
        } else {
            dots.get(1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化图片加载器
     */
    private void initImageLoader() {
        // Shared ImageLoader instance; options give every failure or empty case the same default
        // drawable and cache images in memory and on disc.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()//
                .showStubImage(R.drawable.ic_default) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.ic_default)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.ic_default)// 设置图片加载或解码过程中发生错误时显示的图片
                .cacheInMemory()// 设置下载的图片缓存在内存中
                .cacheOnDisc() // 设置下载的图片缓存在SD卡中
                .build();
    }

    /**
     * 可见时开始自动滚动热点图片，不可见时停止。
     */
    @Override
    public void onStart() {
        // A new executor each time, since the one shut down in onStop cannot be reused. The first
        // tick comes after one second, then one every two seconds.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2, TimeUnit.SECONDS);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops further ticks; a tick already under way can still post one page change.
        scheduledExecutorService.shutdown();//关闭scrollTask;
        super.onStop();
    }

    /**
     * 定义滚动图片的任务
     */
    private class ScrollTask implements Runnable {
        public void run() {
            // The lock is taken only here, on the hotView object.
            synchronized (hotView) {
                if (hotViewList.size() == 0) {
                    return;
                }
                // Example: with three pages, currentItem 2 wraps to 0; with no pages nothing is
                // posted.
                currentItem = (currentItem + 1) % hotViewList.size(); //滚动图片位置累加
                // The page change itself runs on handler's thread, not the executor thread.
                handler.obtainMessage().sendToTarget(); //通过Handler切换图片
            }
        }

    }

    /**
     * 适配器。
     */
    private class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per view in hotViewList.
            return hotViewList == null ? 0 : hotViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view, as returned by instantiateItem.
            return view == o;
        }

        /**
         * Adds the prepared view for this position; the click listener captures the position to
         * open the matching hot item's title and link.
         */
        @Override
        public Object instantiateItem(View container, final int position) {
            ((ViewPager) container).addView(hotViewList.get(position));
            View view = hotViewList.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hotList.size() > 0) {
                        WebviewActivity.jump(getActivity(), hotList.get(position).getHotTitle(), hotList.get(position).getHotLink());
                    }
                }
            });
            return hotViewList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

}

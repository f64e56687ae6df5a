/*
 * Shows the sound files recorded at one collection point on a two-page swipe view, with the file
 * list on the first page and the point's details on the second. Each time the activity resumes,
 * getBundleInfo reads the intent extras, checks the user level (cached in MyApplication or
 * fetched) and starts the first list query; onResume then fills the details page from the global
 * point map. Query tasks report back through the On... listener methods, which parse Gson JSON
 * into RecordInfo lists: the first load builds the adapter, while load-more, pull refresh and date
 * queries change recordList in place. The static RecordListPostion and RecordListCount remember
 * where a file was opened so the list survives returning here. Remarks, follow and unfollow go to
 * the server on background threads through OkHttp.
 */
package com.example.soundproject;

import com.example.soundproject.SoundSockets.MessageTransmit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.example.soundproject.adapter.MyPagerAdapter;
import com.example.soundproject.adapter.SoundFileListAdapter;
import com.example.soundproject.commons.LogTool;
import com.example.soundproject.dialogs.CustomDateDialog;
import com.example.soundproject.entitys.BindUserTable;
import com.example.soundproject.entitys.RecordInfo;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.task.QueryListFileLoadMoreTask;
import com.example.soundproject.task.QueryListFileLoadSTimeTask;
import com.example.soundproject.task.QueryListFileRefeshTask;
import com.example.soundproject.task.QueryListFileTask;
import com.example.soundproject.task.QueryPointUserLevelTask;
import com.example.soundproject.view.CustomRecyclerView;
import com.example.soundproject.view.CustomViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RecordListActivity extends AppCompatActivity  implements
	CustomDateDialog.OnDateSetListener,SwipeRefreshLayout.OnRefreshListener,
	QueryListFileTask.OnQueryListFileListener,
	QueryListFileLoadSTimeTask.OnQueryListFileLoadSTimeListener,
	QueryListFileLoadMoreTask.OnQueryListFileLoadMoreListener,
	QueryListFileRefeshTask.OnQueryListFileRefeshListener,
	QueryPointUserLevelTask.OnQueryPointUserLevelListener,View.OnClickListener,
	SoundFileListAdapter.OnItemClickListener,SoundFileListAdapter.OnItemLongClickListener{

	private static final String TAG = "RecordListActivity";
	private TextView tv_DevWorkType,tv_soundpoint_name,tv_AcquisitionType,tv_soundpoint_Cycle,
			tv_soundpoint_Count,tv_soundpoint_Desc,tv_soundpoint_Position,tv_soundpoint_DevName,
			tv_listrecord_codetitle;
	private ImageView iv_nm_icon,iv_menu_lisen,iv_menu_history,iv_menu_querytime,iv_menu_curve,
			iv_menu_alarm,iv_mod_record,iv_menu_video;
	/**
	 * Rows shown by mAdapter. Only OnQueryListFile replaces this reference, and it then rebuilds
	 * the adapter. Every other callback clears or extends it in place and then calls
	 * notifyDataSetChanged.
	 */
	ArrayList<RecordInfo> recordList;
	String dev_title,SModifyDate,SoundPointImgSrc;

	/**
	 * Static, so it outlives this activity instance. onItemClick sets it to the opened row and
	 * onDestroy resets it. While it is above zero, OnQueryListFile keeps the current list instead
	 * of rebuilding it; row 0 counts the same as nothing opened.
	 */
	private static int RecordListPostion;
	/**
	 * Static list size saved when a file is opened. getBundleInfo requests this many files instead
	 * of the default 30, so the reload is as long as before.
	 */
	private static int RecordListCount;
	/**
	 * Minimum gap in milliseconds between accepted taps. The same lastClickTime is shared by the
	 * listen icon and list item taps, so a tap on one also blocks the other for a second.
	 */
	private static final int FAST_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0L;
	private String SoundPointCode,pointState;
	/**
	 * Static lock for load-more. LoadMoreFileList sets it and only OnQueryListFileLoadMore clears
	 * it, so at most one load-more request is outstanding.
	 */
	private static boolean LoadMoreFlag;
	private LinearLayout ll_lisen_video,lay_normalfile,ll_mod_record;
	private Button btn_listen;
	private SoundFileListAdapter mAdapter;
	private GridLayoutManager mLayoutManager;
	private CustomRecyclerView mRecyclerView;
	private SwipeRefreshLayout srl_dynamic;
	private TextView tv_title;
	/**
	 * Taken from the extras. modelNo is sent with the load-more, refresh and date queries and
	 * passed on to several target screens.
	 */
	private int healthValue,modelNo;

	private CustomViewPager viewPager;
	private ViewGroup viewGroup;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Page 0 holds the file list and its swipe-refresh layout; page 1 holds the point details.
	 */
	private ArrayList<View> viewList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);

		btn_listen=findViewById(R.id.btn_onlinelisten);
		btn_listen.setOnClickListener(this);
		tv_title = findViewById(R.id.tv_listrecord_title);
		tv_listrecord_codetitle=findViewById(R.id.tv_listrecord_codetitle);

		lay_normalfile=findViewById(R.id.lay_normalfile);
		iv_nm_icon=findViewById(R.id.iv_nm_icon);
		iv_nm_icon.setOnClickListener(this);
		iv_menu_lisen=findViewById(R.id.iv_menu_lisen);
		iv_menu_lisen.setOnClickListener(this);
		iv_menu_history=findViewById(R.id.iv_menu_history);
		iv_menu_history.setOnClickListener(this);
		iv_menu_curve=findViewById(R.id.iv_menu_curve);
		iv_menu_curve.setOnClickListener(this);
		iv_menu_alarm=findViewById(R.id.iv_menu_alarm);
		iv_menu_alarm.setOnClickListener(this);
		iv_menu_querytime=findViewById(R.id.iv_menu_querytime);
		iv_menu_querytime.setOnClickListener(this);
		iv_mod_record=findViewById(R.id.iv_mod_record);
		iv_mod_record.setOnClickListener(this);
		iv_menu_video=findViewById(R.id.iv_menu_video);
		iv_menu_video.setOnClickListener(this);

		ll_lisen_video=findViewById(R.id.ll_lisen_video);
		ll_mod_record=findViewById(R.id.ll_mod_record);

		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);

		// Both pages are inflated without a parent; MyPagerAdapter is what places them in the
		// pager.
		View view1 = LayoutInflater.from(this).inflate(R.layout.soundpoint_data_first,null);
		View view2 = LayoutInflater.from(this).inflate(R.layout.soundpoint_data_second,null);

		viewList = new ArrayList<>();
		viewList.add(view1);
		viewList.add(view2);

		// The list and the refresh layout are inside page 0, so they are looked up in view1 and
		// not in the activity layout.
		mRecyclerView = (CustomRecyclerView)view1.findViewById(R.id.my_recycler_view);
		srl_dynamic=(SwipeRefreshLayout)view1.findViewById(R.id.srl_dynamic);
		srl_dynamic.setOnRefreshListener(this);
		srl_dynamic.setColorSchemeResources(R.color.red, R.color.orange, R.color.green, R.color.blue);

		myPagerAdapter = new MyPagerAdapter(viewList);

		//缓存全部页面
		viewPager.setOffscreenPageLimit(viewList.size()-1);
		viewPager.setAdapter(myPagerAdapter);
		viewPager.addOnPageChangeListener(onPageChangeListener);

		// One dot per page, added in page order, so child i of viewGroup belongs to page i;
		// setImageBackground relies on this.
		for(int i=0;i<viewList.size();i++){
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10,10));

			//默认选中第一页
			if(i==0){
				imageView.setImageResource(R.drawable.icon_page_selector);
			}else{
				imageView.setImageResource(R.drawable.icon_page_normal);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin=5;
			layoutParams.rightMargin=5;

			viewGroup.addView(imageView, layoutParams);
		}
		tv_soundpoint_name = view2.findViewById(R.id.tv_soundpoint_name);
		tv_AcquisitionType = view2.findViewById(R.id.tv_AcquisitionType);
		tv_soundpoint_Cycle = view2.findViewById(R.id.tv_soundpoint_Cycle);
		tv_soundpoint_Count = view2.findViewById(R.id.tv_soundpoint_Count);
		tv_DevWorkType = view2.findViewById(R.id.tv_DevWorkType);
		tv_soundpoint_DevName=view2.findViewById(R.id.tv_soundpoint_DevName);
		tv_soundpoint_Position=view2.findViewById(R.id.tv_soundpoint_Position);
		tv_soundpoint_Desc=view2.findViewById(R.id.tv_soundpoint_Desc);
		// When scrolling stops with rows on screen, a load-more may start. If the adapter's
		// isFadeTips is false, it loads on any stop; if true, it loads only when the last visible
		// row is the last record. For example, with 30 records the last row must be position 29.
		// LoadMoreFlag drops repeats.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				GridLayoutManager manager=(GridLayoutManager) recyclerView.getLayoutManager();
				//获取最后一个可见的ItemPosition
				int lastVisibleItem = manager.findLastVisibleItemPosition();
				int visibleItemCount=recyclerView.getChildCount();

				if (newState==RecyclerView.SCROLL_STATE_IDLE&&visibleItemCount>0) {
					if(!mAdapter.isFadeTips()){
						LoadMoreFileList(SoundPointCode,"30");
					}
					//判断是否滚动到最后一行
					if (mAdapter.isFadeTips()&&lastVisibleItem==recordList.size()-1) {
						LoadMoreFileList(SoundPointCode,"30");
					}
				}
			}
		});
	}

	private ViewPager.OnPageChangeListener onPageChangeListener=new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			setImageBackground(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Resets every dot and marks only the one at the selected page. This assumes viewGroup has
	 * exactly viewList.size() dot children.
	 */
	private void setImageBackground(int selectItems){
		for(int i=0;i<viewList.size();i++){
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			imageView.setBackground(null);

			if(i==selectItems){
				imageView.setImageResource(R.drawable.icon_page_selector);
			}else{
				imageView.setImageResource(R.drawable.icon_page_normal);
			}
		}
	}

	/**
	 * Single-column grid. The adapter's third argument is true when the first load returned at
	 * least 30 files, the default page size. It must run after recordList is parsed, and before
	 * initView.
	 */
	private void initData(){
		mLayoutManager = new GridLayoutManager(this,1);
		mAdapter=new SoundFileListAdapter(recordList,this,recordList.size()>=30);
		mAdapter.setOnItemClickListener(this);
		mAdapter.setOnItemLongClickListener(this);
	}

	private void initView(){
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
	}


	/**
	 * Runs on every return to this screen, so the extras are read again and the list is queried
	 * again each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getBundleInfo();
		tv_title.setText(dev_title);

		MyApplication gApp= MyApplication.getInstance();
		// Looked up by the full point code. If the point is missing, the details page keeps its
		// inflated defaults.
		SoundPoint soundPoint=gApp.m_pointmap.get(SoundPointCode);
		if (soundPoint!=null){
			tv_soundpoint_name.setText(soundPoint.SoundPointName);
			String[] acquisitiontype = getResources().getStringArray(R.array.acquisitiontype);
			// AcquisitionType is used directly as a zero-based array index. DevWorkType is treated
			// as one-based, so a DevWorkType of 1 shows element 0 of devworktype.
			tv_AcquisitionType.setText(acquisitiontype[Integer.parseInt(soundPoint.AcquisitionType)]);
			tv_soundpoint_Cycle.setText(String.valueOf(soundPoint.AcquisitionCycle));
			tv_soundpoint_Count.setText(String.valueOf(soundPoint.AcquisitionCount));
			String[] devworktype = getResources().getStringArray(R.array.devworktype);
			tv_DevWorkType.setText(devworktype[Integer.parseInt(soundPoint.DevWorkType)-1]);

			// An empty device name, position or description is shown as "-".
			if (!TextUtils.isEmpty(soundPoint.SoundDevName)){
				tv_soundpoint_DevName.setText(soundPoint.SoundDevName);
			}else {
				tv_soundpoint_DevName.setText("-");
			}
			if (!TextUtils.isEmpty(soundPoint.SoundPointPosition)){
				tv_soundpoint_Position.setText(soundPoint.SoundPointPosition);
			}else {
				tv_soundpoint_Position.setText("-");
			}
			if (!TextUtils.isEmpty(soundPoint.SoundPointDesc)){
				tv_soundpoint_Desc.setText(soundPoint.SoundPointDesc);
			}else {
				tv_soundpoint_Desc.setText("-");
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the statics means the next launch loads the default 30 files and takes the
        // rebuild path in OnQueryListFile.
        RecordListPostion=0;
		RecordListCount=0;
    }

	/**
	 * Copies the launch extras into fields. The point code is read under the key "code", but this
	 * screen passes it onward as "pointcode".
	 */
	private void getBundleInfo(){
		Bundle bundle=getIntent().getExtras();
		dev_title=bundle.getString("title");
		SoundPointCode=bundle.getString("code");
		tv_listrecord_codetitle.setText(SoundPointCode);
		SoundPointImgSrc=bundle.getString("imagename");
		SModifyDate=bundle.getString("smodifydate");
		healthValue=bundle.getInt("healthValue");
		pointState=bundle.getString("pointState");
		modelNo=bundle.getInt("modelNo");
		bundle.getString("isnormalfilesflag");
		bundle.getString("isdenoisefileflag");

		ll_lisen_video.setVisibility(View.VISIBLE);

		MyApplication gApp=MyApplication.getInstance();
		// User levels are cached by the first nine characters of the point code.
		// onQueryPointUserLevel stores them under the GatheringModuleCode returned by the server,
		// so a later hit depends on the two being equal.
		if (!gApp.p_userlevelMap.containsKey(SoundPointCode.substring(0,9))){
			//查询固定设备下的采集点权限
			GetPointUserLevel(gApp.mInfoMap.get("phone"),SoundPointCode);
		}else {
			LoadViewByUserLevel(gApp.p_userlevelMap.get(SoundPointCode.substring(0,9)));
		}

		// For example, if 90 files were loaded when a row was opened, the query asks for 90. The
		// result is only applied when RecordListPostion is not above zero.
		if (RecordListCount>0){
			GetFileListData(SoundPointCode,String.valueOf(RecordListCount));
		}else {
			GetFileListData(SoundPointCode,"30");
		}

	}

	/**
	 * Each menu icon opens its own screen, passing the title and point code plus whatever extras
	 * that screen uses.
	 */
	@Override
	public void onClick(View view) {
		Intent i;
		Bundle bundle;
		switch (view.getId()){
			case R.id.iv_nm_icon: //查看关联的正常文件
				i=new Intent(RecordListActivity.this,NormalFileActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				bundle.putInt("modelNo",modelNo);
				i.putExtras(bundle);
				startActivity(i);
				break;
			case R.id.iv_menu_lisen: //点击实时监测
				// Throttled so that a double tap does not open two listening screens.
				if (System.currentTimeMillis()-lastClickTime >= FAST_CLICK_DELAY_TIME){
					i=new Intent(RecordListActivity.this,OnlineListenActivity.class);
					bundle=new Bundle();
					bundle.putString("pointcode", SoundPointCode);
					bundle.putString("pointtitle", dev_title);
					// These two values go straight onto the intent while the others go in the
					// bundle; putExtras merges both sets into the same extras.
					i.putExtra("imagename",SoundPointImgSrc);
					i.putExtra("smodifydate",SModifyDate);
					i.putExtras(bundle);
					startActivity(i);
					lastClickTime=System.currentTimeMillis();
				}
				break;
			case R.id.iv_menu_history: //查看采集点历史记录
				i=new Intent(RecordListActivity.this,PointHistoryActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				bundle.putInt("healthValue",healthValue);
				bundle.putString("pointState",pointState);
				bundle.putInt("modelNo",modelNo);
				i.putExtras(bundle);
				startActivity(i);
				break;
			case R.id.iv_menu_curve: //查看采集点关联的温度曲线
				i=new Intent(RecordListActivity.this,TempCurveActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				i.putExtras(bundle);
				startActivity(i);
				break;
			case R.id.iv_menu_alarm: //查看采集点关联的报警日志信息
				i=new Intent(RecordListActivity.this,WarningLogfileActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				bundle.putInt("modelNo",modelNo);
				i.putExtras(bundle);
				startActivity(i);
				break;
			case R.id.iv_menu_querytime:  //按日期查询文件
				// The date dialog starts at today. The chosen date comes back through onDateSet.
				final Calendar c = Calendar.getInstance();
				CustomDateDialog dialog = new CustomDateDialog(RecordListActivity.this);
				//设置日期简单的监听器
				dialog.setDate(c.get(Calendar.YEAR) , c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),RecordListActivity.this);
				dialog.show();

				break;
			case R.id.iv_mod_record:
				i=new Intent(RecordListActivity.this,ModelChangeActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				i.putExtras(bundle);
				startActivity(i);
				break;
			case R.id.iv_menu_video: //视频监控
				i=new Intent(RecordListActivity.this,VideoSurveillanceActivity.class);
				bundle=new Bundle();
				bundle.putString("title",dev_title);
				bundle.putString("pointcode",SoundPointCode);
				i.putExtras(bundle);
				startActivity(i);
				break;
			default:
				break;
		}
	}

	/**
	 * Top is the number of newest records to fetch, passed as a string. The answer arrives in
	 * OnQueryListFile.
	 */
	private void GetFileListData(String PointCode,String Top) {
		QueryListFileTask queryListFileTask=new QueryListFileTask();
		queryListFileTask.setOnQueryListFileListener(this);
		queryListFileTask.execute(PointCode,Top);
	}
	/**
	 * Arguments are the point code, the offset (the current list size, or 0 when the list is null
	 * or empty), the count and modelNo. With 30 files loaded, it asks for 30 more starting at 30.
	 */
	private void LoadMoreFileList(String PointCode,String Count) {
		//加锁，防止请求未结束前重复请求
		if (!LoadMoreFlag){
			LoadMoreFlag=true;
			QueryListFileLoadMoreTask queryListFileLoadMoreTask=new QueryListFileLoadMoreTask();
			queryListFileLoadMoreTask.setOnQueryListFileLoadMoreListener(this);
			queryListFileLoadMoreTask.execute(PointCode,recordList!=null&&recordList.size()>0?String.valueOf(recordList.size()):String.valueOf(0),Count,String.valueOf(modelNo));
		}
	}
	/**
	 * The current size is sent so the refresh re-fetches as many records as are shown; for
	 * example, 60 shown sends "60". The result replaces the list in OnQueryListFileRefesh.
	 */
	private void GetFileRefeshData(String PointCode) {
		QueryListFileRefeshTask queryListFileRefeshTask=new QueryListFileRefeshTask();
		queryListFileRefeshTask.setOnQueryListFileRefeshListener(this);
		int fileCount=recordList!=null&&recordList.size()>0?recordList.size():0;
		queryListFileRefeshTask.execute(SoundPointCode,String.valueOf(fileCount),String.valueOf(modelNo));
	}

	/**
	 * Sends the start time and modelNo. The result replaces the list in OnQueryListFileLoadSTime.
	 */
	private void GetFileDataBySTime(String PointCode,String StartTime) {
		QueryListFileLoadSTimeTask queryListFileLoadSTimeTask=new QueryListFileLoadSTimeTask();
		queryListFileLoadSTimeTask.setOnQueryListFileLoadSTimeListener(this);

		queryListFileLoadSTimeTask.execute(SoundPointCode,StartTime,String.valueOf(modelNo));
	}

	/**
	 * Null or empty data is ignored. The old rows are cleared and the adapter notified before the
	 * reference is replaced and a new adapter is built and attached. Any parse or UI error ends in
	 * a toast with the exception message.
	 */
	@Override
	public void OnQueryListFile(String data) {
		try {
			if (TextUtils.isEmpty(data)) return;
			if (RecordListPostion<=0){
				if (recordList!=null&&recordList.size()>0){
					recordList.clear();
					mAdapter.notifyDataSetChanged();
				}
				Gson gson=new Gson();
				Type t=new TypeToken<List<RecordInfo>>(){}.getType();
				recordList = gson.fromJson(data,t);
				initData();
				initView();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(RecordListActivity.this, "获取文件列表出错："+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnQueryListFileLoadMore(String data) {
		try {
			// Cleared first, so the next scroll can retry even after an empty reply or an
			// exception caught below.
			LoadMoreFlag=false;
			if (data.isEmpty()){
				return;
			}
			Gson gson=new Gson();
			Type t=new TypeToken<List<RecordInfo>>(){}.getType();
			ArrayList<RecordInfo> records = gson.fromJson(data,t);
			// An empty page turns off the adapter's flag (the one the constructor set from size >=
			// 30) and tells the user. The addAll below then adds nothing.
			if (records.size()<=0){
				mAdapter.updateData(records,false);
				Toast.makeText(this, "没有更多文件了！", Toast.LENGTH_SHORT).show();
			}
			recordList.addAll(records);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(RecordListActivity.this, "获取文件列表出错："+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the list with the files from the chosen start time and scrolls to the last of them;
	 * for example, 12 files scrolls to position 11.
	 */
	@Override
	public void OnQueryListFileLoadSTime(String data) {
		try {
			if (data.isEmpty()){
				return;
			}
			Gson gson=new Gson();
			Type t=new TypeToken<List<RecordInfo>>(){}.getType();
			ArrayList<RecordInfo> records = gson.fromJson(data,t);
			recordList.clear();
			recordList.addAll(records);
			mAdapter.notifyDataSetChanged();
			if (records.size()>0){
				mRecyclerView.scrollToPosition(records.size()-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(RecordListActivity.this, "获取文件列表出错："+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Pull-refresh result; swaps the contents of the same list in place.
	 */
	@Override
	public void OnQueryListFileRefesh(String data) {
		try {
			if (data.isEmpty()){
				return;
			}
			Gson gson=new Gson();
			Type t=new TypeToken<List<RecordInfo>>(){}.getType();
			ArrayList<RecordInfo> records = gson.fromJson(data,t);
			recordList.clear();
			recordList.addAll(records);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(RecordListActivity.this, "获取文件列表出错："+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on its own thread because OkHttp's execute blocks, and Android does not allow network
	 * calls on the main thread. It posts an empty form, with the file ID and phone in the query
	 * string and the saved token as a Bearer header. Exceptions are only printed.
	 */
	public void  FllowFile(final String SoundFileID , final String Phone)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
		OkHttpClient client = new OkHttpClient();

		RequestBody formBody = new FormBody.Builder()
				.build();
		try {
			String token = "Bearer " +MyApplication.getInstance().mInfoMap.get("token");
			Request request = new Request.Builder()
					.post(formBody)
					.url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/SoundFileFllow?SoundFileID=" + SoundFileID
							+ "&Phone=" + Phone)
					.addHeader("Authorization", token)

					.build();
			Response response = client.newCall(request).execute();
			String responseData = response.body().string();
			Gson gson = new Gson();
			ResultMsg resultMsg = gson.fromJson(responseData, ResultMsg.class);
			resultMsg.Result.equals("1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			}
		}).start();}



	/**
	 * The remark is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query string.
	 * A Result of "1" shows the server's message and returns. Any other result, or any exception,
	 * falls through to the failure block.
	 */
	public void RemarkbyFile(final String SoundFileID , final String Phone,final String Remark) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient();
				RequestBody formBody = new FormBody.Builder()
						.build();
				try {
					String token = "Bearer " +MyApplication.getInstance().mInfoMap.get("token");
					Request request = new Request.Builder()
							.post(formBody)
							.url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/SoundFileAddRemark?SoundFileID=" + SoundFileID
									+ "&Phone=" + Phone + "&Remark=" + URLEncoder.encode(Remark, "UTF-8"))
							.addHeader("Authorization", token)

							.build();
					Response response = client.newCall(request).execute();
					String responseData = response.body().string();
					Gson gson = new Gson();
					ResultMsg resultMsg = gson.fromJson(responseData, ResultMsg.class);
					if (resultMsg.Result.equals("1")) {
						// Toasts must be shown on the UI thread, hence runOnUiThread from this
						// worker thread.
						runOnUiThread(() -> Toast.makeText(RecordListActivity.this, resultMsg.Message, Toast.LENGTH_SHORT).show());
						return;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//保存失败：提示并按服务器重新加载列表，去掉未保存的备注
				runOnUiThread(() -> {
					Toast.makeText(RecordListActivity.this, "备注保存失败！", Toast.LENGTH_SHORT).show();
					GetFileRefeshData(SoundPointCode);
				});
			}
		}).start();
	}


	/**
	 * Same request shape as FllowFile, sent to the unfollow endpoint.
	 */
	public void UnFllowFile(final String SoundFileID , final String Phone)
{

	new Thread(new Runnable() {
		@Override
		public void run() {
			OkHttpClient client = new OkHttpClient();

	RequestBody formBody = new FormBody.Builder()
			.build();
	try {
		String token = "Bearer " +MyApplication.getInstance().mInfoMap.get("token");
		Request request = new Request.Builder()
				.post(formBody)
				.url("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundFiles/SoundFileUnFllow?SoundFileID=" + SoundFileID
						+ "&Phone=" + Phone  )
				.addHeader("Authorization", token)
				.build();
		Response response = client.newCall(request).execute();
		String responseData = response.body().string();
		Gson gson = new Gson();
		ResultMsg resultMsg = gson.fromJson(responseData, ResultMsg.class);
		resultMsg.Result.equals("1");
	} catch (Exception ex) {
		ex.printStackTrace();
	}
		}
	}).start();}

	/**
	 * Waits 2000 ms, then hides the spinner and starts the refresh. The spinner stops before the
	 * request answers.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(mRefresh, 2000);

	}

	/**
	 * Created while the activity is constructed on the main thread, so mRefresh runs there and may
	 * touch views.
	 */
	private Handler mHandler=new Handler();
	private Runnable mRefresh=new Runnable() {
		@Override
		public void run() {
			srl_dynamic.setRefreshing(false);
			GetFileRefeshData(SoundPointCode);
		}
	};

	/**
	 * Taps within a second of the last accepted tap are ignored. The position and list size are
	 * saved to the statics before leaving, for the reload on return.
	 */
	@Override
	public void onItemClick(View v, int pos) {
		if ((System.currentTimeMillis()-lastClickTime) >= FAST_CLICK_DELAY_TIME){
			RecordInfo m=recordList.get(pos);
			RecordListPostion=pos;  //存放当前列表的位置
			RecordListCount=recordList.size();  //存放当前列表的文件数
			Intent i=new Intent(RecordListActivity.this,RecordplayActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("soundfileid", m.SoundFileID);
			bundle.putString("title",m.SoundFileName);
			bundle.putString("gathercode",m.GatheringModuleCode);
			bundle.putString("pointcode",m.SoundPointCode);
			bundle.putString("playmate","0");
			// Temperatures are rounded to the nearest whole number, so 36.5 becomes "37".
			bundle.putString("filetempmax",String.valueOf(Math.round(m.TempMax)));
			bundle.putString("filetempavg",String.valueOf(Math.round(m.TempAvg)));
			bundle.putString("denoiseflag",m.DeNoiseFlag);
			// Keeps characters 0-3, 5-6 and 8-9, so "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDD".
			// RecordTime must be at least ten characters long.
			String parseDate=m.RecordTime.substring(0,4)+m.RecordTime.substring(5,7)+m.RecordTime.substring(8,10);
			bundle.putString("recordtime",parseDate);
			bundle.putString("soundfileremark",m.ReMark);
			bundle.putString("soundfilestate",m.SoundFileState);
			bundle.putString("lowstate",m.LowState);
			bundle.putString("middlestate",m.MiddleState);
			bundle.putString("highstate",m.HighState);
			i.putExtras(bundle);
			// A negative request code means no result is delivered back to this activity.
			startActivityForResult(i, -1);
			lastClickTime=System.currentTimeMillis();
		}
	}

	/**
	 * Opens an edit dialog pre-filled with the current remark. Errors while building it are logged
	 * through LogTool rather than shown.
	 */
	@Override
	public void onItemLongClick(View v, int dataposition) {
	    try {
            RecordInfo recordInfo=recordList.get(dataposition);
            String phonenum=MyApplication.getInstance().mInfoMap.get("phone");

            final EditText inputRemark = new EditText(this);
            inputRemark.setText(recordInfo.ReMark);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("文件备注").setView(inputRemark)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String remark=inputRemark.getText().toString();
                    // More than 50 characters is refused with a toast, and nothing is saved.
                    if (remark.length()>50){
                        Toast.makeText(RecordListActivity.this, "文件备注长度不能大于50！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //输入不为空时更新列表并提交备注
                    if (!TextUtils.isEmpty(remark)) {
                        recordInfo.ReMark=remark;
                        recordInfo.FllowFlag="1";
                        recordList.set(dataposition,recordInfo);
                        mAdapter.notifyDataSetChanged();
                        RemarkbyFile(recordInfo.SoundFileID,phonenum,remark);
                    }
                }
            });
            builder.create().show();
        }catch(Exception err){
            LogTool.d("","onItemLongClick: "+err.toString());
        }
	}

	/**
	 * Asks only for the nine-character prefix of the point code, the same key used for the cache.
	 */
	private void GetPointUserLevel(String Phone,String SoundPointCode) {
		QueryPointUserLevelTask getPointUserLevelTask=new QueryPointUserLevelTask();
		getPointUserLevelTask.setOnQueryUserLevelListener(this);
		getPointUserLevelTask.execute(Phone,SoundPointCode.substring(0,9));
	}

	/**
	 * Caches the level and applies it. Empty data and parse errors are ignored, leaving the
	 * model-change row as the layout defines it.
	 */
	@Override
	public void onQueryPointUserLevel(String data) {
		try {
			if (TextUtils.isEmpty(data)) return;
			Gson gson=new Gson();
			BindUserTable bindUserTable=gson.fromJson(data,BindUserTable.class);
			MyApplication gApp= MyApplication.getInstance();
			gApp.p_userlevelMap.put(bindUserTable.GatheringModuleCode,bindUserTable.UserLevel);
			LoadViewByUserLevel(bindUserTable.UserLevel);
		} catch (Exception e) {
		}
	}

	/**
	 * A level of 2 or higher shows the model-change row; level 1 hides it.
	 */
	public void LoadViewByUserLevel(int UserLevel){
		if (UserLevel>=2){
			ll_mod_record.setVisibility(View.VISIBLE);
		}else {
			ll_mod_record.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDateSet(int year, int month, int day) {
		// Month and day are zero-padded and the time is set to midnight, so month 3 and day 7 give
		// "-03-07 00:00:00". The values are used exactly as the dialog passes them.
		String startTime = String.format("%d-%02d-%02d 00:00:00", year, month, day);
		GetFileDataBySTime(SoundPointCode,startTime);
	}

}

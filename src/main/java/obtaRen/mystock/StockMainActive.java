/*
 * Runs the main quote screen as an activity group: it reads the "pureStock" preferences, starts a
 * background poller Task, and embeds the CrossSlipActive sub-activity inside layout_news_main. The
 * poller loops until onDestroy sets ifDestroyed. On each pass it reads the watch list, restores
 * the cached quote list or fetches fresh quotes, and attaches per-code note counts from nodeMap.
 * It then publishes progress so that onProgressUpdate, on the UI thread, can hand StocksList to
 * the sub-activity. A horizontal strip lists stored notes followed by fixed guide cards, and
 * vertical flings switch the strip between a small and a big height. Progress callbacks run on the
 * UI thread only after onCreate returns, so subActivity is already set by SlideActive when they
 * first cast its context.
 */
package obtaRen.mystock;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import obtaRen.community.CommunityDBManage;
import obtaRen.community.pUAssociator;
import obtaRen.community.pUComment;
import obtaRen.community.pUForum;
import obtaRen.control.HorizontialListView;
import obtaRen.control.LikeHashMap;
import obtaRen.control.UpTools;
import obtaRen.dbManger.StcokDBManager;

/**
 * Touches on listOnScroll reach mGestureDetector through onTouch, and the detector calls back
 * onFling. The TextWatcher and OnClickListener methods are empty.
 */
public class StockMainActive extends ActivityGroup implements View.OnClickListener,
		TextWatcher, View.OnTouchListener, GestureDetector.OnGestureListener {

	private Context context;
	/**
	 * Strip container whose height is switched between smallHigh and bigHigh; its params object,
	 * rlCrossLparams, is how the rest of the code tells which mode is active.
	 */
	private RelativeLayout rlCross0;
	private LinearLayout rlNewsMain;
	private ImageView up1, up2, up3, down1, down2, down3;
	private TextView btnSH, btnSZ;
	private LinearLayout li_ShColo, li_SzColo;
	/**
	 * Layout params for the embedded sub-activity's decor view, built once and reused by later
	 * SlideActive calls.
	 */
	private LinearLayout.LayoutParams params = null;
	/**
	 * Window of the embedded CrossSlipActive. Its context is cast to CrossSlipActive to pass
	 * quotes and to read and reset its deal status.
	 */
	Window subActivity = null;

	private HorizontialListView listviewPlan0;
	private LinearLayout listOnScroll;
	private StcokDBManager sdbmanager;
	private ViewGroup.LayoutParams rlCrossLparams;
	GestureDetector mGestureDetector;
	/**
	 * Minimum vertical travel in pixels for a fling to resize the strip.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	/**
	 * With a threshold of 0, any non-zero vertical velocity passes the Math.abs check.
	 */
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Shared store for this screen and the poller, with keys such as MyStocks, ifNewNode,
	 * currday15data and nodeSize.
	 */
	private SharedPreferences pre = null;
	/**
	 * Read only by setShSzUI, which returns early while either array is null.
	 */
	String[] sh = null, sz = null;
	/**
	 * Comma-separated code list, reloaded from the "MyStocks" preference on every refresh pass and
	 * appended to the quote URL.
	 */
	String MyStocks = "";
	/**
	 * Maps each stock code to its note count as a string; getNodeSize fills it and addNodeSize
	 * reads it.
	 */
	private HashMap<String, String> nodeMap = null; // 保存节点数
	// The poll task hands the UI thread a new list each time and never changes one it handed on.
	private volatile List<SinaStockInfo> StocksList = new ArrayList<SinaStockInfo>();
	private volatile boolean ifDestroyed = false; // 界面销毁后行情线程结束
	/**
	 * Strip rows. Each map carries the same seven keys, so the adapter and the click handler can
	 * read any row, including the guide cards.
	 */
	private ArrayList<HashMap<String, Object>> listItem = null;
	/**
	 * Launch extras, kept for btnNotesClick.
	 */
	private Bundle bundle = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "UpdateOnlyWifi" defaults to true, so the update check is limited to Wi-Fi unless that
		// preference was stored as false.
		pre = getSharedPreferences("pureStock", MODE_PRIVATE);
		UmengUpdateAgent.setUpdateOnlyWifi(pre.getBoolean("UpdateOnlyWifi",
				true));
		UmengUpdateAgent.update(this);
		context = this;
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stockmainactive);
		up1 = (ImageView) findViewById(R.id.up1);
		down1 = (ImageView) findViewById(R.id.down1);

		up2 = (ImageView) findViewById(R.id.up2);
		down2 = (ImageView) findViewById(R.id.down2);

		up3 = (ImageView) findViewById(R.id.up3);
		down3 = (ImageView) findViewById(R.id.down3);
		// Up arrows start hidden, which is the same arrow state setsmallCross produces.
		up1.setVisibility(View.GONE);
		up2.setVisibility(View.GONE);
		up3.setVisibility(View.GONE);

		listviewPlan0 = (HorizontialListView) findViewById(R.id.listviewPlan0);
		listOnScroll = (LinearLayout) findViewById(R.id.listOnScroll);
		rlCross0 = (RelativeLayout) findViewById(R.id.rlCross0);
		// The same params object is later mutated and reapplied by setBigCross and setsmallCross,
		// and compared in getView and onFling.
		rlCrossLparams = rlCross0.getLayoutParams();
		mGestureDetector = new GestureDetector(this);

		listOnScroll.setOnTouchListener(this);
		// onTouch returns false on the down event, so the view's own handling must consume the
		// stream; being long-clickable makes it do so, and the later move and up events still
		// reach the detector.
		listOnScroll.setLongClickable(true);

		// Converts the dp sizes to pixels in place. For example, at density 2.0 smallHigh goes
		// from 100 to 200 and bigHigh from 278 to 556. From here on these fields hold pixels and
		// are compared with layout heights.
		smallHigh = dip2px(this, smallHigh);
		bigHigh = dip2px(this, bigHigh);
		bigWidh = dip2px(this, bigWidh);
		smallWidh = dip2px(this, smallWidh);

		sdbmanager = new StcokDBManager(this);
		// Must exist before the poller starts, since addNodeSize and getNodeSize use it from the
		// background thread.
		nodeMap = new HashMap<String, String>();

		bundle = this.getIntent().getExtras();
		// Starts the poller before SlideActive; this is safe because its UI callbacks are queued
		// until onCreate has finished.
		getStocksDate();

		SlideActive();

	}

	/**
	 * Runs on the poller thread. For each of the three community tables whose cached preference
	 * string is empty, it issues a query, and any exception from those queries is swallowed so the
	 * search maps still get built. The UpTools maps are static and guarded by null, so they are
	 * built once per process.
	 */
	private void initDate() {
		try {
			if (pre.getString("map_associator", "").equals("")) {
				BmobQuery<pUAssociator> query_pUAssociator = new BmobQuery<pUAssociator>();
				CommunityDBManage.query(pre, this, query_pUAssociator,
						"pUAssociator");
			}
			if (pre.getString("listforum", "").equals("")) {
				BmobQuery<pUForum> querypUForum = new BmobQuery<pUForum>();
				CommunityDBManage.query(pre, this, querypUForum, "pUForum");
			}
			if (pre.getString("map_listpucomment", "").equals("")) {
				BmobQuery<pUComment> querypUComment = new BmobQuery<pUComment>();
				CommunityDBManage.query(pre, this, querypUComment, "pUComment");
			}
		} catch (Exception e) {

		}

		// map_Code doubles as the guard for all three maps, which are created together.
		if (UpTools.map_Code == null) {
			UpTools.map_PYin = new LikeHashMap();
			UpTools.map_Code = new LikeHashMap();
			UpTools.map_Hzi = new LikeHashMap();
			Map<String, String> tmpInit = UpTools.setStocksMap();
			Iterator iter = tmpInit.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				// For a value "Name(extra)" with key K, the prefix "Name" is used: map_PYin maps
				// the first letters of "Name" to "Name,K", map_Code maps K to "Name,K", and
				// map_Hzi maps "Name" to "Name,K". A value without "(" is used whole.
				int i = value.indexOf("(");
				if (i > -1) {
					UpTools.map_PYin.put(UpTools.getAllFirstLetter(value
							.substring(0, i)), value.substring(0, i) + ","
							+ key);
					UpTools.map_Code.put(key, value.substring(0, i) + ","
							+ key);
					UpTools.map_Hzi.put(value.substring(0, i), value
							.substring(0, i)
							+ "," + key);

				} else {
					UpTools.map_PYin.put(UpTools.getAllFirstLetter(value),
							value + "," + key);
					UpTools.map_Code.put(key, value + "," + key);
					UpTools.map_Hzi.put(value, value + "," + key);
				}
			}

		}

		// Builds the same three kinds of lookup for the second stock list into separate maps, with
		// their own null guard.
		if (UpTools.map_Nocommon_Code == null) {

			UpTools.map_Nocommon_PYin = new LikeHashMap();
			UpTools.map_Nocommon_Code = new LikeHashMap();
			UpTools.map_Nocommon_Hzi = new LikeHashMap();

			Map<String, String> tmpInit = UpTools.setStocksMapNocommon();
			Iterator iter = tmpInit.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				int i = value.indexOf("(");
				if (i > -1) {
					UpTools.map_Nocommon_PYin.put(UpTools
							.getAllFirstLetter(value.substring(0, i)), value
							.substring(0, i)
							+ "," + key);
					UpTools.map_Nocommon_Code.put(key, value.substring(0, i)
							+ "," + key);
					UpTools.map_Nocommon_Hzi.put(value.substring(0, i), value
							.substring(0, i)
							+ "," + key);

				} else {
					UpTools.map_Nocommon_PYin.put(UpTools
							.getAllFirstLetter(value), value + "," + key);
					UpTools.map_Nocommon_Code.put(key, value + "," + key);
					UpTools.map_Nocommon_Hzi.put(value, value + "," + key);
				}
			}

		}

		// Called on every initDate run, even when the maps already exist.
		UpTools.initPattern();

	}

	/**
	 * Rebuilds the strip on the UI thread; it is called from onProgressUpdate and from both resize
	 * methods. The query argument is "1" when TopOnlyShowImport is set, otherwise "". Columns
	 * used: 0 stock, 1 date, 2 note, 3 deal type, 4 deal detail, 6 price, 7 warn time, 8
	 * importance flag.
	 */
	private void setPlanList() {

		// 生成动态数组，加入数据
		Cursor cursor = sdbmanager.queryStocks(pre.getBoolean(
				"TopOnlyShowImport", false) ? "1" : "");
		listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				map = new HashMap<String, Object>();
				map.put("diarystcok", cursor.getString(0));
				map.put("diarydate", cursor.getString(1));
				try {
					// For a "yyyy-MM-dd…" value this gives "MM-dd". A shorter string throws, and
					// the key is simply left unset.
					map.put("diarydate_day", cursor.getString(1).substring(5,
							10));
				} catch (Exception e) {
				}
				map.put("diarynote", cursor.getString(2));
				map.put("stcok_import", cursor.getString(8));
				// Turns "yyyy-MM-dd HH:mm…" into "MM-dd HH:mm"; an empty warn time stays "".
				map.put(
						"warnDate",
						cursor.getString(7).equals("") ? "" : cursor
								.getString(7).substring(5, 16));
				// "无交易" gives "". Otherwise the deal type is used alone when the detail is empty,
				// or as "type:detail" when it is not.
				map.put(
						"stcok_deal",
						cursor.getString(3).equals("无交易") ? ""
								: (cursor.getString(4).equals("") ? cursor
										.getString(3) : cursor.getString(3)
										+ ":" + cursor.getString(4)));
				map.put("stcok_price", cursor.getString(6).equals("") ? ""
						: "价格:" + cursor.getString(6));
				listItem.add(map);
			}
			cursor.close();
		}
		// Seven guide cards always follow the notes, so the strip never ends up empty.
		setUseTell(map);

		// A fresh adapter on every rebuild makes each cell pick up the current strip size.
		HorizontalListViewAdapter listItemAdapter = new HorizontalListViewAdapter(
				getApplicationContext(), listItem);

		listviewPlan0.setAdapter(listItemAdapter);

		// The click position indexes listItem directly, because the adapter shows the rows in
		// listItem order.
		listviewPlan0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListOnClicking(position);

			}
		});

	}

	/**
	 * Builds the popup text for a row. Rows with stcok_import "2" get a reminder prefix carrying
	 * warnDate; guide cards hold "" there and take the plain branch.
	 */
	private void ListOnClicking(int position) {
		HashMap<String, Object> mymap = listItem.get(position);
		String nodestr = "";
		if (mymap.get("stcok_import").equals("2")) {
			nodestr = "计划提醒 " + mymap.get("warnDate") + " "
					+ mymap.get("diarynote");
		} else {
			nodestr = (String) mymap.get("diarynote");
		}
		// Deal and price go after a blank line, separated by four spaces.
		nodestr = nodestr + "\n    " + "\n"
				+ mymap.get("stcok_deal") + "    "
				+ mymap.get("stcok_price");
		ShowEditNotes(mymap.get("diarydate_day") + " "
				+ mymap.get("diarystcok"), nodestr);
	}

	private void setUseTell(HashMap<String, Object> map) {
		setUseTellMap(map,
				"欢迎使用股海笔记！",
				"这里是滑动信息栏，手指可横向滑动翻阅，点击弹出阅读，下拉信息栏下方箭头可放大。");
		setUseTellMap(map, "这里会显示什么？", "这里会按时间顺序显示全部笔记，您也可以在管理TAB进行设置"
				+ "如果您的笔记设置为计划提醒，或者重要笔记，会在滑动信息栏显示出来。");
		setUseTellMap(map, "笔记特性一：",
				"笔记以个股或指数为切入点，每个笔记都可以对应在k线上的那一天，追踪和反思自己在趋势中不同位置的心态与操作。");
		setUseTellMap(map, "笔记特性二：",
				"笔记如果记录了交易情况，K线还会以上下箭头标注你的买卖情况，追踪自己的交易习惯是不是和趋势符合。");
		setUseTellMap(map, "操作一：",
				"长按股票可以删除该股票，点击股票可以进入笔记页面。添加股票时，目前只支持根据股票代码添加，"
						+ "如需添加与股票代码相同的指数，勾选【添为指数】选项。");
		setUseTellMap(map, "操作二：", "主页可以横向滑动，在不同TAB间切换。管理TAB里面可以根据你的个性要求进行设置。");
		setUseTellMap(map, "试试吧！", "如果您感兴趣，就试试看。");

	}

	/**
	 * Fills every key, using "" for unused ones, so the adapter's equals call on stcok_import has
	 * a non-null receiver and string joins see no null.
	 */
	private void setUseTellMap(HashMap<String, Object> map, String nameStr,
			String tishiStr) {
		map = new HashMap<String, Object>();
		map.put("diarynote", tishiStr);
		map.put("diarydate_day", nameStr);
		map.put("stcok_import", "");
		map.put("warnDate", "");
		map.put("diarystcok", "");
		map.put("stcok_deal", "");
		map.put("stcok_price", "");
		listItem.add(map);
	}

	/**
	 * Inflates a full-screen popup on each call and anchors it to the bottom of liLayoutMain. The
	 * note text scrolls, and a tap anywhere on the content dismisses it.
	 */
	public void ShowEditNotes(String diarydate, String stockNodeStr) {
		// 弹出笔记查看窗口
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popup_viewnode, null);
		final PopupWindow popupEdit;
		popupEdit = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);

		// 设置弹出窗口的属性
		popupEdit.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupEdit.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupEdit.setOutsideTouchable(false);
		popupEdit.showAtLocation((View) findViewById(R.id.liLayoutMain),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupEdit.setFocusable(true); // 获取焦点
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT); // 设置弹出窗口的背景
		popupEdit.setBackgroundDrawable(dw);

		TextView stockNode = (TextView) contentView
				.findViewById(R.id.stockNode);
		TextView stockNodeDate = (TextView) contentView
				.findViewById(R.id.stockNodeDate);
		stockNodeDate.setText(diarydate);
		stockNode.setText("\n      " + stockNodeStr + "\n     ");
		stockNode.setMovementMethod(new ScrollingMovementMethod());
		// popupEdit is final so this listener can capture it; the isShowing check skips dismissing
		// a popup that is already closed.
		contentView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (popupEdit != null && popupEdit.isShowing()) {
					popupEdit.dismiss();
				}
			}
		});

	}

	/**
	 * The row size is chosen from the strip mode at bind time, so a mode change only shows up
	 * after setPlanList installs a new adapter.
	 */
	private class HorizontalListViewAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> currlistItem;

		public HorizontalListViewAdapter(Context context,
				ArrayList<HashMap<String, Object>> listItem) {
			mContext = context;
			currlistItem = listItem;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return currlistItem.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row map; callers read rows from listItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Reuses recycled rows through the ViewHolder stored in the tag, and inflates only
			// when there is nothing to recycle.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listplan, null);
				holder.diarydate_day = (TextView) convertView
						.findViewById(R.id.diarydate_day);
				holder.diarynote = (TextView) convertView
						.findViewById(R.id.diarynote);
				holder.li_list = (LinearLayout) convertView
						.findViewById(R.id.li_list);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> mymap = currlistItem.get(position);
			holder.diarydate_day.setText(mymap.get("diarydate_day")
					+ " " + mymap.get("diarystcok"));
			String nodestr = mymap.get("diarynote") + "\n"
					+ mymap.get("stcok_deal") + " "
					+ mymap.get("stcok_price");

			// Big mode is detected by comparing the strip's current pixel height with bigHigh.
			if (rlCrossLparams.height == bigHigh) {
				ViewGroup.LayoutParams rlItemparams = holder.li_list
						.getLayoutParams();
				rlItemparams.height = bigHigh;
				rlItemparams.width = bigWidh;
				holder.li_list.setLayoutParams(rlItemparams);
				holder.diarynote.setTextSize(16);
				holder.diarydate_day.setTextSize(16);

				// In big mode, reminder text longer than 200 characters is cut to 195 and other
				// text longer than 193 is cut to 188, and then the "read more" marker is added.
				// For example, a 250-character plain note keeps its first 188 characters.
				if (mymap.get("stcok_import").equals("2")) {
					nodestr = "提醒 " + mymap.get("warnDate") + "\n"
							+ nodestr;
					if (nodestr.length() > 200)
						nodestr = nodestr.substring(0, 195) + "......[阅读更多]";
				} else {
					if (nodestr.length() > 193)
						nodestr = nodestr.substring(0, 188) + "......[阅读更多]";
				}
			} else {
				// Small mode uses tighter limits: 59 cut to 53 for reminders, and 52 cut to 46
				// otherwise.
				ViewGroup.LayoutParams rlItemparams = holder.li_list
						.getLayoutParams();
				rlItemparams.height = smallHigh;
				rlItemparams.width = smallWidh;
				holder.li_list.setLayoutParams(rlItemparams);
				holder.diarynote.setTextSize(11);
				holder.diarydate_day.setTextSize(11);

				if (mymap.get("stcok_import").equals("2")) {
					nodestr = "提醒 " + mymap.get("warnDate") + "\n"
							+ nodestr;
					if (nodestr.length() > 59)
						nodestr = nodestr.substring(0, 53) + "......[阅读更多]";
				} else {
					if (nodestr.length() > 52)
						nodestr = nodestr.substring(0, 46) + "......[阅读更多]";
				}
			}
			holder.diarynote.setText(nodestr);
			return convertView;
		}

	}

	/**
	 * Caches the three child views of a row so getView avoids findViewById on reuse.
	 */
	private static class ViewHolder {
		private TextView diarydate_day, diarynote;
		private LinearLayout li_list;
	}

	/**
	 * Each call starts another Task, and each one loops until ifDestroyed is set.
	 */
	public void getStocksDate() {
		Task task = new Task();
		task.execute(0);
	}

	/**
	 * Polls quotes until the activity is destroyed. The quote list is handed to the sub-activity through
	 * onProgressUpdate.
	 */
	class Task extends AsyncTask<Integer, Integer, List<String[]>> {
		/**
		 * ifUpdate1 stays true until a pass finds the cache current. ifdealing mirrors the
		 * sub-activity's deal status, and ifNewNode is copied from the preference in
		 * onProgressUpdate. Each of the three forces a refresh pass.
		 */
		boolean ifdealing = false, ifUpdate1 = true, ifNewNode = false;
		/**
		 * Records whether the last fetch returned any quote; together with ifdealing it selects
		 * the 200 ms wait.
		 */
		boolean netOK = true;

		public Task() {
			super();

		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Fetches one line for each of two index codes, stores the raw lines as sh_data and
		 * sz_data, and returns their comma-split tokens in that order, or null on any failure.
		 */
		protected List<String[]> getSzShDate() {
			try {
				InputStream is = null;
				BufferedReader br = null;
				List<String[]> resultsOhlc = new ArrayList<String[]>();
				String sh_Str = "";
				try {
					String url = "http://hq.sinajs.cn/list=s_sh000001";
					URL httpsurl = new URL(url);
					is = httpsurl.openStream();
					br = new BufferedReader(new InputStreamReader(is));
					sh_Str = br.readLine();
					String[] stockTokens = sh_Str.split(",");
					resultsOhlc.add(stockTokens);
					url = "http://hq.sinajs.cn/list=s_sz399001";
					httpsurl = new URL(url);
					is = httpsurl.openStream();
					br = new BufferedReader(new InputStreamReader(is));
					String sz_Str = br.readLine();
					stockTokens = sz_Str.split(",");
					resultsOhlc.add(stockTokens);
					SharedPreferences.Editor editor = pre.edit();
					editor.putString("sh_data", sh_Str);
					editor.putString("sz_data", sz_Str);
					Date d = new Date();
					String format = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					// Takes the hour from characters 11–12. Since the test is "> 15", 15:40 gives
					// 15 and is not recorded, while 16:05 is.
					int currtime = Integer
							.parseInt(sdf.format(d).substring(11, 13));
					String currDate = sdf.format(d).substring(0, 10);
					if (currtime > 15)
						editor.putString("currsh_sz_15_date", currDate);
					editor.commit();
					is.close();
					br.close();

				} catch (MalformedURLException e) {
					is.close();
					br.close();
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					is.close();
					br.close();
					e.printStackTrace();
					return null;
				}

				return resultsOhlc;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		/**
		 * Restores the list that saveList stored as Base64 under "currday15data". It returns null
		 * when the key is absent or the data cannot be read back.
		 */
		@SuppressWarnings("unchecked")
		protected ArrayList<SinaStockInfo> get15StocksDate() {
			ArrayList<SinaStockInfo> list = null;
			if (pre.contains("currday15data")) {
				byte[] buffer = Base64.decode(
						pre.getString("currday15data", null), Base64.DEFAULT);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				ObjectInputStream ois = null;
				try {
					ois = new ObjectInputStream(bais);
					list = (ArrayList<SinaStockInfo>) ois.readObject();
				} catch (StreamCorruptedException e) {
					try {
						if (bais != null) {
							bais.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e1) {
						return list;
					}
					list = null;
				} catch (IOException e) {
					try {
						if (bais != null) {
							bais.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e1) {
						return list;
					}
					list = null;
				} catch (ClassNotFoundException e) {
					try {
						if (bais != null) {
							bais.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e1) {
						return list;
					}
					list = null;
				} finally {
					try {
						if (bais != null) {
							bais.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e1) {
						return list;
					}
				}
			} else {
				list = null;
			}
			return list;
		}

		/**
		 * The two fixed codes ahead of MyStocks produce the two lines that the parser uses only
		 * for the date, so the count returned covers only the watched codes. StocksList is
		 * replaced only by a non-empty result, and any network error returns 0.
		 */
		protected int getNowStocksDate() {
			int re = 0;
			InputStream is = null;
			try {
				String url = "http://hq.sinajs.cn/list=sh601857,sh601398,"
						+ MyStocks;
				URL httpsurl = new URL(url);
				is = httpsurl.openStream();
				InputStreamReader br = new InputStreamReader(
						new BufferedInputStream(is),
						Charset.forName("gbk"));
				BufferedReader bReader = new BufferedReader(br);
				List<SinaStockInfo> templist;
				try {
					// 获取当前列表信息
					templist = parseSinaStockInfosFromReader(bReader);
					re = templist.size();// 通过是否有数据判断网络是否正常
					if (templist != null && re > 0) {
						StocksList = templist;
					}
				} catch (SinaStockInfo.ParseStockInfoException e) {
					e.printStackTrace();
				}

				br.close();
				is.close();
				bReader.close();
			} catch (MalformedURLException e) {
				return re;
			} catch (IOException e) {
				return re;
			} finally {
				try {
					if (is != null)
						is.close(); // a failed read closes it too
				} catch (IOException e) {
				}
			}
			return re;
		}

		/**
		 * Refreshes the note counts on a cached list and writes it back to the cache.
		 */
		private ArrayList<SinaStockInfo> updateListByNode(
				ArrayList<SinaStockInfo> list) {
			for (int x = 0; x < list.size(); x++) {
				addNodeSize(list.get(x));
			}
			saveList(list);
			return list;
		}

		/**
		 * A code with no count, or an empty one, gets "0".
		 */
		private void addNodeSize(SinaStockInfo si) {
			if (si == null || nodeMap == null)
				return;
			String size = nodeMap.get(si.getCode());
			if (size == null || size.equals("")) {
				size = "0";
			}
			si.setNodeSize(size);
		}

		/**
		 * Serialises the list as Base64 under "currday15data". Only at or after 15:03 on the HHmm
		 * clock is today's date stamped, so 1502 leaves the stamp unchanged and 1503 sets it. The
		 * poller treats the cache as current only when that stamp equals its date. Every failure
		 * is swallowed.
		 */
		private void saveList(ArrayList<SinaStockInfo> list) {

			try {
				String format = "HHmm";
				Date d = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				int currtime = Integer.parseInt(sdf.format(d));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream out = null;
				try {
					out = new ObjectOutputStream(baos);
					out.writeObject(list);
					String objectVal = new String(Base64.encode(
							baos.toByteArray(), Base64.DEFAULT));
					SharedPreferences.Editor editor = pre.edit();
					editor.putString("currday15data", objectVal);
					if (currtime >= 1503) {
						editor.putString("currday15data_date",
								new SimpleDateFormat("yyyy-MM-dd").format(d));
					}
					editor.commit();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (baos != null) {
							baos.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Builds placeholder entries from the code list alone, with no network call, so the
		 * sub-activity has rows before the first fetch. Three index codes get fixed names and all
		 * other codes get "".
		 */
		protected void getInitStocksDate() throws SinaStockInfo.ParseStockInfoException {
			if (MyStocks.equals(""))
				return;
			ArrayList<SinaStockInfo> list = new ArrayList<SinaStockInfo>();
			String[] stcoksTemp = MyStocks.split(",");// 将个股分离
			for (int x = 0; x < stcoksTemp.length; x++) {
				String nameTemp = "";
				if (stcoksTemp[x].equals("s_sh000001"))
					nameTemp = "上证指数";
				else if (stcoksTemp[x].equals("s_sz399001"))
					nameTemp = "深成综指";
				else if (stcoksTemp[x].equals("s_sz399006"))
					nameTemp = "创业板指";
				SinaStockInfo si = SinaStockInfo.parseStockInfoInit(
						stcoksTemp[x], nameTemp);
				addNodeSize(si);
				list.add(si);
			}
			StocksList = list;
		}

		/**
		 * Rebuilds nodeMap from (code, count) rows and stores the total under "nodeSize". A
		 * non-numeric count throws out to doInBackground, whose catch ends the loop.
		 */
		private HashMap<String, String> getNodeSize() {
			nodeMap.clear();
			Cursor cursor = sdbmanager.querySortbyStock();
			int nodeSize = 0;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					nodeMap.put(cursor.getString(0), cursor.getString(1));
					nodeSize += Integer.parseInt(cursor.getString(1));
				}
				cursor.close();
			}
			// The flag is cleared in memory only; onProgressUpdate clears the stored one as it
			// reads it, so a request raised during this pass is kept.
			ifNewNode = false;
			SharedPreferences.Editor editor = pre.edit();
			editor.putInt("nodeSize", nodeSize);
			editor.commit();
			return nodeMap;
		}

		/**
		 * Reads the current stock information from a Reader.
		 * 
		 * @param reader
		 *            The reader to parse the data.
		 * @return A list of sina stock information.
		 * @throws IOException
		 *             Parsing error from a reader.
		 */
		private List<SinaStockInfo> parseSinaStockInfosFromReader(
				BufferedReader reader) throws IOException,
				SinaStockInfo.ParseStockInfoException {
			// Entries that parse to null or to an empty code are dropped, and the kept list
			// replaces the cache before it is returned.
			ArrayList<SinaStockInfo> list = new ArrayList<SinaStockInfo>();
			int x = 0;
			String stockNDate = "";
			while (true) {
				String sourceLine = reader.readLine();
				if (sourceLine == null)
					break;
				
				if (x < 2) {// 前两行只用来取行情日期
					if (stockNDate.equals(""))
						stockNDate = getdate(sourceLine);
					x++;
					continue;
				}
				SinaStockInfo si = SinaStockInfo.parseStockInfo(sourceLine,
						stockNDate);// 获取当前股票信息
				if (si != null && !si.getCode().equals("")) {
					addNodeSize(si);
					list.add(si);
				}
			}
			saveList(list);
			return list;
		}

		/**
		 * Takes the text after the first double quote, minus its last two characters, splits it on
		 * commas and joins fields 30 and 31 with "@". Any failure gives "", and the caller then
		 * tries the next line.
		 */
		private String getdate(String source) {
			String s = "";
			try {
				int start = source.indexOf('"');
				String valString = source.substring(start + 1,
						source.length() - 2);
				String[] infoStr = valString.split(",");
				s = infoStr[30] + "@" + infoStr[31];
			} catch (Exception e) {

			}
			return s;
		}

		/**
		 * Runs the poll loop. currDate is computed once, so every pass compares the cache stamp
		 * with the day the poller started. Any exception ends the loop.
		 */
		@Override
		protected List<String[]> doInBackground(Integer... symbols) {
			try {
				Date d = new Date();
				String format = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String currDate = sdf.format(d).substring(0, 10);

				int i = 0;
				while (true) {
					// A destroyed (or recreated) screen ends its poller at the next pass.
					if (ifDestroyed)
						return null;
					if (ifUpdate1 || ifdealing || ifNewNode) {
						// Handshake: onProgressUpdate copies a true status from the sub-activity
						// into ifdealing, and this resets the sub-activity's flag so one request
						// is served once.
						if (ifdealing) {
							((CrossSlipActive) subActivity.getContext())
									.setDealStatus(false);
						}
						MyStocks = pre.getString("MyStocks", "");
						// Collapses doubled commas and writes the list back. "a,,b" becomes "a,b",
						// but "a,,,b" becomes "a,,b" and is collapsed again on a later refresh
						// pass.
						if (MyStocks.indexOf(",,") > -1) {
							MyStocks = MyStocks.replace(",,", ",");
							SharedPreferences.Editor editor = pre.edit();
							editor.putString("MyStocks", MyStocks);
							editor.commit();
						}
						if (!MyStocks.equals("")) {
							String date15h = pre.getString("currday15data_date", "");
							String[] stocks = MyStocks.split(",");
							ArrayList<SinaStockInfo> list = get15StocksDate();
							// Fetches when the cache is stale, dealing is requested, the cache is
							// missing or empty, or its size differs from the code count. For
							// example, five codes with four cached entries force a fetch.
							// ifUpdate1 stays true on this path, so fetching repeats every pass
							// until the cache becomes current.
							if (!date15h.equals(currDate) || ifdealing
									|| list == null || list.size() <= 0
									|| list.size() != stocks.length) {
								// On the first pass or after a new note, counts are refreshed and
								// a placeholder or cached list is published first, so the screen
								// fills before the network answers.
								if (ifNewNode || i == 0) {
									getNodeSize();
									if (list == null || list.size() <= 0) {
										getInitStocksDate();
										publishProgress(i);
									} else {
										list = updateListByNode(list);
										StocksList = list;
										publishProgress(i);
									}
								}
								int re = getNowStocksDate();
								if (re > 0) {
									ifdealing = false;
									netOK = true;
								} else {
									netOK = false;
								}
								i++;
								publishProgress(i);
							} else {
								// The cache is current, so it is shown directly and ifUpdate1 is
								// cleared; later passes refresh only on a deal request or a new
								// note.
								if (ifNewNode || i == 0) {
									getNodeSize();
									list = updateListByNode(list);
								}
								StocksList = list;
								ifUpdate1 = false;
								publishProgress(i);
								if (i == 0) {
									initDate();
								}
								i++;
							}
						}
					}
					// An idle loop still publishes each pass, because onProgressUpdate is where
					// the deal status and the ifNewNode preference get picked up.
					if (!ifUpdate1 && !ifdealing) {
						publishProgress(i);
					}
					if (i == 1) {
						initDate();
					}

					// Waits 200 ms while a deal refresh is succeeding or a new note is pending.
					// Otherwise it waits 6800 ms off Wi-Fi when "3Gyh" is true (the default), and
					// 2600 ms in all other cases.
					if (ifdealing && netOK || ifNewNode) {
						SystemClock.sleep(200);
					} else {
						if (!UpTools.isWiFiActive(context)
								&& pre.getBoolean("3Gyh", true)) {
							SystemClock.sleep(6800);
						} else
							SystemClock.sleep(2600);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		/**
		 * Runs on the UI thread with the poller's pass count. Deal status only flows from false to
		 * true here, and the stored ifNewNode preference is cleared as it is copied. A count of 0
		 * or a pending new note also rebuilds the strip.
		 */
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			// 同步交易状态和新笔记标记，刷新行情视图
			if (!ifdealing
					&& ((CrossSlipActive) subActivity.getContext())
							.getDealStatus())
				ifdealing = true;
			if ((pre.getBoolean("ifNewNode", false))) {
				ifNewNode = true;
				pre.edit().putBoolean("ifNewNode", false).commit();
			}

			((CrossSlipActive) subActivity.getContext())
					.updateDateViews(StocksList);
			if (progresses[0] == 0 || ifNewNode)
				setPlanList();
		}

		protected void onPostExecute(List<String[]> Result) {
			super.onPostExecute(Result);

		}

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Starts CrossSlipActive only once, under the id "CrossSlipActive" with extra week 0.
	 * initeViews runs on every call with the shared database manager, and the decor view is
	 * re-added with a bottom margin of twice margin_10dp.
	 */
	public void SlideActive() {
		if (rlNewsMain == null)
			rlNewsMain = (LinearLayout) findViewById(R.id.layout_news_main);
		rlNewsMain.removeAllViews();
		if (subActivity == null) {
			Intent intent = new Intent();
			intent.putExtra("week", 0);
			intent.setClass(this, CrossSlipActive.class);
			subActivity = getLocalActivityManager().startActivity(
					"CrossSlipActive", intent);
		}
		((CrossSlipActive) subActivity.getContext())
				.initeViews(sdbmanager);

		if (params == null) {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			int margin = (int) getResources().getDimension(R.dimen.margin_10dp);
			params.setMargins(0, 0, 0, margin * 2);
		}

		rlNewsMain.addView(subActivity.getDecorView(), params);
	}

	/**
	 * Index 2 of each array picks the colour: positive is red and gets "+" and index 3 before "%",
	 * negative is green, and zero is grey. Neither of the last two adds the number before "%".
	 */
	public void setShSzUI() {
		if (sh == null || sz == null)
			return;
		String sh_bfb = "";
		String sz_bfb = "";
		if (Double.parseDouble(sh[2]) > 0.000) {
			li_ShColo.setBackgroundColor(Color.parseColor("#FF6A6A"));
			sh_bfb = "  +" + sh[3];
		} else if (Double.parseDouble(sh[2]) < 0.000) {
			li_ShColo.setBackgroundColor(Color.parseColor("#2E8B57"));
		} else
			li_ShColo.setBackgroundColor(Color.parseColor("#E0E0E0"));

		if (Double.parseDouble(sz[2]) > 0.000) {
			li_SzColo.setBackgroundColor(Color.parseColor("#FF6A6A"));
			sz_bfb = "  +" + sz[3];
		} else if (Double.parseDouble(sz[2]) < 0.000) {
			li_SzColo.setBackgroundColor(Color.parseColor("#2E8B57"));
		} else
			li_SzColo.setBackgroundColor(Color.parseColor("#E0E0E0"));

		String sh_ViewStr = "<font color='white'><small>上证综指</small><br/>"
				+ "<small><small>" + sh[1] + "</small></small><br/>"
				+ "<small><small>" + sh[2] + "  " + sh_bfb + "%</small></small>"
				+ "</font>";
		String sz_ViewStr = "<font color='white'><small>深证成指</small><br/>"
				+ "<small><small>" + sz[1] + "</small></small><br/>"
				+ "<small><small>" + sz[2] + "  " + sz_bfb + "%</small></small>"
				+ "</font>";

		btnSH.setText(Html.fromHtml(sh_ViewStr));
		btnSZ.setText(Html.fromHtml(sz_ViewStr));

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Puts the launch extras captured in onCreate on a new intent and starts it.
	 */
	public void btnNotesClick(View view) {
		Intent intent = new Intent();
		intent.putExtras(this.bundle);
		startActivity(intent);
	}

	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always toast.
	 */
	private long exitTime = 0;

	/**
	 * Only the first key-down of a press counts, so holding back never exits. For example, a
	 * second press 1500 ms after the toast exits, while one 2500 ms later toasts again and resets
	 * the timer. Exiting reports to analytics, finishes, and ends the process.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean re;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if ((System.currentTimeMillis() - exitTime) > 2000) // System.currentTimeMillis()无论何时调用，肯定大于2000
			{
				Toast.makeText(getApplicationContext(), "再按一次退出",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MobclickAgent.onKillProcess(this);
				finish();
				System.exit(0);
			}

			re = true;
		} else {
			re = super.dispatchKeyEvent(event);
		}
		return re;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Set before super so the poller stops at its next check; a pass that is already sleeping
		// finishes its wait first.
		ifDestroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Set only around a resize, so a fling handled during one is ignored.
	 */
	boolean onScrolling = false;

	/**
	 * Always returns false, so the fling is not reported as consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!onScrolling) {
			// An upward drag of over 50 px shrinks the strip and a downward one enlarges it.
			if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				onScrolling = true;
				if (rlCrossLparams.height == bigHigh)
					setsmallCross();
				onScrolling = false;
			} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				onScrolling = true;
				if (rlCrossLparams.height == smallHigh)
					setBigCross();
				onScrolling = false;
			}
		}
		return false;
	}

	/**
	 * Sets the big height, shows the up arrows and hides the down arrows, then rebuilds the strip
	 * so the new adapter sizes cells for big mode.
	 */
	private void setBigCross() {
		rlCrossLparams.height = bigHigh;
		rlCross0.setLayoutParams(rlCrossLparams);

		up1.setVisibility(View.VISIBLE);
		down1.setVisibility(View.GONE);

		up2.setVisibility(View.VISIBLE);
		down2.setVisibility(View.GONE);

		up3.setVisibility(View.VISIBLE);
		down3.setVisibility(View.GONE);
		setPlanList();

		rlCross0.postInvalidate();
	}

	/**
	 * The reverse of setBigCross: small height, down arrows shown, and the strip rebuilt at the
	 * small cell size.
	 */
	private void setsmallCross() {
		rlCrossLparams.height = smallHigh;
		rlCross0.setLayoutParams(rlCrossLparams);

		up1.setVisibility(View.GONE);
		down1.setVisibility(View.VISIBLE);

		up2.setVisibility(View.GONE);
		down2.setVisibility(View.VISIBLE);

		up3.setVisibility(View.GONE);
		down3.setVisibility(View.VISIBLE);
		setPlanList();

		rlCross0.postInvalidate();
	}

	/**
	 * These hold dp until onCreate converts them to pixels in place; every later comparison uses
	 * the pixel values.
	 */
	private int bigHigh = 278, bigWidh = 278;
	private int smallHigh = 100, smallWidh = 110;
	/**
	 * Rounds half up for positive input: 278 dp at density 1.5 gives 417 + 0.5, which truncates to
	 * 417.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse conversion, rounded the same way: 417 px at density 1.5 gives 278.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Returns what the detector reports; because onDown returns false, the down event is not
	 * consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

}

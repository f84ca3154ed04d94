/*
 * Shows one stock's daily candlestick chart with moving averages, a swipe-in intraday image page,
 * and the user's notes and trade records for that stock. onCreate turns the passed code into a
 * request code, loads the notes, configures the chart and starts Task. Task draws cached candles
 * at once, downloads a three-month window when the cache is stale, and publishes each new list
 * through ohlc to its UI-thread progress handler. When the first Task finishes it starts TaskImg
 * once, and TaskImg keeps today's candle and the intraday image current in a sleep loop. Flings
 * change kSlidePage to page between windows or to the image, and the background threads replace
 * ohlc as a whole while the UI thread reads it.
 */
package obtaRen.mystock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.OHLCEntity;
import cn.limc.androidcharts.view.MACandleStickChart;

import com.umeng.analytics.MobclickAgent;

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
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import obtaRen.community.ForumEdit;
import obtaRen.community.pUForumListActive;
import obtaRen.control.UpTools;
import obtaRen.control.getImage;
import obtaRen.dbManger.StcokDBManager;

/**
 * The activity is its own touch listener for the chart, the image and two panels, and forwards
 * their touches to a gesture detector whose fling callback pages the chart, switches to the image
 * and folds or unfolds the upper panel.
 */
public class StockKThread extends Activity implements OnTouchListener,
        OnGestureListener {
    /**
     * Each up arrow and its down arrow are shown in turn by setBigCross and setsmallCross, so
     * exactly one of each pair is visible.
     */
    private ImageView imgFSX, up1, up2, up3, down1, down2, down3;
    private LinearLayout liPicBottom;
    private LinearLayout liK;
    private LinearLayout listOnScroll;
    private TextView notetitle_up;
    private ListView listviewNode;
    private Button showImport;
    private Button showJy;
    private TextView FsxTitle;
    /**
     * Filled in onCreate from ORGStcokCode; it is the code sent in the download request, and the
     * key of the cached candles in preferences and, with "_date" appended, the key of the day that
     * cache was marked with.
     */
    String StcokCode = "";
    /**
     * Code as received in the intent extras; note and trade queries, the quote snapshot lookup and
     * the intraday image name all use this form rather than StcokCode.
     */
    String ORGStcokCode = "";
    String StcokName = "";
    /**
     * One preferences file holds the cached candles, the panel state (kVisible), the note filter
     * (ImportFlg), the trade marker flag (showJy), the mobile data option (3Gyh) and the quote
     * snapshot read by get15StocksDate.
     */
    private SharedPreferences pre = null;
    private TextView StockC, StockM, StockOpen, StockHigh, StockLow, StockVolume,
            StockClose,StockZF,StockTime;
    private TextView StockDate, StockBFB, StockCount;
    /**
     * Candles being drawn, oldest first. Task and TaskImg assign a new list to this field from
     * their background threads, and the progress handlers read it on the UI thread; it stays null
     * until the first list is published.
     */
    List<OHLCEntity> ohlc;
    private Timer editTimer = null; // 笔记编辑后的定时刷新
    /**
     * The same objects are given to the chart in initMACandleStickChart, so setting new line data
     * on them in the progress handlers changes the chart's average lines.
     */
    private LineEntity MA5 = new LineEntity();
    private LineEntity MA10 = new LineEntity();
    private LineEntity MA30 = new LineEntity();
    private LineEntity MA60 = new LineEntity();
    private boolean initshowPopupWindow = false;
    /**
     * Page shown: -1 is the intraday image, 0 the newest three-month window, and each step above 0
     * moves the window one month further back.
     */
    private int kSlidePage = 0;
    private Context context;
    private PopupWindow popupWindow;
    private Context mContext = null;
    private BufferedReader br;
    private ArrayList<HashMap<String, Object>> listItem = null;
    private StcokDBManager sdbmanager;
    /**
     * "1" lists only notes marked important and "-1" lists all; the value is passed as is to the
     * note query and saved under ImportFlg.
     */
    private String ifImport = "-1";
    private String urltype = "0";// 0 网易 ; 1 雅虎
    private String warnTitile = "计划提醒   时间:";
    /**
     * Starts true, so the first drawn candles load the trade markers; afterwards it holds the
     * chart's return value from setJYhostoryDate.
     */
    private boolean ifshowJYonKey = true;
    Bundle bundle = null;
    private Activity activity = null;
    PopupEditNode pedit = null;
    private PopupWindow popupEdit;
    /**
     * The candle load started last. onDestroy cancels it, and a cancelled task skips
     * onPostExecute, so it then starts no TaskImg.
     */
    private Task TaskOnce;
    /**
     * Set once by the first Task that completes and never reset, so at most one refresh loop runs
     * for the life of the activity.
     */
    private TaskImg TaskRound;
    /**
     * False while a candle load runs; both paging flings do nothing until onPostExecute sets it
     * back to true, so two page loads never overlap.
     */
    private boolean ThreadEnd = false;
    GestureDetector mGestureDetector;
    MACandleStickChart macandlestickchart;
    /**
     * bimgfsx is the latest intraday image, written by TaskImg on its background thread and shown
     * by updateImg; bimgwater is decoded once in onCreate and combined with every downloaded
     * image.
     */
    Bitmap bimgfsx, bimgwater;
    /**
     * Dates and times are formatted as digit strings and parsed to ints so they compare as
     * numbers: a time of 14:35 becomes 1435, and a later day always gives a larger yyyyMMdd value.
     */
    private SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat sdfhh = new SimpleDateFormat("HHmm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android the window feature has to be requested before setContentView, or the request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stockkthread);
        context = this;

        try {
            // If construction fails the detector stays null, and onTouch then consumes every touch
            // on the registered views without recognising any gesture.
            mGestureDetector = new GestureDetector(this);
        } catch (Exception e) {
        }

        imgFSX = (ImageView) findViewById(R.id.imgFSX);
        macandlestickchart = (MACandleStickChart) findViewById(R.id.macandlestickchart);
        // onDown returns false, so the detector alone would not claim the touch; a long-clickable
        // view takes the down event itself, and the listener then receives the rest of the gesture
        // up to the fling.
        macandlestickchart.setOnTouchListener(this);
        macandlestickchart.setLongClickable(true);

        imgFSX.setOnTouchListener(this);
        imgFSX.setLongClickable(true);

        liPicBottom = (LinearLayout) findViewById(R.id.liPicBottom);
        liPicBottom.setOnTouchListener(this);
        liPicBottom.setLongClickable(true);
        liK = (LinearLayout) findViewById(R.id.liK);

        listOnScroll = (LinearLayout) findViewById(R.id.listOnScroll);
        listOnScroll.setOnTouchListener(this);
        listOnScroll.setLongClickable(true);

        notetitle_up = (TextView) findViewById(R.id.notetitle_up);
        up1 = (ImageView) findViewById(R.id.up1);
        down1 = (ImageView) findViewById(R.id.down1);
        up2 = (ImageView) findViewById(R.id.up2);
        down2 = (ImageView) findViewById(R.id.down2);
        up3 = (ImageView) findViewById(R.id.up3);
        down3 = (ImageView) findViewById(R.id.down3);
        // Restores the panel state saved by the last fold or unfold, expanded by default; both
        // calls also write the same value back.
        pre = getSharedPreferences("pureStock", Context.MODE_PRIVATE);
        if (pre.getBoolean("kVisible", true)) {
            setBigCross();
        } else {
            setsmallCross();
        }

        activity = this;
        // The intent has to carry extras with StocksName and StocksCode; without them the lines
        // below fail before the screen is set up.
        bundle = this.getIntent().getExtras();
        // 取得StcokCode
        mContext = this;

        this.StcokName = bundle.getString("StocksName");
        this.ORGStcokCode = bundle.getString("StocksCode");
        // Index codes are checked before plain SH and SZ codes, since "S_SH..." also contains
        // "SH". S_SH000001 gives 0000001, S_SZ399001 gives 1399001, SH600000 gives 0600000 and
        // SZ000001 gives 1000001; a code matching no branch leaves StcokCode empty.
        if (ORGStcokCode.indexOf("S_SH000") > -1) {
            StcokCode = "0" + ORGStcokCode.replace("S_SH", "");
            urltype = "0";
        } else if (ORGStcokCode.indexOf("S_SZ399") > -1) {
            StcokCode = "1" + ORGStcokCode.replace("S_SZ", "");
            urltype = "0";
        } else if (urltype == "1") {
            StcokCode = ORGStcokCode.substring(2) + "."
                    + ORGStcokCode.substring(0, 2);
            StcokCode = StcokCode.toLowerCase();
            StcokCode = StcokCode.replace("sh", "ss");
        } else if (ORGStcokCode.indexOf("SH") > -1) {
            StcokCode = "0" + ORGStcokCode.replace("SH", "");
        } else if (ORGStcokCode.indexOf("SZ") > -1) {
            StcokCode = "1" + ORGStcokCode.replace("SZ", "");
        }

        // Decoded once here and reused by every intraday image refresh in TaskImg.
        bimgwater = BitmapFactory.decodeResource(getResources(),
                R.drawable.water);

        listviewNode = (ListView) this.findViewById(R.id.listviewNode);

        // TextView
        StockM = (TextView) findViewById(R.id.StockM);
        StockC = (TextView) findViewById(R.id.StockC);
        StockOpen = (TextView) findViewById(R.id.StockOpen);
        StockClose = (TextView) findViewById(R.id.StockClose);
        StockHigh = (TextView) findViewById(R.id.StockHieh);
        StockLow = (TextView) findViewById(R.id.StockLow);
        StockVolume = (TextView) findViewById(R.id.StockVolume);
        StockBFB = (TextView) findViewById(R.id.StockBFB);
        StockCount = (TextView) findViewById(R.id.StockCount);
        StockZF = (TextView) findViewById(R.id.StockZF);
        StockDate = (TextView) findViewById(R.id.StockDate);
        StockTime = (TextView) findViewById(R.id.StockTime);
        sdbmanager = new StcokDBManager(this);

        kSlidePage = 0;
        StockM.setText(StcokName);
        // Only the number is shown: S_SH000001 and SH000001 both display as 000001.
        StockC.setText(ORGStcokCode.replace("S_SH", "").replace("S_SZ", "")
                .replace("SH", "").replace("SZ", ""));
        // 从数据库中读取记录的笔记
        ifImport = pre.getString("ImportFlg", "-1");
        showImport = (Button) findViewById(R.id.showImport);

        // The label names the filter a tap switches to, not the one in use: with only important
        // notes listed it offers all of them.
        if (ifImport.equals("1")) {
            showImport.setText("全部");
        } else {
            showImport.setText("重要");
        }

        FsxTitle = (TextView) findViewById(R.id.FsxTitle);
        FsxTitle.setText("-> 向右滑动翻阅K线 . <-向左滑动查看分时线 .");

        // The chart lines and header views are set up before the candle load starts, because that
        // task's progress handler draws into them; the edit popup is built last and is first used
        // by the note buttons.
        getNotesList();
        initMACandleStickChart();
        // 获取股票信息数据
        initStockKDate();

        // 编辑笔记面板初始化
        pedit = new PopupEditNode(StockKThread.this, pre, sdbmanager,
                ORGStcokCode, StcokName);

    }

    protected void onDestroy() {
        // Cancelling stops further checks, so the poll no longer posts reloads to a destroyed
        // activity.
        if (editTimer != null) {
            editTimer.cancel();
        }
        // 取消异步ctr线程
        if (TaskRound != null) {
            // The loop checks this flag and isCancelled only between passes. SystemClock.sleep is
            // not ended by an interrupt, so the loop can stop up to one full sleep after this.
            TaskRound.AsyncTaskend = true;
            if (TaskRound.getStatus() != AsyncTask.Status.FINISHED) {
                TaskRound.cancel(true);
            }
        }

        if (TaskOnce != null) {
            // Cancelling before completion also means onPostExecute is skipped, so no refresh loop
            // is started afterwards.
            if (TaskOnce.getStatus() != AsyncTask.Status.FINISHED) {
                TaskOnce.cancel(true);
            }

        }
        super.onDestroy();
    }

    /**
     * Loads this stock's trade records into the chart markers. An empty result clears the markers
     * and leaves ifshowJYonKey unchanged; otherwise the chart's return value becomes the flag.
     */
    public void getJYhostory() {
        // Columns are read by position 0 to 5 into the same map keys the chart is given, so the
        // query's column order must match these indexes.
        Cursor cursor = sdbmanager.queryStocksSellJy(ORGStcokCode);
        ArrayList<HashMap<String, Object>> JylistItem = new ArrayList<HashMap<String, Object>>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 将查询的结果插入到 map列表中
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("diarystcok", cursor.getString(0)); // 笔记股票
                map.put("diarydate", cursor.getString(1)); // 笔记时间
                map.put("stcok_deal", cursor.getString(2)); // 操作
                map.put("stcok_hands", cursor.getString(3)); // 操作手数
                map.put("stcok_total", cursor.getString(4)); // 股票总数
                map.put("stcok_price", cursor.getString(5)); // 股份价格

                JylistItem.add(map);
            }
        }

        // The list is never null here; an empty cursor or a null one reaches the else branch and
        // clears the markers.
        if (JylistItem != null && JylistItem.size() > 0) {
            this.ifshowJYonKey = macandlestickchart.setJYhostoryDate(JylistItem);
        } else {
            macandlestickchart.setJYhostoryDate(null);
        }
    }

    /**
     * Opens the edit popup anchored on the name view for a new note, then starts polling so the
     * list refreshes once the note is saved.
     */
    public void btnShowEditNotes(View v) {
        pedit.ShowEditNotes(StockM);
        // 定时更新数据
        setTimer();
    }

    /**
     * Polls the edit popup for a saved change: first check after 2.8 s, then every 1.6 s. The
     * first change seen is handled once on the thread that called this method. That handler
     * cancels the timer and reloads notes, and trade markers while they are shown. The timer runs
     * until a change is seen; each call replaces the previous one, and onDestroy cancels the last.
     */
    private void setTimer() {
        if (editTimer != null) {
            editTimer.cancel();
        }
        // A daemon timer does not keep the process alive. The local copy lets the handler cancel
        // this timer even after a later call has put another one in editTimer.
        final Timer timer = editTimer = new Timer(true);
        // The handler is bound to the looper of the calling thread, here the UI thread from a
        // button click, so the reload in handleMessage may touch views.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        timer.cancel();
                        getNotesList();
                        if (ifshowJYonKey) {
                            getJYhostory();
                        }
                        macandlestickchart.invalidate();
                        break;
                }
            }
        };

        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                // The flag is cleared after the message is sent, so one saved edit causes one
                // reload; the handler then cancels the timer.
                if (pedit != null && pedit.ifupdated) {
                    message.what = 1;
                    handler.sendMessage(message);
                    pedit.ifupdated = false;
                }
            }
        };
        timer.schedule(task, 2800, 1600);
    }

    @SuppressWarnings("deprecation")
    public void btnback(View v) {
        this.finish();
    }

    public void btnShowImport(View v) {
        // Flips between "1" and "-1" and relabels the button with the filter the next tap will
        // choose.
        if (ifImport.equals("1")) {
            ifImport = "-1";
            showImport.setText("重要");
        } else {
            ifImport = "1";
            showImport.setText("全部");
        }
        // Committed before the reload, so the saved filter and the one used for the list always
        // agree.
        Editor editor = pre.edit();
        editor.putString("ImportFlg", ifImport);
        editor.commit(); // 提交修改
        getNotesList();
    }

    /**
     * 股票论坛
     * @param v
     */
    public void btnshowCommunity(View v) {
        // No extras are passed, so the forum list opens without this stock's code or name.
        Intent launchNewIntent = new Intent();
        launchNewIntent
                .setClass(this, pUForumListActive.class);
        startActivity(launchNewIntent);
    }

    /**
     * 切换交易提示
     *
     * @param v
     */
    public void btnShowJy(View v) {
        // The tapped button is kept so its label can follow the marker state.
        showJy = (Button) v;
        if (ifshowJYonKey) {
            // Turning markers off: the flag takes whatever the chart returns for a null list, and
            // the label offers to mark trades again.
            ifshowJYonKey = macandlestickchart.setJYhostoryDate(null);
            macandlestickchart.invalidate();
            // 标注K线交易
            showJy.setText("标注K线交易");
        } else {
            // Turning markers on: getJYhostory sets the flag only if trade records exist; with
            // none the flag stays false and a toast explains that a trade must be added to a note
            // first.
            getJYhostory();

            if (ifshowJYonKey) {
                macandlestickchart.invalidate();
                // 取消K线交易
                showJy.setText("取消K线交易");
            } else {
                Toast.makeText(mContext,
                        "要在笔记的交易记录中添加交易情况，才能在key线显示交易标注",
                        Toast.LENGTH_SHORT).show();
                // 显示暂无交易的提示
            }
        }
        // The final flag is saved whichever branch ran, including after an attempt that found no
        // trades.
        Editor editor = pre.edit();
        editor.putBoolean("showJy", this.ifshowJYonKey);
        editor.commit(); // 提交修改
    }

    /**
     * 笔记中的重要界点
     */
    public void getNotesList() {
        // Rows for this stock filtered by ifImport; a null cursor gives an empty list and an empty
        // adapter.
        Cursor cursor = sdbmanager.queryStocks(ORGStcokCode, ifImport);

        listItem = new ArrayList<HashMap<String, Object>>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 将查询的结果插入到 map列表中
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("diarystcok", cursor.getString(0)); // 笔记股票
                map.put("diarydate", cursor.getString(1)); // 笔记时间
                // For a stored time of the form yyyy-MM-dd HH:mm, the year part is yyyy, the day
                // part MM-dd and the time part everything after the space. A shorter string
                // throws, and the catch leaves those parts unset for that row.
                try {
                    map.put("diarydate_year", cursor.getString(1).substring(0, 4)); // 笔记日期
                    map.put("diarydate_day", cursor.getString(1).substring(5, 10)); // 笔记时间
                    map.put("diarydate_time", cursor.getString(1).substring(11)); // 笔记时间
                } catch (Exception e) {
                }
                map.put("diarynote", cursor.getString(2)); // 笔记内容
                // Column 3 holds the deal and column 4 the hands: "无交易" shows nothing, an empty
                // hands value shows the deal alone, otherwise "deal:hands". MySimpleAdapter splits
                // this text at ':' again.
                map.put("stcok_deal",
                        cursor.getString(3).equals("无交易") ? "" : cursor
                                .getString(4).equals("") ? cursor.getString(3)
                                : cursor.getString(3) + ":"
                                + cursor.getString(4)); // 操作与手数
                map.put("stcok_total", cursor.getString(5)); // 股票总数
                // The "价格:" prefix added here is stripped again when a row's values are handed
                // back to the edit popup.
                map.put("stcok_price",
                        cursor.getString(6).equals("") ? "" : "价格:"
                                + cursor.getString(6)); // 股份价格
                // Column 8 is the importance mark that the adapter tests for "1" or "2"; column 7
                // is the reminder date, shown after warnTitile when present.
                map.put("stcok_import", cursor.getString(8)); // 是否重要

                map.put("warndate", cursor.getString(7).equals("") ? ""
                        : this.warnTitile + cursor.getString(7));
                listItem.add(map);
            }
        }
        // 生成适配器的Item和动态数组对应的元素
        MySimpleAdapter listItemAdapter = new MySimpleAdapter(this, listItem,
                R.layout.listviewnode, new String[]{"diarydate",
                "diarydate_year", "diarydate_day", "diarydate_time",
                "diarynote", "stcok_deal", "stcok_price", "stcok_total",
                "stcok_import", "warndate"}, new int[]{R.id.diarydate,
                R.id.diarydate_year, R.id.diarydate_day, R.id.diarydate_time, R.id.diarynote, R.id.stcok_deal,
                R.id.stcok_price, R.id.stcok_total, R.id.stcok_import,
                R.id.warndate});

        // A new adapter is set on every reload, which rebuilds all rows with fresh listeners.
        listviewNode.setAdapter(listItemAdapter);
    }

    private void updateImg() {
        // Until TaskImg has an image, a placeholder drawable is shown.
        if (bimgfsx != null) {
            imgFSX.setImageBitmap(bimgfsx);
        } else {
            imgFSX.setImageResource(R.drawable.hua_lt);
        }
    }

    private void updateTitleDate(Date d) {
        if (ohlc != null) {
            // The header always shows the newest candle, the last entry in the list.
            OHLCEntity e = ohlc.get(ohlc.size() - 1);

            // 修正交易记录最后一分钟的时间
            if ((e.getTime() == null || e.getTime().equals("")) && d != null) {
                // A candle without its own time gets one from d: the same day before or at 15:00
                // shows no time, after it "15:00", and an older day "15:00". For example, at 14:20
                // on the candle's day, 1420 is not above 1500, so the time is blank.
                if (Integer.parseInt(sdfd.format(d)) == e.getDate()) {
                    if (Integer.parseInt(sdfhh.format(d)) > 1500) {
                        StockTime.setText("15:00");
                    } else {
                        StockTime.setText("");
                    }
                } else {
                    StockTime.setText("15:00");
                }
            } else {
                StockTime.setText(e.getTime());
            }


            StockDate.setText(e.getDate() + "");
            this.StockOpen.setText("开盘" + String.format("%.2f", e.getOpen()));
            this.StockClose.setText("现价" + String.format("%.2f", e.getClose()));
            this.StockBFB.setText("涨跌" + String.format("%.2f", e.getStockBFB())
                    + "%");
            // Stock codes show volume divided by 1,000,000 and turnover by 100,000,000 with two
            // decimals; index codes divide by 100 and 10,000, round to whole numbers and show "--"
            // for high, low and range.
            if (ORGStcokCode.indexOf("S_SH") <= -1
                    && ORGStcokCode.indexOf("S_SZ") <= -1) {
                StockVolume.setText("成交"
                        + String.format("%.2f", e.getVolume() / 1000000)
                        + "万手");
                StockCount.setText("成交"
                        + String.format("%.2f", e.getStockCount() / 100000000)
                        + "亿");
                // Range is (high - low) / previous close * 100: a high of 10.5, a low of 10.0 and
                // a previous close of 10.0 give 5.00%.
                StockZF.setText("振幅"+ String.format("%.2f",(e.getHigh()-e.getLow())/e.getStockCloseBefore()*100) + "%");
                StockHigh.setText("最高"+ String.format("%.2f", e.getHigh()));
                StockLow.setText("最低"+ String.format("%.2f", e.getLow()));
            } else {
                StockVolume.setText("成交"
                        + String.format("%.0f", e.getVolume() / 100) + "万手");
                StockCount.setText("成交"
                        + String.format("%.0f", e.getStockCount() / 10000)
                        + "亿");
                StockZF.setText("--");
                StockHigh.setText("--");
                StockLow.setText("--");
            }

            macandlestickchart.setViewClickData(false);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 启动K线数据加载任务
     */
    private void initStockKDate() {
        // Blocks further paging flings until this load finishes; the task reads kSlidePage when it
        // runs, so the page set by the fling decides the window.
        ThreadEnd = false;
        TaskOnce = new Task();
        // The converted request code reaches doInBackground as url[0].
        TaskOnce.execute(StcokCode);

    }


    private void initMACandleStickChart() {

        // Only the 5, 10 and 30 day lines are registered with the chart here.
        List<LineEntity> lines = new ArrayList<LineEntity>();

        // MA5
        MA5.setTitle("MA5");
        MA5.setLineColor(Color.rgb(128, 138, 135));
        lines.add(MA5);

        // MA10
        MA10.setTitle("MA10");
        MA10.setLineColor(Color.rgb(138, 43, 226));
        lines.add(MA10);

        // MA30
        MA30.setTitle("MA30");
        MA30.setLineColor(Color.rgb(0, 201, 87));
        lines.add(MA30);

        macandlestickchart.setAxisXColor(Color.LTGRAY);
        macandlestickchart.setAxisYColor(Color.LTGRAY);
        macandlestickchart.setLatitudeColor(Color.GRAY);
        macandlestickchart.setLongitudeColor(Color.GRAY);
        macandlestickchart.setBorderColor(Color.LTGRAY);
        macandlestickchart.setLongtitudeFontColor(Color.WHITE);
        macandlestickchart.setLatitudeFontColor(Color.WHITE);
        macandlestickchart.setAxisMarginRight(1);
        macandlestickchart.setMaxCandleSticksNum(10);
        macandlestickchart.setLatitudeNum(5);
        macandlestickchart.setLongtitudeNum(3);
        macandlestickchart.setDisplayAxisXTitle(true);
        macandlestickchart.setDisplayAxisYTitle(true);
        macandlestickchart.setDisplayLatitude(true);
        macandlestickchart.setDisplayLongitude(true);
        macandlestickchart.setBackgroudColor(Color.rgb(245, 245, 245));
        macandlestickchart.setLineData(lines);
        macandlestickchart.setTextView(StockOpen, StockClose, StockHigh,
                StockLow, StockVolume, StockBFB, StockCount,StockZF,StockDate);

    }

    /**
     * 创建移动平均线
     *
     * @param stepNum 移动日数
     * @return 返回平均线值
     */
    private List<Float> initMA(int stepNum) {
        // Returns null for a step under 2; otherwise the list has one entry per candle, in the
        // same order as ohlc.
        List<Float> tempMA = null;

        if (stepNum < 2) {
            return tempMA;
        }

        tempMA = new ArrayList<Float>();
        float total = 0.0f;
        // Running sum: the first stepNum entries average all closes so far, then each step adds
        // the new close and drops the one stepNum back. Closes 10, 11, 12, 13 with step 3 give 10,
        // 10.5, 11, then (33 + 13 - 10) / 3 = 12.
        for (int i = 0; i < ohlc.size(); i++) {

            float tempAverage = 0.0f;
            float tempClose = (float) this.ohlc.get(i).getClose();
            if (i < stepNum) {
                total = total + tempClose;
                tempAverage = total / (i + 1);
            } else {
                total = total + tempClose
                        - (float) this.ohlc.get(i - stepNum).getClose();
                tempAverage = total / stepNum;
            }

            tempMA.add(tempAverage);
        }

        return tempMA;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isReturn = false;
        // A first back press closes the edit popup if it is showing, and otherwise closes the
        // screen; repeated back events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (popupEdit != null && popupEdit.isShowing()) {
                popupEdit.dismiss();
                popupEdit = null;
            } else {
                this.finish();
            }
            isReturn = false;
        } else {
            isReturn = super.onKeyDown(keyCode, event);
        }
        return isReturn;
    }

    /**
     * A fling counts only after moving more than 50 pixels along its axis; a velocity limit of 0
     * accepts any speed other than zero.
     */
    private static final int FLING_MIN_DISTANCE = 50;
    private static final int FLING_MIN_VELOCITY = 0;

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false here is why the registered views are made long-clickable in onCreate.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        // Horizontal flings are checked before vertical ones, so a diagonal fling that passes the
        // distance on both axes pages the chart. A left fling goes one page newer, from page 0 to
        // the image page, and does nothing on the image page; a right fling goes from the image
        // back to the chart without a reload, or one month older. A down fling expands the panel
        // and an up fling folds it.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // Fling left
            if (kSlidePage > 0) {
                // 获取股票信息数据
                if (ThreadEnd) {
                    // Page 1 goes back to page 0, whose load uses and refreshes the cache.
                    kSlidePage--;
                    initStockKDate();
                }
            } else if (kSlidePage == 0) {
                // 画分时线
                kSlidePage = -1;
                // The image page shows whatever TaskImg has fetched so far, or the placeholder.
                updateImg();
                imgFSX.setVisibility(View.VISIBLE);
                macandlestickchart.setVisibility(View.GONE);
                updateTitleDate(null);
            }

            // The hint text follows the new page: both directions on page 0, right only on the
            // image page, either way on older pages.
            if (kSlidePage == 0) {
                FsxTitle.setText("-> 向右滑动翻阅K线 . <-向左滑动查看分时线 .");
            } else if (kSlidePage < 0) {
                FsxTitle.setText("-> 向右滑动翻阅K线.");
            } else {
                FsxTitle.setText("左右滑动翻阅K线.");
            }

        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // Fling right
            if (kSlidePage < 0) {
                // 画k线
                kSlidePage = 0;
                // The chart still holds the candles drawn before, so going back from the image
                // page needs no load.
                imgFSX.setVisibility(View.GONE);
                macandlestickchart.setVisibility(View.VISIBLE);
            } else {
                // 获取股票信息数据
                if (ohlc != null && ohlc.size() > 0 && ThreadEnd) {
                    // Paging back needs candles already loaded and no load running. From page 0
                    // this goes to page 1, whose window ends one month ago and starts four months
                    // ago.
                    kSlidePage++;
                    initStockKDate();
                }
            }

            if (kSlidePage == 0) {
                FsxTitle.setText("-> 向右滑动翻阅K线 . <-向左滑动查看分时线 .");
            } else if (kSlidePage < 0) {
                FsxTitle.setText("-> 向右滑动翻阅K线.");
            } else {
                FsxTitle.setText("左右滑动翻阅K线.");
            }
        } else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
                && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
            // Fling down
            setBigCross();
        } else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
                && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
            // Fling up
            setsmallCross();
        }

        // Returning false leaves the event unconsumed by the detector.
        return false;
    }

    /**
     * Expanded state: the K line panel is shown, the up arrows replace the down arrows, the folded
     * title is hidden, and the state is saved for the next onCreate.
     */
    private void setBigCross() {
        liK.setVisibility(View.VISIBLE);
        up1.setVisibility(View.VISIBLE);
        down1.setVisibility(View.GONE);
        up2.setVisibility(View.VISIBLE);
        down2.setVisibility(View.GONE);
        up3.setVisibility(View.VISIBLE);
        down3.setVisibility(View.GONE);

        notetitle_up.setVisibility(View.GONE);
        // 保存显示状态
        Editor editor = pre.edit();
        editor.putBoolean("kVisible", true);
        editor.commit(); // 提交修改
    }

    /**
     * Folded state, the mirror of setBigCross, also saved under kVisible.
     */
    private void setsmallCross() {
        liK.setVisibility(View.GONE);
        up1.setVisibility(View.GONE);
        down1.setVisibility(View.VISIBLE);
        up2.setVisibility(View.GONE);
        down2.setVisibility(View.VISIBLE);
        up3.setVisibility(View.GONE);
        down3.setVisibility(View.VISIBLE);

        notetitle_up.setVisibility(View.VISIBLE);
        // 保存显示状态
        Editor editor = pre.edit();
        editor.putBoolean("kVisible", false);
        editor.commit(); // 提交修改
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no detector every touch on these views is consumed and nothing else reacts to it.
        if (mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event);
        } else
            return true;
    }

    /**
     * Loads one window of daily candles for the current page, draws it as soon as data is ready,
     * and keeps the cache for page 0.
     */
    class Task extends AsyncTask<String, Void, List<OHLCEntity>> {
        /**
         * Captured when the task is created; every date in this run, and the header time, come
         * from this one moment.
         */
        Date dNow = new Date();

        public Task() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OHLCEntity> doInBackground(String... url) {
            // The end is kSlidePage months before now and the start three months earlier: page 0
            // covers the last three months, page 2 runs from five to two months back.
            List<OHLCEntity> stockohlc = new ArrayList<OHLCEntity>();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dNow);
            calendar.add(Calendar.MONTH, 0 - kSlidePage);
            Date cdate = calendar.getTime();
            int query_endDate = Integer.parseInt(sdfd.format(cdate));
            calendar = Calendar.getInstance();
            calendar.setTime(dNow);
            calendar.add(Calendar.MONTH, -3 - kSlidePage);
            cdate = calendar.getTime();
            int query_startDate = Integer.parseInt(sdfd.format(cdate));

            // Only page 0 reads the cache; older pages start with an empty list and so always
            // download.
            if (kSlidePage == 0) {
                stockohlc = this.getDate();
            }

            InputStream stream = null;
            try {

                SimpleDateFormat sdfh = new SimpleDateFormat("HHmm");
                calendar = Calendar.getInstance();
                calendar.setTime(dNow);
                calendar.add(Calendar.DATE, -1);
                Date dBefore = calendar.getTime();

                // BeforeDate is yesterday as yyyyMMdd and chours the current time as HHmm, both
                // taken from dNow.
                int BeforeDate = Integer.parseInt(sdfd.format(dBefore));
                int chours = Integer.parseInt(sdfh.format(dNow));

                // 取得上次下载的日期
                int pretodaydate = pre.getInt(StcokCode + "_date", -1);

                // 如果还未取到数据库的数据
                boolean ifneedUpdate = false;
                // The cache is refreshed when it is empty, when its last candle lacks a previous
                // close, when its last candle is older than yesterday, or when it ends before
                // today, the time is after 16:31 and the cache is not marked with today. A cache
                // ending yesterday is kept at 10:00 but refreshed at 17:00.
                if (stockohlc.size() == 0) {
                    ifneedUpdate = true;
                } else {
                    if (kSlidePage == 0) {
                        // Cached rows are drawn at once, before any download finishes. A copy is
                        // drawn, as stockohlc is refilled below off the UI thread.
                        ohlc = new ArrayList<OHLCEntity>(stockohlc);
                        publishProgress();
                    }

                    // The last entry is the newest candle, since lists are kept oldest first.
                    OHLCEntity e = stockohlc.get(stockohlc.size() - 1);
                    int lastDate = e.getDate();
                    // 数据库中的最后一个数据日期小于当前日期
                    if (e.getStockCloseBefore() < 0.0001) {
                        ifneedUpdate = true;
                    } else if (lastDate < BeforeDate) {
                        ifneedUpdate = true;
                    } else if (lastDate < query_endDate && chours > 1631
                            && pretodaydate < query_endDate) {
                        ifneedUpdate = true;
                    }
                }

                // 如果数据库的数据都不是最新数据，去网易取今天的数据
                if (ifneedUpdate) {
                    URL theURL = null;
                    // The first type requests this code, the start and end as yyyyMMdd and a list
                    // of fields; the second type requests the whole history for the code.
                    if (urltype.equals("0")) {
                        theURL = new URL(
                                "http://quotes.money.163.com/service/chddata.html?code="
                                        + url[0]
                                        + "&start="
                                        + query_startDate
                                        + "&end="
                                        + query_endDate
                                        + "&fields=TCLOSE;HIGH;LOW;TOPEN;LCLOSE;CHG;PCHG;VOTURNOVER;VATURNOVER");
                    } else {
                        theURL = new URL(
                                "http://table.finance.yahoo.com/table.csv?s="
                                        + url[0]);
                    }

                    URLConnection con = theURL.openConnection();
                    // Five second connect and read limits; a timeout throws an IOException, the
                    // catch below logs it and the task returns null.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    stream = con.getInputStream();

                    // The reply is decoded as GB2312, and this first readLine takes the header
                    // row, which is not parsed.
                    br = new BufferedReader(new InputStreamReader(stream,
                            "GB2312"));
                    String stockInfo = br.readLine();
                    // The cached rows can be dropped here because the list already drawn is a
                    // separate copy.
                    stockohlc.clear();
                    boolean iftoday = false;

                    // Reads rows until the stream ends, then draws and saves in the else branch
                    // and leaves the loop.
                    while (true) {
                        if (!stockInfo.equals("") && (stockInfo = br.readLine()) != null) {
                            String[] stockTokens = stockInfo.split(",");
                            double volume = 0;
                            double stockOpen = 0;
                            double stockHigh = 0;
                            double stockLow = 0;
                            double stockClose = 0;

                            double stockBFB = 0;
                            double stockCloseBefore = 0;
                            double stockCount = 0;
                            try {
                                // 数据格式 0:date, 3:close, 4:high, 5:low,
                                // 6:open, 7:yestclose, 9:upordownRate,
                                // 10:volume, 11:turnover
                                if (urltype.equals("0")) {
                                    volume = Double.parseDouble(stockTokens[10]);
                                    // Rows with zero volume are skipped, and any row that fails to
                                    // parse is dropped by the empty catch below.
                                    if (volume > 0) {
                                        int stockDate = Integer
                                                .parseInt((stockTokens[0]
                                                        .replace("-", "")));
                                        stockOpen = Double
                                                .parseDouble(stockTokens[6]);
                                        stockHigh = Double
                                                .parseDouble(stockTokens[4]);
                                        stockLow = Double
                                                .parseDouble(stockTokens[5]);
                                        stockClose = Double
                                                .parseDouble(stockTokens[3]);

                                        stockBFB = Double
                                                .parseDouble(stockTokens[9]);
                                        stockCloseBefore = Double
                                                .parseDouble(stockTokens[7]);
                                        stockCount = Double
                                                .parseDouble(stockTokens[11]);

                                        // Inserting each row at the front reverses the reply's
                                        // order, so a reply listed newest first ends up oldest
                                        // first, as initMA and the header expect.
                                        stockohlc.add(
                                                0,
                                                new OHLCEntity(stockOpen,
                                                        stockHigh, stockLow,
                                                        stockClose,
                                                        stockDate,
                                                        volume,
                                                        stockBFB,
                                                        stockCloseBefore,
                                                        stockCount));
                                        // Remembers that the window's end day is present, which
                                        // decides the date saved with the cache.
                                        if (query_endDate == stockDate) {
                                            iftoday = true;
                                        }
                                    }
                                } else {
                                    // 数据格式 0:date, 1:open, 2:high, 3:low,
                                    // 4:close, 5:volume
                                    volume = Double.parseDouble(stockTokens[5]);
                                    if (volume > 0.0) {
                                        int stockDate = Integer
                                                .parseInt((stockTokens[0]
                                                        .replace("-", "")));
                                        stockOpen = Double
                                                .parseDouble(stockTokens[1]);
                                        stockHigh = Double
                                                .parseDouble(stockTokens[2]);
                                        stockLow = Double
                                                .parseDouble(stockTokens[3]);
                                        stockClose = Double
                                                .parseDouble(stockTokens[4]);

                                        // This layout has no change, previous close or turnover
                                        // columns, so those fields stay 0.
                                        stockohlc.add(0, new OHLCEntity(
                                                stockOpen, stockHigh, stockLow,
                                                stockClose, stockDate, volume,
                                                stockBFB, stockCloseBefore,
                                                stockCount));
                                        if (query_endDate == stockDate) {
                                            iftoday = true;
                                        }
                                    }
                                }

                            } catch (Exception e) {

                            }
                        } else {
                            // 画出图形 (a copy: today's row may still be appended below)
                            ohlc = new ArrayList<OHLCEntity>(stockohlc);
                            publishProgress();

                            // Only page 0 is cached. The end day is saved as the mark when its row
                            // arrived, else -1, so the staleness check and TaskImg treat the cache
                            // as not yet holding today.
                            if (kSlidePage == 0) {
                                if (iftoday) {
                                    // 保存到本地
                                    saveDate(stockohlc, query_endDate);
                                } else {
                                    // 保存到本地
                                    saveDate(stockohlc, -1);
                                }
                            }
                            break;
                        }

                    }
                }

                if (stream != null) {
                    stream.close();
                }

                // 补充当天的数据
                if (pretodaydate < query_endDate && kSlidePage == 0) {
                    // The extras carry a candle for the stock; it is appended in place when its
                    // date is newer than the last candle and its close is positive, while the
                    // cache is not marked with today.
                    int lastDate = stockohlc.get(stockohlc.size() - 1).getDate();
                    if (bundle.getInt("stockDate", 0) > lastDate
                            && bundle.getDouble("stockClose", 0.0) > 0.0) {
                        stockohlc.add(stockohlc.size(), new OHLCEntity(bundle
                                .getDouble("stockOpen", 0.0), bundle.getDouble(
                                "stockHigh", 0.0), bundle.getDouble(
                                "stockLow", 0.0), bundle.getDouble(
                                "stockClose", 0.0), bundle.getInt(
                                "stockDate", 0), bundle.getDouble(
                                "stockVolume", 0.0),
                                bundle.getDouble("stockBFB", 0.0), bundle
                                .getDouble("stockCloseBefore", 0.0),
                                bundle.getDouble("stockCount", 0.0)));

                        // Here the list is published without a copy, since nothing changes it
                        // after this point in the task.
                        ohlc = stockohlc;
                        publishProgress();
                    }
                }

                // A caught failure skips this and returns null; either way onPostExecute runs.
                return ohlc;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null)
                        stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected List<OHLCEntity> getDate() {
            List<OHLCEntity> stocktemp = new ArrayList<OHLCEntity>();
            // The cache is a Base64 string of a Java-serialized candle list under the request
            // code. A missing, empty or unreadable entry gives an empty list, which the staleness
            // check turns into a download.
            if (pre.contains(StcokCode)) {
                String objectVal = pre.getString(StcokCode, "");

                if (!objectVal.equals("")) {
                    byte[] buffer = Base64.decode(objectVal, Base64.DEFAULT);
                    // 从字节数组中读取对象
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(
                            buffer);
                    ObjectInputStream objectIn = null;
                    try {
                        objectIn = new ObjectInputStream(byteIn);
                        stocktemp = (List<OHLCEntity>) objectIn.readObject();
                    } catch (StreamCorruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (byteIn != null)
                                byteIn.close();
                            if (objectIn != null)
                                objectIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return stocktemp;
        }

        protected void saveDate(List<OHLCEntity> myohlc, int mydate) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = null;
            try {
                // The list is serialized, Base64-encoded and stored with its date in a single
                // commit, so the candles and their mark are always written together.
                objectOut = new ObjectOutputStream(byteOut);
                objectOut.writeObject(myohlc);
                String objectVal = new String(Base64.encode(
                        byteOut.toByteArray(), Base64.DEFAULT));

                Editor editor = pre.edit();
                editor.putString(StcokCode, objectVal);
                editor.putInt(StcokCode + "_date", mydate);
                editor.commit(); // 提交修改

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (byteOut != null) {
                        byteOut.close();
                    }
                    if (objectOut != null) {
                        objectOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(Void... progress) {
            // Runs on the UI thread: recomputes the averages from ohlc, hands the list to the
            // chart, reloads trade markers while they are shown, redraws, and refreshes the header
            // using dNow. Any exception is logged and the screen keeps its previous drawing.
            if (ohlc != null) {
                try {
                    if (ohlc.size() > 0) {
                        MA5.setLineData(initMA(5));
                        MA10.setLineData(initMA(10));
                        MA30.setLineData(initMA(30));
                        MA60.setLineData(initMA(60));
                        macandlestickchart.setOHLCData(ohlc);
                        if (ifshowJYonKey) {
                            getJYhostory();
                        }
                        macandlestickchart.invalidate();

                        updateTitleDate(dNow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                initshowPopupWindow = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(List<OHLCEntity> Result) {
            super.onPostExecute(Result);
            // 画图线程结束，去取图
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            initshowPopupWindow = true;

            // Starts the refresh loop only after the first completed load; later loads find
            // TaskRound set and start nothing.
            if (TaskRound == null) {
                TaskRound = new TaskImg();
                TaskRound.execute("");
            }

            // Set last, which re-enables the paging flings.
            ThreadEnd = true;
        }
    }

    /**
     * Binds each row through SimpleAdapter, then reads the bound texts back to show the importance
     * mark and to fill the row's button handlers.
     */
    private class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context,
                               List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        /**
         * Listeners are set again on every call, so a recycled row view always acts on the values
         * of the row it now shows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            final TextView diarynote = (TextView) v.findViewById(R.id.diarynote);
            final TextView diarydate = (TextView) v.findViewById(R.id.diarydate);
            final TextView stcok_price = (TextView) v.findViewById(R.id.stcok_price);
            final TextView stcok_deal = (TextView) v.findViewById(R.id.stcok_deal);
            final TextView stcok_total = (TextView) v.findViewById(R.id.stcok_total);
            final TextView stcok_import = (TextView) v.findViewById(R.id.stcok_import);
            // "买入:5" gives deal "买入" and hands "5"; an empty text gives one empty part, so both
            // stay empty.
            final String[] deals = stcok_deal.getText().toString().trim()
                    .split(":");


            TextView warndate = (TextView) v.findViewById(R.id.warndate);
            ImageView imgMark = (ImageView) v.findViewById(R.id.imgMark);
            // Importance values "1" and "2" both show the mark; anything else hides it.
            if (stcok_import.getText().toString().trim().equals("1")) {
                imgMark.setVisibility(View.VISIBLE);
            } else if (stcok_import.getText().toString().trim().equals("2")) {
                imgMark.setVisibility(View.VISIBLE);
            } else {
                imgMark.setVisibility(View.GONE);
            }
            String dealStr = "";
            String handsStr = "";
            if (deals.length > 0) {
                dealStr = deals[0];
            }
            if (deals.length > 1) {
                handsStr = deals[1];
            }
            final String stcok_dealStr = dealStr;
            final String stcok_handsStr = handsStr;
            // 编辑按钮
            Button imgnodeedit = (Button) v.findViewById(R.id.imgnodeedit);
            imgnodeedit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reopens the popup with this row's note, hands, price without its prefix,
                    // total, deal, importance, time and reminder, then polls for the save.
                    pedit.ShowEditNotes(diarynote.getText().toString().trim(),
                            stcok_handsStr, stcok_price.getText().toString()
                            .trim().replace("价格:", ""), stcok_total
                            .getText().toString().trim(), stcok_dealStr,
                            stcok_import.getText().toString()
                                    .trim(), diarydate.getText()
                            .toString().trim(), warndate
                            .getText().toString().trim(),
                            StockM);

                    // 定时更新数据
                    setTimer();
                }
            });

            // 分享
            Button imgshare = (Button) v.findViewById(R.id.imgshare);
            // Opens the forum editor with the note text, the value "1" and a title made from the
            // note text.
            imgshare.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ForumEdit forumedit = new ForumEdit(activity, pre);
                    forumedit.ShowForumEdit(
                            diarynote,
                            "1",
                            "[笔记分享] "
                                    + diarynote.getText().toString().trim());

                }
            });

            // 在笔记中添加笔记
            Button imgAddedit = (Button) v.findViewById(R.id.imgAddedit);
            imgAddedit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same values as the edit button, with true added as a final argument, and the
                    // same poll afterwards.
                    pedit.ShowEditNotes(diarynote.getText().toString().trim(),
                            stcok_handsStr, stcok_price.getText().toString()
                            .trim().replace("价格:", ""), stcok_total
                            .getText().toString().trim(), stcok_dealStr,
                            stcok_import.getText().toString()
                                    .trim(), diarydate.getText()
                            .toString().trim(), warndate
                            .getText().toString().trim(),
                            StockM, true);

                    // 定时更新数据
                    setTimer();
                }
            });

            // 定位到K线图
            LinearLayout liNodeView = (LinearLayout) v
                    .findViewById(R.id.liNodeView);
            liNodeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the note's full time text to the chart as the date to mark, then
                    // redraws.
                    macandlestickchart.setTouchDate(diarydate.getText()
                            .toString().trim()); // 定位日期
                    macandlestickchart.invalidate();

                }
            });

            return v;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics agent's resume and pause calls are made in pairs, one in each lifecycle
        // callback.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 刷新图片线程 *
     * Refresh loop: keeps today's candle current from a stored quote snapshot and reloads the
     * intraday image. It runs until both are final, the activity stops it, or the task is
     * cancelled.
     */
    class TaskImg extends AsyncTask<String, Void, Void> {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date();
        /**
         * The day is fixed when the task is created, as yyyy-MM-dd; image names and cache checks
         * keep using it while the task runs.
         */
        String currDate = sdf.format(d).substring(0, 10);
        /**
         * Chooses what the next progress update redraws: true for the image, false for the
         * candles.
         */
        boolean uiUpdateFsx = true; // 是否刷新分时线

        /**
         * Set from onDestroy on the UI thread and checked at the top of each pass.
         */
        public boolean AsyncTaskend = false;
        Bitmap bimgfsx_temp = null;

        @Override
        protected Void doInBackground(String... url) {
            boolean ifupdateFsx = true;
            boolean ifupdateKd = true;
            int i = 0;
            // Image names use lower-case prefixes: S_SH000001 becomes sh000001 and SZ000001
            // becomes sz000001.
            String stock = ORGStcokCode.replace("S_SH", "sh")
                    .replace("S_SZ", "sz").replace("SH", "sh")
                    .replace("SZ", "sz");
            try {
                while (!AsyncTaskend && !this.isCancelled()
                        && (ifupdateKd || ifupdateFsx)) {
                    // Read again on each pass, so once a Task saves today's mark the candle
                    // updates stop for good.
                    int pretodaydate = pre
                            .getInt(StcokCode + "_date", -1);
                    int currDateint = Integer.parseInt(currDate.replace("-", ""));

                    if (pretodaydate == currDateint) {
                        ifupdateKd = false;
                    }
                    // 更新日k线
                    if (pretodaydate < currDateint && ifupdateKd) {
                        uiUpdateFsx = false;
                        // Today's candle is only updated while candles are loaded and the newest
                        // page is shown.
                        if (ohlc != null && ohlc.size() > 0 && kSlidePage == 0) {
                            /*
                             * 取当日的实时股票数据
                             */
                            d = new Date();
                            // The time part "HH:mm" sits at characters 11 to 16 of the formatted
                            // date; with the colon removed, 14:35 becomes 1435.
                            int Hour = Integer.parseInt(sdf.format(d)
                                    .substring(11, 16).replace(":", ""));
                            if (get15StocksDate()) {
                                publishProgress();
                                // 已经画过今日数据，无需再去取图
                                if (Hour >= 1506) {
                                    // After 15:06 a successful update counts as final and the
                                    // candle is not updated again.
                                    ifupdateKd = false;
                                }
                            }
                        }
                    }

                    // Ends the loop as soon as both parts are final, before any image work or
                    // sleep.
                    if (this.isCancelled() || (!ifupdateKd && !ifupdateFsx)) {
                        return null;
                    }
                    // 更新分时线
                    if ((i == 0) || ifupdateFsx
                            && imgFSX.getVisibility() == View.VISIBLE) {

                        // The && binds before ||, so the first pass always runs this step and
                        // later passes only while the image is still changing and its page is
                        // visible.
                        uiUpdateFsx = true;
                        try {
                            // 确保程序启动的时候得到分时线
                            if (bimgfsx == null) {
                                // A stored image is shown first, so the page is not blank while
                                // the first download runs.
                                bimgfsx = getImage
                                        .getImgSDLast(stock);
                                if (bimgfsx != null) {
                                    publishProgress();
                                }
                            }

                            d = new Date();
                            /*
                             * 判断当前时间，如果到了9:30的股市开始，就开始画波动图
                             */
                            int currHour = Integer.parseInt(sdf.format(d)
                                    .substring(11, 16).replace(":", ""));

                            // With an image present, the stored file's time for today's name
                            // decides: a file from today at or after 15:02 is final, otherwise a
                            // new one is fetched.
                            if (bimgfsx != null) {
                                // 得到当前股票的波动图的更新时间
                                Date dateModified = getImage
                                        .getImgDateSD(stock
                                                + currDate);
                                /*
                                 * 如果更新时间不等于空
                                 */
                                if (dateModified != null) {
                                    String ModifiedDate = sdf.format(
                                            dateModified).substring(0, 10);
                                    int ModifiedHour = Integer.parseInt(sdf
                                            .format(dateModified).substring(11,
                                                    16).replace(":", ""));
                                    // 如果已经更新为股市结束的图片，就不再进行更新了
                                    if (ModifiedDate.equals(currDate)
                                            && ModifiedHour >= 1502) {
                                        ifupdateFsx = false;
                                    } else {
                                        getImgOnline_reMoveWater(stock);
                                        publishProgress();
                                        if (currHour >= 1502) {
                                            ifupdateFsx = false;
                                        }
                                    }
                                } else {
                                    // No file stored for today: downloading starts only from 9:30;
                                    // before that the image already shown stays.
                                    if (currHour >= 930) {
                                        // 如果的9：30以后就显示波动图，因为9:30股市就开始开启
                                        // 调用更新图片
                                        getImgOnline_reMoveWater(stock);
                                        publishProgress();
                                        if (currHour >= 1502) {
                                            ifupdateFsx = false;
                                        }
                                    }
                                }
                            } else {
                                // No image at all: one is downloaded whatever the time.
                                getImgOnline_reMoveWater(stock);
                                publishProgress();
                                if (currHour >= 1502) {
                                    ifupdateFsx = false;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Checked again after the image step so a finished loop does not sleep once
                    // more.
                    if (this.isCancelled() || (!ifupdateKd && !ifupdateFsx)) {
                        return null;
                    }

                    if (imgFSX.getVisibility() == View.VISIBLE) {
                        // With the image page visible, the wait is five minutes when not on Wi-Fi
                        // and the 3Gyh option is on (default on), otherwise 18 seconds; with it
                        // hidden the wait is 4 seconds.
                        if (!UpTools.isWiFiActive(context)
                                && pre.getBoolean("3Gyh", true)) {
                            // 进入线程休眠，5分钟后再次画图
                            SystemClock.sleep(300000);
                        } else {
                            SystemClock.sleep(18000);
                        }
                    } else {
                        SystemClock.sleep(4000);
                    }
                    // Counts passes; only pass 0 forces the image step.
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void getImgOnline_reMoveWater(String stock) {
            String path = "http://image.sinajs.cn/newchart/min/n/"
                    + stock + ".gif";
            // The file name stock plus currDate is the name getImgDateSD looks up later, so saving
            // under it records when today's image was last fetched.
            bimgfsx_temp = getImage.getImageOnline(
                    path, stock + currDate);
            // A failed download leaves bimgfsx unchanged; the caller still publishes, which
            // redraws the current image.
            if (bimgfsx_temp != null) {
                bimgfsx = getImage.createBitmap(
                        bimgfsx_temp, bimgwater);

                // 去水印的图片存到SD中
                getImage.saveFile(bimgfsx, stock
                        + currDate);
            }

        }

        protected void onProgressUpdate(Void... progress) {
            // Candles are redrawn only on page 0; the header time comes from d, the moment of the
            // last quote check.
            if (uiUpdateFsx) {
                updateImg();
            } else {
                if (ohlc != null) {
                    try {
                        if (ohlc.size() > 0) {
                            if (kSlidePage == 0) {
                                MA5.setLineData(initMA(5));
                                MA10.setLineData(initMA(10));
                                MA30.setLineData(initMA(30));
                                MA60.setLineData(initMA(60));
                                macandlestickchart.setOHLCData(ohlc);
                                if (ifshowJYonKey) {
                                    getJYhostory();
                                }
                                macandlestickchart.invalidate();
                                updateTitleDate(d);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void Result) {
            super.onPostExecute(Result);
        }

        /**
         * Reads the "currday15data" snapshot, a Base64 serialized list of quotes, and finds the
         * entry whose code matches ORGStcokCode ignoring case. An empty quote date stops the
         * search. A quote dated on or after the last candle with a positive price replaces a
         * same-day candle or is appended. Returns true only if a candle changed. The change is made
         * on a copy that then replaces ohlc, so the list being drawn is never changed off the UI
         * thread, and a page loaded meanwhile is not overwritten.
         */
        protected boolean get15StocksDate() {
            ArrayList<SinaStockInfo> stocks = new ArrayList<SinaStockInfo>();
            boolean result = false;
            // The reference read here is compared again at the end.
            List<OHLCEntity> shown = ohlc;
            List<OHLCEntity> myohlc = new ArrayList<OHLCEntity>(shown);
            if (pre.contains("currday15data")) {
                String objectVal = pre.getString("currday15data", null);
                // The snapshot is stored as a Base64 string of a serialized quote list.
                byte[] buffer = Base64.decode(objectVal, Base64.DEFAULT);
                // 从字节数组中读取对象
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
                ObjectInputStream objectIn = null;
                try {
                    objectIn = new ObjectInputStream(byteIn);
                    stocks = (ArrayList<SinaStockInfo>) objectIn.readObject();
                    for (int i = 0; i < stocks.size(); i++) {
                        SinaStockInfo sinaStockInfo = stocks.get(i);
                        if (sinaStockInfo.getCode().toLowerCase()
                                .equals(ORGStcokCode.toLowerCase())) {
                            if (sinaStockInfo.getDate().equals("")) {
                                break;
                            } else {
                                // The quote date with dashes and spaces removed becomes a yyyyMMdd
                                // int comparable with candle dates.
                                int stockDate = Integer.parseInt(sinaStockInfo
                                        .getDate().replace("-", "")
                                        .replace(" ", ""));
                                int lastDate = myohlc.get(myohlc.size() - 1)
                                        .getDate();
                                if (stockDate >= lastDate
                                        && sinaStockInfo.getNowPrice() > 0.0f) {
                                    // A quote for the same day as the last candle replaces it; a
                                    // later day is appended after it.
                                    if (lastDate == stockDate) {
                                        myohlc.remove(myohlc.size() - 1);
                                    }
                                    double bfb = 0;
                                    // For index codes the change percent is taken from the sell1
                                    // price field; for stocks it is (now - yesterday) / yesterday
                                    // * 100, so 10.5 against 10.0 gives 5.0.
                                    if (sinaStockInfo.getCode().indexOf(
                                            "S_SH") > -1
                                            || sinaStockInfo.getCode().indexOf(
                                            "S_SZ") > -1) {
                                        bfb = Double.parseDouble(String
                                                .valueOf(sinaStockInfo
                                                        .getSell1Price()));
                                    } else {
                                        if (sinaStockInfo.getNowPrice() != 0) {
                                            double zdv = sinaStockInfo
                                                    .getNowPrice()
                                                    - sinaStockInfo
                                                    .getYestodayPrice();
                                            bfb = (zdv / sinaStockInfo
                                                    .getYestodayPrice()) * 100;
                                        }
                                    }
                                    // Unlike downloaded candles this one carries the quote's time,
                                    // which updateTitleDate then shows.
                                    myohlc.add(
                                            myohlc.size(),
                                            new OHLCEntity(sinaStockInfo
                                                    .getTodayPrice(),
                                                    sinaStockInfo
                                                            .getHighestPrice(),
                                                    sinaStockInfo
                                                            .getLowestPrice(),
                                                    sinaStockInfo.getNowPrice(),
                                                    stockDate, sinaStockInfo
                                                    .getTradeCount(),
                                                    bfb, sinaStockInfo
                                                    .getYestodayPrice(),
                                                    sinaStockInfo
                                                            .getTradeMoney(),
                                                    sinaStockInfo.getTime()));
                                    result = true;
                                }
                                // Only the first quote matching the code is considered, used or
                                // not.
                                break;
                            }
                        }
                    }

                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (byteIn != null)
                            byteIn.close();
                        if (objectIn != null)
                            objectIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If a page load replaced ohlc while this ran, the change is dropped and false is
            // returned, so nothing is redrawn.
            result = result && ohlc == shown;
            if (result) {
                ohlc = myohlc;
            }
            return result;
        }
    }

}

/*
 * Builds the three pages of a horizontal slide container and the popups they open: a watchlist
 * page with a search-suggestion list above the quote list, a menu-and-settings page, and an about
 * page. The watchlist is a comma-separated code string kept in the "pureStock" SharedPreferences
 * under "MyStocks". addStock appends to it and each row's delete icon removes from it, and both
 * write it straight back. The constructor loads preferences and seeds default codes.
 * getSlideImageLayout must run before updateDateViews or updateChioceViews, because those use the
 * two ListViews that ExecSel creates. The account popup and its digit keypad share the
 * password-entry state held in myPw and myPwQR.
 */
package obtaRen.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import obtaRen.community.CommunityDBManage;
import obtaRen.community.ForumEdit;
import obtaRen.community.pUAssociator;
import obtaRen.community.pUForumListActive;
import obtaRen.dbManger.StcokDBManager;
import obtaRen.mystock.PopupEditNode;
import obtaRen.mystock.R;
import obtaRen.mystock.SinaStockInfo;
import obtaRen.mystock.StockKThread;

/**
 * Holds one activity's watchlist views and adapters; most state lives in instance fields that the
 * page builders, popups and list adapters read and write in turn.
 */
public class SlideImageLayout {
	private static final String FILENAME = "aNode.csv";
	private static final String FILEPath = "/aNode";
	/**
	 * Static, so every instance and the static getPkgSize share the same preferences; each
	 * constructor reassigns it to the same "pureStock" file.
	 */
	private static SharedPreferences prefs = null;
	private Activity activity = null;
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	private NewsXmlParser parser = null;
	private int pageIndex = 0;
	private List<SinaStockInfo> StocksList = new ArrayList<SinaStockInfo>();
	/**
	 * Set to true whenever the watchlist is changed here, by addStock or a row delete; this class
	 * never resets it.
	 */
	public boolean ifdealing = false;
	private LinearLayout StockQueryLinerLayout;
	private ListView listStocks, listStocks_chioce;
	private StcoksListAdapter adapter;
	private StcokDBManager sdbmanager;
	/**
	 * Comma-separated watchlist codes. Index codes carry an "s_" prefix, for example s_sh000001;
	 * other stocks do not.
	 */
	private String MyStocks = "";
	private Stcoks_ChioceListAdapter adapter_chioce = null;
	private int width = 0;
	private EditText edStockCode = null;
	private InputMethodManager inputMethodManager = null;
	/**
	 * First six-digit entry typed on the keypad; myPwQR below holds the confirming six digits.
	 */
	private String myPw = "";
	private String myPwQR = "";
	/**
	 * Row height in dp until the constructor converts it to pixels; updateDateViews multiplies it
	 * by the row count.
	 */
	private int listHight = 48;// 默认高度
	/**
	 * Reused on every search: it is cleared and refilled in place, so the suggestion adapter built
	 * on it sees new rows after notifyDataSetChanged.
	 */
	private ArrayList<HashMap> selectedlist = null;
	private LikeHashMap lhmMap = null;
	/**
	 * Last non-empty search text. It is empty when a new search begins, which is the signal to
	 * drop the previous lhmMap.
	 */
	String Oldlikestr = "";
	/**
	 * Passed to UpTools.getStocksMap and replaced by the Boolean it returns; it is reset to true
	 * whenever the search box is cleared or a search finds nothing.
	 */
	boolean ifReadNocommon = true;

	/**
	 * Preferences must be loaded before setInitMyStocks, which reads and may seed MyStocks.
	 * listHight is converted once here, for example 48 dp at density 2.0 gives 48*2+0.5 = 96.5,
	 * truncated to 96 px.
	 */
	public SlideImageLayout(Activity activity) {
		this.activity = activity;
		SlideImageLayout.prefs = this.activity.getSharedPreferences("pureStock",
				Context.MODE_PRIVATE);
		MyStocks = SlideImageLayout.prefs.getString("MyStocks", "");
		setInitMyStocks();
		listHight = dip2px(this.activity, listHight);
		this.parser = new NewsXmlParser();
	}

	/**
	 * Keeps the database manager for the backup popup and the note editor opened from rows, then
	 * appends the three pages to the caller's list and returns that same list.
	 */
	public ArrayList<View> getSlideImageLayout(StcokDBManager sdbmanager,
			ArrayList<View> imagePageViews) {
		this.sdbmanager = sdbmanager;
		return ExecSel(imagePageViews);
	}

	/**
	 * Seeds the three index codes and commits them when the watchlist is empty. This runs at
	 * construction and after every row delete, so deleting the last stock brings the defaults
	 * back.
	 */
	public void setInitMyStocks() {
		if (MyStocks.equals("")) {
			Editor editor = SlideImageLayout.prefs.edit();
			editor.putString("MyStocks", "s_sh000001,s_sz399001,s_sz399006");
			editor.commit();
			MyStocks = "s_sh000001,s_sz399001,s_sz399006";
		}
	}

	/**
	 * Toggles the search bar between shown with the keyboard raised and hidden with the keyboard
	 * dismissed. The lazy lookups expect R.id.etStock in the activity layout with a LinearLayout
	 * as its parent.
	 */
	public void setStockQueryLView() {
		if (edStockCode == null)
			edStockCode = (EditText) activity.findViewById(R.id.etStock);
		if (StockQueryLinerLayout == null)
			StockQueryLinerLayout = (LinearLayout) edStockCode.getParent();
		if (inputMethodManager == null)
			inputMethodManager = (InputMethodManager) edStockCode.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (StockQueryLinerLayout.getVisibility() == View.GONE) {
			StockQueryLinerLayout.setVisibility(View.VISIBLE);
			edStockCode.requestFocus(0);
			inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
		} else if (StockQueryLinerLayout.getVisibility() == View.VISIBLE) {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						edStockCode.getWindowToken(), 0);// 隐藏软键盘
			}
			StockQueryLinerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes the list to fit every row, because it sits inside a fixed page: height = listHight *
	 * count with a floor of 1168 px. With 96 px rows, 15 stocks give 1440 px and 5 stocks give
	 * 480, which is raised to 1168. The adapter and its listeners are made once, on the first
	 * non-empty list; later calls only swap the data and resize.
	 */
	public void updateDateViews(List<SinaStockInfo> currList) {
		StocksList = currList;
		int myHigh = listHight * StocksList.size();
		if (myHigh < 1168)
			myHigh = 1168;
		if (StocksList != null && StocksList.size() > 0 && adapter == null) {
			adapter = new StcoksListAdapter(this.activity, StocksList);
			this.listStocks.setAdapter(adapter);
			this.listStocks.setLayoutParams(new LinearLayout.LayoutParams(width,
					myHigh));
			this.listStocks
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						// A row in delete mode, with its delete icon visible, leaves that mode on
						// a tap instead of opening the chart. Otherwise the stock's quote fields
						// are packed as extras for StockKThread.
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							View delview = parent.getChildAt(position)
									.findViewById(R.id.news_list_item_imgvUser);
							View imgNew = parent.getChildAt(position)
									.findViewById(R.id.imgNew);
							if (delview != null) {
								if (delview.getVisibility() == View.VISIBLE) {
									delview.setVisibility(View.GONE);
									imgNew.setVisibility(View.VISIBLE);
								} else {
									SinaStockInfo cStocks = StocksList
											.get(position);
									Intent intent = new Intent();
									intent.putExtra("StocksCode",
											cStocks.getCode());
									intent.putExtra("StocksName",
											cStocks.getName());
									intent.putExtra("stockOpen", Double
											.parseDouble(String.valueOf(cStocks
													.getTodayPrice())));
									intent.putExtra("stockHigh",
											Double.parseDouble(String
													.valueOf(cStocks
															.getHighestPrice())));
									intent.putExtra("stockLow",
											Double.parseDouble(String
													.valueOf(cStocks
															.getLowestPrice())));
									intent.putExtra("stockClose",
											Double.parseDouble(String
													.valueOf(cStocks
															.getNowPrice())));
									// The date string loses its '-' and ' ' characters and is
									// parsed as an int, so a year-month-day string becomes an
									// eight-digit number; an empty date is sent as 0.
									intent.putExtra(
											"stockDate",
											cStocks.getDate().equals("") ? 0
													: Integer.parseInt(cStocks
															.getDate()
															.replace("-", "")
															.replace(" ", "")));// 成交日期
									intent.putExtra("stockVolume",
											Double.parseDouble(String
													.valueOf(cStocks
															.getTradeCount())));// 成交量
									// Index codes are matched in upper case here (S_SH, S_SZ), the
									// same form the adapter strips for display.
									if (cStocks.getCode().indexOf("S_SH") > -1
											|| cStocks.getCode().indexOf(
													"S_SZ") > -1) {
										// 指数的涨跌幅与涨跌值存放在卖1、买1价格中
										intent.putExtra("stockBFB", Double
												.parseDouble(String.valueOf(cStocks
														.getSell1Price())));
										intent.putExtra("stockZDV", Double
												.parseDouble(String.valueOf(cStocks
														.getBuy1Price())));
									} else {
										// For ordinary stocks the change is derived from prices.
										// For example, now 10.5 and yesterday 10.0 give zdv = 0.5
										// and bfb = 0.5/10*100 = 5.0. A now-price of 0 means no
										// trade yet, and both values stay 0.
										double zdv = 0;
										double bfb = 0;
										if (cStocks.getNowPrice() != 0) {
											zdv = cStocks.getNowPrice()
													- cStocks.getYestodayPrice();
											bfb = zdv / cStocks.getYestodayPrice() * 100;
										}
										intent.putExtra("stockBFB", bfb);
										intent.putExtra("stockZDV", zdv);
									}
									intent.putExtra("stockCloseBefore",
											Double.parseDouble(String
													.valueOf(cStocks
															.getYestodayPrice())));
									intent.putExtra("stockCount", Double
											.parseDouble(String.valueOf(cStocks
													.getTradeMoney())));
									intent.setClass(SlideImageLayout.this.activity, StockKThread.class);
									SlideImageLayout.this.activity.startActivity(intent);
								}
							}
						}

					});
			this.listStocks
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						// A long press puts the row into delete mode by swapping the note icon for
						// the delete icon. Returning true consumes the press, so the tap handler
						// above does not also run.
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							View delview = parent.getChildAt(position)
									.findViewById(R.id.news_list_item_imgvUser);
							View imgNew = parent.getChildAt(position)
									.findViewById(R.id.imgNew);
							if (delview != null) {
								delview.setVisibility(View.VISIBLE);
								imgNew.setVisibility(View.GONE);
							}
							return true;
						}

					});
		} else {
			if (adapter != null) {
				adapter.listData = StocksList; // a later call may bring a new list
				adapter.notifyDataSetChanged();
			}
			this.listStocks.setLayoutParams(new LinearLayout.LayoutParams(width,
					myHigh));
		}
	}

	/**
	 * Refreshes the suggestion list for the text typed so far. Empty text hides the list and
	 * resets the search state. UpTools.getStocksMap returns either null, meaning no match and
	 * treated like a cleared box, or a Vector whose element 0 is the LikeHashMap of matches and
	 * element 1 is the next ifReadNocommon flag.
	 */
	public void updateChioceViews(String likestr, EditText etStock) {
		if (likestr.length() < 1) {
			Oldlikestr = "";
			listStocks_chioce.setVisibility(View.GONE);
			ifReadNocommon = true;
		} else {
			if (etStock != null)
				edStockCode = etStock;
			if (Oldlikestr.equals(""))
				lhmMap = null;
			Oldlikestr = likestr;
			Vector vec = UpTools.getStocksMap(likestr, ifReadNocommon, 6);
			if (vec != null) {
				lhmMap = (LikeHashMap) vec.get(0);
				ifReadNocommon = (Boolean) vec.get(1);
				if (selectedlist == null)
					selectedlist = new ArrayList<HashMap>();
				else
					selectedlist.clear();
				if (lhmMap != null) {
					// Keys come out of the TreeSet in ascending order, and each row is inserted at
					// index 0, so the finished list is in descending key order.
					TreeSet<String> treeSet = (TreeSet) lhmMap.keySet();
					for (String string : treeSet) {
						HashMap map = new HashMap();
						// The matched value is a comma-separated record whose second field is used
						// as the code shown and later passed to addStock.
						String t_str = lhmMap.get(string).toString();
						map.put("code", t_str.split(",")[1]);
						// The replacement order matters: "s_sz" and "s_sh" must be replaced before
						// "sz" and "sh", or the index prefixes would be partly rewritten as plain
						// market names.
						map.put(
								"name",
								t_str.replace("s_sz", "深市指数,")
										.replace("s_sh", "沪市指数,").replace("sz", "深市,")
										.replace("sh", "沪市,"));
						selectedlist.add(0, map);
					}
				}
				// The adapter is created once and keeps a reference to selectedlist, so later
				// searches refresh it only by toggling visibility and calling
				// notifyDataSetChanged.
				if (selectedlist != null && selectedlist.size() > 0
						&& adapter_chioce == null) {
					listStocks_chioce.setVisibility(View.VISIBLE);
					adapter_chioce = new Stcoks_ChioceListAdapter(
							this.activity, selectedlist);
					this.listStocks_chioce.setAdapter(adapter_chioce);
					this.listStocks_chioce
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								// Row clicks do nothing here; the code and name text views inside
								// each row call addStock themselves.
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
								}

							});
				} else {
					if (selectedlist != null && selectedlist.size() > 0)
						listStocks_chioce.setVisibility(View.VISIBLE);
					else
						listStocks_chioce.setVisibility(View.GONE);
					if (adapter_chioce != null)
						adapter_chioce.notifyDataSetChanged();
				}
			} else {
				Oldlikestr = "";
				listStocks_chioce.setVisibility(View.GONE);
				ifReadNocommon = true;
			}
		}
	}

	/**
	 * The duplicate test is a substring search on MyStocks, so a code found anywhere in the stored
	 * string counts as already added. On a new code the string is extended and committed first,
	 * then the keyboard, search text and suggestions are cleared before the list is updated.
	 */
	public void addStock(String code, String name) {
		if (MyStocks.indexOf(code) > -1) {
			Toast.makeText(this.activity, "已经添加此股票", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this.activity, "正在添加......", Toast.LENGTH_LONG).show();
			if (MyStocks.equals("")) {
				MyStocks = code;
			} else {
				MyStocks = MyStocks + "," + code;
			}
			Editor editor = SlideImageLayout.prefs.edit();
			editor.putString("MyStocks", MyStocks);
			editor.commit();
			ifdealing = true;
			if (inputMethodManager == null)
				inputMethodManager = (InputMethodManager) listStocks_chioce
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						listStocks_chioce.getWindowToken(), 0); // 强制隐藏键盘
			}
			edStockCode.setText("");
			listStocks_chioce.setVisibility(View.GONE);
			Toast.makeText(this.activity, "正在更新列表中......", Toast.LENGTH_LONG)
					.show();
			try {
				// The quote object is built from the code and from the part of the suggestion name
				// before its first comma. Its note count is set to "0" so the new row shows zero
				// notes.
				SinaStockInfo si = SinaStockInfo.parseStockInfoInit(code,
						name.substring(0, name.indexOf(",")));
				si.setNodeSize("0");
				StocksList.add(si);
				updateDateViews(StocksList);
			} catch (SinaStockInfo.ParseStockInfoException e) {
				e.printStackTrace();
			}

			// Only non-index codes are reported to the analytics event "userClickHabit". The
			// lower-cased code has "sz" replaced by "83" and "sh" by "78", then passes through
			// MD5.KL before being sent.
			if (code.toLowerCase().indexOf("s_sz") < 0
					&& code.toLowerCase().indexOf("s_sh") < 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("clickpage", MD5.KL(code.toLowerCase().replace("sz", "83")
						.replace("sh", "78")));// map: 输入参数
				MobclickAgent.onEvent(this.activity, "userClickHabit", map);
			}
		}
	}

	/**
	 * Adds three pages with ids 0, 1 and 2. The whole build sits in a try with an empty catch, so
	 * a failure leaves only the pages added before it. The content width is 425/480 of the screen:
	 * 1080 px gives 1080*425/480 = 956, and the page height is 956*408/425 = 917 px.
	 */
	public ArrayList<View> ExecSel(ArrayList<View> imagePageViews) {
		try {
			LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp0.setMargins(0, 0, 0, 20);
			this.width = this.activity.getResources().getDisplayMetrics().widthPixels;

			this.width = (width * 425) / 480;

			LinearLayout.LayoutParams imageLinerLayoutParames2 = new LinearLayout.LayoutParams(
					this.width, (width * 408) / 425);
			imageLinerLayoutParames2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			LinearLayout imageLinerLayout = new LinearLayout(activity);
			imageLinerLayout.setOrientation(LinearLayout.VERTICAL);
			imageLinerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			listStocks = new ListView(activity);
			listStocks.setDivider(null);
			listStocks.setDividerHeight(6);

			listStocks_chioce = new ListView(activity);
			listStocks_chioce.setVisibility(View.GONE);
			listStocks_chioce.setDivider(null);
			listStocks_chioce.setDividerHeight(8);
			// The suggestion list goes above the quote list in the same vertical layout. It starts
			// hidden and is later fixed at 168 dp tall, so showing it pushes the quotes down.
			imageLinerLayout.addView(listStocks_chioce, imageLinerLayoutParames2);
			imageLinerLayout.addView(listStocks, imageLinerLayoutParames2);

			imageLinerLayout.setId(0);
			imagePageViews.add(imageLinerLayout);

			listStocks_chioce.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(activity, 168)));
			LinearLayout imageLinerLayout2 = new LinearLayout(activity);
			imageLinerLayout2.setOrientation(LinearLayout.VERTICAL);
			imageLinerLayout2.setGravity(Gravity.TOP | Gravity.LEFT);

			TextView tvTopShow = new TextView(activity);
			tvTopShow.setTextSize(14);
			tvTopShow.setText("顶部滑动信息栏仅显示提醒与重要笔记");
			tvTopShow.setTextColor(Color.rgb(105, 105, 105));

			final CheckBox cbTopShow = new CheckBox(activity);
			// Each settings checkbox reads its preference with its own default and commits the new
			// state on every click. This one defaults to false and also sets ifNewNode to true.
			cbTopShow.setChecked(prefs.getBoolean("TopOnlyShowImport", false));
			cbTopShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Editor editor = prefs.edit();
					editor.putBoolean("TopOnlyShowImport", cbTopShow.isChecked());
					editor.putBoolean("ifNewNode", true);
					editor.commit();
					if (cbTopShow.isChecked())
						Toast.makeText(activity, "已设置为仅显示提醒与重要笔记", Toast.LENGTH_LONG)
								.show();
					else
						Toast.makeText(activity, "已设置为仅显示全部笔记", Toast.LENGTH_LONG)
								.show();
				}
			});

			LinearLayout SetTopShowLinerLayout = new LinearLayout(activity);
			SetTopShowLinerLayout.setOrientation(LinearLayout.HORIZONTAL);
			SetTopShowLinerLayout.setGravity(Gravity.LEFT);
			SetTopShowLinerLayout.addView(cbTopShow, imageLinerLayoutParames);
			SetTopShowLinerLayout.addView(tvTopShow, imageLinerLayoutParames);

			TextView tv3Gyh = new TextView(activity);
			tv3Gyh.setTextSize(14);
			tv3Gyh.setText("节省流量模式");
			tv3Gyh.setTextColor(Color.rgb(105, 105, 105));

			final CheckBox cb3Gyh = new CheckBox(activity);
			// Defaults to true, so data-saving mode is on until the user turns it off.
			cb3Gyh.setChecked(prefs.getBoolean("3Gyh", true));
			cb3Gyh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Editor editor = prefs.edit();
					editor.putBoolean("3Gyh", cb3Gyh.isChecked());
					editor.commit();
					if (cb3Gyh.isChecked())
						Toast.makeText(
								activity,
								"已设置为节省流量模式。使用流量（非WIFI）时，降低交易时段的股票数据更新频率。",
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(
								activity,
								"已取消节省流量模式。使用流量（非WIFI）时，提高交易时段的股票数据更新频率。",
								Toast.LENGTH_LONG).show();
				}
			});

			LinearLayout Set3GyhLinerLayout = new LinearLayout(activity);
			Set3GyhLinerLayout.setOrientation(LinearLayout.HORIZONTAL);
			Set3GyhLinerLayout.setGravity(Gravity.LEFT);
			Set3GyhLinerLayout.addView(cb3Gyh, imageLinerLayoutParames);
			Set3GyhLinerLayout.addView(tv3Gyh, imageLinerLayoutParames);

			TextView tvUpdate = new TextView(activity);
			tvUpdate.setTextSize(14);
			tvUpdate.setText("仅WIFI下自动检查新版本");
			tvUpdate.setTextColor(Color.rgb(105, 105, 105));

			final CheckBox cbUpdate = new CheckBox(activity);
			// Defaults to true, so update checks are limited to WIFI unless the user unticks it.
			cbUpdate.setChecked(prefs.getBoolean("UpdateOnlyWifi", true));
			cbUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Editor editor = prefs.edit();
					editor.putBoolean("UpdateOnlyWifi", cbUpdate.isChecked());
					editor.commit();
					if (cbUpdate.isChecked())
						Toast.makeText(activity, "已设置为仅WIFI下自动检查新版本",
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(activity, "已设置为所有网络下自动检查新版本",
								Toast.LENGTH_LONG).show();
				}
			});

			LinearLayout SetWifiLinerLayout = new LinearLayout(activity);
			SetWifiLinerLayout.setOrientation(LinearLayout.HORIZONTAL);
			SetWifiLinerLayout.setGravity(Gravity.LEFT);
			SetWifiLinerLayout.addView(cbUpdate, imageLinerLayoutParames);
			SetWifiLinerLayout.addView(tvUpdate, imageLinerLayoutParames);

			final TextView tvBakInsdCard = new TextView(activity);
			tvBakInsdCard.setTextSize(14);
			tvBakInsdCard.setTextColor(Color.rgb(105, 105, 105));
			tvBakInsdCard.setText(" |  备份与还原");
			tvBakInsdCard.setGravity(Gravity.LEFT);
			tvBakInsdCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShowBakImport(tvBakInsdCard);
				}
			});
			final TextView tvForum = new TextView(activity);
			tvForum.setTextSize(14);
			tvForum.setTextColor(Color.rgb(105, 105, 105));
			tvForum.setGravity(Gravity.LEFT);
			tvForum.setText(" |  后院.灵感的分享");
			tvForum.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, pUForumListActive.class);
					activity.startActivity(intent);
				}
			});

			final TextView tvFeedBack = new TextView(activity);
			tvFeedBack.setTextSize(14);
			tvFeedBack.setTextColor(Color.rgb(105, 105, 105));
			tvFeedBack.setGravity(Gravity.LEFT);
			tvFeedBack.setText(" |  意见反馈");
			tvFeedBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumEdit forumedit = new ForumEdit(activity, prefs);
					forumedit.ShowForumEdit(tvFeedBack, "0");
				}
			});
			final TextView tvSys = new TextView(activity);
			tvSys.setTextSize(14);
			tvSys.setTextColor(Color.rgb(105, 105, 105));
			tvSys.setGravity(Gravity.LEFT);
			tvSys.setText(" |  系统分析");
			tvSys.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reflection failures from getPkgSize are only printed, so the tap then shows
					// nothing.
					try {
						getPkgSize(activity);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			});
			final TextView tvCloudRecover = new TextView(activity);
			tvCloudRecover.setTextSize(14);
			tvCloudRecover.setTextColor(Color.rgb(105, 105, 105));
			tvCloudRecover.setGravity(Gravity.LEFT);
			tvCloudRecover.setText(" |  账号与安全");
			tvCloudRecover.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShowEditUser(tvCloudRecover);
				}
			});

			final ImageView imfg0 = new ImageView(activity);
			imfg0.setImageResource(R.drawable.divider_horizontal_line);
			final ImageView imfg1 = new ImageView(activity);
			imfg1.setImageResource(R.drawable.divider_horizontal_line);
			final ImageView imfg2 = new ImageView(activity);
			imfg2.setImageResource(R.drawable.divider_horizontal_line);
			LinearLayout.LayoutParams lpv2 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpv2.setMargins(0, 0, 0, 0);
			LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpv.setMargins(0, 36, 0, 0);

			// Page 2 is stacked top to bottom: a divider, the forum, account, backup, feedback and
			// system-analysis entries, a divider, then the three setting rows. Margin-topped
			// params space the menu entries 36 px apart.
			imageLinerLayout2.addView(imfg0, lpv2);
			imageLinerLayout2.addView(tvForum, lpv);
			imageLinerLayout2.addView(imfg1, lpv);
			imageLinerLayout2.addView(tvCloudRecover, lpv);
			imageLinerLayout2.addView(tvBakInsdCard, lpv);
			imageLinerLayout2.addView(tvFeedBack, lpv);
			imageLinerLayout2.addView(tvSys, lpv);
			imageLinerLayout2.addView(imfg2, lpv);

			imageLinerLayout2.addView(SetTopShowLinerLayout, lpv2);
			imageLinerLayout2.addView(Set3GyhLinerLayout, lpv2);
			imageLinerLayout2.addView(SetWifiLinerLayout, lpv2);

			imageLinerLayout2.setId(1);
			imagePageViews.add(imageLinerLayout2);

			LinearLayout imageLinerLayout3 = new LinearLayout(activity);
			imageLinerLayout3.setOrientation(LinearLayout.VERTICAL);
			imageLinerLayout3.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			TextView iv3 = new TextView(this.activity);
			iv3.setText("        此应用奉献给虽历经漫漫长熊与空前股灾，但信念永恒的广众小散，比如阿强、大刘、老陈、阿芳、志伟哥等。用生命记录下自己在这个市场的每一天，开心与难过、希望与失望、踌躇与消沉，这就是生活，但不是生活的全部，除了股票，我们还能看到更远的地方。希望天下所有的小散永不散！\n        \n        这是专门为小散准备的一款专业笔记软件，只有对自己亲历的失败进行不断审视，才能避免重复犯错，让自己的操作系统越来越完善。无视自己的失败，或者不敢直面自己的失败，只凭借感觉或者别人的推荐进行盲目交易，永远不会成为一个真正的投资者。此外，笔记还带有一个后院，是笔友们分享笔记的地方，希望大家喜欢。\n        \n        最后，对开放交易数据免费接口的网易、新浪，以及提供云支持的Bmob深表感谢。\n        \n                        开发者\n                        2015-7-30日于北京");
			iv3.setTextSize(14);
			iv3.setTextColor(Color.rgb(105, 105, 105));

			imageLinerLayout3.addView(iv3, imageLinerLayoutParames);

			imageLinerLayout3.setId(2);
			imagePageViews.add(imageLinerLayout3);
		} catch (Exception e) {
		}

		return imagePageViews;
	}

	/**
	 * Opens a full-screen, focusable popup for the community name and login password. With no
	 * stored name, a random one is offered for editing. With a stored name, the field is
	 * read-only, the action label becomes "重新命名", and the change-name button is hidden unless the
	 * stored failure code is "-2".
	 */
	public void ShowEditUser(final TextView tvparent) {
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.popup_useredit, null);
		PopupWindow popupEdit = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		popupEdit.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupEdit.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupEdit.setOutsideTouchable(false);
		// 显示PopupWindow
		popupEdit.showAtLocation(tvparent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		final EditText etAssociatorID = (EditText) contentView
				.findViewById(R.id.etAssociatorID);
		final TextView tvchangeAssID = (TextView) contentView
				.findViewById(R.id.tvchangeAssID);
		final TextView tvmark = (TextView) contentView.findViewById(R.id.tvmark);
		final TextView tvmark1 = (TextView) contentView.findViewById(R.id.tvmark1);
		// 设置PopupWindow的View点击事件
		if (prefs.getString("etAssociatorID", "").equals(""))
			etAssociatorID.setText(UpTools.getRandomName());
		else {
			etAssociatorID.setText(prefs.getString("etAssociatorID", ""));
			tvmark1.setVisibility(View.GONE);
			tvmark.setText("重新命名");
			etAssociatorID.setInputType(InputType.TYPE_NULL);
			// 没有帐号被占用错误（-2）时隐藏换名按钮
			if (!prefs.getString("etAssociatorFail", "").equals("-2"))
				tvchangeAssID.setVisibility(View.GONE);
		}
		tvchangeAssID.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etAssociatorID.setText(UpTools.getRandomName());
			}
		});

		// The action label doubles as the popup's state. "保存" saves, "重新命名" switches the field to
		// editing and shows "请修改...", and the text watcher below turns the label into "保存" once
		// the text differs from the stored name.
		tvmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvmark.getText().equals("保存")) {
					// Saving is skipped for blank text or an unchanged name. Otherwise the name
					// and the stored password hash go to CommunityDBManage.saveUser, and the
					// success toast and read-only state follow straight after the call.
					if (!etAssociatorID.getText().toString().trim().equals("")
							&& !prefs.getString("etAssociatorID", "").equals(
									etAssociatorID.getText().toString().trim())) {
						// 得到InputMethodManager的实例
						if (inputMethodManager == null)
							inputMethodManager = (InputMethodManager) etAssociatorID
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager.isActive()) {
							inputMethodManager.hideSoftInputFromWindow(
									etAssociatorID.getWindowToken(), 0); // 强制隐藏键盘
						}
						pUAssociator puasso = new pUAssociator();
						puasso.setAssociatorID(etAssociatorID.getText().toString()
								.trim());
						puasso.setAssociatorPwd(prefs.getString("pwMD5", ""));
						CommunityDBManage.saveUser(activity, puasso, "pUAssociator", prefs, null, false, null, "", null);
						Toast.makeText(
								activity,
								etAssociatorID.getText().toString().trim()
										+ "，恭喜你，命名完成！", Toast.LENGTH_SHORT).show();
						etAssociatorID.setInputType(InputType.TYPE_NULL);
						tvmark.setText("重新命名");
						tvchangeAssID.setVisibility(View.GONE);
						tvmark1.setVisibility(View.GONE);
					}
				} else if (tvmark.getText().equals("重新命名")) {
					tvmark.setText("请修改...");
					etAssociatorID.requestFocus();
					tvchangeAssID.setVisibility(View.VISIBLE);
					etAssociatorID.setInputType(InputType.TYPE_CLASS_TEXT);
					Editable ea = etAssociatorID.getText();
					etAssociatorID.setSelection(ea.length());
				}
			}
		});
		Button btback = (Button) contentView.findViewById(R.id.saveNotes);
		btback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing is refused while login requires a password (cbpw) but no password hash
				// has been stored, so the user cannot leave in a state where login cannot be
				// verified.
				if (prefs.getString("pwMD5", "").equals("")
						&& prefs.getBoolean("cbpw", false))
					Toast.makeText(SlideImageLayout.this.activity, "你选择了密码模式登录，但没设置密码！", Toast.LENGTH_SHORT).show();
				else if (popupEdit != null && popupEdit.isShowing())
					popupEdit.dismiss();
			}
		});
		etAssociatorID.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// A label of "重新命名" is never turned into "保存" directly; it first becomes "请修改...", and
			// only the next differing edit makes it "保存".
			public void afterTextChanged(Editable s) {
				if (!prefs.getString("etAssociatorID", "").equals(
						etAssociatorID.getText().toString().trim())
						&& !tvmark.getText().toString().equals("重新命名"))
					tvmark.setText("保存");
				else if (tvmark.getText().toString().equals("重新命名"))
					tvmark.setText("请修改...");
			}
		});

		// 设置密码
		LinearLayout.LayoutParams pwdLinerLayoutParames = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final TextView tvPwts = new TextView(activity);
		final TextView tvPWDSet = (TextView) contentView.findViewById(R.id.tvPWDSet);
		tvPwts.setTextColor(Color.rgb(105, 105, 105));
		// The keypad is built hidden and added at the end of this method. tvPWDSet toggles it, and
		// each opening clears any half-entered digits.
		final LinearLayout SetPasswordLinerLayout = setPWUI(tvPwts,
				pwdLinerLayoutParames);
		SetPasswordLinerLayout.setVisibility(View.GONE);

		tvPWDSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SetPasswordLinerLayout.getVisibility() == View.GONE) {
					myPw = "";
					myPwQR = "";
					tvPwts.setText("请设置6位密码");
					SetPasswordLinerLayout.setVisibility(View.VISIBLE);
				} else
					SetPasswordLinerLayout.setVisibility(View.GONE);
			}
		});

		// 登录时是否验证密码
		final CheckBox cbpw = (CheckBox) contentView.findViewById(R.id.cbpw);
		cbpw.setChecked(prefs.getBoolean("cbpw", false));
		// The checkbox state is committed at once. Turning it on with no stored hash opens the
		// keypad so a password can be set; turning it off hides the keypad.
		cbpw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Editor editor = prefs.edit();
				editor.putBoolean("cbpw", cbpw.isChecked());
				editor.commit();
				if (cbpw.isChecked()) {
					if (prefs.getString("pwMD5", myPw).equals("")) {
						myPw = "";
						myPwQR = "";
						tvPwts.setText("请输入6位密码");
						SetPasswordLinerLayout.setVisibility(View.VISIBLE);
						Toast.makeText(activity, "登录时验证密码，请先设置密码。",
								Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(activity,
								"登录时验证密码，如果不记得密码，请进笔记密码设置。",
								Toast.LENGTH_LONG).show();
				} else {
					SetPasswordLinerLayout.setVisibility(View.GONE);
					Toast.makeText(activity, "登录不再需要密码。", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		LinearLayout userLinerLayout = (LinearLayout) contentView.findViewById(R.id.userLinerLayout);
		userLinerLayout.addView(SetPasswordLinerLayout, pwdLinerLayoutParames);
	}

	/**
	 * Opens a full-screen popup for backing up notes to, and restoring them from, the aNode.csv
	 * file. It shows the time of the last successful backup kept in "BakInsdCardTime".
	 */
	public void ShowBakImport(final TextView tvparent) {
		View contentView = LayoutInflater.from(this.activity).inflate(
				R.layout.popup_bakimport, null);
		final PopupWindow popupEdit = new PopupWindow(contentView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupEdit.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupEdit.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupEdit.setOutsideTouchable(false);
		popupEdit.showAtLocation(tvparent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// 设置PopupWindow的View点击事件
		Button btbak = (Button) contentView.findViewById(R.id.btbak);
		Button btimport = (Button) contentView.findViewById(R.id.btimport);
		Button btback = (Button) contentView.findViewById(R.id.btback);
		final TextView tvmark = (TextView) contentView.findViewById(R.id.tvmark);
		final TextView tvmark2 = (TextView) contentView.findViewById(R.id.tvmark2);
		final TextView tvmark3 = (TextView) contentView.findViewById(R.id.tvmark3);
		tvmark.setText("备份是将日记导出CSV格式到手机SD卡/aNode目录下的aNode.csv文件内，CSV格式文档可以使用OFFICE打开查看和编辑。");
		if (prefs.getString("BakInsdCardTime", "").equals(""))
			tvmark2.setText("温馨提示：您尚未进行过备份！");
		else
			tvmark2.setText("最近一次备份："+ prefs.getString("BakInsdCardTime", ""));

		tvmark3.setText("如需还原笔记，请先确认/aNode/aNode.csv文件无误。");
		btbak.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Backup writes every row from queryStocks("") through BakNode.saveDataInsdCard
				// with a yyyyMMddHHmm stamp. An empty return means success, and only then is the
				// display time stored as yyyy-MM-dd HH:mm; any other return is shown as the
				// failure reason.
				Cursor cursor = sdbmanager.queryStocks("");
				try {
					Date dNow = new Date();
					SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMddHHmm");
					String re = BakNode.saveDataInsdCard(cursor,
							sdfd.format(dNow));
					if (re.equals("")) {
						SimpleDateFormat sdfd1 = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						Editor editor = prefs.edit();
						editor.putString("BakInsdCardTime", sdfd1.format(dNow));
						editor.commit();
						tvmark2.setText("最近一次备份："+ prefs.getString("BakInsdCardTime", ""));
					} else
						tvmark2.setText("未备份成功:" + re);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		btimport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// loadData returns '#'-separated fields. A first field of "err" means failure,
					// and the second field holds the message. Otherwise the first field is the
					// imported count and an optional second field lists what was not imported. A
					// successful load sets ifNewNode to true.
					String[] re = BakNode.loadData(sdbmanager).split("#");
					if (!re[0].equals("err")) {
						if (re.length > 1)
							tvmark3.setText("导入" + re[0] + "条日记,未导入："
									+ re[1]);
						else
							tvmark3.setText("导入完成,导入" + re[0] + "条日记.");
						Editor editor = prefs.edit();
						editor.putBoolean("ifNewNode", true);
						editor.commit();
					} else
						Toast.makeText(SlideImageLayout.this.activity, re[1],
								Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					tvmark3.setText("导入失败:" + e.getMessage());
				}
			}
		});
		btback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupEdit != null && popupEdit.isShowing())
					popupEdit.dismiss();
			}
		});
	}

	/**
	 * Builds the hidden six-digit password keypad: a prompt, a progress bar, and two rows of 120
	 * px buttons (1 to 5, then 6 to 9 and 0). The bar's maximum of 60 with 10 per digit lets six
	 * digits fill it.
	 */
	private LinearLayout setPWUI(final TextView tvPwts,
			LinearLayout.LayoutParams imageLinerLayoutParames) {
		ProgressBar bar = new ProgressBar(activity, null,
				android.R.attr.progressBarStyleHorizontal);
		bar.setMax(60);

		bar.setIndeterminate(false);
		bar.setProgress(0);

		final LinearLayout partLi = new LinearLayout(activity);
		partLi.setOrientation(LinearLayout.VERTICAL);
		partLi.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lipara_pw = new LinearLayout.LayoutParams(120,
				120);
		LinearLayout.LayoutParams lipara_pro = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 8);
		LinearLayout SetPasswordLinerLayoutA = new LinearLayout(activity);
		SetPasswordLinerLayoutA.setOrientation(LinearLayout.HORIZONTAL);
		SetPasswordLinerLayoutA.setGravity(Gravity.CENTER);

		Button tvPW1 = new Button(activity);
		tvPW1.setText("1");
		tvPW1.setBackgroundResource(R.drawable.pws);
		Button tvPW2 = new Button(activity);
		tvPW2.setText("2");
		tvPW2.setBackgroundResource(R.drawable.pws);
		Button tvPW3 = new Button(activity);
		tvPW3.setText("3");
		tvPW3.setBackgroundResource(R.drawable.pws);
		Button tvPW4 = new Button(activity);
		tvPW4.setText("4");
		tvPW4.setBackgroundResource(R.drawable.pws);
		Button tvPW5 = new Button(activity);
		tvPW5.setText("5");
		tvPW5.setBackgroundResource(R.drawable.pws);

		SetPasswordLinerLayoutA.addView(tvPW1, lipara_pw);
		SetPasswordLinerLayoutA.addView(tvPW2, lipara_pw);
		SetPasswordLinerLayoutA.addView(tvPW3, lipara_pw);
		SetPasswordLinerLayoutA.addView(tvPW4, lipara_pw);
		SetPasswordLinerLayoutA.addView(tvPW5, lipara_pw);

		LinearLayout SetPasswordLinerLayoutB = new LinearLayout(activity);
		SetPasswordLinerLayoutB.setOrientation(LinearLayout.HORIZONTAL);
		SetPasswordLinerLayoutB.setGravity(Gravity.CENTER_VERTICAL);

		Button tvPW6 = new Button(activity);
		tvPW6.setText("6");
		tvPW6.setBackgroundResource(R.drawable.pws);
		Button tvPW7 = new Button(activity);
		tvPW7.setText("7");
		tvPW7.setBackgroundResource(R.drawable.pws);
		Button tvPW8 = new Button(activity);
		tvPW8.setText("8");
		tvPW8.setBackgroundResource(R.drawable.pws);
		Button tvPW9 = new Button(activity);
		tvPW9.setText("9");
		tvPW9.setBackgroundResource(R.drawable.pws);
		Button tvPW0 = new Button(activity);
		tvPW0.setText("0");
		tvPW0.setBackgroundResource(R.drawable.pws);

		SetPasswordLinerLayoutB.addView(tvPW6, lipara_pw);
		SetPasswordLinerLayoutB.addView(tvPW7, lipara_pw);
		SetPasswordLinerLayoutB.addView(tvPW8, lipara_pw);
		SetPasswordLinerLayoutB.addView(tvPW9, lipara_pw);
		SetPasswordLinerLayoutB.addView(tvPW0, lipara_pw);

		tvPW1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "1", partLi, bar);
			}
		});
		tvPW2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "2", partLi, bar);
			}
		});
		tvPW3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "3", partLi, bar);
			}
		});
		tvPW4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "4", partLi, bar);
			}
		});
		tvPW5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "5", partLi, bar);
			}
		});
		tvPW6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "6", partLi, bar);
			}
		});
		tvPW7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "7", partLi, bar);
			}
		});
		tvPW8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "8", partLi, bar);
			}
		});
		tvPW9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "9", partLi, bar);
			}
		});
		tvPW0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appendPasswordDigit(tvPwts, "0", partLi, bar);
			}
		});

		partLi.addView(tvPwts, imageLinerLayoutParames);
		partLi.addView(bar, lipara_pro);
		partLi.addView(SetPasswordLinerLayoutA, imageLinerLayoutParames);
		partLi.addView(SetPasswordLinerLayoutB, imageLinerLayoutParames);

		return partLi;
	}

	/**
	 * Collects digits in two phases: the first six fill myPw, and the next six fill myPwQR. For
	 * example, typing 123456 moves the bar through 10 to 60, then resets it and asks for
	 * confirmation. Typing 123456 again completes the setting. Any other six digits clear both
	 * entries and restart.
	 */
	private void appendPasswordDigit(TextView tvPwts, String digit,
			LinearLayout partLi, ProgressBar bar) {
		if (myPw.length() < 6) {
			myPw += digit;
			bar.setProgress(myPw.length() * 10);
			if (myPw.length() == 6) {
				tvPwts.setText("请确认密码");
				bar.setProgress(0);
			}
		} else if (myPwQR.length() < 6) {
			myPwQR += digit;
			bar.setProgress(myPwQR.length() * 10);
			if (myPwQR.length() == 6) {
				if (myPwQR.equals(myPw)) {
					tvPwts.setText("密码设置完成");
					// The hash is rewritten and the account uploaded only when the new password
					// differs from what MD5.JM yields for the stored value. In every matching
					// case, the entries are cleared and the keypad is hidden.
					if (!myPw.equals(MD5.JM(prefs.getString("pwMD5", "")))) {
						String myPwMD5 = MD5.KL(myPw);
						Editor editor = prefs.edit();
						editor.putString("pwMD5", myPwMD5);
						editor.commit();
						pUAssociator puasso = new pUAssociator();
						puasso.setAssociatorID(prefs.getString("etAssociatorID", ""));
						puasso.setAssociatorPwd(prefs.getString("pwMD5", ""));
						CommunityDBManage.saveUser(activity, puasso, "pUAssociator", prefs, null, false, null, "", null);
					}
					myPw = "";
					myPwQR = "";
					partLi.setVisibility(View.GONE);
					bar.setProgress(0);
					Toast.makeText(activity, "密码设置完成.请牢记密码", Toast.LENGTH_SHORT)
							.show();
				} else {
					tvPwts.setText("密码不一致，请重新开始设置");
					bar.setProgress(0);
					myPw = "";
					myPwQR = "";
				}
			}
		}
	}

	/**
	 * Checks a code list against the hq.sinajs.cn quote service and returns 1 when no codes are
	 * given or the first returned field is empty, 0 when data comes back, and 2 when the URL or
	 * the read fails. Only the first response line is read, decoded as GBK.
	 */
	protected int setStcokAda(ListView listStocks, String stockCodes,
			boolean ifcheck) {
		int i = 1;
		if (stockCodes.equals(""))
			return i;
		i = 2;
		InputStream stream = null;
		try {
			URL url = new URL("http://hq.sinajs.cn/list=" + stockCodes);
			stream = url.openStream();
			InputStreamReader br = new InputStreamReader(new BufferedInputStream(
					stream), Charset.forName("gbk"));
			BufferedReader bReader = new BufferedReader(br);

			String source = bReader.readLine();
			int start = source.indexOf('"');
			// The quote text runs from just after the first double quote up to the line's last two
			// characters, which are cut off before splitting on commas.
			String infoStr = source.substring(start + 1, source.length() - 2);
			String[] infoStrs = infoStr.split(",");
			br.close();
			stream.close();
			bReader.close();
			if (infoStrs == null || infoStrs[0].equals(""))
				return 1;
			else
				i = 0;

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (stream != null)
					stream.close(); // also after a failed read
			} catch (IOException e) {
			}
		}
		return i;
	}

	/**
	 * Wraps a view in a new LinearLayout with weight 1.0, so the view takes the given size and
	 * shares any spare space.
	 */
	public View getLinearLayout(View view, int width, int height) {
		LinearLayout linerLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(
				width, height, 1.0F);
		linerLayout.setPadding(0, 0, 0, 0);
		linerLayout.addView(view, linerLayoutParames);

		return linerLayout;
	}

	/**
	 * Must be called before getCircleImageLayout, which stores each dot into this array by index.
	 */
	public void setCircleImageLayout(int size) {
		this.imageViews = new ImageView[size];
	}

	/**
	 * Creates one 10 px page-indicator dot. Index 0 gets the image from the parser's selected-dot
	 * array, and every other index gets the normal dot at the same position.
	 */
	public ImageView getCircleImageLayout(int index) {
		imageView = new ImageView(activity);
		imageView.setLayoutParams(new LayoutParams(10, 10));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageViews[index] = imageView;

		if (index == 0) {
			imageViews[index].setBackgroundResource(this.parser
					.getSlideImagesdotelcted()[index]);
		} else {
			imageViews[index].setBackgroundResource(this.parser
					.getSlideImagesdot()[index]);
		}
		return imageViews[index];
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	/**
	 * Shows the parser's title for whichever page setPageIndex last recorded.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Toast.makeText(activity, parser.getSlideTitles()[pageIndex],
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to nearest: 168 dp at density 3.0 gives 504.5,
		// which becomes 504 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Same rounding in reverse: 300 px at density 2.0 gives 150.5, which becomes 150 dp.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Calls PackageManager.getPackageSizeInfo through reflection for the fixed package name
	 * "obtaRen.mystock". It then reports data, code and cache sizes, plus the traffic total from
	 * getBytes.countBytes since the stored "firstUseDate", in one long toast.
	 */
	public static void getPkgSize(Context context)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		Method method = PackageManager.class.getMethod("getPackageSizeInfo",
				String.class, IPackageStatsObserver.class);
		method.invoke(context.getPackageManager(), "obtaRen.mystock",
				new IPackageStatsObserver.Stub() {
					@Override
					public void onGetStatsCompleted(PackageStats pStats,
							boolean succeeded) throws RemoteException {
						// The answer comes on a binder thread; the toast is shown from the main thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
						// This runs inside the posted Runnable, so getBytes.countBytes and the
						// toast both run on the main thread.
						String bytes = getBytes.countBytes(context, prefs);
						Toast.makeText(
								context,
								"数据占用空间大小"
										+ Formatter.formatFileSize(context,
												pStats.dataSize)
										+ "\n程序占用空间大小"
										+ Formatter.formatFileSize(context,
												pStats.codeSize)+"\n自"+prefs.getString("firstUseDate", "")+"累计消耗流量"+bytes
										+ "\n占用缓存空间大小"
										+ Formatter.formatFileSize(context,
												pStats.cacheSize), Toast.LENGTH_LONG)
								.show();
							}
						});
					}
				});
	}

	/**
	 * Quote-row adapter. getCount and getItem use its own listData field rather than the base
	 * class, so updateDateViews can point listData at a new list and refresh with
	 * notifyDataSetChanged.
	 */
	public class StcoksListAdapter extends ArrayAdapter<SinaStockInfo> {
		private LayoutInflater mInflater;
		private List<SinaStockInfo> listData;

		public StcoksListAdapter(Context context, List<SinaStockInfo> list) {
			super(context, 0, list);
			this.mInflater = LayoutInflater.from(context);
			this.listData = list;
		}

		public int getCount() {
			return this.listData.size();
		}

		public SinaStockInfo getItem(int position) {
			return this.listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MViewHolder holder;
			// A recycled view is reused only when its tag is an MViewHolder; otherwise a fresh
			// stcokslist row is inflated and its holder is attached.
			if (convertView == null
					|| !(convertView.getTag() instanceof MViewHolder)) {
				convertView = this.mInflater
						.inflate(R.layout.stcokslist, null);
				holder = new MViewHolder();
				holder.tvStocksCode = (TextView) convertView
						.findViewById(R.id.tvStocksCode);
				holder.tvStocksName = (TextView) convertView
						.findViewById(R.id.tvStocksName);
				holder.tvStocksPrice = (TextView) convertView
						.findViewById(R.id.tvStocksPrice);
				holder.tvStocksUD = (TextView) convertView
						.findViewById(R.id.tvStocksUD);
				holder.tvStocksUDB = (TextView) convertView
						.findViewById(R.id.tvStocksUDB);
				holder.tvImage = (ImageView) convertView
						.findViewById(R.id.news_list_item_imgvUser);
				holder.li_Colo = (LinearLayout) convertView
						.findViewById(R.id.li_Colo);
				holder.tvNodeSize = (TextView) convertView
						.findViewById(R.id.tvNodeSize);
				holder.imgNew = (ImageView) convertView
						.findViewById(R.id.imgNew);
				convertView.setTag(holder);
			} else
				holder = (MViewHolder) convertView.getTag();

			if (this.listData.get(position) != null) {
				final SinaStockInfo cStocks = this.listData.get(position);
				// Market prefixes are stripped for display, with the longer S_SH and S_SZ removed
				// before SH and SZ so that no "S_" is left behind.
				holder.tvStocksCode.setText(cStocks.getCode()
						.replace("S_SH", "").replace("S_SZ", "")
						.replace("SH", "").replace("SZ", ""));
				holder.tvStocksName.setText(cStocks.getName());
				holder.tvStocksPrice
						.setText(cStocks.getNowPrice() != 0 ? String.format("%.2f",
								cStocks.getNowPrice()) : "--");
				holder.tvNodeSize.setText("笔记" + cStocks.getNodeSize() + "篇");
				float fUD = 0;
				if (cStocks.getCode().indexOf("S_SH") > -1
						|| cStocks.getCode().indexOf("S_SZ") > -1) {
					// 指数的涨跌值与涨跌幅存放在买1、卖1价格中
					fUD = cStocks.getBuy1Price();
					holder.tvStocksUD.setText(String.format("%.2f", fUD));

					holder.tvStocksUDB.setText(String.format("%.2f",
							cStocks.getSell1Price()) + "%");
				} else {
					// A now-price of 0 is shown as a flat 0 and 0%, which also avoids dividing by
					// a price that has not traded.
					if (cStocks.getNowPrice() == 0) {
						holder.tvStocksUD.setText("0");
						holder.tvStocksUDB.setText(0 + "%");
					} else {
						fUD = cStocks.getNowPrice() - cStocks.getYestodayPrice();
						holder.tvStocksUD.setText(String.format("%.2f", fUD));
						holder.tvStocksUDB.setText(String.format("%.2f",
								fUD / cStocks.getYestodayPrice() * 100) + "%");
					}
				}
				// 涨为红色，跌为绿色，平为灰色
				if (fUD > 0)
					holder.li_Colo.setBackgroundColor(Color.parseColor("#FF6A6A"));
				else if (fUD < 0)
					holder.li_Colo.setBackgroundColor(Color.parseColor("#2E8B57"));
				else
					holder.li_Colo.setBackgroundColor(Color.parseColor("#828282"));

				final MViewHolder holder1 = holder;
				holder.imgNew
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// Opens the note editor for this row's stock, using the shared
								// preferences and the database manager stored by
								// getSlideImageLayout.
								PopupEditNode pedit = new PopupEditNode(
										activity, prefs, sdbmanager, cStocks
												.getCode(), cStocks.getName());
								pedit.ShowEditNotes(holder1.tvStocksName);
							}
						});

				holder.tvImage
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The code is removed from MyStocks in four forms, each with or
								// without the "s_" prefix and trailing comma. For example,
								// deleting SH600000 from "s_sh000001,sh600000,sz000002" matches
								// "sh600000," and leaves "s_sh000001,sz000002". If nothing
								// remains, setInitMyStocks puts the three defaults back.
								String currCode = cStocks.getCode()
										.toLowerCase();
								MyStocks = MyStocks
										.replace("s_" + currCode + ",", "")
										.replace("s_" + currCode, "")
										.replace(currCode + ",", "")
										.replace(currCode, "");
								setInitMyStocks();
								StcoksListAdapter.this.listData.remove(position);
								StcoksListAdapter.this.notifyDataSetChanged();
								ifdealing = true;
								v.setVisibility(View.GONE);
								holder1.imgNew.setVisibility(View.VISIBLE);
								Editor editor = prefs.edit();
								// 缓存15日记录
								String objectVal = "";
								ByteArrayOutputStream baos = null;
								ObjectOutputStream out = null;
								// The remaining rows are Java-serialized and Base64-encoded into
								// "currday15data". If serialization fails, an empty string is
								// stored in their place, and the watchlist is committed in the
								// same edit.
								try {
									baos = new ByteArrayOutputStream();
									out = new ObjectOutputStream(baos);
									out.writeObject(StcoksListAdapter.this.listData);
									objectVal = new String(Base64.encode(
											baos.toByteArray(), Base64.DEFAULT));
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									try {
										if (baos != null)
											baos.close();
										if (out != null)
											out.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// 结束缓存
								editor.putString("currday15data", objectVal);
								editor.putString("MyStocks", MyStocks);
								editor.commit();
							}
						});

			}
			return convertView;
		}

		/**
		 * Replaces the click handler of the row's delete icon with one that does nothing.
		 */
		public void addListener(final View convertView,final int position) {
			((ImageView) convertView
					.findViewById(R.id.news_list_item_imgvUser))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});
		}
	}

	/**
	 * Suggestion-row adapter over the shared selectedlist. Each row's name and code text views
	 * both call addStock with their trimmed text, so a tap on either adds that stock.
	 */
	public class Stcoks_ChioceListAdapter extends ArrayAdapter<HashMap> {
		private LayoutInflater mInflater;
		private List<HashMap> listData;

		public Stcoks_ChioceListAdapter(Context context, List<HashMap> list) {
			super(context, 0, list);
			this.mInflater = LayoutInflater.from(context);
			this.listData = list;
		}

		public int getCount() {
			return this.listData.size();
		}

		public HashMap getItem(int position) {
			return this.listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MViewHolder holder;
			if (convertView == null
					|| !(convertView.getTag() instanceof MViewHolder)) {
				convertView = this.mInflater.inflate(
						R.layout.stcokschoicelist, null);
				holder = new MViewHolder();
				holder.tvStocksCode = (TextView) convertView
						.findViewById(R.id.tvStocksCode);
				holder.tvStocksName = (TextView) convertView
						.findViewById(R.id.tvStocksName);
				convertView.setTag(holder);
			} else
				holder = (MViewHolder) convertView.getTag();

			if (this.listData.get(position) != null) {
				final HashMap cStocks = this.listData.get(position);
				holder.tvStocksName.setText((cStocks.get("name")).toString());
				holder.tvStocksCode.setText((cStocks.get("code")).toString());
				final MViewHolder holder1 = holder;
				holder.tvStocksName
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								addStock(holder1.tvStocksCode.getText()
										.toString().trim(), holder1.tvStocksName
										.getText().toString().trim());
							}
						});

				holder.tvStocksCode
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								addStock(holder1.tvStocksCode.getText()
										.toString().trim(), holder1.tvStocksName
										.getText().toString().trim());
							}
						});

			}
			return convertView;
		}

		public void addListener(final View convertView, final int position) {
			((ImageView) convertView
					.findViewById(R.id.news_list_item_imgvUser))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
		}
	}

	/**
	 * One holder class serves both adapters; suggestion rows fill only tvStocksCode and
	 * tvStocksName, and tvTradeMoney is never assigned here.
	 */
	public class MViewHolder {
		TextView tvStocksCode;
		TextView tvStocksName;
		TextView tvStocksPrice;
		TextView tvStocksUD;
		TextView tvStocksUDB;
		TextView tvTradeMoney;
		TextView tvNodeSize;
		ImageView tvImage;
		ImageView imgNew;
		LinearLayout li_Colo;
	}
}

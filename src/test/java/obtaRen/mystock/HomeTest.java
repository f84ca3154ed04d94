/*
 * Drives the home screen under Robolectric through the app's launcher activity, with quotes served
 * by QuoteServer, and checks the quote rows and their colours, the note strip, the search box,
 * page swipes, settings, the traffic toast and back-key exit. Each test first seeds the
 * "pureStock" preferences or the notes database, then calls start() or Host.launch(), which sets
 * root. The view helpers search only under root, so they see only the latest launched window.
 * Waits go through until(), which lets Host.run spin the main looper and background threads in
 * real time; it never fails on its own, so each wait is followed by an assertion.
 */
package obtaRen.mystock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import obtaRen.control.UpTools;
import obtaRen.dbManger.StcokDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The default watched list, in the comma-joined form the app keeps under "MyStocks": two index
	 * quotes and a third.
	 */
	private static final String DEF = "s_sh000001,s_sz399001,s_sz399006";
	/**
	 * Decor view of the most recently launched home window. find, list, row and strip all search
	 * from here, so it must be reassigned after every launch or recreate.
	 */
	private View root;

	/** A returning user's start (MyStocks kept), up to the first quotes. */
	private Activity start() throws Exception {
		// Seeds the list only when it is absent, so a test that wrote its own "MyStocks" first
		// keeps it, as the kept-snapshot test does.
		if (!pre().contains("MyStocks"))
			pre().edit().putString("MyStocks", DEF).commit();
		Activity home = Host.launch();
		root = home.getWindow().getDecorView();
		// The third row is the last one of the default list, and it loses its "--" only once
		// quotes have arrived, so this waits for the first full round.
		until(() -> row(2).length() > 0 && !row(2).contains("--"));
		return home;
	}

	/**
	 * Polls up to 150 times, letting at least 100 ms of real time run each pass, so the cap is
	 * roughly 15 seconds. When time runs out it returns quietly and leaves the failure to the
	 * caller's assertion.
	 */
	private static void until(BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 150 && !ok.getAsBoolean(); i++)
			Host.run(100);
	}

	/**
	 * The preferences file the app itself reads, opened in private mode (0), so values written
	 * here are what the app sees on launch.
	 */
	private static SharedPreferences pre() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pureStock", 0);
	}

	/**
	 * Writes one note through the app's own database manager with a fixed buy trade: hands 10,
	 * total 125, price 12.5. A strip card later reads "买入:10 价格:12.5" from these. Closing the
	 * manager at once leaves the database free for the app.
	 */
	private static void note(String code, String date, String text, String imp, String warn) {
		StcokDBManager db = new StcokDBManager(RuntimeEnvironment.getApplication());
		db.insertStock(code, date, text, "买入", "10", "125", "12.5", warn, imp);
		db.closeDb();
	}

	/**
	 * Depth first with a parent before its children, so the result follows layout-tree order.
	 * list(i) and the check-box indexes in the settings test depend on that order.
	 */
	private static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v))
			out.add(c.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			all(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	/** CrossSlipActive's window is embedded, and findViewById stops at its decor. */
	private View find(int id) {
		// Scans the whole tree linearly. The first view in tree order with the id wins, and null
		// comes back when no view has it.
		for (View v : all(root, View.class, new ArrayList<View>()))
			if (v.getId() == id)
				return v;
		return null;
	}

	/**
	 * Joins every TextView's text under v, each followed by "|". A quote row therefore reads
	 * name|code|price|...|, the form the expected rows are written in.
	 */
	private static String text(View v) {
		String s = "";
		for (TextView t : all(v, TextView.class, new ArrayList<TextView>()))
			s += t.getText() + "|";
		return s;
	}

	/** 0: the choice list, 1: the quote list. */
	private ListView list(int i) {
		// Until both lists exist, a new detached ListView comes back. row() then yields "" and
		// polling goes on instead of throwing.
		List<ListView> l = all(root, ListView.class, new ArrayList<ListView>());
		return l.size() < 2 ? new ListView(root.getContext()) : l.get(i);
	}

	/**
	 * Returns "" when that row is not laid out yet, because a ListView has children only for its
	 * visible rows.
	 */
	private String row(int i) {
		View r = list(1).getChildAt(i);
		return r == null ? "" : text(r);
	}

	private ViewGroup strip() {
		return (ViewGroup) root.findViewById(R.id.listviewPlan0);
	}

	/**
	 * The most recent PopupWindow the app showed, as recorded by Robolectric's shadow application.
	 */
	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The stand-in's own answer. */
	private static List<SinaStockInfo> quotes(String codes) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(
				new URL("http://hq.sinajs.cn/list=" + codes).openStream(), "GBK"));
		List<SinaStockInfo> l = new ArrayList<SinaStockInfo>();
		for (String s; (s = r.readLine()) != null;)
			l.add(SinaStockInfo.parseStockInfo(s, ""));
		return l;
	}

	/**
	 * Two decimals in the default locale, the format in which the rows show prices.
	 */
	private static String f(float v) {
		return String.format("%.2f", v);
	}

	/**
	 * Only the sign of change picks which of the three colours the row's bar must have, so callers
	 * pass any value with the wanted sign.
	 */
	private void assertColour(int row, float change) {
		assertEquals(change > 0 ? 0xFFFF6A6A : change < 0 ? 0xFF2E8B57 : 0xFF828282,
				((ColorDrawable) list(1).getChildAt(row).findViewById(R.id.li_Colo).getBackground()).getColor());
	}

	/** down, moves, up: 20 ms apart. */
	private static void touch(View v, float[]... xy) {
		// All events share down time t. With a single point only the DOWN is sent; at least two
		// points are needed for the gesture to end with an UP.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i][0], xy[i][1], 0));
	}

	private static void tap(ViewGroup v, int child) {
		View c = v.getChildAt(child);
		// The child's centre in the parent's touch coordinates: its layout position less the
		// horizontal scroll, because the strip scrolls sideways. y needs no such offset.
		float x = c.getLeft() + c.getWidth() / 2 - v.getScrollX(), y = c.getTop() + c.getHeight() / 2;
		touch(v, new float[] { x, y }, new float[] { x, y });
	}

	private static void longPress(View list, View row) {
		float y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		// One second of looper time passes between down and up, past the long-press timeout, so
		// the list's long click fires before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, y, 0));
	}

	/** A sideways swipe with the drift of a finger. */
	private void swipe(float dx) {
		// Starts near the right for a leftward swipe and near the left for a rightward one, so the
		// path stays on screen. dx -180 gives x 250, 205, 160, 70 and then an UP at 70, while y
		// drifts from 250 to 270.
		float x = dx < 0 ? 250 : 50;
		touch(find(R.id.linearlayout_images_ScrollViewExtend), new float[] { x, 250 }, new float[] { x + dx / 4, 260 },
				new float[] { x + dx / 2, 266 }, new float[] { x + dx, 270 }, new float[] { x + dx, 270 });
	}

	@Test
	public void startShowsIndexQuotesNotesAndHelpCards() throws Exception {
		// Two notes on the first index code, with importance 0 and 1. The code is upper case, the
		// way the app stores it, and the first row's count must read 2.
		note("S_SH000001", "2024-01-02 10:00", "旧笔记", "0", "");
		note("S_SH000001", "2024-03-05 09:30", "新笔记", "1", "");
		root = Host.launch().getWindow().getDecorView();
		List<SinaStockInfo> q = quotes(DEF);
		String[] want = new String[3];
		for (int i = 0; i < 3; i++) {
			SinaStockInfo s = q.get(i);
			// The expected row is: name; code without its four-character prefix (s_sh000001 gives
			// 000001); now price; buy-1 and sell-1 figures with "%" after the second; then the
			// note count.
			want[i] = s.getName() + "|" + s.getCode().substring(4) + "|" + f(s.getNowPrice()) + "|"
					+ f(s.getBuy1Price()) + "|" + f(s.getSell1Price()) + "%|笔记" + (i == 0 ? 2 : 0) + "篇|";
		}
		// Waiting for the last row to match exactly also waits for the note counts.
		until(() -> row(2).equals(want[2]));
		for (int i = 0; i < 3; i++) {
			assertEquals(want[i], row(i));
			assertColour(i, q.get(i).getBuy1Price());
		}
		// The start leaves the watched list as it was. It stores the fetched quotes, one per code
		// and in list order, as the "currday15data" snapshot.
		assertEquals(DEF, pre().getString("MyStocks", ""));
		List<SinaStockInfo> kept = (List<SinaStockInfo>) UpTools.getObjectinPre(pre(), "currday15data");
		assertEquals(3, kept.size());
		for (int i = 0; i < 3; i++)
			assertEquals(q.get(i).getNowPrice(), kept.get(i).getNowPrice(), 0);
		ViewGroup s = strip();
		// Nine cards: the two notes, the later one first, then seven help cards running from the
		// welcome card to the "试试吧！" card.
		assertEquals(9, s.getChildCount());
		assertEquals("03-05 S_SH000001|新笔记\n买入:10 价格:12.5|", text(s.getChildAt(0)));
		assertTrue(text(s.getChildAt(1)).startsWith("01-02 S_SH000001|旧笔记"));
		assertTrue(text(s.getChildAt(2)).startsWith("欢迎使用股海笔记！"));
		assertTrue(text(s.getChildAt(8)).startsWith("试试吧！"));
	}

	@Test
	public void todaysKeptSnapshotShowsRiseFallAndFlatColours() throws Exception {
		// Three parsed quote lines: two short index lines, one rising and one unchanged, and a
		// full stock line padded with twenty zero fields before its date and time.
		ArrayList<SinaStockInfo> l = new ArrayList<SinaStockInfo>();
		l.add(SinaStockInfo.parseStockInfo("var hq_str_s_sh000001=\"上证指数,3000.00,12.50,0.42,100,200\";", ""));
		l.add(SinaStockInfo.parseStockInfo("var hq_str_s_sz399001=\"深证成指,9000.00,0.00,0.00,100,200\";", ""));
		l.add(SinaStockInfo.parseStockInfo("var hq_str_sh600000=\"浦发银行,10,10.5,10.2,10.6,10.1,10.19,10.2,1000,10200"
				+ ",0".repeat(20) + ",2024-01-01,15:00:00\";", ""));
		UpTools.setObjectinPre(pre(), l, "currday15data");
		// The snapshot is dated today in yyyy-MM-dd, so the rows asserted below show its figures.
		pre().edit().putString("currday15data_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
				.putString("MyStocks", "s_sh000001,s_sz399001,sh600000").commit();
		start();
		assertEquals("上证指数|000001|3000.00|12.50|0.42%|笔记0篇|", row(0));
		assertEquals("深证成指|399001|9000.00|0.00|0.00%|笔记0篇|", row(1));
		// Derived from the full line: now price 10.20 less the second field 10.5 gives -0.30, and
		// -0.30 / 10.5 is about -2.857%, shown as -2.86%.
		assertEquals("浦发银行|600000|10.20|-0.30|-2.86%|笔记0篇|", row(2));
		// 1, 0 and -1 carry only the sign: rise, flat and fall.
		assertColour(0, 1);
		assertColour(1, 0);
		assertColour(2, -1);
	}

	/**
	 * Clears the box and appends one character at a time, so each keystroke reaches the box's text
	 * listeners as typing would. Then waits until the choice list shows exactly choice.
	 */
	private void offers(EditText et, String typed, String choice) throws Exception {
		et.setText("");
		for (char c : typed.toCharArray())
			et.getText().append(c);
		until(() -> text(list(0)).equals(choice));
		assertEquals(choice, text(list(0)));
	}

	@Test
	public void typedCodePinyinOrNameOffersStockThatTapAdds() throws Exception {
		start();
		EditText et = (EditText) find(R.id.etStock);
		// The title picture hides the search box and shows the title. Tapping the title brings the
		// box back with focus.
		find(R.id.tvSlideTitlepic).performClick();
		assertFalse(et.isShown());
		assertTrue(find(R.id.tvSlideTitle).isShown());
		find(R.id.tvSlideTitle).performClick();
		assertTrue(et.isShown() && et.isFocused());
		// The same stock is offered for its code and for its pinyin initials, and a name fragment
		// finds another stock.
		offers(et, "600036", "sh600036|招商银行,沪市,600036|");
		offers(et, "zsyh", "sh600036|招商银行,沪市,600036|");
		offers(et, "贵州", "sh600519|贵州茅台,沪市,600519|");
		// Tapping the name appends the code to the watched list, clears the box and hides the
		// choice list.
		list(0).getChildAt(0).findViewById(R.id.tvStocksName).performClick();
		assertEquals(DEF + ",sh600519", pre().getString("MyStocks", ""));
		assertEquals("", et.getText().toString());
		assertEquals(View.GONE, list(0).getVisibility());
		String want = "贵州茅台|600519|" + f(quotes("sh600519").get(0).getNowPrice()) + "|";
		until(() -> row(3).startsWith(want));
		assertTrue(row(3), row(3).startsWith(want));
		offers(et, "600519", "sh600519|贵州茅台,沪市,600519|");
		// Tapping the code of a stock that is already watched only shows a toast; the list stays
		// unchanged.
		list(0).getChildAt(0).findViewById(R.id.tvStocksCode).performClick();
		assertEquals("已经添加此股票", getTextOfLatestToast());
		assertEquals(DEF + ",sh600519", pre().getString("MyStocks", ""));
	}

	@Test
	public void longPressShowsDeleteIconThatRemovesStock() throws Exception {
		Activity home = start();
		ListView l = list(1);
		View r1 = l.getChildAt(1), r0 = l.getChildAt(0);
		// A long press on the second row swaps its plus icon for the delete icon. An item click
		// then only swaps them back and opens no chart.
		longPress(l, r1);
		assertEquals(View.VISIBLE, r1.findViewById(R.id.news_list_item_imgvUser).getVisibility());
		assertEquals(View.GONE, r1.findViewById(R.id.imgNew).getVisibility());
		l.performItemClick(r1, 1, 1);
		assertEquals(View.GONE, r1.findViewById(R.id.news_list_item_imgvUser).getVisibility());
		assertEquals(View.VISIBLE, r1.findViewById(R.id.imgNew).getVisibility());
		assertNull(shadowOf(home).getNextStartedActivity());
		longPress(l, r0);
		// Deleting the first row drops its code from the front of the list. After 50 ms the list
		// and the kept snapshot each hold two entries.
		r0.findViewById(R.id.news_list_item_imgvUser).performClick();
		assertEquals("s_sz399001,s_sz399006", pre().getString("MyStocks", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(2, l.getChildCount());
		assertTrue(row(0).startsWith("深证成指"));
		assertTrue(row(1).startsWith("创业板指"));
		assertEquals(2, ((List) UpTools.getObjectinPre(pre(), "currday15data")).size());
	}

	@Test
	public void plusOnRowWritesNoteThatRaisesCountAndShowsInStrip() throws Exception {
		start();
		// The plus icon opens the note editor, titled with the name and the code in upper case.
		list(1).getChildAt(0).findViewById(R.id.imgNew).performClick();
		PopupWindow p = popup();
		View c = p.getContentView();
		assertTrue(p.isShowing());
		assertEquals("上证指数 S_SH000001", ((TextView) c.findViewById(R.id.stockName)).getText().toString());
		((EditText) c.findViewById(R.id.stockNode)).setText("放量突破年线");
		c.findViewById(R.id.saveNotes).performClick();
		assertFalse(p.isShowing());
		// Saving closes the editor, but the count and the strip update later, so both are polled.
		until(() -> row(0).contains("笔记1篇") && text(strip().getChildAt(0)).contains("放量突破年线"));
		assertTrue(row(0).contains("笔记1篇"));
		// A note saved without a trade ends with a blank trade line, a single space after the
		// newline. The strip holds eight cards: this note and the seven help cards.
		assertTrue(text(strip().getChildAt(0)).endsWith(" S_SH000001|放量突破年线\n |"));
		assertEquals(8, strip().getChildCount());
	}

	@Test
	public void stripCardOpensItsTextAndFlingResizesStrip() throws Exception {
		// Importance 2 with a reminder time; the card shows the reminder's month-day and time
		// before the text.
		note("S_SZ399001", "2024-05-06 10:00", "到价提醒", "2", "2024-05-10 09:30");
		start();
		assertEquals(8, strip().getChildCount());
		assertTrue(text(strip().getChildAt(0)).contains("|提醒 05-10 09:30\n到价提醒"));
		// Tapping card 0 opens its text in a popup, and tapping the popup's content closes it.
		// Card 1 is the first help card.
		tap(strip(), 0);
		View c = popup().getContentView();
		assertTrue(popup().isShowing());
		assertEquals("05-06 S_SZ399001", ((TextView) c.findViewById(R.id.stockNodeDate)).getText().toString());
		assertTrue(((TextView) c.findViewById(R.id.stockNode)).getText().toString().contains("计划提醒 05-10 09:30 到价提醒"));
		c.performClick();
		assertFalse(popup().isShowing());
		tap(strip(), 1);
		assertTrue(text(popup().getContentView()).startsWith("欢迎使用股海笔记！ |\n      这里是滑动信息栏"));

		View bar = find(R.id.listOnScroll);
		float d = root.getResources().getDisplayMetrics().density;
		// Dragging the bar down from near its top expands the strip and its cards to 278 dp;
		// dragging back up shrinks them to 100 dp. The expected pixels are dp times density
		// rounded half up, e.g. density 2 gives 556.
		touch(bar, new float[] { 100, 2 }, new float[] { 100, 40 }, new float[] { 100, 80 }, new float[] { 100, 120 });
		Host.run(100);
		assertEquals((int) (278 * d + 0.5f), find(R.id.rlCross0).getHeight());
		assertEquals((int) (278 * d + 0.5f), strip().getChildAt(0).findViewById(R.id.li_list).getHeight());
		assertEquals(View.VISIBLE, find(R.id.up1).getVisibility());
		touch(bar, new float[] { 100, 120 }, new float[] { 100, 80 }, new float[] { 100, 40 }, new float[] { 100, 2 });
		Host.run(100);
		assertEquals((int) (100 * d + 0.5f), find(R.id.rlCross0).getHeight());
		assertEquals((int) (100 * d + 0.5f), strip().getChildAt(0).findViewById(R.id.li_list).getHeight());
		assertEquals(View.VISIBLE, find(R.id.down1).getVisibility());
	}

	/**
	 * Checks one page: its title and hint line, and that the selected dot uses spli_r while the
	 * others use spli_h. The search box is visible only on page 0, and the divider is hidden only
	 * on page 1.
	 */
	private void assertPage(int p, String title, String mark) {
		assertEquals(title, ((TextView) find(R.id.tvSlideTitle)).getText().toString());
		assertEquals(mark, ((TextView) find(R.id.tvMark)).getText().toString());
		ViewGroup dots = (ViewGroup) find(R.id.layout_circle_images);
		for (int i = 0; i < 3; i++)
			assertEquals(i == p ? R.drawable.spli_r : R.drawable.spli_h,
					shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
		assertEquals(p == 0 ? View.VISIBLE : View.GONE, find(R.id.etStock).getVisibility());
		assertEquals(p == 1 ? View.GONE : View.VISIBLE, find(R.id.imgDivider).getVisibility());
	}

	@Test
	public void swipesTurnPagesWithTitlesAndDots() throws Exception {
		start();
		String m1 = "点击查看K线与笔记，长按删除", m2 = "用笔记记录在市场中的每一天";
		assertPage(0, "自选", m1);
		// Two leftward swipes reach pages 1 and 2, and two rightward ones come back to page 0: one
		// page per swipe.
		swipe(-180);
		assertPage(1, "管理", m2);
		swipe(-180);
		assertPage(2, "关于", m2);
		swipe(180);
		swipe(180);
		assertPage(0, "自选", m1);
	}

	@Test
	public void settingsBoxesAreKeptInPrefs() throws Exception {
		// Notes of importance 0 and 1, so the strip holds 9 cards until the first box hides the
		// ordinary note.
		note("S_SH000001", "2024-01-02 10:00", "普通笔记", "0", "");
		note("S_SH000001", "2024-01-03 10:00", "重要笔记", "1", "");
		start();
		assertEquals(9, strip().getChildCount());
		swipe(-180);
		// The three check boxes in tree order: important-only, "3Gyh" and "UpdateOnlyWifi". The
		// last two start checked.
		List<CheckBox> b = all(find(R.id.image_slide_page), CheckBox.class, new ArrayList<CheckBox>());
		assertFalse(b.get(0).isChecked());
		assertTrue(b.get(1).isChecked());
		assertTrue(b.get(2).isChecked());
		b.get(0).performClick();
		assertEquals("已设置为仅显示提醒与重要笔记", getTextOfLatestToast());
		b.get(1).performClick();
		assertEquals("已取消节省流量模式。使用流量（非WIFI）时，提高交易时段的股票数据更新频率。", getTextOfLatestToast());
		b.get(2).performClick();
		assertEquals("已设置为所有网络下自动检查新版本", getTextOfLatestToast());
		assertTrue(pre().getBoolean("TopOnlyShowImport", false));
		assertFalse(pre().getBoolean("3Gyh", true));
		assertFalse(pre().getBoolean("UpdateOnlyWifi", true));
		// With important-only set, the ordinary note leaves the strip (8 cards); clearing the box
		// brings it back (9 cards).
		until(() -> strip().getChildCount() == 8);
		assertTrue(text(strip().getChildAt(0)).contains("重要笔记"));
		b.get(0).performClick();
		until(() -> strip().getChildCount() == 9);
		assertEquals(9, strip().getChildCount());
		// The box is set once more before relaunching, so the new start must read all three values
		// back from preferences: the first checked, the others clear.
		b.get(0).performClick();
		start();
		b = all(find(R.id.image_slide_page), CheckBox.class, new ArrayList<CheckBox>());
		assertTrue(b.get(0).isChecked());
		assertFalse(b.get(1).isChecked());
		assertFalse(b.get(2).isChecked());
	}

	/** Threads now inside a method of that name in a class whose name starts with cls. */
	private static int running(String cls, String method) {
		int n = 0;
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().startsWith(cls) && e.getMethodName().equals(method)) {
					n++;
					break;
				}
		return n;
	}

	@Test
	public void recreatedHomeKeepsOnePoller() throws Exception {
		// Host.start runs only once here, so recreate does not end the earlier tasks. The old Task
		// must stop on its own for the count to settle at one.
		pre().edit().putString("MyStocks", DEF).commit();
		Host.start();
		ActivityController<StockMainActive> c = Robolectric.buildActivity(StockMainActive.class).setup();
		root = c.get().getWindow().getDecorView();
		until(() -> row(2).length() > 0 && !row(2).contains("--"));
		c.recreate(); // a turned phone
		root = c.get().getWindow().getDecorView();
		until(() -> row(2).length() > 0 && !row(2).contains("--"));
		// The binary name of StockMainActive's nested Task class, as stack frames report it.
		String task = StockMainActive.class.getName() + "$Task";
		until(() -> running(task, "doInBackground") == 1);
		assertEquals(1, running(task, "doInBackground"));
	}

	@Test
	public void systemAnalysisToastsSizesAndTraffic() throws Exception {
		// the counter restarted (a reboot) and has counted 0.5 MB since; the phone writes "0,5"
		pre().edit().putFloat("bytePhoneOpening", 1.5f)
				.putFloat("byteColsePhoneLast", 2.25f).commit();
		// The expected total of 4.25 MB is 1.5 + 2.25 + 0.5: the two stored figures plus the 512
		// KB that the traffic shadow reports. Under the German locale the toast must still show
		// points, not commas.
		Host.Traffic.received = 512 * 1024;
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			start();
			PackageManager pm = root.getContext().getPackageManager();
			// Sizes registered for this package: 3000 bytes must show as 3.00 kB and 2000000 as
			// 2.00 MB, i.e. steps of 1000.
			PackageStats ps = new PackageStats("obtaRen.mystock");
			ps.dataSize = 3000;
			ps.codeSize = 2000000;
			ps.cacheSize = 40000;
			shadowOf(pm).addPackage(pm.getPackageInfo("obtaRen.mystock", 0), ps);
			// The analysis entry is on the settings page. Its package-size answer arrives on a
			// separate thread through BinderAnswers, so the toast is polled.
			swipe(-180);
			for (TextView t : all(find(R.id.image_slide_page), TextView.class, new ArrayList<TextView>()))
				if (t.getText().toString().equals(" |  系统分析"))
					t.performClick();
			until(() -> getTextOfLatestToast() != null);
			assertEquals("数据占用空间大小3.00 kB\n程序占用空间大小2.00 MB\n自" + new SimpleDateFormat("yyyyMMdd").format(new Date())
					+ "累计消耗流量4.25MB\n占用缓存空间大小40.00 kB",
					getTextOfLatestToast());
			// the binder thread that brought the answer is free again
			until(() -> running("obtaRen.control.SlideImageLayout", "onGetStatsCompleted") == 0);
			assertEquals(0, running("obtaRen.control.SlideImageLayout", "onGetStatsCompleted"));
		} finally {
			// Restored in finally so the locale and the traffic count do not carry into later
			// tests in the same JVM.
			Locale.setDefault(locale);
			Host.Traffic.received = 0;
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesApp() throws Exception {
		Activity home = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		// The first back press only warns.
		assertEquals("再按一次退出", getTextOfLatestToast());
		// Sleeping in real time past the two-second window makes the next press count as a first
		// press again. Resetting the toasts shows that this second warning is new.
		Thread.sleep(2100);
		ShadowToast.reset();
		home.dispatchKeyEvent(back);
		assertEquals("再按一次退出", getTextOfLatestToast());
		assertFalse(home.isFinishing());
		int[] status = { -1 };
		// Lets every permission pass but turns System.exit into a SecurityException after noting
		// the status, so the JVM stays up. The third press within the window must therefore throw,
		// and fail() runs only if it returns.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException();
			}
		});
		try {
			home.dispatchKeyEvent(back);
			fail();
		} catch (SecurityException e) {
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		// The exit status was 0, and the activity is finishing too.
		assertEquals(0, status[0]);
		assertTrue(home.isFinishing());
	}
}

/*
 * Tests the K-line screen StockKThread: reaching it from a home quote row, the candle history it
 * caches, what its chart draws, fling paging and the intraday image, and the notes list and editor
 * below the chart. Most tests go through open(), which starts Host, builds the screen for the
 * first index code and waits for the date header and for the page load to end. The first two tests
 * launch the home screen first so today's snapshot exists. until() polls via Host.run and fails
 * when time runs out; drawn() records chart drawing through a Canvas subclass.
 */
package obtaRen.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.limc.androidcharts.entity.OHLCEntity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import obtaRen.community.pUForumListActive;
import obtaRen.dbManger.StcokDBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The K-line screen (jobs 14-18) and the note editor (job 19), on 上证指数 with the quote stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KLineTest {

	private static final String CODE = "S_SH000001";
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	/**
	 * The default time zone at class load, put back after every test because the paging test
	 * changes it.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@After
	public void zoneBack() {
		TimeZone.setDefault(ZONE);
	}

	@Test
	public void quoteRowOpensChartOfThreeMonths() throws Exception {
		Activity home = Host.launch();
		View decor = home.getWindow().getDecorView();
		// A price view appears once the quote list is filled, and walking up its parents finds
		// that ListView without knowing its id.
		until(() -> byId(decor, R.id.tvStocksPrice) != null
				&& !((TextView) byId(decor, R.id.tvStocksPrice)).getText().toString().equals("--"));
		View v = byId(decor, R.id.tvStocksPrice);
		while (!(v instanceof ListView))
			v = (View) v.getParent();
		ListView quotes = (ListView) v;
		View row = quotes.getChildAt(0);
		String price = ((TextView) row.findViewById(R.id.tvStocksPrice)).getText().toString();
		quotes.performItemClick(row, 0, 0);
		// The started intent is replayed into a new StockKThread, because Robolectric does not
		// launch it on its own.
		Activity k = Robolectric.buildActivity(StockKThread.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		SharedPreferences pre = k.getSharedPreferences("pureStock", 0);
		// Candles are cached under "0000001". The price header must then match the price the home
		// row showed.
		until(() -> pre.contains("0000001"));
		until(() -> text(k, R.id.StockClose).equals("现价" + price));
		assertEquals("上证指数", text(k, R.id.StockM));
		assertEquals("000001", text(k, R.id.StockC));
		String day = "";
		// The header's date is the snapshot's date for this code with its dashes removed; the last
		// match wins.
		for (SinaStockInfo s : (List<SinaStockInfo>) read(pre.getString("currday15data", "")))
			day = s.getCode().equals(CODE) ? s.getDate().replace("-", "") : day;
		assertEquals(day, text(k, R.id.StockDate));
		// the stored candles are the history service's three months
		LocalDate now = LocalDate.now();
		// Three months up to today from the history service, read as GB2312. The for loop's first
		// readLine drops the header line.
		BufferedReader csv = new BufferedReader(new InputStreamReader(new URL(
				"http://quotes.money.163.com/service/chddata.html?code=0000001&start="
						+ now.minusMonths(3).format(YMD) + "&end=" + now.format(YMD)).openStream(), "GB2312"));
		List<String> rows = new ArrayList<String>();
		for (String l = csv.readLine(); (l = csv.readLine()) != null; )
			rows.add(l);
		List<OHLCEntity> cache = (List<OHLCEntity>) read(pre.getString("0000001", ""));
		assertTrue(rows.size() > 55);
		// One cached candle per history row, but in the opposite order. The first CSV row is the
		// newest and matches the cache's last entry, by its date without dashes and by its close
		// in column 3.
		assertEquals(rows.size(), cache.size());
		OHLCEntity last = cache.get(cache.size() - 1);
		String[] f = rows.get(0).split(",");
		assertEquals(f[0].replace("-", ""), "" + last.getDate());
		assertEquals(Double.parseDouble(f[3]), last.getClose(), 1e-9);
		// ten candles with MA5/10/30 over them
		List<String> drawn = drawn(k.findViewById(R.id.macandlestickchart));
		// Ten candles, each a red or green rectangle. Each moving average joins ten points with
		// nine segments, one count per colour.
		assertEquals(10, Collections.frequency(drawn, "rect" + Color.RED)
				+ Collections.frequency(drawn, "rect" + Color.rgb(0, 150, 0)));
		assertEquals(9, Collections.frequency(drawn, "line" + Color.rgb(128, 138, 135)));
		assertEquals(9, Collections.frequency(drawn, "line" + Color.rgb(138, 43, 226)));
		assertEquals(9, Collections.frequency(drawn, "line" + Color.rgb(0, 201, 87)));
	}

	@Test
	public void flingsPageMonthsAndIntradayImage() throws Exception {
		// a zone where the device's clock reads 10-something: the day's quote is out, its history row not yet
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(
				Math.floorMod(22 - LocalTime.now(ZoneOffset.UTC).getHour(), 24) - 12)));
		// The zone set above is floorMod(22 − UTC hour, 24) − 12 hours, so local time always reads
		// hour 10. At 03 UTC that is +7; at 23 UTC it is +11; the offset always stays within −12
		// to +11.
		Host.launch(); // the home screen's quotes give the K-line screen today's candle
		until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("pureStock", 0)
				.contains("currday15data"));
		File saved = new File(Environment.getExternalStorageDirectory(), "aNode/fsx/sh000001" + LocalDate.now());
		saved.delete(); // the day's first look: downloaded, not read back from an earlier test's file
		Activity k = open();
		View chart = k.findViewById(R.id.macandlestickchart), img = k.findViewById(R.id.imgFSX);
		String newest = text(k, R.id.StockDate);
		// A rightward fling pages back one month, and polling waits until the header shows a day
		// on or before a month ago.
		fling(chart, 150, 0);
		assertEquals("左右滑动翻阅K线.", text(k, R.id.FsxTitle));
		LocalDate monthAgo = LocalDate.now().minusMonths(1);
		until(() -> !LocalDate.parse(text(k, R.id.StockDate), YMD).isAfter(monthAgo));
		Host.run(6000); // the refresh loop's next pass leaves an older page as it is
		// The page's last candle is the header's day, no later than a month ago and at most three
		// days earlier.
		List<OHLCEntity> page = ((StockKThread) k).ohlc;
		assertEquals(text(k, R.id.StockDate), "" + page.get(page.size() - 1).getDate());
		assertFalse(LocalDate.parse(text(k, R.id.StockDate), YMD).isAfter(monthAgo));
		assertTrue(LocalDate.parse(text(k, R.id.StockDate), YMD).isAfter(monthAgo.minusDays(4)));
		// The chart pages only after a load has ended, so every fling waits for it.
		loaded(k);
		// A leftward fling returns to the newest page, and another one shows the intraday image in
		// place of the chart.
		fling(chart, -150, 0);
		until(() -> text(k, R.id.StockDate).equals(newest));
		assertEquals("-> 向右滑动翻阅K线 . <-向左滑动查看分时线 .", text(k, R.id.FsxTitle));
		loaded(k);
		fling(chart, -150, 0);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(View.GONE, chart.getVisibility());
		assertEquals("-> 向右滑动翻阅K线.", text(k, R.id.FsxTitle));
		// the stand-in's 545x300 image with the watermark drawn in (the host's record of the drawing)
		until(() -> shadowOf(((BitmapDrawable) ((ImageView) img).getDrawable()).getBitmap())
				.getDescription().contains("drawable/water"));
		// The image is 545 pixels wide, and the downloaded file was written.
		assertEquals(545, ((BitmapDrawable) ((ImageView) img).getDrawable()).getBitmap().getWidth());
		assertTrue(saved.length() > 0);
		// A rightward fling on the image brings the chart back.
		fling(img, 150, 0);
		assertEquals(View.GONE, img.getVisibility());
		assertEquals(View.VISIBLE, chart.getVisibility());
		View bar = k.findViewById(R.id.listOnScroll), liK = k.findViewById(R.id.liK);
		// Flinging the bar up folds the chart area away and stores "kVisible" as false; flinging
		// down shows the chart again.
		fling(bar, 0, -150);
		assertEquals(View.GONE, liK.getVisibility());
		assertEquals(View.VISIBLE, k.findViewById(R.id.notetitle_up).getVisibility());
		assertFalse(k.getSharedPreferences("pureStock", 0).getBoolean("kVisible", true));
		fling(bar, 0, 150);
		assertEquals(View.VISIBLE, liK.getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.notetitle_up).getVisibility());
	}

	@Test
	public void notesListFilterLocateEditAppendShareAndNew() throws Exception {
		// The nanoTime suffixes keep each text distinct within the run.
		String a = "笔记甲" + System.nanoTime(), b = "笔记乙" + System.nanoTime(), c = "新笔记" + System.nanoTime();
		// Note A, important (1), is eight days back or on the weekday before that; note B,
		// ordinary (0), is two days back.
		String dayA = weekday(8);
		StcokDBManager db = new StcokDBManager(RuntimeEnvironment.getApplication());
		db.insertStock(CODE, dayA + " 10:30", a, "无交易", "", "", "", "", "1");
		db.insertStock(CODE, weekday(2) + " 09:45", b, "无交易", "", "", "", "", "0");
		Activity k = open();
		SharedPreferences pre = k.getSharedPreferences("pureStock", 0);
		ListView notes = k.findViewById(R.id.listviewNode);
		// Newest first: B, then A.
		assertEquals(b + "," + a, notes(notes));
		// The filter button shows only important notes, relabels itself "全部" and stores ImportFlg
		// "1"; a second click shows both notes again.
		k.findViewById(R.id.showImport).performClick();
		assertEquals("全部", text(k, R.id.showImport));
		assertEquals("1", pre.getString("ImportFlg", ""));
		Host.run(100);
		assertEquals(a, notes(notes));
		k.findViewById(R.id.showImport).performClick();
		assertEquals("重要", text(k, R.id.showImport));
		Host.run(100);
		// The rows are taken after the refill and reused below. substring(5) drops the year and
		// its dash from A's day.
		View rowB = notes.getChildAt(0), rowA = notes.getChildAt(1);
		assertEquals(dayA.substring(5), ((TextView) rowA.findViewById(R.id.diarydate_day)).getText().toString());
		// the note's day selected on the chart, its figures in the header
		rowA.performClick();
		assertEquals(dayA.replace("-", ""), text(k, R.id.StockDate));
		for (OHLCEntity e : (List<OHLCEntity>) read(pre.getString("0000001", "")))
			if (dayA.replace("-", "").equals("" + e.getDate()))
				assertEquals(String.format("现价%.2f", e.getClose()), text(k, R.id.StockClose));
		// Edits B in place, appends to A, writes a new note and shares A. The share editor starts
		// with A's marked text, and saving it shows a success toast without adding a note.
		rowB.findViewById(R.id.imgnodeedit).performClick();
		EditText t = popup().findViewById(R.id.stockNode);
		assertEquals(b, t.getText().toString());
		t.setText(b + "改");
		popup().findViewById(R.id.saveNotes).performClick();
		rowA.findViewById(R.id.imgAddedit).performClick();
		t = popup().findViewById(R.id.stockNode);
		assertEquals("", t.getText().toString());
		t.setText("再看");
		popup().findViewById(R.id.saveNotes).performClick();
		k.findViewById(R.id.showEditNotes).performClick();
		((EditText) popup().findViewById(R.id.stockNode)).setText(c);
		popup().findViewById(R.id.saveNotes).performClick();
		rowA.findViewById(R.id.imgshare).performClick();
		assertEquals("[笔记分享] " + a, ((EditText) popup().findViewById(R.id.stockNode)).getText().toString());
		popup().findViewById(R.id.saveNotes).performClick();
		until(() -> notes.getAdapter().getCount() == 3); // the editor's timer reloads the list
		assertTrue(ShadowToast.showedToast("谢谢,提交成功！"));
		fling(k.findViewById(R.id.listOnScroll), 0, -150); // fold the chart to see all notes
		Host.run(100);
		// With the chart folded, the order is: the new note, the edited B, then A followed by a
		// blank line, the marker, a yyyy-MM-dd HH:mm time and the added text.
		String[] shown = notes(notes).split(",");
		assertEquals(c, shown[0]);
		assertEquals(b + "改", shown[1]);
		assertTrue(shown[2].matches(a + "\\n\\n\\[追记\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\n再看"));
	}

	@Test
	public void tradeMarksToggle() throws Exception {
		StcokDBManager db = new StcokDBManager(RuntimeEnvironment.getApplication());
		// A buy one weekday back and a sell three back, both ordinary. The newer buy is row 0 and
		// the sell is row 1.
		db.insertStock(CODE, weekday(1) + " 10:00", "建仓", "买入", "10", "10000", "1000", "", "0");
		db.insertStock(CODE, weekday(3) + " 14:00", "减仓", "卖出", "5", "5000", "1000", "", "0");
		Activity k = open();
		View chart = k.findViewById(R.id.macandlestickchart);
		// The trade-mark toggle is found as the third child beside the filter button.
		TextView jy = (TextView) ((ViewGroup) k.findViewById(R.id.showImport).getParent()).getChildAt(2);
		SharedPreferences pre = k.getSharedPreferences("pureStock", 0);
		// The trade marks are drawn on the chart as texts.
		assertTrue(drawn(chart).contains("买") && drawn(chart).contains("卖"));
		// Turning the marks off changes the label and stores showJy as false.
		jy.performClick();
		assertEquals("标注K线交易", jy.getText().toString());
		assertFalse(drawn(chart).contains("买") || drawn(chart).contains("卖"));
		assertFalse(pre.getBoolean("showJy", true));
		// a page reload, and 减仓 saved as 无交易, leave the marks off
		String newest = text(k, R.id.StockDate);
		fling(chart, 150, 0);
		until(() -> !text(k, R.id.StockDate).equals(newest));
		loaded(k);
		fling(chart, -150, 0);
		until(() -> text(k, R.id.StockDate).equals(newest));
		assertFalse(drawn(chart).contains("买") || drawn(chart).contains("卖"));
		ListView notes = k.findViewById(R.id.listviewNode);
		// The sell note is saved again as no trade, and the new adapter shows that the reload
		// ended.
		notes.getChildAt(1).findViewById(R.id.imgnodeedit).performClick();
		popup().findViewById(R.id.nosell).performClick();
		popup().findViewById(R.id.saveNotes).performClick();
		ListAdapter before = notes.getAdapter();
		until(() -> notes.getAdapter() != before);
		assertFalse(drawn(chart).contains("买"));
		// With the marks on again, only the buy mark is drawn.
		jy.performClick();
		assertEquals("取消K线交易", jy.getText().toString());
		assertTrue(drawn(chart).contains("买") && !drawn(chart).contains("卖"));
		assertTrue(pre.getBoolean("showJy", false));
		// deleting the last trade takes its mark away
		notes.getChildAt(0).findViewById(R.id.imgnodeedit).performClick();
		popup().findViewById(R.id.deleteNotes).performClick();
		until(() -> notes.getAdapter().getCount() == 1);
		assertFalse(drawn(chart).contains("买"));
		// without trades the marks stay off and the user is told why
		jy.performClick();
		jy.performClick();
		assertEquals("标注K线交易", jy.getText().toString());
		assertEquals("要在笔记的交易记录中添加交易情况，才能在key线显示交易标注", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backyardButtonOpensBoard() throws Exception {
		Activity k = open();
		// The community button starts the board activity, and building it from that intent shows
		// its list.
		k.findViewById(R.id.showCommunity).performClick();
		Intent i = shadowOf(k).getNextStartedActivity();
		assertEquals(pUForumListActive.class.getName(), i.getComponent().getClassName());
		Activity board = Robolectric.buildActivity(pUForumListActive.class, i).setup().get();
		assertEquals(View.VISIBLE, board.findViewById(R.id.listviewforum).getVisibility());
	}

	@Test
	public void editorWritesEditsAndDeletesNote() throws Exception {
		Activity k = open();
		// The editor opens titled with the name and code, and typing shows the quick-save button.
		k.findViewById(R.id.showEditNotes).performClick();
		View p = popup();
		assertEquals("上证指数 " + CODE, ((TextView) p.findViewById(R.id.stockName)).getText().toString());
		EditText note = p.findViewById(R.id.stockNode);
		String t = "计划" + System.nanoTime();
		note.setText(t);
		assertEquals(View.VISIBLE, p.findViewById(R.id.txQSave).getVisibility());
		// copy and paste bar
		note.performLongClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.LiEdit).getVisibility());
		p.findViewById(R.id.tC).performClick();
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, p.findViewById(R.id.LiEdit).getVisibility());
		note.performLongClick();
		note.setSelection(note.length());
		p.findViewById(R.id.tP).performClick();
		assertEquals(t + t, note.getText().toString());
		// The date field opens the picker dialog. pick's month is zero-based, so 2 shows as 03.
		p.findViewById(R.id.stockNodeDate).performClick();
		pick(2024, 2, 5, 9, 7);
		assertEquals("2024-03-05 09:07", ((TextView) p.findViewById(R.id.stockNodeDate)).getText().toString());
		p.findViewById(R.id.txJY).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.LiJY).getVisibility());
		p.findViewById(R.id.buy).performClick();
		EditText hands = p.findViewById(R.id.stcok_hands), total = p.findViewById(R.id.stcok_total);
		hands.setText("1000");
		((EditText) p.findViewById(R.id.stcok_price)).setText("12.5");
		// The total follows hands times price: 1000 × 12.5 = 12500, and 200 × 12.5 shows as 2500
		// with no decimals.
		assertEquals(12500, Float.parseFloat(total.getText().toString()), 0);
		hands.setText("200");
		assertEquals("2500", total.getText().toString());
		// a reminder marks the note important too
		p.findViewById(R.id.stcok_warn).performClick();
		assertTrue(((CheckBox) p.findViewById(R.id.stcok_import)).isChecked());
		pick(2024, 2, 6, 14, 30);
		p.findViewById(R.id.txQSave).performClick();
		assertTrue(ShadowToast.showedToast("已保存"));
		// Stored columns: code, date, text, trade, hands, total, price, reminder, importance.
		assertEquals(CODE + "|2024-03-05 09:07|" + t + t + "|买入|200|2500|12.5|2024-03-06 14:30|2", stored(k));
		ListView notes = k.findViewById(R.id.listviewNode);
		until(() -> notes.getChildCount() == 1);
		View row = notes.getChildAt(0);
		row.findViewById(R.id.imgnodeedit).performClick();
		p = popup();
		assertTrue(((RadioButton) p.findViewById(R.id.buy)).isChecked());
		assertTrue(((CheckBox) p.findViewById(R.id.stcok_warn)).isChecked());
		assertEquals("2024-03-06 14:30", ((TextView) p.findViewById(R.id.warnDate)).getText().toString());
		// Switching to no trade clears hands, total and price but keeps the reminder.
		p.findViewById(R.id.nosell).performClick();
		p.findViewById(R.id.saveNotes).performClick();
		assertEquals(CODE + "|2024-03-05 09:07|" + t + t + "|无交易||||2024-03-06 14:30|2", stored(k));
		// Deleting removes the row, so the query finds nothing.
		row.findViewById(R.id.imgnodeedit).performClick();
		popup().findViewById(R.id.deleteNotes).performClick();
		assertEquals("", stored(k));
		assertTrue(ShadowToast.showedToast("已删除"));
	}

	@Test
	public void editorClosedUnsavedLeavesOneTimerThatEndsWithTheScreen() throws Exception {
		Activity k = open();
		// The timers alive before the editor opens, so that only the editor's timers are counted.
		Set<Thread> before = Host.timers();
		for (int i = 0; i < 2; i++) {
			k.findViewById(R.id.showEditNotes).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		}
		Set<Thread> mine = Host.timers();
		mine.removeAll(before);
		// Two rounds of opening and dismissing leave one new timer, not one per round.
		assertEquals(1, mine.size());
		// Destroying the screen must end that timer within two seconds.
		opened.pause().stop().destroy();
		for (Thread t : mine) {
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	private static String weekday(int back) {
		// Steps further back over a weekend: if today minus back is a Sunday, the Friday two days
		// earlier comes back.
		LocalDate d = LocalDate.now().minusDays(back);
		while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY)
			d = d.minusDays(1);
		return d.toString();
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void pick(int y, int m, int d, int h, int min) {
		// Fills the latest dialog's date and time pickers and confirms; updateDate takes a
		// zero-based month. Idling the looper runs whatever the confirm posts.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dlg.findViewById(R.id.new_act_date_picker)).updateDate(y, m, d);
		TimePicker tp = dlg.findViewById(R.id.new_act_time_picker);
		tp.setCurrentHour(h);
		tp.setCurrentMinute(min);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notes the list shows, top down. */
	private static String notes(ListView l) {
		// Reads each visible row's note text; rows scrolled out of view are left out.
		String s = "";
		for (int i = 0; i < l.getChildCount(); i++)
			s += (i > 0 ? "," : "") + ((TextView) l.getChildAt(i).findViewById(R.id.diarynote)).getText();
		return s;
	}

	/** The stored notes' columns, "|"-joined. */
	private static String stored(Activity k) {
		// Columns are joined with "|" only within a row, and rows follow one another unseparated;
		// no note yields "".
		Cursor c = new StcokDBManager(k).queryStocks(CODE, "-1");
		String s = "";
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s += (i > 0 ? "|" : "") + c.getString(i);
		return s;
	}

	/**
	 * The controller of the screen that open() built last, kept so a test can drive the screen's
	 * later lifecycle.
	 */
	private static ActivityController<StockKThread> opened;

	private static Activity open() throws Exception {
		// Host.start runs before building, so the executor is in place for the screen's tasks.
		Host.start();
		RuntimeEnvironment.setQualifiers("+h915dp"); // a phone tall enough to show the notes under the chart
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StockKThread.class);
		// The extras name the stock to chart.
		i.putExtra("StocksCode", CODE);
		i.putExtra("StocksName", "上证指数");
		opened = Robolectric.buildActivity(StockKThread.class, i).setup();
		Activity k = opened.get();
		until(() -> !text(k, R.id.StockDate).equals(""));
		loaded(k); // the chart is drawn before the load has saved its rows and ended
		return k;
	}

	/** Waits until the running page load has ended: onFling pages only after it. */
	private static void loaded(Activity k) throws Exception {
		// Reads the screen's private ThreadEnd flag by reflection.
		until(() -> ReflectionHelpers.<Boolean>getField(k, "ThreadEnd"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Up to 200 polls of 50 ms each, about ten seconds, then asserts, so a timeout fails the test.
	 */
	private static void until(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++)
			Host.run(50);
		assertTrue(c.call());
	}

	/**
	 * Id search from any view downward; used from the home decor.
	 */
	private static View byId(View v, int id) {
		if (v.getId() == id)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = byId(((ViewGroup) v).getChildAt(i), id);
			if (t != null)
				return t;
		}
		return null;
	}

	private static Object read(String b64) throws Exception {
		// Flag 0 is Base64.DEFAULT. The preference string holds a Java-serialized object, such as
		// the snapshot list or the cached candles.
		return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(b64, 0))).readObject();
	}

	private static void fling(View v, float dx, float dy) {
		// Down at (200, 200), a move halfway at 20 ms and the up at 40 ms. Positive dx moves right
		// and positive dy moves down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}

	/** What the chart draws: "rect"/"line" with the paint colour, and the texts. */
	private static List<String> drawn(View chart) {
		// A Canvas subclass over a 100×100 bitmap logs rectangles and lines by paint colour, and
		// texts as drawn, in drawing order. Other drawing calls reach the bitmap unrecorded.
		final List<String> out = new ArrayList<String>();
		chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			public void drawRect(float l, float t, float r, float b, Paint p) {
				out.add("rect" + p.getColor());
			}

			public void drawLine(float x, float y, float x2, float y2, Paint p) {
				out.add("line" + p.getColor());
			}

			public void drawText(String s, float x, float y, Paint p) {
				out.add(s);
			}
		});
		return out;
	}
}

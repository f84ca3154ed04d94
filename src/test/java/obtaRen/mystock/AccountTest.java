/*
 * Exercises three settings rows; each test opens one by tapping its row on the settings page and
 * works in the popup it shows. Results are checked through toasts, the pureStock preferences, a
 * local note database, the backup CSV on external storage and cloud queries. The queries collect
 * into the shared rows list through Rows, and idle runs queued main-looper work so callbacks land
 * before the asserts.
 */
package obtaRen.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obtaRen.community.pUAssociator;
import obtaRen.community.pUForum;
import obtaRen.control.MD5;
import obtaRen.dbManger.StcokDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings page's 账号与安全, 备份与还原 and 意见反馈 rows. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void nameRenamePasswordAndLoginBox() throws Exception {
		Activity home = Host.launch();
		SharedPreferences pre = home.getSharedPreferences("pureStock", 0);
		PopupWindow pop = settings(home, " |  账号与安全");
		View v = pop.getContentView();
		EditText et = (EditText) v.findViewById(R.id.etAssociatorID);
		TextView mark = (TextView) v.findViewById(R.id.tvmark);
		// A name is already filled in before the user types one.
		assertFalse(et.getText().toString().isEmpty());
		assertEquals("保存", mark.getText().toString());
		String name = "账号" + System.nanoTime();
		et.setText(name);
		mark.performClick();
		idle();
		// After saving, the button offers renaming, and the cloud member with that name has the
		// object id kept in preferences.
		assertEquals("重新命名", mark.getText().toString());
		String id = pre.getString("etAssociatorObjectId", "");
		assertEquals(id, ((pUAssociator) users(name).get(0)).getObjectId());

		v.findViewById(R.id.tvPWDSet).performClick();
		// Twelve keypad taps enter 123456 and then a confirmation of 654321, which must be
		// refused.
		type(v, "123456654321");
		assertTrue(Host.find(v, "密码不一致，请重新开始设置") != null);
		v.findViewById(R.id.cbpw).performClick();
		assertEquals("登录时验证密码，请先设置密码。", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.saveNotes).performClick();
		// Choosing password login with no password set keeps the popup open.
		assertEquals("你选择了密码模式登录，但没设置密码！", ShadowToast.getTextOfLatestToast());
		assertTrue(pop.isShowing());
		// A matching entry and confirmation store the password in pwMD5, which MD5.JM turns back
		// into the digits.
		type(v, "258013258013");
		idle();
		assertEquals("密码设置完成.请牢记密码", ShadowToast.getTextOfLatestToast());
		assertEquals("258013", MD5.JM(pre.getString("pwMD5", "")));
		v.findViewById(R.id.saveNotes).performClick();
		assertFalse(pop.isShowing());

		v = settings(home, " |  账号与安全").getContentView();
		et = (EditText) v.findViewById(R.id.etAssociatorID);
		mark = (TextView) v.findViewById(R.id.tvmark);
		assertEquals(name, et.getText().toString());
		// Reopening shows the saved name, hides the change button and keeps the password choice.
		assertEquals(View.GONE, v.findViewById(R.id.tvchangeAssID).getVisibility());
		assertTrue(((CheckBox) v.findViewById(R.id.cbpw)).isChecked());
		// The first tap unlocks the name for editing and the button reads 保存 again; the second tap
		// saves.
		mark.performClick();
		et.setText(name + "改");
		assertEquals("保存", mark.getText().toString());
		mark.performClick();
		idle();
		assertEquals(name + "改，恭喜你，命名完成！", ShadowToast.getTextOfLatestToast());
		assertEquals(name + "改", pre.getString("etAssociatorID", ""));
		// Renaming updates the same cloud record instead of creating one: the old name is gone,
		// the object id is unchanged and the cloud password equals the stored pwMD5.
		assertEquals(0, users(name).size());
		pUAssociator me = (pUAssociator) users(name + "改").get(0);
		assertEquals(id, me.getObjectId());
		assertEquals(pre.getString("pwMD5", ""), me.getAssociatorPwd());
	}

	@Test
	public void backupThenRestoreReportsRejectedLines() throws Exception {
		Activity home = Host.launch();
		StcokDBManager db = new StcokDBManager(home);
		db.insertStock("SH600000", "2015-07-01", "涨停,追高\n次日低开", "买入", "10", "1000", "10.0", "", "1");
		db.insertStock("SZ000001", "2015-07-02", "观望", "无交易", "", "", "", "2015-07-06 09:30", "2");
		View v = settings(home, " |  备份与还原").getContentView();
		v.findViewById(R.id.btimport).performClick();
		// An import before any backup finds no file.
		assertEquals("未找到可导入的csv文件。\n请将aNode.csv放入SD卡aNode目录下。", ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.btbak).performClick();
		assertTrue(((TextView) v.findViewById(R.id.tvmark2)).getText().toString().startsWith("最近一次备份：20"));
		File csv = new File(Environment.getExternalStorageDirectory(), "aNode/aNode.csv");
		// The newer note comes first. A comma inside a field is written as @$@ and a newline as
		// $@$, so each note stays on one CSV line; empty fields stay empty.
		assertEquals(Arrays.asList("SZ000001,2015-07-02,观望,无交易,,,,2015-07-06 09:30,2",
				"SH600000,2015-07-01,涨停@$@追高$@$次日低开,买入,10,1000,10.0,,1"), Files.readAllLines(csv.toPath()));

		FileWriter w = new FileWriter(csv, true);
		// Appends two extra lines: a code without a market prefix and a date with slashes.
		w.write("600036,2015-07-03,裸代码\nSH600000,2015/07/04,坏日期\n");
		w.close();
		// SH600000 is removed so the import must recreate it; SZ000001 is still present.
		db.deleStocks("SH600000", "2015-07-01");
		v.findViewById(R.id.btimport).performClick();
		// Three lines are taken, including SZ000001, which already existed yet appears only once
		// below; the fourth line is rejected for its date.
		assertEquals("导入3条日记,未导入：第4条日期格式不标准。 ", ((TextView) v.findViewById(R.id.tvmark3)).getText().toString());
		List<String> notes = new ArrayList<String>();
		Cursor c = db.queryStocks("");
		while (c.moveToNext()) {
			String r = c.getString(0);
			for (int i = 1; i < 9; i++)
				r += "|" + c.getString(i);
			notes.add(r);
		}
		// The bare code gains an SH prefix, missing fields read back empty, and the restored note
		// has its comma and newline back.
		assertEquals(Arrays.asList("SH600036|2015-07-03|裸代码||||||", "SZ000001|2015-07-02|观望|无交易||||2015-07-06 09:30|2",
				"SH600000|2015-07-01|涨停,追高\n次日低开|买入|10|1000|10.0||1"), notes);
	}

	@Test
	public void feedbackLandsOnTheBoardAsSortZero() throws Exception {
		Activity home = Host.launch();
		PopupWindow pop = settings(home, " |  意见反馈");
		View v = pop.getContentView();
		EditText et = (EditText) v.findViewById(R.id.etAssociatorID);
		assertFalse(et.getText().toString().isEmpty());
		String name = "反馈" + System.nanoTime();
		et.setText(name);
		((EditText) v.findViewById(R.id.stockNode)).setText("备份按钮太小了 " + name);
		v.findViewById(R.id.saveNotes).performClick();
		idle();
		assertFalse(pop.isShowing());
		// rows is shared, so it is cleared before the query that checks the post.
		rows.clear();
		BmobQuery<pUForum> q = new BmobQuery<pUForum>();
		q.addWhereEqualTo("puContent", "备份按钮太小了 " + name);
		q.findObjects(home, new Rows<pUForum>() {
		});
		idle();
		assertEquals(1, rows.size());
		pUForum post = (pUForum) rows.get(0);
		// Feedback is stored as a board post of sort "0", linked to the member created under the
		// typed name.
		assertEquals("0", post.getPuSort());
		assertEquals(((pUAssociator) users(name).get(0)).getObjectId(), post.getAssociatorID());
	}

	/**
	 * Shared sink for every cloud query in this class, cleared before each query.
	 */
	private static final List<Object> rows = new ArrayList<Object>();

	/**
	 * Appends every found row to rows and fails the test on any query error.
	 */
	private abstract static class Rows<T> extends FindListener<T> {
		public void onSuccess(List<T> list) {
			rows.addAll(list);
		}

		public void onError(int code, String msg) {
			fail(msg);
		}
	}

	private static List<Object> users(String name) {
		rows.clear();
		BmobQuery<pUAssociator> q = new BmobQuery<pUAssociator>();
		q.addWhereEqualTo("associatorID", name);
		q.findObjects(null, new Rows<pUAssociator>() {
		});
		idle();
		// Returns a copy, so the next clear does not empty the caller's list.
		return new ArrayList<Object>(rows);
	}

	private static PopupWindow settings(Activity home, String row) {
		View tv = Host.find(home.getWindow().getDecorView(), row);
		((ViewPager) tv.getParent().getParent()).setCurrentItem(1);
		idle();
		tv.performClick();
		// The popup the tap opened is the application's latest one.
		return shadowOf(home.getApplication()).getLatestPopupWindow();
	}

	private static void type(View v, String digits) {
		for (char d : digits.toCharArray())
			Host.find(v, String.valueOf(d)).performClick();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

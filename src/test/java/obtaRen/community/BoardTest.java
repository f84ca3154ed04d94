/*
 * Drives the community board under Robolectric against the cloud store. Records are saved straight
 * through Bmob, then the board and comment activities are built and their list rows read back.
 * Writing identity keys into the app's pureStock preferences makes the board treat this install as
 * a given member, and cached lists are read back from the same file. Asynchronous work is waited
 * out by idling the main looper or by Host.run, and until polls for rows that load late.
 */
package obtaRen.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import obtaRen.control.UpTools;
import obtaRen.mystock.Host;
import obtaRen.mystock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The community board (jobs 20-22): the post list, new posts with the name check, comments and deletes. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	/**
	 * This suffix is added to names and texts so rows from this test instance can be told apart.
	 */
	private final String n = Long.toString(System.nanoTime() % 1000000);
	/**
	 * The same preferences file the app uses, so name() and the cache reads see the app's state.
	 */
	private final SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("pureStock", 0);

	@Test
	public void homeOpensBoardListingPostsNewestFirstWithNameDateAndComments() throws Exception {
		Activity home = Host.launch();
		pUAssociator p = save(asso("丙" + n, null));
		// Saved in this order, so f2 is newer than f1 and must head the list.
		pUForum f1 = save(forum(p, "早些的帖子" + n)), f2 = save(forum(p, "新近的帖子" + n));
		save(comment(p, f1, "评一"));
		save(comment(p, f1, "评二"));
		// The tap checks that the home row starts the list activity; the captured intent is then
		// built into that activity.
		Host.find(home.getWindow().getDecorView(), " |  后院.灵感的分享").performClick();
		Activity b = Robolectric.buildActivity(pUForumListActive.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		ListView lv = b.findViewById(R.id.listviewforum);
		// Rows fill in after the cloud query, so this waits until a poster name shows, not merely
		// until rows exist.
		until(() -> lv.getChildCount() > 1 && text(lv.getChildAt(0), R.id.puName).length() > 0);
		View r0 = lv.getChildAt(0), r1 = lv.getChildAt(1);
		assertEquals("新近的帖子" + n, text(r0, R.id.puContent));
		assertEquals("丙" + n, text(r0, R.id.puName));
		// The row shows characters 5 to 15 of the creation time.
		assertEquals(f2.getCreatedAt().substring(5, 16), text(r0, R.id.puDate));
		assertEquals("评论 0", text(r0, R.id.puCommentSize));
		assertEquals("早些的帖子" + n, text(r1, R.id.puContent));
		assertEquals("丙" + n, text(r1, R.id.puName));
		assertEquals("评论 2", text(r1, R.id.puCommentSize));
	}

	@Test
	public void newPostRefusesBadInputAndTakenOrFilteredNamesThenRegistersSavesAndLists() throws Exception {
		String name = "甲" + n, t = "今天放量上涨" + n;
		// the cloud begins empty on every start: no members yet
		new BmobQuery<pUAssociator>().findObjects(null, new FindListener<pUAssociator>() {
			public void onSuccess(List<pUAssociator> all) {
				for (pUAssociator a : all) {
					CommunityDBManage.delete(null, null, a, "pUAssociator");
				}
			}

			public void onError(int code, String msg) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		pUForumListActive b = board();
		View p = edit(b);
		// The checks run in order: empty text, text under 5 characters, empty name, then a name
		// containing a filtered word, which gets the same refusal as a taken name.
		post(p, name, "");
		assertEquals("您什么都没说", ShadowToast.getTextOfLatestToast());
		post(p, name, "四个字啊");
		assertEquals("5个字以上才能发布", ShadowToast.getTextOfLatestToast());
		post(p, "", t);
		assertEquals("起个名字吧，让我们知道你是谁，好回复给你哦！", ShadowToast.getTextOfLatestToast());
		post(p, "草泥马" + n, t);
		assertEquals("这个名字已存在，换个试试！", ShadowToast.getTextOfLatestToast());
		post(p, name, t);
		assertTrue(ShadowToast.showedToast("谢谢,提交成功！"));
		// A successful post closes the editor.
		assertFalse(popup().isShowing());
		ListView l0 = b.findViewById(R.id.listviewforum);
		until(() -> l0.getChildCount() > 0 && name.equals(text(l0.getChildAt(0), R.id.puName)));
		assertEquals(name, text(l0.getChildAt(0), R.id.puName));

		// another install asks for the same name
		pre.edit().clear().commit();
		b = board();
		p = edit(b);
		post(p, name, "第二台手机的帖子" + n);
		assertEquals("这个名字已存在，换个试试！", ShadowToast.getTextOfLatestToast());
		// The change button fills in a different name, which then posts without refusal.
		p.findViewById(R.id.tvchangeAssID).performClick();
		String other = text(p, R.id.etAssociatorID);
		assertNotEquals(name, other);
		post(p, other, "第二台手机的帖子" + n);
		assertFalse(popup().isShowing());
		ListView lv = b.findViewById(R.id.listviewforum);
		// The newest post heads the list and pushes the first one to row 1.
		until(() -> lv.getChildCount() > 1 && other.equals(text(lv.getChildAt(0), R.id.puName)));
		assertEquals("第二台手机的帖子" + n, text(lv.getChildAt(0), R.id.puContent));
		assertEquals(t, text(lv.getChildAt(1), R.id.puContent));
		assertEquals(name, text(lv.getChildAt(1), R.id.puName));
	}

	@Test
	public void commentsOpenFromPostAndOwnRowsOrALevelZeroViewerDeleteInTwoTaps() throws Exception {
		// Only z has level "0"; o and me have none.
		pUAssociator o = save(asso("丁" + n, null)), z = save(asso("管理员" + n, "0")), me = save(asso("戊" + n, null));
		pUForum f = save(forum(o, "有人评论的帖子" + n));
		save(comment(z, f, "管理员的回复"));
		save(forum(z, "零级会员的帖子" + n));
		// this install named itself earlier
		name(me);
		pUForumListActive b = board();
		ListView lv = b.findViewById(R.id.listviewforum);
		until(() -> lv.getChildCount() > 1 && text(lv.getChildAt(0), R.id.puName).length() > 0);
		// a level-"0" poster gives no one else the right to delete
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.puCommentDel).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.puCommentDel).getVisibility());

		// a post without comments stays after 评论 then 取消, and the editor's timers end, also
		// when it was closed by a tap outside
		Activity c = comments(b, lv.getChildAt(0));
		// Threads that existed before the editor opened are left out, so only the two the editor
		// starts, one per opening, are counted.
		Set<Thread> before = Host.timers();
		Host.find(c.getWindow().getDecorView(), "评论").performClick();
		Host.find(popup().getContentView(), "取消").performClick();
		Host.find(c.getWindow().getDecorView(), "评论").performClick();
		popup().dismiss();
		Set<Thread> timers = Host.timers();
		timers.removeAll(before);
		assertEquals(2, timers.size());
		// After 11000 the timers must have stopped, whichever way their editor was closed.
		Host.run(11000);
		for (Thread t : timers) {
			t.join(1000);
			assertFalse(t.isAlive());
		}
		ListView cl0 = c.findViewById(R.id.listviewforum);
		// The post itself is item 0 of the comment list, with its text followed by a blank line.
		// Opening and cancelling the editor saved no comment.
		assertEquals(1, cl0.getAdapter().getCount());
		assertTrue(((pUComment) cl0.getAdapter().getItem(0)).getPuCommentContent().startsWith("零级会员的帖子" + n + "\n\n"));

		c = comments(b, lv.getChildAt(1));
		assertEquals("丁" + n, text(c.getWindow().getDecorView(), R.id.puAssociatorID));
		Host.find(c.getWindow().getDecorView(), "评论").performClick();
		// me comments under its own name, so the new comment shows a delete control and z's older
		// reply does not.
		post(popup().getContentView(), me.getAssociatorID(), "我的评论内容" + n);
		ListView cl = c.findViewById(R.id.listviewforum);
		// The rows are 0 the post, 1 the newest comment and 2 z's reply.
		until(() -> cl.getChildCount() > 2);
		assertEquals("戊" + n + " : 我的评论内容" + n, text(cl.getChildAt(1), R.id.puContent));
		assertEquals(View.VISIBLE, cl.getChildAt(1).findViewById(R.id.puCommentDel).getVisibility());
		assertEquals(View.GONE, cl.getChildAt(2).findViewById(R.id.puCommentDel).getVisibility());

		// the level-"0" member deletes another's comment and post
		name(z);
		b = board();
		ListView lz = b.findViewById(R.id.listviewforum);
		until(() -> lz.getChildCount() > 1 && text(lz.getChildAt(1), R.id.puName).length() > 0);
		c = comments(b, lz.getChildAt(1));
		ListView clz = c.findViewById(R.id.listviewforum);
		// Removes me's comment; the rows drop from 3 to 2 and z's reply remains.
		delete(clz.getChildAt(1));
		assertEquals(2, clz.getChildCount());
		assertTrue(text(clz.getChildAt(0), R.id.puContent).startsWith("有人评论的帖子" + n + "\n\n"));
		assertEquals("管理员" + n + " : 管理员的回复", text(clz.getChildAt(1), R.id.puContent));
		// Deletes o's post, which leaves z's post alone in row 0.
		delete(lz.getChildAt(1));
		assertEquals("零级会员的帖子" + n, text(lz.getChildAt(0), R.id.puContent));

		// the next query shows both gone from the cloud
		board();
		// The cached post list no longer holds f, while the cached comments for f still hold z's
		// reply.
		for (pUForum x : (List<pUForum>) UpTools.getObjectinPre(pre, "listforum")) {
			assertNotEquals(f.getObjectId(), x.getObjectId());
		}
		assertEquals(1, comments(f).size());
		assertEquals("管理员的回复", comments(f).get(0).getPuCommentContent());
	}

	/**
	 * Stores the name and object id the app reads for this install, with etAssociatorFail "0", so
	 * the activity treats the install as that member.
	 */
	private void name(pUAssociator a) {
		pre.edit().putString("etAssociatorID", a.getAssociatorID()).putString("etAssociatorObjectId", a.getObjectId())
				.putString("etAssociatorFail", "0").commit();
	}

	/**
	 * Tapping the post text starts the comment activity; the captured intent is then built and set
	 * up.
	 */
	private static Activity comments(Activity board, View row) {
		row.findViewById(R.id.puContent).performClick();
		return Robolectric.buildActivity(pUCommentListActive.class, shadowOf(board).getNextStartedActivity()).setup().get();
	}

	private List<pUComment> comments(pUForum f) {
		// This cache maps each post's objectId to its list of comments.
		return (List<pUComment>) ((HashMap<String, Object>) UpTools.getObjectinPre(pre, "map_listpucomment"))
				.get(f.getObjectId());
	}

	private static pUForumListActive board() throws Exception {
		pUForumListActive b = Robolectric.buildActivity(pUForumListActive.class).setup().get();
		Host.run(100);
		return b;
	}

	private static View edit(Activity a) {
		Host.find(a.getWindow().getDecorView(), "发帖").performClick();
		return popup().getContentView();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Fills in name and text, taps save, then lets the save and its toast finish.
	 */
	private static void post(View p, String name, String text) throws Exception {
		((EditText) p.findViewById(R.id.etAssociatorID)).setText(name);
		((EditText) p.findViewById(R.id.stockNode)).setText(text);
		p.findViewById(R.id.saveNotes).performClick();
		Host.run(200);
	}

	private static void delete(View row) throws Exception {
		// Deleting takes two taps: the delete control reveals a confirm control, and the confirm
		// control performs the delete.
		View del = row.findViewById(R.id.puCommentDel), ok = row.findViewById(R.id.puCommentDelOK);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		Host.run(200);
	}

	/**
	 * Polls up to 100 times, with Host.run(200) between checks. On timeout it returns quietly,
	 * leaving the following asserts to fail.
	 */
	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Host.run(200);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Saves with no context and idles the main looper so the save finishes first, since callers
	 * read getObjectId right away.
	 */
	private static <T extends BmobObject> T save(T o) {
		o.save(null, new SaveListener() {
			public void onSuccess() {
			}

			public void onFailure(int code, String msg) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return o;
	}

	private static pUAssociator asso(String name, String level) {
		pUAssociator a = new pUAssociator();
		a.setAssociatorID(name);
		a.setAssociatorLeve(level);
		return a;
	}

	private static pUForum forum(pUAssociator by, String text) {
		pUForum f = new pUForum();
		f.setAssociatorID(by.getObjectId());
		f.setPuContent(text);
		f.setPuSort("1");
		return f;
	}

	private static pUComment comment(pUAssociator by, pUForum on, String text) {
		pUComment c = new pUComment();
		c.setAssociatorID(by.getObjectId());
		c.setForumObjectID(on.getObjectId());
		c.setPuCommentContent(text);
		return c;
	}
}

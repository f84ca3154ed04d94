/*
 * Shows a full-screen pop-up editor for writing a forum post or a comment on one. It checks the
 * text and the poster name, then passes the record to CommunityDBManage to be stored.
 * ShowForumEdit copies the mode (board, or comment target) into fields, builds the pop-up and
 * wires its buttons. The send button calls OnlineSave, which reads those fields together with
 * saved preferences. The public ifupdated flag is the only signal back to callers: it turns true
 * when the pop-up closes or a send is handed off, and callers poll it to know when to refresh.
 */
package obtaRen.community;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import obtaRen.control.UpTools;
import obtaRen.mystock.R;

/**
 * One instance serves one pop-up at a time; calling ShowForumEdit again overwrites popupEdit and
 * the mode fields that OnlineSave reads.
 */
public class ForumEdit {
	private Activity activity = null;
	private SharedPreferences pre = null;
	private PopupWindow popupEdit = null; // 用作发表进入编辑的弹出图层
	private Button saveNotes = null;
	private InputMethodManager imm = null;// 用于提交后收起输入法
	/**
	 * Board value copied onto a new pUForum; it is not used when ifComment is true.
	 */
	private String puSort = "";
	boolean ifComment = false; // 吐槽标识
	private String forumObjectID = ""; // 评论对应的内容id
	/**
	 * Only ever set to true in this class, never back to false, so a caller needs a fresh
	 * ForumEdit for each edit it wants to wait on.
	 */
	public boolean ifupdated = false; // 更新完成

	public ForumEdit(Activity activity, SharedPreferences pre) {
		this.activity = activity;
		this.pre = pre;
	}

	/**
	 * Opens the editor for a new post on board puSort, with an empty text box.
	 */
	public void ShowForumEdit(final TextView tvparent, String puSort) {
		ShowForumEdit(tvparent, puSort, false, "", "");
	}
	/**
	 * Opens a new post with content already filled in; non-empty content also switches the header
	 * and the send button to repost wording.
	 */
	public void ShowForumEdit(final TextView tvparent, String puSort,String content) {
		ShowForumEdit(tvparent, puSort, false, "", content);
	}

	/**
	 * The mode is stored before the view is built because the send handler reads these fields
	 * later, through OnlineSave.
	 */
	public void ShowForumEdit(final TextView tvparent, String puSort,
			boolean ifComment, String forumObjectID, String content) {
		this.puSort = puSort;
		this.ifComment = ifComment;
		this.forumObjectID = forumObjectID;
		/** 显示弹出的编辑窗口 */
		// 固定写法
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.popup_forumedit, null);
		// A focusable pop-up that fills the screen; with SOFT_INPUT_ADJUST_RESIZE the layout
		// shrinks above the keyboard instead of being hidden behind it.
		popupEdit = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupEdit.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupEdit.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED); // 重点
		// 固定
		popupEdit.showAtLocation(tvparent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// 设置使用的触摸屏来获得焦点
		popupEdit.setFocusable(true);
		// 设置透明背景
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		popupEdit.setBackgroundDrawable(dw);
		// Closed by back or a tap outside also counts, so the caller's timer ends.
		popupEdit.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				ifupdated = true;
			}
		});
		// The header shows the current time to the minute in the pattern yyyy-MM-dd HH:mm; it is
		// for display only and is not written to the record.
		Date d = new java.util.Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		TextView stockNodeDate = (TextView) contentView
				.findViewById(R.id.stockNodeDate);
		stockNodeDate.setText(sdf.format(d));
		final EditText etAssociatorID = (EditText) contentView
				.findViewById(R.id.etAssociatorID);
		imm = (InputMethodManager) etAssociatorID.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		final TextView tvchangeAssID = (TextView) contentView
				.findViewById(R.id.tvchangeAssID);
		// 预设字符串，变换名字那里；
		if (pre.getString("etAssociatorID", "").equals("")) {
			etAssociatorID.setText(UpTools.getRandomName());
		} else {
			etAssociatorID.setText(pre.getString("etAssociatorID", ""));
			if (!pre.getString("etAssociatorFail", "").equals("-2")) {
				tvchangeAssID.setVisibility(View.GONE);
				etAssociatorID.setInputType(InputType.TYPE_NULL);
			}
		}
		// Each tap replaces the field with a new random name; this is only reachable while the
		// link is visible.
		tvchangeAssID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etAssociatorID.setText(UpTools.getRandomName());
			}
		});
		Button cancleNotes = (Button) contentView.findViewById(R.id.cancleNotes);
		cancleNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ifupdated = true; // 不管是否有发表，都开启定时
				// popupEdit is cleared after it is dismissed, so a second tap finds null and does
				// nothing.
				if (popupEdit != null && popupEdit.isShowing()) {
					popupEdit.dismiss(); // 撤销掉
					popupEdit = null;
				}
			}
		});
		final EditText stockNode = (EditText) contentView
				.findViewById(R.id.stockNode);
		saveNotes = (Button) contentView.findViewById(R.id.saveNotes);
		saveNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text and name go to OnlineSave, and the keyboard is hidden whether
				// or not validation passes.
				OnlineSave(stockNode.getText().toString().trim(),
						etAssociatorID.getText().toString().trim());
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							etAssociatorID.getWindowToken(), 0);
				}
			}
		});
		
		final LinearLayout LiEdit = (LinearLayout) contentView
				.findViewById(R.id.LiEdit);
		// A long press shows the paste/copy bar; returning false lets the EditText's own
		// long-press handling run as well.
		stockNode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				LiEdit.setVisibility(View.VISIBLE);
				return false;
			}
		});
		TextView tP = (TextView) contentView.findViewById(R.id.tP);
		TextView tC = (TextView) contentView.findViewById(R.id.tC);
		tP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(activity.CLIPBOARD_SERVICE);
				int index = stockNode.getSelectionStart();
				Editable edit = stockNode.getText();
				// 剪贴板为空时按空串处理
				CharSequence clip = clipboard.getText();
				String text = clip == null ? "" : clip.toString();
				// A cursor at -1 (no selection) or at the end appends the clip; any other position
				// inserts it there. For example, text "abcdef" with the cursor at 2 becomes "ab" +
				// clip + "cdef".
				if (index < 0 || index >= edit.length()) {
					edit.append(text);
				} else {
					edit.insert(index, text);
				}
				LiEdit.setVisibility(View.GONE);
				Toast.makeText(activity, "已粘贴", Toast.LENGTH_SHORT).show();
			}
		});
		tC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(activity.CLIPBOARD_SERVICE);
				// Copies the whole text, not just the selection.
				clipboard.setText(stockNode.getText().toString());
				LiEdit.setVisibility(View.GONE);
				Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
			}
		});
		// content is not null-checked; callers pass "" for a blank editor.
		if (!content.equals("")) {
			stockNode.setText(content);
			TextView stockName = (TextView) contentView.findViewById(R.id.stockName);
			stockName.setText("转发到小散后院，与笔友们分享吧！");
			saveNotes.setText("转发后院");
			stockName.setTextColor(Color.rgb(83, 134, 139));
		}
	}

	/**
	 * The checks run in order and stop at the first failure, each with a toast: empty text; fewer
	 * than 5 characters (e.g. a 4-character text is rejected); empty name; the saved name still
	 * flagged "-2". Only input that passes all of them builds a record and sends it.
	 */
	public void OnlineSave(String my_info, String my_AssociatorID) {
		try {
			if (my_info.equals("")) {
				Toast.makeText(activity, "您什么都没说", Toast.LENGTH_SHORT).show();
			} else if (my_info.length() < 5) {
				Toast.makeText(activity, "5个字以上才能发布", Toast.LENGTH_SHORT).show();
			} else if (my_AssociatorID.equals("")) {
				Toast.makeText(activity, "起个名字吧，让我们知道你是谁，好回复给你哦！",
						Toast.LENGTH_SHORT).show();
			} else if (my_AssociatorID.equals(pre.getString("etAssociatorID", ""))
					&& pre.getString("etAssociatorFail", "").equals("-2")) {
				Toast.makeText(activity, "这个名字已存在，换个试试！", Toast.LENGTH_SHORT).show();
			} else {
				/************* 我上传评论的 ***************/
				pUForum puforum = new pUForum();
				pUComment pucomment = new pUComment();
				if (ifComment) {
					pucomment.setAssociatorID(pre.getString("etAssociatorObjectId",
							""));
					pucomment.setPuCommentContent(my_info);
					pucomment.setForumObjectID(forumObjectID);
				} else {
					puforum.setAssociatorID(pre.getString("etAssociatorObjectId", ""));
					puforum.setPuContent(my_info);
					puforum.setPuSort(puSort);
				}
				// An unchanged name with etAssociatorFail "0" goes straight to saveForum. Any
				// other case (a new name, no saved name, another flag) goes through saveUser,
				// which gets the typed name, the pwMD5 preference, the filled record and its table
				// name.
				if (my_AssociatorID.equals(pre.getString("etAssociatorID", ""))
						&& pre.getString("etAssociatorFail", "").equals("0")) {
					saveNotes.setText("正在提交,请稍后....");
					if (ifComment) {
						CommunityDBManage.saveForum(activity, pucomment, "pUComment",
								pre, popupEdit, saveNotes);
					} else {
						CommunityDBManage.saveForum(activity, puforum, "pUForum", pre,
								popupEdit, saveNotes);
					}
				} else {
					saveNotes.setText("正在更新名字,请稍后....");
					pUAssociator puasso = new pUAssociator();
					puasso.setAssociatorID(my_AssociatorID);
					puasso.setAssociatorPwd(pre.getString("pwMD5", ""));
					if (ifComment) {
						CommunityDBManage.saveUser(activity, puasso, "pUAssociator", pre,
								popupEdit, true, pucomment, "pUComment", saveNotes);
					} else {
						CommunityDBManage.saveUser(activity, puasso, "pUAssociator", pre,
								popupEdit, true, puforum, "pUForum", saveNotes);
					}
				}
				// Set as soon as the save is handed off, not when it completes;
				// pUCommentListActive waits one more timer tick after seeing it before reloading.
				ifupdated = true; // 不管是否有发表，都开启定时
			}
		} catch (Exception e) {
			// Failures are only printed; the pop-up stays open, and saveNotes keeps whatever label
			// it last received.
			e.printStackTrace();
		}
	}
}

/*
 * Shows one forum post followed by its comments, which are read from a cache in SharedPreferences,
 * and lets the user add or delete comments. onCreate takes the post id, author name, text and time
 * from the launching intent. setCommentList loads map_listpucomment and map_associator from
 * preferences, puts the post itself at row 0 through setContent, and binds or refreshes
 * ListAdapter. Adding a comment opens ForumEdit and starts a timer that reloads the list once the
 * editor reports it is done. A comment whose author is missing from the cached map triggers an
 * author query and a single delayed reload. The adapter shares listItemComment by reference, so
 * each refresh refills that list in place.
 */
package obtaRen.community;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import obtaRen.control.UpTools;
import obtaRen.mystock.R;

public class pUCommentListActive extends Activity {
    private ListView listviewcomment;
    private TextView puAssociatorID;
    private SharedPreferences pre = null;
    private String forumObjectID = "";
    private List<pUComment> listItemComment = null;
    /**
     * Comma-led list of author ids already looked up, e.g. ",a1,b2", so each missing author starts
     * only one query.
     */
    private String noassociator = ""; // 未找到的associatorid
    private ListAdapter adapter;
    /**
     * Maps author object id to pUAssociator and is read from preferences; it may be null until
     * something caches it.
     */
    HashMap<String, Object> map_associator;
    /**
     * Maps post object id to its cached list of pUComment.
     */
    HashMap<String, Object> map_listpucomment;
    ForumEdit forumedit = null;
    private Bundle bundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "pureStock" preferences file holds both caches plus the current user's saved name,
        // object id and flags.
        pre = getSharedPreferences("pureStock", Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pucommentlistactive);
        listviewcomment = (ListView) findViewById(R.id.listviewforum);
        puAssociatorID = (TextView) findViewById(R.id.puAssociatorID);
        bundle = this.getIntent().getExtras();
        // Without extras, the post id stays "" and setContent adds no post row.
        if (bundle != null) {
            forumObjectID = bundle.getString("forumObjectID");
            puAssociatorID.setText(bundle.getString("AssociatorID"));
        }
        setCommentList();
    }

    /**
     * Adds a synthetic comment at index 0 that holds the post text, two newlines and its creation
     * time; getView shows row 0 from that text alone. It runs after every reload because a reload
     * refills the list without the post.
     */
    private void setContent() {
        if (bundle != null) {
            if (listItemComment == null) {
                listItemComment = new ArrayList<pUComment>();
            }
            pUComment pc0 = new pUComment();
            pc0.setPuCommentContent(bundle.getString("puContent") + "\n\n" + bundle.getString("createdAt"));
            listItemComment.add(0, pc0);
        }
    }

    /**
     * Both caches are read again on every call, so changes other code wrote to preferences appear.
     */
    private void setCommentList() {
        map_associator = (HashMap<String, Object>) UpTools.getObjectinPre(pre,
                "map_associator");
        map_listpucomment = (HashMap<String, Object>) UpTools
                .getObjectinPre(pre, "map_listpucomment");
        if (map_listpucomment != null && map_listpucomment.size() > 0) {
            try {
                // The first load copies the cached list, so adding the post row leaves the cached
                // data unchanged. Later loads clear and refill the same list the adapter already
                // holds.
                if (listItemComment == null) {
                    listItemComment = map_listpucomment.get(forumObjectID) == null ? null
                            : new ArrayList<pUComment>((List<pUComment>) map_listpucomment.get(forumObjectID));
                } else {
                    listItemComment.clear();
                    if (map_listpucomment.get(forumObjectID) != null) {
                        listItemComment.addAll((List<pUComment>) map_listpucomment
                                .get(forumObjectID));
                    }
                }
            } catch (Exception e) {
                // A cast failure abandons the reload and leaves the list as it was.
                return;
            }
        }
        setContent(); //内容（或来自本页，或来自前页）
        // The adapter is created once, on the first load that has at least one row; after that,
        // calls only notify it.
        if (listItemComment != null && listItemComment.size() > 0
                && adapter == null) {
            adapter = new ListAdapter(pUCommentListActive.this, listItemComment);
            listviewcomment.setAdapter(adapter);
            listviewcomment
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                        }
                    });
            listviewcomment
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent,
                                                       View view, int position, long id) {
                            return true;// 返回true，让短按长按有区分
                        }
                    });
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A single delayed reload: the first tick, after 4 s, posts message 1, and its handler cancels
     * the timer before reloading, so the 80 s period never fires. The Handler is created on the UI
     * thread (from getView), so the reload runs there while the TimerTask runs on the timer's
     * daemon thread.
     */
    private void setTimer() {
        // 定时器
        final Timer timer = new Timer(true);
        // 消息处理队列
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        timer.cancel();
                        setCommentList();
                        break;
                }
            }
        };
        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer.schedule(task, 4* 1000, 80 * 1000);

    }

    /**
     * Builds an unfiltered query for all pUAssociator rows and passes it to
     * CommunityDBManage.query; the reload that follows reads map_associator from preferences
     * again.
     */
    private void updateAssociatorMap() {

        BmobQuery<pUAssociator> query_pUAssociator = new BmobQuery<pUAssociator>();
        CommunityDBManage.query(pre, this, query_pUAssociator, "pUAssociator");
    }

    /**
     * Asks the server to delete the comment, removes the same entry from the cached list and
     * writes the cache back, so the reload shows it gone. position is the adapter row, which is
     * one more than the cache index; e.g. row 3 removes cached item 2.
     */
    private void deleOnline_pUComment(pUComment mypUComment,
                                    final int position) {
        CommunityDBManage.delete(pre, this, mypUComment, "pUComment");
        List<pUComment> mypUCommentList = (List<pUComment>) map_listpucomment
                .get(forumObjectID);
        mypUCommentList.remove(position - 1); // the post itself is row 0
        UpTools.setObjectinPre(pre, map_listpucomment, "map_listpucomment");
        setCommentList();
    }

    public void btnback(View v) {
        finish();
    }

    /**
     * Opens the editor in comment mode for this post; "1" is passed as the board but is only used
     * for posts.
     */
    public void btnNewForum(View v) {
        //弹出发留言窗口
        forumedit = new ForumEdit(this, pre);
        forumedit.ShowForumEdit(puAssociatorID, "1", true, forumObjectID, "");
        setTimer(true); //发表后定时刷新列表
    }

    /**
     * @param ifAuto 是否自动查询
     */
    private void setTimer(final boolean ifAuto) {
        // 定时器
        final Timer timer = new Timer(true);
        // 消息处理队列
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        timer.cancel();
                        setCommentList();
                        break;
                }
            }
        };
        TimerTask task = new TimerTask() {
            // With ifAuto, ticks start at 3.8 s and repeat every 6 s. Nothing happens until
            // forumedit.ifupdated is true; the first tick that sees it only sets endflg to 1, and
            // the next tick sends message 1. Example: flag set at 5 s, the tick at 9.8 s counts,
            // the tick at 15.8 s reloads and cancels. Without ifAuto, the first tick reloads.
            int endflg = 0; // 确保发表完成后才去更新
            public void run() {
                Message message = new Message();
                if (ifAuto) { //若为自动
                    if (forumedit != null && forumedit.ifupdated) {
                        if (endflg == 1) {
                            message.what = 1;
                            handler.sendMessage(message);
                        } else {
                            endflg++;
                        }
                    }
                } else {
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        };
        timer.schedule(task, 3800, 6000);

    }

    /******************************** 单元格 ***************************/
    public class ListAdapter extends ArrayAdapter<pUComment> {

        private LayoutInflater mInflater;
        private List<pUComment> listData;

        /**
         * Keeps the activity's own listItemComment, so refilling that list and calling
         * notifyDataSetChanged updates the rows.
         */
        public ListAdapter(Context context, List<pUComment> listData) {
            super(context, 0, listData);
            mInflater = LayoutInflater.from(context);
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public pUComment getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MViewHolder holder;
            // A new row is inflated when there is no reusable view or the view carries no holder
            // tag.
            if (convertView == null || !(convertView.getTag() instanceof MViewHolder)) {
                convertView = mInflater.inflate(R.layout.commentlist, null);
                holder = new MViewHolder();
                holder.puDate = (TextView) convertView.findViewById(R.id.puDate);
                holder.puContent = (TextView) convertView
                        .findViewById(R.id.puContent);
                holder.puCommentDel = (ImageView) convertView.findViewById(R.id.puCommentDel);
                holder.puCommentDelOK = (TextView) convertView.findViewById(R.id.puCommentDelOK);
            } else {
                holder = (MViewHolder) convertView.getTag();
            }
            if (listData.get(position) != null) {
                final pUComment cComments = listData.get(position);
                // Row 0 is the post added by setContent: text only, with no date, author or delete
                // control.
                if (position == 0) {
                    holder.puContent.setText(cComments.getPuCommentContent());
                } else {
                    String cstrdate = cComments.getCreatedAt();
                    // Shortens a long createdAt to month, day, hour and minute; for the
                    // 19-character form yyyy-MM-dd HH:mm:ss, substring(5, 16) keeps MM-dd HH:mm.
                    if (cstrdate.length() > 17) {
                        cstrdate = cstrdate.substring(5, 16);
                    }
                    holder.puDate.setText(cstrdate);
                    String strname = "";
                    if (map_associator != null) {
                        final pUAssociator puassociator = (pUAssociator) map_associator
                                .get(cComments.getAssociatorID());
                        if (puassociator == null) {
                            // Wrapping in commas avoids partial matches: with noassociator
                            // ",a1,b2", a search for ",b2," hits and no new lookup starts, while
                            // ",b," misses.
                            if ((noassociator + ",").indexOf("," + cComments.getAssociatorID() + ",") < 0) {
                                noassociator = noassociator + ","
                                        + cComments.getAssociatorID();
                                updateAssociatorMap();
                                setTimer();
                            }
                        } else {
                            strname = puassociator.getAssociatorID();
                            final pUAssociator mypuassociator = (pUAssociator) map_associator.get(pre.getString("etAssociatorObjectId", ""));
                            // Delete is offered on the user's own comments (author object id
                            // equals etAssociatorObjectId), or on every comment when the user's
                            // own pUAssociator has level "0".
                            if (puassociator.getObjectId().equals(pre.getString("etAssociatorObjectId", "")) || mypuassociator != null && mypuassociator.getAssociatorLeve() != null && mypuassociator.getAssociatorLeve().equals("0")) {
                                holder.puCommentDel.setVisibility(View.VISIBLE);
                                holder.puCommentDel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Deleting takes two steps: the icon toggles a confirm
                                        // label, and only a tap on that label deletes.
                                        if (holder.puCommentDelOK.getVisibility() == View.VISIBLE) {
                                            holder.puCommentDelOK.setVisibility(View.GONE);
                                        } else {
                                            holder.puCommentDelOK.setVisibility(View.VISIBLE);
                                            holder.puCommentDelOK.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    deleOnline_pUComment(cComments, position);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Comments whose author is not yet known show the bare text until a reload
                    // fills map_associator.
                    if (strname.equals("")) {
                        holder.puContent.setText(cComments.getPuCommentContent());
                    } else {
                        holder.puContent.setText(strname + " : "
                                + cComments.getPuCommentContent());
                    }
                    //空白点击
                    holder.puContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.puCommentDelOK.getVisibility() == View.VISIBLE) {
                                holder.puCommentDelOK.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            }
            return convertView;
        }

        public void addListener(View view, final int position) {
            ImageView imgv = (ImageView) view
                    .findViewById(R.id.news_list_item_imgvUser);
            imgv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                }
            });
        }
    } //end ListAdapter

    /**
     * Per-row view references; getView fills only puContent, puDate, puCommentDel and
     * puCommentDelOK.
     */
    public class MViewHolder {
        TextView puContent;
        TextView puName;
        TextView puDate;
        TextView puComment;
        TextView puCommentSize;
        TextView puCommentDelOK;
        ImageView puCommentDel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent session timing is paired: onResume here and onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

/*
 * Drives the forum list screen from forum, comment and associator data cached in the "pureStock"
 * preferences. onCreate draws the cached copy through the inner ListAdapter, then starts queries
 * through CommunityDBManage and arms setTimer, whose Handler later calls setForumList to redraw
 * from whatever storage then holds. getView requests any associator it cannot find and arms
 * another timer. Tapping a post opens pUCommentListActive, and the ifBack flag makes onResume
 * redraw on return. deleOnline_pUForum deletes a post remotely and from the stored list.
 */
package obtaRen.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import obtaRen.control.UpTools;
import obtaRen.mystock.R;

/**
 * Forum list screen: shows the cached forum list at once, then asks the server for forums and
 * comments and redraws from the stored copies once a timer fires.
 * @category 显示论坛列表的Activity 
 */

public class pUForumListActive extends Activity { 
	
	/**
	 * The store that every cached list and map here is read from and written to.
	 */
	private SharedPreferences pre = null;
	private ListAdapter adapter;
	private ListView listviewforum;
	private Activity myactivity=null;
	private pUListForum pL = null;
	/**
	 * Backing list shared with the adapter; after the first load it stays the same object.
	 */
	private List<pUForum> listItemForum=null;
	private TextView t1;
	
	/**
	 * Associator objectId to pUAssociator, reloaded from storage on each setForumList; null until
	 * something is stored.
	 */
	HashMap<String, Object> map_associator;	
	/**
	 * Forum objectId to its list of pUComment, used only for the comment count.
	 */
	HashMap<String, Object> map_listpucomment;
	
	/**
	 * Comma-joined IDs already requested from getView, so each missing associator is fetched once
	 * per screen; after IDs a and b it holds ",a,b".
	 */
	private String noassociator="";
	
	/**
	 * Set by btnNewForum; the auto timer polls its ifupdated flag.
	 */
	ForumEdit forumedit = null;
	/**
	 * Set when a comment list is opened, so onResume redraws once on return and then clears it.
	 */
	private boolean ifBack = false;
	
	/****************************************************************/
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);   
		 
		pre = getSharedPreferences("pureStock", Context.MODE_PRIVATE);
		
		// Must run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.puforumlistactive);
		
        listviewforum = (ListView) findViewById(R.id.listviewforum);  
        
        t1 = (TextView) findViewById(R.id.t1);
        
        myactivity = this;
        
        // Loads the stored forum list, which setForumList reads again on every redraw.
        pL = new pUListForum(pre);
        
        getListData();
		
	}  
	
	private void getListData(){
		 
		// With no associator map stored, names cannot be shown, so associators are fetched and
		// picked up at the timer redraw.
		map_associator = (HashMap<String, Object>) UpTools.getObjectinPre(pre, "map_associator");
		if (map_associator == null){
			updateAssociatorMap();
		}
		 
		map_listpucomment = (HashMap<String, Object>) UpTools.getObjectinPre(pre, "map_listpucomment");
		// Draws cached data first so the screen is not empty while the queries run.
		setForumList();
	     
		BmobQuery<pUForum> querypUForum  = new BmobQuery<pUForum>();
		CommunityDBManage.query(pre,pUForumListActive.this, querypUForum, "pUForum");
		
		BmobQuery<pUComment> querypUComment  = new BmobQuery<pUComment>();
		CommunityDBManage.query(pre,pUForumListActive.this, querypUComment, "pUComment");
		Toast.makeText(this, "正在更新列表...", Toast.LENGTH_LONG).show();

		// One-shot refresh: the first tick sends the redraw message and the handler cancels the
		// timer.
		setTimer(false);
		
	}
	
	//定时结束后launcher handle发出一个Message
	private void setTimer(final boolean ifAuto){
		
		// Daemon timer, so its thread does not keep the process alive; the task only posts
		// messages.
		final Timer timer=new Timer(true);
		// Created on the calling UI thread, so handleMessage and setForumList run there and may
		// touch views.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 1:
					// Cancelling stops all later ticks, so each timer redraws at most once.
					timer.cancel();
				    setForumList();
					break;
				}
			}
		}; 
		TimerTask task = new TimerTask() {			
			// Counts ticks seen after the editor reports an update; the redraw waits one extra
			// tick.
			int endflg=0;
			@Override
			public void run() {
				Message message = new Message();
				// Nothing is sent until forumedit.ifupdated is true; the first such tick sets
				// endflg to 1 and the next sends, so with ticks at 6.8 s, 12.8 s and 18.8 s and an
				// update before the first, the redraw comes at 12.8 s.
				if (ifAuto){
					if (forumedit != null && forumedit.ifupdated){
						if (endflg==1){
							message.what = 1;
							handler.sendMessage(message);						
						}else{
							endflg++;
						}							
					}
				}else{
					message.what = 1;
					handler.sendMessage(message);
				}			
		}
		};
	    // First run after 6800 ms, then every 6000 ms until cancelled.
	    timer.schedule(task, 6800, 6000);
	    
	}
	
	 
	private void setForumList(){
		// The first list is kept as the adapter's backing list. Later calls refill that same
		// object instead of replacing it, so notifyDataSetChanged sees the new rows.
		if (listItemForum == null){
			listItemForum = pL.getListForum();
		}else{
			listItemForum.clear();
			listItemForum.addAll(pL.getListForum());
		}
		// Reloads both maps so rows use associators and comments stored since the last draw.
		map_associator = (HashMap<String, Object>) UpTools.getObjectinPre(pre, "map_associator");
		map_listpucomment = (HashMap<String, Object>) UpTools.getObjectinPre(pre, "map_listpucomment");


		 // The adapter is built once, and only when there is at least one forum; an empty list
		 // draws nothing until a later call finds rows.
		 if (listItemForum !=null && listItemForum.size() > 0 && adapter == null){
					adapter = new ListAdapter(this, listItemForum);
					listviewforum.setAdapter(adapter);
					
					listviewforum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			 
			          }
					});
				 
				listviewforum.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		        @Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int i, long l) {
		            // Returning true consumes the long press.
		            return true;
				}
				});
				 
		}else if (adapter != null){
				adapter.notifyDataSetChanged();
		}

	}

	
	private void updateAssociatorMap(){
		BmobQuery<pUAssociator> query_pUAssociator = new BmobQuery<pUAssociator>();
		// The result is not read here; the map is reloaded from storage on the next setForumList.
		CommunityDBManage.query(pre,pUForumListActive.this, query_pUAssociator, "pUAssociator");
	}

	
	private void deleOnline_pUForum(final pUForum mypUForum,final int position){
		
		CommunityDBManage.delete(pre, pUForumListActive.this, mypUForum, "pUForum");

		// Removes by row position from the shared list, stores the shortened list under
		// "listforum", and setForumList then rereads that stored copy into the same list object.
		listItemForum.remove(position);
		UpTools.setObjectinPre(pre, listItemForum, "listforum");
		setForumList();
	}
	
	/**
	 * Hides a row's delete confirmation before leaving for the comment list.
	 */
	private void delGone(TextView puCommentDelOK){
		if (puCommentDelOK.getVisibility()== View.VISIBLE){
			puCommentDelOK.setVisibility(View.GONE);
		}
	}
	
		
	/**
	 * Rows read the activity's associator and comment maps at draw time, not when the adapter is
	 * built.
	 */
	public class ListAdapter extends ArrayAdapter<pUForum> {

		private LayoutInflater mInflater;
		private List<pUForum> listData;

        public ListAdapter(Context context, List<pUForum> listData) {
			super(context, 0, listData);
            mInflater = LayoutInflater.from(context);
            this.listData = listData;
		}

        @Override
		public int getCount() {
			return listData.size();
		}

		 @Override
		public pUForum getItem(int position) {
				return listData.get(position);
		}

		 @Override
		public long getItemId(int position) {
				// A row's ID is its position.
				return position;
		 }


        @Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
            MViewHolder holder;
            // Reuses the holder only when the recycled row carries one as its tag; otherwise a
            // fresh row is inflated.
            if (convertView != null && convertView.getTag() instanceof MViewHolder) {
				holder = (MViewHolder) convertView.getTag();
			} else {
			 	convertView = mInflater.inflate(R.layout.forumlist, null);
                holder = new MViewHolder();
                holder.puName = (TextView) convertView.findViewById(R.id.puName);
                holder.puDate = (TextView) convertView.findViewById(R.id.puDate);
                holder.puContent = (TextView)convertView.findViewById(R.id.puContent);
                holder.puCommentSize = (TextView)convertView.findViewById(R.id.puCommentSize);
                holder.puComment = (TextView)convertView.findViewById(R.id.puComment);
                holder.puCommentDel = (ImageView)convertView.findViewById(R.id.puCommentDel);
                holder.puCommentDelOK = (TextView)convertView.findViewById(R.id.puCommentDelOK);
               }
            
            if (listData.get(position) != null) {
				final pUForum cForums = listData.get(position);
                    // A null map or an unknown poster leaves the name unset and triggers a fetch
                    // below.
                    final pUAssociator puassociator = map_associator == null ? null : (pUAssociator) map_associator.get(cForums.getAssociatorID());
                    if (puassociator == null){
                    	// Searching ",id," in the list plus a trailing comma matches whole IDs
                    	// only: with noassociator ",ab", ID "a" is not found and is fetched, while
                    	// "ab" is skipped.
                    	if ((noassociator + ",").indexOf("," + cForums.getAssociatorID() + ",") < 0){
							noassociator = noassociator + "," + cForums.getAssociatorID();
							updateAssociatorMap();
							// Each newly missing ID gets its own one-shot redraw timer.
							setTimer(false);
						}
                    }else{
                    	holder.puName.setText(puassociator.getAssociatorID());
                    	// The delete icon appears when the poster is the associator stored under
                    	// etAssociatorObjectId, or that associator's level is "0".
                    	final pUAssociator mypuassociator = (pUAssociator) map_associator.get(pre.getString("etAssociatorObjectId", ""));
                    	if (puassociator.getObjectId().equals(pre.getString("etAssociatorObjectId", "")) || (mypuassociator != null && mypuassociator.getAssociatorLeve() != null && mypuassociator.getAssociatorLeve().equals("0"))){
                            holder.puCommentDel.setVisibility(View.VISIBLE);
                    		// Final copy so the click listeners can reach this row's views.
                    		final MViewHolder holder1 = holder;
                    		holder.puCommentDel.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v) {
                                	// The first tap on the icon shows the confirm label and wires
                                	// it; a second tap hides it.
                                	if (holder1.puCommentDelOK.getVisibility() == View.VISIBLE){
                                		holder1.puCommentDelOK.setVisibility(View.GONE);
                                	}else{
                                	holder1.puCommentDelOK.setVisibility(View.VISIBLE);
                                		holder1.puCommentDelOK.setOnClickListener(new View.OnClickListener(){
											public void onClick(View v) {
                                          		// Only the objectId is set, which is all the delete
                                          		// is given to identify the post.
                                          		pUForum mypUForum = new pUForum();
                                        		mypUForum.setObjectId(cForums.getObjectId());
                                        		deleOnline_pUForum(mypUForum,position);
											}
                                		});
                                	}
                                }
                    		});
                    	}
                    }
                
                // The count is set only when comments for this forum are stored; otherwise the
                // field keeps its earlier text.
                if (map_listpucomment!=null){
                	List<pUComment> listpucomment = (List<pUComment>) map_listpucomment.get(cForums.getObjectId());
                		                	
                	if (listpucomment!=null){
                		holder.puCommentSize.setText("评论 "+listpucomment.size());
                	}
                }
				
				//设置点击内容，进入评论列表
				final MViewHolder holder1 = holder;
				String cstr = cForums.getPuContent();
				// Posts over 310 characters become the first 308 plus "...", so a 400-character
				// post shows 311 characters; the full text still goes to the comment list.
				if (cstr.length()>310) cstr = cstr.substring(0, 308) + "...";
				holder.puContent.setText(cstr);
				holder.puContent.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v) {
                                	delGone(holder1.puCommentDelOK);           	
                                	Intent intent = new Intent(); 
                                	intent.putExtra("puContent", cForums.getPuContent());
                                	intent.putExtra("forumObjectID", cForums.getObjectId());
                                	// Passes the name as shown in the row, not a fresh lookup.
                                	intent.putExtra("AssociatorID", holder1.puName.getText());
                                	intent.putExtra("AssociatorObjectID", cForums.getAssociatorID());
                                	intent.putExtra("createdAt",cForums.getCreatedAt()); 
                        		    intent.setClass(myactivity, pUCommentListActive.class);    
                        		    startActivity(intent);
                        		    // Makes onResume redraw when the user comes back.
                        		    ifBack = true;
                                }
                    	});
				
                //格式化时间
                String cstrdate = cForums.getCreatedAt();
				// Values over 17 characters keep indexes 5 to 15, so a 19-character value loses
				// its first five and last three characters; shorter values are shown as they are.
				if (cstrdate.length()>17){
					cstrdate = cstrdate.substring(5,16);		
				}
				
				holder.puDate.setText(cstrdate);   
				
				// The comment count opens the same comment list as the content.
				holder.puCommentSize.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v) {                                		
                                	delGone(holder1.puCommentDelOK);
                                	Intent intent = new Intent(); 
                                	intent.putExtra("puContent", cForums.getPuContent());
                                	intent.putExtra("forumObjectID", cForums.getObjectId());
                                	intent.putExtra("AssociatorID", holder1.puName.getText());
                                	intent.putExtra("AssociatorObjectID", cForums.getAssociatorID());
                                	intent.putExtra("createdAt",cForums.getCreatedAt()); 
                        		    intent.setClass(myactivity, pUCommentListActive.class);    
                        		    startActivity(intent);
                        		    ifBack = true;
                                }
                    	});
				
}
			return convertView;
		  }

      public void addListener(View convertView, int position) {
            ImageView user = (ImageView) convertView.findViewById(R.id.news_list_item_imgvUser);
            user.setOnClickListener(new View.OnClickListener() {
                         @Override
                                public void onClick(View v) {

						   }

            });
		  }
	  }

      public class MViewHolder {
    	  TextView puComment;
    	  ImageView puCommentDel;
    	  TextView puCommentDelOK;
    	  TextView puCommentSize;
    	  TextView puContent;
    	  TextView puDate;
    	  TextView puName;
      }

	  public void btnback(View v){
			finish();
	  }
	  
	  public void btnNewForum(View v){
		 // Opens the editor over t1 and arms an auto timer that redraws once the editor reports an
		 // update.
		 forumedit = new ForumEdit(this, this.pre);
		 forumedit.ShowForumEdit(this.t1,"1");	 
		 setTimer(true);
	  }
	  
	  @Override
	  public void onResume(){
		  super.onResume();
		  	// Redraws only after returning from a comment list.
		  	if (ifBack){
        		setForumList();
        		ifBack = false;
        	}  
			// Paired with MobclickAgent.onPause in onPause to track the screen's session.
			MobclickAgent.onResume(this);
	  }
	  
	  @Override
	  public void onPause(){
		  super.onPause();
		  MobclickAgent.onPause(this);
	  }	  
	  
}

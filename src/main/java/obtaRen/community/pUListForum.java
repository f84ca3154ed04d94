/*
 * Holds two forum lists, posted and failed, kept in preferences under "listforum" and
 * "listforumfail". The constructor loads both or starts empty, and each add puts the forum at the
 * front and writes the whole list back. getListForum rereads storage, while getListForumFail
 * returns only the in-memory list.
 */
package obtaRen.community;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import obtaRen.control.UpTools;

public class pUListForum {

	private List<pUForum> listforum;
	private List<pUForum> listforumfail;
	private SharedPreferences pre = null;
	
	public pUListForum(SharedPreferences pre) {
		super();
		this.pre = pre;
		// A missing key gives null, replaced below by an empty list, so neither getter returns
		// null.
		listforum = (List<pUForum>) UpTools.getObjectinPre(pre, "listforum");
		listforumfail = (List<pUForum>) UpTools.getObjectinPre(pre, "listforumfail");
		if (listforum == null){
			listforum = new ArrayList<pUForum>();
		}
		if (listforumfail == null){
			listforumfail = new ArrayList<pUForum>();
		}
	}

	public void addListForum(pUForum pf){
	     //添加到队列头部
		 listforum.add(0,pf);
		 UpTools.setObjectinPre(pre, listforum, "listforum");
	}
	
	public List<pUForum> getListForum(){
		 // Rereads storage on every call and replaces the in-memory list, unless nothing is stored.
		 List<pUForum> stored = (List<pUForum>) UpTools.getObjectinPre(pre, "listforum");
		 if (stored != null){
			 listforum = stored;
		 }
		 return listforum;
	}
	
	public void addListForumFail(pUForum pf){
	     //添加到队列头部
	     listforumfail.add(0,pf);
		 UpTools.setObjectinPre(pre, listforumfail, "listforumfail");
	}
	
	public List<pUForum> getListForumFail(){
		 return listforumfail;
	}
	
}

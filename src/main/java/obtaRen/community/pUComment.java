/*
 * Bmob record for one comment: the author's object id, the target post's object id and the text.
 * pUCommentListActive groups the cached comments by forumObjectID.
 */
package obtaRen.community;

import cn.bmob.v3.BmobObject;

public class pUComment extends BmobObject{
	private static final long serialVersionUID = 1L;
    	
	private String associatorID; //用户ID
	private String forumObjectID; //主题帖的ObjectId 
	private String puCommentContent;
	
	public void setAssociatorID(String associatorID) {
		this.associatorID = associatorID;
	}
	public String getAssociatorID() {
		return associatorID;
	}
	
	public void setForumObjectID(String forumObjectID) {
		this.forumObjectID = forumObjectID;
	}
	public String getForumObjectID() {
		return forumObjectID;
	}
	
	public void setPuCommentContent(String puCommentContent) {
		this.puCommentContent = puCommentContent;
	}
	public String getPuCommentContent() {
		return puCommentContent;
	}
	
}

/*
 * Bmob record for one forum user. ForumEdit fills in the typed display name and the saved pwMD5
 * value, and the comment list looks users up by object id to show that name.
 */
package obtaRen.community;

import cn.bmob.v3.BmobObject;

public class pUAssociator extends BmobObject{

	private static final long serialVersionUID = 1L;
	
	private String associatorID; //用户ID
	private String associatorPwd; //密码
	/**
	 * A value of "0" lets that user delete any comment in pUCommentListActive.
	 */
	private String associatorLeve; //权限
	private String associatorStauts; //状态值
	
	public void setAssociatorID(String associatorID) {
		this.associatorID = associatorID;
	}
	public String getAssociatorID() {
		return associatorID;
	}
	
	public void setAssociatorPwd(String associatorPwd) {
		this.associatorPwd = associatorPwd;
	}
	public String getAssociatorPwd() {
		return associatorPwd;
	}
	
	public void setAssociatorLeve(String associatorLeve) {
		this.associatorLeve = associatorLeve;
	}
	public String getAssociatorLeve() {
		return associatorLeve;
	}
	
	public void setAssociatorStauts(String associatorStauts) {
		this.associatorStauts = associatorStauts;
	}
	public String getAssociatorStauts() {
		return associatorStauts;
	}
	
}

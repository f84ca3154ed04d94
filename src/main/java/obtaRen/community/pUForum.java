/*
 * Bmob record for one forum post. ForumEdit fills in the author's object id, the text and the
 * board, and saves it under the table name "pUForum".
 */
package obtaRen.community;

import cn.bmob.v3.BmobObject;

public class pUForum extends BmobObject {

    private static final long serialVersionUID = 1L;

    private String associatorID; // 用户ID
    /**
     * ForumEdit never sets a title; its posts carry content only.
     */
    private String puTitle;
    private String puContent;
    private String puSort; //版块

    public void setAssociatorID(String associatorID) {
        this.associatorID = associatorID;
    }

    public String getAssociatorID() {
        return associatorID;
    }

    public void setPuTitle(String puTitle) {
        this.puTitle = puTitle;
    }

    public String getPuTitle() {
        return puTitle;
    }

    public void setPuContent(String puContent) {
        this.puContent = puContent;
    }

    public String getPuContent() {
        return puContent;
    }

    public void setPuSort(String puSort) {
        this.puSort = puSort;
    }

    public String getPuSort() {
        return puSort;
    }

}

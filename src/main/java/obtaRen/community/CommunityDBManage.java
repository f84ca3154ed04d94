/*
 * Keeps the community members, forum posts and comments in sync between the Bmob cloud backend and
 * a local SharedPreferences cache. saveUser first checks a member's name against the cloud. It
 * then registers or updates that member, and can chain into saveForum so that a pending post or
 * comment is uploaded under the member's stored objectId. query downloads records and writes them
 * into the cache, and delete removes cloud records. Every network call is asynchronous, so results
 * reach SharedPreferences, Toasts and the passed-in widgets only from the listener callbacks.
 */
package obtaRen.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obtaRen.control.UpTools;

public class CommunityDBManage{

    /**
     * Each call overwrites these shared static slots with the object it was given. A second call
     * can replace them before an earlier call's callbacks run, which is why the callbacks work on
     * final local copies.
     */
    static pUAssociator mypUAssociator = null;
    static pUForum mypUForum = null;
    static pUComment mypUComment = null;

    //数据模型的查询集合
    private static BmobQuery<pUAssociator> query_pUAssociator = null;
    /**
     * query() assigns these from its argument. saveUser builds its own local query of the same
     * name, which hides the field.
     */
    private static BmobQuery<pUForum> query_pUForum = null;
    private static BmobQuery<pUComment> query_pUComment = null;

    /**
     * Registers or confirms the member in ob and then, if ob2 is given, uploads that post or
     * comment. Does nothing unless obName is "pUAssociator". The result is recorded in the
     * "etAssociatorFail" preference: "0" for success, "-1" for a network or save failure, "-2" for
     * a rejected or taken name. ifShow chooses between showing a Toast and resetting the button,
     * or quietly closing the popup.
     */
    public static void saveUser (final Context mycontext, Object ob, String obName, final SharedPreferences pre, final PopupWindow popupEdit, final boolean ifShow, final Object ob2, final String obName2, final Button saveNotes){

        if(obName.equals("pUAssociator")){
            mypUAssociator = (pUAssociator) ob;
            // The callbacks below outlive this call, so they capture this local rather than
            // reading the static field, which a later call may reassign.
            final pUAssociator asso = mypUAssociator; // each save's callbacks keep their own member

            // If UpTools.doFilter's output for the ID contains an asterisk, the name is rejected
            // here without any network request.
            if(UpTools.doFilter(mypUAssociator.getAssociatorID()).indexOf("*")>-1){
                SharedPreferences.Editor preEditor = pre.edit();
                preEditor.putString("etAssociatorID", mypUAssociator.getAssociatorID());
                // Records the rejected name and marks it "-2", the same code used when the name is
                // already taken in the cloud.
                preEditor.putString("etAssociatorFail", "-2");
                preEditor.commit();

                if(ifShow){
                    if(saveNotes!=null)
                    saveNotes.setText("提  交 ");
                    Toast.makeText(mycontext, "这个名字已存在，换个试试！", Toast.LENGTH_SHORT).show();
                }else{
                    if(popupEdit!=null && popupEdit.isShowing())
                    popupEdit.dismiss();
                }

            }else{

                    //第一步：查询云端的用户
                    //构造query对象
                    BmobQuery<pUAssociator> query_pUAssociator = new BmobQuery<pUAssociator>();
                    //按名字查询
                    query_pUAssociator.addWhereEqualTo("associatorID", mypUAssociator.getAssociatorID());
                    //只返回1条数据
                    query_pUAssociator.setLimit(1);
                    //执行查询方法
                    query_pUAssociator.findObjects(mycontext, new FindListener<pUAssociator>() {
                        // Runs once the name lookup returns. The branches below choose between a
                        // returning user, a taken name, an update of the existing record or a new
                        // registration.
                        @Override
                        public void onSuccess(List<pUAssociator> object) {
                                // flag becomes -1 only when the returned record is the one whose
                                // objectId this device saved earlier. onlinePwd then holds that
                                // record's password for comparison.
                                int flag = 0;
                                String onlinePwd = "";

                            // "etAssociatorObjectId" is written only after a successful first save
                            // below. An empty value means this device has never registered a
                            // member.
                            String objectid = pre.getString("etAssociatorObjectId", "");
                                  if(!objectid.equals("")) {
                                      // The query is limited to one result, so this loop checks at
                                      // most one record.
                                      for(pUAssociator puassociato:object){
                                          if(puassociato.getObjectId().equals(objectid)){
                                              flag = -1;
                                              onlinePwd = puassociato.getAssociatorPwd();
                                              break;
                                          }
                                      }
                                  }

                            // Same cloud record and matching password: the member already exists,
                            // so nothing is written to the cloud and the flow moves straight on to
                            // the pending upload.
                            if(flag==-1 && asso.getAssociatorPwd().equals(onlinePwd)){
                                //存在以前的作者，认为是老用户
                                SharedPreferences.Editor preEditor = pre.edit();
                                preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                preEditor.putString("etAssociatorFail", "0");
                                preEditor.commit();

                                // A null ob2 means only the member was being saved. Otherwise
                                // obName2 picks the type to upload, and any other value leaves the
                                // upload undone.
                                if(ob2==null){
                                    if(popupEdit!=null && popupEdit.isShowing())
                                    popupEdit.dismiss();
                                }else if(obName2.equals("pUForum")){
                                    mypUForum = (pUForum) ob2;
                                    // The post's associatorID is set to the member's cloud
                                    // objectId, not to the display name.
                                    mypUForum.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                    saveForum(mycontext, mypUForum, "pUForum", pre, popupEdit, saveNotes);

                                }else if(obName2.equals("pUComment")){
                                    mypUComment = (pUComment) ob2;
                                    mypUComment.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                    saveForum(mycontext, mypUComment, "pUComment", pre, popupEdit, saveNotes);
                                }

                            }else if(!(flag==-1)  && object.size()>=1){
                                //云端已存在相同的作者注册名字，记为-2
                                SharedPreferences.Editor preEditor = pre.edit();
                                preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                preEditor.putString("etAssociatorFail", "-2");
                                preEditor.commit();

                                if(ifShow){
                                    if(saveNotes!=null)
                                    saveNotes.setText("提  交 ");
                                    Toast.makeText(mycontext, "这个名字已存在，换个试试！", Toast.LENGTH_SHORT).show();
                                }else{
                                    if(popupEdit!=null && popupEdit.isShowing())
                                    popupEdit.dismiss();
                                }

                            }else{
                                // This branch is reached in two cases. Either no record has the
                                // name, or this device's own record matched but the password
                                // differs. Example: stored objectId "A", and the lookup returns
                                // record "A" with another password. Then flag is -1, the first
                                // branch fails, the second is skipped, and the code updates record
                                // "A". With an empty objectid and no match, a new record is saved
                                // instead.
                                if(!objectid.equals("")){
                                    // Overwrites the fields of this device's existing cloud record
                                    // with asso's values, such as a new name.
                                    asso.update(mycontext, objectid, new UpdateListener() {
                                        @Override
                                        public void onSuccess() {

                                            SharedPreferences.Editor preEditor = pre.edit();
                                            preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                            preEditor.putString("etAssociatorFail", "0");
                                            preEditor.commit();

                                            if(ob2==null){
                                                if(popupEdit!=null && popupEdit.isShowing())
                                                popupEdit.dismiss();
                                            }else if(obName2.equals("pUForum")){
                                                mypUForum = (pUForum) ob2;
                                                mypUForum.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                                saveForum(mycontext, mypUForum, "pUForum", pre, popupEdit, saveNotes);

                                            }else if(obName2.equals("pUComment")){
                                                mypUComment = (pUComment) ob2;
                                                mypUComment.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                                saveForum(mycontext, mypUComment, "pUComment", pre, popupEdit, saveNotes);
                                            }
                                        }

                                        @Override
                                        public void onFailure(final int i, final String s) {
                                            //名字修改失败，记为-1
                                            SharedPreferences.Editor preEditor = pre.edit();
                                            preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                            // A failed update is marked "-1", so it is
                                            // distinguishable from "-2", the taken-name case.
                                            preEditor.putString("etAssociatorFail", "-1");
                                            preEditor.commit();

                                            if(ifShow){
                                                if(saveNotes!=null)
                                                saveNotes.setText("提  交 ");
                                                Toast.makeText(mycontext, "名字修改失败！" + s, Toast.LENGTH_SHORT).show();
                                            }else{
                                                if(popupEdit!=null && popupEdit.isShowing())
                                                popupEdit.dismiss();
                                            }
                                        }
                                    });
                                }else{

                                    // First registration from this device. On success the new
                                    // objectId is saved so that later calls can recognise and
                                    // update this record.
                                    asso.save(mycontext, new SaveListener() {
                                        @Override
                                        public void onSuccess() {
                                            //成功
                                            SharedPreferences.Editor preEditor = pre.edit();
                                            preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                            // This stored id is what later posts and comments
                                            // receive as their associatorID.
                                            preEditor.putString("etAssociatorObjectId", asso.getObjectId().toString().trim());
                                            preEditor.putString("etAssociatorFail", "0");
                                            preEditor.commit();

                                            if(ob2==null){
                                                if(popupEdit!=null && popupEdit.isShowing())
                                                popupEdit.dismiss();
                                            }else if(obName2.equals("pUForum")){
                                                mypUForum = (pUForum) ob2;
                                                mypUForum.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                                saveForum(mycontext, mypUForum, "pUForum", pre, popupEdit, saveNotes);

                                            }else if(obName2.equals("pUComment")){
                                                mypUComment = (pUComment) ob2;
                                                mypUComment.setAssociatorID(pre.getString("etAssociatorObjectId", ""));

                                                saveForum(mycontext, mypUComment, "pUComment", pre, popupEdit, saveNotes);
                                            }
                                        }
                                        @Override
                                        public void onFailure(final int i, final String s) {
                                            //名字添加失败，记为-1
                                            SharedPreferences.Editor preEditor = pre.edit();
                                            preEditor.putString("etAssociatorID", asso.getAssociatorID());
                                            preEditor.putString("etAssociatorFail", "-1");
                                            preEditor.commit();

                                            if(ifShow){
                                                if(saveNotes!=null)
                                                saveNotes.setText("提  交 ");
                                                Toast.makeText(mycontext, "名字添加失败！" + s, Toast.LENGTH_SHORT).show();
                                            }else{
                                                if(popupEdit!=null && popupEdit.isShowing())
                                                popupEdit.dismiss();
                                            }
                                        }
                                    });
                                }
                            }

                        }
                        // The lookup itself failed, so the name's availability is unknown. It is
                        // recorded as "-1", not "-2".
                        @Override
                        public void onError(int i, String s) {
                            //命名确认失败，记为-1
                            SharedPreferences.Editor preEditor = pre.edit();
                            preEditor.putString("etAssociatorID", asso.getAssociatorID());
                            preEditor.putString("etAssociatorFail", "-1");
                            preEditor.commit();

                            if(ifShow){
                                if(saveNotes!=null)
                                saveNotes.setText("提  交 ");
                                Toast.makeText(mycontext, "命名确认失败！" + s, Toast.LENGTH_SHORT).show();
                            }else{
                                if(popupEdit!=null && popupEdit.isShowing())
                                popupEdit.dismiss();
                            }
                        }
                    });

            }

        }


    }

    /**
     * Uploads a post or comment after passing its text through UpTools.doFilter. On success it
     * closes the popup and updates the local cache. On failure it resets the submit button text so
     * the user can retry. Any other obName does nothing.
     */
    public static void saveForum (final Context mycontext, Object ob, String obName, final SharedPreferences pre, final PopupWindow popupEdit, final Button saveNotes){

        if(obName.equals("pUForum")) {
            mypUForum = (pUForum) ob;
            // The callbacks keep this local, because the static field may be reassigned by another
            // save before they run.
            final pUForum forum = mypUForum; // each save's callbacks keep their own post
            // The text is replaced before saving, so both the cloud copy and the cached copy hold
            // the filtered content.
            mypUForum.setPuContent(UpTools.doFilter(mypUForum.getPuContent()));

            mypUForum.save(mycontext, new SaveListener() {

                @Override
                public void onSuccess() {
                    Toast.makeText(mycontext,
                            "谢谢,提交成功！", Toast.LENGTH_SHORT)
                            .show();
                    if(popupEdit!=null && popupEdit.isShowing())
                    popupEdit.dismiss();

                    // The cached forum list lives in the same SharedPreferences. pUListForum
                    // receives the saved post so the list reflects it without a new query.
                    pUListForum pL = new pUListForum(pre);
                    pL.addListForum (forum);

                    Toast.makeText(mycontext,
                            "正在更新列表...", Toast.LENGTH_LONG)
                            .show();

                    Toast.makeText(mycontext,
                            "正在更新列表...", Toast.LENGTH_SHORT)
                            .show();

                }

                @Override
                public void onFailure(final int errorCode, final String e) {
                    Toast.makeText(mycontext,
                            "谢谢,提交失败！" + e, Toast.LENGTH_SHORT)
                            .show();
                    if(saveNotes!=null)
                    saveNotes.setText("提  交 ");

                    pUListForum pL = new pUListForum(pre);
                    // A failed post is still handed to pUListForum, through addListForumFail
                    // instead of addListForum.
                    pL.addListForumFail (forum);

                }
            });


        }else if(obName.equals("pUComment")){

            mypUComment = (pUComment) ob;
            final pUComment comment = mypUComment; // each save's callbacks keep their own comment
            mypUComment.setPuCommentContent(UpTools.doFilter(mypUComment.getPuCommentContent()));

            mypUComment.save(mycontext, new SaveListener() {

                @Override
                public void onSuccess() {
                    Toast.makeText(mycontext,
                            "谢谢,提交成功！", Toast.LENGTH_SHORT)
                            .show();
                    if(popupEdit!=null && popupEdit.isShowing())
                    popupEdit.dismiss();

                    // Reads the cached map from forum objectId to comment list that query()
                    // writes. A missing entry starts an empty map.
                    HashMap<String, Object> map_listpucomment = (HashMap<String, Object>)UpTools.getObjectinPre(pre, "map_listpucomment");
                    if(map_listpucomment==null) {
                        map_listpucomment = new HashMap<String, Object>();
                    }

                    // The comment goes in at index 0 because query() stores comments newest first.
                    // Example: the cached list for forum F is [c2, c1], and the new c3 is inserted
                    // to give [c3, c2, c1].
                    List<pUComment> listItemComment = (List<pUComment>)map_listpucomment.get(comment.getForumObjectID());
                    if(listItemComment==null){
                        listItemComment = new ArrayList<pUComment>();
                        listItemComment.add(0, comment);
                        map_listpucomment.put(comment.getForumObjectID(), listItemComment);
                    }else{
                        listItemComment.add(0, comment);
                    }

                    // Writes the whole map back. Without this step the insertion above would exist
                    // only in memory.
                    UpTools.setObjectinPre(pre, map_listpucomment, "map_listpucomment");

                    Toast.makeText(mycontext,
                            "正在更新列表...", Toast.LENGTH_LONG)
                            .show();

                    Toast.makeText(mycontext,
                            "正在更新列表...", Toast.LENGTH_SHORT)
                            .show();

                }

                @Override
                public void onFailure(final int errorCode, final String e) {
                    Toast.makeText(mycontext,
                            "谢谢,提交失败！" + e, Toast.LENGTH_SHORT)
                            .show();
                    // Only the button is reset on failure. Unlike a failed post, a failed comment
                    // is not recorded in the cache.
                    if(saveNotes!=null)
                    saveNotes.setText("提  交 ");

                }
            });


        }



    }

    /**
     * Runs the caller's prepared BmobQuery, which obName identifies, and stores the results in
     * SharedPreferences. Errors are ignored, so the cache keeps its previous contents.
     */
    public static void query (final SharedPreferences pre, final Context mycontext, Object ob, String obName){

        if(obName.equals("pUAssociator")){
            query_pUAssociator = (BmobQuery<pUAssociator>)ob;
            query_pUAssociator.findObjects(mycontext, new FindListener<pUAssociator>() {
                @Override
                public void onSuccess(List<pUAssociator> object) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    for(pUAssociator puassociato:object){
                        // Builds a map from objectId to member for lookups by id. If two records
                        // share an objectId, the later one replaces the earlier.
                        map.put(puassociato.getObjectId(), puassociato);
                    }

                    // An empty result leaves the old "map_associator" cache in place instead of
                    // clearing it.
                    if(map.size()>0)
                    UpTools.setObjectinPre(pre, map,"map_associator");

                }
                @Override
                public void onError(int i, String s) {

                }
            });

        }else if(obName.equals("pUForum")){
            query_pUForum = (BmobQuery<pUForum>)ob;
            // Sorts newest first. This call changes the caller's query object as well.
            query_pUForum.order("-createdAt");

            query_pUForum.findObjects(mycontext, new FindListener<pUForum>() {
                @Override
                public void onSuccess(List<pUForum> object) {
                    // Unlike the other two branches, the list is stored even when it is empty, so
                    // an empty result clears the cached forum list.
                    UpTools.setObjectinPre(pre, object,"listforum");

                }
                @Override
                public void onError(int i, String s) {

                }
            });

        }else if(obName.equals("pUComment")){
            query_pUComment = (BmobQuery<pUComment>)ob;
            query_pUComment.order("-createdAt");

            query_pUComment.findObjects(mycontext, new FindListener<pUComment>() {
                @Override
                public void onSuccess(List<pUComment> object) {

                    //定义一个新的HashMap实例，为集合赋值
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Groups comments by forum id and keeps the newest-first query order within
                    // each group. Example: results c3(F1), c2(F2), c1(F1) give {F1: [c3, c1], F2:
                    // [c2]}. The first comment of each forum id triggers a full pass over the
                    // results, and later comments of that forum are skipped.
                    for(pUComment pucomment:object){

                        String myForumObjectID = pucomment.getForumObjectID();
                        // Skipping forum ids already present stops the same group from being built
                        // again for every comment in it.
                        if(map.containsKey(myForumObjectID)){
                            continue;
                        }

                        List<pUComment> listcomment = new ArrayList<pUComment>();
                        for(pUComment mypucomment:object){
                            if(myForumObjectID.equals(mypucomment.getForumObjectID())){
                                listcomment.add(mypucomment);
                            }
                        }
                        map.put(myForumObjectID, listcomment);
                    }

                    // As with members, an empty result does not overwrite the cached comment map.
                    if(map.size()>0)
                    UpTools.setObjectinPre(pre, map,"map_listpucomment");

                }
                @Override
                public void onError(int i, String s) {

                }
            });

        }



    }

    /**
     * Deletes a record from the cloud by obName. The cached maps and lists in SharedPreferences
     * are not changed here. A failure shows a Toast only for posts and comments.
     */
    public static void delete (final SharedPreferences pre, final Context mycontext, Object ob, String obName){

        if(obName.equals("pUAssociator")){
            mypUAssociator = (pUAssociator) ob;

            // Both callbacks are empty, so a member deletion's outcome is never reported.
            mypUAssociator.delete(mycontext, new DeleteListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i, String s) {

                }
            });

        }else if(obName.equals("pUForum")){
            mypUForum = (pUForum) ob;

            // Success is silent, and only the failure message reaches the user.
            mypUForum.delete(mycontext, new DeleteListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i, String s) {
                    Toast.makeText(mycontext, "删除失败！" + s, Toast.LENGTH_SHORT).show();
                }
            });

        }else if(obName.equals("pUComment")){
            mypUComment = (pUComment) ob;

            // Like the post branch, a comment deletion reports only its failure message.
            mypUComment.delete(mycontext, new DeleteListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int i, String s) {
                    Toast.makeText(mycontext, "删除失败！" + s, Toast.LENGTH_SHORT).show();
                }
            });

        }



    }

}

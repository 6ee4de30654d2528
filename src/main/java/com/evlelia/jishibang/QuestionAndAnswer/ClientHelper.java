/*
 * Static helpers over LeanCloud storage. QUESTION_LIST records hold questions and their
 * conversationList, and one USER_STATUS record per user holds questionList and answerList id
 * arrays. upDataUserStatusToCloud finds the user's record: if there is none it creates one through
 * createUserStatus, otherwise it adds the object id to the list chosen by status. The addJSONArray
 * overloads merge an id into a list without adding it twice. Some methods fetch with AVQuery.get
 * on the caller's thread and then save in the background. getQuestionListFromCloud returns the 50
 * newest questions.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.evlelia.jishibang.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ClientHelper {
    /**
     * This is also the storage class name used in updataConversationListCloudQuestion and
     * getQuestionListFromCloud.
     */
    public static final String QUESTION_LIST = "QUESTION_LIST";
    public static final String USER_STATUS = "USER_STATUS";

    /**
     * These status codes choose whether an id goes into questionList or answerList.
     */
    public static final int QUESTION_STATUS = 0;
    public static final int ANSWER_STATUS = 1;
    private static void associatedObject(final Context context, AVObject object, int status){
        UserInfo userInfo = UserInfo.getInstance(context);

        AVObject userObject = new AVObject(USER_STATUS);
        userObject.put(QUESTION_LIST, userObject);
        userObject.put("userId", userInfo.userId);
        // A status other than the two constants leaves userStatus unset.
        switch (status){
            case QUESTION_STATUS:
                userObject.put("userStatus","question");
                break;
            case ANSWER_STATUS:
                userObject.put("userStatus","answer");
                break;
        }
        userObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {

            }
        });

    }

    /**
     * Runs in the background; the record is matched by the current user's id.
     */
    public static void upDataUserStatusToCloud(final Context context, final AVObject object, final int status){
        final UserInfo userInfo = UserInfo.getInstance(context);
        AVQuery<AVObject> query = new AVQuery<>(USER_STATUS);
        query.whereEqualTo("userId", userInfo.userId);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, AVException e) {
                if (e == null){
                    // A user with no record yet gets a new one holding just this object id.
                    if (avObjects.size() == 0){
                        createUserStatus(context, object.getObjectId(), status, new SaveCallback() {
                            @Override
                            public void done(AVException e) {

                            }
                        });
                    }else{
                        // If several records match, only the first is updated.
                        AVObject post = avObjects.get(0);
                        // Any other status changes nothing but still saves the record.
                        switch (status) {
                            case QUESTION_STATUS:
                                // The fetched array is read as an ArrayList, which selects the
                                // ArrayList overload of addJSONArray.
                                ArrayList<String> list = (ArrayList<String>) post.get("questionList");
                                post.put("questionList", ClientHelper.addJSONArray(list, object.getObjectId()));
                                break;
                            case ANSWER_STATUS:
                                ArrayList<String> list1 = (ArrayList<String>) post.get("answerList");
                                post.put("answerList", ClientHelper.addJSONArray(list1, object.getObjectId()));
                                break;
                        }
                        post.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    Log.i("LeanCloud", "Save successfully.");
                                } else {
                                    Log.e("LeanCloud", "Save failed.");
                                }
                            }
                        });
                    }
                }else{
                    Log.e("失败", "查询错误: " + e.getMessage());
                }
            }
        });

    }
    //更新提问列表的关联
    public static void updataConversationListCloudQuestion(String questionId, String conversationId){
        AVObject question;
        try {
            // 先取回云端的对象，已有的关联才不会被覆盖
            question = new AVQuery<AVObject>(QUESTION_LIST).get(questionId);
        } catch (AVException e) {
            e.printStackTrace();
            return;
        }
        // A fetched array comes back as a list, as upDataUserStatusToCloud reads it.
        ArrayList list = (ArrayList) question.get("conversationList");
        question.put("conversationList", addJSONArray(list, conversationId));
        question.saveInBackground();
    }

    /**
     * Copies the list into a new array, dropping repeated ids, then appends the value if it is
     * absent; for example, [a, b, a] plus b gives [a, b].
     */
    public static JSONArray addJSONArray(JSONArray list, String value) {
        JSONArray conversationList = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String id = (String) list.get(i);
                if (!conversationList.contains(id))
                    conversationList.add(id);
            }
        }
        if (!conversationList.contains(value))
            conversationList.add(value);
        return conversationList;
    }

    /**
     * The passed list itself is changed: the value is added to it if absent, then every entry is
     * copied into a new array. Repeats already present stay, so [a, a] plus b gives [a, a, b];
     * null starts from empty.
     */
    public static JSONArray addJSONArray(ArrayList list, String value) {
        JSONArray jsonList = new JSONArray();

        // A missing list starts empty, and a value already listed is kept once.
        if (list == null) {
            list = new ArrayList();
        }
        if (!list.contains(value)) {
            list.add(value);
        }
        for (int i = 0; i < list.size(); i++) {
            String obj = (String) list.get(i);
            jsonList.add(obj);
        }
        return jsonList;
    }

    /**
     * The callback is called only when the save succeeds; a failed save is silent.
     */
    public static void createUserStatus(final Context context, String obj, int status, final SaveCallback callback){
        UserInfo userInfo = UserInfo.getInstance(context);
        AVObject object = new AVObject(USER_STATUS);
        JSONArray answerList = new JSONArray();
        JSONArray questionList = new JSONArray();

        // Any other status saves the record with both lists empty.
        switch (status) {
            case QUESTION_STATUS:
                questionList.add(obj);
                break;
            case ANSWER_STATUS:
                answerList.add(obj);
                break;
        }

        object.put("userId", userInfo.userId);
        object.put("answerList", answerList);
        object.put("questionList", questionList);

        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    callback.done(e);
                }
            }
        });
    }

    //更新云端对象的指定字段
    public static void upDataQuestionToCloud(String objectName, String objectId, String key, String value){
        // query.get fetches synchronously; on failure the stack trace is printed and nothing is
        // saved.
        AVQuery<AVObject> query = new AVQuery<>(objectName);
        try {
            AVObject post = query.get(objectId);
            post.put(key, value);
            post.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        Log.i("LeanCloud", "Save successfully.");
                    } else {
                        Log.e("LeanCloud", "Save failed.");
                    }
                }
            });
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    public interface doGetQuestionListDoneCallBack{
        void done(List<AVObject> commentList);
    }

    public static void getQuestionListFromCloud(final doGetQuestionListDoneCallBack callBack){
        AVQuery<AVObject> query = AVQuery.getQuery(QUESTION_LIST);
        // Newest first, capped at 50 records.
        query.orderByDescending("createdAt");
        query.setLimit(50);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> commentList, AVException e) {
                // The exception is not passed on, so the caller cannot tell a failed query from
                // its result.
                callBack.done(commentList);
            }
        });
    }

}

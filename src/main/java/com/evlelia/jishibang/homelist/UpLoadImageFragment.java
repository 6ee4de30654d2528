/*
 * Uploads one local picture along with a title, up to ten tags, a file type and a car selection.
 * setNewBundle must supply the picture path first. The action bar button then checks the title and
 * tags, requires a chosen car brand, and sends the file to OSS through HttpUtils.uploadFile while
 * a progress dialog shows. The OSS callbacks report through mHandler: progress updates the dialog,
 * failure closes it, and success posts DIALOG_DONEXT, which sends the metadata with the returned
 * OSS path. When that post finishes, whether it succeeded or not, the dialog closes and the
 * activity goes back to its home fragment.
 */
package com.evlelia.jishibang.homelist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.SelectCarLayout;
import com.evlelia.jishibang.widget.UpLoadProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;

// 上传界面的fragment
public class UpLoadImageFragment extends BackHandledFragment implements View.OnClickListener, UpLoadtagLayout.OnItemClickCallBack {
    private final String TAG = "UpLoadImageFragment";
    private MechanicalEngineerHelperActivity mContext;
    private View mView;
    private SelectCarLayout mSelect = null;

    private RelativeLayout selectlayout = null;
    private UpLoadProgressDialog mUpLoadProgressDialog;

    private LinearLayout mTagLayout;                        // 标签的布局
    /**
     * Mirrors the tag rows shown in mTagLayout, in the same order; upDataTag keeps each row's tag
     * equal to its index.
     */
    private List<UpLoadtagLayout> mTagLayoutGroup = null;   // 标签的布局组
    private EditText mTitleEdit;        //标题编辑框
    private Button mAddTagItem;         //增加标签的按键
    /**
     * Cap on tag rows; addNewTagItem ignores requests beyond it.
     */
    private final int MAXITEMNUM = 10;  //最大标签栏目数

    private static final int DIALOG_UPDATA = 0;    //对话框消息类型，正在上传文件
    private static final int DIALOG_DISMISS = 1;   //对话框消息类型，对话框消失
    private static final int DIALOG_DONEXT = 2;    //对话框消息类型， 准备文件数据单

    private String mLocalPath = null;       //本地图片路径
    private String mOSSPath = null;         //OSS路径
    private String mAllTag = null;          //标签数据
    private String mTitle = null;           //标题数据

    /**
     * Written by the OSS progress callback and read only when DIALOG_UPDATA is handled, so the
     * dialog shows the latest values at handling time.
     */
    private long mCurrentsize;
    private long mTotalsize;

//    单据类型
    private String fileType = "电路图";

    /**
     * Bound to the looper of the thread that creates the fragment, normally the main thread, so
     * messages sent from the upload callbacks are handled where the dialog and the post are
     * touched.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case DIALOG_UPDATA:
                    mUpLoadProgressDialog.setTiteText(R.string.up_loading);
                    mUpLoadProgressDialog.setCurrent(mCurrentsize, mTotalsize);
                    break;
                case DIALOG_DISMISS:
                    if(mUpLoadProgressDialog.isShowing())
                        mUpLoadProgressDialog.dismiss();
                    break;
                case DIALOG_DONEXT:
                    // The OSS upload has succeeded. mOSSPath was set when uploadFile returned
                    // inside onClick on this same thread, so it is in place before this message is
                    // handled.
                    UpLoadByAsyncHttpClientPost();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        mView = inflater.inflate(R.layout.up_load_image_fragment, container, false);
        setupActionBar();
        initRadioGroup();
        init();
        return mView;
    }

    private void init() {
        mTagLayout = (LinearLayout) mView.findViewById(R.id.uplaod_addmsg_layout);
        mAddTagItem = (Button) mView.findViewById(R.id.uplaod_addmsg_btn);
        mTitleEdit = (EditText) mView.findViewById(R.id.title_edit);
        selectlayout = (RelativeLayout) mView.findViewById(R.id.include_layout);
        // A shared selector view from getInstance; it is attached in onResume and detached in
        // onPause rather than here.
        mSelect = SelectCarLayout.getInstance(mContext);
        mAddTagItem.setOnClickListener(this);
        mTagLayoutGroup = new ArrayList<UpLoadtagLayout>();
        // The screen starts with one empty tag row.
        addNewTagItem();
        RadioGroup fileTypeGroup = (RadioGroup)mView.findViewById(R.id.upload_filetype_rg);
        // The listener is set before the diagram button is checked, so that check fires it and
        // fileType matches the checked button from the start.
        fileTypeGroup.setOnCheckedChangeListener(occl);
        ((RadioButton)fileTypeGroup.findViewById(R.id.upload_filetype_rb_diagram)).setChecked(true);
    }

    // 添加新标签栏目
    private void addNewTagItem() {
        UpLoadtagLayout itme = new UpLoadtagLayout(mContext);
        if (mTagLayoutGroup == null) {
            mTagLayoutGroup = new ArrayList<UpLoadtagLayout>();
        }
        // With ten rows already present, nothing is added and no message is shown.
        if (mTagLayoutGroup.size() < MAXITEMNUM) {
            mTagLayoutGroup.add(itme);
            // Renumbering runs after the list add, so the new row gets index size - 1.
            upDataTag();
            itme.setOnItemClickCallBack(this);
            mTagLayout.addView(itme);
        }
    }

    // 更新标签序号
    public void upDataTag() {
        // Sets each row's view tag to its place in the list; rerun after every add and remove.
        for (int i =0; i< mTagLayoutGroup.size(); i++) {
            mTagLayoutGroup.get(i).setTag(i);
        }
    }

    //获取所有标签数据
    private boolean getAllTag(){
        // Returns true when the upload may go on. With no tag rows the title is not checked and
        // mTitle stays null. Otherwise the title must match the pattern, and so must each
        // non-empty tag.
        boolean ret = true;
        mAllTag = "";
        mTitle = null;
        if(mTagLayoutGroup.size() < 1){
            ret =  true;
        }else{
            // 定义正则表达式，限制汉字,数字,字母,下划线的组合为1~15个字符
            Pattern p = Pattern.compile("^[a-z0-9A-Z\u4e00-\u9fa5\\_]{1,15}$");
            // The pattern allows ASCII letters, digits, underscore and CJK ideographs from U+4E00
            // to U+9FA5, 1 to 15 characters, so an empty title fails.
            if(p.matcher(mTitleEdit.getText().toString()).matches() ) {
                mTitle = mTitleEdit.getText().toString();
            }else{
                Utils.toast(mContext, "标题内容只能为汉字数字、字母及下划线！");
                mTitle = null;
                return false;
            }

            for(UpLoadtagLayout layout: mTagLayoutGroup){
                String tag = layout.getInput();
                // Empty rows are skipped and add nothing.
                if(tag.length() > 0){
                    // 是否匹配验证
                    if(p.matcher(tag).matches()){
                        // A space follows each tag unless its row is the last in the list; rows
                        // "ab", "" and "cd" give "ab " and then "ab cd", with the empty middle row
                        // adding nothing.
                        mAllTag = mAllTag + tag + (mTagLayoutGroup.indexOf(layout) == mTagLayoutGroup.size() - 1 ? "" : " ");
                    }else{
                        Utils.toast(mContext, "标签内容只能为汉字数字、字母及下划线！");
                        // On a bad tag the result is null and false, but mTitle keeps the valid
                        // title.
                        mAllTag = null;
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    // 本地图片上传到OSS
    private void UpLoadFiletoOSS(){
        File file = null;
        // A null or empty path does nothing: no dialog and no upload.
        if(mLocalPath != null && mLocalPath.length() > 0){
            file = new File(mLocalPath);
            // A directory or a missing file also returns before any dialog is shown.
            if(file.isDirectory() || !file.exists()) return;

            OSSProgressCallback<PutObjectRequest> proCallBack = new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentsize, long totalsize) {
                    mCurrentsize = currentsize;
                    mTotalsize = totalsize;
                    // Progress may arrive off the main thread, so only the numbers are stored here
                    // and the dialog is updated through the handler.
                    mHandler.sendEmptyMessage(DIALOG_UPDATA);
                }
            };

            //上传响应
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The second step starts only here, when the handler calls
                    // UpLoadByAsyncHttpClientPost.
                    mHandler.sendEmptyMessage(DIALOG_DONEXT);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    Utils.toast(mContext, "上传失败，请重试！");
                    // The dialog closes, no metadata is posted and the screen stays as it was.
                    mHandler.sendEmptyMessage(DIALOG_DISMISS);
                }
            };

            // The dialog is shown before the upload starts so that progress messages find it; the
            // returned OSS path is kept for the later post.
            mUpLoadProgressDialog = new UpLoadProgressDialog(mContext);
            mUpLoadProgressDialog.show();
            mOSSPath = HttpUtils.uploadFile(mContext, file, 1020, proCallBack, completedCallback) ;
        }
        if(Utils.DEBUG && file != null) {
            if(!file.getPath().contains("oss-cn-beijing.aliyuncs.com")){

            }
        }
    }

    // 通过标签上传数据到服务器
    private void UpLoadByAsyncHttpClientPost(){
        UserInfo userinfo = UserInfo.getInstance(mContext);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("method", "jsb.api.uploadFileData");
        paramMap.put("sessionKey", userinfo.token);
        // Labels are left out when there are no tags or when validation set them to null.
        if(!TextUtils.isEmpty(mAllTag)){
            paramMap.put("labels", mAllTag);
        }
        paramMap.put("fileType", fileType);
        paramMap.put("title", mTitle);
        paramMap.put("attachType", "jpg");
        paramMap.put("attachDir", mOSSPath);
        // Each car field sends element 1 of the selector's array, or null when nothing is chosen
        // at that level; onClick starts the upload only once a brand is chosen.
        paramMap.put("carBrand", mSelect.getCarBrand() == null ? null : mSelect.getCarBrand()[1]);
        paramMap.put("carFamily", mSelect.getCarFamily() == null ? null : mSelect.getCarFamily()[1]);
        paramMap.put("carType", mSelect.getCarType() == null ? null : mSelect.getCarType()[1]);

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(Utils.DEBUG) Log.d(TAG, "UpLoadByAsyncHttpClientPost onFailure : " + error.toString());
                Utils.toast(mContext, "上传失败，请重试！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                if (Utils.DEBUG) Log.d(TAG, "UpLoadByAsyncHttpClientPost onSuccess : " + json);
                // A refusal in the body is a failed upload too.
                if (!HttpUtils.allowClient(responseBody)) {
                    Utils.toast(mContext, "上传失败，请重试！");
                }

            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the dialog closes and the home fragment
                // is shown either way; a failure has been told by its toast.
                mHandler.sendEmptyMessage(DIALOG_DISMISS);
                mContext.setHomeFragment();
                super.onFinish();
            }
        };
        // Success, a refusal in the body and a failure all end in onFinish of the handler above.
        HttpUtils.asyncHttpClientPost(paramMap, responseHandler);
    }

    // 重置标签盒子
    private void resetTagLayoutGroup() {
        // Clears the tag list and removes the row views, so the next visit starts without leftover
        // rows.
        if(mTagLayoutGroup != null) mTagLayoutGroup.clear();
        //remove all subview
        for(int i = 0; i < mTagLayout.getChildCount(); i++){
            mTagLayout.removeViewAt(i);
        }
        mTagLayout.removeAllViewsInLayout();
        mTagLayout.removeAllViews();
    }

    private void setupActionBar(){
        mContext.setActionBarStyle(1006);                               //action bar样式
        // This fragment's onClick receives the action bar button under the id action_bar_msgbtn.
        mContext.setActionBarMessageListener(this);                     //action bar 点击事件
        mContext.setActionBarCustomTitle(-1);                           //action bar 文字显示隐藏
        mContext.setActionBarMessageText(R.string.fragment_camera_upload);
    }

    private void initRadioGroup(){
        mContext.setBottomRadioGroupVisible(this, false);               //更新底部三按键
        mContext.setTopRadioGroupModen(1014);                           // 设置顶部浮动栏样式

    }

    @Override
    public void onResume() {
        // The shared selector can have only one parent, so it is attached on resume and removed on
        // pause; adding it while it still has a parent throws.
        selectlayout.addView(mSelect);          //选择车型
        super.onResume();
    }

    @Override
    public void onPause() {
        selectlayout.removeAllViewsInLayout();
        selectlayout.removeAllViews();
        super.onPause();
    }

    // 设置本地图片路径
    public void setNewBundle(Bundle b) {
        if(b != null){
            // The path read here is the one UpLoadFiletoOSS uploads; without this call nothing is
            // uploaded.
            mLocalPath = b.getString("picture_path");
        }
    }

    // 返回
    @Override
    public boolean onBackPressed() {
        //返回时清除上次数据
        resetTagLayoutGroup();

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_bar_msgbtn:
                // A result of 0 from the network check stops here without any message.
                if(HttpUtils.checkNetworkInfo(mContext) == 0) break;
                // An invalid title or tag shows a toast, while a missing car brand stops without
                // one.
                if(getAllTag() && mSelect.getCarBrand() != null){
                    UpLoadFiletoOSS();
                }
                break;

            //增加标签
            case R.id.uplaod_addmsg_btn:
                addNewTagItem();
                break;
            default:
                break;
        }
    }

    //  移除标签事件
    @Override
    public void OnItemClick(RelativeLayout layout, int postion, int id) {
        // Removes the row from both the layout and the list, then renumbers so the remaining tags
        // stay 0 to n-1.
        mTagLayout.removeView(layout);
        mTagLayoutGroup.remove(layout);
        upDataTag();
    }

    private RadioGroup.OnCheckedChangeListener occl = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each button id maps to the file type string sent as fileType; any other id keeps the
            // previous value.
            switch (checkedId) {
                case R.id.upload_filetype_rb_diagram:
                    fileType = "电路图";
                    break;
                case R.id.upload_filetype_rb_maintenance:
                    fileType = "维修手册";
                    break;
                case R.id.upload_filetype_rb_case:
                    fileType = "案例";
                    break;
                case R.id.upload_filetype_rb_process:
                    fileType = "工艺";
                    break;
            }
        }
    };
}

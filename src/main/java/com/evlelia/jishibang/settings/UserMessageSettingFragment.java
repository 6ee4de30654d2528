/*
 * Edits the user's nickname, email and profile picture, sends them to the server, then returns to
 * MeAndSettingsMainFragment. A picture comes from the camera (request 1020) or the gallery (1021).
 * It is cropped into a fresh file in the app's pictures folder (1024), then recompressed and
 * shown; onResult handles these three results. On save, blank fields fall back to their hints and
 * the email is validated. Then either the cropped file is uploaded first, with the server update
 * started from the upload callback through mHandler, or the update goes out at once without a
 * picture. Success stores the new values in UserInfo.
 */
package com.evlelia.jishibang.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.OnImageDownFilsh;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class UserMessageSettingFragment extends BackHandledFragment implements
        View.OnClickListener, BackHandledFragment.OnUpdateUserInfoCallBack {

    private static final String TAG = UserMessageSettingFragment.class
            .getSimpleName();

    /**
     * Message codes for mHandler: SHOW_USER_IMG draws mBitmap in the head view,
     * UPDATA_USER_TO_SERVER sends the user record after an upload.
     */
    private final static int UPDATA_USER_TO_SERVER = 1;
    private static final int SHOW_USER_IMG = 0;

    private Bitmap bitmap;
    private MechanicalEngineerHelperActivity mContext;
    private View mView;
    private int moden = -1;
    private CircleImageView mHeadImage;
    /**
     * Set by the download in initUserHead or by decoding the cropped file; once non-null, onResume
     * stops downloading, so a freshly cropped picture is not replaced by the stored one.
     */
    private Bitmap mBitmap = null;
    /**
     * First the camera capture path, then, once makeUri runs, the crop target; doSave and the 1024
     * result both read the crop target.
     */
    private String mPath = null;
    /**
     * Assigned only in uploadFileOss from uploadFile's return value; it stays null when no picture
     * has been uploaded by this fragment instance.
     */
    private String mUserImgUrl = null;
    private EditText mNicknameedit;
    private EditText mEmailedit;
    private String mNickname;
    private String mEmail;
    private Button mSavebtn;
    private ProgressDialog mDialog;
    /**
     * Built without a Looper argument, so it runs on the thread that constructs the fragment;
     * download and upload callbacks send codes here instead of touching views or starting the
     * update themselves.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_USER_IMG:
                    // With no picture loaded yet, mBitmap is null and this clears the view's
                    // image.
                    mHeadImage.setImageBitmap(mBitmap);
                    break;

                case UPDATA_USER_TO_SERVER:
                    // Checked here: the upload can end before uploadFile has returned mUserImgUrl.
                    if ((mUserImgUrl != null) && (mUserImgUrl.length() > 0))
                        updateUserInfo(mNickname, mEmail, mUserImgUrl,
                                UserMessageSettingFragment.this);
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    public boolean onBackPressed() {

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.user_msg_setting_fragment, container,
                false);
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        setupActionBar();
        initBottomRadioGroup();
        initView();
        return mView;
    }

    /**
     * Downloads the stored picture only when an address exists and nothing is loaded; otherwise it
     * redraws mBitmap, which after a crop is the new picture.
     */
    @Override
    public void onResume() {
        UserInfo userInfo = UserInfo.getInstance(mContext);
        if ((userInfo.imageUrl != null) && (mBitmap == null)) {
            initUserHead(userInfo.imageUrl);
        } else {
            mHandler.sendEmptyMessage(SHOW_USER_IMG);
        }
        super.onResume();
    }

    private void initView() {
        UserInfo user = UserInfo.getInstance(mContext);
        mNicknameedit = (EditText) mView.findViewById(R.id.setting_setting_edittext);
        // Hints hold the stored values, and doSave falls back to the hint for a blank field, so
        // leaving a field blank keeps its old value.
        mNicknameedit.setHint(user.userName);

        TextView phone = (TextView) mView.findViewById(R.id.setting_user_phone_edittext);
        phone.setText(user.mobile);

        mEmailedit = (EditText) mView.findViewById(R.id.setting_user_email_edittext);
        // With no stored email, the hint is the no-email text, which checkInput treats as missing
        // input.
        mEmailedit.setHint((user.email != null && user.email.length() > 0) ? user.email : mContext.getString(R.string.fragment_settings_noemail));

        mSavebtn = (Button) mView.findViewById(R.id.setting_userinfo_save_btn);
        mSavebtn.setOnClickListener(this);

        RelativeLayout mLayout = (RelativeLayout) mView.findViewById(R.id.setting_user_img_layout);
        mHeadImage = (CircleImageView) mView.findViewById(R.id.setting_user_msg_img);
        mLayout.setOnClickListener(this);
    }

    private void setupActionBar() {
        mContext.setActionBarStyle(1005);
        mContext.setActionBarCustomTitle(R.string.fragment_settings_owner_msg_title);
        // Registers this fragment for the action bar button; onClick treats action_bar_msgbtn
        // exactly like the save button.
        mContext.setActionBarMessageListener(this);
    }

    private void initBottomRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, false);
    }

    private void initUserHead(String url) {
        // err is not checked in done; whatever bitmap arrives, null included, becomes mBitmap and
        // is posted for display.
        HttpUtils.getImageBitmapFromeOSS(mContext,
                R.dimen.settings_user_image_width, url,
                new OnImageDownFilsh() {
                    @Override
                    public void done(int pos, File file, Bitmap bitmap, Exception err) {
                        mBitmap = bitmap;

                        mHandler.sendEmptyMessage(SHOW_USER_IMG);
                    }

                    @Override
                    public void allDone(Exception err) {

                    }
                });
    }

    private void doSave() {
        // A blank email with no stored address takes the no-email hint here, and checkInput then
        // rejects it with a toast.
        mNickname = mNicknameedit.getText().toString();
        mEmail = mEmailedit.getText().toString();
        if ((mNickname == null) || mNickname.length() <= 0) {
            mNickname = mNicknameedit.getHint().toString();
        }
        if ((mEmail == null) || mEmail.length() <= 0) {
            mEmail = mEmailedit.getHint().toString();
        }
        // A rejected email shows a toast inside checkInput; a network result of 0 stops the save
        // without any message here.
        if ((checkInput(mEmail)) && (HttpUtils.checkNetworkInfo(mContext) != 0)) {
            // An already visible dialog is reused, so repeated taps do not stack dialogs.
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = ProgressDialog.show(mContext, "", "保存中...", false);
            }
            // When a cropped picture exists, the upload comes first and updateUserInfo runs only
            // from the upload callback. Otherwise the info is sent at once with a null image url.
            // A cancelled crop leaves mPath naming its empty target, which counts as no picture.
            if ((mPath != null) && (new File(mPath).length() > 0)) {
                uploadFileOss();
            } else {
                updateUserInfo(mNickname, mEmail, null,
                        UserMessageSettingFragment.this);
            }
        }
    }

    /**
     * Returns true only for an address that Utils.isRightEmail accepts and that is not the
     * no-email text; each rejection shows its own toast. An empty argument is first replaced by
     * the field's hint.
     */
    private boolean checkInput(String email) {
        boolean valid = false;

        if (email == null || email.length() <= 0) {
            email = mEmailedit.getHint().toString();
        }

        if (email
                .equals(mContext.getResources().getString(R.string.fragment_settings_noemail))) {
            Utils.toast(mContext, R.string.fragment_settings_noemail_input);
        } else if (!Utils.isRightEmail(email)) {
            Utils.toast(mContext, R.string.fragment_settings_erremail);
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_msgbtn:
            case R.id.setting_userinfo_save_btn:
                doSave();
                break;

            case R.id.setting_user_img_layout:
                // Offers two sources, camera and local pictures; each listener records this
                // fragment with setmCurrentFragment before launching.
                GlobalDialog.Maker diaolg = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_GOTO_CAMER);
                diaolg.setCameraUploadListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Utils.hasSdcard()) {
                            mContext.setmCurrentFragment(UserMessageSettingFragment.class
                                    .getName());
                            // The camera writes the full image into the file from
                            // createPicturePath; the 1020 case in onResult reads
                            // mContext.getPicturePath() to find it.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(mContext.createPicturePath()));
                            mContext.startActivityForResult(intent, 1020);
                        } else {
                            Utils.toast(mContext, "请确认已经插入SD卡");
                        }
                    }
                });
                diaolg.setLocalUploadListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // ACTION_PICK limited to images; the chosen picture's Uri comes back in
                        // data.getData() for the 1021 case.
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_PICK);

                        mContext.setmCurrentFragment(UserMessageSettingFragment.class
                                .getName());
                        mContext.startActivityForResult(intent, 1021);
                    }
                });

                diaolg.show();

                break;

            default:
                break;
        }
    }

    @Override
    public void onUpdateUserInfoSuccess() {

        // Runs after a successful update; the values written are the ones doSave resolved, hints
        // included, and upDataUserInfo stores them.
        UserInfo user = UserInfo.getInstance(mContext);
        user.userName = mNickname;
        user.email = mEmail;
        // Saved without a new picture, the stored picture address stays.
        if (mUserImgUrl != null)
            user.imageUrl = mUserImgUrl;
        user.upDataUserInfo();

    }

    @Override
    protected void onAllFinish() {
        // Hides the keyboard and the saving dialog, then returns to the main settings fragment,
        // clearing its bitmap before the switch.
        Utils.collapseSoftInputMethod(mContext);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        MeAndSettingsMainFragment fragment = (MeAndSettingsMainFragment) mContext.mFragmentMapManager.getFragment(MeAndSettingsMainFragment.class);
        fragment.clearBitmap();
        mContext.setTransactionFragment(fragment);
        super.onAllFinish();

    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera, gallery or crop screen changes nothing
     * here.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1020:
                    if (Utils.hasSdcard()) {
                        if (mDialog == null || !mDialog.isShowing()) {
                            mDialog = ProgressDialog.show(mContext, "", "准备裁减中...", false);
                        }
                        moden = 1020;
                        // mPath briefly names the capture; makeUri, evaluated while building
                        // CropPicture, replaces it with the crop target before the runnable is
                        // posted.
                        mPath = mContext.getPicturePath();
                        File f = new File(mPath);
                        if (f.exists()) {
                            CropPicture run = new CropPicture(Uri.fromFile(f),
                                    makeUri());
                            // The crop starts one second later; the dialog shown above stays open
                            // until crop launches the crop screen.
                            mHandler.postDelayed(run, 1000);
                        }
                    } else {
                        Utils.toast(mContext, "未找到存储卡，无法存储照片！");
                    }
                    break;

                case 1021:
                    if (data != null) {
                        if (mDialog == null || !mDialog.isShowing()) {
                            mDialog = ProgressDialog.show(mContext, "", "准备裁减中...", false);
                        }
                        Uri uri = data.getData();
                        // The gallery Uri goes straight to the crop as its source; only the target
                        // is a local file.
                        CropPicture run = new CropPicture(uri, makeUri());
                        mHandler.postDelayed(run, 1000);
                    }
                    break;
                // Decodes the crop output at mPath, rewrites that same file as PNG, where the
                // quality 20 is ignored, and shows it 300 ms later. The rewritten file is what
                // doSave uploads. If decoding gives null, compress throws after FileOutputStream
                // has emptied the file, so doSave later sees an empty file and saves without a
                // picture.
                case 1024:
                    try {
                        File f = new File(mPath);
                        Uri uri = Uri.fromFile(f);
                        InputStream in = mContext.getContentResolver().openInputStream(uri);
                        mBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        File file = new File(mPath);
                        if (!file.exists()) {
                            file.delete();
                        }
                        FileOutputStream temp = null;
                        try {
                            temp = new FileOutputStream(mPath);
                            mBitmap.compress(Bitmap.CompressFormat.PNG, 20, temp);

                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessageDelayed(SHOW_USER_IMG, 300);
                        if (temp != null) {
                            try {
                                temp.close();
                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's external pictures folder, for
     * example 32 hex characters from a UUID with its four dashes removed plus ".jpg", and returns
     * its Uri for the crop to write into.
     */
    private Uri makeUri() {
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        String fileName = uuid + ".jpg";
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This side effect is how the 1024 result and doSave find the crop output.
        mPath = file.getPath();
        return Uri.fromFile(file);
    }

    /**
     * onSuccess hands over to the handler, which reads mUserImgUrl (assigned from uploadFile's
     * return value) and sends the user record only when that string is non-empty. onFailure says
     * so and closes the saving dialog, so the user can save again.
     */
    private void uploadFileOss() {
        File f = new File(mPath);
        OSSProgressCallback<PutObjectRequest> progresscallback = new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest arg0, long arg1, long arg2) {


            }
        };
        OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

            @Override
            public void onFailure(PutObjectRequest arg0, ClientException arg1,
                    ServiceException arg2) {

                Utils.toast(mContext, "上传失败，请重试！");
                mDialog.dismiss();

            }

            @Override
            public void onSuccess(PutObjectRequest arg0, PutObjectResult arg1) {

                mHandler.sendEmptyMessage(UPDATA_USER_TO_SERVER);

            }
        };

        // The returned string becomes mUserImgUrl, which the handler checks and
        // onUpdateUserInfoSuccess later saves as user.imageUrl.
        mUserImgUrl = HttpUtils.uploadFile(mContext, f, 1020,
                progresscallback, completedCallback);
    }

    /**
     * Requests a square 250 by 250 crop of uri written to touri as JPEG. return-data is false, so
     * no bitmap comes back in the result intent, and the 1024 case reads the file at mPath
     * instead. The preparing dialog is dismissed once the crop screen is launched.
     */
    private void crop(Uri uri, Uri touri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, touri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        mContext.setmCurrentFragment(UserMessageSettingFragment.class.getName());
        mContext.startActivityForResult(intent, 1024);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void setImageView(String realPath) {
        Bitmap bmp = BitmapFactory.decodeFile(realPath);
        mHeadImage.setImageBitmap(bmp);
    }

    /**
     * Carries the source and target so crop can run later from mHandler.postDelayed; the target,
     * and with it mPath, is fixed when the runnable is built, not when it runs.
     */
    class CropPicture implements Runnable {
        Uri uri;
        Uri touri;

        public CropPicture(Uri uri, Uri touri) {
            this.uri = uri;
            this.touri = touri;
        }

        @Override
        public void run() {
            crop(uri, touri);

        }
    }

}

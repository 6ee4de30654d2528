/*
 * Lets the user add reward points to an existing question. Each resume clears the input and
 * refreshes the shown point balance from the server. A commit tap schedules a delayed check that
 * reads the entered count, fetches the balance again through getSimpleUserInfo with this fragment
 * as callback, and either shows a reminder dialog or calls addQuestionReward. On success the count
 * is added to the local question object, the question-and-answer list is flagged for reload and
 * the question list fragment is shown. setQuestionInfo must be called before a commit, since
 * addReward and onSuccess dereference mQuestionInfo.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

public class AddquestionCountFragment extends BackHandledFragment implements
        View.OnClickListener, BackHandledFragment.OnSimpleUserInfoCallBack,
        BackHandledFragment.OnAddQuestionRewardCallBack {
    /**
     * Question receiving the reward; its mObjectId identifies it to the server and its
     * mRewardCount is raised locally on success.
     */
    private QuestionItemInfo mQuestionInfo;
    private TextView mIntegralView;
    private EditText mCountEdit;
    /**
     * Raw field text captured by the check runnable and shared by onResultUser, addReward and
     * onSuccess, so all three see the same value.
     */
    private String mCount;
    private MechanicalEngineerHelperActivity mContext;
    private View mView;
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.question_add_count_fragment, container, false);
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        mCountEdit = (EditText) mView.findViewById(R.id.count_edit);
        mIntegralView = (TextView) mView.findViewById(R.id.integral_text);
        // The cached balance is shown first; onResume replaces it with the server value once that
        // arrives.
        UserInfo userInfo = UserInfo.getInstance(mContext);
        mIntegralView.setText(mContext.getString(
                R.string.fragment_question_reward_count_now, userInfo.integral));
        setupActionBar();
        initBottomRadioGroup();
        return mView;
    }

    @Override
    public void onResume() {
        // Clearing on every resume keeps a count typed on an earlier visit from being submitted
        // again.
        mCountEdit.setText("");
        getSimpleUserInfo(new OnSimpleUserInfoCallBack() {

            @Override
            public void onResultUser(SimpleUserInfo user) {
                final UserInfo userInfo = UserInfo.getInstance(mContext);
                // The server returns the balance as a number; the cached user info keeps it as
                // text and upDataUserInfo stores it so other screens read the new value.
                userInfo.integral = user.integral + "";
                mIntegralView.setText(mContext.getString(
                        R.string.fragment_question_reward_count_now, userInfo.integral));
                userInfo.upDataUserInfo();
            }
        });
        super.onResume();
    }

    private void setupActionBar() {
        mContext.setActionBarStyle(1006);
        mContext.setActionBarCustomTitle(R.string.question_and_answer);
        mContext.setActionBarMessageText(R.string.fragment_settings_commit);
        // Routes the activity's commit button to this fragment's onClick.
        mContext.setActionBarMessageListener(this);
    }

    private void initBottomRadioGroup() {
        mContext.setBottomRadioGroupVisible(this, false);
        mContext.setTopRadioGroupModen(1014);
    }

    public void setQuestionInfo(QuestionItemInfo info) {
        mQuestionInfo = info;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_msgbtn:
                // Removing the pending check before posting it again collapses fast taps into one
                // check: taps 100 ms apart run the check once, 200 ms after the last tap.
                mHandler.removeCallbacks(check);
                mHandler.postDelayed(check, 200);
                break;
        }
    }

    Runnable check = new Runnable() {

        @Override
        public void run() {
            // The text is read when the runnable runs, not at the tap, so edits made during the
            // delay are included.
            mCount = mCountEdit.getText().toString();
            checkCount();
        }
    };

    private void checkCount() {
        // Asks the server for the current balance instead of trusting the cached one; the answer
        // arrives in onResultUser.
        getSimpleUserInfo(this);
    }

    private void addReward() {
        addQuestionReward(mQuestionInfo.mObjectId, mCount, this);
    }

    @Override
    public void onResultUser(SimpleUserInfo user) {
        // An empty field counts as zero.
        int count = 0;
        if (mCount != null && mCount.length() > 0) {
            count = Integer.valueOf(mCount);
        }
        // With a balance of 50 and a count of 80, 50 - 80 = -30, so the dialog is shown and no
        // request is sent. A zero count skips the test and still calls addReward with the raw
        // text.
        if (count != 0 && user.integral - count < 0) {
            final GlobalDialog.Maker maker = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
            maker.setEnterText("知道了");
            maker.setRemindMessage("现有积分不足哦，亲！");
            maker.setEnterListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            maker.show();
        } else {
            addReward();
        }
    }

    @Override
    public void onSuccess() {
        // Hides the soft keyboard before leaving this screen.
        Utils.collapseSoftInputMethod(mContext);
        // The submitted count is added to the local question copy, so the question list shows the
        // new total without reloading it. An empty field, sent as zero, adds nothing.
        if (mCount != null && mCount.length() > 0) {
            mQuestionInfo.mRewardCount += Integer.valueOf(mCount).intValue();
        }
        // The casts rely on the activity's fragment map returning these exact types for these
        // classes.
        QuestionAndAnswerFragment fragment1 = (QuestionAndAnswerFragment) mContext.mFragmentMapManager
                .getFragment(QuestionAndAnswerFragment.class);
        fragment1.setUpdateList();
        QuestionListFragment fragment = (QuestionListFragment) mContext.mFragmentMapManager
                .getFragment(QuestionListFragment.class);
        // Hands over the locally updated question object, so the list shows the new reward total.
        fragment.setQuestionItem(mQuestionInfo);
        mContext.setTransactionFragment(fragment);
        mCountEdit.setText("");
    }
}

/*
 * Binds a list of question items to list rows, each showing the asker, time, answer count, message
 * text and, when the item has a reward, a reward button that the message text flows around.
 * Callers load data with setList or showReward. Both copy the given list, and showReward can also
 * keep only rewarded items, sorted by reward and then by date. reStart empties both lists. getView
 * reuses rows through ViewHolder, resets the optional views, then decides whether the current user
 * may answer. It wires the answer button to a certification dialog, a review dialog or the answer
 * screen, and shows a load-more view on the last row unless setNoMore(true) was called.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.settings.ToCertificationUserFragment;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class QuestionListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list that getCount, getItem and getView read. After showReward(…, true) it is the same
     * object as mSortItemInfoList.
     */
    private ArrayList<QuestionItemInfo> mItemInfoList;//数据源
    /**
     * Collects rewarded items across showReward calls. It is created lazily and emptied only by
     * reStart, so items from earlier lists stay in it unless reStart runs first.
     */
    private ArrayList<QuestionItemInfo> mSortItemInfoList;
    private LayoutInflater mInflater;
    /**
     * mMessage and mSpannableString hold only the values of the last row bound, and every getView
     * call overwrites them.
     */
    private String mMessage = null;
    private SpannableString mSpannableString;
    /**
     * When true, the last row never shows the load-more view.
     */
    private boolean noMore = false;

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    /**
     * The context must be a MechanicalEngineerHelperActivity, because the answer button's click
     * handler casts mContext to that type.
     */
    public QuestionListAdapter(Activity context) {
        mContext = context;

    }

    public void setList(ArrayList<QuestionItemInfo> questionItemInfoList) {
        if (questionItemInfoList != null) {
            // clone makes a shallow copy, so the adapter's list can change size without affecting
            // the caller's list, while the item objects are shared. A null argument keeps the
            // previous list.
            mItemInfoList = (ArrayList<QuestionItemInfo>) questionItemInfoList.clone();
        }
    }

    /**
     * Both lists are cleared in place rather than set to null, so when mItemInfoList and
     * mSortItemInfoList are the same object, both views of the data empty together.
     */
    public void reStart() {
        if (mItemInfoList != null) {
            mItemInfoList.clear();
        }
        if (mSortItemInfoList != null) {
            mSortItemInfoList.clear();
        }
    }

    public void showReward(ArrayList<QuestionItemInfo> questionItemInfoList, boolean showReward) {
        if (questionItemInfoList != null) {
            mItemInfoList = (ArrayList<QuestionItemInfo>) questionItemInfoList.clone();
        }
        // With showReward false this method only does what setList does.
        if (showReward && mItemInfoList != null) {
            for (QuestionItemInfo item : mItemInfoList) {
                // Items whose reward is 0 are left out of the shown list.
                if (item.mRewardCount != 0) {
                    if (mSortItemInfoList == null) {
                        mSortItemInfoList = new ArrayList<>();
                    }
                    // contains keeps the same item from being added twice when showReward receives
                    // it again.
                    if (!mSortItemInfoList.contains(item)) {
                        mSortItemInfoList.add(item);
                    }
                }
            }
            if (mSortItemInfoList != null && mSortItemInfoList.size() > 0) {
                Collections.sort(mSortItemInfoList, comparator);
            }
            // If no item had a reward and the sorted list was never created, mItemInfoList becomes
            // null here, and getCount then returns 0.
            mItemInfoList = mSortItemInfoList;
        }
    }

    /**
     * Orders by reward, highest first, and breaks ties by date, newest first.
     */
    private Comparator<QuestionItemInfo> comparator = new Comparator<QuestionItemInfo>() {
        @Override
        public int compare(QuestionItemInfo arg0, QuestionItemInfo arg1) {
            // 优先按照悬赏金额由高到低排列
            if (arg0.mRewardCount != arg1.mRewardCount) {
                // For rewards 50 and 20, the result is 20 - 50 = -30, so the item with 50 sorts
                // first.
                return arg1.mRewardCount - arg0.mRewardCount;
            } else {
                // 当悬赏金额相等时，按照时间由新到旧排列
                long inter = arg1.mDate.getTime() - arg0.mDate.getTime();
                // The long difference is reduced to its sign instead of being cast to int. When
                // arg1 is newer, inter > 0 gives 1 and arg0 sorts after arg1.
                return inter > 0 ? 1 : (inter < 0 ? -1 : 0);
            }
        }
    };

    /**
     * Has no null or range check, so it throws when no list is set or the position is outside it.
     */
    public QuestionItemInfo getItemInfo(int position) {
        return mItemInfoList.get(position);
    }

    /**
     * Caches the child views looked up once per inflated row. It is stored as the row's tag so
     * reused rows skip the findViewById calls.
     */
    class ViewHolder {
        public CircleImageView mUserImge;
        public ImageView mApproveIcon;
        public TextView mUserName;
        public TextView mTime;
        public TextView mAnswerCount;
        public TextView mMessageTop;
        public Button mRewardCount;
        public Button mAnswerBtn;
        public LinearLayout mAddMore;
    }

    @Override
    public int getCount() {
        return mItemInfoList == null ? 0 : mItemInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemInfoList == null ? 0 : mItemInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            mInflater = LayoutInflater.from(mContext);
            convertView = mInflater.inflate(R.layout.question_and_answer_list_item, null);
            viewHolder.mUserImge = (CircleImageView) convertView.findViewById(R.id.user_img);
            viewHolder.mApproveIcon = (ImageView) convertView.findViewById(R.id.approve_icon);
            viewHolder.mUserName = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.answer_time);
            viewHolder.mAnswerCount = (TextView) convertView.findViewById(R.id.answer_count);
            viewHolder.mMessageTop = (TextView) convertView.findViewById(R.id.answer_message_top);
            viewHolder.mAnswerBtn = (Button) convertView.findViewById(R.id.answer_button);
            viewHolder.mRewardCount = (Button) convertView.findViewById(R.id.reward_text);
            viewHolder.mAddMore = (LinearLayout) convertView.findViewById(R.id.add_history);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 默认隐藏回答按钮、悬赏和加载更多
        viewHolder.mAnswerBtn.setVisibility(View.GONE);
        viewHolder.mRewardCount.setVisibility(View.GONE);
        viewHolder.mAddMore.setVisibility(View.GONE);
        // The resets above are needed because a reused row can still show another item's answer
        // button, reward or load-more view.
        if (mItemInfoList != null && !mItemInfoList.isEmpty()) {
            QuestionItemInfo questionListItemInfo = mItemInfoList.get(position);
            mMessage = questionListItemInfo.mMessage;
            viewHolder.mTime.setText(questionListItemInfo.mTime);
            int reward = questionListItemInfo.mRewardCount;
            // The message view's text is replaced in both branches: plain text for items without a
            // reward, and text indented by makeSpan for items with one.
            if (reward == 0) {
                viewHolder.mMessageTop.setText(mMessage);
            } else {
                viewHolder.mRewardCount.setText(mContext.getString(R.string.fragment_question_reward_count, reward));
                // 显示悬赏
                viewHolder.mRewardCount.setVisibility(View.VISIBLE);
                makeSpan(viewHolder, mMessage);
            }

            Bitmap userImg = questionListItemInfo.mUserImge;
            if (userImg != null) {
                viewHolder.mUserImge.setImageBitmap(userImg);
            } else {
                viewHolder.mUserImge.setImageResource(R.drawable.icon_me_normal);
            }
            viewHolder.mUserName.setText(questionListItemInfo.mUserName);
            viewHolder.mApproveIcon.setVisibility(questionListItemInfo.mApprove == 1 ? View.VISIBLE : View.GONE);
            // Concatenating with "" passes a String. setText(int) would treat the count as a
            // string resource id.
            viewHolder.mAnswerCount.setText("" + questionListItemInfo.mAnswerCount);

            String questionUserId = questionListItemInfo.mUserId;
            final UserInfo userInfo = UserInfo.getInstance(mContext);
            // The answer button is hidden when there is no logged-in id (null, empty or "-1"),
            // when the viewer asked this question, or when the item's mStatus is 2. The null check
            // comes first, so the later userInfo.userId calls cannot hit null.
            if (userInfo.userId == null || userInfo.userId.length() < 1
                    || questionUserId.equals(userInfo.userId) || userInfo.userId.equals("-1")
                    || questionListItemInfo.mStatus == 2) {
                viewHolder.mAnswerBtn.setVisibility(View.GONE);
            } else {
                viewHolder.mAnswerBtn.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind and replaces the one from the row's earlier
            // item. It therefore captures this position's item and userInfo.
            viewHolder.mAnswerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MechanicalEngineerHelperActivity context = (MechanicalEngineerHelperActivity) mContext;
                    // The certification string is parsed with Integer.valueOf, which throws
                    // NumberFormatException if it is not numeric. -1 asks the user to get
                    // certified, 0 reports that review is pending, and any other value opens the
                    // answer screen.
                    switch (Integer.valueOf(userInfo.certification)) {
                        case -1:
                            // 需要认证技师
                            GlobalDialog.Maker dialog1 = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
                            dialog1.setRemindMessage("需要认证技师才可以回答！");
                            dialog1.setEnterText("去认证");
                            dialog1.setEnterListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Fetches the certification fragment and the question list
                                    // fragment from the activity's fragment map. It passes the
                                    // question list fragment to the certification fragment before
                                    // switching to it.
                                    ToCertificationUserFragment toCertification = (ToCertificationUserFragment)
                                            context.mFragmentMapManager.getFragment(ToCertificationUserFragment.class);
                                    QuestionAndAnswerFragment currentFragment = (QuestionAndAnswerFragment) context.mFragmentMapManager
                                            .getFragment(QuestionAndAnswerFragment.class);
                                    toCertification.setCurrentFragment(currentFragment);
                                    context.setTransactionFragment(ToCertificationUserFragment.class);
                                }
                            });
                            dialog1.setCancelText("再看看");
                            dialog1.show();
                            break;
                        case 0:
                            // 审核中
                            GlobalDialog.Maker dialog2 = new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
                            dialog2.setRemindMessage("您的资料正在审核中，请耐心等待！");
                            dialog2.setEnterText("我知道了");
                            dialog2.show();
                            break;
                        default:
                            // The answer fragment receives the clicked item before the activity
                            // switches to it.
                            AnswerFragment answerFragment = (AnswerFragment)
                                    context.mFragmentMapManager.getFragment(AnswerFragment.class);
                            answerFragment.setQuestionMessage(questionListItemInfo);
                            context.setTransactionFragment(AnswerFragment.class);
                            break;
                    }
                }
            });
            // 最后一项时显示加载更多
            if (position > 3 && position == mItemInfoList.size() - 1 && !noMore) {
                viewHolder.mAddMore.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Indents the message's first lines to leave room sized by the reward dimensions. For example,
     * a 60 px marginHeight with 25 px font spacing gives 2 lines (truncated), each indented by
     * marginWidth + 5.
     */
    protected void makeSpan(ViewHolder viewHolder, String str) {
        Resources resources = mContext.getResources();
        int marginHeight = resources.getDimensionPixelOffset(R.dimen.reward_text_height);
        int marginWidth = resources.getDimensionPixelOffset(R.dimen.reward_text_width);
        int start = 0;
        int end = str.length();
        float height = viewHolder.mMessageTop.getPaint().getFontSpacing();
        // If the font spacing is larger than marginHeight, line is 0 and no line is indented.
        int line = (int) (marginHeight / height);// 计算缩进行数
        MyLeadingMarginSpan2 span2 = new MyLeadingMarginSpan2(marginWidth + 5, line);
        mSpannableString = new SpannableString(str);
        // The span covers the whole message, from index 0 to its length.
        mSpannableString.setSpan(span2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.mMessageTop.setText(mSpannableString);
    }

    /**
     * Indents a fixed number of leading lines by a fixed width and draws nothing in the gap.
     */
    public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {
        private int mMargin;
        private int mLines;

        public MyLeadingMarginSpan2(int margin, int lines) {
            mMargin = margin;
            mLines = lines;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return mLines;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // LeadingMarginSpan2 passes first as true for the first getLeadingMarginLineCount
            // lines, so only those lines get mMargin and later lines start at 0.
            if (first) {
                return mMargin;
            } else {
                return 0;
            }
        }

        /**
         * Left empty so the margin is only blank space.
         */
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {

        }
    }
}

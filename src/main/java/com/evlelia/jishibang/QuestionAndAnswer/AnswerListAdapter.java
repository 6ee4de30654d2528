/*
 * Renders the answers to one question as list rows and handles the two row actions: voting and
 * accepting an answer. getView fills a cached ViewHolder from the current AnswerItemInfo. It shows
 * the accept button only to the question's owner while the question's mStatus is not 2, and the
 * accepted icon only once both question and answer carry status 2. Finished taps on the vote areas
 * go to the OnClickUpOrDown callback. Accepting posts a request through HttpUtils; on a success
 * reply, selectAnswer sets both statuses to 2, tells the callback and redraws. Callers must supply
 * the list with setList and a non-null question before rows are bound.
 */
package com.evlelia.jishibang.QuestionAndAnswer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.HttpUtils;
import com.evlelia.jishibang.utils.UserInfo;
import com.evlelia.jishibang.utils.Utils;
import com.evlelia.jishibang.widget.GlobalDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Holds the caller's list object itself, not a copy, so edits to that list appear once
 * notifyDataSetChanged redraws the rows.
 */
public class AnswerListAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setList runs; getCount reports 0 while it is null, so no row is bound.
     */
    private ArrayList<AnswerItemInfo> mItemInfoList;
    /**
     * Read without a null check on every bind, so it must be set before any row with items is
     * drawn; selectAnswer sets its mStatus to 2 on success.
     */
    private QuestionItemInfo mQuestInfo;
    /**
     * Stores only the context and question; the list comes later from setList and the inflater is
     * created lazily in getView.
     */
    public AnswerListAdapter(Context context,QuestionItemInfo quest){
        mContext=context;
        mQuestInfo=quest;
    }

    /**
     * Does not redraw by itself; rows already on screen keep the old accept state until
     * notifyDataSetChanged rebinds them.
     */
    public void setQuestInfo(QuestionItemInfo questInfo) {
        this.mQuestInfo = questInfo;
    }

    /**
     * No notifyDataSetChanged here, so the caller must trigger the redraw after swapping lists.
     */
    public void setList(ArrayList<AnswerItemInfo> list){
        this.mItemInfoList=list;
    }
    /**
     * No bounds check: a null list or a position outside 0..size-1 throws from the list access.
     */
    public AnswerItemInfo getAnswerItemInfo(int pos){
        return mItemInfoList.get(pos);
    }
    /**
     * May stay null; every call site checks it before invoking.
     */
    private OnClickUpOrDown mUpDownCallBack;
    public void setOnClickUpOrDown(OnClickUpOrDown back){
        this.mUpDownCallBack=back;
    }
    /**
     * onClickUpOrDown receives the tapped Button (mUp or mDown), so one handler can tell an up
     * vote from a down vote; onClickApprove runs only after the server accepted an answer.
     */
    public interface OnClickUpOrDown{
        public void onClickUpOrDown(View v,AnswerItemInfo item,int pos);
        public void onClickApprove();
    }


    @Override
    public int getCount() {
        return  mItemInfoList==null?0:mItemInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; callers wanting the row's data use getAnswerItemInfo instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder{
        public LinearLayout mExtraLayout;
        public LinearLayout mUpLayout;
        public LinearLayout mDownLayout;
        public LinearLayout mExtraQuestionLayout;
        public LinearLayout mExtraAnswerLayout;
        public CircleImageView mUserImge;
        public ImageView mApproveIcon;
        public Button mApprove;
        public Button mUp;
        public Button mDown;
        public TextView mUserName;
        public TextView mUserTag;
        public TextView mAnswerMessage;
        public TextView mAddQuest;
        public TextView mAddAnswer;
        public TextView mTime;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position captured for the touch listeners, which pass it back through the callback.
        final int pos=position;
        final ViewHolder holder;
        if(convertView==null){
            holder=new ViewHolder();
            // Inflater is fetched only when a new row is built and kept in the field.
            mInflater=LayoutInflater.from(mContext);
            // With a null parent, the layout_* attributes on the item layout's root are not
            // applied from a parent.
            convertView=mInflater.inflate(R.layout.answer_list_item,null);
            holder.mUserImge=(CircleImageView)convertView.findViewById(R.id.user_img);
            holder.mExtraLayout=(LinearLayout)convertView.findViewById(R.id.answer_layout);
            holder.mExtraQuestionLayout=(LinearLayout)convertView.findViewById(R.id.add_question_layout);
            holder.mExtraAnswerLayout=(LinearLayout)convertView.findViewById(R.id.add_answer_layout);
            holder.mUpLayout=(LinearLayout)convertView.findViewById(R.id.answer_up_layout);
            holder.mDownLayout=(LinearLayout)convertView.findViewById(R.id.answer_down_layout);
            holder.mApproveIcon=(ImageView)convertView.findViewById(R.id.accept_icon);
            holder.mUserName=(TextView)convertView.findViewById(R.id.user_name);
            holder.mUserTag=(TextView)convertView.findViewById(R.id.user_tag);
            holder.mTime=(TextView)convertView.findViewById(R.id.answer_time);
            holder.mAddQuest =(TextView)convertView.findViewById(R.id.add_question);
            holder.mAddAnswer=(TextView)convertView.findViewById(R.id.add_answer);
            holder.mAnswerMessage=(TextView)convertView.findViewById(R.id.answer_message);
            holder.mApprove=(Button)convertView.findViewById(R.id.accept_button);
            holder.mUp=(Button)convertView.findViewById(R.id.answer_up_btn);
            holder.mDown=(Button)convertView.findViewById(R.id.answer_down_btn);
            // The buttons only display counts; making them non-clickable lets the touch reach the
            // enclosing up/down layouts, whose listeners do the work.
            holder.mUp.setClickable(false);
            holder.mDown.setClickable(false);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Guards against binding from an empty or missing list.
        if(mItemInfoList!=null&&mItemInfoList.size()>0){
            UserInfo userInfo=UserInfo.getInstance(mContext);
            final AnswerItemInfo item=mItemInfoList.get(position);
            // Status 2 on the question means an answer was accepted. Example: question 2 and this
            // answer 2 shows the icon and no button; question 2 and this answer 1 shows neither.
            if(mQuestInfo.mStatus==2){
                holder.mApprove.setVisibility(View.GONE);
                if(item.mStatus==2){
                    holder.mApproveIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.mApproveIcon.setVisibility(View.GONE);
                }
            }else{
                holder.mApproveIcon.setVisibility(View.GONE);
                // Only the question's author sees the button; the listener is set again on every
                // bind, so a recycled row acts on its current item.
                if(userInfo.userId.equals(mQuestInfo.mUserId)){
                    holder.mApprove.setVisibility(View.VISIBLE);
                    holder.mApprove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If the network check returns 0 or the user is not logged in, the tap
                            // does nothing.
                            if(HttpUtils.checkNetworkInfo(mContext)!=0&&Utils.getUserLogInStatus(mContext)){
                                final GlobalDialog.Maker maker=new GlobalDialog.Maker(mContext, GlobalDialog.STYLE_REMIND_MESSAGE);
                                maker.setRemindMessage("确定已找到满意的答案了吗？");
                                maker.setEnterText("是的");
                                maker.setEnterListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Runs only on the confirm choice; the cancel text has no
                                        // listener, so cancelling changes nothing.
                                        selectAnswer(item);
                                    }
                                });
                                maker.setCancelText("再看看");
                                maker.show();
                            }
                        }
                    });
                }else{
                    holder.mApprove.setVisibility(View.GONE);
                }
            }
            // The fallback image replaces whatever a recycled row showed for its previous user.
            if(item.mAnswerUserImge!=null){
                holder.mUserImge.setImageBitmap(item.mAnswerUserImge);
            }else{
                holder.mUserImge.setImageResource(R.drawable.icon_me_normal);
            }
            // Example: question text "x" with empty answer text shows the block with only the
            // question line; empty question with answer "y" shows only the answer line; both empty
            // hides the whole block.
            if(item.mAddQuest !=null&&item.mAddQuest.length()>0){
                holder.mExtraQuestionLayout.setVisibility(View.VISIBLE);
                holder.mExtraLayout.setVisibility(View.VISIBLE);
                holder.mAddQuest.setText(item.mAddQuest);
                if(item.mAddAnswer!=null&&item.mAddAnswer.length()>0){
                    holder.mExtraAnswerLayout.setVisibility(View.VISIBLE);
                    holder.mAddAnswer.setText(item.mAddAnswer);
                }else{
                    holder.mExtraAnswerLayout.setVisibility(View.GONE);
                }
            }else{
                if(item.mAddAnswer!=null&&item.mAddAnswer.length()>0){
                    holder.mExtraLayout.setVisibility(View.VISIBLE);
                    holder.mExtraQuestionLayout.setVisibility(View.GONE);
                    holder.mExtraAnswerLayout.setVisibility(View.VISIBLE);
                    holder.mAddAnswer.setText(item.mAddAnswer);
                }else{
                    holder.mExtraLayout.setVisibility(View.GONE);
                }
            }
            // Concatenating with "" makes a string; passing the int to setText would be taken as a
            // resource id.
            holder.mUp.setText(""+item.mUpNum);
            holder.mDown.setText(""+item.mDownNum);
            holder.mUserName.setText(item.mAnswerUserName);
            holder.mUserTag.setText(item.mAnswerUserTag);
            holder.mTime.setText(item.mTime);
            holder.mAnswerMessage.setText(item.mAnswerMessage);

            holder.mUp.setVisibility(View.VISIBLE);
            holder.mDown.setVisibility(View.VISIBLE);
            //可点击时候样式
            if(!item.mAnswerUserId.equals(userInfo.userId)&&item.mCanChick){
                holder.mUp.setBackgroundResource(R.drawable.answer_updown_btn_checkup_back);
                Drawable up=mContext.getResources().getDrawable(R.drawable.answer_up_checkup);
                // setCompoundDrawables uses the drawable's own bounds, so without setBounds the
                // icon would draw at zero size.
                up.setBounds(0,0,up.getMinimumWidth(),up.getMinimumHeight());
                holder.mUp.setCompoundDrawables(up,null,null,null);
                // Padding is re-applied after each background change, since a new background can
                // replace the view's padding with its own.
                holder.mUp.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                holder.mUp.setTextColor(mContext.getResources().getColor(R.color.up_down_text_checkup));
                holder.mDown.setBackgroundResource(R.drawable.answer_updown_btn_checkup_back);
                Drawable up1=mContext.getResources().getDrawable(R.drawable.answer_down_checkup);
                up1.setBounds(0, 0, up1.getMinimumWidth(), up1.getMinimumHeight());
                holder.mDown.setCompoundDrawables(up1, null, null, null);
                holder.mDown.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                holder.mDown.setTextColor(mContext.getResources().getColor(R.color.up_down_text_checkup));
                // ACTION_DOWN switches the up button to its pressed look for as long as the finger
                // stays down.
                holder.mUpLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                holder.mUp.setBackgroundResource(R.drawable.answer_updown_btn_checkdown_back);
                                Drawable down= mContext.getResources().getDrawable(R.drawable.answer_up_checkdown);
                                down.setBounds(0,0,down.getMinimumWidth(),down.getMinimumHeight());
                                holder.mUp.setCompoundDrawables(down,null,null,null);
                                holder.mUp.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                                holder.mUp.setTextColor(mContext.getResources().getColor(R.color.setting_item_backgroud));
                                break;
                            // Both UP and CANCEL restore the idle style; only UP, a finished tap,
                            // invokes the vote callback with this row's item and position.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                holder.mUp.setBackgroundResource(R.drawable.answer_updown_btn_checkup_back);
                                Drawable up=mContext.getResources().getDrawable(R.drawable.answer_up_checkup);
                                up.setBounds(0,0,up.getMinimumWidth(),up.getMinimumHeight());
                                holder.mUp.setCompoundDrawables(up,null,null,null);
                                holder.mUp.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                                holder.mUp.setTextColor(mContext.getResources().getColor(R.color.up_down_text_checkup));
                                if(mUpDownCallBack!=null&&event.getAction()==MotionEvent.ACTION_UP)
                                mUpDownCallBack.onClickUpOrDown(holder.mUp,item,pos);
                                break;
                            default:break;
                        }
                        // Consuming every event, ACTION_DOWN included, is what lets this listener
                        // receive the later ACTION_UP or ACTION_CANCEL.
                        return true;
                    }
                });
                // Mirrors the up listener with the down drawables and the mDown button.
                holder.mDownLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                holder.mDown.setBackgroundResource(R.drawable.answer_updown_btn_checkdown_back);
                                Drawable down=mContext.getResources().getDrawable(R.drawable.answer_down_checkdown);
                                down.setBounds(0,0,down.getMinimumWidth(),down.getMinimumHeight());
                                holder.mDown.setCompoundDrawables(down,null,null,null);
                                holder.mDown.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                                holder.mDown.setTextColor(mContext.getResources().getColor(R.color.setting_item_backgroud));
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                holder.mDown.setBackgroundResource(R.drawable.answer_updown_btn_checkup_back);
                                Drawable up=mContext.getResources().getDrawable(R.drawable.answer_down_checkup);
                                up.setBounds(0,0,up.getMinimumWidth(),up.getMinimumHeight());
                                holder.mDown.setCompoundDrawables(up,null,null,null);
                                holder.mDown.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                                holder.mDown.setTextColor(mContext.getResources().getColor(R.color.up_down_text_checkup));
                                // As with the up vote, only a completed tap reaches the callback,
                                // never a cancel.
                                if(mUpDownCallBack!=null&&event.getAction()==MotionEvent.ACTION_UP)
                                    mUpDownCallBack.onClickUpOrDown(holder.mDown,item,pos);
                                break;
                            default:break;
                        }
                        return true;
                    }
                });
                //不可点击时候样式
            }else{
                // A recycled row may still carry the touch listeners of a votable item.
                holder.mUpLayout.setOnTouchListener(null);
                holder.mDownLayout.setOnTouchListener(null);
                // A row that cannot be voted on keeps the pressed-look drawables and colour
                // permanently, so it reads as disabled.
                holder.mUp.setBackgroundResource(R.drawable.answer_updown_btn_checkdown_back);
                Drawable up=mContext.getResources().getDrawable(R.drawable.answer_up_checkdown);
                up.setBounds(0,0,up.getMinimumWidth(),up.getMinimumHeight());
                holder.mUp.setCompoundDrawables(up,null,null,null);
                holder.mUp.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                holder.mUp.setTextColor(mContext.getResources().getColor(R.color.setting_item_backgroud));
                holder.mDown.setBackgroundResource(R.drawable.answer_updown_btn_checkdown_back);
                Drawable down=mContext.getResources().getDrawable(R.drawable.answer_down_checkdown);
                down.setBounds(0,0,down.getMinimumWidth(),down.getMinimumHeight());
                holder.mDown.setCompoundDrawables(down,null,null,null);
                holder.mDown.setPadding((int)mContext.getResources().getDimension(R.dimen.up_down_button_padding),0,0,0);
                holder.mDown.setTextColor(mContext.getResources().getColor(R.color.setting_item_backgroud));
            }
            holder.mAddQuest.setText(item.mAddQuest);

        }
        return convertView;
    }

    //选为最佳答案
    private void selectAnswer(AnswerItemInfo item){
        // Final copy of the item so the response handler can update it.
        final AnswerItemInfo item1=item;
        UserInfo userInfo=UserInfo.getInstance(mContext);
        Map<String,String> paramMap=new HashMap<String,String>();
        // Request carries the API method name, the user's token as sessionKey and the answer's id
        // as replyId.
        paramMap.put("method","jsb.api.acceptReply");
        paramMap.put("sessionKey",userInfo.token);
        paramMap.put("replyId",item.mAnswerId);
        AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Local state changes only when HttpUtils.allowClient accepts the response body;
                // onFailure is empty, so a failed request leaves the row unchanged with no
                // message.
                if(HttpUtils.allowClient(responseBody)){
                    // Setting both statuses to 2 makes the next bind hide the accept button on
                    // every row and show the icon on this one.
                    item1.mStatus=2;
                    mQuestInfo.mStatus=2;
                    if(mUpDownCallBack!=null){
                        mUpDownCallBack.onClickApprove();
                    }
                    // Rebinds all visible rows so the new accepted state appears at once.
                    AnswerListAdapter.this.notifyDataSetChanged();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };
        // The post runs asynchronously, so the UI changes above happen later, inside onSuccess.
        HttpUtils.asyncHttpClientPost(paramMap,responseHandler);
    }

}

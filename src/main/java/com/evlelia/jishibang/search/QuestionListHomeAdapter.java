/*
 * Adapts a list of questions to a ListView with two row layouts. Questions whose reward type is 1
 * get the plain row; every other type gets the reward row. Each row caches its views in a
 * ViewHolder kept as the view's tag, and getQuestionItemId maps a tapped position back to the
 * question's id.
 */
package com.evlelia.jishibang.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.Question;
import com.evlelia.jishibang.utils.CircleImageView;
import com.evlelia.jishibang.utils.LoadPictrue;

import java.util.List;

public class QuestionListHomeAdapter extends BaseAdapter {
	private Context mContext;
	private List<Question> mQuestionInfos = null;
	private LayoutInflater mInflater;
	
	private static final int NORMAL_TYPE = 0;	  //普通问题
	private static final int REWARD_TYPE = 1;	  //悬赏问题

	/**
	 * Stores the caller's list reference without copying it, so later changes to that list show up
	 * in the adapter.
	 */
	public void updateHomeListCarInfo(List<Question> mQuestionInfos) {
		this.mQuestionInfos = mQuestionInfos;
	}
	
	/**
	 * Leaves the list null, so getCount reports 0 until updateHomeListCarInfo supplies one.
	 */
	public QuestionListHomeAdapter(Context context,int num) {
		mContext = context;
	}

	public QuestionListHomeAdapter(Context context, List<Question> mQuestionInfos) {
		mContext = context;
		this.mQuestionInfos = mQuestionInfos;
	}
	
	/**
	 * 获得点击的问题id
	 * @param position 点击的item的位置
	 * @return 点击的item对应问题的id
	 */
	public String getQuestionItemId(int position) {
		return mQuestionInfos.get(position).getObjectId();
	}

	@Override
	public int getCount() {
		// A null or empty list both give 0 rows.
		return (mQuestionInfos!=null && !mQuestionInfos.isEmpty()) ? mQuestionInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 maps to the plain layout (view type 0); any other type, for example 2, maps to
		// the reward layout (view type 1).
		return 1 == mQuestionInfos.get(position).getRewardType()? NORMAL_TYPE: REWARD_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		final int type = getItemViewType(position);

		if (convertView == null) {
			holder = new ViewHolder();
			mInflater = LayoutInflater.from(mContext);
			switch (type) {
			case NORMAL_TYPE:
				convertView = mInflater.inflate(R.layout.question_list_item, null);
				holder.createTime = (TextView) convertView.findViewById(R.id.question_createTime_text);
				holder.description = (TextView) convertView.findViewById(R.id.question_description_text);
				holder.userName = (TextView) convertView.findViewById(R.id.question_userName_text);
				holder.userImage = (CircleImageView) convertView.findViewById(R.id.question_user_image);
				break;
			case REWARD_TYPE:
				convertView = mInflater.inflate(R.layout.question_list_reward_item, null);
				holder.rewardValue = (TextView) convertView.findViewById(R.id.question_reward_text);
				holder.createTime = (TextView) convertView.findViewById(R.id.question_createTime_text);
				holder.description = (TextView) convertView.findViewById(R.id.question_description_text);
				holder.userName = (TextView) convertView.findViewById(R.id.question_userName_text);
				holder.userImage = (CircleImageView) convertView.findViewById(R.id.question_user_image);
				break;
			}
			// Because getViewTypeCount returns 2, a recycled view always comes from the same
			// layout type, so the stored holder matches its fields.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Question question = mQuestionInfos.get(position);
		holder.createTime.setText(question.getCreateTime());
		holder.userName.setText(question.getUserName());
		holder.description.setText(question.getDescription());
		// The avatar is requested again each time a row is bound, including when the row is
		// recycled.
		new LoadPictrue().getPicture(question.getUserImage(), holder.userImage);
		// Only type 2 writes the reward text. That type maps to the reward layout, which is the
		// only one that sets rewardValue.
		if (question.getRewardType() == 2) {
			holder.rewardValue.setText(question.getReward() + "积分");
		}
		return convertView;
	}

	class ViewHolder {
		public TextView createTime;
		public TextView description;
		public TextView rewardValue;
		public TextView userName;
		// 用户照片
		public CircleImageView userImage;
	}
}

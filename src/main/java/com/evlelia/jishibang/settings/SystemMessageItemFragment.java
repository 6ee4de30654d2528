/*
 * Displays one system message. It reads a title, content and date from the fragment arguments into
 * three text views, titles the host action bar and hides the bottom radio group. The bundle needs
 * the keys messageTitle, messageContent and messageDate; a missing key gives null, which leaves
 * that text view empty.
 */
package com.evlelia.jishibang.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;

public class SystemMessageItemFragment extends Fragment{
	private MechanicalEngineerHelperActivity mActivity;
	private Context mContext;
	
	@Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.system_message_show_fragment, container, false);
		mContext = getActivity();
		mActivity = (MechanicalEngineerHelperActivity) getActivity();

		setupActionBar();
		initRadioGroup();
		initData(view);
		return view;
	}

	private void initData(View view) {
		TextView mTitle = (TextView) view.findViewById(R.id.system_message_title);
		TextView mContent = (TextView) view.findViewById(R.id.system_message_content_text);
		TextView mDate = (TextView) view.findViewById(R.id.system_message_date);
		// getArguments returns null for a fragment created without a bundle, and this line would
		// then throw, so callers must always supply one.
		mTitle.setText(getArguments().getString("messageTitle"));
		mContent.setText(getArguments().getString("messageContent"));
		mDate.setText(getArguments().getString("messageDate"));
	}

	private void setupActionBar() {
		mActivity.setActionBarStyle(1005);
		mActivity.setActionBarCustomTitle(R.string.fragment_system_message);
	}
	
	private void initRadioGroup() {
		mActivity.setBottomRadioGroupVisible(this, false , false);
	}
}

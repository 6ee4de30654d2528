/*
 * Shows the registration screen inside the host activity. It sets the action bar to a style with a
 * message button labelled with the welcome register text and no custom title, hides the bottom
 * radio group and makes this fragment the button's listener. Tapping that button hands navigation
 * back to the activity's onBackPressed.
 */
package com.evlelia.jishibang.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.utils.BackHandledFragment;

public class SettingsRegisterFragment extends BackHandledFragment implements View.OnClickListener{
	
	private MechanicalEngineerHelperActivity mContext;
	
	@Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {		
		
		mContext = (MechanicalEngineerHelperActivity)getActivity();	
		setupActionBar();		
		initRadioGroup();
		return inflater.inflate( R.layout.settings_register_fragment, container, false );
	}
	
	private void setupActionBar() {
		mContext.setActionBarStyle(1006);
		mContext.setActionBarMessageText(R.string.welcome_register);
		// Passes -1 where a title string resource id would go.
		mContext.setActionBarCustomTitle(-1);
		mContext.setActionBarMessageListener(this);
	}
	
	private void initRadioGroup() {
		mContext.setBottomRadioGroupVisible(this, false , false);
	}
	
	

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		mContext.onBackPressed();
		
	}
}

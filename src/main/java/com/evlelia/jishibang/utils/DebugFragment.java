/*
 * Debug screen inside MechanicalEngineerHelperActivity that shows stored flags as check boxes and
 * writes them back when the user presses back. onCreateView inflates the layout, wires a button
 * that opens RegisterOrLoginActivity, sets the action bar and hides the bottom radio group. Each
 * onResume then reloads the boxes from shared preferences, and onBackPressed saves them. The
 * first-use, need-update and must-update boxes are written back, while the login box only reflects
 * the stored login status.
 */
package com.evlelia.jishibang.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.RegisterOrLoginActivity;
import com.evlelia.jishibang.registerorlogin.ForgetPasswordFragment;
import com.evlelia.jishibang.registerorlogin.RegisterFragment;
import com.evlelia.jishibang.registerorlogin.RegisterUserInfoFragment;

import java.util.ArrayList;

public class DebugFragment extends BackHandledFragment{
    private View mView;
    private MechanicalEngineerHelperActivity mContext;
    private boolean mIsFirstIn = false;
    private boolean mIsLogIn = false;
    private CheckBox mFristUse, mLogIn,mNeedUpData,mMustUpData;
    private boolean mDoNeedUpData=false;
    private boolean mDoMustUpData=false;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.debug_fragment, container, false);
        // Casts the host activity, so attaching this fragment to any other activity throws
        // ClassCastException; the action-bar and bottom-bar calls depend on this reference.
        mContext = (MechanicalEngineerHelperActivity) getActivity();
        Button gotofragment = (Button) mView.findViewById(R.id.goto_fragment);
        gotofragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext,RegisterOrLoginActivity.class);
                startActivity(intent);
            }
        });
        setupActionBar();
        initBottomRadioGroup();
        return mView;
    }

    private void setupActionBar() {
        // 设置上方标题栏的style
        mContext.setActionBarStyle(1005);
        // 设置actionbar的标题
        mContext.setActionBarCustomTitle(R.string.app_debug);
    }
    private void initBottomRadioGroup() {
        // Asks the activity to hide its bottom radio group while this screen is shown.
        mContext.setBottomRadioGroupVisible(this, false);
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so the boxes match preferences changed while the fragment was
        // away.
        init();
        super.onResume();
    }

    private void init() {
        mFristUse = (CheckBox) mView.findViewById(R.id.frist_use);
        mLogIn = (CheckBox) mView.findViewById(R.id.login);
        mNeedUpData=(CheckBox)mView.findViewById(R.id.need_updata);
        mMustUpData=(CheckBox)mView.findViewById(R.id.must_updata);
        // first_pref reads as true when unset, and both update flags read as false.
        mIsFirstIn = Utils.getBooleanSharedPreferences(mContext, "first_pref",true);
        mIsLogIn = Utils.getUserLogInStatus(mContext);
        mDoNeedUpData = Utils.getBooleanSharedPreferences(mContext, "need_updata",false);
        mDoMustUpData= Utils.getBooleanSharedPreferences(mContext, "must_updata",false);
        mFristUse.setChecked(mIsFirstIn);
        mLogIn.setChecked(mIsLogIn);
        mNeedUpData.setChecked(mDoNeedUpData);
        mMustUpData.setChecked(mDoMustUpData);
    }
    private void doSave() {
        mIsFirstIn = mFristUse.isChecked();
        mIsLogIn = mLogIn.isChecked();
        mDoNeedUpData=mNeedUpData.isChecked();
        mDoMustUpData=mMustUpData.isChecked();
        // Writes under the same keys init reads, so the next resume shows these values.
        Utils.setBooleanSharedPreferences(mContext, "first_pref", mIsFirstIn);
        Utils.setBooleanSharedPreferences(mContext, "need_updata", mDoNeedUpData);
        Utils.setBooleanSharedPreferences(mContext,"must_updata",mDoMustUpData);
    }
    @Override
    public boolean onBackPressed() {
        // doSave is called only from here, so toggles are kept only when the screen is left with
        // back.
        doSave();
        return false;
    }
    private ArrayList<String> getFragmentList(){
        // Fully qualified names of three registration fragments, the same form FragmentMapManager
        // uses as tags.
        ArrayList<String> fragmentList=new ArrayList<>();
        fragmentList.add(RegisterFragment.class.getName());
        fragmentList.add(RegisterUserInfoFragment.class.getName());
        fragmentList.add(ForgetPasswordFragment.class.getName());
        return fragmentList;
    }




}

/*
 * Shows a small menu popup whose layout is chosen by the mode: 0 gives the home-list layout with
 * two buttons, 1 the document-list layout with one. The constructor dims the fragment's activity
 * window to 0.7 alpha and dismiss sets it back to 1, so the fragment must stay attached between
 * the two.
 */
package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.evlelia.jishibang.R;

/**
 * 创建一个PopupWindow显示dialog Menu
 */
public class TitleVerticalPopWindow extends PopupWindow{
    private Context mContext = null;
    //  模式
    private int moden = 0;
    //  根视图
    private View mRootView;
    //  fragment引用
    private Fragment fragment;

    public TitleVerticalPopWindow(Context context, int moden, Fragment fragment) {
        super(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mContext = context;
        this.fragment = fragment;
        // Any other mode leaves the root view null, so the window gets no content and
        // setButtonClickListener wires nothing.
        this.moden = moden;

        switch(moden){
            case 0:
                mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_homelist_view, null);
                break;
            case 1:
                mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_documentlist_view, null);
                break;
            default:
                break;
        }

        setContentView(mRootView);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable, even an empty one, is what lets outside touches close the window
        // together with setOutsideTouchable on older platforms.
        setBackgroundDrawable(new BitmapDrawable());

        WindowManager.LayoutParams params = fragment.getActivity().getWindow().getAttributes();
        params.alpha = 0.7f;
        fragment.getActivity().getWindow().setAttributes(params);

    }

    /**
     * 按键监听
     * @param listener
     */
    public void setButtonClickListener(View.OnClickListener listener){
        // Wires only the buttons the mode's layout holds, looking them up in the root view
        // inflated by the constructor.
        switch(moden){
            case 0:{
                Button paipaiBtn = (Button) mRootView.findViewById(R.id.paipai_btn);
                Button askBtn = (Button) mRootView.findViewById(R.id.ask_btn);
                paipaiBtn.setOnClickListener(listener);
                askBtn.setOnClickListener(listener);
                break;
            }
            case 1:{
                Button paipaiBtn = (Button) mRootView.findViewById(R.id.paipai_btn);
                paipaiBtn.setOnClickListener(listener);
                break;
            }
        }
    }

    public void dismiss(){
        super.dismiss();
        // Restores full opacity after the window closes, undoing the constructor's dimming.
        WindowManager.LayoutParams params = fragment.getActivity().getWindow().getAttributes();
        params.alpha = 1f;
        fragment.getActivity().getWindow().setAttributes(params);

    }
}

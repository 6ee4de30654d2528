/*
 * Shows a full-height drop-down menu of four buttons under the action bar, sliding its inner
 * layout in from above and back out before the window really closes. showAsDropDown starts the
 * enter slide and swaps the controlling button's right-hand arrow to the up image. dismiss only
 * starts the exit slide; its end listener calls dodismiss, which restores the down arrow and
 * closes the window. setButtonClickListener hands one listener to the four buttons and the root
 * layout. A blurred screenshot of the screen below the bars can be placed behind the menu through
 * getShot and blurBitmap.
 */
package com.evlelia.jishibang.homelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evlelia.jishibang.R;

/**
 * 创建一个PopupWindow显示菜单
 */
public class TitleHorizontalPopWindow extends PopupWindow{
    /**
     * Holds the Context passed in; the constructor, the blur runnable and getShot all cast it to
     * Activity, so it must be one.
     */
    private Context mContext = null;

//  按键资源
    private Button	mMaintenancebtn;    //维修资料
    private Button	mDiagrambtn;    //电路图
    private Button	mProcessbtn;	//工艺
    private Button	mCasebtn;       //案例
    private View	mRootView;
    private LinearLayout mRootLayout;
    private LinearLayout mLayout;
    private Button mContrbtn = null;
    private FrameLayout mBlurLayout;
    private View mBlurview;


//	动画
    private TranslateAnimation enteranim;
    private TranslateAnimation outanim;
    /**
     * Arrow last put on the controlling button; a fresh up or down image is loaded into it on each
     * show and close.
     */
    private Drawable mButtonImg;
//  控制背景虚化
    private boolean BlurBackground = false;

    //	消息内容
    private static final int	DISMISS_MSG	= 0;

    /**
     * Main-thread handler whose only use here is posting startblur; handleMessage adds nothing to
     * the default.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Posted rather than run inline, so the screenshot is taken on a later pass of the message
     * loop after the constructor has returned; it puts the blurred capture behind the menu and
     * then reveals the blur layer.
     */
    private Runnable startblur = new Runnable() {
        @Override
        public void run() {
            Drawable bd = new BitmapDrawable(mContext.getResources(), getShot((Activity)mContext));
            mBlurview.setBackground(bd);
            mBlurLayout.setVisibility(View.VISIBLE);
        }
    };

    public TitleHorizontalPopWindow(Context context) {
        super(context);
        mContext = context;
        initAnim();
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.horizonta_title_popwin_layout, null);
        mLayout = (LinearLayout) mRootView.findViewById(R.id.horizonta_title_layout);
        mBlurLayout = (FrameLayout)mRootView.findViewById(R.id.blur_layout);
        mBlurview = mRootView.findViewById(R.id.blur_view);
        // The blur layer starts hidden and is shown only by startblur.
        mBlurLayout.setVisibility(View.GONE);
        setContentView(mRootView);
        // The window is as wide as the action bar's custom view, so that view must already be laid
        // out, or the width comes out as zero.
        int width = ((Activity)mContext).getActionBar().getCustomView().getWidth();
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Dims the rest of the window with black at alpha 0xb3, about 70 percent opaque.
        ColorDrawable dw = new ColorDrawable(0xb3000000);
        setBackgroundDrawable(dw);
        if(BlurBackground){
            mHandler.post(startblur);
        }

        setAnimationStyle(R.style.popwin_anim_style);
    }

//    父控件引用
    public void setControllButton(Button b){
        mContrbtn = b;
    }

    //动画销毁事件
    public void dismiss(){
        // Does not close the window itself; the exit animation's end listener calls dodismiss,
        // which does. PopupWindow closes itself through dismiss() on outside touches and the back
        // key, so those also slide out.
        mLayout.startAnimation(outanim);
    }

    /**
     * 按键监听
     * @param listener
     */
    public void setButtonClickListener(View.OnClickListener listener){
        // The root layout gets the same listener as the buttons, so a tap around the buttons also
        // reaches the caller, who tells them apart by view id.
        mRootLayout = (LinearLayout)mRootView.findViewById(R.id.root_layout);
        mMaintenancebtn = (Button) mRootView.findViewById(R.id.horizonta_popwindow_maintenance);
        mDiagrambtn = (Button) mRootView.findViewById(R.id.horizonta_popwindow_diagram);
        mProcessbtn = (Button) mRootView.findViewById(R.id.horizonta_popwindow_process);
        mCasebtn = (Button) mRootView.findViewById(R.id.horizonta_popwindow_case);
        mRootLayout.setOnClickListener(listener);
        mMaintenancebtn.setOnClickListener(listener);
        mDiagrambtn.setOnClickListener(listener);
        mProcessbtn.setOnClickListener(listener);
        mCasebtn.setOnClickListener(listener);
    }

    public void setBlurBackgroundEnabled(boolean blur){
        BlurBackground = blur;
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        // Visibility is set back here because the exit animation leaves the layout GONE.
        mLayout.setVisibility(View.VISIBLE);
        mLayout.startAnimation(enteranim);


        // The controlling button must already have a right compound drawable (index 2); its
        // minimum size becomes the bounds of the up arrow, so the button's layout does not change.
        mButtonImg = mContext.getResources().getDrawable(R.drawable.arrow_up);
        if(mContrbtn != null){
            Drawable[] bgimg = mContrbtn.getCompoundDrawables();
            mButtonImg.setBounds(0, 0, bgimg[2].getMinimumWidth(), bgimg[2].getMinimumHeight());
            mContrbtn.setCompoundDrawables(null, null, mButtonImg, null);
        }


    }

    private  void initAnim(){
        // Slides the menu from one of its own heights above its place (Y from -1 to 0 relative to
        // itself) down into place in 200 ms.
        enteranim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        enteranim.setDuration(200);
        enteranim.setFillAfter(true);
        enteranim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation leaves the layout drawn at its real place
                // instead of held by fill-after.
                mLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Reverse slide, Y from 0 to -1 of its own height, so the menu leaves the way it came.
        outanim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        outanim.setDuration(200);
        outanim.setFillAfter(true);
        outanim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayout.setVisibility(View.GONE); //这里才是真正退出PopupWindow
                mLayout.clearAnimation();
                // The window closes only after the slide has ended, so the exit stays visible.
                dodismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    //非动画退出PopupWindow
    public void dodismiss(){
        // Closes at once, without the slide: restores the down arrow with bounds copied as in
        // showAsDropDown, then calls PopupWindow.dismiss directly, because this class's dismiss
        // would start the animation again.
        mButtonImg = mContext.getResources().getDrawable(R.drawable.arrow_down);
        if(mContrbtn != null){
            Drawable[] bgimg = mContrbtn.getCompoundDrawables();
            mButtonImg.setBounds(0, 0, bgimg[2].getMinimumWidth(), bgimg[2].getMinimumHeight());
            mContrbtn.setCompoundDrawables(null, null, mButtonImg, null);
        }
        super.dismiss();
    }

    //获得屏幕截图
    private Bitmap getShot(Activity activity){
        //获取窗口的DecorView
        View view = activity.getWindow().getDecorView();
        //允许当前窗口保存缓存信息
        view.buildDrawingCache();
        //获取状态栏高度
        Rect rect = new Rect();
        // The top of the visible frame is taken as the status bar height.
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeights = rect.top;

        //获取屏幕宽和高
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //需要减去标题栏
        int actionbar = (int)mContext.getResources().getDimension(R.dimen.action_bar_default_height);
        int topwin = (int)mContext.getResources().getDimension(R.dimen.top_popwin_default_height);
        // Example: on a 1080x1920 screen with a 60 px status bar and bars of 144 + 120 = 264 px,
        // the crop starts at y 324 with height 1920 - 60 - 264 = 1596, so it ends exactly at the
        // screen bottom.
        int topoffset = actionbar + topwin;
        int widths;
        int heights;
        widths = dm.widthPixels;
        heights = dm.heightPixels - statusBarHeights - topoffset;

        view.setDrawingCacheEnabled(true);
        // The crop must fit inside the drawing cache bitmap, or createBitmap throws; only the
        // cropped part is blurred.
        Bitmap bmp = blurBitmap(Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeights + topoffset,
                widths, heights));
        // 释放资源
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * 模糊图像
     * @param bitmap
     * @return
     */
    public  Bitmap blurBitmap(Bitmap bitmap){
        // Output has the input's size in ARGB_8888, which matches the four-byte U8_4 element the
        // blur script is created with.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //创建RenderScript
        RenderScript rs = RenderScript.create(mContext);
        //创建模糊脚本和Allocation
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        blurScript.setRadius(25.f);
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);
        allOut.copyTo(outBitmap);
        // The input bitmap is recycled here, so callers must not use it after this returns; only
        // the new output survives.
        bitmap.recycle();
        //销毁RenderScript
        rs.destroy();
        return outBitmap;
    }
}

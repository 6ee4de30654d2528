/*
 * Lays out a list of hot words as clickable text views in rows of horizontal LinearLayouts inside
 * a caller's ViewGroup. The text of a clicked word is reported through MyOnClickListener. The
 * two-argument constructor supplies the context and words, and initTextView must come after it to
 * build the views. setMyOnClickListener may be called before or after, because the shared click
 * listener reads the current listener at click time.
 */
package com.evlelia.jishibang.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlelia.jishibang.R;

import java.util.ArrayList;
import java.util.List;

public class CarPartAndHotKey {

    private Context mContext;
    private List<String> hotkeys;
    private List<TextView> mTextViews = new ArrayList<TextView>();
    /**
     * Total characters of all words, used to estimate how many rows to create.
     */
    private int mTextCount = 0;
    /**
     * Characters counted into the row being filled; set back to 0 when a row is closed.
     */
    private int mLineLayoutCurrent = 0;
    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener has been set.
            if (mOnClickListener != null) {
                TextView tv = (TextView) v;
                mOnClickListener.click(tv.getText().toString());
            }
        }
    };
    /**
     * 热词点击回调接口
     */
    public interface MyOnClickListener {
        public void click(String string);
    }
    private MyOnClickListener mOnClickListener = null;

    public CarPartAndHotKey() {
    }

    public CarPartAndHotKey(Context context, List<String> textNames) {
        this.mContext = context;
        this.hotkeys = textNames;
    }

    public void initTextView(ViewGroup mLayout) {
        for (int i = 0; i < hotkeys.size(); i++) {
            TextView tv = newText(i);
            mTextViews.add(tv);
            mTextCount += tv.getText().length();
        }
        // Rows to create are total characters divided by 12, plus 2; e.g. 30 characters gives
        // 30/12 + 2 = 4 rows, and rows that receive no words are still added.
        int count = mTextCount / 12 + 2;
        int textPosition = 0;
        for (int i = 0; i < count; i++) {
            LinearLayout mNewLayout = newLinearLayout();
            // Each row starts at the first word not yet placed and adds words while the running
            // count stays under 12 and the row holds fewer than 4; with lengths 4, 4, 4 the first
            // two fit (4, 8) and the third reaches 12, closing the row.
            for (int j = textPosition; j < hotkeys.size(); j++) {
                mLineLayoutCurrent = mLineLayoutCurrent + mTextViews.get(j).getText().length();
                if (mLineLayoutCurrent < 12 && mNewLayout.getChildCount() < 4) {
                    mNewLayout.addView(mTextViews.get(j));
                    textPosition = j + 1;
                } else {
                    // The word that did not fit is not placed here; the next row starts with it.
                    textPosition = j;
                    mLineLayoutCurrent = 0;
                    break;
                }
            }
            mLayout.addView(mNewLayout);
        }
    }

    private LinearLayout newLinearLayout() {
        LinearLayout mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are set as raw pixel values.
        llp.topMargin = 39;
        llp.rightMargin = 45;
        mLayout.setLayoutParams(llp);
        return mLayout;
    }

    private TextView newText(int position) {
        TextView tv = new TextView(mContext);
        tv.setTextColor(mContext.getResources().getColor(R.color.search_hot_key));
        tv.setBackgroundResource(R.drawable.shape_hot_key);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(hotkeys.get(position));
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spaces words apart within a row, in pixels like the row margins.
        tvlp.leftMargin = 60;
        tv.setLayoutParams(tvlp);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(ocl);

        return tv;
    }
    public void setMyOnClickListener(MyOnClickListener myOnClickListener) {
        mOnClickListener = myOnClickListener;
    }
}

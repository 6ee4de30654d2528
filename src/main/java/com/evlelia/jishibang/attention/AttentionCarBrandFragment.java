/*
 * Shows a letter-grouped list of cars beside a side index bar. onCreateView styles the host
 * activity's action bar, hides its bottom radio group, fills the shared cars list and then binds
 * the adapter and both listeners. The adapter draws each row and shows the letter header only on
 * the first row of each letter. Picking a letter on the index bar shows that letter in a large
 * text view for one second and scrolls to the first car with that letter. Tapping a row toasts the
 * car's name.
 */
package com.evlelia.jishibang.attention;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelia.jishibang.CustomFastIndexBar;
import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.Car;
import com.evlelia.jishibang.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AttentionCarBrandFragment extends Fragment {

    private MechanicalEngineerHelperActivity mActivity;
    private View mView;

    private Context mContext;
    private ListView mListView;

    List<Car> cars = new ArrayList<Car>();

    private CustomFastIndexBar fib;

    private TextView mTextView;
    /**
     * Static, so one Handler is shared by every instance of this fragment; onCharSelected posts
     * and cancels dismissBtRunnable through it.
     */
    private static Handler handler= new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_attention_brand, container, false);

        // The host must be a MechanicalEngineerHelperActivity or this cast throws; setupActionBar
        // and initBottomRadioGroup both depend on mActivity, so it is set before they run.
        mActivity = (MechanicalEngineerHelperActivity) getActivity();
        mContext = getActivity();

        setupActionBar();

        initBottomRadioGroup();

        fib = (CustomFastIndexBar) mView.findViewById(R.id.fib);

        mListView = (ListView) mView.findViewById(R.id.lv_cars_type);
        mTextView = (TextView) mView.findViewById(R.id.big_tv);
        // cars must be filled before setAdapter, because getCount and getView read it directly.
        initCars();

        mListView.setAdapter(mAdapter);
        fib.setOnCharSelectedListener(ocsl);
        mListView.setOnItemClickListener(oicl);

        /**
         * 默认焦点是在第一项
         */
        mListView.setSelection(0);

        return mView;
    }

    /**
     * Fills cars afresh with 60 cars in six groups of ten: "a0" to "a9" under 'A', through "f0" to
     * "f9" under 'F', so a view made again shows each car once. The header logic in getView and the
     * lookup in onCharSelected both need cars of one letter to stay next to each other.
     */
    private void initCars() {
        cars.clear();
        for (int i = 0; i < 10; i++) {
            Car car = new Car("a"+i, 'A');
            cars.add(car);
        }
        for (int i = 0; i < 10; i++) {
            Car car = new Car("b"+i, 'B');
            cars.add(car);
        }
        for (int i = 0; i < 10; i++) {
            Car car = new Car("c"+i, 'C');
            cars.add(car);
        }
        for (int i = 0; i < 10; i++) {
            Car car = new Car("d"+i, 'D');
            cars.add(car);
        }
        for (int i = 0; i < 10; i++) {
            Car car = new Car("e"+i, 'E');
            cars.add(car);
        }
        for (int i = 0; i < 10; i++) {
            Car car = new Car("f"+i, 'F');
            cars.add(car);
        }
    }

    private void setupActionBar() {
        // Style code 1005 is the same one the series and type fragments pass.
        mActivity.setActionBarStyle(1005);
        mActivity.setActionBarCustomTitle(R.string.fragment_attention_brand);
    }

    private void initBottomRadioGroup() {
        mActivity.setBottomRadioGroupVisible(this, false);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Hides the big letter view; onCharSelected schedules it one second after the latest pick.
     */
    Runnable dismissBtRunnable = new Runnable () {
        @Override
        public void run() {
            mTextView.setVisibility(View.GONE);
        }
    };

    /**
     * ListView的适配器
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        // getItemId gives 0 and getItem gives null for every row; getView and the click listener
        // read cars by position instead.
        @Override
        public long getItemId(int arg0) { return 0; }

        @Override
        public Object getItem(int arg0) { return null; }

        @Override
        public int getCount() {
            return cars.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.car_select_item, null);
                /** 创建 ViewHolder */
                new ViewHolder(convertView);
            }
            Car single = cars.get(position);
            /** 获得 ViewHolder */
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.mFirstLetter.setText("" + single.getFirstName());
            vh.mCarName.setText(single.getName());
            // Visibility is set on every branch because a recycled row may still hold GONE from an
            // earlier position. Example: position 10 is "b0" with 'B' after "a9" with 'A', so its
            // letter shows; position 11 is "b1", also 'B', so its letter is hidden.
            if (position !=0) {
                if (single.getFirstName() == cars.get(position - 1).getFirstName()) {
                    vh.mFirstLetter.setVisibility(View.GONE);
                } else {
                    vh.mFirstLetter.setVisibility(View.VISIBLE);
                }
            } else {
                vh.mFirstLetter.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    };

    /**
     * 列表项的item点击事件
     */
    private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener(){
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            Utils.toast(mContext, cars.get(position).getName());
        }
    };

    /**
     * CustomFastIndexBar的字母选择事件
     */
    CustomFastIndexBar.OnCharSelectedListener ocsl = new CustomFastIndexBar.OnCharSelectedListener() {
        @Override
        public void onCharSelected(char c) {
            mTextView.setText(""+c);
            mTextView.setVisibility(View.VISIBLE);
            // Removing the pending runnable before posting restarts the timer: picking B and then
            // C half a second later hides the letter one second after C, not after B.
            handler.removeCallbacks(dismissBtRunnable);
            handler.postDelayed(dismissBtRunnable, 1000);
            // Linear scan for the first car with the picked letter; a letter with no cars still
            // shows the big letter but leaves the list where it is.
            for (int i = 0; i < cars.size(); i++) {
                if(cars.get(i).getFirstName() == c) {
                    mListView.setSelection(i);
                    break;
                }
            }
        }
    };

    /**
     * 缓存列表项的子视图
     */
    static class ViewHolder {
        View convertView;
        TextView mFirstLetter, mCarName;
        ImageView mIv;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            mFirstLetter = (TextView) this.convertView.findViewById(R.id.tv_letter);
            mCarName = (TextView) this.convertView.findViewById(R.id.tv_car);
            mIv = (ImageView) this.convertView.findViewById(R.id.img_car);
            convertView.setTag(this);
        }
    }
}

/*
 * Shows a list of type rows from a fixed set of ten cars. onCreateView sets action-bar style 1005
 * with the type title, hides the bottom radio group, fills cars with "a0" to "a9" under 'A', and
 * then binds the adapter and click listener. Each row shows one car's name, and a tap toasts that
 * name.
 */
package com.evlelia.jishibang.attention;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelia.jishibang.MechanicalEngineerHelperActivity;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.Car;
import com.evlelia.jishibang.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AttentionCarTypeFragment extends Fragment {

    private MechanicalEngineerHelperActivity mActivity;
    private View mView;

    private Context mContext;
    private ListView mListView;

    /**
     * Stays null until initCars, which onCreateView calls before setAdapter because getCount reads
     * this list.
     */
    private List<Car> cars;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_attention_type, container, false);

        // Throws if the host activity is not a MechanicalEngineerHelperActivity; setupActionBar
        // needs mActivity.
        mActivity = (MechanicalEngineerHelperActivity) getActivity();
        mContext = getActivity();

        setupActionBar();

        initBottomRadioGroup();

        mListView = (ListView) mView.findViewById(R.id.lv_cars_type);
        initCars();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(oicl);
        return mView;
    }

    private void initCars() {
        // Built fresh on each onCreateView, so creating the view again does not double the rows.
        cars = new ArrayList<Car>();
        for (int i = 0; i < 10; i++) {
            Car car = new Car("a"+i, 'A');
            cars.add(car);
        }
    }

    private void setupActionBar() {
        mActivity.setActionBarStyle(1005);
        mActivity.setActionBarCustomTitle(R.string.fragment_attention_type);
    }

    private void initBottomRadioGroup() {
        mActivity.setBottomRadioGroupVisible(this, false);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * getItem returns null and getItemId returns 0 whatever the position; getView and the click
     * listener take cars by position.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public int getCount() {
            return cars.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.attention_car_item, null);
                // The new holder stores itself as the row's tag; getView reads it back here and on
                // every reuse of the row.
                new ViewHolder(convertView);
            }
            Car single = cars.get(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.mCarSeriesName.setText(single.getName());
            return convertView;
        }

    };

    private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
        public void onItemClick(android.widget.AdapterView<?> parent,
                                android.view.View view, int position, long id) {

            // position maps straight onto cars because the list has no header rows.
            Utils.toast(mContext, cars.get(position).getName());
        };
    };

    /**
     * Keeps the row's name and image views so a reused row needs no new lookups.
     */
    static class ViewHolder {
        View convertView;
        TextView mCarSeriesName;
        ImageView mImageView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            mCarSeriesName = (TextView) this.convertView
                    .findViewById(R.id.tv_car);
            mImageView = (ImageView) this.convertView
                    .findViewById(R.id.img_car);
            convertView.setTag(this);
        }
    }
}

/*
 * Backs a car-brand list view from a map of brand code to brand name. The map is copied into two
 * parallel lists, so position i holds the code and the name of the same entry. setCarBranMap
 * rebuilds the lists and posts a message to the handler, which calls notifyDataSetChanged. The
 * constructors call setCarBranMap, and so does doFinish when CarInfo reports success in mode 0.
 * getView draws each row with a first-letter header, a logo looked up by code through CarInfo and
 * the name, then changes visibility by the mode value; remove drops one entry from the map and
 * both lists together.
 */
package com.evlelia.jishibang.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evlelia.jishibang.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarListAdapter extends BaseAdapter implements SectionIndexer,CarInfo.onFinishCallBack {
    /**
     * Source map from brand code to brand name; setCarBranMap replaces it as a whole, and remove
     * edits it in place.
     */
    private Map<String, String> carmap = null;
    /**
     * Codes in the map's iteration order; getView, the section methods and remove index into it,
     * so it must keep the same length and order as namelist.
     */
    private List<String> codelist = null;
    private List<String> namelist = null;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Display mode set by the caller: 0 is the full list, 1 and 2 show only names, and 1030 to
     * 1032 set header and delete-icon visibility; doFinish reloads only in mode 0.
     */
    private int moden = -1;
    private boolean flagDeleteState = false;
    private CarInfo carinfo;
    //汽车品牌，用一个map<String,String>
    //String        String
    //品牌代码                 品牌名字
    //String代表为code     String为name

    public CarListAdapter(Context context, Map<String, String> carListMap) {
        mContext = context;
        carinfo = CarInfo.getInstance(mContext);

        // Registers this adapter as CarInfo's finish callback, so CarInfo can call doFinish with
        // the result.
        this.carinfo.setOnFinishCallBack(this);
        this.moden=0;
        carmap = carListMap;
        // Fills codelist and namelist; a null or empty map leaves both null, so getCount returns
        // 0.
        setCarBranMap(carmap);
    }

    public CarListAdapter(Context context, Map<String, String> carListMap,int moden) {
        mContext = context;
        carinfo = CarInfo.getInstance(mContext);
        this.carinfo.setOnFinishCallBack(this);
        this.moden=moden;
        carmap = carListMap;
        setCarBranMap(carmap);
    }

    public boolean isFlag() {
        return flagDeleteState;
    }

    public void setFlag(boolean flag) {
        this.flagDeleteState = flag;
    }


    public void setModen(int moden) {
        this.moden = moden;
    }

    /**
     * 当列表需要更新数据时调用此函数来更新数据，不用重新new adapter
     *
     * @param carListMap ：品牌名字表，用一个map<String,String>
     *                   <p/>
     *                   String
     *                   String 品牌代码 品牌名字
     *                   String代表为code     String为name
     */
    public void setCarBranMap(Map<String, String> carListMap) {
        // A null or empty map is ignored, and the previous lists stay in place.
        if (carListMap == null || carListMap.size() < 1) {
            return;
        }
        this.carmap = carListMap;
        // Builds new lists instead of appending, so no entries from an earlier map remain.
        codelist = new ArrayList<String>();
        namelist = new ArrayList<String>();
        // The key and value of each entry land at the same index; the map's iteration order
        // decides whether codes sharing a first letter end up next to each other, which the letter
        // headers depend on.
        for (Map.Entry<String, String> entry : carmap.entrySet()) {
            codelist.add(entry.getKey());
            namelist.add(entry.getValue());
        }
        // Goes through the handler, so notifyDataSetChanged runs on the looper thread the handler
        // was bound to when the adapter was built, including when this is reached from doFinish.
        handler.sendEmptyMessage(UPDATA_MSG);
    }

    @Override
    public int getCount() {
        // Counts codelist, which stays null until a non-empty map has been set.
        if (codelist != null && !codelist.isEmpty()){
            return codelist.size();
        }else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns only the brand name; getMapItem gives the code as well.
        return namelist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Pairs the code and name at one position as {code, name}.
     */
    public String[] getMapItem(int position) {
        return new String[]{codelist.get(position), namelist.get(position)};
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // Inflates the row and looks up its views once; recycled rows take them back from the tag.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            mInflater = LayoutInflater.from(mContext);
            convertView = mInflater.inflate(R.layout.car_select_item, null);
            mViewHolder.mImge = (ImageView) convertView.findViewById(R.id.img_car);
            mViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_letter);
            mViewHolder.mBrand = (TextView) convertView.findViewById(R.id.tv_car);
            mViewHolder.mImeDelt = (ImageView) convertView.findViewById(R.id.img_delete_brand);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        if (carmap == null || carmap.size() < 1) {
            return null;
        }

/*----------------汽车品牌列表设置--------------------------------------*/
        int section = getSectionForPosition(position);
        // 只在每个首字母分组的第一项显示字母标题
        if (position == getPositionForSection(section)) {
            // The header shows only on the first code with a given first letter: with codes "A1",
            // "A2", "B7" in that order, position 1 maps to section 'A', the first match is
            // position 0, so rows 0 and 2 show "A" and "B" and row 1 hides its header.
            mViewHolder.mTitle.setVisibility(View.VISIBLE);
            mViewHolder.mTitle.setText(codelist.get(position).substring(0, 1));
        } else {
            mViewHolder.mTitle.setVisibility(View.GONE);
        }
        // A result of -1 falls back to the app logo; any other value is used as a drawable
        // resource id.
        int brand=carinfo.getBrandDrawableUseCode(codelist.get(position));  //获取img
        // Visibility is reset on every bind because a recycled row may have been hidden in mode 1
        // or 2.
        mViewHolder.mImge.setVisibility(View.VISIBLE);
        if(brand!=-1) {
            Drawable drawable=mContext.getResources().getDrawable(brand);
            mViewHolder.mImge.setImageDrawable(drawable);
        } else {
            mViewHolder.mImge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo));
        }
        mViewHolder.mBrand.setText(namelist.get(position));      //设置汽车名字
/*---------------------------------------------------------*/
        switch (moden) {
            // Mode 0 keeps the header, logo and name set above.
            case 0:
                break;
            // Modes 1 and 2 reduce the row to the name alone.
            case 1:
                mViewHolder.mTitle.setVisibility(View.GONE);
                mViewHolder.mImge.setVisibility(View.GONE);
                mViewHolder.mBrand.setText(namelist.get(position));
                break;
            case 2:
                mViewHolder.mTitle.setVisibility(View.GONE);
                mViewHolder.mImge.setVisibility(View.GONE);
                mViewHolder.mBrand.setText(namelist.get(position));
                break;
            // Modes 1030 to 1032 only change the header and delete icon; the logo set above stays.
            case 1030:
                mViewHolder.mImeDelt.setVisibility(View.GONE);
                break;
            case 1031:
                mViewHolder.mTitle.setVisibility(View.GONE);
                mViewHolder.mImeDelt.setVisibility(View.GONE);
                break;
            case 1032:
                mViewHolder.mTitle.setVisibility(View.GONE);
                mViewHolder.mImeDelt.setVisibility(View.VISIBLE);
                // The listener captures this bind's position, and remove then drops that index
                // from the map and both lists.
                mViewHolder.mImeDelt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        remove(position);
                    }
                });
                break;
        }
        return convertView;
    }




    public void remove(int pos) {
        // Removes the map entry first, while codelist still holds the code at pos; then both lists
        // shift together so their indices keep matching.
        carmap.remove(codelist.get(pos));
        codelist.remove(pos);
        namelist.remove(pos);
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first code whose upper-cased first character equals section, or -1
        // if none; getView calls it for every row.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = codelist.get(i);
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A section is the char value of the code's first character, e.g. 'B' (66) for code "B7".
        return codelist.get(position).charAt(0);
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied; headers are drawn by getView instead.
        return null;
    }

    @Override
    public void doFinish(CarInfo carInfo, boolean Success) {
        // Reloads from CarInfo only on success and only in mode 0, so the list shown in any other
        // mode is kept as it is.
        if (Success&&moden==0){
            carmap=carinfo.getcarBrandMap();
            setCarBranMap(carmap);
        }

    }

    /**
     * Cached child views of one row, kept in the row's tag.
     */
    class ViewHolder {
        public TextView mTitle;
        public TextView mBrand;
        public ImageView mImge;
        public ImageView mImeDelt;
    }

    private final int UPDATA_MSG=0;
    /**
     * Field initializers run before the constructor body, so the handler already exists when the
     * constructors call setCarBranMap; UPDATA_MSG is the only code it acts on.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATA_MSG:
                    notifyDataSetChanged();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };


}

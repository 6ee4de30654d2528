/*
 * Feeds a list of HomeListCarInfo records to a list view, one home_list_item_view row per record.
 * The list is held by reference, so rows the caller adds show up once notifyDataSetChanged is
 * called. updateHomeListCarInfo swaps the reference without notifying. getView reuses recycled
 * rows through a ViewHolder kept in each row's tag and fills in the title, brand, family, type and
 * an icon chosen from the file type.
 */
package com.evlelia.jishibang.homelist;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlelia.jishibang.R;
import com.evlelia.jishibang.bean.HomeListCarInfo;

import java.util.List;

public class HomeListAdapter extends BaseAdapter{

	private int debug;
	private LayoutInflater mInflater;
	private Context mContext;
	private List<HomeListCarInfo> mCarInfos = null;
	private int mModen = -1;
	public HomeListAdapter(Context context){
		mContext = context;
	}
	/**
	 * 构造方法
	 * @param context
	 * @param infos
	 */
	public HomeListAdapter(Context context,List<HomeListCarInfo> infos){
		mContext = context;
		mCarInfos = infos;
	}
	/**
	 * update data
	 * @param info
	 */
	public void updateHomeListCarInfo(List<HomeListCarInfo> info){
		mCarInfos = info;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// A null list and an empty list both give 0 rows.
		if(mCarInfos != null && !mCarInfos.isEmpty()){
			count = mCarInfos.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Reads the list directly, so position must be below getCount.
		return mCarInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	/**
	 * 通过position获取fileId
	 * @param position
	 * @return fileId
	 */
	public String getFileId(int position){
		// The list's click handler uses this to pass the tapped record's fileId on; position must
		// be a valid row.
		return mCarInfos.get(position).getFileId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			// The inflater is created only when a row has to be built rather than recycled.
			mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.home_list_item_view, null);
			holder.mImge  = (ImageView) convertView.findViewById(R.id.list_img);
			holder.mTitle = (TextView) convertView.findViewById(R.id.list_title);
			holder.mBrand = (TextView) convertView.findViewById(R.id.list_brand);
			holder.mSeries= (TextView) convertView.findViewById(R.id.list_series);
			holder.mMessage=(TextView) convertView.findViewById(R.id.list_message);
			// Storing the holder lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		HomeListCarInfo carInfo = mCarInfos.get(position);
		// The title is parsed as HTML, so markup in it is shown as formatting.
		holder.mTitle.setText(Html.fromHtml(carInfo.getTitle()));
		holder.mBrand.setText(carInfo.getCarBrand());
		holder.mSeries.setText(carInfo.getCarFamily());
		holder.mMessage.setText(carInfo.getCarType());
		String fileType = carInfo.getFileType();
		// The icon is chosen by file type text. Any other type clears the background a recycled
		// row may still carry.
		if("电路图".equalsIgnoreCase(fileType))
			holder.mImge.setBackgroundResource(R.drawable.diagram);
		else if("维修手册".equalsIgnoreCase(fileType))
			holder.mImge.setBackgroundResource(R.drawable.maintenance);
		else if("案例".equalsIgnoreCase(fileType))
			holder.mImge.setBackgroundResource(R.drawable.case_document);
		else if("工艺".equalsIgnoreCase(fileType))
			holder.mImge.setBackgroundResource(R.drawable.process);
		else
			holder.mImge.setBackgroundResource(0);
		return convertView;
	}

	class ViewHolder{
		public ImageView mImge;
		public TextView mTitle;
		public TextView mBrand;
		public TextView mSeries;
		public TextView mMessage;
	}
	public void setItemModen(int moden) {
		mModen = moden;
	}
}

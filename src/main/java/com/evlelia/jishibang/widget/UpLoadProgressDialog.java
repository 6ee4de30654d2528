/*
 * Non-cancelable progress dialog with a custom layout showing a title, a "current/total" line, a
 * two-decimal percentage and a bar. Its views are looked up in onCreate. The int overload shows
 * raw counts, and the long overload scales both sizes to B, K, M or G based on the total.
 */
package com.evlelia.jishibang.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlelia.jishibang.R;

import java.text.DecimalFormat;

public class UpLoadProgressDialog extends ProgressDialog {
	private ProgressBar mProgressBar;
	private TextView mTitletext;
	private TextView mTotalext;
	private TextView mPercentagetext;
	private Context mContext;
	
	public UpLoadProgressDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.uplaod_dialog_layout);
		init();
		setCancelable(false);
	}

	private void init() {
		mProgressBar = (ProgressBar)this.findViewById(R.id.progressBar);
		mTitletext = (TextView)this.findViewById(R.id.title_text);
		mTotalext = (TextView)this.findViewById(R.id.total_text);
		mPercentagetext = (TextView)this.findViewById(R.id.percentage_text);
		
	}
	/**
	 * The views exist only after onCreate, so these setters fail until the dialog has been created
	 * or shown.
	 */
	public void setTiteText(int resId) {
		mTitletext.setText(resId);
	}
	
	public void setTiteText(String title) {
		mTitletext.setText(title);
	}
	
	/**
	 * For example, 512 of 2048 gives "512/2048" and "25.00%". A total of zero makes the percentage
	 * non-finite.
	 */
	public void setCurrent(int currentsize, int totalsize) {
		mProgressBar.setMax(totalsize);
		DecimalFormat df = new DecimalFormat("0.00");
		double per = (double)currentsize / (double)totalsize * 100;
		String Percentage = df.format(per);
		
		mTotalext.setText(currentsize +"/" + totalsize);
		mPercentagetext.setText(Percentage +"%");
		mProgressBar.setProgress(currentsize);
	}
	
	public void setCurrent(long currentsize, long totalsize) {
		mProgressBar.setMax((int) totalsize);
		String fileSize;
		String currentSize;
		DecimalFormat df = new DecimalFormat("0.00");
		// The unit is chosen from the total so both numbers share it. A total of 3145728 with
		// 1048576 done shows "1.00M/3.00M" and "33.33%".
		if (totalsize < 1024L) {
			fileSize = df.format((double) totalsize) + "B";
			currentSize = df.format((double) currentsize) + "B";
		} else if (totalsize < 1048576L) {
			fileSize = df.format((double) totalsize / 1024.0) + "K";
			currentSize = df.format((double) currentsize / 1024.0) + "K";
		} else if (totalsize < 1073741824L) {
			fileSize = df.format((double) totalsize / 1048576.0) + "M";
			currentSize = df.format((double) currentsize / 1048576.0) + "M";
		} else {
			fileSize = df.format((double) totalsize / 1073741824.0) + "G";
			currentSize = df.format((double) currentsize / 1073741824.0) + "G";
		}
		
		double per = (double) currentsize / (double) totalsize * 100;
		String Percentage = df.format(per);
		mTotalext.setText(currentSize + "/" + fileSize);
		mPercentagetext.setText(Percentage + "%");
		// The bar counts raw bytes cast to int, matching the max set from the total.
		mProgressBar.setProgress((int) currentsize);
	}
}

/*
 * Builds a local city table and copies database files from inside a background IntentService.
 * onHandleIntent runs createTable and then insert, and that order matters: createTable first calls
 * getSQLdbPath, which copies the bundled db_weather.db asset into the files directory and sets
 * mDbPath, the path insert reads provinces and cities from. insert writes one citys row per city
 * entry through the DBHelper singleton, then copies the app's jishibangDB.db file into the files
 * directory.
 */
package com.evlelia.jishibang.server;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.evlelia.jishibang.sqlite.DBHelper;
import com.evlelia.jishibang.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 创建数据库，并插入城市数据。
 * 已后台线程处理db操作
 */
public class CreateDBServer extends IntentService{
	private static final String TAG = "CreateDBServer";
	private String mDbPath;
	private boolean mLoginStatus = false;
	public CreateDBServer() {
		super("CreateDB");
	}

	public CreateDBServer(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Extras only decide whether the login status is read; the table work below runs either
		// way.
		Bundle b = intent.getExtras();
		
		if(b != null){
			mLoginStatus = Utils.getUserLogInStatus(this);
		}
		createTable();
		insert();
	}
	
	public void createTable() {
			// Must run before insert, because it sets mDbPath; if the asset copy fails, mDbPath
			// stays null.
			this.getSQLdbPath();
		try {
			DBHelper dbHelper = DBHelper.getInstance(this).open();
			// Dropping first means each run rebuilds the table from scratch instead of appending
			// duplicate rows.
			String sql = "drop table if exists citys ";
			dbHelper.execSQL(sql);
            sql = "CREATE TABLE citys (id integer primary key autoincrement, province_name text, city_name text, district_name text)";
			dbHelper.execSQL(sql);
	
			// Any exception here is swallowed, so insert still runs against whatever table exists.
			DBHelper.getInstance(this).closeConnection();
		} catch (Exception e) {
			//创建城市列表错误
		}
	}
	
	private void insert(){
		DBHelper dbHelper = DBHelper.getInstance(this).open();
		//查询省份
		ArrayList<String> provinceList = (ArrayList<String>) Utils.getProvincesList(mDbPath);
		// The province index i is passed to getCitysList, so city lists are matched to provinces
		// by position.
		for(int i=0;i<provinceList.size();i++){
			//查询城市
			ArrayList<String> citylist = (ArrayList<String>)Utils.getCitysList(i,mDbPath);
			for(String name:citylist){
				ContentValues values = new ContentValues();
				// Only the first dot splits the entry: "A.B.C" gives city "A" and district "B.C".
				int sub = name.indexOf(".");
				// A dot at index 0 or no dot at all is not a split, so ".B" is stored whole as the
				// city with no district.
				if(sub>0){
					String cityname = name.substring(0, sub);
					String disname =name.substring(sub+1, name.length());
					values.put("province_name", provinceList.get(i));
		            values.put("city_name", cityname);
		            values.put("district_name", disname);
		            
				}else{
					values.put("province_name", provinceList.get(i));
		            values.put("city_name", name);
				}
				dbHelper.insert("citys", values);
			}
		}
		DBHelper.getInstance(this).closeConnection();
		
		//复制数据库到应用私有目录
		String path = Environment.getDataDirectory() + "/data/com.evlelia.jishibang/databases/jishibangDB.db";
		try {
			FileInputStream fileInputStream = new FileInputStream(path);
			// The buffer is sized from available() and filled by a single read call before being
			// written out.
			int size = fileInputStream.available();
			byte[] buffer = new byte[size];  
			fileInputStream.read(buffer);
			fileInputStream.close();
			
			File f = new File(getFilesDir().getPath() + "/jishibangDB.db");
			// FileOutputStream would create the file anyway; when it already exists, its contents
			// are overwritten.
			if (!f.exists()) {  
				f.createNewFile();  
			}  
			FileOutputStream fileOutputStream = new FileOutputStream(f.getPath());
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String getSQLdbPath(){
		
		InputStream is;
		try {
			is = this.getResources().getAssets().open("db_weather.db");
			OutputStream myOutput = new FileOutputStream(getFilesDir() +"/db_weather.db");
			int length;
	        byte[] buffer = new byte[1024];
	        // Copies in 1024-byte chunks until read returns -1 at end of stream.
	        while ((length = is.read(buffer))>0){
	        	myOutput.write(buffer, 0, length);
	        }
	        myOutput.flush();
	        is.close();
	        myOutput.close();
	        
	        File file = new File(getFilesDir() +"/db_weather.db");
	        mDbPath = file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDbPath;
	}
	
}

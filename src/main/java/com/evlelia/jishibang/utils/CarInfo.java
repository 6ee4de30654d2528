/*
 * Keeps a local SQLite copy of a vehicle dictionary and answers lookups against it. The dictionary
 * holds brands, series, models, parts and popular brands. A single instance is built on the first
 * getInstance call. If the network check passes and any of the five tables is missing, it
 * recreates all five empty, shows a progress dialog and posts a request. A worker thread inserts
 * the JSON body row by row and sends progress and dismiss messages to mHandler. getcarBrandMap
 * fills the shared code-to-name and name-to-id maps that getcarFamilyMap and the logo lookups
 * read, so it must be called before them.
 */
package com.evlelia.jishibang.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evlelia.jishibang.R;
import com.evlelia.jishibang.sqlite.DBHelper;
import com.evlelia.jishibang.widget.UpLoadProgressDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The query methods are synchronized on the single instance, so two lookups through this class
 * never use the helper at the same time.
 */
public class CarInfo {

    // 请求完成回调函数
    public interface onFinishCallBack {
        /**
         * Called from the worker thread that runs createdb, not the main thread. ret is true after
         * all five lists are inserted and false when parsing fails. It is not called when the
         * request fails or the body is refused.
         */
        public void doFinish(CarInfo object, boolean ret);
    }

    /**
     * What values for mHandler: 0 pushes the current count into the dialog and 1 closes it.
     */
    private static final int DIALOG_UPDATA_MSG = 0;
    private static final int DIALOG_DISMISS_MSG = 1;
    private final String TAG = "CarInfo";
    /**
     * Static so the no-argument constructor can read the context that getInstance stores. Each
     * getInstance call replaces it, and later database calls use the newest one.
     */
    private static Context mContext;
    /**
     * Code-to-name map that every getcarBrandMap call rebuilds; it stays null until then, and
     * getBrandCode scans it.
     */
    private TreeMap<String, String> mBrandMap = null;// 汽车品牌数据
    /**
     * Maps brand name to id; getcarBrandMap fills it and getcarFamilyMap reads it. Entries are
     * added and never cleared, so a name seen twice keeps the last id.
     */
    private Map<String, Integer> mBrandIdmap;        //汽车品牌ID数据
    /**
     * Fixed map from brand code to drawable id, filled once in the constructor by setupLogoMap.
     */
    private Map<String, Integer> mCodeLogoMap;       //汽车品牌Logo图片资源ID数据
    private UpLoadProgressDialog mProgressDialog;
    private onFinishCallBack mCallBack;
    /**
     * Written by the worker thread in createdb and read by mHandler only when it handles an update
     * message. The dialog can therefore show a count a few rows ahead of the row that sent the
     * message.
     */
    private int totalsize, currentsize;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance. That thread must have a Looper, such as the main thread, and the dialog work
     * below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // mProgressDialog is set only when a download starts, and this message is sent
                // only from that path.
                case DIALOG_UPDATA_MSG:
                    mProgressDialog.setCurrent(currentsize, totalsize);
                    break;

                // Sent after a successful insert, a parse failure, a failed request or a refused
                // body. In debug builds Utils.moveDb is also called after the dialog closes.
                case DIALOG_DISMISS_MSG:
                    mProgressDialog.dismiss();
                    if (Utils.DEBUG) {
                        Utils.moveDb();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sets up the maps, then decides whether to reload. The download starts only when
     * checkNetworkInfo returns nonzero and at least one of the five tables is absent. This runs
     * once per process, so a launch without network keeps whatever tables exist until the next
     * process start.
     */
    private CarInfo() {
        DBHelper dbhelper = DBHelper.getInstance(mContext).open();
        mBrandIdmap = new HashMap<>();
        setupLogoMap();
        if (HttpUtils.checkNetworkInfo(mContext) != 0) {
            // Any one missing table counts as incomplete data, so all five are rebuilt together.
            // For example, if carBrand and carType exist but carPart is absent, all of them are
            // still dropped and recreated.
            if (!(dbhelper.tabbleIsExist("carBrand") && dbhelper.tabbleIsExist("carFamily")
                    && dbhelper.tabbleIsExist("carType") && dbhelper.tabbleIsExist("carPart") && dbhelper.tabbleIsExist("hotCarBrand"))) {
                mProgressDialog = new UpLoadProgressDialog(mContext);
                mProgressDialog.show();
                mProgressDialog.setTiteText("车辆数据首次使用加载中，请稍后...");
                // Dropping first clears old rows from tables that survived, so the download never
                // adds to earlier data.
                String sql_one = "drop table if exists carBrand ";
                dbhelper.execSQL(sql_one);
                String sql_two = "drop table if exists carFamily ";
                dbhelper.execSQL(sql_two);
                String sql_three = "drop table if exists carType ";
                dbhelper.execSQL(sql_three);
                String sql_four = "drop table if exists carPart ";
                dbhelper.execSQL(sql_four);
                String sql_five = "drop table if exists hotCarBrand ";
                dbhelper.execSQL(sql_five);

                // The insert loops in createdb and the query methods rely on this column layout.
                // parentId holds a brand id in carFamily and a series id in carType, which gives
                // the brand to series to model chain.
                String carBrand = "CREATE TABLE carBrand (id integer, code text, name text)";
                dbhelper.execSQL(carBrand);
                String carFamily = "CREATE TABLE carFamily (id integer, name text, parentId integer)";
                dbhelper.execSQL(carFamily);
                String carType = "CREATE TABLE carType (id integer, code text, name text, parentId integer)";
                dbhelper.execSQL(carType);
                String carPart = "CREATE TABLE carPart (id integer, name text)";
                dbhelper.execSQL(carPart);
                String hotCarBrand = "CREATE TABLE hotCarBrand (id integer, name text)";
                dbhelper.execSQL(hotCarBrand);
                // Returns right away. The rows are inserted later on a worker thread, and the
                // dialog stays open until createdb, or a failed or refused request, sends
                // DIALOG_DISMISS_MSG.
                getCarinfofromService();
            }
        }
        // Closes the connection on both branches. When the response arrives, createdb opens the
        // helper again itself.
        DBHelper.getInstance(mContext).closeConnection();
    }

    /**
     * Stores the context before Hodler is touched, so the constructor uses the first call's
     * context. Later calls only swap the context and return the existing instance.
     */
    public final static CarInfo getInstance(Context context) {
        mContext = context;
        return Hodler.INSTANCE;
    }

    /**
     * Initializing this holder class creates the instance lazily and only once. The JVM's
     * class-init locking guards it against concurrent first calls.
     */
    private static class Hodler {
        private static final CarInfo INSTANCE = new CarInfo();
    }

    /**
     * Posts one request naming the dictionary method. The handler's callbacks run later, so this
     * returns before any data arrives.
     */
    private synchronized void getCarinfofromService() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "jsb.api.loadCarDictionaries");
        AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the bytes with the platform default charset.
                String json = new String(responseBody);
                if (Utils.DEBUG)
                    Log.e(TAG, "getCarinfofromService onSuccess : " + json);
                // Rows are written only when allowClient accepts the body. Inserting happens on a
                // new thread so the HTTP callback thread is not held for the whole dictionary.
                // A refused body closes the dialog as a failure does.
                if (HttpUtils.allowClient(responseBody)) {
                    new Thread() {
                        public void run() {
                            createdb(json);
                        }
                    }.start();
                } else {
                    mHandler.sendEmptyMessage(DIALOG_DISMISS_MSG);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (Utils.DEBUG)
                    Log.e(TAG, "getCarinfofromService onFailure : " + error);
                mHandler.sendEmptyMessage(DIALOG_DISMISS_MSG);
            }

            @Override
            public void onFinish() {
            }
        };
        HttpUtils.asyncHttpClientPost(params, asyncHttpResponseHandler);
    }

    /**
     * Parses the whole response and fills the five tables in a fixed order: brands, series,
     * models, parts, then popular brands. getJSONArray, getInt and getString throw JSONException
     * on a missing key or a value that cannot be read as the needed type. Such an error stops the
     * work at that row, reports false to the callback and closes the dialog.
     */
    private void createdb(String json) {

        try {
            DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
            JSONObject jsonobject = new JSONObject(json);
            JSONArray carBrandList = jsonobject.getJSONArray("carBrandList");
            JSONArray carFamilyList = jsonobject.getJSONArray("carFamilyList");
            JSONArray carTypeList = jsonobject.getJSONArray("carTypeList");
            JSONArray carPartList = jsonobject.getJSONArray("carPartList");
            JSONArray hotCarBrandList = jsonobject.getJSONArray("hotCarBrandList");

            // Worked example: 3 brands, 5 series, 10 models, 2 parts and 1 popular brand give
            // totalsize 21. Each insert adds one to currentsize and posts an update, so the dialog
            // counts from 1 of 21 up to 21 of 21.
            totalsize = carBrandList.length() + carFamilyList.length() + carTypeList.length() + carPartList.length() + hotCarBrandList.length();
            currentsize = 0;
            for (int i = 0; i < carBrandList.length(); i++) {
                JSONObject cari = carBrandList.getJSONObject(i);
                ContentValues mCar = new ContentValues();
                // brandId becomes the brand's id, and series rows below carry the same values as
                // their parentId.
                mCar.put("id", cari.getInt("brandId"));
                mCar.put("code", cari.getString("code"));
                mCar.put("name", cari.getString("name"));
                mDBHelper.insert("carBrand", mCar);
                currentsize++;
                mHandler.sendEmptyMessage(DIALOG_UPDATA_MSG);
            }
            for (int i = 0; i < carFamilyList.length(); i++) {
                JSONObject carfamilyi = carFamilyList.getJSONObject(i);
                ContentValues mCarFamily = new ContentValues();
                // audiId becomes the series id and brandId its parent; models point back to it
                // through their own audiId.
                mCarFamily.put("id", carfamilyi.getInt("audiId"));
                mCarFamily.put("parentId", carfamilyi.getInt("brandId"));
                mCarFamily.put("name", carfamilyi.getString("name"));
                mDBHelper.insert("carFamily", mCarFamily);
                currentsize++;
                mHandler.sendEmptyMessage(DIALOG_UPDATA_MSG);
            }
            for (int i = 0; i < carTypeList.length(); i++) {
                JSONObject cartypei = carTypeList.getJSONObject(i);
                ContentValues mCarType = new ContentValues();
                // modelsId is the model id, and audiId links the model to its series row.
                mCarType.put("id", cartypei.getInt("modelsId"));
                mCarType.put("name", cartypei.getString("name"));
                mCarType.put("parentId", cartypei.getInt("audiId"));
                mDBHelper.insert("carType", mCarType);
                currentsize++;
                mHandler.sendEmptyMessage(DIALOG_UPDATA_MSG);
            }
            for (int i = 0; i < carPartList.length(); i++) {
                JSONObject carparti = carPartList.getJSONObject(i);
                ContentValues mCarPart = new ContentValues();
                // Parts take id and name from detailId and detailName and are not linked to any
                // other table.
                mCarPart.put("id", carparti.getInt("detailId"));
                mCarPart.put("name", carparti.getString("detailName"));
                mDBHelper.insert("carPart", mCarPart);
                currentsize++;
                mHandler.sendEmptyMessage(DIALOG_UPDATA_MSG);
            }
            for (int i = 0; i < hotCarBrandList.length(); i++) {
                JSONObject carhotbrandi = hotCarBrandList.getJSONObject(i);
                ContentValues mCarHotBrand = new ContentValues();
                mCarHotBrand.put("id", carhotbrandi.getInt("brandId"));
                mCarHotBrand.put("name", carhotbrandi.getString("name"));
                mDBHelper.insert("hotCarBrand", mCarHotBrand);
                currentsize++;
                mHandler.sendEmptyMessage(DIALOG_UPDATA_MSG);
            }

            // Runs on this worker thread before the dismiss message, so the dialog may still be
            // showing. A callback that touches views must post to the main thread itself.
            if (mCallBack != null) {
                mCallBack.doFinish(Hodler.INSTANCE, true);
            }
            mHandler.sendEmptyMessage(DIALOG_DISMISS_MSG);
        } catch (JSONException e) {
            // Reports failure for a JSON error only, after whatever rows were inserted before it.
            if (mCallBack != null) {
                mCallBack.doFinish(Hodler.INSTANCE, false);
            }
            mHandler.sendEmptyMessage(DIALOG_DISMISS_MSG);
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier callback. createdb reads the field only when it ends, so a callback set
     * after that point is not called for that download.
     */
    public void setOnFinishCallBack(onFinishCallBack sf) {
        mCallBack = sf;
    }

    /**
     *
     * @return :返回数据库里部件列表
     */
    public synchronized List<String> getcarPartList() {
        // Collects the name column of every carPart row in cursor order; an empty table gives an
        // empty list.
        List<String> list = new ArrayList<String>();
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        Cursor c = mDBHelper.findList(true, "carPart", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndexOrThrow("name"));
            list.add(name);
        }
        c.close();
        DBHelper.getInstance(mContext).closeConnection();
        return list;
    }

    /**
     * Exact match on name through a bound argument, which is case-sensitive under SQLite's default
     * collation. Returns true when at least one carBrand row matches.
     */
    public synchronized boolean includeCarBrand(String brand) {
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        boolean include = false;
        Cursor c = mDBHelper.findOne(true, "carBrand", null, "name=?", new String[]{brand}, null, null, null, null);
        if (c.getCount() > 0)
            include = true;
        c.close();
        DBHelper.getInstance(mContext).closeConnection();
        return include;
    }
    
    public synchronized ArrayList<String> findLikeValue(String str) {    // 模糊查询
    	ArrayList<String> list = new ArrayList<String>();
    	DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
    	// The text is wrapped in % on both sides for a substring match, so "a" finds every name
    	// containing a. An empty string matches every brand, and % or _ in the input act as LIKE
    	// wildcards.
    	Cursor c = mDBHelper.findList(true, "carBrand", null, "name like ?", new String[] {"%"+str+"%"}, null, null, null,
				null);
    	while (c.moveToNext()) {
    		String name = c.getString(c.getColumnIndexOrThrow("name"));
            list.add(name);
		}
    	c.close();
        DBHelper.getInstance(mContext).closeConnection();
        return list;
	}

    /**
     *
     * @return : 返回数据库中热门品牌列表数据
     */
	public synchronized List<String> gethotCarBrandList() {
        // Same pattern as getcarPartList, reading names from hotCarBrand instead.
        List<String> list = new ArrayList<String>();
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        Cursor c = mDBHelper.findList(true, "hotCarBrand", null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndexOrThrow("name"));
            list.add(name);
        }
        c.close();
        DBHelper.getInstance(mContext).closeConnection();
        return list;

    }

    /**
     *
     * @return : 返回数据库中品牌列表
     */

    public synchronized TreeMap<String, String> getcarBrandMap() {

        // Builds a fresh map on each call, ordered by code in plain String order, so codes AD,
        // AHAK and BC would come out in that order. The comparator gives the same order as the
        // natural one.
        mBrandMap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {

                return lhs.compareTo(rhs);
            }

        });
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        Cursor c = mDBHelper.findList(false, "carBrand", null, null, null, null, null, null, null);
        while (c.moveToNext()) {

            int id = c.getInt(c.getColumnIndexOrThrow("id"));
            String code = c.getString(c.getColumnIndexOrThrow("code"));
            String name = c.getString(c.getColumnIndexOrThrow("name"));

            // Keyed by code here but by name in mBrandIdmap. Two rows with the same code keep the
            // later name. The caller receives the same map object held in mBrandMap.
            mBrandMap.put(code, name);
            mBrandIdmap.put(name, id);
        }
        c.close();
        DBHelper.getInstance(mContext).closeConnection();

        return mBrandMap;
    }

    /**
     *
     * @param Brandname:品牌名称
     * @return : 返回某品牌下的车系列表
     */
    public synchronized HashMap<String, String> getcarFamilyMap(String Brandname) {
        HashMap<String, String> mFamilyList = new HashMap<String, String>();
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        // Depends on getcarBrandMap having stored this name. For a name never stored, get returns
        // null, and unboxing it into int throws NullPointerException.
        int brandid = mBrandIdmap.get(Brandname);
        // Passes the brand id as a bound string argument. The result maps each series id, read as
        // text, to its name, and two series with the same id keep the later name.
        Cursor c1 = mDBHelper.findList(false, "carFamily", null, "parentId = ? ", new String[]{brandid + ""}, null, null, null, null);
        while (c1.moveToNext()) {
            String code = c1.getString(c1.getColumnIndexOrThrow("id"));
            String name = c1.getString(c1.getColumnIndexOrThrow("name"));
            mFamilyList.put(code, name);
        }
        c1.close();
        DBHelper.getInstance(mContext).closeConnection();

        return mFamilyList;
    }

    /**
     *
     * @param familyname:车系名称
     * @return : 返回某车系下详细车型列表
     */

    public synchronized HashMap<String, String> getCarTypeMap(String familyname) {

        HashMap<String, String> mCarTypeList = new HashMap<String, String>();
        DBHelper mDBHelper = DBHelper.getInstance(mContext).open();
        // Two steps: find the series id from its name in carFamily, then list the models whose
        // parentId equals that id.
        Cursor c = mDBHelper.findOne(true, "carFamily",
                new String[]{"id"}, "name=?", new String[]{familyname}, null, null, null, null);

        String id = c.getString(c.getColumnIndexOrThrow("id"));
        c.close();
        // Keyed by model id as text. For example, a model row with id 42 whose parentId equals the
        // series id goes in as "42" mapped to its name.
        Cursor c1 = mDBHelper.findList(true, "carType", null, "parentId=" + id,
                null, null, null, null, null);
        while (c1.moveToNext()) {
            String code = c1.getString(c1.getColumnIndexOrThrow("id"));
            String name = c1.getString(c1.getColumnIndexOrThrow("name"));
            mCarTypeList.put(code, name);
        }
        c1.close();
        DBHelper.getInstance(mContext).closeConnection();

        return mCarTypeList;
    }

    /**
     * Scans mBrandMap linearly and returns the code of the first entry, in code order, whose name
     * equals the argument. Returns null for an empty name or when nothing matches. mBrandMap must
     * first be filled by getcarBrandMap.
     */
    private String getBrandCode(String name) {
        if (name == null || name.length() < 1)
            return null;

        Iterator<Map.Entry<String, String>> entryIterator = mBrandMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * A null or empty name returns -1 without any lookup. Example: if getcarBrandMap stored code
     * BM for some name, that name resolves to BM and then to R.drawable.logo_bm. A name with no
     * code gives null and so -1.
     */
    public int getBrandDrawableUseName(String name) {
        if (name != null && name.length() > 0) {
            return getBrandDrawableUseCode(getBrandCode(name));
        } else {
            return -1;
        }
    }

    public int getBrandDrawableUseCode(String code) {

        // -1 marks that there is no logo. A null code is absent from the HashMap and also gives
        // -1.
        return mCodeLogoMap.containsKey(code) ? mCodeLogoMap.get(code) : -1;
    }

    /**
     * Codes must match the carBrand code column exactly; a brand whose code is not listed here
     * gets -1 from the logo lookups.
     */
    private void setupLogoMap() {
        mCodeLogoMap = new HashMap<String, Integer>();
        mCodeLogoMap.put("AD", R.drawable.logo_ad);
        mCodeLogoMap.put("AHAK", R.drawable.logo_ahak);
        mCodeLogoMap.put("BC", R.drawable.logo_bc);
        mCodeLogoMap.put("BJ", R.drawable.logo_bj);
        mCodeLogoMap.put("BJQC", R.drawable.logo_bjqc);
        mCodeLogoMap.put("BK", R.drawable.logo_bk);
        mCodeLogoMap.put("BM", R.drawable.logo_bm);
        mCodeLogoMap.put("BSJ", R.drawable.logo_bsj);
        mCodeLogoMap.put("BT", R.drawable.logo_bt);
        mCodeLogoMap.put("BT01", R.drawable.logo_bt01);
        mCodeLogoMap.put("BYD", R.drawable.logo_byd);
        mCodeLogoMap.put("BZ", R.drawable.logo_bz);
        mCodeLogoMap.put("CAJC", R.drawable.logo_cajc);
        mCodeLogoMap.put("CC", R.drawable.logo_cc);
        mCodeLogoMap.put("CH", R.drawable.logo_ch);
        mCodeLogoMap.put("DFFS", R.drawable.logo_dffs);
        mCodeLogoMap.put("DH", R.drawable.logo_dh);
        mCodeLogoMap.put("DL", R.drawable.logo_dl);
        mCodeLogoMap.put("DQ", R.drawable.logo_dq);
        mCodeLogoMap.put("DS", R.drawable.logo_ds);
        mCodeLogoMap.put("DZ", R.drawable.logo_dz);
        mCodeLogoMap.put("FT", R.drawable.logo_ft);
        mCodeLogoMap.put("FT01", R.drawable.logo_ft01);
        mCodeLogoMap.put("FTQS", R.drawable.logo_ftqs);
        mCodeLogoMap.put("FYT", R.drawable.logo_fyt);
        mCodeLogoMap.put("GQ", R.drawable.logo_gq);
        mCodeLogoMap.put("GZBT", R.drawable.logo_gzbt);
        mCodeLogoMap.put("GZQC", R.drawable.logo_gzqc);
        mCodeLogoMap.put("GZYQ", R.drawable.logo_gzyq);
        mCodeLogoMap.put("HF", R.drawable.logo_hf);
        mCodeLogoMap.put("HF01", R.drawable.logo_hf01);
        mCodeLogoMap.put("HM", R.drawable.logo_hm);
        mCodeLogoMap.put("HT", R.drawable.logo_ht);
        mCodeLogoMap.put("JB", R.drawable.logo_jb);
        mCodeLogoMap.put("JH", R.drawable.logo_jh);
        mCodeLogoMap.put("JB01", R.drawable.logo_jb01);
        mCodeLogoMap.put("JEEP", R.drawable.logo_jeep);
        mCodeLogoMap.put("LH", R.drawable.logo_lh);
        mCodeLogoMap.put("LKSS", R.drawable.logo_lkss);
        mCodeLogoMap.put("JKLL", R.drawable.logo_jkll);
        mCodeLogoMap.put("JKQY", R.drawable.logo_jkqy);
        mCodeLogoMap.put("LN", R.drawable.logo_ln);
        mCodeLogoMap.put("LM", R.drawable.logo_lm);
        mCodeLogoMap.put("JKLM", R.drawable.logo_jklm);
        mCodeLogoMap.put("OG", R.drawable.logo_og);
        mCodeLogoMap.put("SBL", R.drawable.logo_sbl);
        mCodeLogoMap.put("SL", R.drawable.logo_sl);
        mCodeLogoMap.put("JKSL", R.drawable.logo_jksl);
        mCodeLogoMap.put("SL01", R.drawable.logo_sl01);
        mCodeLogoMap.put("WEW", R.drawable.logo_wew);
        mCodeLogoMap.put("JL", R.drawable.logo_jl);
        mCodeLogoMap.put("JL02", R.drawable.logo_jl02);
        mCodeLogoMap.put("JLLF", R.drawable.logo_jllf);
        mCodeLogoMap.put("SMART", R.drawable.logo_smart);
        mCodeLogoMap.put("KDLK", R.drawable.logo_kdlk);
        mCodeLogoMap.put("KR", R.drawable.logo_kr);
        mCodeLogoMap.put("LF01", R.drawable.logo_lf01);
        mCodeLogoMap.put("LF02", R.drawable.logo_lf02);
        mCodeLogoMap.put("LH01", R.drawable.logo_lh01);
        mCodeLogoMap.put("LL", R.drawable.logo_ll);
        mCodeLogoMap.put("LZWL", R.drawable.logo_lzwl);
        mCodeLogoMap.put("MG", R.drawable.logo_mg);
        mCodeLogoMap.put("MINI", R.drawable.logo_mini);
        mCodeLogoMap.put("MZD", R.drawable.logo_mzd);
        mCodeLogoMap.put("NZJ", R.drawable.logo_nzj);
        mCodeLogoMap.put("OB", R.drawable.logo_ob);
        mCodeLogoMap.put("QC", R.drawable.logo_qc);
        mCodeLogoMap.put("QL", R.drawable.logo_ql);
        mCodeLogoMap.put("QQY", R.drawable.logo_qqy);
        mCodeLogoMap.put("QR", R.drawable.logo_qr);
        mCodeLogoMap.put("QY", R.drawable.logo_qy);
        mCodeLogoMap.put("RC", R.drawable.logo_rc);
        mCodeLogoMap.put("SHDZ", R.drawable.logo_shdz);
        mCodeLogoMap.put("SHTYXFL", R.drawable.logo_shtyxfl);
        mCodeLogoMap.put("SKD", R.drawable.logo_skd);
        mCodeLogoMap.put("SQRW", R.drawable.logo_sqrw);
        mCodeLogoMap.put("SQTYWL", R.drawable.logo_sqtywl);
        mCodeLogoMap.put("TJXL", R.drawable.logo_tjxl);
        mCodeLogoMap.put("TY", R.drawable.logo_ty);
        mCodeLogoMap.put("WL", R.drawable.logo_wl);
        mCodeLogoMap.put("XD", R.drawable.logo_xd);
        mCodeLogoMap.put("XFL", R.drawable.logo_xfl);
        mCodeLogoMap.put("XTL", R.drawable.logo_xtl);
        mCodeLogoMap.put("YFND", R.drawable.logo_yfnd);
        mCodeLogoMap.put("YL", R.drawable.logo_yl);
        mCodeLogoMap.put("YQMZD", R.drawable.logo_yqmzd);
        mCodeLogoMap.put("ZH", R.drawable.logo_zh);
        mCodeLogoMap.put("ZT", R.drawable.logo_zt);
        mCodeLogoMap.put("ZY", R.drawable.logo_zy);
        mCodeLogoMap.put("ZZRC", R.drawable.logo_zzrc);
        mCodeLogoMap.put("ZZYT", R.drawable.logo_zzyt);
        mCodeLogoMap.put("BJXD", R.drawable.logo_bjxd);
        mCodeLogoMap.put("CA", R.drawable.logo_ca);
        mCodeLogoMap.put("CAFT", R.drawable.logo_caft);
        mCodeLogoMap.put("CALM", R.drawable.logo_calm);
        mCodeLogoMap.put("CAMZD", R.drawable.logo_camzd);
        mCodeLogoMap.put("CAWEW", R.drawable.logo_cawaw);
        mCodeLogoMap.put("DFFX", R.drawable.logo_dffx);
        mCodeLogoMap.put("DFQY", R.drawable.logo_dfqy);
        mCodeLogoMap.put("DFRC", R.drawable.logo_dfrc);
        mCodeLogoMap.put("DFXTL", R.drawable.logo_dfxtl);
        mCodeLogoMap.put("DNSL", R.drawable.logo_dlsl);
        mCodeLogoMap.put("FS", R.drawable.logo_fs);
        mCodeLogoMap.put("GQSL", R.drawable.logo_gqsl);
        mCodeLogoMap.put("JBXFL", R.drawable.logo_jbxfl);
        mCodeLogoMap.put("JKKDLK", R.drawable.logo_jkkdlk);
        mCodeLogoMap.put("JKMZD", R.drawable.logo_jkmzd);
        mCodeLogoMap.put("DFYDQY", R.drawable.logo_dfydqy);
        mCodeLogoMap.put("JKRC", R.drawable.logo_jkrc);
        mCodeLogoMap.put("JKXFL", R.drawable.logo_jkxfl);
        mCodeLogoMap.put("LK", R.drawable.logo_lk);
        mCodeLogoMap.put("SB", R.drawable.logo_sb);
        mCodeLogoMap.put("SHSKD", R.drawable.logo_shskd);
        mCodeLogoMap.put("SHTYKDLK", R.drawable.logo_shtykdlk);
        mCodeLogoMap.put("SZJL", R.drawable.logo_szjl);
        mCodeLogoMap.put("YQDZ", R.drawable.logo_yqdz);
    }
}

/*
 * Acts as a process-wide front over a local SQLite database and a RequestManager. bindContext
 * creates both once. Read methods then turn rows from tables such as province, city, area,
 * address, message, company and query_express_history into City, Address, Message or string maps.
 * Request methods build an Intent from a RequestToken and pass it, with the caller's callback, to
 * RequestManager, most of them adding the token stored by SQLHelper. Some lookups read files kept
 * in or beside RequestManager's cache directory. bindContext must run before any other instance
 * method, because sqlHelper and requestManager start out null.
 */
package com.lorvavo.kdt.courier;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Xml;

import com.lorvavo.kdt.bean.Message;
import com.lorvavo.kdt.db.SQLHelper;
import com.lorvavo.kdt.util.DateUtils;
import com.lorvavo.kdt.util.FileUtils;
import com.lorvavo.kdt.util.XMLParserUtil;
import com.lorvavo.log.LogUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 请求以及数据管理
 */
public class DataManager {

	/**
	 * Created lazily by getInstance and shared by every caller in the process.
	 */
	private static DataManager instance;
	private SQLHelper sqlHelper;
	private RequestManager requestManager;
	
	private DataManager(){
		
	}
	
	/**
	 * Creates the instance on the first call. The second null check inside the lock stops a thread
	 * that waited on the lock from replacing an instance another thread has just made. The lock
	 * object is RequestManager's class.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			synchronized (RequestManager.class) {
				if (instance == null) {
					instance = new DataManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Only the first call has an effect; later calls, even with another Context, keep the existing
	 * helper and request manager. sqlHelper is assigned first because getDataBase, which builds
	 * the RequestManager's database argument, reads it.
	 */
	public void bindContext(Context context){
		if (sqlHelper == null) {
			sqlHelper = new SQLHelper(context);
			requestManager = new RequestManager(context, getDataBase());
		}
	}

	/**
	 * Returns every province ordered by id. Column indexes are looked up once before the loop, and
	 * an empty table gives an empty list.
	 */
	public List<City> getProvince() {
		List<City> data = new ArrayList<City>();
		Cursor c = getDataBase().query("province", null, null, null, null, null, "id");
		int nIndex = c.getColumnIndex("name");
		int index = c.getColumnIndex("id");
		while (c.moveToNext()) {
			data.add(new City(c.getInt(index), c.getString(nIndex)));
		}
		c.close();
		return data;
	}
	
	public List<City> getCityByPid(int pid) {
		List<City> data = new ArrayList<City>();
		// Matches city ids by the first two digits of pid, so pid 440000 gives the pattern "44%",
		// which selects every city id starting with 44. A pid of fewer than two digits makes
		// substring throw StringIndexOutOfBoundsException.
		String like = Integer.toString(pid).substring(0, 2) + "%";
		Cursor c = getDataBase().query("city", null, "id LIKE '" + like + "'", null, null, null, "id");
		LogUtil.e(like+c.getCount());
		int nIndex = c.getColumnIndex("name");
		int index = c.getColumnIndex("id");
		while (c.moveToNext()) {
			data.add(new City(c.getInt(index), c.getString(nIndex)));
		}
		c.close();
		return data;
	}
	
	public List<City> getAreaByCid(int cid) {
		List<City> data = new ArrayList<City>();
		// Keeps the first four digits of cid and adds two single-character wildcards, so cid
		// 440300 gives "4403__", which matches six-character ids starting with 4403. A cid of
		// fewer than four digits throws.
		String like = Integer.toString(cid).substring(0, 4) + "__";
		Cursor c = getDataBase().query("area", null, "id LIKE '" + like + "'", null, null, null, "id");
		int nIndex = c.getColumnIndex("name");
		int index = c.getColumnIndex("id");
		while (c.moveToNext()) {
			data.add(new City(c.getInt(index), c.getString(nIndex)));
		}
		c.close();
		return data;
	}
	
	/**
	 * Saves the phone under the key "phone" in user_info before sending, using replace. If that
	 * write fails it is only logged, and the login request is still sent.
	 */
	public void login(String phone, String pwd, String imei, RequestManager.OnGetDataResult result, String qqToken, String from){
		ContentValues values = new ContentValues();
		values.put("key", "phone");
		values.put("value", phone);
		if (getDataBase().replace("user_info", null, values) <= 0) {
			LogUtil.w("insert phone failed");
		}
		requestForResult(RequestToken.LOGIN, result, RequestToken.LOGIN.makeRequestParam(phone,pwd,imei,qqToken,from));
	}
	
	public String getPhone() {
		return getUserInfo("phone");
	}
	
	public String getNickName() {
		return getUserInfo("nickname");
	}
	
	public String getUserId(){
		return getUserInfo("userId");
	}
	
	public String getSex(){
		return getUserInfo("sex");
	}
	
	public String getName(){
		return getUserInfo("name");
	}
	
	public void updateUserInfo(String nickName, String sex, String name, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.UPDATE_PERSONAL_INFO, result, RequestToken.UPDATE_PERSONAL_INFO.makeRequestParam(nickName,sex,name,getToken()));
	}
	
	/**
	 * Reads one value from the key/value table user_info, or returns an empty string when no row
	 * matches. getPhone, getNickName and the other getters all depend on it.
	 */
	public String getUserInfo(String key) {
		Cursor c = getDataBase().query("user_info", new String[]{"value"}, "key=?", new String[]{String.valueOf(key)}, null, null, null);
		String info = "";
		if (c.moveToFirst()) {
			info = c.getString(0);
		}
		c.close();
		return info;
	}
	
	public String getToken() {
		return sqlHelper.getToken();
	}
	
	/**
	 * Asks the helper for the writable database on each call. Methods here close their cursors but
	 * never the database.
	 */
	public SQLiteDatabase getDataBase() {
		return sqlHelper.getWritableDatabase();
	}

	/**
	 * Tags the address as a sender with "S". addReceiveAddress uses "A", the same codes
	 * getSenderAddress and getReceiverAddress filter on.
	 */
	public void addSendAddress(Address address, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.ADD_FAV_ADDRESS, result, RequestToken.ADD_FAV_ADDRESS.makeRequestParam(address.name, address.province.id,address.city.id,address.area.id,address.detailAddress,address.phone,"S",getToken()));
	}

	public void addReceiveAddress(Address address, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.ADD_FAV_ADDRESS, result, RequestToken.ADD_FAV_ADDRESS.makeRequestParam(address.name, address.province.id,address.city.id,address.area.id,address.detailAddress,address.phone,"A",getToken()));
	}
	
	/**
	 * type is sent exactly as given, so the caller chooses "S" or "A".
	 */
	public void updateAddress(Address address, String type, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.UPDATE_FAV_ADDRESS, result, RequestToken.UPDATE_FAV_ADDRESS.makeRequestParam(address.id, address.name,address.province.id,address.city.id,address.area.id,address.detailAddress,address.phone,type,getToken()));
	}
	
	public void delAddress(Address address, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.DEL_FAV_ADDRESS, result, RequestToken.DEL_FAV_ADDRESS.makeRequestParam(address.id,getToken()));
	}
	
	/**
	 * Every server request in this class goes through here, except updateSendArea, which calls
	 * requestManager directly in the same way.
	 */
	public void requestForResult(final RequestToken token, final RequestManager.OnGetDataResult result, final Intent requestParam) {
		requestManager.requestForResult(token, result, requestParam);
	}

	/**
	 * Each row's province, city and area codes are resolved with separate single-row queries. A
	 * code with no matching row leaves that field null.
	 */
	public List<Address> getSenderAddress() {
		List<Address> data = new ArrayList<Address>();
		Cursor c = getDataBase().query("address", null, "type='S'", null, null, null, null);
		while (c.moveToNext()) {
			Address d = new Address();
			d.detailAddress = c.getString(c.getColumnIndex("address"));
			d.id = c.getString(c.getColumnIndex("code"));
			d.name = c.getString(c.getColumnIndex("name"));
			d.phone = c.getString(c.getColumnIndex("tel"));
			d.province = getProvince(c.getString(c.getColumnIndex("provincecode")));
			d.city = getCity(c.getString(c.getColumnIndex("citycode")));
			d.area = getArea(c.getString(c.getColumnIndex("cityareacode")));
			data.add(d);
		}
		c.close();
		return data;
	}
	
	/**
	 * Same mapping as getSenderAddress, applied to rows of type 'A'.
	 */
	public List<Address> getReceiverAddress() {
		List<Address> data = new ArrayList<Address>();
		Cursor c = getDataBase().query("address", null, "type='A'", null, null, null, null);
		while (c.moveToNext()) {
			Address d = new Address();
			d.detailAddress = c.getString(c.getColumnIndex("address"));
			d.id = c.getString(c.getColumnIndex("code"));
			d.name = c.getString(c.getColumnIndex("name"));
			d.phone = c.getString(c.getColumnIndex("tel"));
			d.province = getProvince(c.getString(c.getColumnIndex("provincecode")));
			d.city = getCity(c.getString(c.getColumnIndex("citycode")));
			d.area = getArea(c.getString(c.getColumnIndex("cityareacode")));
			data.add(d);
		}
		c.close();
		return data;
	}
	
	/**
	 * Returns null instead of throwing when no province has this id; getCity and getArea behave
	 * the same for their tables.
	 */
	public City getProvince(String id) {
		Cursor c = getDataBase().query("province", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
		City city = null;
		if (c.moveToFirst()) {
			city = new City(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return city;
	}
	
	public City getCity(String id) {
		Cursor c = getDataBase().query("city", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
		City city = null;
		if (c.moveToFirst()) {
			city = new City(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return city;
	}
	
	public City getArea(String id) {
		Cursor c = getDataBase().query("area", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
		City city = null;
		if (c.moveToFirst()) {
			city = new City(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return city;
	}

	/**
	 * Rows are ordered ascending by the stored time text, and each time string is parsed by
	 * DateUtils before it goes into the Message.
	 */
	public List<Message> getMessageList() {
		List<Message> data = new ArrayList<Message>();
		Cursor c = getDataBase().query("message", null, null, null, null, null, "time");
		while (c.moveToNext()) {
			Message msg = new Message();
			msg.setId(c.getString(c.getColumnIndex("id")));
			msg.setTime(DateUtils.getDateByIntactStr(c.getString(c.getColumnIndex("time"))));
			msg.setContent(c.getString(c.getColumnIndex("content")));
			data.add(msg);
		}
		c.close();
		return data;
	}

	/**
	 * The code column is exposed under the key "id", next to name, img and tel; rows follow
	 * orderindex. getSiteCompany builds the same maps from sitecompany.
	 */
	public List<HashMap<String, String>> getCompany() {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		Cursor c = getDataBase().query("company", null, null, null, null, null, "orderindex");
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", c.getString(c.getColumnIndex("code")));
			map.put("name", c.getString(c.getColumnIndex("name")));
			map.put("img", c.getString(c.getColumnIndex("img")));
			map.put("tel", c.getString(c.getColumnIndex("tel")));
			data.add(map);
		}
		c.close();
		return data;
	}

	public List<HashMap<String, String>> getSiteCompany() {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		Cursor c = getDataBase().query("sitecompany", null, null, null, null, null, "orderindex");
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", c.getString(c.getColumnIndex("code")));
			map.put("name", c.getString(c.getColumnIndex("name")));
			map.put("img", c.getString(c.getColumnIndex("img")));
			map.put("tel", c.getString(c.getColumnIndex("tel")));
			data.add(map);
		}
		c.close();
		return data;
	}

	/**
	 * Keyed on the cid/kid pair. An existing entry only has its time refreshed to the current
	 * milliseconds and keeps its old cname. A new pair is inserted with the current milliseconds
	 * stored as text.
	 */
	public void addHistory(String cid, String cname, String kid) {
		if (isLogExist(cid, kid)) {
			LogUtil.i("记录存在");
			ContentValues values = new ContentValues();
			values.put("time", System.currentTimeMillis());
			getDataBase().update("query_express_history", values, "cid=? and kid=?", new String[] { cid, kid });
		} else {
			getDataBase().execSQL("insert into query_express_history (cid, cname, kid, time) values(?, ?, ?, ?)", 
					new String[] { cid, cname, kid,
					String.valueOf(System.currentTimeMillis()) });
		}
	}
	
	public boolean isLogExist(String cid, String kid) {
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.query("query_express_history", null, "cid=? and kid=?", new String[] { cid, kid }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	/**
	 * Newest first by time. Each map holds cid, kid, cname and time as strings. An empty table is
	 * logged and gives an empty list.
	 */
	public List<HashMap<String, String>> getHistory() {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.query("query_express_history", null, null, null, null, null, "time DESC");
		int cindex = c.getColumnIndex("cid");
		int kindex = c.getColumnIndex("kid");
		int tindex = c.getColumnIndex("time");
		int nameIndex = c.getColumnIndex("cname");
		if(c.getCount()==0){
			LogUtil.e("没有历史记录");
		}
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("cid", c.getString(cindex));
			map.put("kid", c.getString(kindex));
			map.put("cname", c.getString(nameIndex));
			map.put("time", c.getString(tindex));
			data.add(map);
		}
		c.close();
		return data;
	}

	public void downLoad(RequestManager.DownlodListener callback, String url, String path) {
		requestManager.downLoad(callback, url, path);
	}

	public File getCache() {
		return requestManager.getCache();
	}
	
	public void checkUpdate(RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.CHECK_UPDATE, result, RequestToken.CHECK_UPDATE.makeRequestParam(getToken()));
	}

	public void feedBack(String level, String contact, String content, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.FEED_BACK, result, RequestToken.FEED_BACK.makeRequestParam(level, contact, content, getToken()));
	}

	public void changePwd(final String pwd, String npwd, RequestManager.OnGetDataResult result) {
		requestForResult(RequestToken.CHANGE_PWD, result, RequestToken.CHANGE_PWD.makeRequestParam(pwd, npwd, getToken()));
	}

	public String getCourierSendArea(String id) {
		// The file "A<id>" beside the cache directory, e.g. parent "/data/app" and id "7" give
		// "/data/app/A7". Returns an empty string when that file does not exist.
		File tmp = new File(requestManager.getCache().getParent(),"A"+id);
		if(tmp.exists()){
			return FileUtils.readFile(tmp.getAbsolutePath()).toString();
		}else{
			return "";
		}
	}
	
	/**
	 * Same lookup as getCourierSendArea but with the prefix "S", so id "7" reads the file "S7"
	 * beside the cache directory.
	 */
	public String getSiteSendArea(String id) {
		File tmp = new File(requestManager.getCache().getParent(),"S"+id);
		if(tmp.exists()){
			return FileUtils.readFile(tmp.getAbsolutePath()).toString();
		}else{
			return "";
		}
	}

	/**
	 * Null ids are sent as empty strings, not as the text "null".
	 */
	public void updateSendArea(String cid, String sid, RequestManager.OnGetDataResult result) {
		requestManager.requestForResult(RequestToken.SEND_AREA, result, RequestToken.SEND_AREA.makeRequestParam(cid==null?"":cid,sid==null?"":sid,getToken()));
	}
	
	public List<HashMap<String, String>> getOrderList() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Cursor c = getDataBase().query("orderlist", null, null, null, null, null, "time DESC");
		while (c.moveToNext()) {
			list.add(cursorToMap(c));
		}
		c.close();
		return list;
	}
	
	/**
	 * Copies every column, by its name, as a string, so the maps from getOrderList hold whatever
	 * columns orderlist has.
	 */
	private HashMap<String, String> cursorToMap(Cursor c) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < c.getColumnCount(); i++) {
			map.put(c.getColumnName(i), c.getString(i));
		}
		return map;
	}
	
	/**
	 * Reads a file inside the cache directory whose name joins the stored phone and oid, so phone
	 * "123" and oid "9" give "order1239". A read or parse error is logged. Both an error and a
	 * missing file return Collections.emptyMap, which cannot be modified.
	 */
	public Map<String, String> getOrderDetail(String oid) {
		File detail = new File(requestManager.getCache(), "order" + getPhone() + oid);
		if (detail.exists()) {
			try (FileReader reader = new FileReader(detail)) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(reader);
				return XMLParserUtil.parseXmlToMap(parser);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * With no stored token nothing is sent and result is never used. Otherwise a favourite courier
	 * is removed and a non-favourite one added, keyed by c.cid.
	 */
	public void toggleCourierFavState(Courier c, RequestManager.OnGetDataResult result) {
		String token = getToken();
		if(!TextUtils.isEmpty(token)){
			if(c.favourite){
				requestForResult(RequestToken.DEL_FAV_COURIER, result, RequestToken.DEL_FAV_COURIER.makeRequestParam(c.cid,token));
			}else{
				requestForResult(RequestToken.ADD_FAC_COURIER, result, RequestToken.ADD_FAC_COURIER.makeRequestParam(c.cid,token));
			}
		}
	}
}

/*
 * Runs server requests on a two-thread pool and file downloads on a single thread, then hands each
 * result to its listener through a Handler. A request goes from the token's getData to saveData,
 * which copies the response into a temporary cache file, reads its status and either lets the
 * token store the data or writes a failure code and message. getSavedData then rebuilds the result
 * from the request Intent, the database tables or the cached XML into a DataHolder. The request
 * Intent is the shared state between these steps, carrying resultCode, data, requestCode,
 * requestName and cache extras.
 */
package com.lorvavo.kdt.courier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.lorvavo.kdt.bean.CommentDetail;
import com.lorvavo.kdt.bean.ExpressLog;
import com.lorvavo.kdt.bean.Order;
import com.lorvavo.kdt.bean.Page;
import com.lorvavo.kdt.net.SyncHttpClient;
import com.lorvavo.kdt.net.XMLResponse;
import com.lorvavo.kdt.util.DateUtils;
import com.lorvavo.kdt.util.FileUtils;
import com.lorvavo.kdt.util.XMLParserUtil;
import com.lorvavo.log.LogUtil;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * 异步请求管理器,负责异步获得数据并进行解析
 *
 */
public class RequestManager {
	/**
	 * Supplied by the constructor and never opened or closed here; tokens write into it in
	 * saveData and getSavedData reads the courier tables back.
	 */
	private SQLiteDatabase dataBase;
	/**
	 * The app cache directory; writeToCache creates one temporary file here for each successful
	 * HTTP response.
	 */
	private File cache;
	/**
	 * A single thread, so downloads run one at a time in the order they were queued.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Created with no Looper, so it binds to the thread that constructs this manager, and every
	 * listener callback runs on that thread.
	 */
	private Handler handler = new MyHandler();
	/**
	 * At most two requests run at once, and both threads share dataBase and the cache directory.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	public static final int REQUEST_DONE = 1;
	public static final int DOWNLOAD_DONE = 2;

	public interface OnGetDataResult {
		/**
		 * resultCode 0 means failure, and result is then the message String; otherwise result is
		 * whatever getSavedData chose for the request type, possibly null.
		 */
		void onRequestResult(RequestToken token,int resultCode, Object result);
	}

	public interface DownlodListener {
		void onDownLoad(String url, String path);
	}

	/**
	 * Carries the listener, URL and path to MyHandler once the file is written.
	 */
	private class DownTask implements Runnable {
		DownlodListener listener;
		private String downUrl;
		private String downPath;

		public DownTask(DownlodListener listener, String downUrl, String downPath) {
			this.listener = listener;
			this.downUrl = downUrl;
			this.downPath = downPath;
		}

		@Override
		public void run() {
			try {
				SyncHttpClient client = new SyncHttpClient();
				HttpResponse resp = client.get(downUrl);
				// Only status 200 writes the file; any other status is just logged and the
				// listener is never called.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					File file = new File(downPath);
					// An existing file is replaced, and missing parent directories are created, so
					// the path may point into a new folder.
					if (file.exists())
						file.delete();
					file.getParentFile().mkdirs();
					file.createNewFile();
					FileUtils.writeFile(downPath, resp.getEntity().getContent());
					// Posting the task itself lets the handler read its URL and path on the
					// handler's thread.
					Message.obtain(handler, DOWNLOAD_DONE, this).sendToTarget();
				} else {
					LogUtil.w("down failed.." + resp.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

	}

	/**
	 * 下载文件
	 * 
	 * @param downloadUrl
	 * @param filePath
	 */
	public void downLoad(DownlodListener listener, String downloadUrl, String filePath)

	{
		executor.execute(new DownTask(listener, downloadUrl, filePath));
	}

	protected RequestManager(Context context, SQLiteDatabase dataBase) {
		cache = context.getCacheDir();
		this.dataBase = dataBase;
	}

	/**
	 * 请求服务器数据
	 * 
	 * @param 数据获得令牌
	 * @param 结果获得监听器
	 * @param 请求参数
	 */
	public void requestForResult(RequestToken token, OnGetDataResult result, Intent requestParam) {
		LogUtil.d("add task:" + token.toString());
		// run catches its own exceptions and always posts a message, so the returned Future is not
		// needed.
		threadPool.submit(new WorkRunnable(token, result, requestParam));
	}

	/**
	 * Acts as both the task and the DataHolder: getSavedData fills its fields on the worker
	 * thread, and MyHandler reads them after the message is sent.
	 */
	private class WorkRunnable implements Runnable, DataHolder {
		int resultCode;
		Object data;
		RequestToken token;
		OnGetDataResult result;
		Intent requestParam;

		public WorkRunnable(RequestToken token, OnGetDataResult result, Intent requestParam) {
			this.result = result;
			this.requestParam = requestParam;
			this.token = token;
		}

		@Override
		public void run() {
			LogUtil.d("run task:" + token.toString());
			try {
				// On success saveData writes resultCode and, through the token, the data into
				// requestParam; any exception here is turned into a failure entry instead.
				saveData(token.getData(requestParam), requestParam);
			} catch (Exception e) {
				try {
					// Records resultCode 0 and a readable network message in the Intent, which
					// getSavedData below passes on.
					setDataWithException(requestParam, e);
				} catch (Exception e1) {
					LogUtil.e(e1);
				}
			}
			try {
				// 这个方法需要xml解析,如果操作数据库可能很慢
				getSavedData(requestParam, this);
			} catch (Exception e) {
				LogUtil.e(e);
				resultCode = 0;
				data = "未知异常";
			}
			// This is reached even after a failed request, because setDataWithException already
			// wrote resultCode 0 and a message. If getSavedData throws, the listener is told of an
			// unknown error.
			Message.obtain(handler, REQUEST_DONE, this).sendToTarget();
			LogUtil.d("task finish..." + token.toString());
		}

		@Override
		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		@Override
		public void setData(Object data) {
			this.data = data;
		}

		@Override
		public int getResultCode() {
			return resultCode;
		}

		@Override
		public Object getData() {
			return data;
		}

	}

	/**
	 * Catches exceptions thrown by listeners so that a failing callback is only logged.
	 */
	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == REQUEST_DONE) {
					WorkRunnable run = ((WorkRunnable) msg.obj);
					// A null listener is allowed; the result is then dropped.
					if (run.result != null)
						run.result.onRequestResult(run.token, run.getResultCode(), run.getData());
				} else if (msg.what == DOWNLOAD_DONE) {
					DownTask task = (DownTask) msg.obj;
					if (task.listener != null)
						task.listener.onDownLoad(task.downUrl, task.downPath);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

		}
	}

	/**
	 * Lets getSavedData fill a result without knowing it is the running task.
	 */
	public interface DataHolder {

		void setResultCode(int resultCode);

		void setData(Object data);

		int getResultCode();

		Object getData();

	}

	/**
	 * Matches exact exception classes with equals, so a subclass of any of these falls through to
	 * the unknown message. For example, a ConnectTimeoutException gives "网络连接超时", and an
	 * IllegalArgumentException gives "未知异常".
	 */
	public void setDataWithException(Intent intent, Exception e) {
		String error = "未知异常";
		if (e.getClass().equals(ConnectTimeoutException.class)) {
			error = "网络连接超时";
		} else if (e.getClass().equals(UnknownHostException.class)) {
			error = "网络异常";
		} else if (e.getClass().equals(SocketTimeoutException.class)) {
			error = "socket超时";
		} else if (ConnectException.class.equals(e.getClass())) {
			error = "未连接到网络";
		}
		intent.putExtra("data", error);
		// 0 is the failure marker that getSavedData checks first.
		intent.putExtra("resultCode", 0);
		LogUtil.w(e);
	}

	/**
	 * A missing resultCode counts as 0, so the data is then whatever String sits under "data",
	 * possibly null. requestCode must equal a RequestToken ordinal; the default -1 matches no
	 * branch, which leaves data null, as does the LOGIN branch.
	 */
	private void getSavedData(Intent requestParam, DataHolder holder) throws Exception {
		int resultCode = requestParam.getIntExtra("resultCode", 0);
		holder.setResultCode(resultCode);

		if (resultCode == 0) {
			holder.setData(requestParam.getStringExtra("data"));
		} else {
			int requestCode = requestParam.getIntExtra("requestCode", -1);
			if (RequestToken.FIND_BY_GPS.ordinal() == requestCode) {
				// 附近查询
				Cursor cursor = getDataBase().query("courier", null, null, null, null, null, null);
				holder.setData(cursorToList(cursor));
				cursor.close();
			} else if (RequestToken.LOGIN.ordinal() == requestCode) {
				// 登录,不需要解析数据库
			} else if (RequestToken.FAV_COURIER.ordinal() == requestCode) {
				// 收藏列表访问
				Cursor cursor = getDataBase().query("fav_courier", null, null, null, null, null, null);
				holder.setData(cursorToList(cursor));
				cursor.close();
			} else if (RequestToken.SEARCH_BY_KEYWORD.ordinal() == requestCode
					|| RequestToken.SEARCH_SITE.ordinal() == requestCode) {
				// 搜索查询
				Cursor cursor = getDataBase().query("sea_courier", null, null, null, null, null, null);
				holder.setData(cursorToList(cursor));
				cursor.close();
			} else if (RequestToken.COURIER_COMMENT.ordinal() == requestCode) {
				getCourierComment(holder, requestParam);
			} else if (RequestToken.LOGISTICS_TRACK.ordinal() == requestCode) {
				// 物流追踪
				getOrderTrack(holder, requestParam);
			} else if (RequestToken.CHECK_UPDATE.ordinal() == requestCode) {
				// 更新检测
				getUpdate(holder, requestParam);
			}else if (RequestToken.SEND_AREA.ordinal()==requestCode) {
				getSendArea(holder,requestParam);
			}else if (RequestToken.ORDER_LIST.ordinal()==requestCode) {
				getOrderList(holder,requestParam);
			}
		}
	}

	/**
	 * 订单列表
	 * @param holder
	 * @param requestParam
	 * @throws Exception
	 */
	private void getOrderList(DataHolder holder, Intent requestParam) throws Exception{
		// The "cache" extra must be the XML file written by saveData; COUNT and SEARCHTIME are
		// required, and a missing one throws, which the caller reports as an unknown error.
		File file = (File) requestParam.getSerializableExtra("cache");
		Element root =XMLParserUtil.domParseXML(new FileInputStream(file));
		NodeList list = root.getElementsByTagName("ITEM");
		NodeList countNode = root.getElementsByTagName("COUNT");
		NodeList tNode = root.getElementsByTagName("SEARCHTIME");
		int searchCount = Integer.parseInt(countNode.item(0).getTextContent());
		String searchTime = tNode.item(0).getTextContent();
		LogUtil.i("订单总数:"+searchCount+"请求时间"+searchTime);
		Page<Order> page = new Page<Order>();
		page.setSearchTime(searchTime);
		page.setCount(searchCount);
		List<Order> orderList = new ArrayList<Order>();
		Order order;
		Node item;
		for(int i =0;i<list.getLength();i++){
			item = list.item(i);
			// Children are matched by name, so their order does not matter and text nodes or
			// unknown tags are skipped; a tag that is absent leaves that Order field unset.
			NodeList tlist =  item.getChildNodes();
			order = new Order();
			LogUtil.i("------------------------");
			for(int j = 0 ;j<tlist.getLength();j++){
				Node tnode = tlist.item(j);
				String key =tnode.getNodeName();
				String value = tnode.getTextContent();
				LogUtil.i(key+"~~~"+value);
				if("CODE".equals(key)){
					order.setCode(value);
				}else if("DATE".equals(key)){
					order.setDate(value);
				}else if("SADDRESS".equals(key)){
					order.setSendAddress(value);
				}else if("ANAME".equals(key)){
					order.setReceiverName(value);
				}else if("STATUS".equals(key)){
					order.setStatus(value);
				}else if("CANCEL".equals(key)){
					order.setCancel(value);
				}else if("COURIERNAME".equals(key)){
					order.setCouriername(value);
				}else if("COMPANYNAME".equals(key)){
					order.setCompanyName(value);
				}else if("BARCODE".equals(key)){
					order.setBarCode(value);
				}
			}
			orderList.add(order);
		}
		page.setList(orderList);
		holder.setData(page);
	}
	
	/**
	 * 获得派送范围
	 * @param holder
	 * @param requestParam
	 */
	private void getSendArea(DataHolder holder, Intent requestParam) {
		// The id is the cache file's name, and area is added only when that file exists, so a
		// listener may get an Intent with no area.
		Intent intent = new Intent();
		File cacheFile = (File) requestParam.getSerializableExtra("cache");
		if(cacheFile != null){
			intent.putExtra("id",cacheFile.getName());
		}
		if(cacheFile != null && cacheFile.exists()){
			intent.putExtra("area", FileUtils.readFile(cacheFile.getAbsolutePath()).toString());
		}
		holder.setData(intent);
	}

	private void getUpdate(DataHolder holder, Intent requestParam)
	{
		// Copies the request's extras, so the listener sees everything saveData and the token
		// stored in the request.
		Intent intent = new Intent(requestParam);
		holder.setData(intent);
	}

	/**
	 * 获取快递员评论
	 * 
	 * @param holder
	 * @param requestParam
	 * @throws Exception
	 */
	private void getCourierComment(DataHolder holder, Intent requestParam) throws Exception {
		// Same cached XML as the other parsers; the averages fall back to 5 when missing or not
		// numeric.
		File cache = (File) requestParam.getSerializableExtra("cache");
		Element root = XMLParserUtil.domParseXML(new FileInputStream(cache));
		NodeList list = root.getElementsByTagName("ITEM");
		int avgStart = 5;
		int avgLeave = 5;
		// 平均分解析失败时使用默认值5
		try {
			avgStart = Integer.parseInt(root.getElementsByTagName("AVESTART").item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
			avgStart = 5;
		}
		try {
			avgLeave = Integer.parseInt(root.getElementsByTagName("AVELEAVE").item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Page<CommentDetail> page = new Page<CommentDetail>();
		// Unlike the averages, COUNT has no default. A missing or non-numeric COUNT throws, and the
		// listener gets an unknown error.
		int count = Integer.parseInt(root.getElementsByTagName("COUNT").item(0).getTextContent());
		LogUtil.i("评论总数:" + count);
		// 设置平均分
		page.setAvgLeave(avgLeave);
		page.setAvgStart(avgStart);
		// 设置总数
		page.setCount(count);
		List<CommentDetail> cList = new ArrayList<CommentDetail>();
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			// Fields are read by position 0 to 7, so each ITEM must hold exactly these elements in
			// this order with no text nodes between them; otherwise the fields shift or parsing
			// throws.
			NodeList child = item.getChildNodes();
			CommentDetail detail = new CommentDetail();
			detail.setUserCode(child.item(0).getTextContent());
			detail.setOrderCode(child.item(1).getTextContent());
			detail.setType(child.item(2).getTextContent());
			detail.setNiackName(child.item(3).getTextContent());
			detail.setDate(DateUtils.getDateByIntactStr(child.item(4).getTextContent()));
			detail.setStart(Integer.parseInt(child.item(5).getTextContent()));
			detail.setLeave(Integer.parseInt(child.item(6).getTextContent()));
			detail.setComtent(child.item(7).getTextContent());
			cList.add(detail);
		}
		page.setList(cList);
		holder.setData(page);
	}

	/**
	 * Keys are lower-cased node names; an element's own node value is null, so its first child's
	 * text is used. For example, a TIME element holding text gives the key "time" mapped to that
	 * text. A repeated name keeps the last value.
	 */
	private HashMap<String, String> nodeToMap(NodeList child) {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (int j = 0; j < child.getLength(); j++) {
			Node item = child.item(j);
			String nodeValue = item.getNodeValue();
			Node first = item.getFirstChild();
			if (TextUtils.isEmpty(nodeValue) && first != null) {
				nodeValue = first.getNodeValue();
			}
			ret.put(item.getNodeName().toLowerCase(Locale.CHINA), nodeValue);
		}
		return ret;
	}

	/**
	 * The listener receives loglist, which keeps the ITEM elements in document order.
	 */
	private void getOrderTrack(DataHolder holder, Intent requestParam) throws Exception {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		File cache = (File) requestParam.getSerializableExtra("cache");
		Element root = XMLParserUtil.domParseXML(new FileInputStream(cache));
		NodeList list = root.getElementsByTagName("ITEM");
		List<HashMap<String, String>> cList = new ArrayList<HashMap<String, String>>();
		List<ExpressLog> loglist = new ArrayList<ExpressLog>();
		for(int i =0;i<list.getLength();i++){
			Node item = list.item(i);
			NodeList child = item.getChildNodes();
			ExpressLog log = new ExpressLog();
			// Position 0 holds the time and position 1 the content; other children are ignored.
			log.setTime(DateUtils.getDateByStr(child.item(0).getTextContent()));
			log.setContent(child.item(1).getTextContent());
			loglist.add(log);
		}
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			NodeList child = item.getChildNodes();
			HashMap<String, String> map = nodeToMap(child);
			cList.add(map);
		}
		// Orders the maps newest first: d2.compareTo(d1) is positive when d1 is the earlier time.
		// A time that fails to parse makes the pair compare as equal.
		Collections.sort(cList, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> object1, HashMap<String, String> object2) {
				String time1 = object1.get("time");
				String time2 = object2.get("time");
				int ret = 0;
				try {
					Date d1 = format.parse(time1);
					Date d2 = format.parse(time2);
					ret = d2.compareTo(d1);

				} catch (Exception e) {
					LogUtil.e(e);
				}

				return ret;
			}
		});
		holder.setData(loglist);
	}

	private SQLiteDatabase getDataBase() {
		return dataBase;
	}

	/**
	 * The caller closes the cursor. Columns are looked up by name on every row, and favourite is
	 * true only when att is exactly "1".
	 */
	private List<Courier> cursorToList(Cursor cursor) {
		List<Courier> ret = new ArrayList<Courier>();
		while (cursor.moveToNext()) {
			Courier cour = new Courier();
			cour.companyName = cursor.getString(cursor.getColumnIndex("companyname"));
			cour.distance = cursor.getString(cursor.getColumnIndex("distance"));
			cour.favourite = "1".equals(cursor.getString(cursor.getColumnIndex("att")));
			cour.cid = cursor.getString(cursor.getColumnIndex("couriercode"));
			cour.img = cursor.getString(cursor.getColumnIndex("img"));
			cour.name = cursor.getString(cursor.getColumnIndex("couriername"));
			cour.phone = cursor.getString(cursor.getColumnIndex("telephone"));
			cour.sendArea = cursor.getString(cursor.getColumnIndex("sendarea"));
			cour.siteId = cursor.getString(cursor.getColumnIndex("sitecode"));
			cour.siteName = cursor.getString(cursor.getColumnIndex("sitename"));
			cour.type = cursor.getString(cursor.getColumnIndex("type"));
			cour.orderFlag = cursor.getString(cursor.getColumnIndex("orderflag"));
			ret.add(cour);
		}
		return ret;
	}

	/**
	 * A null or non-200 response becomes resultCode 0 with an unknown error. Otherwise the body is
	 * first copied to a cache file, so it can be read twice: once here for the status, then by the
	 * token's saveData.
	 */
	public void saveData(HttpResponse response, Intent requestParam) throws Exception {
		StatusLine line = response.getStatusLine();
		LogUtil.d(requestParam.getStringExtra("requestName") + line.getStatusCode() + " " + line.getReasonPhrase());
		if (isResponseOK(response)) {
			File f;
			XmlPullParser parser = Xml.newPullParser();
			String enc = EntityUtils.getContentCharSet(response.getEntity());
			// Without a charset the XML is read as UTF-8, its default.
			if (enc == null) {
				enc = "UTF-8";
			}
			// The cache file is kept after this method, because later parsers reach it through the
			// "cache" extra.
			f = writeToCache(response.getEntity().getContent(), enc);
			Intent stateAndPhrase;
			try (FileInputStream in = new FileInputStream(f)) {
				parser.setInput(in, enc);
				stateAndPhrase = XMLParserUtil.parseStateAndPhrase(parser);
			}
			// A body with no state counts as NO_STATE and takes the failure branch.
			int state = stateAndPhrase.getIntExtra("state", XMLResponse.NO_STATE);
			if (XMLResponse.OK == state) {
				requestParam.putExtra("resultCode", Activity.RESULT_OK);
				// requestName must be a RequestToken constant name, or valueOf throws; the caller
				// then replaces the RESULT_OK written just above with 0 and a message.
				RequestToken.valueOf(requestParam.getStringExtra("requestName")).saveData(getDataBase(), f, requestParam);
			} else {
				requestParam.putExtra("resultCode", 0);
				requestParam.putExtra("data", XMLResponse.getReasonPhrase(state));
				// For a server phrase, the server's own text replaces the generic reason.
				if (state == XMLResponse.SERVER_PHRASE) {
					requestParam.putExtra("data", stateAndPhrase.getStringExtra("phrase"));
				}
			}
		} else {
			requestParam.putExtra("resultCode", 0);
			requestParam.putExtra("data", "未知异常");
		}
	}

	File getCache() {
		return cache;
	}

	/**
	 * Decodes the stream with enc, writes the characters to a new temporary file named with the
	 * "cach" prefix, and keeps a copy in memory so the whole body can be logged.
	 */
	private File writeToCache(InputStream input, String enc) throws Exception {
		File f = File.createTempFile("cach", "", cache);
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		Reader reader = new InputStreamReader(input, enc);
		CharArrayWriter writer = new CharArrayWriter();
		int len;
		char[] b = new char[1024];
		try {
			while ((len = reader.read(b)) != -1) {
				bw.write(b, 0, len);
				writer.write(b, 0, len);
				// Flushing after each chunk of up to 1024 characters keeps the file complete up to
				// the last chunk read.
				bw.flush();
				writer.flush();
			}
		} finally {
			bw.close();
			reader.close();
		}
		LogUtil.d(writer.toString());
		writer.close();
		return f;
	}

	private static boolean isResponseOK(HttpResponse response) {
		// Checks for null first, so a missing response counts as not OK instead of throwing.
		return null != response && HttpStatus.SC_OK == response.getStatusLine().getStatusCode();
	}

}

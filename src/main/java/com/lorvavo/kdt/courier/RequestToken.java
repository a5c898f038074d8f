/*
 * Describes every server request as an enum constant with its ordered field names, and drives one
 * request through its steps. makeRequestParam packs a caller's values into an Intent under those
 * names. getData turns that Intent into a KDT XML request and posts it synchronously. saveData
 * then stores the saved answer file in SQLite tables, user_info, side files or back in the same
 * Intent. All three need that one Intent, because saveData reads fields such as PAGE and CODE that
 * makeRequestParam put there.
 */
package com.lorvavo.kdt.courier;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.lorvavo.kdt.net.SyncHttpClient;
import com.lorvavo.kdt.util.FileUtils;
import com.lorvavo.kdt.util.XMLParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every request sent to the KDT server. Each constant names the business fields of its
 * makeRequestParam arguments, in their order; a field "TOKEN" goes into the request's TOKEN element.
 * The ordinal is the requestCode that RequestManager matches, so constants keep their order.
 */
public enum RequestToken {
	FIND_BY_GPS(),
	LOGIN("PHONE", "PASSWORD", "IMEI", "QQTOKEN", "FROM"),
	FAV_COURIER("TOKEN"),
	SEARCH_BY_KEYWORD("CITYCODE", "KEYWORD", "TOKEN"),
	SEARCH_SITE("CITYAREACODE", "COMPANYCODE", "TOKEN"),
	COURIER_COMMENT("COURIERCODE", "PAGE", "COUNT", "SEARCHTIME", "TOKEN"),
	LOGISTICS_TRACK("COMPANYCODE", "BARCODE", "TOKEN"),
	CHECK_UPDATE("TOKEN"),
	SEND_AREA("COURIERCODE", "SITECODE", "TOKEN"),
	ORDER_LIST("PAGE", "COUNT", "SEARCHTIME", "TYPE", "TOKEN"),
	UPDATE_PERSONAL_INFO("NICKNAME", "SEX", "NAME", "TOKEN"),
	ADD_FAV_ADDRESS("NAME", "PROVINCECODE", "CITYCODE", "CITYAREACODE", "ADDRESS", "TEL", "TYPE", "TOKEN"),
	UPDATE_FAV_ADDRESS("CODE", "NAME", "PROVINCECODE", "CITYCODE", "CITYAREACODE", "ADDRESS", "TEL", "TYPE", "TOKEN"),
	DEL_FAV_ADDRESS("CODE", "TOKEN"),
	FEED_BACK("LEVEL", "CONTACT", "CONTENT", "TOKEN"),
	CHANGE_PWD("PASSWORD", "NEWPASSWORD", "TOKEN"),
	DEL_FAV_COURIER("COURIERCODE", "TOKEN"),
	ADD_FAC_COURIER("COURIERCODE", "TOKEN"),
	INSTALL_LOG("IMEI"),
	VERIFICATION_CODE("PHONE"),
	BIND_PHONE("PHONE", "PASSWORD", "VCODE"),
	REGIST("PHONE", "PASSWORD", "VCODE"),
	FIND_PWD("PHONE"),
	TAKE_ORDER("ANAME", "ATEL", "APROVINCECODE", "ACITYCODE", "ACITYAREACODE", "AADDRESS", "PACKAGETYPE", "NOTE",
			"SNAME", "STEL", "SPROVINCECODE", "SCITYCODE", "SCITYAREACODE", "SADDRESS", "COURIERCODE", "TOKEN"),
	CANCEL_ORDER("CODE", "TOKEN"),
	MSG_LIST("SEARCHTIME", "PAGE", "COUNT", "TYPE", "TOKEN"),
	FAV_ADDRESS("TOKEN"),
	COMPANY_LIST("TOKEN"),
	SITE_COMPANY("CITYAREACODE", "TOKEN"),
	UPDATE_ORDER_COMMENT("CODE", "TIMESTAR", "SERVICESTAR", "CONTENT", "TOKEN"),
	ADD_ORDER_COMMENT("CODE", "TIMESTAR", "SERVICESTAR", "CONTENT", "TOKEN"),
	ORDER_DETAIL("CODE", "TOKEN"),
	UPDATE_ORDER_MONADID("CODE", "BARCODE", "TOKEN"),
	COURIER_LOG("COURIERCODE", "SITECODE", "LON", "LAT", "TOKEN");

	/** The setting that holds the server's base URL. */
	public static final String SERVER_PROPERTY = "kdt.server";
	public static final String DEFAULT_SERVER = "http://kdt.server.invalid/";

	/**
	 * Field names in the order in which makeRequestParam pairs them with its values. getData reads
	 * the same array, so each name is both the Intent key and the request element name.
	 */
	private final String[] fields;

	private RequestToken(String... fields) {
		this.fields = fields;
	}

	/**
	 * The Intent RequestManager reads: requestName, requestCode and each field with its value as
	 * text (null stays null).
	 */
	public Intent makeRequestParam(Object... values) {
		Intent intent = new Intent();
		intent.putExtra("requestName", name());
		intent.putExtra("requestCode", ordinal());
		// Pairs fields with values by position and stops at the shorter array. Extra values are
		// dropped, and a field with no value is absent, so getData later reads null for it. For
		// example, CANCEL_ORDER.makeRequestParam("c1", token) puts CODE "c1", TOKEN token and
		// requestCode 24.
		for (int i = 0; i < fields.length && i < values.length; i++) {
			// Values go in as text, so a number 1 becomes "1"; the conditional is typed String, so
			// a null value still goes in as a null String extra.
			intent.putExtra(fields[i], values[i] == null ? null : values[i].toString());
		}
		return intent;
	}

	/**
	 * Posts this request, with the fields of requestParam, to the server that kdt.server names.
	 */
	public HttpResponse getData(Intent requestParam) throws Exception {
		KDTXMLRequest request = new KDTXMLRequest(name());
		for (String field : fields) {
			// TOKEN is the only field that goes to the request's token element; every other field
			// is added as a business field in declaration order.
			if ("TOKEN".equals(field)) {
				request.setToken(requestParam.getStringExtra(field));
			} else {
				request.addBussiness(field, requestParam.getStringExtra(field));
			}
		}
		if (this == BIND_PHONE) {
			// Its caller (RegistActivity, opened only while logged in) passes no token: the phone
			// is bound to the account logged in here.
			request.setToken(DataManager.getInstance().getToken());
		}
		// Blocks the calling thread until the server answers or a SyncHttpClient timeout fires;
		// the entity is returned unread for the caller to consume.
		return new SyncHttpClient().post(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER), request.getEntity());
	}

	/**
	 * Stores a successful answer, kept in file, where RequestManager.getSavedData, DataManager and
	 * the screens read it.
	 */
	public void saveData(SQLiteDatabase db, File file, Intent requestParam) throws Exception {
		// Requests without a case here, such as CANCEL_ORDER or FEED_BACK, store nothing.
		switch (this) {
		case LOGIN: {
			Map<String, String> answer = readMap(file);
			// The six user_info keys are written in one transaction, so a failure part way leaves
			// the previous values intact rather than a mix of old and new.
			db.beginTransaction();
			try {
				putUserInfo(db, "token", answer.get("TOKEN"));
				putUserInfo(db, "userId", answer.get("USERID"));
				putUserInfo(db, "phone", answer.get("PHONE"));
				putUserInfo(db, "nickname", answer.get("NICKNAME"));
				putUserInfo(db, "sex", answer.get("SEX"));
				putUserInfo(db, "name", answer.get("NAME"));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		}
		case CHECK_UPDATE: {
			Map<String, String> answer = readMap(file);
			// The update details go back as extras on requestParam, not into the database, so the
			// caller reads them from the Intent it sent.
			requestParam.putExtra("version", answer.get("VERSION"));
			requestParam.putExtra("desc", answer.get("DESC"));
			requestParam.putExtra("date", answer.get("DATE"));
			requestParam.putExtra("url", answer.get("URL"));
			break;
		}
		case FAV_COURIER:
			saveItems(db, "fav_courier", file);
			break;
		case UPDATE_PERSONAL_INFO: {
			Map<String, String> answer = readMap(file);
			// Rewrites only the three profile keys; the token and phone stay as LOGIN stored them.
			putUserInfo(db, "nickname", answer.get("NICKNAME"));
			putUserInfo(db, "sex", answer.get("SEX"));
			putUserInfo(db, "name", answer.get("NAME"));
			break;
		}
		case FAV_ADDRESS:
			saveItems(db, "address", file);
			break;
		case SEARCH_BY_KEYWORD:
		// Keyword and site searches share sea_courier, so each search replaces the previous
		// search's results.
		case SEARCH_SITE:
			saveItems(db, "sea_courier", file);
			break;
		case SITE_COMPANY:
			saveItems(db, "sitecompany", file);
			break;
		case COMPANY_LIST:
			saveItems(db, "company", file);
			break;
		case SEND_AREA:
			saveSendArea(file, requestParam);
			break;
		case ORDER_LIST:
		case COURIER_COMMENT:
		case LOGISTICS_TRACK:
			// These answers are not copied: the downloaded file itself is handed on as the File
			// extra "cache" for the screen to parse.
			requestParam.putExtra("cache", file);
			break;
		case ORDER_DETAIL:
			// The answer is kept as "order" + phone + CODE in the cache directory, where
			// DataManager.getOrderDetail reads it.
			FileUtils.writeFile(new File(file.getParentFile(), "order" + DataManager.getInstance().getPhone()
					+ requestParam.getStringExtra("CODE")).getPath(), new FileInputStream(file));
			break;
		// PAGE is compared as text: "1" clears the table first, while "2" or a missing PAGE
		// appends to the rows already kept.
		case MSG_LIST:
			// The first page replaces the messages; a later one adds to them, as MessageActivity
			// counts its next page from the rows kept.
			saveItems(db, "message", file, "1".equals(requestParam.getStringExtra("PAGE")));
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps a send area (TYPE "A" courier or "S" site, CODE, AREA) in the file that
	 * DataManager.getCourierSendArea/getSiteSendArea read, beside the cache directory, and hands
	 * that file on as "cache".
	 */
	private static void saveSendArea(File file, Intent requestParam) throws Exception {
		Map<String, String> answer = readMap(file);
		// The target sits one level above the cache directory and is named TYPE followed by CODE;
		// TYPE "A" with CODE "c1" gives the file "Ac1", which each new answer overwrites.
		File area = new File(file.getParentFile().getParent(), answer.get("TYPE") + answer.get("CODE"));
		// Only AREA's text is stored, as UTF-8 bytes, without the surrounding XML.
		FileUtils.writeFile(area.getPath(), new ByteArrayInputStream(answer.get("AREA").getBytes("UTF-8")));
		requestParam.putExtra("cache", area);
	}

	/**
	 * Flattens the whole answer file into leaf-element name and text pairs; the reader is closed
	 * even when parsing throws.
	 */
	private static Map<String, String> readMap(File file) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		FileReader reader = new FileReader(file);
		try {
			parser.setInput(reader);
			return XMLParserUtil.parseXmlToMap(parser);
		} finally {
			reader.close();
		}
	}

	private static void putUserInfo(SQLiteDatabase db, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		// A missing answer field is stored as "" and never as null, which SQLHelper.getToken hands
		// back as an empty, logged-out token.
		values.put("value", value == null ? "" : value);
		// replace performs INSERT OR REPLACE, so a row that conflicts on a unique column is
		// overwritten instead of rejected.
		db.replace("user_info", null, values);
	}

	/**
	 * Replaces the rows of table with the answer's ITEM elements: each child element is a column
	 * of the same name in lower case.
	 */
	static void saveItems(SQLiteDatabase db, String table, File file) throws Exception {
		saveItems(db, table, file, true);
	}

	/** Stores the answer's ITEM elements in table, after its old rows only when replaceAll. */
	static void saveItems(SQLiteDatabase db, String table, File file, boolean replaceAll) throws Exception {
		// The whole answer is parsed into memory before the transaction starts, so a parse error
		// leaves the table untouched.
		FileInputStream in = new FileInputStream(file);
		Element root;
		try {
			root = XMLParserUtil.domParseXML(in);
		} finally {
			in.close();
		}
		// getElementsByTagName matches ITEM at any depth below the root, in document order.
		NodeList items = root.getElementsByTagName("ITEM");
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction: with replaceAll, an answer with
			// zero ITEM elements leaves the table empty, while an exception rolls back to the old
			// rows.
			if (replaceAll) {
				db.delete(table, null, null);
			}
			for (int i = 0; i < items.getLength(); i++) {
				ContentValues values = new ContentValues();
				NodeList children = items.item(i).getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						// Only element children count, and text between them is skipped.
						// <CODE>c1</CODE><NAME>n</NAME> becomes the row code=c1, name=n,
						// lower-cased with a fixed locale so column names don't depend on the
						// device language.
						values.put(child.getNodeName().toLowerCase(Locale.CHINA), child.getTextContent());
					}
				}
				db.replace(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}

package com.lorvavo.kdt.courier;

import android.text.TextUtils;

import com.lorvavo.log.LogUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * 
 * 具有以下业务功能的xml字符串内容：<?xml version="1.0" encoding="UTF-8"?><KDT><REQUESTTYPE></REQUESTTYPE><APPID></APPID><APPKEY></APPKEY><BUSSINESS>
 */
public class KDTXMLRequest {

	private final static String BASIC_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><KDT><REQUESTTYPE>{type}</REQUESTTYPE><APPID>YOUR_APP_ID</APPID><APPKEY>YOUR_APP_KEY</APPKEY>";
	private final static String BASIC_END = "</KDT>";
	private final static String BUSSINESS_START = "<BUSSINESS>";
	private final static String BUSSINESS_END = "</BUSSINESS>";
	private final static String TOKEN = "<TOKEN>{token}</TOKEN>";

	/** {@code <BUSSINESS></BUSSINESS>} */
	private HashMap<String, Object> bussiness = new HashMap<String, Object>();

	/** {@code <?xml version="1.0" encoding="UTF-8"?>} */
	private String basicStart;

	private String token;

	/**
	 * 以 业务 的 类型 ，创建一个xml请求
	 * 
	 * @param type
	 *            业务编码
	 */
	public KDTXMLRequest(String type) {
		// type is inserted without escaping, so it must already be valid XML text.
		this.basicStart = BASIC_START.replace("{type}", type);
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * 业务 属性键值对
	 * 一般适用： content标记的工作，需要用到条件的手动添加
	 * @param key
	 *            业务属性
	 * @param value
	 *            属性的值
	 */
	public void addBussiness(String key, Object value) {
		// Keys are trimmed, and a repeated key replaces the earlier value.
		this.bussiness.put(key.trim(), value);
	}

	/**
	 * @return basicStart + {@code <BUSSINESS>} +<br>
	 *         {@code <一 键值>值</一 键值>} +<br>
	 *         {@code <二 键值>值</二 键值>} +<br>
	 *         ... +<br>
	 *         {@code <n 键值>值</n 键值>} +<br>
	 *         {@code </BUSSINESS>} + BASIC_END
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(basicStart);
		//token
		if(!TextUtils.isEmpty(token)){
			// The token comes before BUSSINESS and is omitted entirely when empty. It is not
			// escaped.
			sb.append(TOKEN.replace("{token}", token));
		}
		//bussiness
		if (!bussiness.isEmpty()) {
			sb.append(BUSSINESS_START);
			// Elements follow HashMap iteration order, not the order they were added.
			Iterator<String> iterator = bussiness.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				sb.append(getXmlElementWithValue(key, bussiness.get(key)));
			}
			sb.append(BUSSINESS_END);
		}
		//end
		sb.append(BASIC_END);
		return sb.toString();
	}

	/**
	 * @param attr
	 *            element标志
	 * @param value
	 *            标记的值
	 * @return {@code <attr>value</attr>}
	 */
	private String getXmlElementWithValue(String attr, Object value) {
		// Only the value is escaped, so attr must be a valid element name. A null value becomes
		// the text "null".
		return "<" + attr + ">" + TextUtils.htmlEncode(String.valueOf(value)) + "</" + attr + ">";
	}

	/**
	 * @return xml格式的xml请求
	 */
	public HttpEntity getEntity() {
		StringEntity entity = null;
		// Returns null if the default charset name is rejected.
		try {
			entity = new StringEntity(toString(), Charset.defaultCharset().name());
		} catch (UnsupportedCharsetException e) {
			LogUtil.e(e);
		}
		return entity;
	}

}

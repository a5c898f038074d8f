/*
 * Reads KDT server answers in three ways: DOM for the whole document, a pull pass that stops once
 * STATE and PHRASE are found, and a pull pass that flattens every leaf element into a map. Each
 * method consumes the stream or parser it is given. The pull methods start from the parser's
 * current event and leave it wherever they stopped.
 */
package com.lorvavo.kdt.util;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 服务器应答的解析。应答的格式:
 * {@code <?xml version="1.0" encoding="UTF-8"?><KDT><STATE>99</STATE><PHRASE>说明</PHRASE>...数据...</KDT>}
 */
public class XMLParserUtil {

	public static final String STATE = "STATE";
	public static final String PHRASE = "PHRASE";

	/**
	 * 以DOM解析整个文档,返回根元素。解析完后关闭输入流。
	 */
	public static Element domParseXML(InputStream input) throws ParserConfigurationException, SAXException,
			IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The finally block closes the input whether or not parsing succeeds, so the caller
			// doesn't have to.
			Document document = builder.parse(input);
			return document.getDocumentElement();
		} finally {
			input.close();
		}
	}

	/**
	 * 读出根元素下的STATE和PHRASE。
	 * 
	 * @return int extra "state"(没有或不是数字时为-1)和String extra "phrase"(没有时为null)
	 */
	public static Intent parseStateAndPhrase(XmlPullParser parser) throws XmlPullParserException, IOException {
		int state = -1;
		String phrase = null;
		boolean hasState = false, hasPhrase = false;
		int event = parser.getEventType();
		// Stops as soon as both are found, so a large payload after them is never read; if either
		// one is missing, the loop runs on to END_DOCUMENT.
		while (event != XmlPullParser.END_DOCUMENT && !(hasState && hasPhrase)) {
			// depth 1 is the root element KDT, its children are at depth 2. STATE and PHRASE
			// elements inside the payload are not the answer's.
			if (event == XmlPullParser.START_TAG && parser.getDepth() <= 2) {
				String name = parser.getName();
				if (!hasState && STATE.equals(name)) {
					hasState = true;
					try {
						// nextText moves the parser to the element's END_TAG; text " 99 " gives
						// 99, while "ok" or an empty STATE gives -1.
						state = Integer.parseInt(parser.nextText().trim());
					} catch (NumberFormatException e) {
						state = -1;
					}
				} else if (!hasPhrase && PHRASE.equals(name)) {
					hasPhrase = true;
					phrase = parser.nextText();
				}
			}
			event = parser.next();
		}
		Intent intent = new Intent();
		intent.putExtra("state", state);
		intent.putExtra("phrase", phrase);
		return intent;
	}

	/**
	 * 把文档中每个不含子元素的元素的名字(原样大小写)映射到它的文本(去掉首尾空白)。
	 * 同名元素后出现的覆盖先出现的。
	 */
	public static Map<String, String> parseXmlToMap(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		Map<String, String> map = new HashMap<String, String>();
		// texts and hasChild work as parallel stacks with one entry per open element: that
		// element's own text, and whether any child element has started inside it.
		List<StringBuilder> texts = new ArrayList<StringBuilder>();
		List<Boolean> hasChild = new ArrayList<Boolean>();
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if (!hasChild.isEmpty()) {
					hasChild.set(hasChild.size() - 1, Boolean.TRUE);
				}
				texts.add(new StringBuilder());
				hasChild.add(Boolean.FALSE);
			} else if (event == XmlPullParser.TEXT) {
				if (!texts.isEmpty()) {
					texts.get(texts.size() - 1).append(parser.getText());
				}
			} else if (event == XmlPullParser.END_TAG) {
				int last = texts.size() - 1;
				StringBuilder text = texts.remove(last);
				boolean parent = hasChild.remove(last);
				// Only leaves are kept. For
				// <KDT><STATE>99</STATE><ITEM><NAME>a</NAME></ITEM></KDT> the map is STATE=99 and
				// NAME=a, and KDT and ITEM are dropped; an empty <TOKEN/> maps to "".
				if (!parent) {
					map.put(parser.getName(), text.toString().trim());
				}
			}
			event = parser.next();
		}
		return map;
	}
}

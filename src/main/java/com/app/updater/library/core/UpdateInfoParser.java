/*
 * Turns an XML update description into an UpdateInfo using a pull parser. parse rejects empty
 * input, and it logs any parser or I/O failure before converting it to UpdateException code 3.
 * parseUpdateInfo walks the events once: it creates the UpdateInfo at the updateInfo tag and fills
 * its fields from the text of known child tags. Field tags seen before updateInfo are skipped, and
 * the result is null when no updateInfo tag appears.
 */
package com.app.updater.library.core;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.app.updater.library.util.ErrorLogger;

public final class UpdateInfoParser extends BaseParser {
	public static UpdateInfo parse(String text) throws UpdateException {
		// Null and the empty string both count as empty, so they fail with the same code 3 as
		// malformed XML.
		if(TextUtils.isEmpty(text))
			throw new UpdateException(3);
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(text));
			return parseUpdateInfo(xmlPullParser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			ErrorLogger.log("XmlPullParserException", e);
			throw new UpdateException(3);
		} catch (IOException e) {
			e.printStackTrace();
			ErrorLogger.log("IOException", e);
			throw new UpdateException(3);
		}
	}

	private static UpdateInfo parseUpdateInfo(XmlPullParser xmlPullParser)
			throws IOException, XmlPullParserException {
		int event = xmlPullParser.getEventType();
		UpdateInfo info = null;

		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_DOCUMENT) {

			} else if (event == XmlPullParser.START_TAG) {
				String nodeName = xmlPullParser.getName();
				// A second updateInfo tag replaces the object, so fields read before it are lost.
				if (nodeName.equals("updateInfo")) {
					info = new UpdateInfo();
				} else if (nodeName.equals("appName")) {
					if(info!=null)
						info.appName = xmlPullParser.nextText();
				} else if (nodeName.equals("appDescription")) {
					if(info!=null)
						info.appDescription = xmlPullParser.nextText();
				} else if (nodeName.equals("packageName")) {
					if(info!=null)
						info.packageName = xmlPullParser.nextText();
				} else if (nodeName.equals("versionCode")) {
					if(info!=null)
						info.versionCode = xmlPullParser.nextText();
				} else if (nodeName.equals("versionName")) {
					if(info!=null)
						info.versionName = xmlPullParser.nextText();
				} else if (nodeName.equals("forceUpdate")) {
					// Only the exact text true sets the flag; True, TRUE or text with surrounding
					// whitespace leaves it false.
					if(info!=null)
						info.forceUpdate = "true".equals(xmlPullParser.nextText());
				} else if (nodeName.equals("autoUpdate")) {
					if(info!=null)
						info.autoUpdate = "true".equals(xmlPullParser.nextText());
				} else if (nodeName.equals("apkUrl")) {
					if(info!=null)
						info.apkUrl = xmlPullParser.nextText();
				} else if (nodeName.equals("updateTips")) {
					// 读取到文档结尾，每个子节点的名称和文本作为一条提示
					Map<String, String> map = new HashMap<String, String>();
					// The parser still sits on the updateTips start tag, so the first pass resets
					// the map. After that, every later element becomes a key with its text as the
					// value, including elements that follow the updateTips closing tag. If a name
					// repeats, the last text wins.
					int evt = xmlPullParser.getEventType();
					while(evt!=XmlPullParser.END_DOCUMENT){
						if (evt == XmlPullParser.START_DOCUMENT) {

						} else if (evt == XmlPullParser.START_TAG) {
							String node = xmlPullParser.getName();
							if (node.equals("updateTips")) {
								map = new HashMap<String, String>();
							} else {
								String key = node;
								// nextText throws if this element has child elements, and parse
								// turns that into code 3.
								String value = xmlPullParser.nextText();
								map.put(key, value);
							}
						}
						evt = xmlPullParser.next();
					}
					if (info != null)
						info.updateTips = map;
				}
			} else if (event == XmlPullParser.END_TAG) {

			}
			event = xmlPullParser.next();
		}
		// Null here means no updateInfo tag was found, even if the document held other recognised
		// tags.
		return info;
	}
}

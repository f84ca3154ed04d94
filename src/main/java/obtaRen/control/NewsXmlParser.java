/*
 * Holds three index-aligned arrays of resource ids for slides, and reads an integer count element
 * out of an XML string with an Android pull parser.
 */
package obtaRen.control;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import obtaRen.mystock.R;

public class NewsXmlParser {

	/**
	 * Entry i of each array describes the same slide. The getters hand out these array instances,
	 * so a caller that writes into one changes it for every later caller.
	 */
	private int[] slideImages = { R.drawable.addimg, R.drawable.set,
			R.drawable.t5 };

	private int[] slideTitles = { R.string.title1, R.string.title2,
			R.string.title3 };

	private int[] slideMark = { R.string.mark1, R.string.mark2, R.string.mark2 };

	private int[] slideImagesdotelcted = { R.drawable.spli_r, R.drawable.spli_r,
			R.drawable.spli_r };

	private int[] slideImagesdot = { R.drawable.spli_h, R.drawable.spli_h,
			R.drawable.spli_h };

	// 获取图片
	public int[] getSlideImages() {
		return slideImages;
	}

	// 获取题目
	public int[] getSlideTitles() {
		return slideTitles;
	}

	public int[] getMark() {
		return slideMark;
	}

	public int[] getSlideImagesdotelcted() {
		return slideImagesdotelcted;
	}

	public int[] getSlideImagesdot() {
		return slideImagesdot;
	}

	// 第一步获得pull解析器
	private XmlPullParser getXmlPullParser(String result) {
		XmlPullParser parser = Xml.newPullParser();
		InputStream inputStream = String2InputStream(result);
		try {

			// A failure here is only logged, and the parser is still returned.
			parser.setInput(inputStream, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parser;
	}

	// 字符转字节流，pull解析器需要
	private InputStream String2InputStream(String str) {
		ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
		return stream;
	}

	// 解析xml中count节点的值
	public int getNewsListCount(String result) {
		// Stays -1 when there is no count element or any parse step throws. With several count
		// elements the last one wins; "<r><count>12</count></r>" gives 12.
		int count = -1;
		try {
			XmlPullParser parser = getXmlPullParser(result);
			int type = parser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("count".equals(parser.getName())) {
						count = Integer.parseInt(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

}

/*
 * Turns XML text into a JSONArray holding one JSONObject per element named tagName, each mapping
 * child element names to their text. parse walks the pull-parser events and hands each matching
 * start tag to parseObject, which consumes events up to that element's end tag. Errors are logged
 * and whatever was collected so far is returned.
 */
package net.obritec.rchat.lib.utils;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class X2JParser {

    public static JSONArray parse(String tagName, String xmlString) {
        JSONArray ja = new JSONArray();
        XmlPullParser parser = Xml.newPullParser();
        InputStream inputStream;
        try {

            inputStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");
            int eventType;
            int i = 0;
            // 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG.
            while (parser.next() != 1) {
                eventType = parser.getEventType();
                if (eventType == 2) {
                    if (parser.getName().equals(tagName)) {
                        JSONObject jo = X2JParser
                                .parseObject(tagName, parser);
                        // The running index keeps the objects in document order.
                        ja.put(i, jo);
                        i++;
                    }
                }
            }
        } catch (Exception ex) {
            CoreUtils.logException(ex);
        }

        return ja;

	}

	public static JSONObject parseObject(String tagName, XmlPullParser parser) {
		JSONObject jo = new JSONObject();

		try {

			// nextTag skips whitespace, but it throws on other text. The exception is caught
			// below, ending the object early with the children read so far.
			while (parser.nextTag() != 1) {
				int eventType = parser.getEventType();

				if (eventType == 2) {
					String name = parser.getName();
					// nextText reads the child's text and moves to its end tag. A repeated child
					// name overwrites the earlier value, so <item><a>1</a><a>2</a></item> gives
					// {"a":"2"}.
					String value = parser.nextText();
					jo.put(name, value);
				} else if (eventType == 3) {
					// 3 is END_TAG; the loop ends only at the closing tag of the element itself.
					if (parser.getName().equals(tagName))
						break;
				}

			}

		} catch (Exception e) {
			Log.e("RCHAT", "ERROR", e);
		}

		return jo;

	}

}

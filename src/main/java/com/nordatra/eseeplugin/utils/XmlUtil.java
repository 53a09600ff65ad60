/*
 * Converts an XML stream into a JSON string. xmlTojson moves to the root tag, wraps it as the
 * single key of a JSONObject, and hands the parser to readElement. readElement recurses on every
 * child start tag and returns either the trimmed text or a JSONObject. Parser and JSON errors
 * leave as IOException only.
 */
package com.nordatra.eseeplugin.utils;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * XML 转 JSON：元素名为键，子元素为对象，重复的元素为数组，属性为键，文本为值
 * （既有属性或子元素又有文本时，文本放在 "content" 下）
 */
public class XmlUtil {

    public static String xmlTojson(InputStream is) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);
            // nextTag skips the prolog and leading whitespace, so getName is the root element's
            // name.
            parser.nextTag();
            JSONObject root = new JSONObject();
            root.put(parser.getName(), readElement(parser));
            return root.toString();
        } catch (XmlPullParserException | JSONException e) {
            throw new IOException(e);
        }
    }

    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            obj.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        // Each recursive call reads events up to its own END_TAG. When it returns, the parser sits
        // on the child's end tag and this loop goes on with the siblings.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                // Text between child elements is concatenated too, so whitespace around children
                // only disappears through the trim below.
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readElement(parser);
                // A repeated name turns the value into an array, e.g. <a><b>1</b><b>2</b></a>
                // gives {"a":{"b":["1","2"]}}; a third b is appended to that same array.
                Object old = obj.opt(name);
                if (old == null) {
                    obj.put(name, child);
                } else if (old instanceof JSONArray) {
                    ((JSONArray) old).put(child);
                } else {
                    obj.put(name, new JSONArray().put(old).put(child));
                }
            }
        }
        String content = text.toString().trim();
        // An element with no attributes and no children collapses to its text, e.g. <b> 1 </b>
        // becomes "1" and an empty element becomes "".
        if (obj.length() == 0) {
            return content;
        }
        if (content.length() != 0) {
            obj.put("content", content);
        }
        return obj;
    }
}

/*
 * Checks XmlUtil.xmlTojson. The root element becomes a key, attributes and child elements become
 * keys, repeated elements become an array, and element text beside attributes goes under the key
 * content. XML that does not parse raises IOException.
 */
package com.nordatra.eseeplugin.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {
    static String json(String xml) throws IOException {
        return XmlUtil.xmlTojson(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void elementsAttributesRepeatsAndTextBecomeJson() throws Exception {
        JSONObject root = new JSONObject(json("<dev id=\"7\"><name>cam</name><ch n=\"1\">main</ch><ch n=\"2\"/><net><ip>10.0.0.2</ip></net></dev>"))
                .getJSONObject("dev");
        assertEquals("7", root.getString("id"));
        assertEquals("cam", root.getString("name"));
        assertEquals(2, root.getJSONArray("ch").length());
        assertEquals("main", root.getJSONArray("ch").getJSONObject(0).getString("content"));
        // A self-closing element with only an attribute still becomes an object in the array.
        assertEquals("2", root.getJSONArray("ch").getJSONObject(1).getString("n"));
        assertEquals("10.0.0.2", root.getJSONObject("net").getString("ip"));
    }

    @Test(expected = IOException.class)
    public void malformedXmlRaisesIOException() throws Exception {
        // The name element is never closed.
        json("<dev><name>cam</dev>");
    }
}

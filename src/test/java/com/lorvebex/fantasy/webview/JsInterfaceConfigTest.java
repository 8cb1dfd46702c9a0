package com.lorvebex.fantasy.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.lorvebex.fantasy.webview.conf.JsInterfaceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsInterfaceConfigTest {

    @Test
    public void promptTextIsReadAsAHybridCallOrLeftAlone() {
        String msg = "hybrid://webService/openWindow?reqId=12&param=%7B%22url%22%3A%22%2Fa%20b%22%7D";
        JsInterfaceConfig config = new JsInterfaceConfig(msg);
        assertEquals("hybrid", config.getProtocol());
        assertEquals("webService", config.getServiceName());
        assertEquals("openWindow", config.getMethodName());
        assertEquals(12, config.getReqId());
        // The param value is URL-decoded before it is read as JSON, so %20 becomes the space in
        // "/a b".
        assertEquals("/a b", config.getReqParam().get("url"));
        assertEquals(msg, config.getUrl());

        JsInterfaceConfig bare = new JsInterfaceConfig("hybrid://webService/closeWindow?reqId=x");
        assertEquals("closeWindow", bare.getMethodName());
        // A reqId that is not a number reads as 0, and with no param the request parameters still
        // come back as an object that can be queried.
        assertEquals(0, bare.getReqId());
        assertNull(bare.getReqParam().get("url"));

        // Ordinary prompts, the empty string among them, must not be read as hybrid calls.
        for (String plain : new String[]{"Your name?", "note: hi", ""}) {
            assertNotEquals("hybrid", new JsInterfaceConfig(plain).getProtocol());
        }
    }
}

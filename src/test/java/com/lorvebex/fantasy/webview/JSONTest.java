/*
 * Checks the JSON wrapper in one sequence: unparsable or empty text gives an empty object, and
 * later reads and writes reuse one instance, so the setKey and putAll checks depend on the values
 * the earlier parse set up.
 */
package com.lorvebex.fantasy.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

    @Test
    public void followsItsDocumentedRules() {
        assertTrue(new JSON("").isEmpty());
        assertTrue(new JSON("not json").isEmpty());
        assertNull(new JSON("not json").get("a"));

        JSON json = new JSON("{\"empty\":\"\",\"n\":5,\"half\":\"1.5\"}");
        // The one-argument get turns an empty string into null, while the two-argument get returns
        // "" and uses the default only for an absent key.
        assertNull(json.get("empty"));
        assertEquals("", json.get("empty", "default"));
        assertEquals("default", json.get("missing", "default"));
        assertEquals("5", json.get("n"));
        assertEquals(Integer.valueOf(5), json.getInteger("n"));
        try {
            // "1.5" must raise NumberFormatException rather than be cut down to 1.
            json.getInteger("half");
            fail("1.5 is no Integer");
        } catch (NumberFormatException expected) {
        }
        assertTrue(json.getList("missing").isEmpty());

        // setKey adds nothing for an absent key and only replaces existing ones, as "n" going from
        // 5 to "6" shows.
        json.setKey("missing", "x");
        assertFalse(json.getObj().has("missing"));
        json.setKey("n", "6");
        assertEquals("6", json.get("n"));

        Map map = new HashMap();
        map.put("list", Arrays.asList("a", "b"));
        map.put("ints", new int[][]{{1, 2}, {3}});
        map.put("map", Collections.singletonMap("k", "v"));
        // putAll turns lists, nested int arrays and maps into JSON arrays and objects.
        json.putAll(map);
        assertEquals(Arrays.asList("a", "b"), json.getList("list"));
        assertEquals("[[1,2],[3]]", json.getObj().optJSONArray("ints").toString());
        assertEquals("v", json.getJsonObj("map").get("k"));
    }
}

/*
 * Tests FeedFieldUtils.getLabelForItem, ResourceMap.getDrawableByName and MapUtil.getByPath with
 * small JSON maps that json builds. Each label case names the item field through the key "f" and
 * its filter chain through "fFilters".
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.ResourceMap;
import com.bradabex.ttb.codebase.util.FeedFieldUtils;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The field rules that every list and detail screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {

    /**
     * Turns every single quote into a double quote so that the test JSON reads easily inside Java
     * strings. The values therefore cannot contain apostrophes.
     */
    private static Map<String, Object> json(String text) throws Exception {
        return new ObjectMapper().readValue(text.replace('\'', '"'), Map.class);
    }

    @Test
    public void labelFiltersRunInOrder() throws Exception {
        // TestSupport clears AppConfig before each test, so this creates it from the context
        // before any label is computed.
        AppConfig.getInstance(context());
        Map<String, Object> item = json("{'date':'2024-03-05','tags':['a','b'],'title':'Part 12','kind':'Back to Series','n':3,'when':'soon'}");

        // "2024-03-05" is parsed with yyyy-MM-dd and then formatted with androidFormat "d MMM
        // yyyy", giving "5 Mar 2024". The result shows that on Android the "format" value "x" is
        // not the one used.
        assertEquals("5 Mar 2024", FeedFieldUtils.getLabelForItem(item, json("{'f':'date','fFilters':["
                + "{'type':'stringToDate','format':'yyyy-MM-dd'},{'type':'dateToString','androidFormat':'d MMM yyyy','format':'x'}]}"), "f"));
        // a date that does not parse is shown as it is
        assertEquals("soon", FeedFieldUtils.getLabelForItem(item, json("{'f':'when','fFilters':["
                + "{'type':'stringToDate','format':'yyyy-MM-dd'},{'type':'dateToString','androidFormat':'d MMM yyyy','format':'x'}]}"), "f"));
        // The four backslashes in Java become two in the JSON text and one in the regex, so the
        // pattern is Part (\d+). "Part 12" then becomes "Episode 12" through the $1 group.
        assertEquals("Episode 12", FeedFieldUtils.getLabelForItem(item, json("{'f':'title','fFilters':["
                + "{'type':'regexReplace','search':'Part (\\\\d+)','replace':'Episode $1'}]}"), "f"));
        // No translations are stored in this test, and the matched words come back unchanged.
        assertEquals("Back to Series", FeedFieldUtils.getLabelForItem(item, json("{'f':'kind','fFilters':["
                + "{'type':'translateRegexReplace','search':'Back|Series'}]}"), "f"));
        // A list value is joined with ", ".
        assertEquals("a, b", FeedFieldUtils.getLabelForItem(item, json("{'f':'tags'}"), "f"));
        // an empty value skips the filters; a value of another type is empty
        assertEquals("", FeedFieldUtils.getLabelForItem(item, json("{'f':'none','fFilters':[{'type':'dateToString','format':'y'}]}"), "f"));
        // The field "n" holds the number 3, which is not a string and so gives an empty label.
        assertEquals("", FeedFieldUtils.getLabelForItem(item, json("{'f':'n'}"), "f"));
    }

    @Test
    public void anUnknownDrawableNameGivesNoDrawable() {
        // An unknown name gives null and throws nothing.
        assertNull(ResourceMap.getInstance().getDrawableByName(context(), "no-such-icon.png"));
    }

    @Test
    public void pathsFollowKeysAndIndexes() throws Exception {
        Map<String, Object> data = json("{'a':{'items':[{'t':'x'},{'t':'y'}],'s':'v'},'items[0]':'literal'}");
        assertEquals("y", MapUtil.getByPath(data, "a.items[1].t"));
        assertEquals("x", ((Map<?, ?>) MapUtil.getByPath(data, "a.items[0]")).get("t"));
        // A key that itself contains brackets is found as written.
        assertEquals("literal", MapUtil.getByPath(data, "items[0]"));
        // Each miss gives null rather than an exception: an index past the list's end, a missing
        // key, an index into a string, or a null root.
        assertNull(MapUtil.getByPath(data, "a.items[2].t"));
        assertNull(MapUtil.getByPath(data, "a.missing.t"));
        assertNull(MapUtil.getByPath(data, "a.s[0]"));
        assertNull(MapUtil.getByPath(null, "a"));
    }
}

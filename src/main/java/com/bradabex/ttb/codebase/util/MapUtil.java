/*
 * Reads values from nested maps and lists by dotted paths, and deep-copies maps through JSON.
 * getByPath walks the segments split on "."; a segment such as "items[2]" takes that index of a
 * list. A missing key, a short list or a non-list value gives null.
 */
package com.bradabex.ttb.codebase.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MapUtil {

    public static String getStringByPath(Map<String, Object> m,String path)
    {
        // A value that is not a String throws ClassCastException; null passes through.
        return (String) getByPath(m, path);
    }

    public static Object getByPath(Map<String, Object> m,String path)
    {
        if(path == null || m == null)
        {
            return null;
        }

        String[] pathArray = path.split("\\.");

        // split drops trailing empty strings, so a path of "." or ".." gives an empty array and
        // null.
        if(pathArray.length == 0)
        {
            return null;
        }
        else if(pathArray.length == 1)
        {
            // A single segment is a plain key lookup, so "items[0]" on its own is read as a
            // literal key, not as an index.
            return m.get(path);
        }
        else
        {
            Object node = m;
            for(int i=0; i<pathArray.length;i++)
            {
                String k = pathArray[i];

                if(k.contains("["))
                {
                    String kName = k.substring(0, k.indexOf("["));
                    // Only the first pair of brackets is read, so "a[1][2]" uses index 1; a
                    // non-number inside throws NumberFormatException.
                    int kPosition = Integer.parseInt(k.substring(k.indexOf("[")+1, k.indexOf("]")));
                    Map current = (Map) node;
                    if(current.get(kName) instanceof List)
                    {
                        List<Object> kArray = (List<Object>) current.get(kName);
                        if(kArray.size() > kPosition) {
                            node = kArray.get(kPosition);
                            continue;
                        }
                    }
                    return null;
                }
                else if(i == pathArray.length-1)
                {
                    // A missing last key gives null; a node that is not a Map throws
                    // ClassCastException.
                    return ((Map) node).get(k);
                }
                else
                {
                    node = ((Map) node).get(k);
                    if(node == null)
                        return null;
                }
            }
            // Reached only when the last step is an index, e.g. "data.items[2]".
            return node;
        }
    }

    public static Map<String, Object> makeDeepClone(Map<String, Object> source)
    {
        // Round trip through a JSON string: the copy holds JSON-shaped values, and a source
        // Jackson cannot write makes this return null.
        ObjectMapper m = new ObjectMapper();
        try {
            String value = m.writeValueAsString(source);
            return m.readValue(value, Map.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

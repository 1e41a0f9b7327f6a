/*
 * Converts loosely typed values into Java lists and keeps a fixed set of rule key names. Both
 * converters accept any Object and treat anything that is not a JSONArray as absent. They read
 * elements with opt, so no index lookup throws.
 */
package app.layout;

import app.ranges.IntProgression;
import app.ranges.Iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonArrays {
    /**
     * Nine rule field names, from "type" to "protocol", collected into a Set of strings.
     */
    public static final Set<String> ruleKeys = kotlin.collections.B_2.R(new String[]{"type", "domain", "outboundTag", "balancerTag", "network", "port", "ruleTag", "domainMatcher", "protocol"});

    /**
     * Keeps only the JSONObject elements and drops the rest silently, so [{a:1}, "x", {b:2}]
     * yields a list of the two objects. A value that is not a JSONArray returns
     * kotlin.collections.v_2.c instead of a new list.
     */
    public static List toJsonObjects(Object value) {
        JSONArray array;
        ArrayList list = null;
        if (value instanceof JSONArray) {
            array = (JSONArray) value;
        } else {
            array = null;
        }
        if (array != null) {
            IntProgression indices = app.dodo.dalnetro.geo.AppUiHelpers.createIntRange(0, array.length());
            list = new ArrayList();
            Iterator it = indices.iterator();

            while (it.hasNext) {
                Object opt = array.opt(it.nextInt());
                JSONObject jsonObject;
                if (opt instanceof JSONObject) {
                    jsonObject = (JSONObject) opt;
                } else {
                    jsonObject = null;
                }
                if (jsonObject != null) {
                    list.add(jsonObject);
                }
            }
        }
        if (list == null) {
            return kotlin.collections.v_2.c;
        }
        return list;
    }

    /**
     * All or nothing: one element that is not a String, including JSON null, makes the whole call
     * return null. A value that is not a JSONArray also returns null.
     */
    public static ArrayList toStringList(Object value) {
        JSONArray array;
        if (value instanceof JSONArray) {
            array = (JSONArray) value;
        } else {
            array = null;
        }
        if (array != null) {
            IntProgression indices = app.dodo.dalnetro.geo.AppUiHelpers.createIntRange(0, array.length());
            ArrayList list = new ArrayList(kotlin.collections.p_2.V(indices, 10));
            Iterator it = indices.iterator();

            while (it.hasNext) {
                Object opt = array.opt(it.nextInt());
                String str;
                if (opt instanceof String) {
                    str = (String) opt;
                } else {
                    str = null;
                }
                if (str == null) {
                    return null;
                }
                list.add(str);
            }
            return list;
        }
        return null;
    }
}

// Stand-in for the integration server (ISC) that runs the flows which talk to outside systems. It
// is not rebuilt: each flow call is recorded and printed, and answered with the response the
// scenario gives for that flow (null when none is given), as plain maps and lists.
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Isc {

    private static JSONObject responses = new JSONObject();
    private static final List<Object[]> CALLS = new ArrayList<>();

    private Isc() {
    }

    public static void reset(JSONObject scenarioResponses) {
        responses = scenarioResponses == null ? new JSONObject() : scenarioResponses;
        CALLS.clear();
    }

    public static Object execute(String flowNumber, List<Object> inputs) {
        CALLS.add(new Object[]{flowNumber, inputs});
        Host.print("[isc] flow " + flowNumber + " inputs " + JSON.toJSONString(inputs));
        return plain(responses.get(flowNumber));
    }

    /** A response as the server's client reads it: maps and lists of plain values. */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        return v;
    }

    /** Every flow call so far: flow number and inputs. */
    public static List<Object[]> calls() {
        return CALLS;
    }
}

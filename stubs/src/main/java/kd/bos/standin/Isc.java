// Stand-in for the integration server (ISC) that runs the flows which talk to outside systems. It
// is not rebuilt: each flow call is recorded and printed, and answered with the response the
// scenario gives for that flow (null when none is given).
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
        return responses.get(flowNumber);
    }

    /** Every flow call so far: flow number and inputs. */
    public static List<Object[]> calls() {
        return CALLS;
    }
}

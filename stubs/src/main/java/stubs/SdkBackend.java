/*
 * Stand-in for the SDK's backend (which can't be had). It unwraps {"data": ...} and:
 * POST /segmentations?... creates a segmentation (giving an _id when the body has none);
 * PUT /segmentations/<id>?... replaces one, but answers code 101 for an element that it holds as used
 * in an active segment; PUT /segmentations?... updates the one with the body's _id (404 when unknown);
 * POST /actions keeps a tracked action. Success answers {"data": [record]}, failure {"code", "message"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkBackend extends StubServer {
    public final Map<Long, JSONObject> segmentations = Collections.synchronizedMap(new LinkedHashMap<Long, JSONObject>());
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    private final List<Long> usedInActiveSegment = new ArrayList<>();
    private long nextId = 1;

    /**
     * @param usedInActiveSegment ids of elements that active segments use
     */
    public SdkBackend(long... usedInActiveSegment) throws IOException {
        for (long id : usedInActiveSegment) {
            this.usedInActiveSegment.add(id);
        }
    }

    @Override
    protected synchronized void answer(Request request, HttpExchange exchange) throws Exception {
        JSONObject data = new JSONObject(request.body).getJSONObject("data");
        String path = exchange.getRequestURI().getPath();
        if (request.method.equals("POST") && path.equals("/actions")) {
            actions.add(data);
        } else if (request.method.equals("POST") && path.equals("/segmentations")) {
            if (!data.has("_id")) {
                data.put("_id", nextId++);
            }
            segmentations.put(data.getLong("_id"), data);
        } else if (request.method.equals("PUT") && path.startsWith("/segmentations/")) {
            long id = Long.parseLong(path.substring("/segmentations/".length()));
            if (usedInActiveSegment.contains(id)) {
                reply(exchange, 409, error(101, "element used in an active segment"));
                return;
            }
            data.put("_id", id);
            segmentations.put(id, data);
        } else if (request.method.equals("PUT") && path.equals("/segmentations")) {
            JSONObject record = segmentations.get(data.optLong("_id"));
            if (record == null) {
                reply(exchange, 404, error(404, "no segmentation " + data.opt("_id")));
                return;
            }
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.put(key, data.get(key));
            }
            data = record;
        } else {
            reply(exchange, 404, error(404, "no route " + request.method + " " + path));
            return;
        }
        reply(exchange, 200, new JSONObject().put("data", new JSONArray().put(data)).toString());
    }

    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message).toString();
    }
}

package net.duohuo.core.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.duohuo.core.util.SafeJsonUtil;

/**
 * A server's answer: {"success": true|false, "msg": ..., "data": ..., "list": [...]}.
 */
public class Result {
    /** The network response; null for an answer served from the cache. */
    public okhttp3.Response response;
    /** The body as JSON; null when the body is not a JSON object. */
    public JSONObject jo;
    private final String body;

    public Result(okhttp3.Response response, String body) {
        this.response = response;
        this.body = body;
        try {
            Object parsed = JSON.parse(body);
            jo = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            jo = null;
        }
    }

    public boolean success() {
        return SafeJsonUtil.getBoolean(jo, "success");
    }

    public JSONArray getList() {
        return SafeJsonUtil.getJSONArray(jo, "list");
    }

    public JSONObject json() {
        return jo == null ? new JSONObject() : jo;
    }

    public String plain() {
        return body;
    }
}

package com.welvaren.utils.business;

import org.json.JSONObject;

/**
 * Reads a game server answer: a JSON object whose "code" 0 means success, with "data" handed on
 * as a String; another code is a failure with "msg".
 */
public class ResponseParser {

    public interface ParseCallback<T> {
        void onSuccess(T data);

        void onFailed(String msg, JSONObject raw);

        void onException(Exception e);
    }

    @SuppressWarnings("unchecked")
    public static <T> void parse(String body, ParseCallback<T> callback) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            callback.onException(e);
            return;
        }
        if (json.optInt("code", -1) == 0) {
            callback.onSuccess((T) json.optString("data"));
        } else {
            callback.onFailed(json.optString("msg"), json);
        }
    }
}

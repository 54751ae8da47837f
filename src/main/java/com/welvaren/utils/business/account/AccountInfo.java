/*
 * A signed-in user's uid and token, plus the headers and params that PrePayHelper copies into its
 * requests.
 */
package com.welvaren.utils.business.account;

import com.welvaren.utils.http.core.message.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signed-in user, with the headers and params every request of theirs carries.
 */
public class AccountInfo {
    private final String uid;
    private final String token;
    /**
     * Returned live, so callers fill it in place; LinkedHashMap keeps insertion order when
     * RequestBuilder copies it.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final HttpRequest.Params params = new HttpRequest.Params();

    public AccountInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpRequest.Params getParams() {
        return params;
    }
}

/*
 * Describes one HTTP call as method, URL, headers and ordered form params, built through
 * RequestBuilder. The constructor copies the header map and Params, so each request, copy()
 * included, owns maps that later changes elsewhere cannot reach. PrePayHelper relies on this when
 * it adds Authorization after build. Params.encode produces the body HttpHelper writes.
 */
package com.welvaren.utils.http.core.message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request built by RequestBuilder. The builder copies the headers and params it is given, so
 * changing a request never changes the maps it was built from.
 */
public class HttpRequest {

    public enum HttpMethod {
        POST
    }

    private final HttpMethod method;
    private final String url;
    private final Map<String, String> headers;
    private final Params params;

    private HttpRequest(HttpMethod method, String url, Map<String, String> headers, Params params) {
        this.method = method;
        this.url = url;
        this.headers = new LinkedHashMap<>(headers);
        this.params = params.copy();
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Params getParams() {
        return params;
    }

    /**
     * The copy has its own headers, so setting a new Authorization on it leaves this request
     * unchanged.
     */
    public HttpRequest copy() {
        return new HttpRequest(method, url, headers, params);
    }

    /**
     * Request parameters, sent form-encoded in their order of adding.
     */
    public static class Params {
        /**
         * Re-adding a key replaces its value but keeps its first position: a=1, b=2, then a=3
         * encodes as "a=3&b=2".
         */
        private final Map<String, String> values = new LinkedHashMap<>();

        public void add(String key, String value) {
            values.put(key, value);
        }

        Params copy() {
            Params copy = new Params();
            copy.values.putAll(values);
            return copy;
        }

        public String encode() {
            StringBuilder form = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // A null value is sent as an empty one, giving "key=".
                    String value = entry.getValue() != null ? entry.getValue() : "";
                    // Form encoding turns a space into "+" and "&" into "%26", so "cb info" goes
                    // out as "cb+info".
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is guaranteed by the Java platform, so this is not reached in
                // practice.
                throw new IllegalStateException(e);
            }
            return form.toString();
        }
    }

    public static class RequestBuilder {
        /**
         * Defaults: POST and an empty URL when method or url is never called.
         */
        private HttpMethod method = HttpMethod.POST;
        private String url = "";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Params params = new Params();

        public RequestBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder headers(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public RequestBuilder params(Params params) {
            if (params != null) {
                // Merges rather than replaces, so later addParam or params calls override earlier
                // keys.
                this.params.values.putAll(params.values);
            }
            return this;
        }

        public RequestBuilder addParam(String key, String value) {
            params.add(key, value);
            return this;
        }

        public HttpRequest build() {
            // The constructor copies the builder's maps, so changing the builder afterwards does
            // not affect this request.
            return new HttpRequest(method, url, headers, params);
        }
    }
}

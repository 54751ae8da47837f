package com.welvaren.utils.http;

import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpResponse;

/**
 * Hears how a request ended, on the HTTP thread.
 */
public interface HttpCallback {
    void onSuccess(HttpResponse response);

    void onFailure(HttpError error);
}

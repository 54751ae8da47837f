/*
 * Tells the game server about a purchase before the store's payment starts, and holds the
 * user-token rules that order requests share. requestPrePay merges the current account's headers
 * and params with the PayInfo fields and a uuid. It adds an OAuth header through applyUserToken
 * and sends the request with HttpHelper. ResponseParser then turns the JSON answer into
 * PrePayCallback's onSuccess or onFailed.
 */
package com.welvaren.third.helper;

import android.content.Context;

import com.welvaren.third.model.PayInfo;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.ResponseParser;
import com.welvaren.utils.business.account.AccountInfo;
import com.welvaren.utils.business.manager.BusinessManager;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpRequest;
import com.welvaren.utils.http.core.message.HttpResponse;

import org.json.JSONObject;

/**
 * Registers a purchase with the game server before the store's payment starts, and holds the
 * user-token rules the order requests share.
 */
public class PrePayHelper {

    public interface PrePayCallback {
        void onSuccess();

        void onFailed(String errorMsg);
    }

    /**
     * Posts the pay info with the uuid to the pre-pay URL. The callback runs on the HTTP thread.
     */
    public static void requestPrePay(Context context, String url, PayInfo payInfo, String uuid, final PrePayCallback callback) {
        // An empty or null URL fails at once on the calling thread; the other results come later
        // on an HTTP pool thread.
        if (Ut.isStringEmpty(url)) {
            callback.onFailed("pre pay url is empty");
            return;
        }
        AccountInfo account = BusinessManager.getInstance().getCurrentAccountInfo();
        // Account params go in first, so a pay field with the same key replaces the account's
        // value; the builder copies both maps, which leaves the account unchanged.
        HttpRequest request = new HttpRequest.RequestBuilder()
                .method(HttpRequest.HttpMethod.POST)
                .url(url)
                .headers(account.getHeaders())
                .params(account.getParams())
                .addParam("product_id", payInfo.getProductId())
                .addParam("uid", payInfo.getUid())
                .addParam("role_id", payInfo.getRoleId())
                .addParam("server_id", payInfo.getServerId())
                .addParam("callback_info", payInfo.getCallbackInfo())
                .addParam("uuid", uuid)
                .build();
        // Runs after build so the header lands in the request's own header copy; uid "42" with
        // token "tok1", while the current account is 42 holding "tok2", gives "OAuth tok2".
        applyUserToken(request, payInfo.getUid(), payInfo.getToken());
        HttpHelper.getInstance().execute(request, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                // A 2xx status is not enough: only a body code of 0 reaches onSuccess, so
                // {"code":5,"msg":"x"} ends in onFailed("x") and a non-JSON body ends in the
                // exception text.
                ResponseParser.parse(response.getBody(), new ResponseParser.ParseCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailed(String msg, JSONObject raw) {
                        callback.onFailed(msg);
                    }

                    @Override
                    public void onException(Exception e) {
                        callback.onFailed("pre pay response exception: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(HttpError error) {
                callback.onFailed(error.getMessage());
            }
        });
    }

    /**
     * Sets the request's "OAuth" authorization for this user, when there is one.
     */
    public static void applyUserToken(HttpRequest request, String uid, String token) {
        String authorization = AuthHelper.getAuthorization(uid, token);
        if (!Ut.isStringEmpty(authorization)) {
            request.getHeaders().put("Authorization", "OAuth " + authorization);
        }
    }

    /**
     * True only on a first try that failed with HTTP 401 while the user's token has changed.
     */
    public static boolean shouldRetryWithNewToken(HttpError error, boolean isRetry, String uid, String token) {
        // A first-try 401 after the account moved from tok1 to tok2 gives true; a retry, another
        // status or an unchanged token gives false, so isRetry limits this to one resend.
        return !isRetry && error != null && error.getCode() == 401 && AuthHelper.isTokenUpdated(uid, token);
    }
}

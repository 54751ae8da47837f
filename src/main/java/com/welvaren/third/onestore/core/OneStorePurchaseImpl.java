/*
 * Handles OneStore in-app purchases through the FN third-party SDK factory. It reports the
 * server's order result both to an optional SDK consume callback and to the caller's
 * PurchaseListener. pay records a pre-payment under a random UUID with PrePayHelper and launches
 * the OneStore payment on either outcome. The callback set by setPayListener takes each reported
 * purchase, from a payment or a replenish flow, and sendOrderRequest builds and posts the order.
 * User, role, server, callback and Authorization data come from the pass-through string parsed by
 * PassThroughInfo. A 401 can trigger at most one resend, and only when AuthHelper reports that the
 * user's token changed.
 */
package com.welvaren.third.onestore.core;

import android.app.Activity;
import android.content.Context;

import com.ssjj.common.thrid_sdk_factory.FNThirdSdkCallback;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkParams;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkProduct;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkType;
import com.welvaren.third.base.interfaces.PurchaseProvider;
import com.welvaren.third.helper.AuthHelper;
import com.welvaren.third.helper.PrePayHelper;
import com.welvaren.third.listener.PurchaseListener;
import com.welvaren.third.model.PayInfo;
import com.welvaren.third.model.PayResult;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.ResponseParser;
import com.welvaren.utils.business.account.AccountInfo;
import com.welvaren.utils.business.manager.BusinessManager;
import com.welvaren.utils.business.report.ReportManager;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpRequest;
import com.welvaren.utils.http.core.message.HttpResponse;

import java.util.UUID;

import org.json.JSONObject;

/**
 * OneStore in-app purchasing
 */
public class OneStorePurchaseImpl implements PurchaseProvider {
    private static final String TAG = "OneStorePurchaseImpl";
    /**
     * Order endpoint read each time sendOrderRequest builds a request; empty until setOrderUrl is
     * called.
     */
    private String mOrderUrl = "";
    /**
     * Pre-payment endpoint handed to PrePayHelper in pay; empty until setPrePayUrl is called.
     */
    private String mPrePayUrl = "";
    /**
     * Created on the first setPayListener call and reused after, so it keeps the purchaseListener
     * captured on that first call even when later calls pass another.
     */
    private FNThirdSdkCallback mCallback;

    /**
     * Does no work and always returns false.
     */
    @Override
    public boolean init(Context context, PayResult payResult, PurchaseListener callback) {
        return false;
    }

    /**
     * Does no work and always returns false.
     */
    public boolean invoke(final String action, PayResult payResult, PurchaseListener callback) {
        return false;
    }

    /**
     * Results come only through the callback registered in setPayListener, since launchPay gives
     * the SDK a null callback. On pre-payment failure, error 104023 is reported with the helper's
     * message, or with a default text when that message is empty.
     */
    public void pay(final Context context, final PayInfo mPayInfo) {
        // Generate a unique UUID for this purchase
        final String prePayUuid = UUID.randomUUID().toString();

        PrePayHelper.requestPrePay(
                context,
                mPrePayUrl,
                mPayInfo,
                prePayUuid,
                new PrePayHelper.PrePayCallback() {
                    @Override
                    public void onSuccess() {
                        Ut.logCommonI(TAG, "pre pay request success, use uuid: " + prePayUuid);
                        // Pre-payment successful, launch OneStore payment with UUID
                        launchPay(context, mPayInfo, prePayUuid);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        // Pre-payment failed, proceed to OneStore pay without UUID
                        ReportManager.getInstance().reportError(104023, Ut.isStringEmpty(errorMsg) ? "onestore pre order failed" : errorMsg);
                        launchPay(context, mPayInfo, null);
                    }
                }
        );
    }

    /**
     * Launch OneStore payment with optional prePayUuid
     * @param context    Activity context
     * @param mPayInfo   Payment information
     * @param prePayUuid Pre-payment UUID, or null if pre-payment failed
     */
    private void launchPay(Context context, PayInfo mPayInfo, String prePayUuid) {
        // Copies PayInfo into the SDK product; only prePayUuid differs between the two pre-payment
        // outcomes, and context must be an Activity for the cast below.
        FNThirdSdkProduct product = new FNThirdSdkProduct();
        product.productId = mPayInfo.getProductId();
        product.token = mPayInfo.getToken();
        product.uid = mPayInfo.getUid();
        product.roleId = mPayInfo.getRoleId();
        product.serverId = mPayInfo.getServerId();
        product.callbackInfo = mPayInfo.getCallbackInfo();
        product.prePayUuid = prePayUuid;
        FNThirdSdkFactory.getInstance().pay((Activity) context, FNThirdSdkType.ONESTORE, product, new FNThirdSdkParams(), null);
    }

    /**
     * Code 0 sends the purchase to the server. Code 1 and any other code go straight to the
     * listener with an empty PayResult, and other codes keep the SDK's value.
     */
    public void setPayListener(final Activity activity, final PurchaseListener purchaseListener) {
        if (mCallback == null) {
            mCallback = new FNThirdSdkCallback() {
                @Override
                public void onCallback(int code, String msg, FNThirdSdkParams params) {
                    if (code == 0) {
                        // pay_type "1" only changes the log line; the payment and the replenish
                        // flow take the same order path.
                        if ("1".equals(params.get("pay_type"))) {
                            Ut.logBaseI(TAG, "OneStore pay success flow");
                        } else {
                            Ut.logBaseI(TAG, "OneStore replenish flow");
                        }
                        String productId = params.get("productId");
                        String purchaseToken = params.get("purchase_token");
                        String signature = params.get("signature");
                        String originalData = params.get("original_data");
                        String passThroughData = params.get("callbackInfo");
                        String prePayUuid = params.get("prePayUuid");
                        String purchaseTime = params.get("purchase_time");
                        // The SDK may supply a consume_listener: it is told 0 when the server
                        // accepts the order and 1 on every failure path, and stays null when
                        // absent.
                        FNThirdSdkParams.TransformCallback callbackConsumer = params.getObj("consume_listener") != null ? (FNThirdSdkParams.TransformCallback) params.getObj("consume_listener") : null;
                        // Send order request with UUID (pre-payment failure does not block payment flow)
                        sendOrderRequest(
                                productId,
                                purchaseToken,
                                signature,
                                originalData,
                                passThroughData,
                                prePayUuid,
                                callbackConsumer,
                                purchaseListener,
                                false
                        );
                    } else if (code == 1) {
                        if (purchaseListener != null) {
                            purchaseListener.onCallback(1, msg, new PayResult());
                        }
                    } else {
                        Ut.logCommonI(TAG, "Other code: " + code);
                        if (purchaseListener != null) {
                            purchaseListener.onCallback(code, msg, new PayResult());
                        }
                    }
                }
            };
        }
        // A new empty params object is passed on every registration, together with the shared
        // callback.
        FNThirdSdkFactory.getInstance().setPayListener(activity, FNThirdSdkType.ONESTORE, new FNThirdSdkParams(), mCallback);
    }

    /**
     * Builds a fresh request on every call, including the retry, so pass-through values and the
     * Authorization header are computed again each time. Params are added in this order: account
     * params, originalData, purchaseToken, product_id, signature, pass-through values, then uuid
     * when present.
     */
    private void sendOrderRequest(final String productId,
                                  final String purchaseToken,
                                  final String signature,
                                  final String originalData,
                                  final String passThroughData,
                                  final String prePayUuid,
                                  final FNThirdSdkParams.TransformCallback callbackConsumer,
                                  final PurchaseListener purchaseListener,
                                  final boolean isRetry) {
        // The current account supplies the base headers and params that the order fields and
        // pass-through values are added to.
        AccountInfo account = BusinessManager.getInstance().getCurrentAccountInfo();
        final HttpRequest httpRequest = new HttpRequest.RequestBuilder()
                .method(HttpRequest.HttpMethod.POST)
                .url(mOrderUrl)
                .headers(account.getHeaders())
                .params(account.getParams())
                .addParam("originalData", originalData)
                .addParam("purchaseToken", purchaseToken)
                .addParam("product_id", productId)
                .addParam("signature", signature)
                .build();
        // A pass-through string without the separator gives null, which parseDevelopmentPayload
        // turns into an empty callback_info.
        PassThroughInfo passThroughInfo = PassThroughInfo.parse(passThroughData);
        parseDevelopmentPayload(
                httpRequest,
                passThroughInfo
        );
        if (!Ut.isStringEmpty(prePayUuid)) {
            httpRequest.getParams().add("uuid", prePayUuid);
        }

        HttpHelper.getInstance().execute(
                httpRequest,
                new HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        // A response that is not successful skips parsing and reports its status
                        // code, e.g. code 500 gives "pay failed: 500".
                        if (response.isSuccess()) {
                            // ResponseParser judges the body; only its onSuccess path reports code
                            // 0, to the consume callback first and then to the purchase listener.
                            ResponseParser.parse(response.getBody(), new ResponseParser.ParseCallback<String>() {
                                @Override
                                public void onSuccess(String data) {
                                    Ut.logBaseI(TAG, "Order success, consume purchase");
                                    // In every branch the consume callback is notified before
                                    // purchaseListener.
                                    if (callbackConsumer != null) {
                                        callbackConsumer.onCallback(0, "pay suc", new FNThirdSdkParams());
                                    }
                                    if (purchaseListener != null) {
                                        purchaseListener.onCallback(0, "pay suc", new PayResult());
                                    }
                                }

                                @Override
                                public void onFailed(String msg, JSONObject jsonObject) {
                                    Ut.logBaseE(TAG, "Order failed, do not consume");
                                    if (callbackConsumer != null) {
                                        callbackConsumer.onCallback(1, "pay failed: " + msg, new FNThirdSdkParams());
                                    }
                                    if (purchaseListener != null) {
                                        purchaseListener.onCallback(1, "pay failed: " + msg, new PayResult());
                                    }
                                }

                                @Override
                                public void onException(Exception e) {
                                    Ut.logBaseException(TAG, e);
                                    if (callbackConsumer != null) {
                                        callbackConsumer.onCallback(1, "pay exception", new FNThirdSdkParams());
                                    }
                                    if (purchaseListener != null) {
                                        purchaseListener.onCallback(1, "pay exception: " + e.getMessage(), new PayResult());
                                    }
                                }
                            });
                        } else {
                            Ut.logBaseE(TAG, "Order failed, code " + response.getCode() + ", do not consume");
                            if (callbackConsumer != null) {
                                callbackConsumer.onCallback(1, "pay failed: " + response.getCode(), new FNThirdSdkParams());
                            }
                            if (purchaseListener != null) {
                                purchaseListener.onCallback(1, "pay failed: " + response.getCode(), new PayResult());
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        // Resends only on the first attempt, only for a 401, and only when
                        // isUserTokenUpdate confirms a changed token. The resend passes isRetry
                        // true, so a second 401 falls through to the failure branch.
                        if (!isRetry && error != null && error.getCode() == 401 && isUserTokenUpdate(passThroughInfo)) {
                            Ut.logBaseI(TAG, "Order 401, retry with updated token");
                            sendOrderRequest(
                                    productId,
                                    purchaseToken,
                                    signature,
                                    originalData,
                                    passThroughData,
                                    prePayUuid,
                                    callbackConsumer,
                                    purchaseListener,
                                    true
                            );
                        } else {
                            Ut.logBaseE(TAG, "Order failed, network error, do not consume");
                            if (callbackConsumer != null) {
                                callbackConsumer.onCallback(1, "pay internet error", new FNThirdSdkParams());
                            }
                            if (purchaseListener != null) {
                                // A null error yields "pay internet error: " with nothing after
                                // it.
                                purchaseListener.onCallback(
                                        1,
                                        "pay internet error: " + (error != null ? error.getMessage() : ""),
                                        new PayResult()
                                );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Returns true only when the pass-through has a uid and AuthHelper.isTokenUpdated reports a
     * change for that uid and token. A null object, an empty uid or any exception gives false, so
     * the order fails without a retry.
     */
    private boolean isUserTokenUpdate(PassThroughInfo passThroughInfo) {
        try {
            if (passThroughInfo == null || Ut.isStringEmpty(passThroughInfo.uid)) {
                Ut.logBaseI(TAG, "Pass-through missing uid, legacy version");
                return false;
            }

            boolean isChanged = AuthHelper.isTokenUpdated(passThroughInfo.uid, passThroughInfo.token);
            if (isChanged) {
                Ut.logBaseI(TAG, "Pass-through uid matches but token differs, retry with new token");
            } else {
                Ut.logBaseI(TAG, "Token update not needed for retry");
            }

            return isChanged;
        } catch (Exception e) {
            Ut.logBaseException(TAG, e);
            return false;
        }
    }

    /**
     * Copies pass-through values into the request: callback_info, server_id, role_id and uid only
     * when non-empty, and an Authorization header of the form OAuth plus the AuthHelper value when
     * that value is non-empty. A null pass-through adds an empty callback_info and nothing else.
     */
    private void parseDevelopmentPayload(final HttpRequest request, final PassThroughInfo passThroughInfo) {
        if (passThroughInfo == null) {
            Ut.logBaseI("development payload is empty, use current params");
            request.getParams().add("callback_info", "");
            return;
        }

        if (!Ut.isStringEmpty(passThroughInfo.callbackInfo)) {
            request.getParams().add("callback_info", passThroughInfo.callbackInfo);
        }

        // Called even when uid or token is empty; the returned value alone decides whether the
        // header is set.
        String authorization = AuthHelper.getAuthorization(passThroughInfo.uid, passThroughInfo.token);

        if (!Ut.isStringEmpty(authorization)) {
            request.getHeaders().put("Authorization", "OAuth " + authorization);
        }

        if (!Ut.isStringEmpty(passThroughInfo.serverId)) {
            request.getParams().add("server_id", passThroughInfo.serverId);
        }

        if (!Ut.isStringEmpty(passThroughInfo.roleId)) {
            request.getParams().add("role_id", passThroughInfo.roleId);
        }

        if (!Ut.isStringEmpty(passThroughInfo.uid)) {
            request.getParams().add("uid", passThroughInfo.uid);
            Ut.logBaseI(TAG, "Parsed pass-through uid: " + passThroughInfo.uid);
        } else {
            Ut.logBaseI(TAG, "Pass-through missing uid");
        }
    }

    /**
     * Read when each order request is built, so a change applies only to later orders.
     */
    public void setOrderUrl(String url) {
        mOrderUrl = url;
    }

    public void setPrePayUrl(String url) {
        mPrePayUrl = url;
    }

    /**
     * Holds the values carried in the OneStore pass-through string; parse fills every field with a
     * non-null string.
     */
    private static final class PassThroughInfo {
        private final String callbackInfo;
        private final String token;
        private final String serverId;
        private final String roleId;
        private final String uid;

        private PassThroughInfo(String callbackInfo, String token, String serverId, String roleId, String uid) {
            this.callbackInfo = callbackInfo;
            this.token = token;
            this.serverId = serverId;
            this.roleId = roleId;
            this.uid = uid;
        }

        /**
         * Splits on the _SSJJ_ separator and ignores segment 0; segments 1 to 5 are callbackInfo,
         * token, serverId, roleId and uid, with "" for any missing one. Example:
         * "a_SSJJ_cb_SSJJ_tk_SSJJ_9_SSJJ_77_SSJJ_1001" gives callbackInfo cb, token tk, serverId
         * 9, roleId 77 and uid 1001.
         */
        private static PassThroughInfo parse(String passThroughData) {
            if (passThroughData == null || !passThroughData.contains("_SSJJ_")) {
                return null;
            }

            String[] arrs = passThroughData.split("_SSJJ_");
            // len is the index of the last segment. String.split drops trailing empty segments, so
            // "a_SSJJ_cb_SSJJ_" has len 1 and only callbackInfo is set.
            int len = arrs.length - 1;

            String callbackInfo = len >= 1 ? arrs[1] : "";
            String token = len >= 2 ? arrs[2] : "";
            String serverId = len >= 3 ? arrs[3] : "";
            String roleId = len >= 4 ? arrs[4] : "";
            String uid = len >= 5 ? arrs[5] : "";

            return new PassThroughInfo(callbackInfo, token, serverId, roleId, uid);
        }
    }
}

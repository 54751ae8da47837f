/*
 * Connects Huawei in-app purchases to the game server through the FN third-party SDK factory. pay
 * first asks PrePayHelper to record a pre-payment under a fresh random UUID, then starts the
 * Huawei payment whatever that step returns. The callback registered by setPayListener receives
 * the SDK result. On code 0, buildOrderRequest turns the purchase data and developer payload into
 * an order POST and stores it in the shared request field, and sendOrderRequest sends it. The
 * purchase is consumed through the SDK only after the server accepts the order, and only then is
 * the caller told of success. Both URLs stay empty until setOrderUrl and setPrePayUrl are called.
 */
package com.welvaren.third.huawei.core;

import android.app.Activity;
import android.content.Context;

import com.ssjj.common.thrid_sdk_factory.FNThirdSdkCallback;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkParams;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkProduct;
import com.ssjj.common.thrid_sdk_factory.FNThirdSdkType;
import com.welvaren.third.base.interfaces.PurchaseProvider;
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

public class HuaWeiPurchaseImpl implements PurchaseProvider{
    /**
     * Target of the order POST built in buildOrderRequest; empty until setOrderUrl is called.
     */
    private String orderUrl = "";
    /**
     * Pre-payment endpoint passed to PrePayHelper.requestPrePay in pay; empty until setPrePayUrl
     * is called.
     */
    private String prePayUrl = "";
    /**
     * Shared between buildOrderRequest, which writes it, and sendOrderRequest, which sends it and
     * replaces it with a copy on retry. It holds only the most recently built request, so
     * buildOrderRequest has to run before each first send.
     */
    private HttpRequest request;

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
     * Registers the Huawei result callback with the SDK; context is cast to Activity, so any other
     * Context throws ClassCastException. Code 0 starts server delivery, code 1 reaches the
     * listener as code 1 with an empty PayResult, and any other code is passed through unchanged
     * with an empty PayResult.
     */
    public void setPayListener(final Context context, final PurchaseListener listener) {
        FNThirdSdkFactory.getInstance().setPayListener((Activity) context, FNThirdSdkType.HUAWEI, new FNThirdSdkParams(), new FNThirdSdkCallback() {
            @Override
            public void onCallback(int code, String msg, FNThirdSdkParams params) {
                if (code == 0){
                    Ut.logCommonI("HuaWeiPurchaseImpl", "华为充值成功");
                    // With code 0 but null params nothing is sent and the listener is never
                    // called.
                    if (params != null){
                        try {
                            // prePayUuid may be null or empty, in which case buildOrderRequest
                            // leaves the uuid param out.
                            String inAppPurchaseData = params.get("inAppPurchaseData");
                            String token = params.get("purchaseToken");
                            String productId = params.get("productId");
                            String devPayload = params.get("developerPayload");
                            String uuid = params.get("prePayUuid");
                            Ut.logCommonI("HuaWeiPurchaseImpl", "inAppPurchaseData：" + inAppPurchaseData);
                            // 构建订单请求体
                            UserTokenInfo userTokenInfo = buildOrderRequest(context, inAppPurchaseData, token, productId, devPayload, uuid);
                            // 发送订单请求
                            sendOrderRequest(context, inAppPurchaseData, userTokenInfo, listener, false);
                        }catch (Exception e){
                            // Any exception from payload parsing or request building ends here,
                            // for example substring on an empty payload segment. It is reported as
                            // code 1 with the exception message and no PayResult.
                            if (listener != null) {
                                listener.onCallback(1, e.getMessage(), null);
                            }
                        }
                    }
                } else if (code == 1){
                    if (listener != null) {
                        listener.onCallback(1, msg, new PayResult());
                    }
                }else {
                    Ut.logCommonI("HuaWeiPurchaseImpl", "其他code：" + code);
                    if (listener != null) {
                        listener.onCallback(code, msg, new PayResult());
                    }
                }
            }
        });
    }

    /**
     * Returns nothing: launchPay gives the SDK a null callback, so the outcome reaches this code
     * only through the callback registered in setPayListener.
     */
    public void pay(final Context context, final PayInfo mPayInfo){
        // Generate a unique UUID for this purchase
        final String prePayUuid = UUID.randomUUID().toString();

        PrePayHelper.requestPrePay(
                context,
                prePayUrl,
                mPayInfo,
                prePayUuid,
                new PrePayHelper.PrePayCallback() {
                    @Override
                    public void onSuccess() {
                        Ut.logCommonI("HuaWeiPurchaseImpl", "pre pay request success, use uuid: " + prePayUuid);
                        // Pre-payment successful, launch huawei payment with UUID
                        launchPay(context, mPayInfo, prePayUuid);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        // Pre-payment failed, proceed to huawei pay without UUID
                        ReportManager.getInstance().reportError(104023, Ut.isStringEmpty(errorMsg) ? "huawei pre order failed" : errorMsg);
                        launchPay(context, mPayInfo, null);
                    }
                }
        );
    }

    /**
     * Launch huawei payment with optional prePayUuid
     * @param context    Activity context
     * @param mPayInfo   Payment information
     * @param prePayUuid Pre-payment UUID, or null if pre-payment failed
     */
    private void launchPay(Context context, PayInfo mPayInfo, String prePayUuid) {
        // Copies the caller's PayInfo into the SDK product; prePayUuid is the only field that
        // differs between the pre-payment success and failure paths.
        FNThirdSdkProduct product = new FNThirdSdkProduct();
        product.productId = mPayInfo.getProductId();
        product.token = mPayInfo.getToken();
        product.uid = mPayInfo.getUid();
        product.roleId = mPayInfo.getRoleId();
        product.serverId = mPayInfo.getServerId();
        product.callbackInfo = mPayInfo.getCallbackInfo();
        product.prePayUuid = prePayUuid;
        // The cast requires an Activity, and the null callback means the payment result arrives
        // only through setPayListener.
        FNThirdSdkFactory.getInstance().pay((Activity) context, FNThirdSdkType.HUAWEI, product, new FNThirdSdkParams(), null);
    }

    /**
     * Builds the order POST from the current account's headers and params plus the Huawei purchase
     * data. It then appends pass-through values and the uuid, stores the request in the request
     * field, and returns the uid and token found in the payload. Params end up in this order:
     * account params, product_id, inAppPurchaseData, purchaseToken, then uid, role_id, server_id
     * and callback_info from the payload, then uuid.
     */
    private UserTokenInfo buildOrderRequest(Context context, String confirmationData, String purchaseToken, String productId, String devPayload, String uuid) {
        final AccountInfo account = BusinessManager.getInstance().getAccountInfo("");
        final HttpRequest httpRequest = new HttpRequest.RequestBuilder()
                .method(HttpRequest.HttpMethod.POST)
                .url(orderUrl)
                .headers(account.getHeaders())
                .params(account.getParams())
                .addParam("product_id", productId)
                .addParam("inAppPurchaseData", confirmationData)
                .addParam("purchaseToken", purchaseToken)
                .build();
        // Pass-through params are added before the uuid and before the user token is applied;
        // parsing exceptions propagate to the catch in setPayListener.
        UserTokenInfo userTokenInfo = parsePassThroughInfo(httpRequest, devPayload);
        if (!Ut.isStringEmpty(uuid)){
            httpRequest.getParams().add("uuid", uuid);
        }

        if (userTokenInfo != null) {
            // Hands the payload's uid and token to PrePayHelper.applyUserToken; both are empty
            // strings when the payload carried none.
            PrePayHelper.applyUserToken(httpRequest, userTokenInfo.uid, userTokenInfo.token);
        }

        // Published for sendOrderRequest, which reads this field rather than taking the request as
        // an argument.
        request = httpRequest;

        return userTokenInfo;
    }

    /**
     * Splits the developer payload on double underscores. Each value comes from the segment after
     * a marker, minus its last character, and only when the current segment ends with the expected
     * marker letter. Example: "t__abcu__42r__7s__3c__info" splits into t, abcu, 42r, 7s, 3c and
     * info, giving token abc, uid 42, role_id 7, server_id 3 and callback_info info. A null
     * payload, or one without "__", adds nothing and yields empty uid and token.
     */
    private UserTokenInfo parsePassThroughInfo(HttpRequest request, String devPayload) {
        String[] arrs;
        String callbackInfo = "";
        String uid = "";
        String token = "";
        String roleId = "";
        String serverId = "";
        if (!Ut.isStringEmpty(devPayload) && devPayload.contains("__")) {
            arrs = devPayload.split("__");
            // len is the index of the last segment, so each check guarantees that the segment
            // after the marker exists. String.split drops trailing empty segments, so a payload
            // ending in "__" yields fewer segments.
            int len = arrs.length - 1;
            // 透传信息为：t + __ + u + __ + r + __ + s + __ + c + __ + p
            // 判断token
            if (len >= 1) {
                if (arrs[0].endsWith("t")) {
                    // The token is only returned and never added as a request param; an empty
                    // segment here makes substring throw.
                    token = arrs[1].substring(0, arrs[1].length() - 1);
                    Ut.logCommonI("HuaWeiPurchaseImpl", "token parsed");
                }
            }
            // 判断uid
            if (len >= 2) {
                if (arrs[1].endsWith("u")) {
                    uid = arrs[2].substring(0, arrs[2].length() - 1);
                    request.getParams().add("uid", uid);
                    Ut.logCommonI("HuaWeiPurchaseImpl", "uid = " + uid);
                }
            }
            //判断roleId
            if (len >= 3) {
                if (arrs[2].endsWith("r")) {
                    roleId = arrs[3].substring(0, arrs[3].length() - 1);
                    request.getParams().add("role_id", roleId);
                    Ut.logCommonI("HuaWeiPurchaseImpl", "role_id = " + roleId);
                }
            }
            //判断serverId
            if (len >= 4) {
                if (arrs[3].endsWith("s")) {
                    serverId = arrs[4].substring(0, arrs[4].length() - 1);
                    request.getParams().add("server_id", serverId);
                    // The server id is sent under both server_id and serverId.
                    request.getParams().add("serverId", serverId);
                    Ut.logCommonI("HuaWeiPurchaseImpl", "server_id = " + serverId);
                }
            }
            //判断callbackInfo
            if (len >= 5) {
                if (arrs[4].endsWith("c")) {
                    // The callback segment keeps all its characters unless a seventh segment
                    // exists: "…__3c__infop__x" gives info, while "…__3c__infop" gives infop.
                    callbackInfo = arrs[5];
                    if (len >= 6) {
                        if (callbackInfo.endsWith("p")) {
                            callbackInfo = callbackInfo.substring(0, callbackInfo.length() - 1);
                        }
                    }
                    request.getParams().add("callback_info", callbackInfo);
                    Ut.logCommonI("HuaWeiPurchaseImpl", "callback_info = " + callbackInfo);
                }
            }
        }
        // Always returns an object, with empty strings for any value not found.
        return new UserTokenInfo(uid, token);
    }

    /**
     * buildOrderRequest reads orderUrl at build time, so a change affects only orders built
     * afterwards.
     */
    public void setOrderUrl(String url){
        orderUrl = url;
    }

    public void setPrePayUrl(String url) {
        prePayUrl = url;
    }

    /**
     * Sends the stored request. On a parsed success the purchase is consumed through the SDK
     * action HwHuaweiConsumePurchase, and the listener gets code 0 with the server result only
     * once consumption succeeds. A failed consumption is only logged, so the listener hears
     * nothing in that case. Null responses, parse failures, parse exceptions and HTTP errors that
     * are not retried all report code 1.
     */
    private void sendOrderRequest(final Context context, final String inAppPurchaseData, final UserTokenInfo userTokenInfo,
                                  final PurchaseListener listener, final boolean isRetry) {
        HttpHelper.getInstance().execute(request, new HttpCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                if (response == null) {
                    if (listener != null) {
                        listener.onCallback(1, "request result is empty", null);
                    }
                    return;
                }
                ResponseParser.parse(response.getBody(), new ResponseParser.ParseCallback() {
                    @Override
                    public void onSuccess(Object responseData) {
                        // The parsed data is cast to String and becomes the success message later
                        // passed to the listener.
                        consumeProduct((String) responseData);
                    }

                    @Override
                    public void onFailed(String message, JSONObject rawData) {
                        if (listener != null) {
                            listener.onCallback(1, message, null);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        if (listener != null) {
                            listener.onCallback(1, "request exception: " + e.getMessage(), null);
                        }
                    }

                    public void consumeProduct(final String result){
                        // 服务端发货成功
                        Ut.logCommonI("HuaWeiPurchaseImpl", "服务端发货成功，开始消耗商品");
                        FNThirdSdkParams mFNThirdSdkParams = new FNThirdSdkParams();
                        // Consumption is keyed by the raw inAppPurchaseData string captured from
                        // the original SDK callback.
                        mFNThirdSdkParams.add("inAppPurchaseData", inAppPurchaseData);
                        FNThirdSdkFactory.getInstance().invoke((Activity)context, "HwHuaweiConsumePurchase",
                                FNThirdSdkType.HUAWEI, mFNThirdSdkParams, new FNThirdSdkCallback() {
                                    @Override
                                    public void onCallback(int code, String msg, FNThirdSdkParams params) {
                                        if (code == 0){
                                            Ut.logCommonI("HuaWeiPurchaseImpl", "消耗商品成功");
                                            if (listener != null) {
                                                listener.onCallback(0, result, null);
                                            }
                                        } else {
                                            Ut.logCommonE("HuaWeiPurchaseImpl", "消耗商品失败");
                                        }
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure(HttpError error) {
                // Check whether the order can be retried with an updated token
                if (userTokenInfo != null &&
                        PrePayHelper.shouldRetryWithNewToken(error, isRetry, userTokenInfo.uid, userTokenInfo.token)) {
                    Ut.logBaseI("HuaWeiPurchaseImpl", "Order returned 401, retry with updated token");
                    // The failed request is replaced in the shared field by a copy before the
                    // token is reapplied, and the recursive call sends whatever that field then
                    // holds.
                    request = request.copy();
                    PrePayHelper.applyUserToken(request, userTokenInfo.uid, userTokenInfo.token);
                    sendOrderRequest(context, inAppPurchaseData, userTokenInfo, listener, true);
                } else {
                    // Send failure callback (any error condition)
                    if (listener != null) {
                        // A null error is reported with the message unknown error.
                        listener.onCallback(
                                1,
                                error == null ? "unknown error" : error.getMessage(),
                                null
                        );
                    }
                }
            }
        });
    }

    /**
     * Carries the uid and token parsed from the developer payload from buildOrderRequest to the
     * retry check in sendOrderRequest.
     */
    private static final class UserTokenInfo {
        private final String uid;
        private final String token;

        private UserTokenInfo(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }
    }
}

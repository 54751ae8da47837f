// Stand-in for the store SDK factory (billing, not rebuilt). It answers unpaid: pay() answers the
// store's listener with code 1. Only a test's own call to setCompletesPurchases(true) makes pay()
// deliver a purchase built from the product. A delivered purchase can be consumed once; OneStore's
// consume_listener answers are recorded by purchase token.
package com.ssjj.common.thrid_sdk_factory;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FNThirdSdkFactory {
    private static final String TAG = "FNThirdSdkFactory";
    private static final String SEP = "_SSJJ_";
    private static final FNThirdSdkFactory INSTANCE = new FNThirdSdkFactory();

    private final Map<FNThirdSdkType, FNThirdSdkCallback> mListeners = new ConcurrentHashMap<>();
    private final Set<String> mUnconsumed = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, Integer> mConsumeAnswers = new ConcurrentHashMap<>();
    private volatile boolean mCompletesPurchases;

    public static FNThirdSdkFactory getInstance() {
        return INSTANCE;
    }

    /** For tests only: true makes pay() complete purchases, false (the default) answers unpaid. */
    public void setCompletesPurchases(boolean completes) {
        mCompletesPurchases = completes;
    }

    /** The code a OneStore consume_listener answered for this purchase token, or null. */
    public Integer getConsumeAnswer(String purchaseToken) {
        return mConsumeAnswers.get(purchaseToken);
    }

    public void setPayListener(Activity activity, FNThirdSdkType type, FNThirdSdkParams params, FNThirdSdkCallback callback) {
        mListeners.put(type, callback);
    }

    public void pay(Activity activity, FNThirdSdkType type, FNThirdSdkProduct product, FNThirdSdkParams params, FNThirdSdkCallback callback) {
        Log.i(TAG, "pay " + type + " product=" + product.productId + " completes=" + mCompletesPurchases);
        FNThirdSdkCallback listener = mListeners.get(type);
        if (listener == null) {
            return;
        }
        if (!mCompletesPurchases) {
            listener.onCallback(1, "payment not completed", new FNThirdSdkParams());
            return;
        }
        String purchaseToken = UUID.randomUUID().toString();
        listener.onCallback(0, "", type == FNThirdSdkType.HUAWEI
                ? huaweiPurchase(product, purchaseToken) : oneStorePurchase(product, purchaseToken));
    }

    public void invoke(Activity activity, String func, FNThirdSdkType type, FNThirdSdkParams params, FNThirdSdkCallback callback) {
        boolean consumed = "HwHuaweiConsumePurchase".equals(func) && mUnconsumed.remove(params.get("inAppPurchaseData"));
        Log.i(TAG, "invoke " + func + " " + type + " succeeded=" + consumed);
        if (callback != null) {
            callback.onCallback(consumed ? 0 : 1, consumed ? "" : func + " failed", new FNThirdSdkParams());
        }
    }

    private FNThirdSdkParams huaweiPurchase(FNThirdSdkProduct product, String purchaseToken) {
        String payload = "t__" + product.token + "u__" + product.uid + "r__" + product.roleId
                + "s__" + product.serverId + "c__" + product.callbackInfo;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("productId", product.productId);
        data.put("purchaseToken", purchaseToken);
        data.put("developerPayload", payload);
        String inAppPurchaseData = new JSONObject(data).toString();
        mUnconsumed.add(inAppPurchaseData);

        FNThirdSdkParams params = new FNThirdSdkParams();
        params.add("inAppPurchaseData", inAppPurchaseData);
        params.add("purchaseToken", purchaseToken);
        params.add("productId", product.productId);
        params.add("developerPayload", payload);
        params.add("prePayUuid", product.prePayUuid);
        return params;
    }

    private FNThirdSdkParams oneStorePurchase(FNThirdSdkProduct product, String purchaseToken) {
        String purchaseTime = String.valueOf(System.currentTimeMillis());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("productId", product.productId);
        data.put("purchaseToken", purchaseToken);
        data.put("purchaseTime", purchaseTime);
        String originalData = new JSONObject(data).toString();
        mUnconsumed.add(purchaseToken);

        FNThirdSdkParams params = new FNThirdSdkParams();
        params.add("pay_type", "1");
        params.add("productId", product.productId);
        params.add("purchase_token", purchaseToken);
        params.add("signature", UUID.nameUUIDFromBytes(originalData.getBytes()).toString());
        params.add("original_data", originalData);
        params.add("callbackInfo", product.productId + SEP + product.callbackInfo + SEP + product.token
                + SEP + product.serverId + SEP + product.roleId + SEP + product.uid);
        params.add("prePayUuid", product.prePayUuid);
        params.add("purchase_time", purchaseTime);
        params.add("consume_listener", (FNThirdSdkParams.TransformCallback) (code, msg, ignored) -> {
            boolean consumed = code == 0 && mUnconsumed.remove(purchaseToken);
            Log.i(TAG, "consume_listener " + purchaseToken + " code=" + code + " consumed=" + consumed);
            mConsumeAnswers.put(purchaseToken, code);
        });
        return params;
    }
}

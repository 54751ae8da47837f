/*
 * Immutable record of one purchase: product, user uid and token, role, server and callback info.
 * PrePayHelper copies these into the pre-pay params and passes uid and token to the Authorization
 * rules.
 */
package com.welvaren.third.model;

/**
 * What the game pays for, and for whom.
 */
public class PayInfo {
    private final String productId;
    /**
     * The token known when the purchase began; AuthHelper prefers the current account's token over
     * it when the uid matches.
     */
    private final String token;
    private final String uid;
    private final String roleId;
    private final String serverId;
    private final String callbackInfo;

    public PayInfo(String productId, String token, String uid, String roleId, String serverId, String callbackInfo) {
        this.productId = productId;
        this.token = token;
        this.uid = uid;
        this.roleId = roleId;
        this.serverId = serverId;
        this.callbackInfo = callbackInfo;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }
}

// Stand-in for the store SDK factory's product to pay for (billing, not rebuilt).
package com.ssjj.common.thrid_sdk_factory;

public class FNThirdSdkProduct {
    public String productId;
    public String token;
    public String uid;
    public String roleId;
    public String serverId;
    public String callbackInfo;
    public String prePayUuid;
}

// Stand-in for the store SDK factory's answer callback (billing, not rebuilt).
package com.ssjj.common.thrid_sdk_factory;

public interface FNThirdSdkCallback {
    void onCallback(int code, String msg, FNThirdSdkParams params);
}

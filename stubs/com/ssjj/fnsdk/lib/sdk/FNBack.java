// Stand-in for the FN SDK's answer callback (outside code that can't be had).
package com.ssjj.fnsdk.lib.sdk;

public interface FNBack {
    void onBack(int code, String msg, FNParam param);
}

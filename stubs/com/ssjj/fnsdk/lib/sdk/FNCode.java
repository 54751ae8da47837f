// Stand-in for the FN SDK's answer codes (outside code that can't be had).
package com.ssjj.fnsdk.lib.sdk;

public class FNCode {
    public static final int SUCC = 0;
    public static final int FAIL = 1;

    public static boolean isSucc(int code) {
        return code == SUCC;
    }
}

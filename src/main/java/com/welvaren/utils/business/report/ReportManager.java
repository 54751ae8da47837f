/*
 * Process-wide singleton whose reportError only logs the code and message at error level under the
 * tag ReportManager.
 */
package com.welvaren.utils.business.report;

import com.welvaren.utils.Ut;

public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public void reportError(int code, String msg) {
        Ut.logBaseE("ReportManager", "error " + code + ": " + msg);
    }
}

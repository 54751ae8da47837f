package com.welvaren.third.listener;

import com.welvaren.third.model.PayResult;

/**
 * Hears how a purchase ended: code 0 is success.
 */
public interface PurchaseListener {
    void onCallback(int code, String msg, PayResult result);
}

package com.welvaren.third.base.interfaces;

import android.content.Context;

import com.welvaren.third.listener.PurchaseListener;
import com.welvaren.third.model.PayResult;

/**
 * A store's purchase flow, as the game's store channel drives it.
 */
public interface PurchaseProvider {
    boolean init(Context context, PayResult payResult, PurchaseListener callback);
}

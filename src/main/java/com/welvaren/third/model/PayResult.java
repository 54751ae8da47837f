package com.welvaren.third.model;

/**
 * Result handed to a PurchaseListener.
 */
public class PayResult {
}

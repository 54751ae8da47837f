package com.welvaren.utils.business.manager;

import com.welvaren.utils.Ut;
import com.welvaren.utils.business.account.AccountInfo;

/**
 * Holds the current account; before sign-in it is an empty one.
 */
public class BusinessManager {
    private static final BusinessManager INSTANCE = new BusinessManager();

    private volatile AccountInfo currentAccount = new AccountInfo("", "");

    public static BusinessManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentAccountInfo(AccountInfo account) {
        currentAccount = account != null ? account : new AccountInfo("", "");
    }

    public AccountInfo getCurrentAccountInfo() {
        return currentAccount;
    }

    /**
     * The current account when uid is empty or is its uid, else an empty account for that uid.
     */
    public AccountInfo getAccountInfo(String uid) {
        AccountInfo account = currentAccount;
        return Ut.isStringEmpty(uid) || uid.equals(account.getUid()) ? account : new AccountInfo(uid, "");
    }
}

package com.welvaren.third.helper;

import com.welvaren.utils.Ut;
import com.welvaren.utils.business.account.AccountInfo;
import com.welvaren.utils.business.manager.BusinessManager;

/**
 * Chooses the user token that authorizes a request, preferring the current account's newer one.
 */
public class AuthHelper {

    /**
     * True when the current account is this uid and holds another, non-empty token.
     */
    public static boolean isTokenUpdated(String uid, String token) {
        String currentToken = currentTokenOf(uid);
        return !Ut.isStringEmpty(currentToken) && !currentToken.equals(token);
    }

    /**
     * The value that follows "OAuth ": the current account's token when the account is this uid,
     * else the given token. Empty when uid or token is empty.
     */
    public static String getAuthorization(String uid, String token) {
        if (Ut.isStringEmpty(uid) || Ut.isStringEmpty(token)) {
            return "";
        }
        String currentToken = currentTokenOf(uid);
        return Ut.isStringEmpty(currentToken) ? token : currentToken;
    }

    private static String currentTokenOf(String uid) {
        AccountInfo account = BusinessManager.getInstance().getCurrentAccountInfo();
        return !Ut.isStringEmpty(uid) && uid.equals(account.getUid()) ? account.getToken() : null;
    }
}

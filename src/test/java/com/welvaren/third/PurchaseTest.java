/*
 * Drives both store providers end to end against LocalServer, with the current account set to uid
 * 42 and token tok1. It checks the pre-pay and order requests they send and the code and message
 * each listener gets. Tests queue replies per path with server.reply and read requests in arrival
 * order with server.take. They wait on the results queue because callbacks come from HTTP threads,
 * and store.setCompletesPurchases decides whether the store side completes the payment.
 */
package com.welvaren.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ssjj.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.welvaren.third.huawei.core.HuaWeiPurchaseImpl;
import com.welvaren.third.listener.PurchaseListener;
import com.welvaren.third.model.PayInfo;
import com.welvaren.third.onestore.core.OneStorePurchaseImpl;
import com.welvaren.utils.business.account.AccountInfo;
import com.welvaren.utils.business.manager.BusinessManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import testing.LocalServer;

/**
 * The two store providers as the game's store channel drives them, against a local game server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String OK = "{\"code\":0,\"msg\":\"ok\",\"data\":\"\"}";
    /**
     * Same uid and token as the signed-in account, so the expected Authorization is "OAuth tok1"
     * until the account changes.
     */
    private static final PayInfo GEMS = new PayInfo("gem_60", "tok1", "42", "r7", "s3", "cb-info");

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Records "code msg", for example "0 order-9" for an accepted order.
     */
    private final PurchaseListener listener = (code, msg, result) -> results.add(code + " " + msg);
    private final FNThirdSdkFactory store = FNThirdSdkFactory.getInstance();
    private Activity activity;
    private LocalServer server;

    @Before
    public void signIn() throws Exception {
        server = new LocalServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountInfo account = new AccountInfo("42", "tok1");
        // This header and the app_id param come only from the account, so asserting them on the
        // order shows account values reach that request.
        account.getHeaders().put("X-Game", "eldetia");
        account.getParams().add("app_id", "100");
        BusinessManager.getInstance().setCurrentAccountInfo(account);
    }

    @After
    public void stop() {
        // The factory is a shared instance, so the flag must be reset before the next test.
        store.setCompletesPurchases(false);
        server.close();
    }

    private String result() throws InterruptedException {
        // Returns null after 10 seconds with no result, so a missing callback fails the assertion
        // instead of hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private HuaWeiPurchaseImpl huawei() {
        HuaWeiPurchaseImpl huawei = new HuaWeiPurchaseImpl();
        huawei.setPrePayUrl(server.url("/prepay"));
        huawei.setOrderUrl(server.url("/order"));
        huawei.setPayListener(activity, listener);
        return huawei;
    }

    private OneStorePurchaseImpl oneStore(PurchaseListener purchaseListener) {
        OneStorePurchaseImpl oneStore = new OneStorePurchaseImpl();
        oneStore.setPrePayUrl(server.url("/prepay"));
        oneStore.setOrderUrl(server.url("/order"));
        oneStore.setPayListener(activity, purchaseListener);
        return oneStore;
    }

    @Test
    public void huaweiPurchaseIsOrderedThenConsumed() throws Exception {
        store.setCompletesPurchases(true);
        server.reply("/prepay", 200, OK);
        server.reply("/order", 200, "{\"code\":0,\"msg\":\"ok\",\"data\":\"order-9\"}");
        huawei().pay(activity, GEMS);

        // Requests come out in arrival order: pre-pay first, then the order.
        LocalServer.Request prePay = server.take();
        String uuid = prePay.params.get("uuid");
        assertFalse(uuid.isEmpty());
        LocalServer.Request order = server.take();
        assertEquals("/order", order.path);
        assertEquals("gem_60", order.params.get("product_id"));
        // The order's purchase data has to contain the same purchaseToken sent beside it.
        assertTrue(order.params.get("inAppPurchaseData").contains(order.params.get("purchaseToken")));
        assertEquals("42", order.params.get("uid"));
        assertEquals("r7", order.params.get("role_id"));
        assertEquals("s3", order.params.get("server_id"));
        // server_id and serverId both carry the server, so both spellings are checked.
        assertEquals("s3", order.params.get("serverId"));
        assertEquals("cb-info", order.params.get("callback_info"));
        assertEquals("100", order.params.get("app_id"));
        // The order must carry the same uuid the pre-pay sent.
        assertEquals(uuid, order.params.get("uuid"));
        assertEquals("OAuth tok1", order.headers.getFirst("Authorization"));
        assertEquals("eldetia", order.headers.getFirst("X-Game"));
        assertEquals("0 order-9", result());
    }

    @Test
    public void unpaidPurchaseIsNotOrdered() throws Exception {
        // Without setCompletesPurchases(true) the payment does not complete, so only the pre-pay
        // is sent and the listener gets code 1.
        server.reply("/prepay", 200, OK);
        huawei().pay(activity, GEMS);
        assertEquals("1 payment not completed", result());
        assertEquals("/prepay", server.take().path);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void huaweiOrderRefusedOr401WithSameTokenFails() throws Exception {
        store.setCompletesPurchases(true);
        server.reply("/prepay", 200, OK);
        server.reply("/prepay", 200, OK);
        server.reply("/order", 200, "{\"code\":5,\"msg\":\"receipt rejected\"}");
        server.reply("/order", 401, "");
        huawei().pay(activity, GEMS);
        // A 200 whose body code is 5 fails with the body's msg.
        assertEquals("1 receipt rejected", result());
        huawei().pay(activity, GEMS);
        // The 401 comes back while the account still holds tok1, so shouldRetryWithNewToken's rule
        // gives false and no retry follows; 2 pre-pays plus 2 orders make the 4 requests.
        assertEquals("1 HTTP 401", result());
        assertEquals(4, server.requests.size());
    }

    @Test
    public void huaweiOrder401IsRetriedOnceWithTheUpdatedToken() throws Exception {
        store.setCompletesPurchases(true);
        server.reply("/prepay", 200, OK);
        huawei().pay(activity, GEMS);
        server.take();
        assertEquals("OAuth tok1", server.take().headers.getFirst("Authorization"));

        // Switching to tok2 before the 401 is returned makes the token count as updated for uid
        // 42.
        BusinessManager.getInstance().setCurrentAccountInfo(new AccountInfo("42", "tok2"));
        // The first order reply is queued only after that request was taken, so the account change
        // happens before the 401 arrives.
        server.reply("/order", 401, "");
        // The single retry carries the new token.
        assertEquals("OAuth tok2", server.take().headers.getFirst("Authorization"));
        server.reply("/order", 200, "{\"code\":0,\"data\":\"order-10\"}");
        assertEquals("0 order-10", result());
    }

    @Test
    public void oneStorePurchaseIsConsumedOnlyAfterTheOrderSucceeds() throws Exception {
        store.setCompletesPurchases(true);
        AtomicReference<String> purchaseToken = new AtomicReference<>();
        OneStorePurchaseImpl oneStore = oneStore((code, msg, result) ->
                results.add(code + " " + msg + ", consumed " + store.getConsumeAnswer(purchaseToken.get())));
        server.reply("/prepay", 200, OK);
        oneStore.pay(activity, GEMS);

        String uuid = server.take().params.get("uuid");
        LocalServer.Request order = server.take();
        purchaseToken.set(order.params.get("purchaseToken"));
        assertTrue(order.params.get("originalData").contains(purchaseToken.get()));
        assertEquals("gem_60", order.params.get("product_id"));
        assertFalse(order.params.get("signature").isEmpty());
        assertEquals("cb-info", order.params.get("callback_info"));
        assertEquals("s3", order.params.get("server_id"));
        assertEquals("r7", order.params.get("role_id"));
        assertEquals("42", order.params.get("uid"));
        assertEquals(uuid, order.params.get("uuid"));
        assertEquals("OAuth tok1", order.headers.getFirst("Authorization"));
        server.reply("/order", 200, OK);
        assertEquals("0 pay suc, consumed 0", result());

        server.reply("/prepay", 200, OK);
        oneStore.pay(activity, GEMS);
        server.take();
        purchaseToken.set(server.take().params.get("purchaseToken"));
        server.reply("/order", 200, "{\"code\":3,\"msg\":\"refused\"}");
        assertEquals("1 pay failed: refused, consumed 1", result());
    }

    @Test
    public void failedPrePayStillPaysWithoutUuid() throws Exception {
        store.setCompletesPurchases(true);
        // A 500 on pre-pay does not stop the payment; the order still goes out, only without a
        // uuid.
        server.reply("/prepay", 500, "");
        server.reply("/order", 200, OK);
        oneStore(listener).pay(activity, GEMS);
        server.take();
        LocalServer.Request order = server.take();
        assertEquals("/order", order.path);
        assertFalse(order.params.containsKey("uuid"));
        assertEquals("0 pay suc", result());
    }
}

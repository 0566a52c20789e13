package uk.co.norbenex.me_at.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import uk.co.norbenex.me_at.Launch;

/**
 * singletonProxies.StoreManager over the billing stand-in, which sells nothing and holds only the purchases this test
 * puts into it: the answers for an unknown product, purchases that fail (no internet, unknown product), and owned
 * purchases found by continueDeferredStorePayments, notified to JS and acknowledged by finishTransaction.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** Calls store.method(args..., cb) and returns the JSON of the arguments the callback cb got. */
    private static String answer(String call) throws InterruptedException {
        Js.eval("got = undefined; store." + call.replace("cb", "function () { got = [].slice.call(arguments); }"));
        Js.await("got", 20000);
        return Js.eval("JSON.stringify(got)");
    }

    /**
     * The tokens of the subscriptions the store holds acknowledged, asked through a billing client of the test's own:
     * the app ends its shared connection after each query, which would cut off its own acknowledgements in flight.
     */
    private static TreeSet<String> acknowledged() {
        TreeSet<String> tokens = new TreeSet<>();
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            for (Purchase purchase : purchases) if (purchase.isAcknowledged()) tokens.add(purchase.getPurchaseToken());
        });
        return tokens;
    }

    @Test
    public void unpaidStoreAnswersAndTestPurchasesComplete() throws Exception {
        Launch.launch();
        long started = System.currentTimeMillis();
        Js.eval("var got, store = singletonProxies.StoreManager, notes = [];"
                + "SurveyHost.jsNotificationHandler = function (name, info) { if (name == 'PurchaseNotification') notes.push(info); };");
        // MainActivity connected to the billing service at start.
        Js.await("store.canMakePayments()", 20000);

        // A product the store doesn't sell: each look-up answers null (trialDuration and currentReceipt: a null error first).
        for (String call : new String[]{"priceOfProduct('gold', cb)", "formattedPriceOfProduct('gold', cb)",
                "convertedFormattedPriceOfProduct('gold', 12, cb)", "formattedIntroPriceOfProduct('gold', cb)",
                "userPurchasingInfo('gold', cb)", "restorePurchases(cb)"}) {
            assertEquals(call, "[null]", answer(call));
        }
        assertEquals("[null,null,null]", answer("trialDuration('gold', cb)"));
        assertEquals("[true]", answer("isEligibleForTrial('gold', cb)")); // no subscription bought yet
        assertEquals("[null,\"[]\"]", answer("currentReceipt(cb)"));

        // Robolectric's network has no internet capability: the purchase fails before billing is asked.
        Js.eval("store.purchaseProduct('gold', 1)");
        Js.await("notes.length == 1", 20000);
        assertEquals("{\"state\":\"failed\",\"isSubscription\":true,\"error\":\"No internet connection!\"}", Js.eval("JSON.stringify(notes[0])"));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        Js.eval("store.purchaseProduct('gold', 1)");
        Js.await("notes.length == 2", 20000);
        assertEquals("{\"state\":\"failed\",\"isSubscription\":true,\"error\":\"Can't get product details of id 'gold' to purchase\"}",
                Js.eval("JSON.stringify(notes[1])"));

        // A subscription the user owns, not yet acknowledged; added once the look-up for deferred payments that
        // SurveyActivity starts with the app (5 s after its start) has found none.
        Thread.sleep(Math.max(0, started + 6000 - System.currentTimeMillis()));
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("{\"productId\":\"gold.month\",\"purchaseToken\":\"t1\"}", "s"));
        assertEquals("[false]", answer("isEligibleForTrial('gold', cb)"));

        // Deferred payments are looked up after 5 s; each one reaches JS as a purchased PurchaseNotification, and
        // finishTransaction acknowledges it: the transaction object itself, or a copy that has only its token. One
        // purchase at a time: each store call ends the app's one billing connection when its query is answered, which
        // can cut off another call in flight.
        Js.eval("store.continueDeferredStorePayments()");
        Js.await("notes.length == 3", 20000);
        Js.eval("store.finishTransaction(notes[2].transaction)");
        awaitAcknowledged(1);
        // A second subscription: the next look-up passes over the acknowledged first.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase("{\"productId\":\"gold.year\",\"purchaseToken\":\"t2\"}", "s"));
        assertEquals("[null,\"[{\\\"identifier\\\":\\\"gold.month\\\",\\\"token\\\":\\\"t1\\\",\\\"type\\\":\\\"subscription\\\"},"
                + "{\\\"identifier\\\":\\\"gold.year\\\",\\\"token\\\":\\\"t2\\\",\\\"type\\\":\\\"subscription\\\"}]\"]", answer("currentReceipt(cb)"));
        Js.eval("store.continueDeferredStorePayments()");
        Js.await("notes.length == 4", 20000);
        Js.eval("store.finishTransaction({purchaseToken: notes[3].transaction.purchaseToken});");
        awaitAcknowledged(2);
        Js.eval("store.finishTransaction({purchaseToken: 'nope'});");
        assertEquals("[t1, t2]", acknowledged().toString());
        assertEquals("[\"purchased t1\",\"purchased t2\"]", Js.eval("JSON.stringify(notes.slice(2).map(function (n) {"
                + " return n.state + ' ' + n.transaction.purchaseToken; }))"));
    }

    private static void awaitAcknowledged(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (acknowledged().size() < count && System.currentTimeMillis() < end) Thread.sleep(50);
    }
}

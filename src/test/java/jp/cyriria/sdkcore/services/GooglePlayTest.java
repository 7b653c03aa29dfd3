/*
 * Tests GooglePlay through PurchaseService inside MainActivity, against a PlayStore stub under
 * Robolectric. setUp loads one known and one unknown product, then idles the main looper so the
 * bind callback runs the queued product query. buy runs create, takes the stub's buy-screen result
 * and can edit its payload without re-signing, then delivers it through the activity with the
 * request code that was recorded. recorder.calls lists each handler call in order, with the
 * product load always at index 0.
 */
package jp.cyriria.sdkcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;

import jp.cyriria.sdkcore.example.MainActivity;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.stubs.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private PlayStore store;
    private ActivityController<MainActivity> controller;
    private PurchaseService service;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        store = new PlayStore(RuntimeEnvironment.getApplication());
        // 120000000 micros is 120.0 JPY, which is why the tests expect "JPY 120.0".
        store.addProduct("gem100", "100 gems", "JPY", 120000000L);
        // Passes the stub's public key as store key, so signatures made by the stub verify.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()
            .putExtra(MainActivity.EXTRA_STORE, "googleplay").putExtra(MainActivity.EXTRA_STORE_KEY, store.publicKey())).setup();
        service = controller.get().purchaseService;
        HashMap<String, Product> products = new HashMap<>();
        products.put("gem100", new Product());
        // The stub does not know this SKU, so loading should remove it.
        products.put("unknown", new Product());
        service.setProductList(products);
        service.getProductList(recorder);
        // Without idling, the connection callback never runs and the queued getProductList stays
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The buy screen answers; the activity gets its result as Play's would arrive. */
    private void buy(boolean tamper) throws Exception {
        service.create(controller.get(), "gem100", "deposit-1", recorder);
        Intent data = store.buyScreen();
        // Changes the deposit id inside the signed JSON, which should make verification fail.
        if (tamper)
            data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("deposit-1", "deposit-2"));
        // Uses the request code GooglePlay actually sent, since each create takes a new one.
        int requestCode = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
        // RESPONSE_CODE 0 becomes RESULT_OK and any other code becomes RESULT_CANCELED.
        shadowOf(controller.get()).callOnActivityResult(requestCode,
            data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void loadsProductsAndRemovesThoseThePlayStoreLacks() {
        assertEquals(Collections.singletonList("products [gem100]"), recorder.calls);
        // a call made before the billing service connects runs once it does
        PurchaseService early = new PurchaseService("googleplay", RuntimeEnvironment.getApplication(), store.publicKey());
        early.setProductList(new HashMap<>(Collections.singletonMap("gem100", new Product())));
        early.getProductList(recorder);
        assertEquals(1, recorder.calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("products [gem100]", recorder.calls.get(1));
    }

    @Test
    public void paidPurchaseReportsDepositAndPrice() throws Exception {
        store.userPays();
        buy(false);
        assertEquals("bought gem100 deposit-1 JPY 120.0", recorder.calls.get(1));
        // Request code 1 is not the buy request, so the result is left to the activity.
        assertFalse(service.onActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // Without userPays, the stub's buy screen ends as a cancel.
        buy(false);
        assertEquals("cancel", recorder.calls.get(1));
    }

    @Test
    public void tamperedPurchaseFails() throws Exception {
        store.userPays();
        buy(true);
        // The edited payload fails the signature check and is reported as PURCHASE_FLOW_ERROR.
        assertEquals("failure " + ApplicationError.PURCHASE_FLOW_ERROR, recorder.calls.get(1));
    }

    @Test
    public void unknownProductFails() {
        service.create(controller.get(), "unknown", "deposit-1", recorder);
        // The service is already connected, so create runs at once. The stub answers the unknown
        // SKU with code 4, which maps to INVALID_PRODUCT_ERROR.
        assertEquals("failure " + ApplicationError.INVALID_PRODUCT_ERROR, recorder.calls.get(1));
    }

    @Test
    public void resumesAndFinishesAnUnconsumedPurchase() throws Exception {
        store.userPays();
        buy(false);
        // A bought purchase is not consumed, so it is still counted as resumable.
        assertEquals(1, service.countResumableItems());
        service.resumePendingList(recorder);
        assertEquals("resumed gem100 deposit-1 JPY 120.0", recorder.calls.get(2));
        // purchases[1] is the resumed purchase. Consuming it brings the count to 0.
        service.finishTransaction(recorder.purchases.get(1));
        assertEquals(0, service.countResumableItems());
    }

    @Test
    public void destroyUnbindsFromTheBillingService() {
        controller.destroy();
        // Destroying the activity calls onDestroy, which unbinds the billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}

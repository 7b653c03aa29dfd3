/*
 * Tests the Amazon backend through PurchaseService inside MainActivity, against an AppTester stub
 * that holds the store's answers until answerAll delivers them. setUp registers 150 consumables
 * and an entitled crown with the stub, plus an unknown id that only the app's map has. It then
 * loads the products, which need more than one request.
 */
package jp.cyriria.sdkcore.services.purchase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;

import jp.cyriria.sdkcore.example.MainActivity;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.Recorder;
import jp.cyriria.sdkcore.stubs.AppTester;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private AppTester tester;
    private MainActivity activity;
    private PurchaseService service;
    private HashMap<String, Product> products;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        tester = new AppTester(RuntimeEnvironment.getApplication());
        products = new HashMap<>();
        // 150 products, so that they are asked for in two chunks, and one the store does not know
        for (int i = 0; i < 150; i++) {
            // 0.99 USD is expected to become price_amount_micros 990000.
            tester.addProduct("gem" + i, "CONSUMABLE", "USD", "0.99", "gems");
            products.put("gem" + i, new Product());
        }
        tester.addProduct("crown", "ENTITLED", "JPY", "1000", "crown");
        products.put("crown", new Product());
        products.put("unknown", new Product());
        // No EXTRA_STORE_KEY is given, so the store key is null.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_STORE, "amazon")).setup().get();
        service = activity.purchaseService;
        service.setProductList(products);
        service.getProductList(recorder);
        tester.answerAll();
    }

    @Test
    public void loadsProductsInChunksAndRemovesThoseTheStoreLacks() {
        // Two chunks still give a single load callback.
        assertEquals(1, recorder.calls.size());
        // 152 entries drop to 151 once the unknown one is removed.
        assertEquals(151, products.size());
        assertEquals(false, products.containsKey("unknown"));
        assertEquals(true, products.get("gem149").skuDetails.toString().contains("\"price_amount_micros\":\"990000\""));
    }

    @Test
    public void paidPurchaseReportsDepositAndPrice() throws Exception {
        tester.userPays();
        service.create(activity, "crown", "deposit-1", recorder);
        tester.answerAll();
        // The entitled crown's 1000 JPY is reported as "JPY 1000.0".
        assertEquals("bought crown deposit-1 JPY 1000.0", recorder.calls.get(1));
    }

    @Test
    public void unknownAndUnpaidPurchasesFail() throws Exception {
        // Both creates are made before any answer arrives, and one answerAll answers both. The
        // failures come back in create order, and the unpaid crown fails with PURCHASE_FLOW_ERROR
        // instead of a cancel.
        service.create(activity, "unknown", "deposit-1", recorder);
        service.create(activity, "crown", "deposit-2", recorder);
        tester.answerAll();
        assertEquals(Arrays.asList("failure " + ApplicationError.INVALID_PRODUCT_ERROR, "failure " + ApplicationError.PURCHASE_FLOW_ERROR),
            recorder.calls.subList(1, 3));
    }

    @Test
    public void resumesAndFinishesUnfulfilledReceipts() throws Exception {
        tester.userPays();
        service.create(activity, "gem1", "deposit-1", recorder);
        service.create(activity, "gem2", "deposit-2", recorder);
        tester.answerAll();
        // Finishes only gem1's purchase, so only its receipt is fulfilled.
        service.finishTransaction(recorder.purchases.get(0));
        service.resumePendingList(recorder);
        tester.answerAll();
        assertEquals(Arrays.asList("receipt-1"), tester.fulfilled);
        // Resume reports only the unfulfilled gem2 receipt, at index 3, with deposit-2 and null
        // currency and amount. The total of 4 calls shows gem1 was not reported again.
        assertEquals("bought gem2 deposit-2 null null", recorder.calls.get(3));
        assertEquals(4, recorder.calls.size());
    }

    @Test
    public void getUserDataFillsUserId() throws Exception {
        // A directly built Amazon with a null key. getUserData's answer from the tester fills
        // userId.
        Amazon amazon = new Amazon(RuntimeEnvironment.getApplication(), null);
        amazon.getUserData();
        tester.answerAll();
        assertEquals(AppTester.USER_ID, amazon.userId);
    }
}
